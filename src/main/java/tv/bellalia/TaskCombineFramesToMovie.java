/*
 * Builds one MP4 or GIF from the project's selected photos and video clips on a background thread,
 * while driving the activity's progress overlay or a live preview. doInBackground splits the files
 * into sections (runs of photos, or single clips) and sizes the frame from the widest photo. For
 * each photo section it copies and pads the images into tempSelectedFolder, adds title frames,
 * renders animated or stop-motion frames and encodes them; clips are trimmed and re-encoded
 * instead. Several sections are joined into temp.mp4. Progress from each step and from parsed
 * ffmpeg log lines reaches onProgressUpdate, and onPostExecute opens the next screen.
 */
package tv.bellalia;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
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
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

import tv.bellalia.model.VideoSection;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

/**
 * Progress values are percentages: positive ones pass through Global.adjustProgress and the bar is
 * not allowed to move back, zero resets the bar, and a negative value is shown as its magnitude.
 * The Long result is 0L on early exits and null otherwise; onPostExecute decides what to show from
 * finalVideoOrGif, not from that value.
 */
public class TaskCombineFramesToMovie extends AsyncTask<Uri, Integer, Long> {
    final static public String TAG = "TaskFramesToMovie";
    /**
     * The owning activity. The task reads the project from it (imageFiles, imageSelecteds, texts,
     * videos, Global settings) and updates its loading and preview views through runOnUiThread.
     */
    private ActivityMain act = null;
    /**
     * Non-null puts the task in preview mode. All files go into one section, most frames are
     * pushed to this view rather than written, and doInBackground returns after that section
     * without encoding. The end callbacks then hide the preview views. It is set through
     * setPreview before the task runs.
     */
    private ImageView preview = null;
    /**
     * Shown when a preview finishes (unless the activity is finishing), and when the task is
     * cancelled while a dialog is set.
     */
    private Dialog dialog = null;
    /**
     * The finished output: temp.gif or temp.mp4 in tempProjectFolder. It is set to null when an
     * I/O, missing-file or interruption error is caught, and onPostExecute picks the next screen
     * from its extension.
     */
    File finalVideoOrGif;
    /**
     * Maps a zero-based frame index to the source file name, so per-photo captions in act.texts
     * can be found while frames are rendered. Keys include the title frames: with 52 title frames,
     * the first copied photo is key 52, which matches its position in the sorted frame folder.
     */
    private HashMap<Integer, String> countToNameHashMap = null;
    /**
     * Seeded with the current time; drives the per-photo pan, zoom and flip choices in
     * generateBestBitFrames.
     */
    private MyRandom rnd = null;
    /**
     * Square mode from setSquare. 0 keeps the computed aspect ratio, 1 grows the shorter side to
     * match the longer one, and 2 shrinks the longer side to match the shorter one.
     */
    private int isSquare = 0;
    /**
     * Watermark image handed to every encode call. It stays null unless isBestBit() holds and
     * hasPro is false; in that case the drawable is copied into tempFolder.
     */
    File watermark_for_ffmpeg = null;
    /**
     * Title font copied out of the assets into tempFolder, so it can be handed to encodeClip as a
     * file when a clip's caption is burned in.
     */
    File font_ffmpeg = null;
    /**
     * Sections in playback order, built at the start of doInBackground. Each one receives
     * outputVideoFile and a duration as it is processed. The list is then saved on the activity
     * and passed to the audio screen.
     */
    ArrayList<VideoSection> sections = null;
    /**
     * How many title frames the current section starts with. It is 0 when there is no title, and
     * it is set to 0 for every section after the first, so only the opening section carries the
     * title card.
     */
    int numberOfTitleFrames = 0;
    /**
     * Index into sections of the section being processed; update(String) reads it to find the clip
     * whose length scales ffmpeg progress.
     */
    private int currentSection;
    /**
     * Pipeline step under way; update(String) only turns ffmpeg log lines into progress during
     * GENERATE_VIDEO and PROCESS_ONE_VIDEO_SECTION.
     */
    private Step currentStep;
    /**
     * Number of frame files in the folder when the current photo section is encoded; it is the
     * denominator for GENERATE_VIDEO progress.
     */
    int totalNumberOfFrames = 0;
    RectF titleBorder = null;
    /**
     * Once true it stays true, and the animation is then re-picked during rendering by
     * getRandomAnimation.
     */
    boolean isRandom = false;
    /**
     * Caption size in pixels for a 360-pixel-high frame. doInBackground scales it with the output
     * height, e.g. 36 * 720 / 360 = 72 for a 720-high video.
     */
    float photoTextSize = 36F;
    /**
     * Integer frames per second, used for frame counts in the renderers; framerateDouble keeps the
     * fractional value for converting time to frames and for preview delays.
     */
    int framerate;
    double framerateDouble;
    /**
     * Output frame size in pixels; both stay -1 until doInBackground computes them from sizeVideo
     * and the widest photo.
     */
    int height = -1;
    int width = -1;
    /**
     * Largest width/height ratio among all project images; it sets the output width.
     */
    double maxRatio = 0;
    /**
     * Label shown with the percentage; publishProgressInStepOfSection and publishProgressInStep
     * set it per step.
     */
    String currentLoadingText = null;
    public Global.SlideShowAnimation animation = null;
    /**
     * Set when an IOException stops the build, so that onPostExecute shows the no-space message.
     */
    private boolean nospace = false;
    /**
     * Last percentage shown; onProgressUpdate uses it to keep positive progress from moving
     * backwards.
     */
    private int previousProgress = 0;

    /**
     * Only stores the activity, creates the caption map and seeds rnd from the clock; preview,
     * animation and square mode come from the setters.
     */
    public TaskCombineFramesToMovie(ActivityMain act) {
        this.act = act;
        countToNameHashMap = new HashMap<>();
        rnd = new MyRandom(new Date().getTime());
    }

    /**
     * Index returned by the previous getRandomAnimation call, -1 before the first one; used to
     * make an immediate repeat less likely.
     */
    private int previousRandomAnimation = -1;
    /**
     * Pipeline steps. Each maps to a band of the progress bar in publishProgressInStepOfSection or
     * publishProgressInStep, and currentStep selects how ffmpeg log progress is read.
     */
    enum Step {
        COPY_FILE_TO_FOLDER,
        ADD_PADDING,
        PREPARE_FRAMES_AND_TRANSITION,
        GENERATE_VIDEO,
        CONCAT_VIDEOS,
        CONCAT_AUDIOS,
        PROCESS_ONE_VIDEO_SECTION
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public TaskCombineFramesToMovie setAnimation(Global.SlideShowAnimation animation) {
        this.animation = animation;
        return this;
    }

    public void setSquare(int isSquare) {
        this.isSquare = isSquare;
    }

    /**
     * A Random whose nextInt(n) returns 0 for an n of zero or less instead of throwing
     * IllegalArgumentException, so a computed bound that reaches zero does not abort rendering.
     */
    private class MyRandom extends Random {
        public MyRandom(long seed) {
            super(seed);
        }

        @Override
        public int nextInt(int n) {
            if (n > 0) {
                return super.nextInt(n);
            } else {
                return 0;
            }
        }
    }

    public void setPreview(ImageView preview, Dialog dialog) {
        this.preview = preview;
        this.dialog = dialog;
    }

