package tv.bellalia;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Microphone level for the noise trigger: a MediaRecorder that records to /dev/null, read through
 * its maximum amplitude. Needs RECORD_AUDIO.
 */
public class SoundMeter {
	private static final String TAG = "SoundMeter";

	private MediaRecorder mRecorder = null;
	private boolean started = false;

	public void start() {
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile("/dev/null");
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare failed", e);
			stop();
			return;
		}
		mRecorder.start();
		started = true;
	}

	public void stop() {
		if (mRecorder == null) {
			return;
		}
		if (started) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when nothing was recorded yet.
				Log.e(TAG, "stop failed", e);
			}
		}
		mRecorder.release();
		mRecorder = null;
		started = false;
	}

	/** The loudest level since the last call, about 0 to 12; 0 when not recording. */
	public double getAmplitude() {
		if (mRecorder == null || !started) {
			return 0;
		}
		return mRecorder.getMaxAmplitude() / 2700.0;
	}
}
