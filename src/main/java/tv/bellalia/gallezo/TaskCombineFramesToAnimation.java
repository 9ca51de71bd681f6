/*
 * Runs the animation export as an Android AsyncTask. doInBackground hands the activity's project
 * canvases, current speed and canvas view size to MediaMaker, which encodes temp.mp4 in the
 * project temp folder; the selected temp folder is then cleared unless isDebug is set. Progress
 * goes through publishProgress to onProgressUpdate, which drives the activity's loading container,
 * text and bar. publishProgressInStep maps each stage's own percentage into a fixed band of the
 * overall 0–100 range. onPostExecute either shows the preview dialog or opens the next screen,
 * chosen by the output file's extension. The drawing helpers render title cards, watermarks and
 * scaled frames onto a Canvas, and two of them write results as zero-padded image-%09d.jpg files
 * in the selected temp folder.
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
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tv.bellalia.ActivityAudioAndMusic;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.MediaMaker;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

public class TaskCombineFramesToAnimation extends AsyncTask<Uri, Integer, Long> {

    public static final String TAG = "TaskComicAnimationMediaCodec";

    /**
     * Owning activity; it supplies the Global folders, project canvases, speed, canvas view size
     * and the loading widgets this task updates.
     */
    private ActivityAnimate act;

    /**
     * When non-null, the task runs in preview mode. The loading overlay stays hidden, and
     * onPostExecute clears this view and shows dialog instead of opening another screen. It also
     * decides whether generateIndividualFadingFrames writes composed frames and renumbers them.
     */
    private ImageView preview = null;
    private Dialog dialog = null;

    /**
     * Encoded output file; its .mp4 or .gif extension picks the next activity, and null marks a
     * failed export.
     */
    File finalVideoOrGif;

    /**
     * When true, the selected temp folder is kept after encoding.
     */
    boolean isDebug = false;

    private HashMap<Integer, String> countToNameHashMap = null;

    ArrayList<VideoSection> sections = null;
    int numberOfTitleFrames = 0;
    /**
     * Denominator for the encoding progress computed in update(String).
     */
    int totalNumberOfFrames = 0;

    /**
     * Size of the bitmap on which generateIndividualFadingFrames composes each frame.
     */
    int width = -1;
    int height = -1;

    double maxRatio = 0;

    String fps;
    int framerate;
    double framerateDouble;

    String currentLoadingText = null;

    private int processedFramesFirstPass = 0;
    private int processedFramesSecondPass = 0;

    /**
     * The speed is kept both as text and as a double frame rate; update(String) multiplies elapsed
     * seconds by the double.
     */
    public TaskCombineFramesToAnimation(ActivityAnimate currentActivity, int speed) {
        this.act = currentActivity;

        this.countToNameHashMap = new HashMap<Integer, String>();

        this.fps = speed+"";
        this.framerate = 0;
        this.framerateDouble = 1.0 * speed;
    }

    /**
     * Deletes each file directly inside the selected temp folder and leaves the folder itself in
     * place.
     */
    private void cleanup() {
        if (this.act != null) {
            File[] files = this.act.Global().tempSelectedFolder.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Publishes 0 first so the loading overlay appears, then resets the activity's imageFiles
     * list. It then encodes every project canvas into temp.mp4 in the project temp folder through
     * MediaMaker, at the canvas view's current size. Any exception sets finalVideoOrGif to null,
     * so onPostExecute falls through to its retry toast. Temporary frames are removed afterwards
     * unless isDebug is set, and the return value is always null.
     */
    @Override
    protected Long doInBackground(Uri... uris) {

        update();

        try {
            this.act.trackEvent("task", "task-CombineFramesToMovie", null, 1L);

            if (this.act.imageFiles == null) {
                this.act.imageFiles = new ArrayList<File>();
            } else {
                this.act.imageFiles.clear();
            }

            currentLoadingText = this.act.getResources().getString(R.string.snap_comic_gernerating_picturers);
            // A value of 0 resets the bar while the loading text stays visible; only positive
            // values replace the text with a percentage.
            publishProgress(0);
            this.finalVideoOrGif = new File(this.act.Global().tempProjectFolder, "temp" + ".mp4");
            new MediaMaker(this.act, this.act.projectCanvases, this.act.speedCurrent, this.finalVideoOrGif, this.act.canvasView.getWidth(), this.act.canvasView.getHeight()).encodeMp4Video();
            publishProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
            this.finalVideoOrGif = null;
            ToastCustomed.makeText(this.act, "MedicCodec encoding error", Toast.LENGTH_LONG).show();
        }

        if (isDebug == false) {
            cleanup();
        }

        return null;
    }


    /**
     * Draws the watermark at the bottom-right, 10 px from the right edge, on top of whatever the
     * canvas already holds. The text starts at a third of the canvas width and shrinks by a factor
     * of 1.1 until it spans no more than a quarter of the width. On a 1000 px canvas it starts at
     * about 333 px and must end with a measured length of 250 px or less.
     */
    private void drawWaterMark(String waterMark, Canvas predecingCanvas, Paint paint) {
        paint.setShadowLayer(2.0f, 1, 1, Color.BLACK);
        paint.setAlpha(255);

        float textSize = predecingCanvas.getWidth()/3f;
        paint.setTextSize(textSize);
        float textLength = paint.measureText(waterMark);
        while ((textLength * 4) > predecingCanvas.getWidth()) {
            textSize = textSize / 1.1f;
            paint.setTextSize(textSize);
            textLength = paint.measureText(waterMark);
        }

        paint.ascent();
        float yTextH = paint.descent();

        // The baseline sits at the height minus the descent minus 5, which keeps descenders inside
        // the bottom margin.
        predecingCanvas.drawText(waterMark, predecingCanvas.getWidth() - textLength - 10, predecingCanvas.getHeight() - yTextH + 5 - 10 , paint);

        // A zero radius removes the shadow, so later drawing with this paint has no shadow; the
        // changed alpha and text size remain.
        paint.setShadowLayer(0, 3, 3, Color.BLACK);
    }



    /**
     * Paints a title card. It fills the canvas black, draws the first file of fileHolder, scaled
     * and blurred, at half opacity as a backdrop, then draws the title centered with the optional
     * subtitle below it. It then writes bitmap durationFrameCount times as image-000000001.jpg
     * upward in the selected temp folder, so the card lasts that many frames. Always returns null.
     */
    private Bitmap drawTitleFrames(Bitmap bitmap, Canvas predecingCanvas, Paint paint, Matrix matrix, int durationFrameCount, ArrayList<File> fileHolder) throws IOException {
        paint.setColor(Color.BLACK);
        paint.setAlpha(255);
        predecingCanvas.drawRect(0, 0, predecingCanvas.getWidth(), predecingCanvas.getHeight(), paint);

        Bitmap background = UtilsBellaLia.scaleImageToBitmap(fileHolder.get(0), 1800000);
        // If blurring gives null, the unblurred backdrop is drawn instead; each branch recycles
        // exactly the bitmap it no longer needs.
        Bitmap scaled = UtilsBellaLia.blurBitmap(background, 5, this.act);
        if (scaled != null) {
            background.recycle();
            drawBitmapToCanvas(predecingCanvas, scaled, matrix, paint, 128, 1.0f, 0, 0, null, null);
            scaled.recycle();
        } else {
            scaled = background;
            drawBitmapToCanvas(predecingCanvas, scaled, matrix, paint, 128, 1.0f, 0, 0, null, null);
            scaled.recycle();
        }

        paint.setAlpha(255);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(5, 0, 0, Color.BLACK);

        float textSize = 0;
        float textLength = 0;

        textSize = predecingCanvas.getWidth()/10f;
        paint.setTextSize(textSize);
        textLength = paint.measureText(this.act.Global().video_title);
        // The title shrinks by a factor of 1.2 until its length plus a 20% margin fits the width.
        // On a 1080 px canvas it starts at 108 px and must reach a measured length of 900 px or
        // less.
        while ((textLength * 1.2) > predecingCanvas.getWidth()) {
            textSize = textSize / 1.2f;
            paint.setTextSize(textSize);
            textLength = paint.measureText(this.act.Global().video_title);
        }
        float x = predecingCanvas.getWidth()/2 - textLength/2f;
        float y = predecingCanvas.getHeight()/2 - textSize/2f;

        float textSizeTitle2 = 0;
        // Off-canvas default; it is used only when a subtitle is present, and it is overwritten in
        // that case.
        float xTitle2 = 100000;
        float yTitle2 = 0;
        float textLengthTitle2 = 0;

        if (this.act.Global().video_subtitle != null && !this.act.Global().video_subtitle.isEmpty()) {
            // The subtitle is two thirds of the final title size, with its baseline one subtitle
            // height below the vertical center; it is not shrunk to fit.
            textSizeTitle2 = textSize / 1.5f;
            paint.setTextSize(textSizeTitle2);
            textLengthTitle2 = paint.measureText(this.act.Global().video_subtitle);
            yTitle2 = predecingCanvas.getHeight()/2 + textSizeTitle2;
            xTitle2 = predecingCanvas.getWidth()/2 - textLengthTitle2/2f;
        }

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.argb(64, 0, 0, 0));
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        predecingCanvas.drawText(this.act.Global().video_title, x, y, paint);

        if (this.act.Global().video_subtitle != null && !this.act.Global().video_subtitle.isEmpty()) {
            paint.setTextSize(textSizeTitle2);
            predecingCanvas.drawText(this.act.Global().video_subtitle, xTitle2, yTitle2, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Resets the shadow, transfer mode and shader so this shared paint carries no title
        // styling into later drawing.
        paint.setShadowLayer(0,0,0,Color.BLACK);
        paint.setXfermode(null);
        paint.setShader(null);

        for (int i = 1; i <= durationFrameCount; i++) {
            UtilsBellaLia.saveBitmapToFileNoRecycle(bitmap, new File(this.act.Global().tempSelectedFolder, String.format("image-%09d.jpg", i)));
        }

        return null;
    }


    /**
     * Same as the static overload, with no rotation.
     */
    public void drawBitmapToCanvas(Canvas predecingCanvas, Bitmap bitmap, Matrix matrix, Paint paintDoNotRecycleIt, int alpha, float factor, float dx, float dy, RectF rectf, Paint painFrame) {
        drawBitmapToCanvas(predecingCanvas, bitmap, matrix, paintDoNotRecycleIt, alpha, factor, dx, dy, rectf, painFrame, 0);
    }


    /**
     * Draws bitmap scaled by factor about its own center and rotated by angle degrees. It is then
     * shifted so its center sits at the canvas center plus (dx, dy). For example, a 540x960 bitmap
     * with factor 2 on a 1080x1920 canvas is scaled around (270, 480) to span (-270,-480) to
     * (810,1440), then moved by (270, 480) to fill the canvas exactly. matrix is reset and
     * overwritten, and the paint keeps the given alpha afterwards.
     */
    public static void drawBitmapToCanvas(Canvas predecingCanvas,
                                          Bitmap bitmap,
                                          Matrix matrix,
                                          Paint paintDoNotRecycleIt,
                                          int alpha,
                                          float factor,
                                          float dx,
                                          float dy,
                                          RectF rectf,
                                          Paint painFrame,
                                          float angle) {

        // save and the matching restore keep the concatenated matrix from affecting later drawing
        // on this canvas.
        predecingCanvas.save();
        paintDoNotRecycleIt.setAlpha(alpha);

        matrix.reset();

        matrix.postScale(factor, factor, bitmap.getWidth()/2, bitmap.getHeight()/2);

        matrix.postRotate(angle, bitmap.getWidth()/2, bitmap.getHeight()/2);

        // These offsets use integer division, so odd size differences round toward zero.
        matrix.postTranslate((predecingCanvas.getWidth() - bitmap.getWidth())/2 + dx, (predecingCanvas.getHeight() - bitmap.getHeight())/2 + dy);

        predecingCanvas.concat(matrix);

        // A non-null rectf draws a shadowed frame around the bitmap's bounds in bitmap
        // coordinates, so the frame scales and rotates with the image; painFrame must then be
        // non-null.
        if (rectf != null) {
            rectf.left = 0;
            rectf.top = 0;
            rectf.right = bitmap.getWidth();
            rectf.bottom = bitmap.getHeight();

            painFrame.setAlpha(alpha);

            painFrame.setShadowLayer(8.0f, 0, 0, 0xff444444);

            predecingCanvas.drawRect(rectf, painFrame);

            painFrame.setShadowLayer(0, 0, 0, Color.BLACK);
        }

        predecingCanvas.drawBitmap(bitmap, 0, 0, paintDoNotRecycleIt);

        predecingCanvas.restore();
    }


    /**
     * Scales about the canvas origin and shifts by (dx, dy), with no centering, rotation or frame.
     * For example, factor 0.5 with dx 100 puts the bitmap's top-left corner at x 100.
     */
    public void drawBitmapToCanvasNoAutoCentered(Canvas predecingCanvas,
                                          Bitmap bitmap,
                                          Matrix matrix,
                                          Paint paintDoNotRecycleIt,
                                          int alpha,
                                          float factor,
                                          float dx,
                                          float dy,
                                          RectF rectf,
                                          Paint painFrame) {

        predecingCanvas.save();

        paintDoNotRecycleIt.setAlpha(alpha);

        matrix.reset();

        matrix.postScale(factor, factor, 0, 0);

        matrix.postTranslate(dx, dy);

        predecingCanvas.concat(matrix);

        predecingCanvas.drawBitmap(bitmap, 0, 0, paintDoNotRecycleIt);

        predecingCanvas.restore();
    }


    /**
     * Renames every image in the selected temp folder into a high number range and draws each one
     * scaled onto the working bitmap, adding the watermark when enabled. Outside preview mode with
     * the watermark on, it overwrites each renamed file with the composed image. Outside preview
     * mode the files are then renumbered from 1. Does nothing for fewer than two images, and a
     * cancel stops partway, leaving files in the high range.
     */
    private void generateIndividualFadingFrames(Matrix matrix, Paint painDoNotRecycleIt) throws IOException {
        File[] frames = this.act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);

        if (frames.length > 1) {
            // Name order decides frame order here and in the second pass.
            Arrays.sort(frames, UtilsBellaLia.fileSorterNameAscending);

            // Start numbering far above the existing names so renames don't collide
            int i = frames.length + (int)Math.pow(10, 7);

            Bitmap bitmapToDrawWaterMark = null;
            Canvas predecingCanvas = null;

            Paint paint = new Paint();

            bitmapToDrawWaterMark = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            predecingCanvas = new Canvas(bitmapToDrawWaterMark);

            RectF rectf = new RectF();
            Paint painFrame = new Paint();
            painFrame.setStrokeWidth(5);
            painFrame.setColor(Color.WHITE);
            painFrame.setStyle(Paint.Style.STROKE);
            painFrame.setAntiAlias(true);
            painFrame.setDither(true);

            for (int frameIndex = 0; frameIndex < frames.length; frameIndex++) {
                if (isCancelled()) {
                    return;
                }

                // Reports the loop position within the 50–80% band of the overall bar.
                publishProgressInStep(frameIndex * 100 / frames.length, Step.PREPARE_FRAMES_AND_TRANSITION);

                // With 3 frames, the targets are image-010000003.jpg through image-010000005.jpg.
                File newFrameToUse = new File(this.act.Global().tempSelectedFolder, String.format("image-%09d.jpg", i));
                frames[frameIndex].renameTo(newFrameToUse);

                i++;
                Bitmap frame = BitmapFactory.decodeFile(newFrameToUse.getAbsolutePath());

                // The factor is canvas width over frame height; for example, a 1080 px wide canvas
                // and a 1920 px tall frame give 0.5625.
                float factor = predecingCanvas.getWidth()*1.0f / frame.getHeight();
                matrix.reset();
                drawBitmapToCanvas(predecingCanvas, frame, matrix, paint, 255, factor, 0, 0, null, painFrame);

                if (this.act.Global().useWatermark()) {
                    String text = "GalleZo";
                    drawWaterMark(text, predecingCanvas, painDoNotRecycleIt);
                }

                if (this.preview == null && this.act.Global().useWatermark()) {
                    // i has already advanced, so stepping back targets the file just renamed.
                    i--;
                    File toWriteTo = new File(this.act.Global().tempSelectedFolder, String.format("image-%09d.jpg", i));
                    UtilsBellaLia.saveBitmapToFileNoRecycle(bitmapToDrawWaterMark, toWriteTo);
                    i++;
                }

                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
            }

            // The second pass renumbers the sorted files from image-000000001.jpg upward, so the
            // sequence has no gap.
            if (this.preview == null) {
                frames = this.act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
                Arrays.sort(frames, UtilsBellaLia.fileSorterNameAscending);

                i = 1;

                for (int frameIndex = 0; frameIndex < frames.length; frameIndex++) {
                    File newFrameToUse = new File(this.act.Global().tempSelectedFolder, String.format("image-%09d.jpg", i));
                    frames[frameIndex].renameTo(newFrameToUse);
                    i++;
                }
            }
        }
    }


    /**
     * Publishes 0, which shows the loading overlay and resets the bar.
     */
    public void update() {
        publishProgress(0);
    }

    /**
     * Turns an encoder log line containing time=HH:MM:SS.ss before bitrate into progress. Elapsed
     * seconds times the frame rate give frames done, taken as a share of totalNumberOfFrames
     * within the 80–100% band. For example, time=00:00:05.00 at speed 10 gives 50 frames; with 200
     * total frames that is 25%, shown as 85. A non-numeric part is printed and that update is
     * skipped.
     */
    public void update(String logLine) {
        String timeConsumed = logLine.substring(logLine.indexOf("time="), logLine.indexOf("bitrate"));
        timeConsumed = timeConsumed.replace("time=", "");
        timeConsumed = timeConsumed.trim();

        String[] times = timeConsumed.split(":");

        if (times.length > 0) {
            try {
                double timeInDouble = 0;
                timeInDouble += Double.parseDouble(times[0].trim()) * 60 * 60;
                timeInDouble += Double.parseDouble(times[1].trim()) * 60;
                timeInDouble += Double.parseDouble(times[2].trim());

                int frameCounted = (int) (timeInDouble * this.framerateDouble);

                int progress = (int) (frameCounted * 1.0 / this.totalNumberOfFrames * 100);

                publishProgressInStep(progress, Step.GENERATE_VIDEO);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stages of an export, each owning a fixed band of the overall 0–100 bar.
     */
    enum Step {
        CREATE_COMIC_IMAGES,
        COPY_FILE_TO_FOLDER,
        ADD_PADDING,
        PREPARE_FRAMES_AND_TRANSITION,
        GENERATE_VIDEO
    }

    /**
     * Maps a 0–100 stage percentage into its band: 0–40, 40–49, 49–50, 50–80 and 80–100, in enum
     * order. Each stage matches exactly one branch.
     */
    private void publishProgressInStep(int progress, Step stage) {
        if (stage == Step.CREATE_COMIC_IMAGES) {
            publishProgressWithStartEnd(progress, 0, 40);
        }

        if (stage == Step.COPY_FILE_TO_FOLDER) {
            publishProgressWithStartEnd(progress, 40, 49);
        } else if (stage == Step.ADD_PADDING) {
            publishProgressWithStartEnd(progress, 49, 50);
        } else if (stage == Step.PREPARE_FRAMES_AND_TRANSITION) {
            publishProgressWithStartEnd(progress, 50, 80);
        } else if (stage == Step.GENERATE_VIDEO) {
            publishProgressWithStartEnd(progress, 80, 100);
        }
    }

    private void publishProgressWithStartEnd(int progressByPercent, int startPercent, int endPercent) {
        // Linear interpolation truncated to int; for example, 50% of the 50–80 band gives 15 + 50
        // = 65.
        int progress = (int)(1.0 * (endPercent - startPercent) * progressByPercent / 100) + startPercent;
        publishProgress(progress);
    }

    /**
     * Runs on the UI thread. Preview mode hides the overlay. Otherwise positive values pass
     * through Global.adjustProgress, are shown as text, and are animated over 100 ms on API 11 and
     * later. A value of 0 resets the bar, and negative values are shown as their absolute value
     * without adjustment.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (this.preview != null) {
            this.act.loadingContainer.setVisibility(View.GONE);
        } else {
            this.act.loadingContainer.setVisibility(View.VISIBLE);

            if (this.currentLoadingText != null) {
                // The loading text appears first and is replaced by the percentage when the value
                // is positive.
                this.act.loadingText.setVisibility(View.VISIBLE);
                this.act.loadingText.setText(currentLoadingText);
            }

            if (progress.length > 0) {
                this.act.loadingProgress.setVisibility(View.VISIBLE);

                if (progress[0] > 0) {
                    int percent = this.act.Global().adjustProgress(progress[0]);
                    this.act.loadingText.setText(percent + "%");
                    if (Build.VERSION.SDK_INT >= 11) {
                        ObjectAnimator animation = ObjectAnimator.ofInt(this.act.loadingProgress, "progress", percent);
                        animation.setDuration(100);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                    } else {
                        this.act.loadingProgress.setProgress(percent);
                    }
                } else if (progress[0] == 0) {
                    this.act.loadingProgress.setProgress(0);
                } else {
                    this.act.loadingText.setText((-progress[0]) + "%");
                    this.act.loadingProgress.setProgress(-progress[0]);
                }
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground and first hides the overlay. In preview mode it
     * clears the preview and shows dialog unless the activity is finishing, ignoring any error
     * from show. Otherwise it opens ActivityAudioAndMusic with the sections for an .mp4,
     * ActivityShareGif for a .gif, or shows a retry toast when there is no output.
     */
    @Override
    protected void onPostExecute(Long result) {
        this.act.loadingContainer.setVisibility(View.GONE);
        this.act.loadingProgress.setVisibility(View.GONE);

        if (this.preview != null) {
            this.preview.setImageBitmap(null);
            this.preview.invalidate();

            try {
                if (!this.act.isFinishing())
                    this.dialog.show();
            } catch (Exception e) {

            }
        } else if (this.finalVideoOrGif != null && this.finalVideoOrGif.getName().endsWith(".mp4")) {
            Intent intent = new Intent(this.act, ActivityAudioAndMusic.class);
            intent.putExtra("uri", Uri.fromFile(this.finalVideoOrGif));
            intent.putExtra("sections", this.sections);
            this.act.startActivity(intent);
            this.act.overridePendingTransition(R.anim.fragment_slide_left_enter,R.anim.fragment_slide_left_exit);

        } else if (this.finalVideoOrGif != null && this.finalVideoOrGif.getName().endsWith(".gif")) {
            Intent intent = new Intent(this.act, ActivityShareGif.class);
            intent.putExtra("uri", Uri.fromFile(this.finalVideoOrGif));
            this.act.startActivity(intent);
            this.act.overridePendingTransition(R.anim.fragment_slide_left_enter,R.anim.fragment_slide_left_exit);
        } else {
            ToastCustomed.makeText(this.act, "Something wrong... Try again?", Toast.LENGTH_SHORT).show();
        }

    }
}
