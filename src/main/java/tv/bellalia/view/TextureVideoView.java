/*
 * Plays a video into a TextureView's surface through a MediaPlayer. A player is created only once
 * both a URI and a surface exist, so openVideo runs from setVideoURI and from
 * onSurfaceTextureAvailable and whichever comes second succeeds. Calls to start and seekTo made
 * before preparation are stored and replayed in onPrepared.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * A VideoView on a TextureView, so it can fade and sit in list tiles. The source opens when both
 * it and the surface are there; start and seekTo wait for the player to be prepared.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
	public static final String TAG = "TextureVideoView";

	private MediaPlayer mediaPlayer;
	private Surface surface;
	private Uri uri;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private boolean prepared = false;
	private boolean startWhenPrepared = false;
	/**
	 * Pending seek position in ms; -1 means none.
	 */
	private int seekWhenPrepared = -1;

	public TextureVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		this.uri = uri;
		// A new source drops any start or seek queued for the old one.
		startWhenPrepared = false;
		seekWhenPrepared = -1;
		openVideo();
	}

	private void openVideo() {
		// The previous player is released first, so at most one exists and prepared is false until
		// the new one reports ready.
		release();
		if (uri == null || surface == null) {
			return;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setSurface(surface);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
				// The caller's listener runs before the queued seek and start are applied.
				if (seekWhenPrepared >= 0) {
					mp.seekTo(seekWhenPrepared);
					seekWhenPrepared = -1;
				}
				if (startWhenPrepared) {
					mp.start();
					startWhenPrepared = false;
				}
			}
		});
		try {
			mediaPlayer.setDataSource(getContext(), uri);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "cannot open " + uri, e);
			release();
		}
	}

	private void release() {
		prepared = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
	}

	public void stopPlayback() {
		// Clearing the URI keeps a surface that appears later from reopening the video.
		uri = null;
		startWhenPrepared = false;
		seekWhenPrepared = -1;
		release();
	}

	public void seekTo(int ms) {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.seekTo(ms);
		} else {
			seekWhenPrepared = ms;
		}
	}

	public void start() {
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		} else {
			startWhenPrepared = true;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning true lets TextureView release the texture, so the player and surface are
		// released here first, as nothing may draw into it afterwards.
		release();
		if (surface != null) {
			surface.release();
			surface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
