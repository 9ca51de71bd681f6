/*
 * Renders each of the activity's comic canvases to a JPEG, gathers them as numbered frames in the
 * temp selected folder, scales each frame to the output width (optionally stamping a text
 * watermark), and encodes the frames with FfmpegController into an MP4 or GIF, all on an AsyncTask
 * background thread. doInBackground runs the stages in a fixed order, and each stage reports
 * through publishProgressInStep, which maps its own 0–100 into a band of one overall bar shown by
 * onProgressUpdate. Fields such as width, height, sections, totalNumberOfFrames and
 * finalVideoOrGif are set during the background work and read by later stages and by
 * onPostExecute. onPostExecute picks the next screen from the output file's extension. The
 * selected folder must be emptied before frames are copied, because every image found there is
 * renamed and encoded.
 */
package tv.bellalia.gallezo;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

import tv.bellalia.ActivityAudioAndMusic;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.ShellOutputParser;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

/**
 * Input parameters are unused; progress values are overall percentages, where 0 means reset and
 * negative values are shown as-is; the Long result is not read by onPostExecute.
 */
public class TaskCombineFramesToComicAnimation extends
		AsyncTask<Uri, Integer, Long> {

	public static final String TAG = "TaskComicAnimation";

	/**
	 * When non-null, the task runs in preview mode: the loading UI is hidden, watermarked frames
	 * are not saved, and doInBackground stops before encoding.
	 */
	private ImageView preview = null;
	/**
	 * Shown from onPostExecute in preview mode, unless the activity is finishing.
	 */
	private Dialog dialog = null;
	/**
	 * When true, cleanup is skipped, so the frames and other temporary files stay in the selected
	 * folder.
	 */
	boolean isDebug = false;

	// this is the video size
	int height = -1;
	/**
	 * Both stay -1 until doInBackground sets them, and generateIndividualFadingFrames builds its
	 * canvas from them, so it has to run after that assignment.
	 */
	int width = -1;

	private int processedFramesFirstPass = 0;
	private int processedFramesSecondPass = 0;

	File finalVideoOrGif;

	private ActivityAnimate act;

	/**
	 * Maps a 0-based frame index to the name the image had in the project folder before it was
	 * copied.
	 */
	private HashMap<Integer, String> countToNameHashMap = null;

	/**
	 * The frame rate as text, passed to the encoder both as the input rate and as the MP4 output
	 * rate.
	 */
	String fps;
	int framerate;
	/**
	 * Used by update(String) to turn encoded seconds back into a frame count.
	 */
	double framerateDouble;

	/**
	 * Stages in the order doInBackground runs them; publishProgressInStep gives each one a slice
	 * of the overall bar.
	 */
	enum Step {
		CREATE_COMIC_IMAGES, COPY_FILE_TO_FOLDER, ADD_PADDING, PREPARE_FRAMES_AND_TRANSITION, GENERATE_VIDEO
	}

	/**
	 * Carries the encoded output file and duration of each section to ActivityAudioAndMusic when
	 * the result is an MP4.
	 */
	ArrayList<VideoSection> sections = null;

	/**
	 * The frame rate is stored both as a string for the encoder and as a double for progress math.
	 */
	public TaskCombineFramesToComicAnimation(ActivityAnimate act, int frameRate) {
		super();
		this.act = act;
		this.countToNameHashMap = new HashMap<Integer, String>();
		fps = "" + frameRate;
		framerate = 0;
		framerateDouble = 1.0 * frameRate;
	}

	/**
	 * Empties the selected folder. It runs before frames are copied in and after encoding or
	 * preview, so no frame from an earlier run gets encoded.
	 */
	private void cleanup() {
		if (act != null) {
			// delete all files from temp
			File[] list = act.Global().tempSelectedFolder.listFiles();
			for (File f : list) {
				f.delete();
			}
		}
	}

	/**
	 * Offset added to frame numbers while copying; at 0 the first copied image becomes
	 * image-000000001.jpg.
	 */
	int numberOfTitleFrames = 0;
	/**
	 * Number of frames handed to the encoder; it is the denominator of encoder progress in
	 * update(String).
	 */
	int totalNumberOfFrames = 0;

	double maxRatio = 0;

	/**
	 * On any caught exception, finalVideoOrGif is cleared, which makes onPostExecute show the
	 * error toast instead of opening a result screen.
	 */
	@Override
	protected Long doInBackground(Uri... params) {

        // Publishes 0, which onProgressUpdate treats as a reset of the bar.
        this.update();

		try {
			act.trackEvent("task", "task-CombineFramesToMovie", null, 1L);

			// imageFiles is reused so that it holds exactly the images rendered in this run.
			if (act.imageFiles == null) {
				act.imageFiles = new ArrayList<File>();
			} else {
				act.imageFiles.clear();
			}
			currentLoadingText = act.getResources().getString(
					R.string.snap_comic_gernerating_picturers);
			this.publishProgress(0);
			// Each canvas is drawn on white, saved as "<index>.jpg" in the project folder, then
			// recycled so only one full bitmap is held at a time.
			for (int i = 0; i < act.projectCanvases.size(); i++) {
				Bitmap bmp = act.canvasView
						.drawToBitmap(act.projectCanvases.get(i), Color.WHITE);
				File f = new File(act.Global().tempProjectFolder, i + ".jpg");
				UtilsBellaLia.saveBitmapToFile(bmp, f);
				act.imageFiles.add(f);
				bmp.recycle();

				// With 4 canvases, the second one (i = 1) gives 50, which maps to 20 in the 0–40
				// band.
				int step = 100 * (i + 1) / act.projectCanvases.size();
				publishProgressInStep(step, Step.CREATE_COMIC_IMAGES);
			}

			ShellOutputParser parser = new ShellOutputParser(this);
			// Must come before the copy step, since frame numbering restarts at 1 and the encoder
			// takes every image in this folder.
			cleanup();

			numberOfTitleFrames = 0;

			sections = new ArrayList<VideoSection>();
			ArrayList<File> allTitles = new ArrayList<File>();
			// One section with id 0 holds every rendered image; allTitles collects the same files.
			if (preview != null) {
				// preview
				VideoSection sec = new VideoSection(0, act.imageFiles);
				sections.add(sec);
				allTitles.addAll(act.imageFiles);
			} else {
				// the full thing
				VideoSection sec = new VideoSection(0, act.imageFiles);
				sections.add(sec);
				allTitles.addAll(act.imageFiles);
			}

			for (int i = 0; i < sections.size(); i++) {
				Log.i(TAG, "======= section " + i + " ======= \n"
						+ sections.get(i));
			}

			FfmpegController ffmpegObject = new FfmpegController(act,
					act.Global().tempSelectedFolder);

			// The output width is fixed at 640, and the height follows the chosen shape.
			width = 640;

			if (act.use_shape_rectangle) {
				height = (int) (ActivityAnimate.rectangle_ratio * width);
				// Rounds an odd height up to the next even number, so a computed 361 becomes 362.
				if (height % 2 == 1)
					height++;
			} else {
				height = width;
			}


			act.Global().video_width = width;
			act.Global().video_height = height;


			Log.i(TAG, "================================= \n");
			Log.i(TAG, "======= Width " + width + " ======= \n");
			Log.i(TAG, "======= Height " + height + " ======= \n");
			Log.i(TAG, "================================= \n");

			// process every section
			for (int j = 0; j < sections.size(); j++) {
				VideoSection sec = sections.get(j);
				Log.i(TAG, "======= Doing section " + j + " ======= \n" + sec);

				// copy image files into selectedfolder
				Log.i(TAG, "=====copy image files into selectedfolder== \n");
				currentLoadingText = act.getResources().getString(
						R.string.progress_text_preprocessing);
				int processedImages = 0;
				publishProgressInStep(0, Step.COPY_FILE_TO_FOLDER);

				// The counter is incremented before the name is built, so names start at
				// image-000000001.jpg while the map key stays 0-based.
				for (processedImages = 0; processedImages < sec.images.size()
						&& !isCancelled();) {
					// final process percentage
					int finalPercent = 100 * processedImages
							/ sec.images.size();
					publishProgressInStep(finalPercent, Step.COPY_FILE_TO_FOLDER);

					processedImages++;
					File newFile = new File(
							act.Global().tempSelectedFolder, String.format(
							"image-%09d.jpg", numberOfTitleFrames
									+ processedImages));
					UtilsBellaLia.copyFile(
							sec.images.get(processedImages - 1), newFile);
					countToNameHashMap.put(numberOfTitleFrames
							+ processedImages - 1,
							sec.images.get(processedImages - 1).getName());

					// The project-folder copy is deleted once it has been copied, leaving the
					// numbered frame as the only copy.
					sec.images.get(processedImages - 1).delete();

				}
				// A cancel during copying ends the task with the copied frames still in the
				// folder.
				if (isCancelled()) {
					return 0L;
				}

				Log.i(TAG, "=====add padding, support portrait and landscape togetherr== \n");
				currentLoadingText = act.getResources().getString(
						R.string.progress_text_add_padding);
				publishProgressInStep(0, Step.ADD_PADDING);
				// This pass only reports progress and checks for cancellation; the frames
				// themselves are not changed here.
				File[] frameFiles = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
				for (int i = 0; i < frameFiles.length; i++) {
					int finalPercent = 100 * i / sec.images.size();
					publishProgressInStep(finalPercent, Step.ADD_PADDING);
					if (isCancelled()) {
						return 0L;
					}
				}
				System.gc();


				Log.i(TAG, "=====prepare the canvas for drawing== \n");
				Matrix matrix = new Matrix();
				matrix.reset();
				Bitmap watermarkBitmap = BitmapFactory.decodeResource(
						act.getResources(), R.drawable.logo_big_to_draw);

				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				p.setColor(act.getResources().getColor(R.color.white));

				p.setAntiAlias(true);

				// Without a chosen title font, the global default typeface is used.
				if (act.Global().video_title_font == null) {
					p.setTypeface(act.Global().getTypefaceGlogal(act));
				} else {
					p.setTypeface(act.Global().getTypeface(act,
							act.Global().video_title_font));
				}

				Log.i(TAG, "=====generate fading frames in between===== \n");

				if (preview != null) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {


						}
					});
				}

				currentLoadingText = act.getResources().getString(
						R.string.progress_text_single_transition);
				publishProgressInStep(0, Step.PREPARE_FRAMES_AND_TRANSITION);
				// This paint, not p, is passed on for the watermark text, with the Anton typeface.
				Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
				p2.setAntiAlias(true);
				p2.setDither(true);
				p2.setColor(Color.WHITE);
				p2.setStyle(Paint.Style.FILL_AND_STROKE);
				p2.setTypeface(Global.getTypeface(act, "Anton.ttf"));

				// generate fading images, sequentially
				generateIndividualFadingFrames(matrix, p2);

				watermarkBitmap.recycle();

				// Preview mode stops here: frames are prepared but not encoded, and the folder is
				// emptied.
				if (preview != null) {
					Log.i(TAG, "===== preview done ===== \n");

					// delete files
					cleanup();
					return 0l;
				}

				if (isCancelled()) {
					return 0l;
				}

				Log.i(TAG, "===== combine frames to movie ===== \n");
				// The frames are counted again after renaming, and this count drives encoder
				// progress.
				File[] images = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
				totalNumberOfFrames = images.length;
				if (images.length > 0) {

					currentLoadingText = act.getResources().getString(
							R.string.progress_text_generate_video);
					MediaDesc ffmpegOptionPlayVideo = new MediaDesc();

					File video = new File(act.Global().tempProjectFolder,
							"section" + sec.id + "-noaudio.mp4");
					ffmpegOptionPlayVideo.path = video
							.getCanonicalPath();


					ffmpegOptionPlayVideo.qscale = "5";
					ffmpegOptionPlayVideo.width = width;
					ffmpegOptionPlayVideo.height = height;

					// A GIF is written straight to temp.gif, and no section output file or
					// duration is recorded.
					if (act.Global().toMakeGif) {
						finalVideoOrGif = new File(act.Global().tempProjectFolder, "temp.gif");
						ffmpegOptionPlayVideo.path = finalVideoOrGif.getCanonicalPath();

						ffmpegObject.encodeFrames(true, null, null, ffmpegOptionPlayVideo,
								fps, parser, null, null);

					} else {
						// An MP4 is encoded with libx264 to section<id>-noaudio.mp4, then its
						// duration is stored on the section.
						ffmpegOptionPlayVideo.videoCodec = "libx264";

						ffmpegOptionPlayVideo.videoFps = fps;
						ffmpegObject.encodeFrames(false, null, null, ffmpegOptionPlayVideo,
								fps, parser, null, null);

						sec.outputVideoFile = video;
						sec.setDurationString(ffmpegOptionPlayVideo.duration);

						finalVideoOrGif = video;

						// The file is moved to temp.mp4, replacing any earlier one; onPostExecute
						// relies on the .mp4 extension to pick the next screen.
						File finalVideoOrGif2 = new File(act.Global().tempProjectFolder, "temp.mp4");
						if (finalVideoOrGif2.exists()) {
							finalVideoOrGif2.delete();
						}
						finalVideoOrGif.renameTo(finalVideoOrGif2);
						finalVideoOrGif = finalVideoOrGif2;
					}
				}

				// Frames are deleted after each section unless debugging.
				if (!isDebug) {
					cleanup();
				}
			}

		} catch (FileNotFoundException e) {
			// A null result makes onPostExecute show the "Something wrong" toast.
			finalVideoOrGif = null;
			e.printStackTrace();
		} catch (IOException e) {
			// I/O failures are reported to the user as a lack of storage space, in addition to the
			// generic failure in onPostExecute.
			finalVideoOrGif = null;
			e.printStackTrace();
			ToastCustomed
					.makeText(act,
							act.getResources()
									.getString(R.string.error_no_space),
							Toast.LENGTH_LONG).show();
		} catch (InterruptedException e) {
			finalVideoOrGif = null;
			e.printStackTrace();
		} catch (Exception e) {
			finalVideoOrGif = null;
			e.printStackTrace();
		}
		// Runs on both success and failure, so temporary frames are removed either way unless
		// debugging.
		if (!isDebug) {
			cleanup();
		}
		// The result is always null here; early exits return 0.
		return null;
	}

	/**
	 * Draws the text in the bottom-right corner with a small black shadow, shrinking it until it
	 * takes at most a quarter of the canvas width.
	 */
	private void drawWaterMark(String waterMark, Canvas canvas, Paint p) {
		p.setShadowLayer(2, 1, 1, Color.BLACK);
		p.setAlpha(255);
		float textSize = canvas.getWidth() / 3f;
		p.setTextSize(textSize);
		float waterMarkSize = p.measureText(waterMark);
		// On a 640-wide canvas the size starts near 213 and is divided by 1.1 each pass until the
		// text measures 160 pixels or less.
		while (waterMarkSize * 4 > canvas.getWidth()) {
			textSize = textSize / 1.1f;
			p.setTextSize(textSize);
			waterMarkSize = p.measureText(waterMark);
		}
		float top = p.ascent();
		float bottom = p.descent();
		// The text ends 10 pixels from the right edge, and the baseline sits the descent plus 5
		// pixels above the bottom.
		canvas.drawText(waterMark, canvas.getWidth() - waterMarkSize - 10,
				canvas.getHeight() - bottom + 5 - 10, p);
		// A zero radius removes the shadow layer, so later drawing with this paint has no shadow.
		p.setShadowLayer(0, 3, 3, Color.BLACK);

	}

	/**
	 * Fills the canvas black, draws the first listed image blurred at half opacity, centres the
	 * title (and subtitle if any) on top, then saves mutableBitmap as frames 1..standardFrames.
	 * Returns null.
	 */
	private Bitmap drawTitleFrames(Bitmap mutableBitmap, Canvas tempCanvas, Paint p,
			Matrix mat, int standardFrames, final ArrayList<File> filenameList)
			throws IOException {
		p.setColor(Color.BLACK);
		p.setAlpha(255);
		tempCanvas.drawRect(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight(),
				p);

		// load image here and resize and blur
		File file = filenameList.get(0);
		Bitmap scaledBitmap__f = UtilsBellaLia.scaleImageToBitmap(file,
				1800000);

		// blur
		Bitmap blurredBitmap = UtilsBellaLia.blurBitmap(
				scaledBitmap__f, 5, act);
		// If blurring gives nothing, the unblurred scaled image is drawn instead.
		if (blurredBitmap != null) {
			scaledBitmap__f.recycle();
			scaledBitmap__f = blurredBitmap;
			drawBitmapToCanvas(tempCanvas, scaledBitmap__f, mat, p, 128, 1f,
					0, 0, null, null);

			scaledBitmap__f.recycle();
			scaledBitmap__f = null;
		} else {
			drawBitmapToCanvas(tempCanvas, scaledBitmap__f, mat, p, 128, 1f,
					0, 0, null, null);
			scaledBitmap__f.recycle();
		}

		// draw video title
		p.setAlpha(255);
		p.setColor(Color.WHITE);
		p.setShadowLayer(5, 0, 0, Color.BLACK);
		float textSize = tempCanvas.getWidth() / 10f;
		p.setTextSize(textSize);
		float videoTitleSize = p.measureText(act.Global().video_title);
		// The title size starts at a tenth of the width and is divided by 1.2 until the text, with
		// 20% extra, fits the canvas width.
		while (videoTitleSize * 1.2 > tempCanvas.getWidth()) {
			textSize = textSize / 1.2f;
			p.setTextSize(textSize);
			videoTitleSize = p.measureText(act.Global().video_title);
		}

		// Centres the title horizontally and puts its baseline half a text height above the
		// vertical middle.
		float left = tempCanvas.getWidth() / 2 - videoTitleSize / 2;
		float bottom = tempCanvas.getHeight() / 2 - textSize / 2;

		float subtitleLeft = 100000f;
		float subtitleBottom = 0f;
		float subtitleTextSize = 0f;
		// The subtitle uses two-thirds of the title size, with its baseline one subtitle height
		// below the middle; its left stays far off-canvas when there is no subtitle, but it is not
		// drawn then.
		if (act.Global().video_subtitle != null
				&& !act.Global().video_subtitle.isEmpty()) {
			subtitleTextSize = textSize / 1.5f;
			p.setTextSize(subtitleTextSize);
			videoTitleSize = p.measureText(act.Global().video_subtitle);

			subtitleBottom = tempCanvas.getHeight() / 2 + subtitleTextSize;
			subtitleLeft = tempCanvas.getWidth() / 2 - videoTitleSize / 2;
		}

		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setColor(Color.argb(64, 0, 0, 0));
		p.setStrokeWidth(2);

		p.setColor(Color.WHITE);

		p.setTextSize(textSize);
		tempCanvas.drawText(act.Global().video_title, left, bottom, p);

		if (act.Global().video_subtitle != null
				&& !act.Global().video_subtitle.isEmpty()) {
			p.setTextSize(subtitleTextSize);
			tempCanvas.drawText(act.Global().video_subtitle, subtitleLeft,
					subtitleBottom, p);
		}

		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setShadowLayer(0, 0, 0, Color.BLACK);
		p.setXfermode(null);
		p.setShader(null);

		// The same bitmap is written under each frame number, so the title stays on screen for
		// standardFrames frames.
		for (int frameNumber = 1; frameNumber <= standardFrames; frameNumber++) {
			UtilsBellaLia.saveBitmapToFileNoRecycle(mutableBitmap,
					new File(act.Global().tempSelectedFolder, String.format(
							"image-%09d.jpg", frameNumber)));
		}


		return null;

	}

	public void drawBitmapToCanvas(Canvas tempCanvas, Bitmap scaledBitmap_,
			Matrix matrix_page, Paint p, int alpha, float scaleForFixedRatio_,
			float positionX, float positionY, RectF dst, Paint p_padding) {
		drawBitmapToCanvas(tempCanvas, scaledBitmap_, matrix_page, p, alpha,
				scaleForFixedRatio_, positionX, positionY, dst, p_padding, 0f);
	}

	/**
	 * Scales and rotates the bitmap about its own centre, then translates it so that centre lands
	 * on the canvas centre plus (positionX, positionY). The canvas state is saved and restored
	 * around the draw.
	 */
	public static void drawBitmapToCanvas(Canvas tempCanvas, Bitmap scaledBitmap_,
			Matrix matrix_page, Paint p, int alpha, float scaleForFixedRatio_,
			float positionX, float positionY, RectF dst, Paint p_padding,
			float theta) {
		tempCanvas.save();
		p.setAlpha(alpha);
		matrix_page.reset(); // for bmp to have individual matrix

		// A 1280x960 bitmap at scale 0.5 on a 640x480 canvas shrinks about (640,480), then moves
		// by (-320,-240), so it fills the canvas exactly.
		matrix_page.postScale(scaleForFixedRatio_, scaleForFixedRatio_,
				scaledBitmap_.getWidth() / 2, scaledBitmap_.getHeight() / 2);

		matrix_page.postRotate(theta, scaledBitmap_.getWidth() / 2,
				scaledBitmap_.getHeight() / 2);
		matrix_page.postTranslate(positionX + (tempCanvas.getWidth() - scaledBitmap_.getWidth()) / 2,
				positionY + (tempCanvas.getHeight() - scaledBitmap_.getHeight()) / 2);

		tempCanvas.concat(matrix_page);
		// When dst is given, a shadowed rectangle with p_padding is drawn first under the bitmap,
		// so p_padding must not be null then.
		if (dst != null) {
			dst.left = 0;
			dst.top = 0;
			dst.right = scaledBitmap_.getWidth();
			dst.bottom = scaledBitmap_.getHeight();

			p_padding.setAlpha(alpha);
			p_padding.setShadowLayer(8, 0, 0, Color.DKGRAY);
			tempCanvas.drawRect(dst, p_padding);
			p_padding.setShadowLayer(0, 0, 0, Color.BLACK);
		}

		tempCanvas.drawBitmap(scaledBitmap_, 0, 0, p);
		tempCanvas.restore();
	}

	/**
	 * Unlike drawBitmapToCanvas, this one scales about the top-left corner and places that corner
	 * at (positionX, positionY), with no centring or rotation.
	 */
	public void drawBitmapToCanvasNoAutoCentered(Canvas tempCanvas,
			Bitmap scaledBitmap_, Matrix matrix_page, Paint p, int alpha,
			float scaleForFixedRatio_, float positionX, float positionY,
			RectF dst, Paint p_padding) {
		tempCanvas.save();
		p.setAlpha(alpha);
		matrix_page.reset(); // for bmp to have individual matrix
		matrix_page.postScale(scaleForFixedRatio_, scaleForFixedRatio_, 0, 0);

		matrix_page.postTranslate(positionX, positionY);
		tempCanvas.concat(matrix_page);
		tempCanvas.drawBitmap(scaledBitmap_, 0, 0, p);
		tempCanvas.restore();
	}

	/**
	 * Fits every frame to the output width, watermarks it when enabled, and renumbers the frames
	 * from 1 in their original order. Nothing is done when the folder holds one frame or none.
	 */
	private void generateIndividualFadingFrames(Matrix matrix_page, Paint p)
			throws IOException {
		File[] list = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
		if (list.length <= 1) {
			return;
		}
		// The frames are sorted so that order is kept. Renaming first to numbers starting at
		// 10000000 plus the count keeps the new names from colliding with the existing
		// image-000000001… names.
		Arrays.sort(list, UtilsBellaLia.fileSorterNameAscending);
		// first file is number 1

		int frameNumber = list.length + 10000000; // make sure it's different
		// prepare the paint for drawing
		Paint p2 = new Paint();
		// A single canvas is reused for every frame without clearing, so each frame is drawn over
		// the previous one.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c1 = new Canvas(bitmap);
		RectF dst = new RectF();
		Paint p3 = new Paint();
		p3.setStrokeWidth(5);
		p3.setColor(Color.WHITE);
		p3.setStyle(Paint.Style.STROKE);
		p3.setAntiAlias(true);
		p3.setDither(true);

		// fix the ratio
		for (int i = 0; i < list.length; i++) {
			if (isCancelled()) {
				return;
			}

			int finalPercent = 100 * i / list.length;
			publishProgressInStep(finalPercent, Step.PREPARE_FRAMES_AND_TRANSITION);
			// The file is renamed before it is decoded, so the frame now lives under its temporary
			// number.
			File fromFileName = list[i];
			File toFileName = new File(act.Global().tempSelectedFolder,
					String.format("image-%09d.jpg", frameNumber));
			fromFileName.renameTo(toFileName);
			frameNumber++;

			Bitmap bmp = BitmapFactory.decodeFile(toFileName.getAbsolutePath());

			// Scales the bitmap so its width matches the canvas width. For example, a 1280-wide
			// image on a 640-wide canvas gets a factor of 0.5.
			float scaleFix = c1.getWidth() * 1.0f / bmp.getWidth();

			matrix_page.reset(); // for bmp to have individual matrix
			drawBitmapToCanvas(c1, bmp, matrix_page, p2, 255, scaleFix, 0, 0,
					null, p3);

			// The watermark is drawn onto the shared canvas after the frame, so it sits on top.
			if(act.Global().useWatermark())
			drawWaterMark("GalleZo", c1, p);

			// overwrite the frame just renamed with the watermarked version
			if (preview == null && act.Global().useWatermark()) {
				// Only a saved file gets the scaled, watermarked image; otherwise the renamed file
				// keeps its original pixels.
				UtilsBellaLia.saveBitmapToFileNoRecycle(bitmap, new File(
						act.Global().tempSelectedFolder, String
								.format("image-%09d.jpg", frameNumber - 1)));
			}

			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}


		}

		// also need to rename the files
		if (preview == null) {
			// fix the naming
			File[] listNewFiles = act.Global().tempSelectedFolder
					.listFiles(UtilsBellaLia.filterImage);
			// The temporary names are zero-padded to nine digits, so sorting by name keeps numeric
			// order when they are renamed back to 1..n.
			Arrays.sort(listNewFiles, UtilsBellaLia.fileSorterNameAscending);
			// Every file has a temporary number by now, so renaming to small numbers cannot
			// overwrite another frame.
			int startingIndex = 1;
			for (int i = 0; i < listNewFiles.length; i++) {
				String toFileName = String.format("image-%09d.jpg",
						startingIndex);
				listNewFiles[i].renameTo(new File(
						act.Global().tempSelectedFolder, toFileName));
				startingIndex++;
			}
		}

	}

	/**
	 * Resets the progress bar at the start of the background work.
	 */
	public void update() {
		this.publishProgress(0);
	}

	/**
	 * Reads the text between "time=" and "bitrate" as hours:minutes:seconds and turns it into a
	 * share of totalNumberOfFrames within the GENERATE_VIDEO band.
	 */
	public void update(String nextLine) {
		String timeStamp = nextLine.substring(
				nextLine.indexOf("time="), nextLine.indexOf("bitrate"))
				.replace("time=", "").trim();
		String[] parts = timeStamp.split(":");
		if (parts.length > 0) {
			try {
				double seconds = Double.parseDouble(parts[0].trim()) * 60 * 60
						+ Double.parseDouble(parts[1].trim()) * 60;
				seconds += Double.parseDouble(parts[2].trim());
				// For "00:00:02.50" at 12 fps, that gives 30 frames; out of 60 frames that is 50%,
				// shown overall as 90.
				int processedFrames = (int) (seconds * framerateDouble);
				double percentage = processedFrames * 1.0
						/ totalNumberOfFrames * 100;
				publishProgressInStep((int) percentage, Step.GENERATE_VIDEO);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}

    /**
     * Stage label set on the background thread and read in onProgressUpdate on the UI thread.
     */
    String currentLoadingText = null;

    /**
     * Bands are 0–40 rendering, 40–49 copying, 49–50 padding, 50–80 frame preparation and 80–100
     * encoding.
     */
    private void publishProgressInStep(int percent, Step processingStep) {
        if(processingStep == Step.CREATE_COMIC_IMAGES){
            publishProgressWithStartEnd(percent, 0, 40);
        }

        if (processingStep == Step.COPY_FILE_TO_FOLDER) {
            publishProgressWithStartEnd(percent, 40, 49);
        } else if (processingStep == Step.ADD_PADDING) {
            publishProgressWithStartEnd(percent, 49, 50);

        } else if (processingStep == Step.PREPARE_FRAMES_AND_TRANSITION) {
            publishProgressWithStartEnd(percent, 50, 80);

        } else if (processingStep == Step.GENERATE_VIDEO) {
            publishProgressWithStartEnd(percent, 80, 100);

        }
    }

    /**
     * For example, 50% of the 50–80 band gives 30 * 50 / 100 + 50 = 65.
     */
    private void publishProgressWithStartEnd(int percent, int start, int end) {
        this.publishProgress((int) (1.0 * (end - start) * percent / 100.0) + start);
    }

    /**
     * A positive value goes through Global.adjustProgress, and its percentage text replaces the
     * stage label set just before. 0 resets the bar, and a negative value is negated and shown
     * without adjustment.
     */
    @Override
    protected void onProgressUpdate(Integer... progress_offset) {

        if (this.preview != null) {
            // not displaying anything
            act.loadingContainer.setVisibility(View.GONE);
        } else {
            act.loadingContainer.setVisibility(View.VISIBLE);

            if (currentLoadingText != null) {
                act.loadingText.setVisibility(View.VISIBLE);
                act.loadingText.setText(currentLoadingText);
            }
            if (progress_offset.length > 0) {
                act.loadingProgress.setVisibility(View.VISIBLE);
                if (progress_offset[0] > 0) {

                    int newProgress = Global.adjustProgress(progress_offset[0]);

                    act.loadingText
                            .setText(newProgress + "%");
                    // The change is animated over 100 ms where ObjectAnimator exists; earlier
                    // platforms set the progress directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(
                                act.loadingProgress, "progress",
                                newProgress);
                        animation.setDuration(100);
                        animation
                                .setInterpolator(new LinearInterpolator());
                        animation.start();
                    } else {
                        act.loadingProgress
                                .setProgress(newProgress);
                    }
                } else if (progress_offset[0] == 0) {
                    // resetting.
                    act.loadingProgress.setProgress(0);
                } else {
                    // Negative values are shown unadjusted as their positive percentage.
                    progress_offset[0] = -progress_offset[0];
                    act.loadingText
                            .setText(progress_offset[0] + "%");
                    act.loadingProgress.setProgress(progress_offset[0]);
                }
            }

        }

    }

	/**
	 * Hides the loading UI. In preview mode it clears the preview image and shows the dialog;
	 * otherwise it opens the next screen chosen by the output's extension.
	 */
	@Override
	protected void onPostExecute(Long result) {
		act.loadingContainer.setVisibility(View.GONE);
		act.loadingProgress.setVisibility(View.GONE);

		if (this.preview != null) {
			this.preview.setImageBitmap(null);
			preview.invalidate();
			try {
				if (!act.isFinishing()) {
					dialog.show();
				}
			} catch (Exception e) {
			}

		} else {
			// An MP4 goes to ActivityAudioAndMusic along with the sections, and a GIF goes to
			// ActivityShareGif with only its URI.
			if (finalVideoOrGif != null && finalVideoOrGif.getName().endsWith(".mp4")) {
				Intent intent = new Intent(act, ActivityAudioAndMusic.class);
				intent.putExtra("uri", Uri.fromFile(finalVideoOrGif));

				intent.putExtra("sections", sections);

				act.startActivity(intent);
				act.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
			} else if (finalVideoOrGif != null && finalVideoOrGif.getName().endsWith(".gif")) {
				Intent intent = new Intent(act, ActivityShareGif.class);
				intent.putExtra("uri", Uri.fromFile(finalVideoOrGif));
				act.startActivity(intent);
				act.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
			} else {
				ToastCustomed.makeText(act, "Something wrong... Try again?", Toast.LENGTH_SHORT).show();
			}
		}

	}

}
