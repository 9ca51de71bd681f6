/*
 * Robolectric tests that drive the frame editor activity from end to end on real JPEG frames and
 * videos made by an ffmpeg binary on the PATH. Each test builds its input with ffmpeg, either a
 * video or a project folder of frames. It then opens ActivityMain with a "uri" extra through
 * Host.start, or with a "previous_project_uri" extra through the controller. AsyncTask work runs
 * on one shared single-thread executor, and drain waits for it and for the main-looper work it
 * posts. The tests act through grid clicks, the long-press action dialog and other dialogs, then
 * check imageFiles, imageSelecteds and numSelected against order.txt and select.txt on disk. Pro
 * and purchase flags on the Global application object are set per test to switch between the
 * upgrade and normal paths.
 */
package tv.bellalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import tv.bellalia.model.VideoSelection;

/** The frame editor (ActivityMain): extraction, selection, one-frame actions, preview, add photos; and the demo converter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameEditorTest {
    /**
     * Gives each test its own folder for the input video, ffmpeg.log and picked photos, and JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * With one thread, tasks run in the order they were submitted, so waiting on an empty task
     * submitted last proves every earlier task has finished; drain relies on this.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Before
    public void installed() {
        Host.install();
        // Sends AsyncTask background work to the executor above, so the test decides when to wait
        // for it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void stopTasks() {
        // Interrupts any task still running, such as a stuck extraction, so it cannot outlive the
        // test or touch the next test's files.
        tasks.shutdownNow();
    }

    private static Global global() {
        // The Robolectric application here is Global; the helpers read its tempFolder, and the
        // tests flip its pro flags.
        return (Global) RuntimeEnvironment.getApplication();
    }

    /** Runs ffmpeg on a test pattern of 160x120 at 5 fps. */
    private void ffmpeg(double seconds, String out) throws Exception {
        // -nostdin stops ffmpeg from reading the console, -y overwrites an existing output, and
        // lavfi testsrc generates a pattern instead of reading input. yuvj420p gives full-range
        // pixels that JPEG output accepts. Output goes to a log file, so a full pipe cannot block
        // the process.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=160x120:rate=5", "-pix_fmt", "yuvj420p", out)
                .redirectErrorStream(true).redirectOutput(new File(temp.getRoot(), "ffmpeg.log")).start();
        // waitFor returns false on timeout, which fails the test instead of hanging it; a zero
        // exit code means ffmpeg wrote the output.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    private File video(double seconds) throws Exception {
        // Always the same name, so a test makes at most one video.
        File f = new File(temp.getRoot(), "in.mp4");
        ffmpeg(seconds, f.getAbsolutePath());
        return f;
    }

    /** A project folder with frames f001.jpg.. (5 a second). */
    private File project(int frames) throws Exception {
        // The name is built inside the app's tempFolder with its bracketed suffixes. mkdirs
        // returns false if the folder already exists, so leftovers from another run fail here.
        File folder = new File(global().tempFolder, "20260101_000000_000-abcdef[1234 x 360][2]");
        assertTrue(folder.mkdirs());
        // Duration frames / 5 at 5 fps gives exactly that many images. For example, project(4)
        // runs 0.8 s and writes f001.jpg to f004.jpg, because ffmpeg's %03d numbering starts at 1.
        ffmpeg(frames / 5.0, new File(folder, "f%03d.jpg").getAbsolutePath());
        return folder;
    }

    /** Waits for the AsyncTasks started so far (they run one after another on our executor), then for what they posted. */
    private void drain() throws Exception {
        // The empty task queues behind every AsyncTask started so far; get blocks for up to 60 s
        // until it runs, and idling the main looper then delivers onPostExecute and other posted
        // work.
        tasks.submit(() -> { }).get(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<ActivityMain> controller;

    private ActivityMain open(File folder) throws Exception {
        // setup runs create, start and resume. The field keeps the controller so a test can pause
        // the activity later.
        controller = Robolectric.buildActivity(ActivityMain.class,
                new Intent().putExtra("previous_project_uri", Uri.fromFile(folder))).setup();
        // Opening a project loads its frames in the background, so the grid is empty until this
        // returns.
        drain();
        return controller.get();
    }

    private static List<String> lines(File folder, String name) throws Exception {
        // order.txt and select.txt hold one frame file name per line.
        return Files.readAllLines(new File(folder, name).toPath());
    }

    private static List<String> names(ActivityMain activity) {
        List<String> names = new ArrayList<>();
        // Names come out in grid order, which the tests compare with order.txt.
        for (File f : activity.imageFiles) {
            names.add(f.getName());
        }
        return names;
    }

    private static Dialog dialogWith(int id) {
        Dialog found = null;
        // Checks every dialog shown in the test and keeps the last one still showing that contains
        // the view; the assert fails if none does.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                found = d;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Long-presses frame position and clicks the single-frame action with that string as tag. */
    private static void action(ActivityMain activity, int position, int tag) {
        // Calls the listener directly with a null view and uses the position as the id too.
        activity.gridview.getOnItemLongClickListener().onItemLongClick(activity.gridview, null, position, position);
        // The action buttons are found by a tag equal to the text of the string resource.
        View button = ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag(activity.getString(tag));
        // Fails early when an action is disabled, for example paste with nothing cut.
        assertTrue(button.isEnabled());
        button.performClick();
        // Runs whatever the click posted before the test looks at the result.
        ShadowLooper.idleMainLooper();
    }

    private static boolean upgradeShown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The upgrade dialog is recognised by its purchase button, and only the latest dialog is
        // checked.
        return latest.isShowing() && latest.findViewById(R.id.purchase_pro_button) != null;
    }

    @Test
    public void extractsAVideoIntoANewProject() throws Exception {
        File in = video(2);
        ActivityMain activity = Host.start(ActivityMain.class, new Intent().putExtra("uri", Uri.fromFile(in)));
        Dialog dialog = dialogWith(R.id.button_startExtraction);
        Spinner size = dialog.findViewById(R.id.size);
        // a [Pro] size needs pro: the spinner goes back to 360p
        activity.Global().hasPro = false;
        // A spinner selection reaches its listener only after the looper idles.
        size.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue(upgradeShown());
        assertEquals(0, size.getSelectedItemPosition());
        ShadowDialog.getLatestDialog().dismiss();
        // edu includes pro
        activity.Global().hasPro = true;
        size.setSelection(1);
        ShadowLooper.idleMainLooper();
        ((SeekBar) dialog.findViewById(R.id.extract_speed)).setProgress(15);
        assertTrue(((TextView) dialog.findViewById(R.id.set_extract_speed_text)).getText().toString().endsWith(" 1 / sec"));
        dialog.findViewById(R.id.button_startExtraction).performClick();
        drain();

        File folder = activity.Global().tempProjectFolder;
        // Eight, six and three digits, six word characters, then the "Video" suffix with the 480
        // size and the rate.
        assertTrue(folder.getName().matches("\\d{8}_\\d{6}_\\d{3}-\\w{6}-Video\\[1234 x 480\\]\\[1\\]"));
        assertTrue(new File(folder, ".nomedia").exists());
        // 2 s at 1 frame a second, fitted into the 480p height
        assertEquals(2, activity.imageFiles.size());
        assertTrue(activity.imageFiles.get(1).getName().matches("\\d{8}_\\d{6}_\\d{3}-000002\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(activity.imageFiles.get(0).getAbsolutePath(), o);
        // The 160x120 pattern is 4:3, so fitting it to a height of 480 gives 640x480.
        assertEquals(640, o.outWidth);
        assertEquals(480, o.outHeight);
        assertEquals(names(activity), lines(folder, "order.txt"));
        // select.txt is written but empty, because nothing is selected after extraction.
        assertEquals(0, lines(folder, "select.txt").size());
        assertEquals(2, activity.gridview.getCount());
        assertEquals(View.GONE, activity.loadingContainer.getVisibility());
        String progress = activity.loadingText.getText().toString();
        // The loading text keeps the last progress message after the container is hidden.
        assertTrue(progress, progress.startsWith(activity.getString(R.string.progress_text_extract_frames) + " "));
        assertTrue(progress, progress.endsWith("%"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_frame_hint).getVisibility());
    }

    @Test
    public void aVideoFfmpegCannotReadGivesNoFrames() throws Exception {
        File broken = temp.newFile("broken.mp4");
        Files.write(broken.toPath(), "not a video".getBytes("UTF-8"));
        ActivityMain activity = Host.start(ActivityMain.class, new Intent().putExtra("uri", Uri.fromFile(broken)));
        dialogWith(R.id.button_startExtraction).findViewById(R.id.button_startExtraction).performClick();
        drain();
        assertNull(activity.imageSelecteds);
        assertEquals(0, activity.gridview.getCount());
        assertEquals(View.GONE, activity.loadingContainer.getVisibility());
        // Only .nomedia remains, so no frames were written, and runningProcess is cleared after
        // the failed run.
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(activity.Global().tempProjectFolder.list()));
        assertNull(activity.ffmpegExtract.runningProcess);
    }

    @Test
    public void reopensAProjectWithItsOrderSelectionTextsAndVideos() throws Exception {
        File folder = project(4);
        // order.txt overrides the file-name order.
        Files.write(new File(folder, "order.txt").toPath(), Arrays.asList("f004.jpg", "f002.jpg", "f003.jpg", "f001.jpg"));
        // gone.jpg matches no frame, and the assertions show it is ignored: f002 and f001 become
        // positions 1 and 3 in the saved order, so numSelected is 2.
        Files.write(new File(folder, "select.txt").toPath(), Arrays.asList("f002.jpg", "f001.jpg", "gone.jpg"));
        HashMap<String, String> texts = new HashMap<>();
        texts.put("f002.jpg", "Hello");
        HashMap<String, VideoSelection> videos = new HashMap<>();
        videos.put("f003.jpg", new VideoSelection("/clips/a.mp4"));
        // Both maps are written with Java serialization under the file names the activity reads.
        for (Object[] map : new Object[][] {{"texts.hashmap", texts}, {"videos.hashmap", videos}}) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, (String) map[0])))) {
                out.writeObject(map[1]);
            }
        }

        ActivityMain activity = open(folder);
        assertEquals(folder, activity.Global().tempProjectFolder);
        assertEquals(Arrays.asList("f004.jpg", "f002.jpg", "f003.jpg", "f001.jpg"), names(activity));
        assertEquals(Arrays.asList(false, true, false, true), activity.imageSelecteds);
        assertEquals(2, activity.numSelected);
        assertEquals("Hello", activity.texts.get("f002.jpg"));
        assertEquals("/clips/a.mp4", activity.videos.get("f003.jpg").path);
        // Child index equals position here because all frames fit in the laid-out grid.
        assertEquals(View.VISIBLE, activity.gridview.getChildAt(1).findViewById(R.id.selected_mask).getVisibility());
        assertEquals(View.GONE, activity.gridview.getChildAt(2).findViewById(R.id.selected_mask).getVisibility());
        // The pager shows only the selected frames, so its count is 2.
        assertEquals(2, activity.adapterPager.getCount());
    }

    @Test
    public void tapAndTheSelectDialogChooseFramesAndSelectTxtFollows() throws Exception {
        File folder = project(7);
        ActivityMain activity = open(folder);
        assertEquals(0, activity.numSelected);
        View third = activity.gridview.getChildAt(2);
        // A tap toggles selection, so tapping the same frame twice returns the count to 0.
        activity.gridview.performItemClick(third, 2, 2);
        assertEquals(View.VISIBLE, third.findViewById(R.id.selected_mask).getVisibility());
        assertEquals(1, activity.numSelected);
        assertEquals(View.GONE, activity.findViewById(R.id.select_frame_hint).getVisibility());
        activity.gridview.performItemClick(third, 2, 2);
        assertEquals(0, activity.numSelected);

        // Rows match the tags "1", "2", "3" and "0": all frames, every second, every third and
        // none. With 7 frames, every third selects positions 0, 3 and 6.
        boolean[][] expected = {{true, true, true, true, true, true, true}, {true, false, true, false, true, false, true},
                {true, false, false, true, false, false, true}, {false, false, false, false, false, false, false}};
        String[] tags = {"1", "2", "3", "0"};
        for (int t = 0; t < tags.length; t++) {
            activity.showDialogSelectFrames(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Choosing an option also closes the dialog.
            dialog.getWindow().getDecorView().findViewWithTag(tags[t]).performClick();
            assertFalse(dialog.isShowing());
            int count = 0;
            for (int i = 0; i < 7; i++) {
                assertEquals(expected[t][i], activity.imageSelecteds.get(i));
                count += expected[t][i] ? 1 : 0;
            }
            assertEquals(count, activity.numSelected);
        }

        activity.showDialogSelectFrames(null);
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("3").performClick();
        // select.txt is read only after the pause, because the test expects the selection to be
        // saved by then.
        controller.pause();
        assertEquals(Arrays.asList("f001.jpg", "f004.jpg", "f007.jpg"), lines(folder, "select.txt"));
    }

    @Test
    public void oneFrameActionsEditTheFramesAndTheirFiles() throws Exception {
        File folder = project(4);
        // All four frames start selected.
        Files.write(new File(folder, "select.txt").toPath(), Arrays.asList("f001.jpg", "f002.jpg", "f003.jpg", "f004.jpg"));
        ActivityMain activity = open(folder);
        assertEquals(4, activity.numSelected);

        action(activity, 0, R.string.delete_image);
        assertFalse(new File(folder, "f001.jpg").exists());
        assertEquals(Arrays.asList("f002.jpg", "f003.jpg", "f004.jpg"), lines(folder, "order.txt"));
        assertEquals(3, activity.numSelected);
        assertEquals(3, activity.adapterPager.getCount());

        action(activity, 0, R.string.duplicate_image);
        // The copy is inserted right after its source, at position 1, and named with the source
        // stem, a dash and six word characters.
        String copy = activity.imageFiles.get(1).getName();
        assertTrue(copy, copy.matches("f002-\\w{6}\\.jpg"));
        assertArrayEquals(Files.readAllBytes(new File(folder, "f002.jpg").toPath()),
                Files.readAllBytes(new File(folder, copy).toPath()));
        // The copy is not selected, so index 1 is false while the other frames keep their state.
        assertEquals(Arrays.asList(true, false, true, true), activity.imageSelecteds);
        assertEquals(Arrays.asList("f002.jpg", "f003.jpg", "f004.jpg"), lines(folder, "select.txt"));

        // nothing cut yet: paste is off
        activity.gridview.getOnItemLongClickListener().onItemLongClick(activity.gridview, null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.findViewById(R.id.paste_before).isEnabled());
        dialog.dismiss();

        // Cutting f004 at position 3 and pasting before position 0 moves it to the front.
        action(activity, 3, R.string.cut_image);
        action(activity, 0, R.string.paste_before);
        assertEquals(Arrays.asList("f004.jpg", "f002.jpg", copy, "f003.jpg"), names(activity));
        assertEquals(names(activity), lines(folder, "order.txt"));
        // The cut frame stays in the grid until pasted: position 3 still names f003, and f004
        // lands after it.
        action(activity, 0, R.string.cut_image);
        action(activity, 3, R.string.paste_after);
        assertEquals(Arrays.asList("f002.jpg", copy, "f003.jpg", "f004.jpg"), names(activity));
        assertEquals(Arrays.asList(true, false, true, true), activity.imageSelecteds);

        // Set to 0 so the test can see that adding a transition raises it to the transition
        // minimum.
        activity.speedCurrent = 0;
        action(activity, 2, R.string.fade_out);
        // The transition is stored in the file name between carets, and the file is renamed on
        // disk.
        assertEquals("f003^Fade out^.jpg", activity.imageFiles.get(2).getName());
        assertTrue(activity.imageFiles.get(2).exists());
        // the renamed frame is saved under its new name, so a reopened project still has it
        assertEquals(names(activity), lines(folder, "order.txt"));
        assertTrue(lines(folder, "select.txt").contains("f003^Fade out^.jpg"));
        assertEquals(View.VISIBLE, activity.gridview.getChildAt(2).findViewById(R.id.frame_transition).getVisibility());
        assertEquals(UtilsBellaLia.getFrameTransitionMinProgress(), activity.speedCurrent);
        // Clearing the transition renames the file back to its plain name.
        action(activity, 2, R.string.clear_transition);
        assertEquals("f003.jpg", activity.imageFiles.get(2).getName());
        assertTrue(new File(folder, "f003.jpg").exists());
        assertEquals(names(activity), lines(folder, "order.txt"));

        // Each rotation writes a new file and deletes the old one. The 160x120 frame turned left
        // is 120 wide, and turning it right afterwards brings it back to 160.
        for (int tag : new int[] {R.string.rotate_left, R.string.rotate_right}) {
            File before = activity.imageFiles.get(3);
            action(activity, 3, tag);
            File rotated = activity.imageFiles.get(3);
            assertFalse(before.exists());
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(rotated.getAbsolutePath(), o);
            assertEquals(tag == R.string.rotate_left ? 120 : 160, o.outWidth);
            assertEquals(names(activity), lines(folder, "order.txt"));
        }
        // Still four images: the rotations and renames left no stray files.
        assertEquals(4, folder.listFiles(UtilsBellaLia.filterImage).length);

        // The frame is copied under DCIM into a folder named after the app, and the media scanner
        // shadow records the copied path.
        action(activity, 0, R.string.save_image_to_gallery);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                activity.getString(R.string.app_name) + "/f002.jpg");
        assertTrue(saved.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void paintNeedsThePurchaseAndItsResultGoesNextToTheFrame() throws Exception {
        File folder = project(2);
        ActivityMain activity = open(folder);
        // With both flags off, painting must show the upgrade dialog instead of opening the
        // painter.
        activity.Global().hasPro = false;
        activity.Global().hasDrawOnPhotos = false;
        action(activity, 0, R.string.paint_image);
        assertTrue(upgradeShown());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.Global().hasDrawOnPhotos = true;
        action(activity, 0, R.string.paint_image);
        Intent paint = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPaint.class.getName(), paint.getComponent().getClassName());
        assertEquals(new File(folder, "f001.jpg").getAbsolutePath(), paint.getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        // The painter is started for a result with request code 360.
        assertEquals(360, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Stands in for the painter's output; the result adds this file right after f001 in the
        // order.
        File painted = new File(folder, "f001-painted.jpg");
        Files.copy(new File(folder, "f001.jpg").toPath(), painted.toPath());
        shadowOf(activity).receiveResult(paint, Activity.RESULT_OK,
                new Intent().putExtra("MARK_INTENT_PAINT_PHOTO", painted.getAbsolutePath()));
        assertEquals(Arrays.asList("f001.jpg", "f001-painted.jpg", "f002.jpg"), lines(folder, "order.txt"));
        assertEquals(3, activity.gridview.getCount());
    }

    @Test
    public void speedSetsTheFrameRateAndThePreviewPlaysAtIt() throws Exception {
        File folder = project(3);
        Files.write(new File(folder, "select.txt").toPath(), Arrays.asList("f001.jpg", "f002.jpg", "f003.jpg"));
        ActivityMain activity = open(folder);

        activity.onSpeedClick(null);
        Dialog speed = dialogWith(R.id.set_speed);
        ((SeekBar) speed.findViewById(R.id.set_speed)).setProgress(50);
        assertEquals("5", activity.Global().framerate_video);
        assertEquals(2, activity.Global().animation_len);
        assertTrue(((TextView) speed.findViewById(R.id.set_speed_text)).getText().toString().endsWith("1/5 sec"));
        speed.findViewById(R.id.button_set_speed).performClick();
        assertFalse(speed.isShowing());

        // The preview starts at item 0 and advances every 200 ms; after the last of the three
        // frames it wraps to 0 and stops.
        activity.onPreviewClick(null);
        assertEquals(0, activity.pager.getCurrentItem());
        assertTrue(activity.isPreviewing);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(1, activity.pager.getCurrentItem());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals("3/3", pageShown(activity));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, activity.pager.getCurrentItem());
        assertFalse(activity.isPreviewing);

        // A second click pauses at item 1, and 1000 ms later the preview has not moved; reset goes
        // back to item 0.
        activity.onPreviewClick(null);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        activity.onPreviewClick(null);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, activity.pager.getCurrentItem());
        activity.onPreviewResetClick(null);
        assertEquals(0, activity.pager.getCurrentItem());
    }

    private static String pageShown(ActivityMain activity) {
        // The pager keeps several pages as children, so the shown one is found by its "n/" number
        // for the current item.
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            TextView number = activity.pager.getChildAt(i).findViewById(R.id.pager_number);
            if (number.getText().toString().startsWith((activity.pager.getCurrentItem() + 1) + "/")) {
                return number.getText().toString();
            }
        }
        return null;
    }

    private static void answer(int button) {
        // The latest dialog must be an AlertDialog; its button is chosen by a DialogInterface
        // constant.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reverseAndRemoveFrames() throws Exception {
        File folder = project(4);
        Files.write(new File(folder, "select.txt").toPath(), Arrays.asList("f001.jpg", "f002.jpg"));
        ActivityMain activity = open(folder);

        // Reversing rewrites order.txt, and select.txt follows the new order.
        activity.onRerverseFramesClick(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("f004.jpg", "f003.jpg", "f002.jpg", "f001.jpg"), lines(folder, "order.txt"));
        assertEquals(Arrays.asList("f002.jpg", "f001.jpg"), lines(folder, "select.txt"));

        activity.onRemoveFramesClick(null);
        // The neutral answer removes the selected frames, deleting f002 and f001 and leaving f004
        // and f003.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("f004.jpg", "f003.jpg"), lines(folder, "order.txt"));
        assertFalse(new File(folder, "f001.jpg").exists());
        assertEquals(0, activity.numSelected);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_frame_hint).getVisibility());

        // nothing selected: removing the unselected frames removes the project
        activity.onRemoveFramesClick(null);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The whole project folder is deleted and the activity finishes.
        assertFalse(folder.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCutFrameIsPastedAfterFramesBeforeItWereRemoved() throws Exception {
        File folder = project(4);
        Files.write(new File(folder, "select.txt").toPath(), Arrays.asList("f001.jpg", "f002.jpg"));
        ActivityMain activity = open(folder);
        // f004 is cut at position 3, then the two frames before it are removed, so positions shift
        // before the paste.
        action(activity, 3, R.string.cut_image);
        activity.onRemoveFramesClick(null);
        answer(DialogInterface.BUTTON_NEUTRAL);
        action(activity, 0, R.string.paste_before);
        // Only the cut frame moves, so f004 ends up first even though its old position no longer
        // exists.
        assertEquals(Arrays.asList("f004.jpg", "f003.jpg"), lines(folder, "order.txt"));
    }

    @Test
    public void addPhotosCopiesPickedPhotosAndAppendsTimeLapseFrames() throws Exception {
        File folder = project(2);
        Files.write(new File(folder, "select.txt").toPath(), Arrays.asList("f001.jpg"));
        ActivityMain activity = open(folder);
        File picked = new File(temp.getRoot(), "holiday.png");
        ffmpeg(0.2, picked.getAbsolutePath());

        activity.Global().hasPro = false;
        activity.showDialogAddPhotos(null);
        dialogWith(R.id.add_local_photos).findViewById(R.id.add_local_photos).performClick();
        assertTrue(upgradeShown());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.Global().hasPro = true;
        activity.showDialogAddPhotos(null);
        dialogWith(R.id.add_local_photos).findViewById(R.id.add_local_photos).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySelectPhotos.class.getName(), select.getComponent().getClassName());
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("social-image",
                new ArrayList<>(Arrays.asList(picked.getAbsolutePath(), "/no/such/photo.jpg"))));
        // Waits for the copying task without idling the main looper, so its posted updates have
        // not been applied yet.
        tasks.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // the copying thread leaves the list the grid reads to the UI thread
        assertEquals(2, activity.imageFiles.size());
        ShadowLooper.idleMainLooper();
        String added = activity.imageFiles.get(2).getName();
        // The PNG is saved as a JPEG under a numeric prefix, six word characters and its own name,
        // and the missing path adds nothing.
        assertTrue(added, added.matches("1000000000-\\w{6}-holiday\\.jpg"));
        assertNotNull(BitmapFactory.decodeFile(activity.imageFiles.get(2).getAbsolutePath()));
        assertEquals(Arrays.asList("f001.jpg", "f002.jpg", added), lines(folder, "order.txt"));
        // Added photos come in selected.
        assertEquals(Arrays.asList("f001.jpg", added), lines(folder, "select.txt"));
        assertEquals(2, activity.numSelected);
        assertEquals(2, activity.adapterPager.getCount());

        activity.showDialogAddPhotos(null);
        dialogWith(R.id.add_timelapse_photos).findViewById(R.id.add_timelapse_photos).performClick();
        Intent timelapse = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTimeLapse.class.getName(), timelapse.getComponent().getClassName());
        // frames_length is the current frame count, 3.
        assertEquals(3, timelapse.getIntExtra("frames_length", 0));
        File shot = new File(folder, "timelapse-1.jpg");
        Files.copy(picked.toPath(), shot.toPath());
        shadowOf(activity).receiveResult(timelapse, Activity.RESULT_OK, new Intent().putStringArrayListExtra("social-image",
                new ArrayList<>(Arrays.asList(shot.getAbsolutePath()))));
        // The time-lapse shot is appended unselected.
        assertEquals(Arrays.asList("f001.jpg", "f002.jpg", added, "timelapse-1.jpg"), lines(folder, "order.txt"));
        assertEquals(Arrays.asList(true, false, true, false), activity.imageSelecteds);
        assertEquals(4, activity.gridview.getCount());
    }

    @Test
    public void demoConverterWritesTwoFramesASecondOfTheFirstThreeSeconds() throws Exception {
        File in = video(4);
        // The converter writes into the camera folder under DCIM, which must already exist.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        assertTrue(camera.mkdirs()); // the device's camera folder
        // The converter is checked straight after start without drain, so its frames are expected
        // as soon as Host.start returns. The 4 s input gives 2 frames a second over the first 3
        // seconds, which is 6 frames.
        Host.start(org.welnorel.android.ActivityMain.class, new Intent().putExtra("uri", Uri.fromFile(in)));
        String[] frames = camera.list();
        Arrays.sort(frames);
        assertEquals(Arrays.asList("prefix-000001.jpg", "prefix-000002.jpg", "prefix-000003.jpg", "prefix-000004.jpg",
                "prefix-000005.jpg", "prefix-000006.jpg"), Arrays.asList(frames));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(camera, frames[0]).getAbsolutePath(), o);
        assertEquals(640, o.outWidth);
        assertEquals(480, o.outHeight);
        // The first broadcast asks the media scanner to scan the DCIM folder.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(camera.getParentFile()), scan.getData());
    }
}
