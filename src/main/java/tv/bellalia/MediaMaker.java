/*
 * Renders each canvas into a cache folder of numbered JPEG frames and has FfmpegController encode
 * that folder with libx264 at fps into out. The folder is emptied before drawing and again in a
 * finally block, so frames from one run don't mix with another. The ffmpeg exit code comes back
 * through the shell callback and is checked after encodeFrames returns, together with the presence
 * of out. The constructor rounds the size down to even numbers, so the scaled frames and the
 * encoder settings use the same width and height.
 */
package tv.bellalia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;
import org.welnorel.android.ShellUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import tv.bellalia.gallezo.ActivityAnimate;
import tv.bellalia.gallezo.ProjectCanvas;

/**
 * Turns the canvases of an animation into an MP4: each canvas is drawn on white, scaled to the
 * video size and saved as one numbered frame, then ffmpeg encodes the frames at fps.
 */
public class MediaMaker {
	private static final String TAG = "MediaMaker";

	private ActivityAnimate act;
	private ArrayList<ProjectCanvas> canvases;
	private int fps;
	private File out;
	private int width;
	private int height;

	public MediaMaker(ActivityAnimate act, ArrayList<ProjectCanvas> canvases, int fps, File out, int width, int height) {
		this.act = act;
		this.canvases = canvases;
		this.fps = fps;
		this.out = out;
		// H.264 needs even sizes.
		this.width = width - width % 2;
		// Same rounding as width: 1281 becomes 1280, while an even value is kept as it is.
		this.height = height - height % 2;
	}

	/** Throws when a frame can't be written or ffmpeg doesn't produce the video. */
	public void encodeMp4Video() throws Exception {
		File framesFolder = new File(act.getCacheDir(), "mediamaker-frames");
		// Clears leftovers first, so no frame from an earlier or failed run gets into this video.
		deleteFrames(framesFolder);
		// If the path is not a folder and can't be made one, the run stops before anything is
		// drawn.
		if (!framesFolder.isDirectory() && !framesFolder.mkdirs()) {
			throw new IOException("cannot create " + framesFolder);
		}

		try {
			for (int i = 0; i < canvases.size(); i++) {
				Bitmap drawn = act.canvasView.drawToBitmap(canvases.get(i), Color.WHITE);
				Bitmap frame = Bitmap.createScaledBitmap(drawn, width, height, true);
				// Names start at 1 and use nine digits, so canvas 0 becomes image-000000001.jpg;
				// the zero padding keeps name order equal to frame order.
				OutputStream os = new FileOutputStream(new File(framesFolder, String.format("image-%09d.jpg", i + 1)));
				try {
					frame.compress(Bitmap.CompressFormat.JPEG, 95, os);
				} finally {
					os.close();
				}
				// createScaledBitmap can return its input when the size already matches, so frame
				// is recycled only when it is a separate bitmap; otherwise drawn would be recycled
				// twice.
				if (frame != drawn) {
					frame.recycle();
				}
				drawn.recycle();
			}

			MediaDesc options = new MediaDesc();
			options.path = out.getCanonicalPath();
			options.width = width;
			options.height = height;
			options.videoCodec = "libx264";
			// Removes any earlier file at out, so the isFile check below passes only for a file
			// this run wrote.
			out.delete();

			// A one-element array lets the anonymous callback store the exit code. It stays -1 if
			// processComplete is never called, and that counts as failure below.
			final int[] exitCode = {-1};
			new FfmpegController(act, framesFolder).encodeFrames(false, null, null, options, String.valueOf(fps), new ShellUtils.ShellCallback() {
				@Override
				public void shellOut(String line) {
					Log.d(TAG, line);
				}

				@Override
				public void processComplete(int code) {
					exitCode[0] = code;
				}
			}, "1", null);

			if (exitCode[0] != 0 || !out.isFile()) {
				throw new IOException("ffmpeg failed with exit code " + exitCode[0]);
			}
		} finally {
			deleteFrames(framesFolder);
		}
	}

	private static void deleteFrames(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
