package tv.bellalia;

import android.util.Log;

import org.welnorel.android.ShellUtils;

import tv.bellalia.gallezo.TaskCombineFramesToComicAnimation;

/**
 * Listens to the lines of an ffmpeg run. It keeps the input duration from the "Duration:" line and
 * passes progress to the task that started the run: the frame extraction rescans its folder on
 * every line, the movie tasks get the encoder's "time= ... bitrate" lines. Built without a task, it
 * only parses.
 */
public class ShellOutputParser implements ShellUtils.ShellCallback {
	private static final String TAG = "ShellOutputParser";

	/** Duration of the input in seconds; 0 until a "Duration:" line has been parsed. */
	public double duration = 0;

	private TaskExtractFrames taskExtractFrames = null;
	private TaskCombineFramesToMovie taskCombineFramesToMovie = null;
	private TaskCombineFramesToComicAnimation taskCombineFramesToComicAnimation = null;

	public ShellOutputParser() {
	}

	public ShellOutputParser(TaskExtractFrames task) {
		this.taskExtractFrames = task;
	}

	public ShellOutputParser(TaskCombineFramesToMovie task) {
		this.taskCombineFramesToMovie = task;
	}

	public ShellOutputParser(TaskCombineFramesToComicAnimation task) {
		this.taskCombineFramesToComicAnimation = task;
	}

	@Override
	public void shellOut(String shellLine) {
		if (shellLine.contains("Duration:")) {
			Log.d(TAG, "ffmpeg Parsing Length: " + shellLine);
			try {
				// "  Duration: 00:01:30.50, start: 0.0" gives 0 h, 1 min and 30.5 s, so 90.5 s.
				String[] tokens = shellLine.split(",")[0].split(":");
				double hours = Double.parseDouble(tokens[1].trim());
				double minutes = Double.parseDouble(tokens[2].trim());
				double seconds = Double.parseDouble(tokens[3].trim());
				duration = seconds + 60 * (minutes + 60 * hours);
			} catch (RuntimeException e) {
				// "Duration: N/A" (a still image) has no length.
				Log.d(TAG, "no duration in: " + shellLine);
			}
		} else {
			Log.d(TAG, "ffmpeg line: " + shellLine);
		}

		if (taskExtractFrames != null) {
			taskExtractFrames.update();
		}

		// Only encoder progress lines with a numeric time go on; the tasks cut the text between
		// "time=" and "bitrate" and split it on ':'.
		if (shellLine.matches(".*time=\\d.*") && shellLine.indexOf("bitrate") > shellLine.indexOf("time=")) {
			if (taskCombineFramesToMovie != null) {
				taskCombineFramesToMovie.update(shellLine);
			}
			if (taskCombineFramesToComicAnimation != null) {
				taskCombineFramesToComicAnimation.update(shellLine);
			}
		}
	}

	@Override
	public void processComplete(int exitCode) {
		Log.d(TAG, "ffmpeg exit code: " + exitCode);
	}
}
