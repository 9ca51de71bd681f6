package tv.bellalia.view;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

/**
 * Image decoder for the image loader that also shows videos: a video file (".mp4") or a video
 * content Uri gives its thumbnail, everything else goes to the base decoder.
 */
public class UILUriDecoder implements ImageDecoder {
	private final ContentResolver contentResolver;
	private final ImageDecoder base;

	public UILUriDecoder(ContentResolver contentResolver, BaseImageDecoder base) {
		this.contentResolver = contentResolver;
		this.base = base;
	}

	@Override
	public Bitmap decode(ImageDecodingInfo info) throws IOException {
		String uri = info.getImageUri();
		if (uri != null && uri.startsWith("file://") && uri.toLowerCase().endsWith(".mp4")) {
			return ThumbnailUtils.createVideoThumbnail(Uri.parse(uri).getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		}
		if (uri != null && uri.startsWith("content://")) {
			String type = contentResolver.getType(Uri.parse(uri));
			if (type != null && type.startsWith("video/")) {
				return MediaStore.Video.Thumbnails.getThumbnail(contentResolver, ContentUris.parseId(Uri.parse(uri)), MediaStore.Video.Thumbnails.MINI_KIND, null);
			}
		}
		return base.decode(info);
	}
}
