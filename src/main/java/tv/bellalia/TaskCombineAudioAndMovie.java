/*
 * Turns a finished video plus an optional voice recording and an optional music file into one
 * movie in the background, then opens the share screen with it or shows a failure toast.
 * doInBackground empties the temp folder, may draw an animated credit ending, encode it and append
 * it, then builds one audio track and joins it with the video. Each stage reports progress through
 * a Step, which is mapped onto an overall percentage for onProgressUpdate. The endingVideo field
 * carries the result from the worker thread to onPostExecute.
 */
package tv.bellalia;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

/**
 * The Uri params given to execute are ignored, because all inputs come through the constructor.
 * Progress values are overall percentages from 0 to 100. The Long result is always null, so
 * success is read from endingVideo instead.
 */
public class TaskCombineAudioAndMovie extends AsyncTask<Uri, Float, Long> {

	private static final String TAG = "TaskCombineAudioAndMovie";
	/**
	 * Only getPath() of this Uri is used, directly as a file path, both for probing and for the
	 * concat list.
	 */
	Uri video;
	/**
	 * Recording and music may each be null; which of them are set decides whether the audio stage
	 * keeps one input, mixes both, or is skipped.
	 */
	File recordingFile;
	Uri recordingUri;
	File musicFile;
	Uri musicUri;
	/**
	 * Supplies Global() state (temp and project folders, durations, boolean checks), the section
	 * list, the progress views and event tracking.
	 */
	ActivityAudioAndMusic context;
	/**
	 * First points at the credit clip ending.mp4, later at temp-audio.mp4 in the project folder;
	 * null after any caught exception.
	 */
	File endingVideo;
	/**
	 * Nothing in this class sets it; when true, both cleanup calls after the run are skipped and
	 * the intermediates stay in the temp folder.
	 */
	boolean toStopCleanUpAfterFinish = false;

	/**
	 * Each stage owns a slice of the overall bar: CREATE_ENDING 5-20, CONCAT_ENDING 20-40,
	 * MIX_TWO_AUDIOS 40-60, FADE_IN_OUT_AUDIO 60-70, MIX_FADED_TO_ORIGINAL 70-80,
	 * COMBINE_AUDIO_VIDEO 80-100.
	 */
	enum Step {
		CREATE_ENDING, CONCAT_ENDING, MIX_TWO_AUDIOS, FADE_IN_OUT_AUDIO, MIX_FADED_TO_ORIGINAL, COMBINE_AUDIO_VIDEO
	}

	/**
	 * Only stores the inputs; no file is touched until the task runs, and the Uri forms are built
	 * only for non-null files.
	 */
	public TaskCombineAudioAndMovie(ActivityAudioAndMusic context,
			Uri video, File recording, File music) {
		super();
		this.video = video;
		if (recording != null) {
			this.recordingUri = Uri.fromFile(recording);
		}
		this.recordingFile = recording;

		if (music != null) {
			this.musicUri = Uri.fromFile(music);
		}
		this.musicFile = music;
		this.context = context;
	}

