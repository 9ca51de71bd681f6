/*
 * Drives the movie-making screens end to end under Robolectric with native graphics, while real
 * ffmpeg and ffprobe processes on the host make test-pattern frames and clips and inspect what was
 * encoded. Before each test, Host.install resets the app's statics, storage state, signature and
 * server setting. Each test then builds a project folder under the app's temp folder with a
 * select.txt list, opens a screen on it and clicks through its dialogs. While background encode
 * tasks run, the tests poll the main looper, with a two-minute ceiling because the encodes are
 * real. Results are read from the intent of the next screen, from files left in the project folder
 * and from saved preferences.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import tv.bellalia.model.VideoSection;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.RangeSeekBar;

/** Making the movie: the create dialog, TaskCombineFramesToMovie (MP4, GIF, preview, stop), and the slideshow editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieTest {
    /**
     * Each test gets fresh folders for its generated frames and clips, and JUnit removes them when
     * the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void installed() {
        // Runs before any screen is built, so values a previous test left in Global's statics
        // (durations, font, framerate) cannot leak into this one.
        Host.install();
    }

    private static Global global() {
        // The cast only succeeds when the application Robolectric builds from the manifest is
        // Global; the tests read its size, framerate and folder fields through it.
        return (Global) RuntimeEnvironment.getApplication();
    }

    @Test
    public void createMovieFromTitlePhotosAndAClip() throws Exception {
        // f1-f4, the clip's still, f6 and f7; f7 is not selected.
        File project = project(Arrays.asList("f1.jpg", "f2.jpg", "f3.jpg", "f4.jpg", "f5-clip.mp4.jpg", "f6.jpg", "f7.jpg"), 6);
        ActivityMain act = open(ActivityMain.class, project);
        // Trimming 500 to 2500 ms leaves 2 s of source; at 2x it plays for 1 s, which is the
        // middle section's duration checked below.
        VideoSelection clip = new VideoSelection(clip(3, true).getPath());
        clip.setTrim(500, 2500);
        clip.speed = "2x";
        // The map is keyed by the file name of the clip's still frame; saveVideos writes it out
        // before create is pressed.
        act.videos.put("f5-clip.mp4.jpg", clip);
        act.saveVideos();
        act.texts.put("f5-clip.mp4.jpg", "Hi there");
        act.saveText();

        // The click handler is called directly, so its View argument is null.
        act.onCreateVideoClick(null);
        Dialog dialog = act.dialogCreateVideo;
        ((EditText) dialog.findViewById(R.id.video_title)).setText("Hello");
        ((EditText) dialog.findViewById(R.id.video_subtitle)).setText("Ann");
        Spinner fonts = dialog.findViewById(R.id.spinnerFonts);
        // Sixteen fonts are offered, and the row for position 10 must render a preview image;
        // choosing it sets Anton.ttf.
        assertEquals(16, fonts.getCount());
        assertNotNull(((ImageView) fonts.getAdapter().getView(10, null, fonts).findViewById(R.id.font_image)).getDrawable());
        // The helper calls the selection listener itself, so Global.video_title_font is set before
        // the next assertion.
        select(fonts, 10);
        assertEquals("Anton.ttf", Global.video_title_font);
        // This flavour is pro (ActivityIAPBase gives it after the inventory query): 480p may be chosen.
        select((Spinner) dialog.findViewById(R.id.size_video), 1);
        // The stored size string keeps the width 1234, while the encoded file is probed as 640x480
        // further down.
        assertEquals("1234 x 480", global().sizeVideo);
        // 1/5 s a frame: 5 fps.
        ((SeekBar) dialog.findViewById(R.id.set_speed)).setProgress(50);
        // Seekbar progress 50 gives the framerate string "5", one frame every fifth of a second.
        assertEquals("5", global().framerate_video);
        dialog.findViewById(R.id.button_startCreateVideo).performClick();
        // Starting the encode dismisses the create dialog at once; the work continues in the
        // background.
        assertFalse(dialog.isShowing());

        // Returns only after the finished encode has started the audio screen, so every later
        // check sees completed output.
        Intent next = waitForNextScreen(act);
        assertEquals(ActivityAudioAndMusic.class.getName(), next.getComponent().getClassName());
        File movie = new File(project, "temp.mp4");
        assertEquals(Uri.fromFile(movie), next.getParcelableExtra("uri"));
        @SuppressWarnings("unchecked")
        ArrayList<VideoSection> sections = (ArrayList<VideoSection>) next.getSerializableExtra("sections");
        // Three sections at 5 fps: the first holds 12 title frames and 4 photos, 16 / 5 = 3.2 s;
        // the clip gives 1.0 s; f6 shown twice gives 2 / 5 = 0.4 s; together 4.6 s, matching the
        // probed duration.
        assertEquals(3, sections.size());
        // 12 title frames and 4 photos; the clip's 2 s at 2x; f6 twice (the first picture of a
        // section without title), f7 left out.
        assertEquals(3.2, sections.get(0).durationDouble, 0.05);
        assertEquals(1.0, sections.get(1).durationDouble, 0.1);
        assertEquals(0.4, sections.get(2).durationDouble, 0.05);

        List<String> info = probe(movie);
        assertTrue(info.toString(), info.contains("video 640x480"));
        // The clip was made with a sine tone, so the movie has to carry an audio stream.
        assertTrue(info.toString(), info.contains("audio"));
        assertEquals(4.6, duration(info), 0.2);
        // The title goes to title.txt in the project folder, and the subtitle goes to the
        // directed_by preference.
        assertEquals("Hello", new String(Files.readAllBytes(new File(project, "title.txt").toPath())));
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(act).getString("directed_by", null));
        assertTrue(new File(project, "sections.hashmap").isFile());
        // No images may be left behind in the selected-frames temp folder once the encode has
        // finished.
        assertEquals(0, global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage).length);
    }

    @Test
    public void gifOfFramesWithAFadeAndAClipStill() throws Exception {
        // Per the test's own count below, the caret-marked name of b is the frame that fades out.
        File project = project(Arrays.asList("a.jpg", "b^Fade out^.jpg", "c.jpg", "d-clip.mp4.jpg"), 4);
        ActivityMain act = open(ActivityMain.class, project);
        // This clip is 1 s long and has no sound; only its still appears in the GIF.
        act.videos.put("d-clip.mp4.jpg", new VideoSelection(clip(1, false).getPath()));
        act.saveVideos();

        act.onCreateVideoClick(null);
        Dialog dialog = act.dialogCreateVideo;
        CheckBox crop = dialog.findViewById(R.id.checkbox_square_crop);
        dialog.findViewById(R.id.checkbox_square_fit).performClick();
        crop.performClick();
        // The fit and crop boxes exclude each other: checking crop after fit clears fit.
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox_square_fit)).isChecked());
        // A fade holds the speed at 1 s a frame or slower.
        ((SeekBar) dialog.findViewById(R.id.set_speed)).setProgress(0);
        // Progress 0 maps to "1", one frame a second, the fastest a fade allows.
        assertEquals("1", global().framerate_video);
        dialog.findViewById(R.id.button_startCreateGIF).performClick();

        Intent next = waitForNextScreen(act);
        assertEquals(ActivityShareGif.class.getName(), next.getComponent().getClassName());
        File gif = new File(project, "temp.gif");
        assertEquals(Uri.fromFile(gif), next.getParcelableExtra("uri"));
        List<String> info = probe(gif);
        // The square crop gives a 360x360 GIF.
        assertTrue(info.toString(), info.contains("gif 360x360"));
        // a twice (no title), b, one frame fading out and one fading in, c, and the clip's still.
        assertTrue(info.toString(), info.contains("frames 7"));
        // The GIF path writes no MP4 file.
        assertFalse(new File(project, "temp.mp4").exists());
    }

    @Test
    public void previewDrawsIntoTheImageViewOnlyAndStopEndsAnEncode() throws Exception {
        File project = project(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d-clip.mp4.jpg"), 4);
        ActivityMain act = open(ActivityMain.class, project);
        act.onCreateVideoClick(null);
        Dialog dialog = act.dialogCreateVideo;
        ((SeekBar) dialog.findViewById(R.id.set_speed)).setProgress(50);
        // The preview shows the image view over the screen and hides the dialog while frames are
        // drawn.
        dialog.findViewById(R.id.button_startCreateNoAnimationPreview).performClick();
        assertEquals(View.VISIBLE, act.slideshow_preview.getVisibility());
        assertFalse(dialog.isShowing());
        // A one-element array lets the lambda record state across polls; a bitmap seen at any poll
        // counts, because the view is hidden again after the task ends.
        boolean[] drawn = {false};
        waitFor(() -> {
            drawn[0] |= act.slideshow_preview.getDrawable() instanceof BitmapDrawable;
            return act.taskCombineFramesToMovie.getStatus() == AsyncTask.Status.FINISHED;
        });
        // Runs what the finished task posted, so the visibility and dialog checks see the final
        // state.
        ShadowLooper.idleMainLooper();
        assertTrue(drawn[0]);
        assertEquals(View.GONE, act.slideshow_preview.getVisibility());
        // After a preview the dialog comes back; no next screen is started, no MP4 is written and
        // the temp folder is emptied.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(new File(project, "temp.mp4").exists());
        assertEquals(0, global().tempSelectedFolder.listFiles().length);

        // A clip slowed to a quarter takes long to encode; stop ends it.
        VideoSelection slow = new VideoSelection(clip(20, false).getPath());
        slow.speed = "0.25x";
        act.videos.put("d-clip.mp4.jpg", slow);
        act.saveVideos();
        dialog.findViewById(R.id.button_startCreateVideo).performClick();
        // This loop does not idle the looper; it only waits until the background task has created
        // ffmpegCombine and that object has started its process.
        long end = System.currentTimeMillis() + 120000;
        Process running = null;
        while (running == null) {
            assertTrue("no encode", System.currentTimeMillis() < end);
            if (act.ffmpegCombine != null) {
                running = act.ffmpegCombine.runningProcess;
            }
            Thread.sleep(1);
        }
        // The stop button hides the loading view immediately, before the task has finished.
        act.findViewById(R.id.loading_stop_tasks).performClick();
        assertEquals(View.GONE, act.loadingContainer.getVisibility());
        waitFor(() -> act.taskCombineFramesToMovie.getStatus() == AsyncTask.Status.FINISHED);
        ShadowLooper.idleMainLooper();
        // Stopping cancels the task, ends the ffmpeg process and starts no next screen.
        assertTrue(act.taskCombineFramesToMovie.isCancelled());
        assertFalse(running.isAlive());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(new File(project, "temp.mp4").exists());
        assertEquals(View.GONE, act.loadingContainer.getVisibility());
    }

    @Test
    public void slideshowEditorReordersAndEditsItsItems() throws Exception {
        File project = project(Arrays.asList("20260101_p1.jpg", "20260101_p2.jpg", "20260101_p3.jpg", "20260101_v4.mp4.jpg"), 4);
        VideoSelection clip = new VideoSelection(clip(3, false).getPath());
        ActivityMainSlideshow act = open(ActivityMainSlideshow.class, project);
        act.videos.put("20260101_v4.mp4.jpg", clip);
        act.saveVideos();
        // Fills the editor's grid and writes order.txt before any cell is touched.
        fillGridAsBestBitDoes(act);
        DynamicGridView grid = (DynamicGridView) act.gridview;
        assertEquals(4, grid.getChildCount());

        // Long press p1 and drag it onto the third cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        assertEquals(Arrays.asList("20260101_p2.jpg", "20260101_p3.jpg", "20260101_p1.jpg", "20260101_v4.mp4.jpg"), order(project));

        // Rotate p1 (now third): a left-turned copy takes its place.
        click(grid, 2);
        assertTrue(act.rotate_photo_button.isEnabled());
        assertFalse(act.trim_video_button.isEnabled());
        act.rotatePhoto(null);
        // Rotation replaces the file with a copy whose name ends in -left, so the 160x120 frame is
        // stored as 120x160.
        File rotated = new File(project, "20260101_p1-left.jpg");
        assertFalse(new File(project, "20260101_p1.jpg").exists());
        BitmapFactory.Options o = UtilsBellaLia.getImageProperties(rotated);
        assertEquals(120, o.outWidth);
        assertEquals(160, o.outHeight);

        // Duplicate it right after itself, and caption it (50 characters at most).
        act.duplicatePhoto(null);
        List<String> order = order(project);
        assertEquals(5, order.size());
        assertTrue(order.get(3), order.get(3).endsWith("-_p1-left.jpg"));
        act.setText(null);
        AlertDialog caption = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(caption).getView();
        // 61 characters are typed; the saved caption is cut to 50.
        input.setText("0123456789012345678901234567890123456789012345678901234567890");
        caption.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the caption save that the positive button posted finish before the file is read
        // back.
        ShadowLooper.idleMainLooper();
        assertEquals(50, ActivityMain.readText(global()).get("20260101_p1-left.jpg").length());

        // The clip: speed 2x, then trimmed with the range bar.
        click(grid, 4);
        assertTrue(act.trim_video_button.isEnabled());
        assertFalse(act.rotate_photo_button.isEnabled());
        act.changeVideoSpeed(null);
        Dialog speed = ShadowDialog.getLatestDialog();
        ((SeekBar) speed.findViewById(R.id.set_speed)).setProgress(3);
        speed.findViewById(R.id.button_set_speed).performClick();
        assertEquals("2x", ActivityMain.readVideos(global()).get("20260101_v4.mp4.jpg").speed);

        act.trimVideo(null);
        assertEquals(View.VISIBLE, act.trimvideoContainer.getVisibility());
        assertEquals(Uri.fromFile(new File(clip.path)).toString(), shadowOf(act.videoview).getVideoURIString());
        // The 3000 ms duration is set before the prepared callback, which then gives the range bar
        // its span; trimEnd reads 3000 afterwards.
        shadowOf(act.videoview).setDuration(3000);
        shadowOf(act.videoview).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Advancing the looper 50 ms lets layout run, so the bar has a width to touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RangeSeekBar<Integer> bar = act.trimVideoSeekBar;
        assertTrue(bar.getWidth() > 0);
        float y = bar.getHeight() / 2f;
        // Value 0 is taken to sit 12 dp inside the left padding, and span to be the width between
        // both ends, with the same inset on the right.
        float left = bar.getPaddingLeft() + 12 * act.getResources().getDisplayMetrics().density;
        float span = bar.getWidth() - bar.getPaddingRight() - 2 * (left - bar.getPaddingLeft()) - bar.getPaddingLeft();
        touch(bar, MotionEvent.ACTION_DOWN, left, y);
        // Dragging the left thumb a third of the span gives 3000 / 3 = 1000 ms, within 30 ms,
        // shown as "0:01.0".
        touch(bar, MotionEvent.ACTION_MOVE, left + span / 3, y);
        touch(bar, MotionEvent.ACTION_UP, left + span / 3, y);
        assertEquals(1000, act.trimStart, 30);
        assertEquals(3000, act.trimEnd);
        assertEquals("0:01.0", act.trimvideo_start_text.getText().toString());
        // Done hides the trim view and saves the new start along with the untouched 3000 ms end.
        act.trimvideodone(null);
        assertEquals(View.GONE, act.trimvideoContainer.getVisibility());
        VideoSelection saved = ActivityMain.readVideos(global()).get("20260101_v4.mp4.jpg");
        assertEquals(act.trimStart, saved.trimStart);
        assertEquals(3000, saved.trimEnd);

        // Reopened, the saved trim puts the playback marker (red, longer than the thumbs) at its start.
        act.trimVideo(null);
        shadowOf(act.videoview).getOnPreparedListener().onPrepared(new MediaPlayer());
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        int marker = 0;
        // Scans the row 11 px above the centre for the first red pixel and stops at the last
        // column if none is found.
        while (marker < drawn.getWidth() - 1 && drawn.getPixel(marker, (int) y - 11) != Color.RED) {
            marker++;
        }
        // The marker is expected at left + span × trimStart / 3000; for about 1000 ms that is a
        // third of the way along.
        assertEquals(left + span * saved.trimStart / 3000, marker, 2);
        act.trimvideodone(null);

        // Delete p2 (first).
        click(grid, 0);
        act.deletePhoto(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(project, "20260101_p2.jpg").exists());
        assertEquals(4, order(project).size());
        assertFalse(order(project).contains("20260101_p2.jpg"));
    }

    @Test
    public void slideshowExportsNeedTheirPurchasesButPreviewsDoNot() throws Exception {
        File project = project(Arrays.asList("20260101_p1.jpg", "20260101_p2.jpg"), 2);
        ActivityMainSlideshow act = open(ActivityMainSlideshow.class, project);
        fillGridAsBestBitDoes(act);
        // Billing answers unpaid; only this flavour's own rule (edu) made the user pro.
        global().hasPro = false;
        act.onCreateVideoClick(null);
        Dialog dialog = act.dialogCreateVideo;
        // This screen shows the slideshow buttons and hides the GIF button.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.slideshow_buttons).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_startCreateGIF).getVisibility());

        // The *2 variants and swingy need pro; the upgrade dialog opens instead.
        for (int id : new int[] {R.id.button_startCreateSlideshowZoomy2, R.id.button_startCreateSlideshowSwingy}) {
            dialog.findViewById(id).performClick();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_draw_on_photos_container));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // shaky, shiny, darky, random need the style pack.
        for (int id : new int[] {R.id.button_startCreateSlideshowShaky, R.id.button_startCreateSlideshowRandom}) {
            dialog.findViewById(id).performClick();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(act.getString(R.string.dialog_purchase_bestbit_style2_title), shadowOf(offer).getTitle().toString());
            offer.dismiss();
        }
        // None of the locked clicks may have created an encode task.
        assertNull(act.taskCombineFramesToMovie);

        // Previews are never gated.
        dialog.findViewById(R.id.button_startCreateSlideshowShakyPreview).performClick();
        assertNotNull(act.taskCombineFramesToMovie);
        assertEquals(Global.SlideShowAnimation.shaky, act.taskCombineFramesToMovie.animation);
        assertTrue(global().usingAnimationInSlideshow);
        assertEquals(View.VISIBLE, act.slideshow_preview.getVisibility());
        act.findViewById(R.id.slideshow_preview_stop).performClick();
        waitFor(() -> act.taskCombineFramesToMovie.getStatus() == AsyncTask.Status.FINISHED);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, act.slideshow_preview.getVisibility());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void slideshowCancelAndBackLeaveTheClipsAsTheyWere() throws Exception {
        File project = project(Arrays.asList("20260101_v1.mp4.jpg", "20260101_v2.mp4.jpg"), 2);
        // Built through a controller so the test can pause and resume the screen later.
        ActivityController<ActivityMainSlideshow> screen = Robolectric.buildActivity(ActivityMainSlideshow.class,
                new Intent().putExtra("previous_project_uri", Uri.fromFile(project))).setup();
        ActivityMainSlideshow act = screen.get();
        waitFor(() -> act.imageSelecteds != null);
        File clip = clip(3, false);
        VideoSelection first = new VideoSelection(clip.getPath());
        // Only the first clip is trimmed; the second is saved with no trim at all.
        first.setTrim(500, 2500);
        act.videos.put("20260101_v1.mp4.jpg", first);
        act.videos.put("20260101_v2.mp4.jpg", new VideoSelection(clip.getPath()));
        act.saveVideos();
        fillGridAsBestBitDoes(act);

        click(act.gridview, 0);
        act.changeVideoSpeed(null);
        Dialog speed = ShadowDialog.getLatestDialog();
        ((SeekBar) speed.findViewById(R.id.set_speed)).setProgress(3);
        // Cancel discards the speed chosen on the seekbar, so the clip's speed stays null.
        speed.findViewById(R.id.button_set_speed_cancel).performClick();
        assertNull(act.videos.get("20260101_v1.mp4.jpg").speed);

        // The first clip's trim view, left with back; then the second clip is chosen and the screen left and resumed.
        act.trimVideo(null);
        shadowOf(act.videoview).setDuration(3000);
        shadowOf(act.videoview).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Back leaves the first clip's trim view; after the second clip is chosen and the screen
        // paused and resumed, its saved trimStart must still be the untrimmed -1.
        act.onBackPressed();
        click(act.gridview, 1);
        screen.pause().resume();
        assertEquals(-1, ActivityMain.readVideos(global()).get("20260101_v2.mp4.jpg").trimStart);
    }

    @Test
    public void skippingTheAudioOfAMissingMovieEndsInTheFailureMessage() throws Exception {
        // The project folder exists but holds no temp.mp4 for the audio screen to work on.
        File project = new File(global().tempFolder, "20260101_000000_000-abcdef[160 x 120][2]");
        assertTrue(project.mkdirs());
        // Stores the remove choice under the ending-logo preference, keyed by string resources.
        PreferenceManager.getDefaultSharedPreferences(global()).edit()
                .putString(global().getString(R.string.ending_logo_title), global().getString(R.string.ending_logo_remove)).commit();
        ActivityAudioAndMusic screen = Host.start(ActivityAudioAndMusic.class,
                new Intent().putExtra("uri", Uri.fromFile(new File(project, "temp.mp4"))));
        screen.onSkipAudioClick(null);
        String failed = screen.getString(R.string.combine_audio_fail);
        // Waits for whichever comes first, the failure toast or a started screen; the next line
        // then requires that no screen was started.
        waitFor(() -> ShadowToast.showedCustomToast(failed, R.id.text) || shadowOf(screen).peekNextStartedActivity() != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ---------- project and media

    /** A project folder with test-pattern frames under the given names; the first `selected` are selected. */
    private File project(List<String> names, int selected) throws Exception {
        // testsrc at 1 fps for N seconds writes exactly N frames, 1.jpg to N.jpg, which are
        // renamed in order to the given names.
        File frames = temp.newFolder();
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=" + names.size() + ":size=160x120:rate=1",
                new File(frames, "%d.jpg").getPath());
        File project = new File(global().tempFolder, "20260101_000000_000-abcdef[1234 x 360][2]");
        assertTrue(project.mkdirs());
        // select.txt lists the first `selected` names, one per line.
        PrintWriter select = new PrintWriter(new File(project, "select.txt"));
        for (int i = 0; i < names.size(); i++) {
            assertTrue(new File(frames, (i + 1) + ".jpg").renameTo(new File(project, names.get(i))));
            if (i < selected) {
                select.println(names.get(i));
            }
        }
        select.close();
        return project;
    }

    private File clip(int seconds, boolean sound) throws Exception {
        File clip = temp.newFile("clip" + seconds + ".mp4");
        // A 10 fps test pattern; with sound, a sine tone is added as a second input, giving an
        // audio stream.
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=10"));
        if (sound) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds));
        }
        args.addAll(Arrays.asList("-pix_fmt", "yuv420p", clip.getPath()));
        ffmpeg(args.toArray(new String[0]));
        return clip;
    }

    /** Opens the project the way the project list does, and waits for its frames. */
    private static <T extends ActivityMain> T open(Class<T> screen, File project) throws Exception {
        T act = Host.start(screen, new Intent().putExtra("previous_project_uri", Uri.fromFile(project)));
        // imageSelecteds turns non-null once the screen has loaded its frames, and each test
        // relies on that.
        waitFor(() -> act.imageSelecteds != null);
        return act;
    }

    /** What TaskExtractFrames does for the slideshow editor under the BestBit flavour (this build is edu). */
    private static void fillGridAsBestBitDoes(ActivityMainSlideshow act) {
        ((ActivityMainSlideshow.ImageGridDynamicAdapter) act.adapterGrid).add(act.imageFiles);
        // The adapter is filled first, so the order saved from the grid and the select-all both
        // cover every frame.
        act.saveOrderFromDynamicGrid();
        act.selectAllAndSave();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> order(File project) throws Exception {
        return Files.readAllLines(new File(project, "order.txt").toPath());
    }

    private static void select(Spinner spinner, int position) {
        // The helper also calls the listener directly, passing the position as id, so the
        // selection takes effect synchronously.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static void click(GridView grid, int position) {
        // getChildAt counts only visible children, so the first visible position is subtracted to
        // find the cell.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
    }

    private static void touch(View view, int action, View at) {
        // Touches the centre of a child, using its getLeft and getTop, which are in the parent
        // view's coordinates.
        touch(view, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the event is recycled after it has been
        // delivered.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    private static Intent waitForNextScreen(ActivityMain act) throws Exception {
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        // Peeking first leaves the intent in place until the wait ends; getting it then takes it
        // off the queue.
        return shadowOf(act).getNextStartedActivity();
    }

    /** Runs the main looper until done, for two minutes at most (ffmpeg runs for real). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper, so results posted by background tasks run between
        // checks; it fails after 120 s.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static void ffmpeg(String... args) throws Exception {
        // -nostdin keeps ffmpeg from reading the terminal, -v error keeps output quiet and -y
        // overwrites existing files; a nonzero exit fails the test.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** "video WxH", "gif WxH", "audio", "frames N" (GIF) and "duration S" of a file, by ffprobe. */
    private static List<String> probe(File f) throws Exception {
        // Compact output with nk=1:p=0 prints bare pipe-separated values: codec name, type, width,
        // height and frame count per stream, and a line with only the duration for the format.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,codec_name,width,height,nb_read_frames:format=duration", "-of", "compact=nk=1:p=0", f.getPath())
                .redirectErrorStream(true).start();
        List<String> info = new ArrayList<>();
        for (String line : new String(p.getInputStream().readAllBytes()).split("\n")) {
            String[] v = line.trim().split("\\|");
            // The first field is the codec name, so a video stream coded as gif is reported as
            // "gif WxH".
            if (v.length >= 5 && v[1].equals("video")) {
                info.add((v[0].equals("gif") ? "gif " : "video ") + v[2] + "x" + v[3]);
                info.add("frames " + v[4]);
            } else if (v.length >= 2 && v[1].equals("audio")) {
                info.add("audio");
            } else if (v.length == 1 && !v[0].isEmpty()) {
                info.add("duration " + v[0]);
            }
        }
        // The exit code is checked only after stdout has been read to the end, so a full pipe
        // cannot block ffprobe.
        assertEquals(0, p.waitFor());
        return info;
    }

    private static double duration(List<String> info) {
        for (String s : info) {
            if (s.startsWith("duration ")) {
                return Double.parseDouble(s.substring(9));
            }
        }
        // With no duration line the result is -1, which fails any duration assertion.
        return -1;
    }
}