    /**
     * Shows a rendered frame in the preview view from the background thread. A non-null bitmap is
     * bound to the view once; after that the renderers redraw that same bitmap in place and call
     * this with null. A null call only invalidates the view and then sleeps to pace playback.
     * Without a preview view nothing happens.
     */
    public void updatePreview(final Bitmap bitmap) {
        if (preview != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        preview.setImageBitmap(bitmap);
                        preview.invalidate();
                    } else {
                        preview.invalidate();
                    }
                }
            });

            if (bitmap == null) {
                try {
                    // Delay per preview frame. With any animation set it is 1000 / 45 truncated to
                    // 22 ms; without one it is one frame period at the project frame rate, e.g. 40
                    // ms at 25 fps.
                    if (animation == Global.SlideShowAnimation.zoomy || animation == Global.SlideShowAnimation.slidy || animation == Global.SlideShowAnimation.slidyup) {
                        Thread.sleep((long) (1000.0 / 45));
                    } else if (animation != null) {
                        Thread.sleep((long) (1000.0 / 45));
                    } else {
                        Thread.sleep((long) (1000.0 / framerateDouble));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every project file in order, clip stills included. Used to size the frame and as the title
     * background when the first section has no photos.
     */
    ArrayList<File> allImages;

    /**
     * Runs the whole build off the UI thread. It returns 0L on cancellation, on low memory and
     * after a preview, and null after a full run or a caught exception. cleanup clears temp files
     * before the build and again at the end; onPostExecute or onCancelled follow.
     */
    @Override
    protected Long doInBackground(Uri... video) {
        // Publishes 0 first, so the loading overlay appears with an empty bar before any slow work
        // starts.
        update();

        try {
            //********** tracking events ************************************
            //---------------------------------------------------------
            act.trackEvent("task", "task-CombineFramesToMovie", null, 1);
            act.trackEvent("when", "when-create-video", "when-create-video-" + UtilsBellaLia.getDaysSinceInstall(act), 1);

            // Reloads clip metadata, keyed by the name of each clip's still image, before sections
            // are built from it.
            act.videos = ActivityMain.readVideos(act.Global());
            FfmpegController ffmpeg = new FfmpegController(act, act.Global().tempSelectedFolder);
            // The parser is given this task; update(String) is the method here that turns ffmpeg
            // log lines into progress.
            ShellOutputParser parser = new ShellOutputParser(this);

            // Clears files left in the temp folders by an earlier run, so the frame listings below
            // see only this build's files.
            cleanup();

            if (act.Global().isBestBit() && !act.Global().hasPro) {
                watermark_for_ffmpeg = UtilsBellaLia.copyResourceToFile(act, act.Global().tempFolder, null, R.drawable.watermark_bestbit, "BestBit-watermark.png");
            }

            // A default title font is set before copying, so copyAssetToFile and the title paint
            // get a real file name.
            if (Global.video_title_font == null) {
                Global.video_title_font = "Oswald-Regular.ttf";
            }
            font_ffmpeg = UtilsBellaLia.copyAssetToFile(act, "fonts/" + Global.video_title_font, act.Global().tempFolder, Global.video_title_font);

            // Title card length: 3 frames when no frame rate is set, otherwise two seconds plus
            // two frames, e.g. 52 frames at 25 fps.
            numberOfTitleFrames = 3;
            framerate = (int) UtilsBellaLia.parseFraction(act.Global().framerate_video);
            framerateDouble = UtilsBellaLia.parseFraction(act.Global().framerate_video);
            if (act.Global().framerate_video != null) {
                numberOfTitleFrames = (framerate *2) + 2;
            }

            // When isBestBit() and usingAnimationInSlideshow both hold (animated mode below),
            // framerate_video ends up as 25 and both rate fields are re-derived. The title length
            // above was computed from the earlier rate.
            if (act.Global().isBestBit() && act.Global().usingAnimationInSlideshow == true) {
                act.Global().framerate_video = "10";
                act.Global().framerate_video = "25";
                framerate = (int) UtilsBellaLia.parseFraction(act.Global().framerate_video);
                framerateDouble = UtilsBellaLia.parseFraction(act.Global().framerate_video);
            }

            // No title text means no title frames. In animated mode a single title frame is
            // enough, because generateBestBitFrames expands frame index 0 into a full animated
            // title sequence.
            if (act.Global().video_title == null || act.Global().video_title.trim().isEmpty()) {
                numberOfTitleFrames = 0;
            } else if (act.Global().isBestBit() && act.Global().usingAnimationInSlideshow == true) {
                numberOfTitleFrames = 1;
            }
            Log.i(TAG, "======= numberOfTitleFrames =  " + numberOfTitleFrames + " ======= \n");

            sections = new ArrayList<>();
            allImages = new ArrayList<>();
            // In preview, and for a GIF (it has no clips), every file, including video stills,
            // goes into one photo section.
            if (preview != null || act.Global().toMakeGif) {
                VideoSection section = new VideoSection(0, act.imageFiles);
                sections.add(section);
                allImages.addAll(act.imageFiles);
            } else {
                ArrayList<File> images = null;

                // Splits the files into sections in order. Photos accumulate into a run. A file
                // ending in .mp4.jpg is a clip's still: it closes the run, then adds a clip
                // section when the clip is known and its file exists. Example: a.jpg, b.jpg,
                // c.mp4.jpg, d.jpg gives photos [a, b], clip c, photos [d], with ids 0, 1 and 2.
                for (File f : act.imageFiles) {
                    if (!f.getName().endsWith(".mp4.jpg")) {
                        if (images == null) {
                            images = new ArrayList<>();
                        }
                        images.add(f);
                    } else {
                        if (images != null) {
                            VideoSection section = new VideoSection(sections.size(), images);
                            sections.add(section);
                            images = null;
                        }

                        if (act.videos.containsKey(f.getName())) {
                            VideoSelection vs = act.videos.get(f.getName());
                            File videoFile = new File(vs.path);

                            if (videoFile.exists()) {
                                VideoSection section = new VideoSection(sections.size(), videoFile);
                                section.videoTrimStart = 0;
                                // A trim is applied only when the start is 0 or more and the end
                                // is positive. Otherwise only videoTrimStart is set (to 0), and
                                // the section keeps its default trim end.
                                if (vs.trimStart >= 0 && vs.trimEnd > 0) {
                                    section.videoTrimStart = vs.trimStart;
                                    section.videoTrimEnd = vs.trimEnd;
                                }
                                section.videoThumbnailFile = f;
                                section.videoSpeed = vs.speed;
                                sections.add(section);
                            }
                        }
                    }

                    // Every file is kept for sizing, including the still of a clip that was
                    // skipped.
                    allImages.add(f);
                }

                // Closes the trailing run of photos, if there is one.
                if (images != null) {
                    VideoSection section = new VideoSection(sections.size(), images);
                    sections.add(section);
                }
            }

            // watch out for the case: video is the first section
            // add an empty title section
            if (sections.size() > 0 && sections.get(0).video != null && numberOfTitleFrames > 0) {
                // The new section's id equals the current section count, so ids no longer match
                // positions but remain distinct for file names. Because this section has no
                // photos, drawTitleFrames draws the title over the first project image.
                VideoSection section = new VideoSection(sections.size(), new ArrayList<File>(0));
                sections.add(0, section);
            }

            // Marks the final section; the padding step and the thumbnail pass below use this to
            // produce last.jppppg.
            if (sections.size() > 0) {
                sections.get(sections.size() - 1).isLastSection = true;
            }

            // Where photos lead into a clip, a still of the clip at its trim start is appended to
            // the photo section, so the slideshow can slide into the clip's first frame.
            // nextSectionIsVideo is set only when that still was actually written.
            for (int i = 1; i < sections.size(); i++) {
                if (sections.get(i - 1).video == null && sections.get(i).video != null) {
                    // Random names keep the stills from colliding; cleanup deletes every file with
                    // this prefix.
                    File tempVideoThumbnailFile = new File(act.Global().tempProjectFolder, "video-temp-thumbnail-" + UtilsBellaLia.getRandomString(6) + ".jpg");
                    UtilsBellaLia.getVideoThumbnailAtTime(act, sections.get(i).video, sections.get(i).videoTrimStart, tempVideoThumbnailFile);
                    
                    if (tempVideoThumbnailFile.exists()) {
                        sections.get(i - 1).images.add(tempVideoThumbnailFile);
                        sections.get(i - 1).nextSectionIsVideo = true;
                    }
                }
            }
            // Where a clip leads into photos, a still of the clip's last shown frame (its trim
            // end, or the very end when untrimmed) is placed first in the photo section.
            // previousSectionIsVideo is then set, so the slideshow begins by sliding away from
            // that frame.
            for (int i = 1; i < sections.size(); i++) {
                if (sections.get(i - 1).video != null && sections.get(i).video == null) {
                    File tempVideoThumbnailFile = new File(act.Global().tempProjectFolder, "video-temp-thumbnail-" + UtilsBellaLia.getRandomString(6) + ".jpg");
                    if (sections.get(i - 1).videoTrimEnd > 0) {
                        UtilsBellaLia.getVideoThumbnailAtTime(act, sections.get(i - 1).video, sections.get(i - 1).videoTrimEnd, tempVideoThumbnailFile);
                    } else {
                        UtilsBellaLia.getVideoThumbnailAtLast(act, sections.get(i - 1).video, tempVideoThumbnailFile);
                    }
                    if (tempVideoThumbnailFile.exists()) {
                        sections.get(i).images.add(0, tempVideoThumbnailFile);
                        sections.get(i).previousSectionIsVideo = true;
                    }
                }
            }
            // When the final section is a clip, its last shown frame is saved as last.jppppg in
            // the project folder; when the final section is photos, the padding step writes that
            // file instead.
            for (int i = 0; i < sections.size(); i++) {
                if (sections.get(i).video != null && sections.get(i).isLastSection) {
                    File tempVideoThumbnailFile = new File(act.Global().tempProjectFolder, "video-temp-thumbnail-" + UtilsBellaLia.getRandomString(6) + ".jpg");
                    if (sections.get(i).videoTrimEnd > 0) {
                        UtilsBellaLia.getVideoThumbnailAtTime(act, sections.get(i).video, sections.get(i).videoTrimEnd, tempVideoThumbnailFile);
                    } else {
                        UtilsBellaLia.getVideoThumbnailAtLast(act, sections.get(i).video, tempVideoThumbnailFile);
                    }
                    if (tempVideoThumbnailFile.exists()) {
                        UtilsBellaLia.copyFile(tempVideoThumbnailFile, new File(act.Global().tempProjectFolder, "last.jppppg"));
                    }
                }
            }

            for (int i = 0; i < sections.size(); i++) {
                Log.i(TAG, "======= section " + i + " ======= \n" + sections.get(i));
            }

            // Finds the widest aspect ratio from the image properties. Double.MIN_VALUE is the
            // smallest positive double, so the first real ratio replaces it. Example: a 4000x3000
            // photo (1.333) and a 3000x4000 one (0.75) give 1.333. A cancel stops the scan early,
            // keeping the ratio found so far.
            maxRatio = Double.MIN_VALUE;
            int imagesCount = 0;
            for (File file : allImages) {
                if (isCancelled()) {
                    break;
                }
                BitmapFactory.Options options = UtilsBellaLia.getImageProperties(file);
                double ratio = 1.0 * options.outWidth / options.outHeight;

                if (maxRatio != Double.MIN_VALUE && maxRatio != ratio) {
                    imagesCount++;
                }

                if (ratio > maxRatio) {
                    maxRatio = ratio;
                }
            }

            // Height is the number after the "x" in sizeVideo, e.g. 720 for "1280x720"; the width
            // part of that setting is not read here.
            height = Integer.parseInt(act.Global().sizeVideo.substring(act.Global().sizeVideo.indexOf("x") + 1).trim());
            if (preview != null) {
                height = 360; // just a standard size to preview
            }
            photoTextSize = photoTextSize * height / 360F;

            // Width follows the widest photo, e.g. ratio 1.333 at height 720 gives 960.
            width = (int) (maxRatio * height);
            // Example for a 960x720 frame: mode 1 gives 960x960 and mode 2 gives 720x720.
            if (isSquare == 1) {
                if (width > height) {
                    height = width;
                } else {
                    width = height;
                }
            } else if (isSquare == 2) {
                if (width > height) {
                    width = height;
                } else {
                    height = width;
                }
            }

            // Keeps the width even for the encoder, e.g. 961 becomes 962; the height is used as it
            // stands.
            if (width % 2 == 1) {
                width++;
            }
            // Stored on Global so other parts of the app can read the output size.
            act.Global().video_width = width;
            act.Global().video_height = height;

            Log.i(TAG, "================= \n");
            Log.i(TAG, "=== maxRatio " + maxRatio + " === \n");
            Log.i(TAG, "=== Width " + width + " === \n");
            Log.i(TAG, "=== Height " + height + " === \n");
            Log.i(TAG, "============== \n");

            // iterate all sections
            for (int i = 0; i < sections.size(); i++) {
                currentSection = i;
                VideoSection section = sections.get(i);

                Log.i(TAG, "======= Doing section " + i + " ======= \n" + section);

                // Only the first section keeps its title frames.
                if (i > 0) {
                    numberOfTitleFrames = 0;
                }

                ///////////////////////////////////////////////////////////////////
                //////////if video exists in this section, handle the video
                //////////if video does not exist, handle the images
                if (section.video == null) {
                    Log.i(TAG, "=====copy image files into selectedfolder== \n");
                    currentStep = Step.COPY_FILE_TO_FOLDER;
                    publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
                    // prepare the folder to store all the frames for this section
                    int numberOfImages = 0;
                    // Copies the selected images into tempSelectedFolder as image-%09d<tag>.jpg,
                    // numbered right after the title frames; e.g. with 52 title frames the first
                    // photo becomes frame 53. The transition tag from the source name is kept in
                    // the file name so generateStopMotionFrames can read it back.
                    for (int j = 0; j < section.images.size(); j++) {
                        // The selection flag is the image's in the whole project; a clip still
                        // added to the section is not in it and always goes in.
                        int k = act.imageFiles.indexOf(section.images.get(j));
                        if (k < 0 || act.imageSelecteds.get(k)) {
                            if (isCancelled()) {
                                break;
                            }

                            publishProgressInStepOfSection(j * 100 / section.images.size(), currentStep, currentSection, sections.size());
                            String tag = UtilsBellaLia.getFrameTransitionTag(section.images.get(j).getName());
                            // ************** no title: the first image is copied twice *******************
                            if (numberOfImages == 0 && !act.Global().usingAnimationInSlideshow && numberOfTitleFrames == 0 ) {
                                // The extra copy becomes frame 1 without a tag, and the tagged
                                // copy becomes frame 2. Frame indices 0 and 1 both map to the same
                                // file name, so the photo's caption shows on both frames.
                                numberOfImages++;
                                File output_file = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (numberOfTitleFrames + numberOfImages)));
                                UtilsBellaLia.copyFile(section.images.get(j), output_file);
                                Log.i(TAG, "===== copying to " + (numberOfTitleFrames + numberOfImages) + " == \n");
                                countToNameHashMap.put(numberOfTitleFrames + numberOfImages - 1, section.images.get(j).getName());
                            }

                            numberOfImages++;

                            File output_file = new File(act.Global().tempSelectedFolder, String.format("image-%09d" + tag + ".jpg", (numberOfTitleFrames + numberOfImages)));
                            // just copy the file over!
                            try {
                                UtilsBellaLia.copyFile(section.images.get(j), output_file);
                            } catch (OutOfMemoryError e) {
                                Toast.makeText(act, "Sorry, low memory error!\nTry again after freeing some memory by killing other apps in the background", Toast.LENGTH_LONG).show();
                                com.crashlytics.android.Crashlytics.logException(e);
                                return 0L;
                            }
                            Log.i(TAG, "===== copying to " + (numberOfTitleFrames + numberOfImages) + " == \n");
                            // Frame indices count from zero, hence the minus one: frame file 53 is
                            // index 52.
                            countToNameHashMap.put(numberOfTitleFrames + numberOfImages - 1, section.images.get(j).getName());

                        }
                    }

                    // A cancel during copying stops the build here, before any padding.
                    if (isCancelled()) {
                        return 0L;
                    }

                    Log.i(TAG, "=====add padding, support portrait and landscape togetherr== \n");
                    //******************* add padding ********************************
                    //*******Support portrait and landscape together  *************************
                    //**************************************************
                    currentStep = Step.ADD_PADDING;
                    publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());

                    // Pads each listed image in place (source and target are the same file) to the
                    // output width and height, so portrait and landscape photos share one frame
                    // size. The title frames are drawn only after this step, so they are not
                    // padded.
                    File[] filesToBePadded = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
                    for (int j = 0; j < filesToBePadded.length; j++) {
                        // The percentage is based on the section's image count, which can differ
                        // from the number of files listed; publishProgressWithStartEnd caps
                        // anything above the band's end.
                        publishProgressInStepOfSection(j * 100 / section.images.size(), currentStep, currentSection, sections.size());
                        try {
                            UtilsBellaLia.addPaddingToImageFile(act.Global(), filesToBePadded[j], width, height, filesToBePadded[j], isSquare);
                        } catch (OutOfMemoryError e) {
                            Toast.makeText(act, "Sorry, low memory error!\nTry again after freeing some memory by killing other apps in the background", Toast.LENGTH_LONG).show();
                            com.crashlytics.android.Crashlytics.logException(e);
                            return 0L;
                        }
                        // For the final section, the last file of the listing is also saved as
                        // last.jppppg in the project folder.
                        if (section.isLastSection) {
                            if (j == filesToBePadded.length - 1) {
                                UtilsBellaLia.copyFile(filesToBePadded[j], new File(act.Global().tempProjectFolder, "last.jppppg"));
                            }
                        }

                        if (isCancelled()) {
                            return 0L;
                        }
                    }

                    // Asks the runtime to free memory before a full-frame ARGB bitmap is allocated
                    // (4 bytes per pixel, about 2.8 MB at 960x720).
                    System.gc();
                    //************** Prepare the borad for drawing pic
                    Log.i(TAG, "=====prepare the canvas for drawing== \n");
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Matrix matrix = new Matrix();
                    matrix.reset();
                    Bitmap logoCenter = BitmapFactory.decodeResource(act.getResources(), R.drawable.logo_big_to_draw);

                    // ********* Add Title ***************

                    Paint paintFading = null;
                    // ********* set title text *******
                    paintFading = new Paint();
                    // Title paint: white, filled, anti-aliased text, in the title font when one is
                    // set.
                    paintFading.setStyle(Style.FILL_AND_STROKE);
                    paintFading.setColor(act.getResources().getColor(R.color.white));
                    paintFading.setAntiAlias(true);
                    if (act.Global().video_title_font == null) {
                        paintFading.setTypeface(act.Global().getTypefaceGlogal(act));
                    } else {
                        paintFading.setTypeface(act.Global().getTypeface(act, act.Global().video_title_font));
                    }

                    Log.i(TAG, "=====add title frames into selected folder== \n");
                    //**************** add) title frames into the selected folder***********
                    //****add blurred background based on the first pic in the folder*******
                    File[] blurredSources = null;
                    // Title frames use the padded photos as their background source and are
                    // written as frames 1 to numberOfTitleFrames, ahead of the copied photos.
                    // titleBorder is renewed so the animated path draws its lines around this
                    // title.
                    if (numberOfTitleFrames > 0) {
                        blurredSources = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
                        titleBorder = new RectF();
                        Bitmap bm = drawTitleFrames(bitmap, canvas, paintFading, matrix, numberOfTitleFrames, blurredSources, titleBorder);
                        // A non-null result replaces the working bitmap and its canvas; otherwise
                        // the original bitmap is kept.
                        if (bm != null) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            canvas = new Canvas(bm);
                            bitmap = bm;
                        }
                    }

                    Log.i(TAG, "=====generate fading frames in between===== \n");
                    //********************************************************************************
                    //********************** generate fading frames in between ************************
                    //*************************************************************************************
                    if (preview != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                act.slideshow_preview_loading_container.setVisibility(View.GONE);
                            }
                        });
                    }

                    currentStep = Step.PREPARE_FRAMES_AND_TRANSITION;
                    // Animated mode renders the slideshow with transitions; otherwise stop-motion
                    // frames are rendered, and paintEffect is used for their watermark text.
                    if (act.Global().isBestBit() && act.Global().usingAnimationInSlideshow == true) {
                        publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
                        generateBestBitFrames(matrix, section);
                    } else {
                        publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
                        Paint paintEffect = null;
                        paintEffect = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paintEffect.setAntiAlias(true);
                        paintEffect.setDither(true);
                        paintEffect.setColor(Color.WHITE);
                        paintEffect.setStyle(Paint.Style.FILL_AND_STROKE);
                        paintEffect.setTypeface(act.Global().getTypeface(act, "Anton.ttf"));

                        generateStopMotionFrames(matrix, paintEffect);
                    }

                    // The working bitmap and the logo are released here; the renderers allocate
                    // bitmaps of their own.
                    bitmap.recycle();
                    logoCenter.recycle();

                    // A preview ends after rendering its single section: temp files are removed
                    // and nothing is encoded.
                    if (preview != null) {
                        Log.i(TAG, "===== preview done ===== \n");
                        cleanup();
                        return 0L;
                    }

                    if (isCancelled()) {
                        return 0L;
                    }

                    Log.i(TAG, "===== combine frames to movie ===== \n");
                    //**************************************************************************************************
                    //**************combine frames to movies ***********************************************************
                    //*************************************************************************************************
                    act.ffmpegCombine = ffmpeg;

                    // count how many frames are there
                    File[] files = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
                    totalNumberOfFrames = files.length;
                    // ********** combine frames to generate movies ****************************
                    if (files.length > 0) {
                        currentStep = Step.GENERATE_VIDEO;
                        publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());

                        MediaDesc opt1 = new MediaDesc();

                        File output = new File(act.Global().tempSelectedFolder, "section" + section.id + "-noaudio.mp4");
                        opt1.path = output.getCanonicalPath();
                        // Quality, codec and frame rate settings are passed to FfmpegController as
                        // strings.
                        opt1.qscale = "5";
                        // The computed width and height, as for the clips: sizeVideo's width may be
                        // the "1234" placeholder of a label without one.
                        opt1.width = width;
                        opt1.height = height;

                        // A GIF build has a single section, so the GIF is written straight to
                        // temp.gif as the final output. Without a frame rate setting, 5 frames per
                        // second is used.
                        if (act.Global().toMakeGif) {
                            finalVideoOrGif = new File(act.Global().tempProjectFolder, "temp.gif");
                            opt1.path = finalVideoOrGif.getCanonicalPath();
                            if (act.Global().framerate_video != null) {
                                ffmpeg.encodeFrames(true, null, null, opt1, act.Global().framerate_video, parser, null, watermark_for_ffmpeg);
                            } else {
                                ffmpeg.encodeFrames(true, null, null, opt1, "5", parser, null, watermark_for_ffmpeg);
                            }
                        } else {
                            // MP4 sections use libx264, at the configured frame rate, or 2 frames
                            // per second when none is set.
                            opt1.videoCodec = "libx264";

                            if (act.Global().framerate_video != null) {
                                ffmpeg.encodeFrames(false, null, null, opt1, act.Global().framerate_video, parser, null, watermark_for_ffmpeg);
                            } else {
                                ffmpeg.encodeFrames(false, null, null, opt1, "2", parser, null, watermark_for_ffmpeg);
                            }

                            section.outputVideoFile = output;
                            section.setDurationString(opt1.duration);

                            // With several sections, a silent audio track is added into
                            // section<id>.mp4, so this file carries audio before concatenation
                            // just as the clip sections do. The soundless intermediate is then
                            // deleted.
                            if (sections.size() > 1) {
                                MediaDesc opt2 = new MediaDesc();
                                output = new File(act.Global().tempSelectedFolder, "section" + section.id + ".mp4");
                                opt2.path = output.getCanonicalPath();
                                opt2.qscale = "5";

                                ffmpeg.addSilentAudio(opt1, opt2, parser);
                                section.outputVideoFile = output;

                                opt1.path = new File(act.Global().tempSelectedFolder, "section" + section.id + "-noaudio.mp4").getCanonicalPath();
                                File ff = new File(opt1.path);
                                ff.delete();
                            } else {
                                // A single photo section is the whole video: its file is moved to
                                // temp.mp4 in the project folder, and no concat step follows.
                                finalVideoOrGif = new File(act.Global().tempSelectedFolder, "section" + section.id + "-noaudio.mp4");
                                File copied = new File(act.Global().tempProjectFolder, "temp.mp4");
                                finalVideoOrGif.renameTo(copied);
                                finalVideoOrGif = copied;
                            }
                        }
                    }

                    //**********  delete all the frames at the selected folder ****************************
                    File[] allframes = (act.Global().tempSelectedFolder).listFiles(UtilsBellaLia.filterImage);
                    for (File f1 : allframes) {
                        f1.delete();
                    }
                } else {
                    // section.video != null: process the video clip of this section
                    MediaDesc opt1 = new MediaDesc();
                    // The clip is re-encoded at the output size into section<id>.mp4.
                    opt1.path = section.video.getAbsolutePath();
                    MediaDesc opt2 = new MediaDesc();
                    File output = new File(act.Global().tempSelectedFolder, "section" + section.id + ".mp4");
                    opt2.path = output.getCanonicalPath();
                    opt2.qscale = "5";
                    opt2.width = width;
                    opt2.height = height;

                    // A trim is passed as start, duration and end, each converted from
                    // milliseconds to a seconds string; e.g. 1500 to 6500 ms gives start 1500,
                    // duration 5000 and end 6500 before conversion.
                    if (section.videoTrimStart >= 0 && section.videoTrimEnd > 0) {
                        opt2.startTime = UtilsBellaLia.milliseconds2SecondString(section.videoTrimStart);
                        opt2.duration = UtilsBellaLia.milliseconds2SecondString(section.videoTrimEnd - section.videoTrimStart);
                        opt2.endTime = UtilsBellaLia.milliseconds2SecondString(section.videoTrimEnd);
                    }

                    currentStep = Step.PROCESS_ONE_VIDEO_SECTION;
                    publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());

                    // The caption saved for the clip's still, if there is one, is passed to
                    // encodeClip together with the copied font and the scaled text size.
                    String vtext = null;
                    if (act.texts.containsKey(section.videoThumbnailFile.getName())) {
                        vtext = act.texts.get(section.videoThumbnailFile.getName());
                    }

                    opt2.videoCodec = "libx264";
                    ffmpeg.encodeClip(opt1, opt2, parser, section.videoSpeed, watermark_for_ffmpeg, vtext, font_ffmpeg, photoTextSize);
                    // check if there is any audio, if not add silent audio
                    if (!opt2.hasAudio) {
                        Log.i(TAG, opt2.path + " has NO AUDIO!!!");

                        MediaDesc opt3 = new MediaDesc();
                        File output2 = new File(act.Global().tempSelectedFolder, "section" + section.id + "-addsilent.mp4");
                        opt3.path = output2.getCanonicalPath();
                        opt3.qscale = "5";

                        ffmpeg.addSilentAudio(opt2, opt3, parser);

                        File ff = new File(output.getCanonicalPath());
                        ff.delete();

                        // rename opt3.path to opt2.path
                        output2.renameTo(output);
                    }
                    section.outputVideoFile = output;
                    section.setDurationString(opt2.duration);
                }
                // End of handling videos
            }

            // Concatenation runs for several sections, and also for a lone clip section, whose
            // section<id>.mp4 is still in the temp folder. A lone photo section or a GIF has
            // already been moved to its final place.
            if (sections.size() > 1 || (sections.size() == 1 && sections.get(0).video != null)) {
                // combine all sections now!
                currentStep = Step.CONCAT_VIDEOS;
                publishProgressInStep(0, Step.CONCAT_VIDEOS);

                MediaDesc opt2 = new MediaDesc();

                finalVideoOrGif = new File(act.Global().tempProjectFolder, "temp.mp4");
                opt2.path = finalVideoOrGif.getCanonicalPath();
                opt2.qscale = "5";
                opt2.width = width;
                opt2.height = height;

                // Writes the list in ffmpeg concat format, one "file '<path>'" line per section in
                // playback order.
                File listVideos = new File(act.Global().tempSelectedFolder, "concat-silents.txt");
                PrintWriter pw = new PrintWriter(listVideos);
                for (VideoSection s : sections) {
                    pw.println("file '" + s.outputVideoFile.getAbsolutePath() + "'");
                }
                pw.close();

                // Joins the sections into temp.mp4 at the output width and height.
                ffmpeg.concatFitted(opt2, listVideos.getAbsolutePath(), parser);
            }

            // Saves the sections on the activity.
            act.saveSections(sections);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
            finalVideoOrGif = null;
        } catch (IOException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
            finalVideoOrGif = null;
            nospace = true;
        } catch (InterruptedException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
            finalVideoOrGif = null;
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Removes frames and section files from the temp folder; temp.mp4 or temp.gif in the
        // project folder is kept.
        cleanup();

        return null;
    }

    /**
     * Deletes every file in tempSelectedFolder, but only the video-temp-thumbnail- stills in
     * tempProjectFolder, so temp.mp4, temp.gif and last.jppppg remain for the next screen. It
     * returns early when the activity or Global is missing, and skips a folder that is null or
     * cannot be listed. This lets it run at the start, at the end, after a preview and on cancel.
     */
    private void cleanup() {
        if (act == null || act.Global() == null) {
            return;
        }

        // ********** pre process step 1############################
        // ****************the selected folder is used for the video output *************
        // clean all the files in the tempfolder, to remove all the temp files
        if (act.Global().tempSelectedFolder != null && act.Global().tempSelectedFolder.listFiles() != null) {
            File[] filesInTempFolder = act.Global().tempSelectedFolder.listFiles();
            for (File f : filesInTempFolder) {
                f.delete();
            }
        }

        if (act.Global().tempProjectFolder != null && act.Global().tempProjectFolder.listFiles() != null) {
            File[] filesInTempFolder = act.Global().tempProjectFolder.listFiles();
            for (File f : filesInTempFolder) {
                if (f.getName().startsWith("video-temp-thumbnail-")) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Publishes 0, which resets the bar and makes the overlay visible.
     */
    public void update() {
        publishProgress(0);
    }

    /**
     * Turns an ffmpeg log line into progress. The text between "time=" and "bitrate" is split on
     * colons into hours, minutes and seconds; e.g. "time=00:01:02.50 bitrate=" gives 62.5 s, which
     * is 1562 frames at 25 fps. Lines without both markers are ignored, and a number that fails to
     * parse is logged and skipped.
     */
    public void update(String log) {
        String parts[];
        if (log.contains("time=") && log.contains("bitrate=")) {
            int start = log.indexOf("time=");
            int end = log.indexOf("bitrate");
            parts = log.substring(start, end).replace("time=", "").trim().split(":");

            if (parts.length > 0) {
                try {
                    double processedDuration = (60 * 60 * Double.parseDouble(parts[0].trim())) + (60 * Double.parseDouble(parts[1].trim())) + Double.parseDouble(parts[2].trim());
                    int processedFrames = (int) (framerateDouble * processedDuration);
                    // Keeps two counters for an encode that runs twice. While the count rises, it
                    // feeds the first pass; once a value falls below the first-pass count, a
                    // second pass has begun and later values go to processedFramesSecondPass.
                    if (processedFramesFirstPass <= processedFrames) {
                        if (processedFramesSecondPass == 0) {
                            processedFramesFirstPass = processedFrames;
                        } else {
                            processedFramesSecondPass = processedFrames;
                        }
                    } else {
                        processedFramesSecondPass = processedFrames;
                    }

                    // Encoding progress covers both passes: with 500 frames, a finished first pass
                    // plus 250 frames of the second gives 750 / 1000 = 75%.
                    if (currentStep == Step.GENERATE_VIDEO) {
                        publishProgressInStepOfSection((int) (1.0 * (processedFramesFirstPass + processedFramesSecondPass) / (totalNumberOfFrames * 2) * 100), currentStep, currentSection, sections.size());
                    } else  if (currentStep == Step.PROCESS_ONE_VIDEO_SECTION) {
                        VideoSection s = sections.get(currentSection);
                        // Expected output length of the clip, adjusted for its speed. A 2000 to
                        // 12000 ms trim is 10 s, which becomes 5 s at "2x" and 20 s at "0.5x";
                        // with 2.5 s processed at "2x", progress is 50%. Speeds not listed keep
                        // the trimmed length.
                        double videoDuration = (s.videoTrimEnd - s.videoTrimStart) / 1000.0;

                        String videoSpeed = s.videoSpeed;
                        if (videoSpeed != null && !videoSpeed.equals("1x")) {
                            if (videoSpeed.equals("2x")) {
                                videoDuration /= 2;
                            } else if (videoSpeed.equals("4x")) {
                                videoDuration /= 4;
                            } else if (videoSpeed.equals("0.5x")) {
                                videoDuration *= 2;
                            } else if (videoSpeed.equals("0.25x")) {
                                videoDuration *= 4;
                            }
                        }

                        Log.d(TAG, "ffmpeg PROCESS_ONE_VIDEO_SECTION: processedDuration = " + processedDuration + "; videoDuration = " + videoDuration);
                        publishProgressInStepOfSection((int) (processedDuration * 100 / videoDuration), currentStep, currentSection, sections.size());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Maps a step's own 0-100 progress onto the overall bar. Each section gets an equal share of
     * 100%, or of 90% when there are several, leaving 95-99 for the concat step. Within a share,
     * copying takes 0-5%, padding 5-15%, frame rendering 15-20% and encoding 20-100%. Example: 3
     * sections, section 1, padding starts at 1 * 90 / 3 = 30, and the band is 31 to 34 after
     * integer division.
     */
    private void publishProgressInStepOfSection(int reported, Step step, int currentSection, int sectionCount) {
        int totalPercentage = 100;
        if (sections.size() > 1) {
            totalPercentage = 90;
        }

        // calculate the starting percentage
        int startPercentage = currentSection * totalPercentage / sectionCount;
        // Each step also sets the label shown with the percentage.
        if (step == Step.COPY_FILE_TO_FOLDER) {
            // copying file -> 0 - 5%
            currentLoadingText = act.appResources.getString(R.string.progress_text_preprocessing);
            publishProgressWithStartEnd(reported, startPercentage, 5 * totalPercentage / 100 / sectionCount + startPercentage);
        } else if (step == Step.ADD_PADDING) {
            // adding padding -> 5 - 15%
            currentLoadingText = act.appResources.getString(R.string.progress_text_add_padding);
            publishProgressWithStartEnd(reported, 5 * totalPercentage / 100 / sectionCount + startPercentage, 15 * totalPercentage / 100 / sectionCount + startPercentage);
        } else if (step == Step.PREPARE_FRAMES_AND_TRANSITION) {
            // prepare frames -> 15 - 20%
            currentLoadingText = act.appResources.getString(R.string.progress_text_single_transition);
            publishProgressWithStartEnd(reported, 15 * totalPercentage / 100 / sectionCount + startPercentage, 20 * totalPercentage / 100 / sectionCount + startPercentage);
        } else if (step == Step.GENERATE_VIDEO || step == Step.PROCESS_ONE_VIDEO_SECTION) {
            // generate videos -> 20 - 100%
            currentLoadingText = act.appResources.getString(R.string.progress_text_generate_video);
            // Encoding a photo section and re-encoding a clip share the same band, e.g. 36 to 60
            // for section 1 of 3.
            publishProgressWithStartEnd(reported, 20 * totalPercentage / 100 / sectionCount + startPercentage, 100 * totalPercentage / 100 / sectionCount + startPercentage);
        } 
    }

    /**
     * Fixed bands for the whole build, ignoring sections. doInBackground uses it for
     * CONCAT_VIDEOS, which maps to 95-99% with the finishing label.
     */
    private void publishProgressInStep(int reported, Step step) {
        if (step == Step.COPY_FILE_TO_FOLDER) {
            // copying file -> 0 - 5%
            publishProgressWithStartEnd(reported, 0, 5);
        } else if (step == Step.ADD_PADDING) {
            // adding padding -> 5 - 15%
            publishProgressWithStartEnd(reported, 5, 15);
        } else if (step == Step.PREPARE_FRAMES_AND_TRANSITION) {
            // prepare frames -> 15 - 20%
            publishProgressWithStartEnd(reported, 15, 20);
        } else if (step == Step.GENERATE_VIDEO) {
            // generate videos -> 20 - 90%
            publishProgressWithStartEnd(reported, 20, 90);
        } else if (step == Step.CONCAT_VIDEOS) {
            // finishinh step -> 95 - 99%
            currentLoadingText = act.appResources.getString(R.string.progress_text_finishing);
            publishProgressWithStartEnd(reported, 95, 99);
        }
    }

    /**
     * Linear map of 0-100 into start-end, capped at end: 50 in the band 31-34 gives 31 + (int) 1.5
     * = 32, and 130 is capped at 34.
     */
    private void publishProgressWithStartEnd(int reported, int start, int end) {
        int currentProgress = (int) (1.0 * (end - start) * reported / 100) + start;
        publishProgress(currentProgress <= end ? currentProgress : end);
    }

    /**
     * Renders the animated slideshow for one photo section. Each source frame (title frame, then
     * photos) gets framerate * animation_len rendered frames: an entrance over the first framerate
     * frames, a hold, then a transition to the next photo over the last framerate frames. New
     * frames are numbered from 500000000 up so they sort after the sources; the sources are then
     * deleted and the rest renumbered from 1. A cancel returns at once and leaves the folder as it
     * is.
     */
    private void generateBestBitFrames (Matrix matrix, VideoSection section) throws IOException {

        File[] allFrames1 = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
        Arrays.sort(allFrames1, UtilsBellaLia.fileSorterNameAscending);

        if (allFrames1.length >= 1) {
            publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
            // Numbering starts above the sources, e.g. at 500000012 for 12 source frames.
            int currentCount = 500000000 + allFrames1.length;
            Paint paint = null;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);

            Paint paintFading = null;
            final Style paintStyleFading = Style.FILL_AND_STROKE;
            paintFading = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFading.setAntiAlias(true);
            paintFading.setDither(true);
            paintFading.setColor(Color.WHITE);
            paintFading.setStyle(paintStyleFading);

            paintFading.setTypeface(act.Global().getTypeface(act, "Anton.ttf"));

            Paint paintFadingText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFadingText.setAntiAlias(true);
            paintFadingText.setDither(true);
            paintFadingText.setColor(Color.WHITE);
            paintFadingText.setStyle(paintStyleFading);
            paintFadingText.setTypeface(act.Global().getTypeface(act, "Playball-Regular.ttf"));


            Paint paintTitle = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTitle.setAntiAlias(true);
            paintTitle.setDither(true);
            paintTitle.setColor(Color.WHITE);
            paintTitle.setStyle(paintStyleFading);
            paintTitle.setTypeface(act.Global().getTypeface(act, act.Global().video_title_font));


            // Identity colour matrix in row-major 4x5 form; setContrast rewrites its diagonal for
            // the brightening and darkening effects.
            ColorMatrix contrastMatrix = new ColorMatrix();

            float[] cm = new float[]{
                    1, 0, 0, 0, 0,
                    0, 1, 0, 0, 0,
                    0, 0, 1, 0, 0,
                    0, 0, 0, 1, 0,
            };


            // One full-frame bitmap is reused for every rendered frame: cleared, drawn, saved and
            // drawn again. In preview, the view is bound to it once here.
            Bitmap backgroundFading = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvasFading = new Canvas(backgroundFading);
            updatePreview(backgroundFading);
            RectF frameRect = new RectF();
            Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(8);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Style.STROKE);

            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);

            // zoom parameters of the current photo (1) and of the next photo (2)
            Bitmap currentFading = BitmapFactory.decodeFile(allFrames1[0].getAbsolutePath());
            int moveX1 = getMoveDelta(rnd, currentFading.getWidth());
            int moveY1 = getMoveDelta(rnd, currentFading.getHeight());
            float scale1 = (float) getFadeingFrameScale(moveX1, currentFading.getWidth(), moveY1, currentFading.getHeight());
            int flip1 = rnd.nextInt(2);
            
            int moveX2 = getMoveDelta(rnd, currentFading.getWidth());
            int moveY2 = getMoveDelta(rnd, currentFading.getHeight());
            float scale2 = (float) getFadeingFrameScale(moveX2, currentFading.getWidth(), moveY2, currentFading.getHeight());
            int flip2 = rnd.nextInt(2);

            // Blurred backdrops and the decoded next photo, kept across rounds so they can be
            // carried over and recycled at the end.
            Bitmap currentFadingBlurred = null;
            Bitmap previousNextFadingBlurred = null;
            Bitmap lastNextFading = null;

            // Slide directions: 1 up, 2 right, 3 down, 4 left, each naming where the current photo
            // leaves to. Starting at 4 makes the first random slide vertical.
            int lastdir = 4;
            int shakeSlideDir = 0;

            Random random = new Random(new Date().getTime());

            // slide offsets of the current photo (up) and of the next photo (down)
            int shake_up_x = 0;
            int shake_up_y = 0;
            int shake_down_x = 0;
            int shake_down_y = 0;

            // Choosing the random animation turns on random mode for the rest of the task, and a
            // concrete animation is picked immediately.
            isRandom = isRandom || animation == Global.SlideShowAnimation.random;
            if (isRandom) {
                animation = getRandomAnimation();
            }

            rotate1 = -4;
            rotate2 = rnd.nextInt(3) + 2;

            // One round per source frame. allFrames1[i + 1] is decoded ahead so that transitions
            // can draw both photos.
            for (int i = 0; i < allFrames1.length; i++) {
                if (isCancelled()) {
                    return;
                }

                publishProgressInStepOfSection(i * 100 / allFrames1.length, currentStep, currentSection, sections.size());
                Bitmap nextFading = null;

                if (i != allFrames1.length - 1) {
                    nextFading = BitmapFactory.decodeFile(allFrames1[i + 1].getAbsolutePath());
                }

                Bitmap nextFadingBlurred = previousNextFadingBlurred;
                // The backdrop animations blur the current and the next photo with radius 8 in
                // each round.
                if (animation == Global.SlideShowAnimation.zoomy2 || animation == Global.SlideShowAnimation.slidy2 || animation == Global.SlideShowAnimation.slidyup2 || animation == Global.SlideShowAnimation.slidyrandom2 || animation == Global.SlideShowAnimation.swingy) {
                    currentFadingBlurred = UtilsBellaLia.blurBitmap(currentFading, 8, act);
                    if (i != allFrames1.length - 1) {
                        nextFadingBlurred = UtilsBellaLia.blurBitmap(nextFading, 8, act);
                    }
                }

                // Photo length in seconds, from Global.
                int animationLen = act.Global().animation_len;
                // Random slides alternate axes: the direction is drawn again until its parity
                // differs from the last one, so a horizontal slide (2 or 4) is followed by a
                // vertical one (1 or 3), and vice versa.
                if (animation == Global.SlideShowAnimation.slidyrandom || animation == Global.SlideShowAnimation.slidyrandom2) {
                    // slide along the other axis than the last time
                    shakeSlideDir = random.nextInt(4) + 1;
                    while ((shakeSlideDir % 2) == (lastdir % 2)) {
                        shakeSlideDir = random.nextInt(4) + 1;
                    }
                }

                // First frame of the transition. Example: 25 fps and 3 s give 75 frames per photo,
                // with the entrance at 0-24, the hold at 25-49 and the transition at 50-74.
                int fadeOutStart = framerate * (animationLen - 1);
                // *****************************fading in and fading out*****************************************************************************************
                for (int dur = 0; dur < framerate * animationLen; dur++) {
                    if (isCancelled()) {
                        return;
                    }

                    // Frames into the transition; negative before it. The slide offsets computed
                    // here are only drawn during the transition.
                    int durOut = dur - fadeOutStart;
                    // Slide offsets for this frame: shake_up moves the current photo out, and
                    // shake_down brings the next one in one frame size behind it. For example,
                    // direction 1 moves the current photo up by up to the frame height while the
                    // next follows from below.
                    if (shakeSlideDir == 1) {
                        shake_up_y = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getHeight() + 0);
                        shake_down_y = canvasFading.getHeight() + shake_up_y;
                        shake_up_x = 0;
                        shake_down_x = 0;
                    } else if (shakeSlideDir == 4) {
                        shake_up_x = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getWidth() + 0);
                        shake_down_x = canvasFading.getWidth() + shake_up_x;
                        shake_up_y = 0;
                        shake_down_y = 0;
                    } else if (shakeSlideDir == 3) {
                        shake_up_y = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, canvasFading.getHeight() + 0);
                        shake_down_y = -canvasFading.getHeight() + shake_up_y;
                        shake_up_x = 0;
                        shake_down_x = 0;
                    } else if (shakeSlideDir == 2) {
                        shake_up_x = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, canvasFading.getWidth() + 0);
                        shake_down_x = -canvasFading.getWidth() + shake_up_x;
                        shake_up_y = 0;
                        shake_down_y = 0;
                    }

                    // The frame is cleared to black first, because scaled, framed or fading photos
                    // do not cover all of it.
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(255);
                    canvasFading.drawRect(0, 0, canvasFading.getWidth(), canvasFading.getHeight(), paint);

                    // Direction recorded as lastdir at the end of the frame; shaky and slidyrandom
                    // set it themselves.
                    int nextDir = shakeSlideDir;
                    //fading in
                    if (dur < framerate) {
                        // Only the first photo of a section that does not follow a clip gets an
                        // entrance. lastdir is saved before skipping, because continue bypasses
                        // the end of the loop.
                        if (i >= 1 || section.previousSectionIsVideo) {
                            // no fading in, the frame is skipped
                            lastdir = shakeSlideDir;
                            continue;
                        }
                        // Animated title card: the image fades in on an eased alpha from 0 to 255,
                        // while two lines grow along titleBorder (the top one from its left edge,
                        // the bottom one from its right). The lines keep growing over all frames
                        // up to the transition.
                        if (numberOfTitleFrames == 1 && i == 0) {
                            // title frame
                            int dur2 = (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0, 255);
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, dur2, 1.0f, 0, 0, null, borderPaint);
                            if (titleBorder != null) {
                                borderPaint.setAlpha(dur2);
                                float newWidth = (float) UtilsBellaLia.easeInOutQuint(dur, (animationLen - 1) * framerate - 1, (int) titleBorder.left, (int) titleBorder.width());
                                canvasFading.drawLine(titleBorder.left, titleBorder.top - 20, newWidth, titleBorder.top - 20, borderPaint);
                                newWidth = (float) UtilsBellaLia.easeInOutQuint(dur, (animationLen - 1) * framerate - 1, (int) titleBorder.right, -(int) titleBorder.width());
                                canvasFading.drawLine(titleBorder.right, titleBorder.bottom + 20, newWidth, titleBorder.bottom + 20, borderPaint);
                                borderPaint.setAlpha(255);
                            }
                        } else if (animation == Global.SlideShowAnimation.slidy) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), 0, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyup) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, 0, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getHeight(), -canvasFading.getHeight() + 0), null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyrandom) {
                            // slidyrandom enters from the right, and 4 is recorded as the last
                            // direction.
                            nextDir = 4;
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), 0, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidy2) {
                            if (currentFadingBlurred != null) {
                                // The backdrop scale covers the whole frame by taking the larger
                                // of the width and height ratios, e.g. a 640x480 blur on a 960x720
                                // frame gets 1.5.
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0 - canvasFading.getWidth(), 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), 0, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.swingy) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0 - canvasFading.getWidth(), 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0 - canvasFading.getHeight() / 2, canvasFading.getHeight() / 2), frameRect, borderPaint, (float) UtilsBellaLia.easeInOutQuint(dur, framerate, 0 - 30, 30));
                        } else if (animation == Global.SlideShowAnimation.slidyup2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, 0, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0 - canvasFading.getHeight(), 0 + canvasFading.getHeight()), null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, 0, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getHeight(), -canvasFading.getHeight() + 0), frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyrandom2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0 - canvasFading.getWidth(), 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(dur, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), 0, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.zoomy) {
                            // zoomy fades in linearly (alpha dur * 255 / framerate) while its zoom
                            // and pan run over the photo's full length. With flip1 0 it zooms from
                            // 1 up to scale1, with flip1 1 from scale1 down to 1, and the offset
                            // moves from moveX1 to -moveX1.
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, dur * 255 / framerate, 1f * ((flip1 == 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.zoomy2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                // zoomy2 zooms the blurred backdrop the opposite way to the
                                // 0.75-scaled framed photo.
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, dur * 255 / framerate, nextScale * ((flip1 != 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, dur * 255 / framerate, 0.75f * ((flip1 == 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.shaky) {
                            // shaky picks a new direction every frame, never the previous frame's,
                            // and draws the photo at the incoming offset for it, so the photo
                            // jitters in from changing sides.
                            nextDir = random.nextInt(4) + 1;
                            while (nextDir == shakeSlideDir) {
                                nextDir = random.nextInt(4) + 1;
                            }
                            if (nextDir == 1) {
                                shake_up_x = 0;
                                shake_up_y = (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0, -canvasFading.getHeight() + 0);
                                shake_down_x = 0;
                                shake_down_y = canvasFading.getHeight() + shake_up_y;
                            } else if (nextDir == 4) {
                                shake_up_x = (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0, -canvasFading.getWidth() + 0);
                                shake_up_y = 0;
                                shake_down_x = canvasFading.getWidth() + shake_up_x;
                                shake_down_y = 0;
                            } else if (nextDir == 3) {
                                shake_up_x = 0;
                                shake_up_y = (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0, canvasFading.getHeight() + 0);
                                shake_down_x = 0;
                                shake_down_y = -canvasFading.getHeight() + shake_up_y;
                            } else if (nextDir == 2) {
                                shake_up_x = (int) UtilsBellaLia.easeInOutQuint(dur, framerate, 0, canvasFading.getWidth() + 0);
                                shake_up_y = 0;
                                shake_down_x = -canvasFading.getWidth() + shake_up_x;
                                shake_down_y = 0;
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, shake_down_x, shake_down_y, null, borderPaint);
                            shakeSlideDir = nextDir;
                        } else if (animation == Global.SlideShowAnimation.shiny || animation == Global.SlideShowAnimation.shinyzoom) {
                            // shiny brightens in: the setContrast value goes from -1 to 0, so the
                            // channel gain goes from -2 (black) to 1 (normal). shinyzoom also
                            // zooms from 5 down to 1. The filter is removed right after so that
                            // other draws are unaffected.
                            setContrast(paint, contrastMatrix, (float) UtilsBellaLia.easeInOutQuint(dur, framerate, -1, 1), cm);
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, (animation == Global.SlideShowAnimation.shiny) ? 1f : ((float) UtilsBellaLia.easeInOutQuint(dur, framerate, 5, -4)), 0, 0, null, borderPaint);
                            paint.setColorFilter(null);
                        } else if (animation == Global.SlideShowAnimation.darky) {
                            // darky raises the channel gain from -5 to 1 over the same second.
                            setContrast(paint, contrastMatrix, (float) UtilsBellaLia.easeInOutQuint(dur, framerate, -2, 2), cm);
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1f, 0, 0, null, borderPaint);
                            paint.setColorFilter(null);
                        }
                    } // showing the photo
                    else if (dur < fadeOutStart) {
                        // Hold phase. Here the first image is the still of the previous clip's
                        // last frame, so it gets no frames of its own, only its transition out.
                        if (i == 0 && section.previousSectionIsVideo) {
                            // the first photo is not shown if the previous section is video
                            lastdir = shakeSlideDir;
                            continue;
                        }
                        // Here the last image is the still of the next clip's first frame. The
                        // previous photo's transition already slid it in, so rendering stops and
                        // the clip takes over.
                        if (i == allFrames1.length - 1 && section.nextSectionIsVideo) {
                            // the last photo ends here if the next section is video
                            lastdir = shakeSlideDir;
                            break;
                        }
                        // Title hold: the title at full opacity, with the lines still growing.
                        if (numberOfTitleFrames == 1 && i == 0) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, 0, 0, null, borderPaint);
                            if (titleBorder != null) {
                                float newWidth = (float) UtilsBellaLia.easeInOutQuint(dur, (animationLen - 1) * framerate - 1, (int) titleBorder.left, (int) titleBorder.width());
                                canvasFading.drawLine(titleBorder.left, titleBorder.top - 20, newWidth, titleBorder.top - 20, borderPaint);

                                newWidth = (float) UtilsBellaLia.easeInOutQuint(dur, (animationLen - 1) * framerate - 1, (int) titleBorder.right, -(int) titleBorder.width());
                                canvasFading.drawLine(titleBorder.right, titleBorder.bottom + 20, newWidth, titleBorder.bottom + 20, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.slidy) {
                            // easeLinear with start 0 and change 0 keeps the offset at 0, so the
                            // sliding variants hold the photo still.
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyup) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, 0, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyrandom) {
                            nextDir = 4;
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, 0, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidy2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.swingy) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyup2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, 0, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, 0, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.slidyrandom2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.zoomy) {
                            // zoomy keeps zooming and panning with the same formulas, since they
                            // run over the whole photo length.
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1f * ((flip1 == 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.zoomy2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale * ((flip1 != 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.75f * ((flip1 == 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, frameRect, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.shaky) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, (int) UtilsBellaLia.easeLinear(dur - framerate, (animationLen - 2) * framerate, 0, 0), 0, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.shiny || animation == Global.SlideShowAnimation.shinyzoom) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1f, 0, 0, null, borderPaint);
                        } else if (animation == Global.SlideShowAnimation.darky) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1f, 0, 0, null, borderPaint);
                        }
                    } // transition to the next photo
                    else {
                        // In random mode a new animation is picked at the first transition frame;
                        // it applies to this transition and to the next photo.
                        if (isRandom && dur == fadeOutStart) {
                            animation = getRandomAnimation();
                        }
                        // Transition variants: the current photo leaves over one period of
                        // framerate frames while the next enters from the opposite side. At the
                        // last photo nextFading is null, so the current photo leaves over black.
                        if (animation == Global.SlideShowAnimation.slidy) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getWidth() + 0), 0, null, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 1.0f, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), 0, null, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.slidyup) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, 0, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getHeight() + 0), null, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 1.0f, 0, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, canvasFading.getHeight(), -canvasFading.getHeight() + 0), null, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.slidyrandom) {
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, shake_up_x, shake_up_y, null, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 1.0f, shake_down_x, shake_down_y, null, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.slidy2) {
                            // The framed variants move the blurred backdrops opposite to the
                            // framed photos: here the current backdrop moves right while its
                            // framed photo moves left.
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            if (nextFading != null && nextFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / nextFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / nextFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, nextFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0 - canvasFading.getWidth(), 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getWidth() + 0), 0, frameRect, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), 0, frameRect, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.swingy) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            if (nextFading != null && nextFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / nextFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / nextFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, nextFadingBlurred, matrix, paint, 255, nextScale, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0 - canvasFading.getWidth(), 0 + canvasFading.getWidth()), 0, null, borderPaint);
                            }
                            // swingy also lifts the leaving photo by half the frame height and
                            // tilts it to 30 degrees, while the incoming photo drops from half a
                            // frame above and untilts from -30.
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getWidth() + 0), (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, 0 - canvasFading.getHeight() / 2), frameRect, borderPaint, (float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, 30));
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 0.85f, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, canvasFading.getWidth(), -canvasFading.getWidth() + 0), (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0 - canvasFading.getHeight() / 2, canvasFading.getHeight() / 2), frameRect, borderPaint, (float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0 - 30, 30));
                            }
                        } else if (animation == Global.SlideShowAnimation.slidyup2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, 0, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, 0 + canvasFading.getHeight()), null, borderPaint);
                            }
                            if (nextFading != null && nextFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / nextFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / nextFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, nextFadingBlurred, matrix, paint, 255, nextScale, 0, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0 - canvasFading.getHeight(), 0 + canvasFading.getHeight()), null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, 0, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getHeight() + 0), frameRect, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 0.85f, 0, (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, canvasFading.getHeight(), -canvasFading.getHeight() + 0), frameRect, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.slidyrandom2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                // slidyrandom2 negates the slide offsets for the backdrops.
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255, nextScale, -shake_up_x, -shake_up_y, null, borderPaint);
                            }
                            if (nextFading != null && nextFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / nextFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / nextFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, nextFadingBlurred, matrix, paint, 255, nextScale, -shake_down_x, -shake_down_y, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 0.85f, shake_up_x, shake_up_y, frameRect, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 0.85f, shake_down_x, shake_down_y, frameRect, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.zoomy) {
                            // zoomy crossfades. The current photo fades out on 255 - durOut * 255
                            // / framerate, while the next fades in from 0 and starts its own zoom
                            // with scale2, moveX2, moveY2 and flip2; e.g. at durOut 5 of 25 the
                            // alphas are 204 and 51.
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255 - durOut * 255 / framerate, 1f * ((flip1 == 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, null, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, durOut * 255 / framerate, 1f * ((flip2 == 0) ? (1.0f + 1.0f * (scale2 - 1.0f) * durOut / framerate / animationLen) : (scale2 - 1.0f * (scale2 - 1.0f) * durOut / framerate / animationLen)), moveX2 + 1.0f * (-moveX2 * 2) * durOut / framerate / animationLen, moveY2 + 1.0f * (-moveY2 * 2) * durOut / framerate / animationLen, null, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.zoomy2) {
                            if (currentFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / currentFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / currentFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, currentFadingBlurred, matrix, paint, 255 - durOut * 255 / framerate, nextScale * ((flip1 != 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, null, borderPaint);
                            }
                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255 - durOut * 255 / framerate, 0.75f * ((flip1 == 0) ? (1.0f + 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen) : (scale1 - 1.0f * (scale1 - 1.0f) * dur / framerate / animationLen)), moveX1 + 1.0f * (-moveX1 * 2) * dur / framerate / animationLen, moveY1 + 1.0f * (-moveY1 * 2) * dur / framerate / animationLen, frameRect, borderPaint);
                            if (nextFading != null && nextFadingBlurred != null) {
                                float nextScale = 1.0f * canvasFading.getWidth() / nextFadingBlurred.getWidth();
                                float nextScaleY = 1.0f * canvasFading.getHeight() / nextFadingBlurred.getHeight();
                                nextScale = Math.max(nextScale, nextScaleY);
                                drawBitmapToCanvas(canvasFading, nextFadingBlurred, matrix, paint, durOut * 255 / framerate, nextScale * ((flip2 != 0) ? (1.0f + 1.0f * (scale2 - 1.0f) * durOut / framerate / animationLen) : (scale2 - 1.0f * (scale2 - 1.0f) * durOut / framerate / animationLen)), moveX2 + 1.0f * (-moveX2 * 2) * durOut / framerate / animationLen, moveY2 + 1.0f * (-moveY2 * 2) * durOut / framerate / animationLen, null, borderPaint);
                            }
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, durOut * 255 / framerate, 0.75f * ((flip2 == 0) ? (1.0f + 1.0f * (scale2 - 1.0f) * durOut / framerate / animationLen) : (scale2 - 1.0f * (scale2 - 1.0f) * durOut / framerate / animationLen)), moveX2 + 1.0f * (-moveX2 * 2) * durOut / framerate / animationLen, moveY2 + 1.0f * (-moveY2 * 2) * durOut / framerate / animationLen, frameRect, borderPaint);
                            }
                        } else if (animation == Global.SlideShowAnimation.shaky) {
                            // shaky changes direction every frame for both photos together.
                            nextDir = random.nextInt(4) + 1;
                            while (nextDir == shakeSlideDir) {
                                nextDir = random.nextInt(4) + 1;
                            }

                            if (nextDir == 1) {
                                shake_up_x = 0;
                                shake_up_y = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getHeight() + 0);
                                shake_down_x = 0;
                                shake_down_y = canvasFading.getHeight() + shake_up_y;
                            } else if (nextDir == 4) {
                                shake_up_x = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -canvasFading.getWidth() + 0);
                                shake_up_y = 0;
                                shake_down_x = canvasFading.getWidth() + shake_up_x;
                                shake_down_y = 0;
                            } else if (nextDir == 3) {
                                shake_up_x = 0;
                                shake_up_y = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, canvasFading.getHeight() + 0);
                                shake_down_x = 0;
                                shake_down_y = -canvasFading.getHeight() + shake_up_y;
                            } else if (nextDir == 2) {
                                shake_up_x = (int) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, canvasFading.getWidth() + 0);
                                shake_up_y = 0;
                                shake_down_x = -canvasFading.getWidth() + shake_up_x;
                                shake_down_y = 0;
                            }

                            drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1.0f, shake_up_x, shake_up_y, null, borderPaint);
                            if (nextFading != null) {
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 1.0f, shake_down_x, shake_down_y, null, borderPaint);
                            }
                            shakeSlideDir = nextDir;
                        } else if (animation == Global.SlideShowAnimation.shiny || animation == Global.SlideShowAnimation.shinyzoom) {
                            // In the first half the current photo brightens (setContrast eased
                            // from 0 toward 3, and shinyzoom zooming from 1 toward 5). In the
                            // second half the next photo comes back from bright and zoomed to
                            // normal, so the cut falls on a washed-out frame.
                            if (dur < fadeOutStart + framerate / 2) {
                                setContrast(paint, contrastMatrix, (float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, 3), cm);
                                drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, (animation == Global.SlideShowAnimation.shiny) ? 1f : ((float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 1, 4)), 0, 0, null, borderPaint);
                                paint.setColorFilter(null);
                            } else if (nextFading != null) {
                                setContrast(paint, contrastMatrix, (float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 3, -3), cm);
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, (animation == Global.SlideShowAnimation.shiny) ? 1f : ((float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 5, -4)), 0, 0, null, borderPaint);
                            }

                            paint.setColorFilter(null);
                        } else if (animation == Global.SlideShowAnimation.darky) {
                            // darky does the same through darkness: the current photo darkens,
                            // then the next one returns from dark.
                            if (dur < fadeOutStart + framerate / 2) {
                                setContrast(paint, contrastMatrix, (float) UtilsBellaLia.easeInOutQuint(durOut, framerate, 0, -2), cm);
                                drawBitmapToCanvas(canvasFading, currentFading, matrix, paint, 255, 1f, 0, 0, null, borderPaint);
                                paint.setColorFilter(null);
                            } else if (nextFading != null) {
                                setContrast(paint, contrastMatrix, (float) UtilsBellaLia.easeInOutQuint(durOut, framerate, -2, 2), cm);
                                drawBitmapToCanvas(canvasFading, nextFading, matrix, paint, 255, 1f, 0, 0, null, borderPaint);
                            }

                            paint.setColorFilter(null);
                        }
                    }

                    if (act.Global().useWatermark()) {
                    }

                    // ****** draw fading text***********
                    if (act.Global().isBestBit()) {
                        if (dur <= fadeOutStart + framerate / 2
                                && countToNameHashMap.containsKey(i)
                                && act.texts.containsKey(countToNameHashMap.get(i))) {
                            // ****** draw fading text at current frame************
                            drawPhotoText(canvasFading, paintTitle, act.texts.get(countToNameHashMap.get(i)),
                                    dur, photoTextSize);
                        }
                        if (dur > fadeOutStart + framerate / 2
                                && countToNameHashMap.containsKey(i + 1)
                                && act.texts.containsKey(countToNameHashMap.get(i + 1))) {
                            // ****** draw fading text at next frame************
                            drawPhotoText(canvasFading, paintTitle, act.texts.get(countToNameHashMap.get(i + 1)),
                                    dur, photoTextSize);
                        }
                    }
                    // Written with an increasing number above the sources. In preview no file is
                    // written, but the count still advances.
                    if (preview == null) {
                        UtilsBellaLia.saveBitmapToFileNoRecycle(backgroundFading, new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (currentCount))));
                    }
                    currentCount++;
                    // Overall progress within the step, e.g. photo 2 of 4 at frame 30 of 75 gives
                    // 50 + 30 * 100 / 4 / 75 = 60.
                    publishProgressInStepOfSection(i * 100 / allFrames1.length + dur * 100 / allFrames1.length / (framerate * animationLen), currentStep, currentSection, sections.size());
                    if (preview != null) {
                        updatePreview(null);
                    }
                    lastdir = nextDir;
                }//end total dur
                // *****fading in and out ends here *************************************************************************************************
                currentFading.recycle();

                if (currentFadingBlurred != null) {
                    currentFadingBlurred.recycle();
                }

                // the next photo becomes the current one
                moveX1 = moveX2;
                moveY1 = moveY2;
                scale1 = scale2;
                flip1 = flip2;
                if (nextFading != null) {
                    moveX2 = getMoveDelta(rnd, nextFading.getWidth());
                    moveY2 = getMoveDelta(rnd, nextFading.getHeight());
                    // Parameters for the photo after that, computed from the canvas size.
                    scale2 = (float) getFadeingFrameScale(moveX2, canvasFading.getWidth(), moveY2, canvasFading.getHeight());
                    flip2 = rnd.nextInt(2);
                }

                // The decoded next photo and its blur are reused as the current ones instead of
                // being decoded again.
                lastNextFading = nextFading;
                currentFading = nextFading;
                currentFadingBlurred = nextFadingBlurred;
                previousNextFadingBlurred = nextFadingBlurred;
            }

            // Releases the bitmaps still held after the last round.
            if (currentFading != null && !currentFading.isRecycled()) {
                currentFading.recycle();
            }

            if (currentFadingBlurred != null && !currentFadingBlurred.isRecycled()) {
                currentFadingBlurred.recycle();
            }

            if (lastNextFading != null && !lastNextFading.isRecycled()) {
                lastNextFading.recycle();
            }

            if (previousNextFadingBlurred != null && !previousNextFadingBlurred.isRecycled()) {
                previousNextFadingBlurred.recycle();
            }

            // ***** fading loop ends here ********************************************************************
            // ***** delete the source frames ==*******
            for (int i = 0; i < allFrames1.length; i++) {
                allFrames1[i].delete();
            }
            /// reset the frameNumber
            int frameNumber = 1;
            File[] allFrames2 = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
            Arrays.sort(allFrames2, UtilsBellaLia.fileSorterNameAscending);
            for (int i = 0; i < allFrames2.length; i++) {
                allFrames2[i].renameTo(new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (frameNumber))));
                frameNumber++;
            }
        } // check if there is at least one image file

    }

    /**
     * Draws with no rotation.
     */
    public void drawBitmapToCanvas(Canvas canvas, Bitmap bm, Matrix matrix, Paint paint, int alpha, float scale, float x, float y, RectF rect, Paint rectPaint) {
        if (rect != null && animation != Global.SlideShowAnimation.zoomy2) {
        }

        drawBitmapToCanvas(canvas, bm, matrix, paint, alpha, scale, x, y, rect, rectPaint, 0);
    }

    /**
     * Scales and rotates the bitmap about its own centre, then shifts it so it sits horizontally
     * centred plus x, with its unscaled top edge at y; e.g. a 720-wide bitmap on a 960-wide canvas
     * starts at 120 + x. When rect is given, a border the size of the bitmap is drawn underneath
     * with a dark grey shadow at the same alpha. save and restore leave the canvas matrix
     * unchanged; the paint keeps the given alpha.
     */
    public static void drawBitmapToCanvas(Canvas canvas, Bitmap bm, Matrix matrix, Paint paint, int alpha, float scale, float x, float y, RectF rect, Paint rectPaint, float rotate) {
        canvas.save();
        paint.setAlpha(alpha);
        matrix.reset();
        matrix.postScale(scale, scale, bm.getWidth() / 2, bm.getHeight() / 2);
        matrix.postRotate(rotate, bm.getWidth() / 2, bm.getHeight() / 2);
        matrix.postTranslate((canvas.getWidth() - bm.getWidth()) / 2 + x, y);
        
        canvas.concat(matrix);

        if (rect != null) {
            rect.left = 0;
            rect.top = 0;
            rect.right = bm.getWidth();
            rect.bottom = bm.getHeight();

            rectPaint.setAlpha(alpha);
            rectPaint.setShadowLayer(8, 0, 0, Color.DKGRAY);
            canvas.drawRect(rect, rectPaint);
            // Removes the shadow so the border paint does not carry it into later draws.
            rectPaint.setShadowLayer(0, 0, 0, Color.BLACK);
        }
        canvas.drawBitmap(bm, 0, 0, paint);
        canvas.restore();
    }

    /**
     * Scales from the top-left corner and moves by x and y, without centring; rect and rectPaint
     * are not used.
     */
    public void drawBitmapToCanvasNoAutoCentered(Canvas canvas, Bitmap bm, Matrix matrix, Paint paint, int alpha, float scale, float x, float y, RectF rect, Paint rectPaint) {
        canvas.save();
        paint.setAlpha(alpha);
        matrix.reset();
        matrix.postScale(scale, scale, 0, 0);
        matrix.postTranslate(x, y);
        canvas.concat(matrix);
        canvas.drawBitmap(bm, 0, 0, paint);
        canvas.restore();
    }

    /**
     * Random move offset between -20 and 19 whose magnitude is at least 10; the size is not used.
     */
    public int getMoveDelta(MyRandom rnd, int current) {
        int ratio = 40;
        ratio = 40;

        // Example: nextInt(40) returning 23 gives 3, which is below 10 in magnitude, so it becomes
        // 3 * 10 / 3 = 10. A 0 is first treated as 1, so it also becomes 10, and 17 gives -3,
        // which becomes -10.
        int move = (rnd.nextInt(ratio) - ratio / 2);
        if (Math.abs(move) < ratio / 4) {
            move = (move == 0) ? 1 : move;
            move = move * (ratio / 4) / Math.abs(move);
        }
        return move;
    }

    /**
     * Zoom that leaves room for the pan: the photo grows by twice the larger of the two move
     * fractions, then by a further 15%. Example: moves of 15 and -10 on 960x720 give (1 + 2 *
     * 0.0156) * 1.15 ≈ 1.19.
     */
    public double getFadeingFrameScale(int moveX, int canvasWidth, int moveY, int canvasHeight) {
        double ratioX = Math.abs(moveX * 1.0 / canvasWidth);
        double ratioY = Math.abs(moveY * 1.0 / canvasHeight);

        if (ratioX > ratioY) {
            return (1 + ratioX * 2) * 1.15;
        } else {
            return (1 + ratioY * 2) * 1.15;
        }
    }

    //********generate frames with fading effects ************************************************************************
    //*********************************************************************************************************************
    private void generateStopMotionFrames(Matrix matrix, Paint paintEffect) throws IOException {

        // Renders stop-motion frames. Each photo stays one frame, renamed into a range above the
        // sources and stamped with a watermark when one is used. A photo tagged fade_out gets a
        // fade to black and, when another photo follows, a fade in of that photo. This runs only
        // when there are at least two frames; a single frame is left as copied. Outside preview,
        // the frames are renumbered from 1 at the end.
        File[] allFrames1 = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
        if (allFrames1.length > 1) {
            Arrays.sort(allFrames1, UtilsBellaLia.fileSorterNameAscending);
            // e.g. 8 sources start at 10000008, written as 010000008, which sorts after the
            // 00000000x sources.
            int currentCount = 10000000 + allFrames1.length;
            Paint paint = new Paint();

            Bitmap backgroundFading = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvasFading = new Canvas(backgroundFading);
            RectF frameRect = new RectF();

            Paint borderPaint = new Paint();
            borderPaint.setStrokeWidth(5);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);

            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setAntiAlias(true);
            textPaint.setDither(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setTypeface(act.Global().getTypeface(act, Global.video_title_font));

            if (preview != null) {
                updatePreview(backgroundFading);
            }

            // no animation, just move the photos on the canvas!
            for (int i = 0; i < allFrames1.length; i++) {
                if (isCancelled()) {
                    return;
                }
                publishProgressInStepOfSection(i * 100 / allFrames1.length, currentStep, currentSection, sections.size());
                String currentTag = UtilsBellaLia.getFrameTransitionTag(allFrames1[i].getName());
                currentTag = currentTag.replaceAll("\\^", ""); // no transition in stopmotion mode
                // The source is renamed rather than copied, so the folder keeps one file per
                // photo, and the next source still has its original name when it is decoded below.
                File currentFrameInStopmotionTempFolder = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (currentCount)));
                allFrames1[i].renameTo(currentFrameInStopmotionTempFolder);
                currentCount++;
                Bitmap currentBitmap = BitmapFactory.decodeFile(currentFrameInStopmotionTempFolder.getAbsolutePath());

                Bitmap nextBitmap = null;

                matrix.reset();
                drawBitmapToCanvas(canvasFading, currentBitmap, matrix, paint, 255, 1, 0, 0, null, borderPaint);


                // ************* stamp watermark ********************
                if (act.Global().useWatermark()) {
                    if (act.Global().isStopmotionCN()) {
                        drawWaterMark("定格相机", canvasFading, paintEffect);
                    } else if (act.Global().isStopmotion()) {
                        drawWaterMark("BELLALIA", canvasFading, paintEffect);
                    }
                }

                // Captions are drawn fully opaque (dur -1) in stop-motion frames.
                if (act.texts != null && countToNameHashMap.containsKey(i) && act.texts.containsKey(countToNameHashMap.get(i))) {
                    // ****** draw fading text************
                    drawPhotoText(canvasFading, textPaint, act.texts.get(countToNameHashMap.get(i)), -1, photoTextSize);
                }
                // In preview the frame is only shown. Otherwise the composed canvas replaces the
                // renamed file only when a watermark is in use; without one, the renamed copy
                // stays as it was.
                if (preview != null) {
                    updatePreview(null);
                } else if (act.Global().useWatermark()) {
                    // overwrite the frame just renamed with the stamped one
                    UtilsBellaLia.saveBitmapToFileNoRecycle(backgroundFading, new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", currentCount - 1)));
                }

                // The fade is chosen from the tag kept in the file name at copy time.
                if (currentTag.equals(act.appResources.getString(R.string.fade_out))) {

                    if (i != allFrames1.length - 1) {
                        nextBitmap = BitmapFactory.decodeFile(allFrames1[i + 1].getAbsolutePath());
                    }

                    // framerate frames fading to black, e.g. alpha 255, 245, … 11 at 25 fps; the
                    // border around the photo is drawn at the same alpha.
                    for (int alp = 0; alp < framerate; alp++) {
                        // fading out
                        paint.setColor(Color.BLACK);
                        paint.setAlpha(255);
                        canvasFading.drawRect(0, 0, canvasFading.getWidth(), canvasFading.getHeight(), paint);
                        matrix.reset();
                        drawBitmapToCanvas(canvasFading, currentBitmap, matrix, paint, 255 - alp * 255 / framerate, 1, 0, 0, frameRect, borderPaint);
                        if (preview == null) {
                            UtilsBellaLia.saveBitmapToFileNoRecycle(backgroundFading, new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (currentCount))));
                        } else {
                            updatePreview(null);
                        }
                        currentCount++;
                        publishProgressInStepOfSection(i * 100 / allFrames1.length + alp * 100 / allFrames1.length / framerate, currentStep, currentSection, sections.size());
                    } // for loop for fading out ends here, fading in!

                    // fading in if there is next photo is there
                    if (nextBitmap != null) {
                        for (int alp = 0; alp < framerate; alp++) {
                            paint.setColor(Color.BLACK);
                            paint.setAlpha(255);
                            canvasFading.drawRect(0, 0, canvasFading.getWidth(), canvasFading.getHeight(), paint);
                            matrix.reset();
                            drawBitmapToCanvas(canvasFading, nextBitmap, matrix, paint, alp * 255 / framerate, 1, 0, 0, frameRect, borderPaint);
                            UtilsBellaLia.saveBitmapToFileNoRecycle(backgroundFading, new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (currentCount))));
                            currentCount++;
                        } // for loop for fading in ends here
                    }
                }

                if (currentBitmap != null && !currentBitmap.isRecycled()) {
                    currentBitmap.recycle();
                }
                if (nextBitmap != null && !nextBitmap.isRecycled()) {
                    nextBitmap.recycle();
                }
            }
            // ***** fading loop ends here ********************************************************************
            // ***** rename fading frames files ==*******
            if (preview == null) {
                /// reset the frameNumber
                int frameNumber = 1;
                File[] allFrames2 = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
                Arrays.sort(allFrames2, UtilsBellaLia.fileSorterNameAscending);
                for (int i = 0; i < allFrames2.length; i++) {
                    allFrames2[i].renameTo(new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (frameNumber))));
                    frameNumber++;
                }
            } // ***** end renameing***************************************
        } // check if there is only one image file

    }

    /**
     * Draws half-transparent text with a shadow at the bottom right. The size starts at a third of
     * the canvas width and shrinks by a factor of 1.1 until the text is at most a quarter of the
     * width; on a 960-wide frame it starts at 320 px and stops once the text is 240 px wide or
     * less. The shadow is cleared at the end, but the alpha stays at 128.
     */
    private void drawWaterMark(String text, Canvas canvas, Paint paintWatermark) {
        paintWatermark.setShadowLayer(3, 2, 1, Color.BLACK);
        paintWatermark.setAlpha(128);

        float textSize = canvas.getWidth() / 3.f;
        paintWatermark.setTextSize(textSize);
        float textWidth = paintWatermark.measureText(text);

        while (4 * textWidth > canvas.getWidth()) {
            textSize = textSize / 1.1f;
            paintWatermark.setTextSize(textSize);
            textWidth = paintWatermark.measureText(text);
        }

        float top = paintWatermark.ascent();
        float bottom = paintWatermark.descent();
        // The right edge is 10 px in, and the baseline sits the descent plus 5 px above the
        // bottom.
        canvas.drawText(text, canvas.getWidth() - textWidth - 10, canvas.getHeight() - bottom + 5 - 10, paintWatermark);
        paintWatermark.setShadowLayer(0, 3, 3, Color.BLACK);
    }

    /**
     * Two-line variant. The first word is sized as in drawWaterMark, and a second word goes below
     * it at 0.6875 / 1.5 of that size, stretched 1.5 times horizontally; both lines start at the
     * same x. Shadows and stretch are reset afterwards.
     */
    private void drawWaterMarkSlideshow(Canvas canvas, Paint paintWatermark, Paint paintWatermark2) {
        paintWatermark.setShadowLayer(3, 2, 1, Color.BLACK);
        paintWatermark2.setShadowLayer(3, 2, 1, Color.BLACK);

        float textSize = canvas.getWidth() / 3.f;
        paintWatermark.setTextSize(textSize);
        float textWidth = paintWatermark.measureText("BELLALIA");
        while (4 * textWidth > canvas.getWidth()) {
            textSize = textSize / 1.1f;
            paintWatermark.setTextSize(textSize);
            textWidth = paintWatermark.measureText("BELLALIA");
        }

        float top = paintWatermark.ascent();
        float bottom = paintWatermark.descent();

        float textSize2 = textSize * 0.6875f / 1.5f;
        paintWatermark2.setTextSize(textSize2);
        paintWatermark2.setTextScaleX(1.5f);
        float top2 = paintWatermark2.ascent();
        float bottom2 = paintWatermark2.descent();

        canvas.drawText("BELLALIA", canvas.getWidth() - textWidth - 10, canvas.getHeight() - textSize2 - bottom + 5 - 10, paintWatermark);
        canvas.drawText("moments", canvas.getWidth() - textWidth - 10, canvas.getHeight() - bottom2 - 10, paintWatermark2);

        paintWatermark.setShadowLayer(0, 3, 3, Color.BLACK);
        paintWatermark.setTextScaleX(1f);
        paintWatermark2.setShadowLayer(0, 3, 3, Color.BLACK);
        paintWatermark2.setTextScaleX(1f);
    }

    /**
     * Draws a caption at the bottom left, 10 px in and its descent plus 10 px above the bottom,
     * with an alpha chosen from the frame's place in the photo cycle. A negative dur draws it
     * opaque. Otherwise it fades in over the first second, fades out over the first half of the
     * transition, and fades back in over the second half for the next caption. At 25 fps and 3 s,
     * dur 10 gives 102, dur 56 gives (62 - 56) * 255 / 12 = 127, and dur 68 gives 127.
     */
    private void drawPhotoText(Canvas canvas, Paint paintWatermark, String text, int dur, float photoTextSize) {
        int frameLength = act.Global().animation_len;
        if (dur < 0) {
            paintWatermark.setAlpha(255);
        } else if (dur < framerate) {
            paintWatermark.setAlpha(dur * 255 / framerate);
        } else if (dur > framerate * (frameLength - 1) && dur <= framerate * (frameLength - 1) + framerate / 2) {
            paintWatermark.setAlpha((framerate * (frameLength - 1) + framerate / 2 - dur) * 255 / (framerate / 2));
        } else if (dur > framerate * (frameLength - 1) + framerate / 2) {
            paintWatermark.setAlpha((dur - framerate * (frameLength - 1) - framerate / 2) * 255 / (framerate / 2));
        } else {
            paintWatermark.setAlpha(255);
        }

        paintWatermark.setShadowLayer(3, 2, 1, Color.BLACK);
        paintWatermark.setTextSize(photoTextSize);

        float bottom = paintWatermark.descent();
        canvas.drawText(text, 10, canvas.getHeight() - bottom - 10, paintWatermark);
        paintWatermark.setShadowLayer(0, 3, 3, Color.BLACK);
        paintWatermark.setTextScaleX(1f);
    }

    /* draw title and credits etc *&&&&&&&&&&&&&&&&&&&&&&&&
     */
    private Bitmap drawTitleFrames(Bitmap bitmap, Canvas canvas, Paint paint1, Matrix matrix, int totalNumberOfTitleFrames, File[] allFrames, RectF output) throws IOException {

        // fill the canvas with a black background, in case there is no image to be used!
        paint1.setColor(Color.BLACK);
        // Paints the title card (a dimmed photo with the title and optional subtitle centred) and
        // writes it as frames 1 to totalNumberOfTitleFrames; output receives the text bounds used
        // for the animated border lines.
        paint1.setAlpha(255);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint1);

        //**************for bestbit app only *************************************************************
        Bitmap bitmapToReuseForFading = null;
        Canvas canvasToReuse;
        if (act.Global().isBestBit() && allFrames.length < 0) {
            if (allFrames.length >= 4) {
                int distance = allFrames.length / 4;

                Rect source = new Rect();
                // source == middle quarter of the canvas width
                source.top = 0;
                source.left = canvas.getWidth() * 3 / 8;
                source.right = canvas.getWidth() * 5 / 8;
                source.bottom = canvas.getHeight();

                RectF dest = new RectF();
                // destination == one quarter of the canvas width per photo
                for (int i = 0; i < 4; i++) {
                    Bitmap currentBlurredBackground = UtilsBellaLia.scaleImageToBitmap(allFrames[i * distance], 1800000);
                    dest.top = 0;
                    dest.left = canvas.getWidth() * i / 4;
                    dest.right = canvas.getWidth() * (i + 1) / 4;
                    dest.bottom = canvas.getHeight();
                    canvas.drawBitmap(currentBlurredBackground, source, dest, null);
                }
                // ************ blur the back ground ******************
                bitmapToReuseForFading = UtilsBellaLia.blurBitmap(bitmap, 5, act);
                if (bitmapToReuseForFading != null) {
                    canvasToReuse = new Canvas(bitmapToReuseForFading);
                    bitmap.recycle();
                    canvas = canvasToReuse;
                    bitmap = bitmapToReuseForFading;
                }
            }
        } else
            //*******************************************************************
            if (allFrames.length > 0)

            {
                // The background comes from the first file of the listing, blurred with radius 5
                // and drawn at alpha 128 over black; if blurring returns null, the sharp photo is
                // used.
                Bitmap currentPhotoToDisplay = UtilsBellaLia.scaleImageToBitmap(allFrames[0], 1800000);
                Bitmap currentBlurredBackground = UtilsBellaLia.blurBitmap(currentPhotoToDisplay, 5, act);
                if (currentBlurredBackground != null) {
                    currentPhotoToDisplay.recycle();
                    drawBitmapToCanvas(canvas, currentBlurredBackground, matrix, paint1, 128, 1.0f, 0.0f, 0.0f, null, null);
                    currentBlurredBackground.recycle();
                } else {
                    drawBitmapToCanvas(canvas, currentPhotoToDisplay, matrix, paint1, 128, 1.0f, 0.0f, 0.0f, null, null);
                    currentPhotoToDisplay.recycle();
                }
            } else //allFrames.length == 0 -- use the first image of the project
            {
                // With no photos in the section (a clip opens the video), the first project image
                // is padded to the frame size and used instead.
                Bitmap currentPhotoToDisplay = UtilsBellaLia.addPaddingToImage(act.Global(), allImages.get(0), canvas.getWidth(), canvas.getHeight(), 0);
                Bitmap currentBlurredBackground = UtilsBellaLia.blurBitmap(currentPhotoToDisplay, 5, act);
                if (currentBlurredBackground != null) {
                    currentPhotoToDisplay.recycle();
                    drawBitmapToCanvas(canvas, currentBlurredBackground, matrix, paint1, 128, 1.0f, 0.0f, 0.0f, null, null);
                    currentBlurredBackground.recycle();
                } else {
                    drawBitmapToCanvas(canvas, currentPhotoToDisplay, matrix, paint1, 128, 1.0f, 0.0f, 0.0f, null, null);
                    currentPhotoToDisplay.recycle();
                }
            }

        //*************   prepare the text for display in the slideshow only ****************
        Resources resources = act.getResources();
        // The title size starts at a tenth of the width and shrinks by a factor of 1.2 until the
        // text plus 20% fits. Example: 96 px on a 960-wide frame; a title 900 px wide at that size
        // drops to 80 px, where it measures 750.
        paint1.setAlpha(255);
        // ********* set main title text *******
        paint1.setColor(Color.WHITE);
        paint1.setShadowLayer(5, 0, 0, Color.BLACK);
        float textSize1 = canvas.getWidth() / 10.0f;
        paint1.setTextSize(textSize1);
        float textWidth1 = paint1.measureText(act.Global().video_title);
        while (textWidth1 * 1.2 > canvas.getWidth()) {
            textSize1 = textSize1 / 1.2f;
            paint1.setTextSize(textSize1);
            textWidth1 = paint1.measureText(act.Global().video_title);
        }

        // The title is centred horizontally, with its baseline half a text size above the middle.
        float x1 = (canvas.getWidth() / 2 - (textWidth1 / 2));
        float y1 = (canvas.getHeight() / 2 - textSize1 / 2);

        // ascent is negative, so this is the top of the title glyphs.
        output.top = y1 + paint1.ascent();
        float textSize2 = 0;
        float textWidth2 = 0;
        String directedBy = resources.getString(R.string.video_directed_by) + " ";
        // A very large x2 and a zero subtitle width let the title alone set the border when there
        // is no subtitle.
        float x2 = 100000;
        float y2 = 0;
        // The subtitle line is the directed-by text followed by video_subtitle.
        String title2 = directedBy + act.Global().video_subtitle;
        if (act.Global().video_subtitle == null || act.Global().video_subtitle.isEmpty()) {
            // no subtitle: the border ends below the title
            y2 = y1;
        } else {
            // ********* set subtitle text *******
            textSize2 = textSize1 / 1.8f;
            // The subtitle is 1/1.8 of the title size, with its baseline one subtitle size below
            // the middle.
            paint1.setTextSize(textSize2);
            textWidth2 = paint1.measureText(title2);
            y2 = (canvas.getHeight() / 2 + textSize2);
            x2 = (canvas.getWidth() / 2 - (textWidth2 / 2));

        }
        float currentX;
        // The border runs from the leftmost line start across the wider line's width.
        if (x1 < x2) {
            currentX = x1;
        } else {
            currentX = x2;
        }

        float currentWidth;
        if (textWidth1 > textWidth2) {
            currentWidth = textWidth1;
        } else {
            currentWidth = textWidth2;
        }

        final Style paintStyle3 = Style.FILL_AND_STROKE;
        paint1.setStyle(paintStyle3);
        paint1.setColor(Color.argb(64, 0, 0, 0));
        paint1.setStrokeWidth(2);

        output.left = currentX;
        output.right = currentX + currentWidth;
        // The bottom uses the descent at the size set last, which is the subtitle size when there
        // is a subtitle.
        output.bottom = y2 + paint1.descent();

        paint1.setColor(Color.WHITE);

        // ********* set main title text *******
        paint1.setTextSize(textSize1);
        canvas.drawText(act.Global().video_title, x1, y1, paint1);

        if (act.Global().video_subtitle == null || act.Global().video_subtitle.isEmpty()) {

        } else {
            // ********* set subtitle text *******
            paint1.setTextSize(textSize2);
            canvas.drawText(title2, x2, y2, paint1);
        }

        final Style paintStyle4 = Style.STROKE;
        paint1.setStyle(paintStyle4);
        paint1.setStrokeWidth(2);
        final Style paintStyle5a = Style.FILL_AND_STROKE;
        paint1.setStyle(paintStyle5a);
        // Clears the shadow and other effects on the shared paint before returning.
        paint1.setShadowLayer(0, 0, 0, Color.BLACK);
        paint1.setXfermode(null);
        paint1.setShader(null);

        //************************* save the title frames to the folder ***
        //********************************************************************************************************************
        //**********************************************************************************************************************
        for (int i = 1; i <= totalNumberOfTitleFrames; i++) {
            UtilsBellaLia.saveBitmapToFileNoRecycle(bitmap, new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", (i))));
            Log.i(TAG, "===== copying to [title] " + (i) + " == \n");
        }

        // The caller replaces its bitmap only when this value is non-null.
        return bitmapToReuseForFading;
    }

    private float rotate1, rotate2;

    /**
     * Sets a colour filter that multiplies red, green and blue by 3 * contrast + 1, with no offset
     * and alpha unchanged. It does this by writing the diagonal (indices 0, 6, 12, 18) and the
     * offsets (4, 9, 14) of the shared 4x5 array. For example, 0 leaves colours unchanged, 0.5
     * multiplies them by 2.5, and -1 gives -2, which clamps to black.
     */
    public static void setContrast(Paint dst, ColorMatrix colorMatrix, float contrast, float[] cm) {
        float dBrightness = 3.0f * contrast; //scale for best results
        cm[12] = dBrightness + 1f;
        cm[6] = dBrightness + 1f;
        cm[0] = dBrightness + 1f;
        cm[14] = 0f;
        cm[9] = 0f;
        cm[4] = 0f;
        cm[18] = 1f;
        colorMatrix.set(cm);
        dst.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Picks among five animations using a new clock-seeded Random. Indices 0 and 1 both map to
     * slidyrandom, making it twice as likely as the others. A repeat of the last index is drawn
     * again once, so repeats are rarer but still possible.
     */
    private Global.SlideShowAnimation getRandomAnimation() {
        Random rnd = new Random(new Date().getTime());
        int tmp = rnd.nextInt(6);
        if (previousRandomAnimation == tmp) {
            tmp = rnd.nextInt(6);
        }

        previousRandomAnimation = tmp;
        if (tmp == 0 || tmp == 1) {
            return Global.SlideShowAnimation.slidyrandom;
        } else if (tmp == 2) {
            return Global.SlideShowAnimation.shaky;
        } else if (tmp == 3) {
            return Global.SlideShowAnimation.shiny;
        } else if (tmp == 4) {
            return Global.SlideShowAnimation.shinyzoom;
        }
        return Global.SlideShowAnimation.darky;
    }


    /**
     * Frame counts reached in the first and second encode passes, updated by update(String).
     */
    private int processedFramesFirstPass = 0;
    private int processedFramesSecondPass = 0;

    /**
     * Applies the view changes through runOnUiThread. In preview the loading overlay stays hidden;
     * otherwise it is shown with the current label.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        try {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (preview != null) {
                        act.loadingContainer.setVisibility(View.GONE);
                        act.loadingStop.setVisibility(View.GONE);
                    } else {
                        act.loadingContainer.setVisibility(View.VISIBLE);
                        act.loadingStop.setVisibility(View.VISIBLE);
                        if (currentLoadingText != null) {
                            act.loadingText.setVisibility(View.VISIBLE);
                            act.loadingText.setText(currentLoadingText);
                        } else {
                            act.loadingText.setVisibility(View.VISIBLE);
                            act.loadingText.setText(" ");
                        }
                        if (values.length > 0) {
                            act.loadingProgress.setVisibility(View.VISIBLE);
                            // Positive values pass through Global.adjustProgress and are raised to
                            // the last shown value so the bar does not move back; on API 11 and
                            // later the bar animates to the new value over 100 ms.
                            if (values[0] > 0) {
                                int progress = act.Global().adjustProgress(values[0]);
                                if (previousProgress > progress) {
                                    progress = previousProgress;
                                }
                                act.loadingText.setText(currentLoadingText + "\n" + progress + "%");
                                if (Build.VERSION.SDK_INT >= 11) {
                                    ObjectAnimator objectAnimator = ObjectAnimator.ofInt(act.loadingProgress, "progress", progress);
                                    objectAnimator.setDuration(100);
                                    objectAnimator.setInterpolator(new LinearInterpolator());
                                    objectAnimator.start();
                                } else {
                                    act.loadingProgress.setProgress(progress);
                                }
                                previousProgress = progress;
                            } else if (values[0] == 0) {
                                act.loadingProgress.setProgress(0);
                            } else {
                                // Negative values are shown as their magnitude, without the clamp
                                // and without updating previousProgress.
                                int progress = -values[0];
                                act.loadingText.setText(currentLoadingText + "\n" + progress + "%");
                                act.loadingProgress.setProgress(progress);
                            }

                        }
                    }
                }
            });
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Clears temp frames and thumbnails, hides the overlay and chooses the next screen. After a
     * preview, the preview views are hidden and the dialog is shown. An .mp4 result opens
     * ActivityAudioAndMusic with the sections, a .gif result opens ActivityShareGif, and no result
     * shows an error toast.
     */
    @Override
    protected void onPostExecute(Long l) {
        try {
            cleanup();

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.loadingContainer.setVisibility(View.GONE);
                    act.loadingProgress.setVisibility(View.GONE);

                    // nospace is set by an IOException in doInBackground.
                    if (nospace) {
                        ToastCustomed.makeText(act, act.getResources().getString(R.string.error_no_space), Toast.LENGTH_LONG).show();
                    }

                    if (preview != null) {
                        act.slideshow_preview.setVisibility(View.GONE);
                        act.slideshow_preview_stop.setVisibility(View.GONE);
                        act.slideshow_preview_loading_container.setVisibility(View.GONE);
                        act.findViewById(R.id.slideshow_preview_hint).setVisibility(View.GONE);
                        act.removeAdViewTop();
                        preview.setImageBitmap(null);
                        preview.invalidate();
                        // The dialog is not shown once the activity is finishing.
                        if (!act.isFinishing()) {
                            try {
                                dialog.show();
                            } catch (Exception e) {

                            }

                        }
                    } else if (finalVideoOrGif != null && finalVideoOrGif.getName().endsWith(".mp4")) {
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
            });
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute when the task was cancelled. It clears temp
     * files, hides the overlay and preview views, and shows the dialog whenever one is set,
     * including outside preview.
     */
    @Override
    protected void onCancelled() {
        cleanup();

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.loadingContainer.setVisibility(View.GONE);
                act.loadingProgress.setVisibility(View.GONE);
                if (preview != null) {
                    act.slideshow_preview.setVisibility(View.GONE);
                    act.slideshow_preview_stop.setVisibility(View.GONE);
                    act.slideshow_preview_loading_container.setVisibility(View.GONE);
                    act.findViewById(R.id.slideshow_preview_hint).setVisibility(View.GONE);
                    preview.setImageBitmap(null);
                    preview.invalidate();
                }

                if (dialog != null) {
                    dialog.show();
                }
            }
        });

    }
}