	@Override
	protected Long doInBackground(Uri... params) {
		// Publishes 0 first so onProgressUpdate shows the loading overlay and resets the bar
		// before any slow work starts.
		update();

		try {
			// Emptying tempSelectedFolder first means the frame images and the
			// out_mixall_audio.aac checked later can only come from this run.
			cleanup();
			context.trackEvent("task", "task-CombineAudioAndMovie", null, 1);
			context.trackEvent("when", "when-add-audio",
					"when-add-audio-" + UtilsBellaLia.getDaysSinceInstall(context), 1);

			//---------- get video options and statistics
			FfmpegController ffmpeg = new FfmpegController(context,
					context.Global().tempSelectedFolder);
			// getInfo fills in the width and height of the source video; the credit frames and the
			// encoded ending use the same size so the two clips can be joined.
			MediaDesc videoOption = new MediaDesc();
			videoOption.path = video.getPath();
			ffmpeg.getInfo(videoOption);

			//---------- create music credit video
			File endingVideoFromCreditsTemp = null;
			// Starts from the preference, forces the ending when the music file has a known URL,
			// and lets isGalleZo() override both. Example: preference true with a track that has a
			// URL gives false, but isGalleZo() true always gives true.
			boolean isNoEndingWanted = UtilsBellaLia.getPreferenceRemoveEndingLogo(context);
			if(musicFile != null){
				String tempMusicURL = context.Global().getMusicUrlFromFilename(musicFile.getName());
				if(tempMusicURL != null){
					isNoEndingWanted = false;
				}
			}
			
			if(context.Global().isGalleZo()){
				isNoEndingWanted = true;
			}
			
			if (!isNoEndingWanted) {
				publishProgressInStep(0, Step.CREATE_ENDING);
				// Writes numbered JPEG frames into tempSelectedFolder starting at
				// image-001000000.jpg, matching the start number passed to encodeFrames below.
				addMusicCreditsToEndingFrames(videoOption.width, videoOption.height);
				ShellOutputParser parser = new ShellOutputParser();
				//---------- render credit frames into video
				FfmpegController ffmpeg2 = new FfmpegController(context,
						context.Global().tempSelectedFolder);
				MediaDesc ffmpegOptions1 = new MediaDesc();
				endingVideo = new File(context.Global().tempSelectedFolder, "ending.mp4");
				ffmpegOptions1.path = endingVideo.getCanonicalPath();
				ffmpegOptions1.qscale = "5";
				ffmpegOptions1.width = videoOption.width;
				ffmpegOptions1.height = videoOption.height;
				publishProgressInStep(50, Step.CREATE_ENDING);
				ffmpegOptions1.videoCodec = "libx264";
				if(context.Global().framerate_video != null){
					// Passes "25" and the first frame number "1000000", which must match the
					// counter used when the frames were saved.
					ffmpeg2.encodeFrames(
							false,
							null,
							null,
							ffmpegOptions1,
							25+"",
							parser, 1000000+"", null);
				}
				else{
					ffmpeg2.encodeFrames(
							false,
							null,
							null,
							ffmpegOptions1,
							25+"",
							parser, 1000000+"", null);
				}
				
				//---------- concat credit video to original video and save this modification
				File file = new File(context.Global().tempSelectedFolder, "concat.txt");
				// Lists the original video, then the ending clip, one file '<path>' line each, in
				// the form ffmpeg's concat demuxer reads; the order in the list is the playback
				// order.
				PrintWriter pw = new PrintWriter(file);
				pw.println("file '" + video.getPath() + "'");
				pw.println("file '" + endingVideo.getAbsolutePath() + "'");
				pw.close();
				ShellOutputParser parser2 = new ShellOutputParser();
				FfmpegController ffmpeg3 = new FfmpegController(context,
						context.Global().tempSelectedFolder);
				MediaDesc ffmpegOptions = new MediaDesc();
				// Later steps use this joined file as the video input only if it exists; otherwise
				// they fall back to the original video.
				endingVideoFromCreditsTemp = new File(context.Global().tempSelectedFolder, "temp+ending.mp4");
				ffmpegOptions.path = endingVideoFromCreditsTemp.getPath();
				ffmpegOptions.qscale = "5";
				publishProgressInStep(50, Step.CONCAT_ENDING);
				ffmpeg3.concatWithSilence(ffmpegOptions, file.getAbsolutePath(), parser2);
			}

			//---------- add and mix audio to video file
			ShellOutputParser parser = new ShellOutputParser();
			FfmpegController ffmpegCombine = new FfmpegController(context,
					context.Global().tempSelectedFolder);
			// With neither recording nor music, the else branch only copies a video to the output
			// path.
			if (recordingFile != null || musicFile != null) {
				Log.i(TAG, "video duration: "+context.Global().duration_video +", audio duration: "+context.Global().duration_audio);

				File concatedAudio = null;	//can be recording or music file if only one of them is available
				// Since this branch needs at least one audio file, exactly one of the next three
				// checks matches, and concatedAudio ends up as the recording, the music, or their
				// mix.
				if(recordingFile != null && musicFile == null) {
					//if only recorded audio is available, use recording
					concatedAudio = recordingFile;
				}
				if(recordingFile == null && musicFile != null){
					//if not recorded audio but music file is available, use music file
					concatedAudio = musicFile;
				}

				if (recordingFile != null && musicFile != null) {
					//if both music and audio are available, mix them together
					File musicRecording = context.Global().tempSelectedFolder;
					musicRecording = new File(musicRecording,
							"recording+music.aac");
					MediaDesc ffmpegOptionsRecording = new MediaDesc();
					ffmpegOptionsRecording.path = recordingFile.getCanonicalPath();
					MediaDesc ffmpegOptionsMusic = new MediaDesc();
					ffmpegOptionsMusic.path = musicFile.getCanonicalPath();
					MediaDesc ffmpegOptionsRecordingMusic = new MediaDesc();
					ffmpegOptionsRecordingMusic.path = musicRecording
							.getCanonicalPath();
					// Caps the mix at the video duration divided by 1000 plus three, e.g. 12000
					// gives 15, in line with the 3000 added for the ending further down.
					ffmpegOptionsRecordingMusic.duration = ""
							+ (context.Global().duration_video / 1000 + 3); //limit duration
					publishProgressInStep(50, Step.MIX_TWO_AUDIOS);

					// Passes the recording with "1.0" and the music with "0.5", writing
					// recording+music.aac, which then replaces the single input.
					ffmpegCombine.mixAudio(ffmpegOptionsRecording, "1.0",
							ffmpegOptionsMusic, "0.5",
							ffmpegOptionsRecordingMusic, parser);
					concatedAudio = musicRecording;
				}

				File tempAudio = context.Global().tempSelectedFolder;
				// Only the fade branch below writes this file, and the earlier cleanup ensures
				// that its presence later means it was made in this run.
				File tempAudio3 = new File(tempAudio, "out_mixall_audio.aac");

				//fade the audio around sections that contain their own video
				if (context.sections.size() > 1
						|| (context.sections.size() == 1 && context.sections
						.get(0).video != null)) {
					//make options
					MediaDesc ffmpegOptionsTemp = new MediaDesc();
					ffmpegOptionsTemp.path = concatedAudio
							.getAbsolutePath();

					// Walks the sections adding up start times; each section with its own video
					// longer than 3 adds a pair (start, end), cut to int. Example: durations 4 (no
					// video), 5 (video), 2 (video), 6 (no video) give fades [4, 9] and a total of
					// 17; the 2 is too short and only advances start.
					ArrayList<Integer> listFades = new ArrayList<Integer>();
					double start = 0;
					for (VideoSection section : context.sections) {
						if (section.video == null) {
							//uninterrupted section, just add duration
							start += section.durationDouble;
						} else {
							//cropped section in between, add fade_in and fade_out arguments
							if (section.durationDouble > 3) {
								listFades.add((int) (start));
								start += section.durationDouble;
								listFades.add((int) (start));
							} else {
								start += section.durationDouble;
							}
						}
					}

					MediaDesc ffmpegOptionsTempFade = new MediaDesc();
					tempAudio = context.Global().tempSelectedFolder;
					tempAudio = new File(tempAudio, "out_fadeinout_audio.aac");
					ffmpegOptionsTempFade.path = tempAudio
							.getCanonicalPath();
					// Output length is the summed section time plus 3, e.g. a total of 17 becomes
					// 20.0, written as a double.
					ffmpegOptionsTempFade.duration = ""
							+ (start + 3);

					publishProgressInStep(50, Step.FADE_IN_OUT_AUDIO);
					// Hands the chosen audio, the fade points and "0.8" over, writing
					// out_fadeinout_audio.aac.
					ffmpegCombine.fadeAudio(ffmpegOptionsTemp,
							ffmpegOptionsTempFade,
							listFades, "0.8", parser);

					MediaDesc ffmpegOptionsTempMixOrig = new MediaDesc();
					// temp.mp4 is read from tempProjectFolder, which cleanup never touches; it is
					// mixed at 1.0 with the faded track at 0.8 into out_mixall_audio.aac.
					File concatedAudio2 = context.Global().tempProjectFolder;
					concatedAudio2 = new File(concatedAudio2, "temp.mp4");
					ffmpegOptionsTempMixOrig.path = concatedAudio2
							.getCanonicalPath();
					MediaDesc ffmpegOptionsTempMixOrig2 = new MediaDesc();
					tempAudio = context.Global().tempSelectedFolder;
					tempAudio = new File(tempAudio, "out_mixall_audio.aac");
					ffmpegOptionsTempMixOrig2.path = tempAudio
							.getCanonicalPath();
					ffmpegOptionsTempMixOrig2.duration = ""
							+ (start + 3);

					//mix the faded audio with the audio of the original video
					publishProgressInStep(50, Step.MIX_FADED_TO_ORIGINAL);
					ffmpegCombine.mixAudio(ffmpegOptionsTempMixOrig, "1.0",
							ffmpegOptionsTempFade, "0.8",
							ffmpegOptionsTempMixOrig2, parser);
				}
				
				

				MediaDesc ffmpegOptions3 = new MediaDesc();
				// The credit-appended video is used only when the ending was wanted and the join
				// produced a file, with the video duration plus 3000 for the credits; otherwise
				// the original path and duration are used.
				if(!isNoEndingWanted && endingVideoFromCreditsTemp != null && endingVideoFromCreditsTemp.exists()){
					ffmpegOptions3.path = endingVideoFromCreditsTemp.getPath();
					ffmpegOptions3.duration = ""
							+ (context.Global().duration_video + (isNoEndingWanted ? 0 : 3000));
				}
				else{
					ffmpegOptions3.path = video.getPath();
					ffmpegOptions3.duration = ""
							+ context.Global().duration_video;
				}

				MediaDesc ffmpegOptions4 = new MediaDesc();
				// Defaults to the single or mixed input; the fade-and-mix result replaces it when
				// that branch ran.
				ffmpegOptions4.path = concatedAudio.getPath();
				//use the mixed audio instead if available
				if(tempAudio3.exists()){
					ffmpegOptions4.path = tempAudio3.getAbsolutePath();
				}
				ffmpegOptions4.duration = ""
						+ context.Global().duration_audio;

				MediaDesc ffmpegOptions5 = new MediaDesc();
				File concated = context.Global().tempProjectFolder;
				concated = new File(concated, "temp-audio.mp4");
				// From here on endingVideo names the finished movie. onPostExecute opens the share
				// screen whenever this field is non-null; a failed step clears it.
				endingVideo = concated;
				// The output goes to tempProjectFolder so the cleanup after the run leaves it for
				// the share screen; video is passed as copy while audio is set to AAC at 128.
				ffmpegOptions5.path = endingVideo.getCanonicalPath();
				ffmpegOptions5.videoCodec = "copy";
				ffmpegOptions5.audioCodec = "aac";
				ffmpegOptions5.audioBitrate = 128;
				ffmpegOptions5.qscale = "5";
				publishProgressInStep(50, Step.COMBINE_AUDIO_VIDEO);
				if(isNoEndingWanted){
					ffmpegCombine.combineAudioAndVideo(ffmpegOptions3, ffmpegOptions4, ffmpegOptions5, parser, false);
				}
				else{
					ffmpegCombine.combineAudioAndVideo(ffmpegOptions3, ffmpegOptions4, ffmpegOptions5, parser, true);
				}
			} else {
					// With no audio to add, the chosen video is copied to temp-audio.mp4, so the
					// share screen gets a file at the same path in every case.
					if(context.Global().isBestBit()){
						publishProgressInStep(90, Step.COMBINE_AUDIO_VIDEO);
						File concated = context.Global().tempProjectFolder;
						concated = new File(concated, "temp-audio.mp4");
						endingVideo = concated;
						if(!isNoEndingWanted && endingVideoFromCreditsTemp != null && endingVideoFromCreditsTemp.exists()){
							UtilsBellaLia.copyFile(endingVideoFromCreditsTemp, endingVideo);
						}
						else{
							String path = video.getPath();
							File videoFile = new File(path);
							UtilsBellaLia.copyFile(videoFile, endingVideo);
						}
					}
					else{
						publishProgressInStep(90, Step.COMBINE_AUDIO_VIDEO);
						File concated = context.Global().tempProjectFolder;
						concated = new File(concated, "temp-audio.mp4");
						endingVideo = concated;
						if(!isNoEndingWanted && endingVideoFromCreditsTemp != null && endingVideoFromCreditsTemp.exists()){
							UtilsBellaLia.copyFile(endingVideoFromCreditsTemp, endingVideo);
						}
						else{
							String path = video.getPath();
							File videoFile = new File(path);
							UtilsBellaLia.copyFile(videoFile, endingVideo);
						}
					}
			}

		} catch (FileNotFoundException e1) {
			// Every failure is logged to Crashlytics and clears endingVideo, which makes
			// onPostExecute show the failure toast instead of opening the share screen.
			com.crashlytics.android.Crashlytics.logException(e1);
			e1.printStackTrace();
			endingVideo = null;
		} catch (IOException e1) {
			com.crashlytics.android.Crashlytics.logException(e1);
			e1.printStackTrace();
			endingVideo = null;
		} catch (InterruptedException e1) {
			com.crashlytics.android.Crashlytics.logException(e1);
			e1.printStackTrace();
			endingVideo = null;
		} catch (Exception e1) {
			com.crashlytics.android.Crashlytics.logException(e1);
			e1.printStackTrace();
			endingVideo = null;
		}

		// Runs before returning, so the temp folder is emptied after success and failure alike.
		if (!toStopCleanUpAfterFinish)
			cleanup();
		return null;
	}

	/**
	 * Deletes each entry directly in tempSelectedFolder, while outputs in tempProjectFolder stay.
	 * File.delete removes only empty directories, so a subfolder that still has content would
	 * remain.
	 */
	private void cleanup() {
		// free up space in the temp folder
		if (context != null) {
			File dir = context.Global().tempSelectedFolder;
			File[] listFiles = dir.listFiles();
			for (File file : listFiles) {
				file.delete();
			}
		}
	}

	/**
	 * Draws 26 animated frames (i from 0 to 25) plus 50 copies of the last one, 76 JPEGs numbered
	 * from 1000000. The text is drawn only when license_text is set, so with no music file the
	 * frames hold just the fading last photograph and the logo. A cancelled task returns before
	 * finishing the frames.
	 */
	private void addMusicCreditsToEndingFrames(int width, int height) throws IOException {
		String tempMusicArtist = null;
		String tempMusicTitle = null;
		String tempMusicURL = null;
		if(musicFile != null){
			tempMusicArtist = context.Global().getMusicArtistFromFilename(musicFile.getName());
			tempMusicURL = context.Global().getMusicUrlFromFilename(musicFile.getName());
			tempMusicTitle = context.Global().getMusicTitleFromFilename(musicFile.getName());
			// Example: "BellaLia - Sunny.mp3" becomes "Sunny".
			if(tempMusicTitle.startsWith("BellaLia -")){
				tempMusicTitle = tempMusicTitle.replace("BellaLia - ", "");
				tempMusicTitle = tempMusicTitle.replace(".mp3", "");
			}
			// Keeps the text after the closing bracket and cuts at the first " - "; e.g. "[Chill]
			// Sunrise - Someone" becomes "Sunrise".
			if(tempMusicTitle.contains("[") && tempMusicTitle.contains("]")){
				tempMusicTitle = tempMusicTitle.substring(tempMusicTitle.indexOf("]") +1).trim();
				if(tempMusicTitle.contains(" - ")){
					tempMusicTitle = tempMusicTitle.substring(0, tempMusicTitle.indexOf(" - ")).trim();
				}
			}
			// Only file names containing the marker keep their looked-up URL as the third text
			// line; every other music file shows the Creative Commons attribution notice instead.
			if(musicFile.getName().contains("SoundCloud")){
				//keep the music url from the file name
			}
			else{
				tempMusicURL = "Licensed under Creative Commons: By Attribution 3.0";
			}
		}
		// With no music file this reads Music: "null", but it is never drawn because license_text
		// is then null too.
		String title_artist_text = "Music: \"" + tempMusicTitle + "\"";
		String musician_text = null;
		if (tempMusicArtist != null) {
			musician_text = "by " + tempMusicArtist;
		}
		String license_text = tempMusicURL;

		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setColor(context.getResources().getColor(R.color.white));
		p.setAntiAlias(true);
		p.setTypeface(context.Global().getTypefaceGlogal(context));

		// One ARGB bitmap is reused for every frame; each frame begins by painting it black, so
		// nothing carries over from the one before.
		Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);

		Matrix matrix = new Matrix();
		matrix.reset();
		Bitmap logo = null;
		
		//get path of logo image file, when specified return bitmap
		String ownLogoPath = UtilsBellaLia.getPreferenceLogoPath(context);
		// A stored logo path is used only if that file exists; otherwise logo_big_to_draw is
		// decoded, and the isBestBit() check changes only the tracked event.
		if(ownLogoPath != null && new File(ownLogoPath).exists()){
			Log.i(TAG, "ownLogoPath: "+ownLogoPath);
			logo = UtilsBellaLia.scaleImageToBitmap(new File(ownLogoPath), 900000);
			context.trackEvent("endinglogo", "endinglogo-ownlogo",  null);
		}
		else{
			if(!context.Global().isBestBit()){
				logo = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.logo_big_to_draw);
				context.trackEvent("endinglogo", "endinglogo-bellalia",  null);
			}
			else{
				logo = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.logo_big_to_draw);
				context.trackEvent("endinglogo", "endinglogo-bestbit",  null);
			}
		}

		int framesCounter = 1000000;
		// Optional last photograph from the project folder, padded to the frame size; when it is
		// absent the frames show only black, the logo and the text.
		File lastFrameBitmapFile = new File(context.Global().tempProjectFolder, "last" + ".jppppg");
		Bitmap lastFrameBitmap = null;
		if(lastFrameBitmapFile != null && lastFrameBitmapFile.exists()){
			int dissolveFaktor = 0;
			lastFrameBitmap = UtilsBellaLia.addPaddingToImage(context.Global(), lastFrameBitmapFile, width, height, dissolveFaktor);
		}
		
		for (int i = 0; i <= 25; i++) {
			if(isCancelled()){
				return;
			}
			
			p.setColor(Color.BLACK);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
			
			
			//last photograph
			if(lastFrameBitmap != null){
				// The value passed for the photo falls quadratically from 255 at i = 0 to 55 at i
				// = 25; at i = 12, e = 0.52 gives 109.
				double easingValue = (25 + 0.0 - i) / ((double)25) * 1.0;
				TaskCombineFramesToMovie.drawBitmapToCanvas(canvas, lastFrameBitmap, matrix, p, (int)(easingValue * (200 * easingValue) + 55), 1f, 0, 0, null, null, 0);
			}
			
			//logo
			p.setColor(Color.WHITE);
			matrix.reset();
			// Order matters: centre the logo on the origin, fit it, scale or rotate it about that
			// origin, then move it to the canvas centre.
			matrix.postTranslate(-logo.getWidth() / 2, -logo.getHeight() / 2);


			// The logo box is 40% of the frame height, e.g. 720 gives 288; a logo 900 wide is
			// scaled by 0.32, while a smaller logo keeps its size and its width is then used to
			// place the text.
			int logoSize = (int) (canvas.getHeight() / 2.5);

			float scaleLogo = 1f;
			if (logo.getWidth() > logoSize) {
				scaleLogo = (1f * logoSize / logo.getWidth());	//shrink animation
				matrix.postScale(scaleLogo * 1f, scaleLogo * 1f, 0, 0);
			} else {
				logoSize = logo.getWidth();
			}

			// The input runs from 0 to 1 across the frames, and the result drives both the paint
			// alpha and the animated scale.
			double easingValue = UtilsBellaLia.easeInOutQuint(i * (1.0/25), 1, 0, 1);

			p.setAlpha((int) (255 * easingValue));
			
			// The default logo turns by the eased value times 720 degrees and is scaled by the
			// eased value; with isStopmotionCN(), isBestBit() or a stored logo path it skips the
			// turn and is scaled by twice the eased value.
			if(ownLogoPath == null){
				if(context.Global().isStopmotionCN() || context.Global().isBestBit()){
					//grow animation only
					matrix.postScale((float) easingValue * 2f, (float) easingValue * 2f, 0, 0);
				}
				else{
					matrix.postRotate((float) (easingValue * 360f * 2), 0, 0);
					matrix.postScale((float) easingValue, (float) easingValue, 0, 0);
				}
			}
			else{
				matrix.postScale((float) easingValue * 2f, (float) easingValue * 2f, 0, 0);
			}

			//center again because size changed
			matrix.postTranslate(canvas.getWidth() / 2,
					canvas.getHeight() / 2);

			canvas.drawBitmap(logo, matrix, p);

			//write credits
			if (license_text != null) {
				// Starts at a tenth of the width and shrinks by a factor of 1.3 until the license
				// line fits within width / 1.3, e.g. 1280 wide starts at 128 with a limit near 985
				// pixels; all three lines use this size.
				float footerTextSize = canvas.getWidth() / 10f;
				p.setTextSize(footerTextSize);
				float textLength3 = p.measureText(license_text);
				while (textLength3 > canvas.getWidth() / 1.3) {
					footerTextSize = footerTextSize / 1.3f;
					p.setTextSize(footerTextSize);
					textLength3 = p.measureText(license_text);
				}

				//write credits text
				float textLength2 = p.measureText(title_artist_text);
				float textLength3_ = p.measureText(license_text);

				// Lines are centred horizontally below the logo, the first at centre + logoSize/2
				// + 40; the license line stays two text sizes lower even when there is no artist
				// line.
				canvas.drawText(title_artist_text, canvas.getWidth() / 2
						- textLength2 / 2, canvas.getHeight() / 2 + logoSize
						/ 2 + 1 * 40, p);
				if (musician_text != null) {
					float textLength2_ = p.measureText(musician_text);
					canvas.drawText(musician_text, canvas.getWidth() / 2
							- textLength2_ / 2, canvas.getHeight() / 2
							+ logoSize / 2 + 1 * 40 + footerTextSize, p);
				}
				canvas.drawText(license_text, canvas.getWidth() / 2
						- textLength3_ / 2, canvas.getHeight() / 2 + logoSize
						/ 2 + 1 * 40 + 2 * footerTextSize, p);
			}

			//save frame to file
			File filename = new File(context.Global().tempSelectedFolder, String.format(
					"image-%09d.jpg", framesCounter));
			// The nine-digit counter names the files, e.g. image-001000025.jpg for the last
			// animated frame.
			UtilsBellaLia.saveBitmapToFileNoRecycle(overlay, filename);
			framesCounter++;
			
		}

		//add two seconds to the end
		for (int i = 0; i < 50; i++) {
			// Repeats the final overlay with the counter continuing from 1000026, so the clip
			// holds on the finished logo and credits.
			File filename = new File(context.Global().tempSelectedFolder, String.format(
					"image-%09d.jpg", framesCounter));
			framesCounter++;
			UtilsBellaLia.saveBitmapToFileNoRecycle(overlay, filename);
		}

		// The bitmaps are recycled only after every frame has been written, since each save reads
		// overlay.
		if(overlay != null && !overlay.isRecycled())overlay.recycle();
		if(logo != null && !logo.isRecycled())logo.recycle();
		if(lastFrameBitmap != null && !lastFrameBitmap.isRecycled())lastFrameBitmap.recycle();
	}

	/**
	 * Called at the start of doInBackground to publish 0.
	 */
	public void update() {
		publishProgress(0f);
	}

	public void update(final String text) {
	}

	/**
	 * Example: 50 in CONCAT_ENDING gives 30, 50 in CREATE_ENDING gives 12.5, and 90 in
	 * COMBINE_AUDIO_VIDEO gives 98.
	 */
	private void publishProgressInStep(int progress, Step step) {
		if (step == Step.CREATE_ENDING) {
			publishProgressWithStartEnd(progress, 5, 20);
		} else if (step == Step.CONCAT_ENDING) {
			publishProgressWithStartEnd(progress, 20, 40);
		} else if (step == Step.MIX_TWO_AUDIOS) {
			publishProgressWithStartEnd(progress, 40, 60);
		} else if (step == Step.FADE_IN_OUT_AUDIO) {
			publishProgressWithStartEnd(progress, 60, 70);
		} else if (step == Step.MIX_FADED_TO_ORIGINAL) {
			publishProgressWithStartEnd(progress, 70, 80);
		} else if (step == Step.COMBINE_AUDIO_VIDEO) {
			publishProgressWithStartEnd(progress, 80, 100);
		}
	}

	// map the step progress (0-100) into the overall range [start, end]
	private void publishProgressWithStartEnd(int progress, int start, int end) {
		// Linear map start + (end - start) * progress / 100, so 0 gives start and 100 gives end.
		publishProgress((float) ((1.0 * (end - start) * progress) / 100.0) + start);
	}

	@Override
	protected void onProgressUpdate(final Float... values) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The first update reveals the overlay and clears the countdown text; later
				// updates find it visible and skip this.
				if (context.loading.getVisibility() == View.GONE) {
					context.audio_record_countdown.setText("");
					context.audio_record_countdown
							.setVisibility(View.VISIBLE);
					context.loading
							.setVisibility(View.VISIBLE);
					context.loading_progress
							.setVisibility(View.VISIBLE);
					context.loading_progress_percentage
							.setVisibility(View.VISIBLE);
				}
				if (values.length > 0) {
					// intValue() cuts off the fraction, so 12.5 is shown as "12%".
					context.loading_progress_percentage
							.setText(values[0].intValue() + "%");

					// Positive values animate the bar to the new value over 100 ms on API 11 and
					// up; on older versions it is set directly, and 0 resets it at once.
					if (values[0] > 0) {
						if (Build.VERSION.SDK_INT >= 11) {
							ObjectAnimator progressAnimator = ObjectAnimator
									.ofInt(context.loading_progress,
											"progress", values[0].intValue());
							progressAnimator.setDuration(100);
							progressAnimator
									.setInterpolator(new LinearInterpolator());
							progressAnimator.start();
						} else {
							context.loading_progress.setProgress(values[0]
									.intValue());
						}
					} else {
						context.loading_progress.setProgress(0);
					}
				}
			}
		});
	}

	@Override
	protected void onPostExecute(final Long result) {
		// Hides the whole overlay before choosing the outcome, so it never stays up after success
		// or failure.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				context.audio_record_countdown
						.setVisibility(View.GONE);
				context.loading.setVisibility(View.GONE);
				context.loading_progress
						.setVisibility(View.GONE);
				context.loading_progress_percentage
						.setVisibility(View.GONE);
				// The file Uri goes to ActivityShare as the "uri" extra; when it is null, only the
				// combine_audio_fail toast is shown.
				if (endingVideo != null) {
					// finally: go to share activity with video URI
					Intent i = new Intent(context, ActivityShare.class);
					i.putExtra("uri", Uri.fromFile(endingVideo));
					context.startActivity(i);
					context.overridePendingTransition(
							R.anim.fragment_slide_left_enter,
							R.anim.fragment_slide_left_exit);
				} else {
					ToastCustomed.makeText(
							context,
							context.getResources().getString(
									R.string.combine_audio_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// A second cleanup; doInBackground has usually emptied the folder already unless the flag
		// is set.
		if (!toStopCleanUpAfterFinish)
			cleanup();
	}
}
