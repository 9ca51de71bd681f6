/*
 * Tests the time-lapse screen (timed, manual and sound-triggered shots, picture size, interval,
 * locks, zoom and tap-to-focus) and the back/front alternating screen on Robolectric's camera
 * shadow. Checks rest on the JPEG frames written to the app's project folder and on the editor
 * opened afterwards. installed() registers a back camera as id 0 and a front camera as id 1,
 * resets the Microphone readings and gives every media player a 200 ms length while collecting it
 * in players. Time moves only through idle(), and shots that wait for autofocus are released by
 * focused().
 */
package tv.bellalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.commonsware.cwac.camera.CameraView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import tv.bellalia.camera.MyCameraFragment;

/** Time-lapse (timed, manual and sound-triggered shots) and the back/front alternator, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.Microphone.class)
public class CameraTest {

    /** The microphone: MediaRecorder's amplitude is native, so the test sets the room's level and claps once. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The steady room level, read on every call; static, so installed() resets it.
         */
        static int level;
        /**
         * A one-off loud reading; getMaxAmplitude clears it after a single read.
         */
        static int clap;

        @Implementation
        protected int getMaxAmplitude() {
            // The louder of the two is reported; e.g. level 2600 with clap 27000 gives 27000 once,
            // then 2600 on later reads.
            int heard = Math.max(level, clap);
            clap = 0;
            return heard;
        }
    }

    /**
     * Every media player the app creates during a test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void installed() {
        Host.install();
        Microphone.level = 0;
        Microphone.clap = 0;
        // Back camera as id 0 and front camera as id 1; oneCameraOnlyTellsSo clears these and
        // registers the back camera alone.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Each sound the app plays lasts 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // addCameraInfo registers the info under the given id, which Camera.getCameraInfo and open
        // then see.
        ShadowCamera.addCameraInfo(id, info);
    }

    private static CameraView cameraView(Activity a) {
        // The camera container's first child is the CameraView, whose camera field is the open
        // device.
        return (CameraView) ((ViewGroup) a.findViewById(R.id.camera)).getChildAt(0);
    }

    private static void focused(Activity a) {
        Camera camera = cameraView(a).camera;
        // Asserts that a shot asked for autofocus, then reports success so that the waiting shot
        // goes ahead.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean toasted(String text) {
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Custom toasts carry their text in an R.id.text view; plain toasts are checked
            // through ShadowToast afterwards.
            View v = t.getView() == null ? null : t.getView().findViewById(R.id.text);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return true;
            }
        }
        return ShadowToast.showedToast(text);
    }

    /** The JPEG frames of a folder, oldest first, each checked to be a real JPEG of the given size. */
    private static List<File> jpegs(File folder, int width, int height) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
        // Files are sorted by name.
        Arrays.sort(files);
        for (File f : files) {
            // A JPEG file opens with the bytes FF D8.
            byte[] head = new byte[2];
            try (FileInputStream in = new FileInputStream(f)) {
                assertEquals(2, in.read(head));
            }
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the dimensions, without decoding the pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            // Both sizes are compared as one "WxH" string, so a failure shows both values.
            assertEquals(width + "x" + height, o.outWidth + "x" + o.outHeight);
        }
        return Arrays.asList(files);
    }

    /** Opens the editor the way the camera screens do and waits for it to load the project. */
    private static ActivityMain editor(Intent intent) throws InterruptedException {
        ActivityMain main = Host.start(ActivityMain.class, intent);
        // The editor loads the project in the background, and imageFiles stays null until it is
        // done; this waits up to 20 s, idling the main looper every 20 ms.
        for (long end = System.currentTimeMillis() + 20000; main.imageFiles == null; Thread.sleep(20)) {
            assertTrue("editor still loading", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        return main;
    }

    @Test
    public void timedShotsGoIntoANewProjectAndFinishOpensTheEditor() throws Exception {
        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, new Intent());
        File before = activity.Global().tempProjectFolder;
        // "2 secs" is the default interval on a fresh screen.
        assertEquals("2 secs", activity.Global().timelapse_interval);

        // Start makes a new project whose name carries the size and interval, e.g. "-TimeLapse[800
        // x 600][2 secs]", and disables itself.
        click(activity, R.id.timelapse_start);
        File project = activity.Global().tempProjectFolder;
        assertNotEquals(before, project);
        assertTrue(project.getName().contains("-TimeLapse[800 x 600][2 secs]"));
        assertFalse(activity.findViewById(R.id.timelapse_start).isEnabled());
        // The first shot waits for autofocus, and the frame exists as soon as focusing succeeds.
        focused(activity);
        assertEquals(1, jpegs(project, 800, 600).size());
        // A second later the counter reads 1, and the onion skin shows the last frame at alpha
        // 0.2.
        idle(1000);
        assertEquals("1", text(activity, R.id.timelapse_number));
        ImageView onion = activity.findViewById(R.id.previous_frame);
        assertTrue(onion.getDrawable() instanceof BitmapDrawable);
        assertEquals(0.2f, onion.getAlpha(), 0.001f);

        // 2 s after start, one interval, the next shot asks for focus again.
        idle(1000);
        focused(activity);
        assertEquals(2, jpegs(project, 800, 600).size());

        // While paused, 10 s pass without any focus request or new frame.
        click(activity, R.id.timelapse_pause);
        idle(10000);
        assertFalse(shadowOf(cameraView(activity).camera).hasRequestedAutoFocus());
        assertEquals("2", text(activity, R.id.timelapse_number));

        // Stop opens the editor on the project and sets the size and frame rate it extracts with.
        click(activity, R.id.timelapse_stop);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(project), editor.getParcelableExtra("previous_project_uri"));
        assertEquals("800 x 600", activity.Global().sizeExtract);
        assertEquals("2 secs", Global.framerate_extract);

        ActivityMain main = editor(editor);
        // The editor lists exactly the frames on disk, in the same order.
        assertEquals(jpegs(project, 800, 600), main.imageFiles);
    }

    @Test
    public void addPhotosFromTheEditorShootsByHandIntoItsProject() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();
        // An existing project holding one 800x600 JPEG stands in for the editor's current work.
        File project = global.createEmptyProjectFolder();
        File first = new File(project, "20260101_000000_000.jpg");
        try (FileOutputStream out = new FileOutputStream(first)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityMain main = editor(new Intent().putExtra("previous_project_uri", Uri.fromFile(project)));
        // With this preference set, addMorePhotosTimeLapse starts the time-lapse screen for result
        // with request code 3885.
        UtilsBellaLia.setPreference(main, "use_adding_for_free", true);
        main.addMorePhotosTimeLapse(null);
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3885, add.requestCode);

        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, add.intent);
        // Opened on the editor's project, the counter already counts its one frame, and the onion
        // skin is drawn at alpha 0.5.
        assertEquals("1", text(activity, R.id.timelapse_number));
        assertEquals(0.5f, activity.findViewById(R.id.previous_frame).getAlpha(), 0.001f);
        ((CompoundButton) activity.findViewById(R.id.switch_mode_button)).setChecked(true);
        // Manual mode hides Start and shows the voice toggle; Done stays disabled until a shot is
        // taken.
        assertEquals(View.GONE, activity.findViewById(R.id.timelapse_start).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toggle_voice_control).getVisibility());
        assertFalse(activity.findViewById(R.id.timelapse_manual_done).isEnabled());

        // The shoot button and the Enter key each take one shot; 1 s passes after each, and the
        // frames go into the editor's project.
        click(activity, R.id.timelapse_manual_shoot);
        idle(1000);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        idle(1000);
        assertEquals(project, global.tempProjectFolder);
        List<File> frames = jpegs(project, 800, 600);
        assertEquals(3, frames.size());
        assertEquals(first, frames.get(0));
        assertEquals("3", text(activity, R.id.timelapse_number));
        assertTrue(activity.findViewById(R.id.timelapse_manual_done).isEnabled());

        click(activity, R.id.timelapse_manual_done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the two new frames are handed back, in "social-image"; the existing first frame is
        // not.
        assertEquals(Arrays.asList(frames.get(1).getPath(), frames.get(2).getPath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("social-image"));
        // Feeding the result back makes the editor list all three frames.
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(frames, main.imageFiles);
    }

    @Test
    public void aShotAskedForWhileTheCameraIsClosedDoesNotBlockLaterShots() throws Exception {
        ActivityController<ActivityTimeLapse> controller = Robolectric.buildActivity(ActivityTimeLapse.class).setup();
        ActivityTimeLapse activity = controller.get();
        ((CompoundButton) activity.findViewById(R.id.switch_mode_button)).setChecked(true);
        // While paused the camera is closed, and Enter asks for a shot that cannot be taken.
        controller.pause();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        controller.resume();
        // After resuming, 500 ms pass; the shoot button must still produce exactly one frame.
        idle(500);
        click(activity, R.id.timelapse_manual_shoot);
        assertEquals(1, jpegs(activity.Global().tempProjectFolder, 800, 600).size());
    }

    @Test
    public void sizeIntervalFocusAndCameraSettings() throws Exception {
        // A back camera that zooms, meters areas and locks its white balance (Robolectric keeps
        // the parameters of each camera id).
        Camera device = Camera.open(0);
        device.getParameters().set("zoom-supported", "true");
        device.getParameters().set("max-zoom", 10);
        device.getParameters().set("max-num-metering-areas", 1);
        device.getParameters().set("auto-whitebalance-lock-supported", "true");
        // The device is released so that the screen can open the same id.
        device.release();
        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, new Intent());
        Spinner sizes = activity.findViewById(R.id.pictureSizeSpinner);
        // Three picture sizes are offered, largest first; 800 x 600 is the size used by default in
        // the other tests.
        assertEquals(Arrays.asList("800 x 600", "640 x 480", "320 x 240"),
                Arrays.asList(sizes.getItemAtPosition(0), sizes.getItemAtPosition(1), sizes.getItemAtPosition(2)));
        sizes.setSelection(2);
        ((Spinner) activity.findViewById(R.id.pictureIntervalSpinner)).setSelection(0);
        // 400 ms lets the camera pick up the new size and interval before they are checked.
        idle(400);
        Camera camera = cameraView(activity).camera;
        assertEquals(320, camera.getParameters().getPictureSize().width);
        assertEquals(320, activity.Global().timelapse_size.width);
        assertEquals("1 sec", activity.Global().timelapse_interval);
        assertTrue(cameraView(activity).inPreview);

        // Focus locked: each timed shot is taken without focusing first, one a second.
        click(activity, R.id.lock_focus);
        assertEquals(activity.getString(R.string.unlock_focus), text(activity, R.id.lock_focus));
        click(activity, R.id.timelapse_start);
        File project = activity.Global().tempProjectFolder;
        // With focus locked, a timed shot does not ask for autofocus.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(1, jpegs(project, 320, 240).size());
        // At 999 ms there is still one frame, and at 1000 ms a second one: the interval is exactly
        // 1 s.
        idle(999);
        assertEquals(1, jpegs(project, 320, 240).size());
        idle(1);
        assertEquals(2, jpegs(project, 320, 240).size());
        click(activity, R.id.timelapse_pause);
        // Once shooting has begun, the size cannot change, even while paused.
        assertFalse(activity.findViewById(R.id.pictureSizeSpinner).isEnabled());

        // Tap-to-focus works while focus is locked: focus and metering areas around the tap.
        ImageView frame = activity.findViewById(R.id.previous_frame);
        // The touch at (10, 10) is near the top-left. Camera areas use -1000 to 1000 on each axis,
        // so the focus area's left edge is clamped to -1000, and the metering area reaches further
        // right than the focus area.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        android.graphics.Rect focus = camera.getParameters().getFocusAreas().get(0).rect;
        android.graphics.Rect metering = camera.getParameters().getMeteringAreas().get(0).rect;
        assertEquals(-1000, focus.left);
        assertEquals(-1000, metering.left);
        assertTrue(metering.right > focus.right);
        // The autofocus indicator shows while focusing and is hidden once the callback reports.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autofocus_indicator).getVisibility());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(View.GONE, activity.findViewById(R.id.autofocus_indicator).getVisibility());

        // The locks the camera lacks are told; the ones it has are toggled.
        click(activity, R.id.lock_exposure);
        // The camera does not support exposure lock, so a toast says so; white balance lock is
        // supported and each tap toggles it.
        assertTrue(toasted("Auto exposure lock is not supported"));
        assertFalse(camera.getParameters().getAutoWhiteBalanceLock());
        click(activity, R.id.lock_whitebalance);
        assertTrue(camera.getParameters().getAutoWhiteBalanceLock());
        click(activity, R.id.lock_whitebalance);
        assertFalse(camera.getParameters().getAutoWhiteBalanceLock());

        SeekBar zoom = activity.findViewById(R.id.zoom);
        // The bar's maximum comes from the camera's max-zoom of 10.
        assertEquals(10, zoom.getMax());
        zoom.setProgress(4);
        ((MyCameraFragment) activity.getFragmentManager().findFragmentById(R.id.container)).onProgressChanged(zoom, 4, true);
        assertEquals(4, camera.getParameters().getZoom());
        assertTrue(zoom.isEnabled());
    }

    @Test
    public void beepDimOnionHelpAndCameraSwitch() {
        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, new Intent());
        // Beep relabels the button and plays a sound on the newest media player.
        click(activity, R.id.beep);
        assertEquals(activity.getString(R.string.nobeep), text(activity, R.id.beep));
        assertTrue(players.get(players.size() - 1).isPlaying());

        // Dim sets the window brightness to 0.01; a second tap restores BRIGHTNESS_OVERRIDE_NONE.
        click(activity, R.id.dim);
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        click(activity, R.id.dim);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
                activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        ((CompoundButton) activity.findViewById(R.id.toggle_onion)).setChecked(false);
        assertTrue(toasted(activity.getString(R.string.onion_disabled)));
        assertEquals(R.drawable.settings_empty_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.previous_frame)).getDrawable()).getCreatedFromResId());

        // Help opens the web view screen, and the airplane-mode button opens the system settings
        // for it.
        click(activity, R.id.help);
        assertEquals(ActivityWebView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.set_airplane_mode);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Fragment back = activity.getFragmentManager().findFragmentById(R.id.container);
        // Switching replaces the camera fragment and opens the front camera, id 1.
        activity.switchCamera(null);
        ShadowLooper.idleMainLooper();
        assertNotEquals(back, activity.getFragmentManager().findFragmentById(R.id.container));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void oneCameraOnlyTellsSo() {
        // Only one camera is registered, so switching toasts and keeps the current fragment.
        ShadowCamera.clearCameraInfo();
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, new Intent());
        Fragment only = activity.getFragmentManager().findFragmentById(R.id.container);
        activity.switchCamera(null);
        ShadowLooper.idleMainLooper();
        assertTrue(toasted(activity.getString(R.string.camera_only_one)));
        assertEquals(only, activity.getFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void soundAboveTheThresholdTakesAShotOnceTheMicrophoneIsAllowed() throws Exception {
        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, new Intent());
        ((CompoundButton) activity.findViewById(R.id.switch_mode_button)).setChecked(true);
        CompoundButton voice = activity.findViewById(R.id.toggle_voice_control);
        // Without the microphone permission, checking the toggle requests it and unchecks itself
        // again.
        voice.setChecked(true);
        assertFalse(voice.isChecked());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, checking the toggle turns sound control on.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        voice.setChecked(true);
        assertTrue(toasted(activity.getString(R.string.sound_control_on)));
        Microphone.level = 2600; // 2600 / 2700 * 10 = 9.6: below the threshold
        idle(1000);
        // No shot yet means no project has been made.
        assertEquals(null, activity.Global().tempProjectFolder);
        // One loud reading (a lasting noise shoots every 250 ms, and the 400 ms shot animation it
        // keeps restarting holds Robolectric's looper idling for ever).
        Microphone.clap = 27000;
        // A single loud reading takes one shot into a new project.
        idle(1000);
        assertEquals(1, jpegs(activity.Global().tempProjectFolder, 800, 600).size());

        // Back to auto mode: the listener stops.
        ((CompoundButton) activity.findViewById(R.id.switch_mode_button)).setChecked(false);
        // Leaving manual mode also unchecks the voice toggle, and a later clap takes no shot.
        assertFalse(voice.isChecked());
        Microphone.clap = 27000;
        idle(1000);
        assertEquals(1, jpegs(activity.Global().tempProjectFolder, 800, 600).size());
    }

    @Test
    public void backFrontTakesOnePictureWithEachCameraInTurnAndFinishOpensTheEditor() throws Exception {
        ActivityBackFront activity = Host.start(ActivityBackFront.class, new Intent());
        // This screen makes its project on opening, and it starts on the back camera.
        File project = activity.Global().tempProjectFolder;
        assertTrue(project.getName().contains("-TimeLapse"));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera's shot waits for focus; the counter then reads 1.
        focused(activity);
        assertEquals(1, jpegs(project, 800, 600).size());
        assertEquals("1", text(activity, R.id.timelapse_number));

        // 5 s later the front camera is opened, and its shot is written without focused() being
        // called.
        idle(5000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, jpegs(project, 800, 600).size());

        // Another 5 s brings back the back camera, whose shot waits for focus again.
        idle(5000);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        focused(activity);
        assertEquals(3, jpegs(project, 800, 600).size());
        // The layout's switch button, shared with the time-lapse screen, turns to the other camera.
        ArrayList<View> switchButton = new ArrayList<>();
        // The button is found by its text, "Switch camera".
        activity.getWindow().getDecorView().findViewsWithText(switchButton, "Switch camera", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(switchButton.get(0).performClick());
        // 100 ms after the tap the front camera is open.
        idle(100);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Start makes a project of its own for the shots it triggers.
        idle(100);
        // Start makes a new project; its first shot waits for focus, and Pause enables Start
        // again.
        click(activity, R.id.timelapse_start);
        assertNotEquals(project, activity.Global().tempProjectFolder);
        focused(activity);
        assertEquals(1, jpegs(activity.Global().tempProjectFolder, 800, 600).size());
        click(activity, R.id.timelapse_pause);
        assertTrue(activity.findViewById(R.id.timelapse_start).isEnabled());

        // Stop opens the editor on the project that Start made, not on the one made when the
        // screen opened.
        click(activity, R.id.timelapse_stop);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(activity.Global().tempProjectFolder), editor.getParcelableExtra("previous_project_uri"));
        assertEquals("800 x 600", activity.Global().sizeExtract);
    }

    @Test
    public void tapToFocusDuringALockedFocusRecordingOnlyFocuses() throws Exception {
        ActivityTimeLapse activity = Host.start(ActivityTimeLapse.class, new Intent());
        // Focus is locked before starting, so timed shots do not focus.
        click(activity, R.id.lock_focus);
        click(activity, R.id.timelapse_start);
        File project = activity.Global().tempProjectFolder;
        idle(500);
        // 500 ms into the session a tap asks for focus; focusing finishes, but no extra frame is
        // taken.
        activity.findViewById(R.id.previous_frame).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        focused(activity);
        assertEquals(1, jpegs(project, 800, 600).size());
        // 2 s after start, the default interval, the second timed frame arrives.
        idle(1500);
        assertEquals(2, jpegs(project, 800, 600).size());
    }

    @Test
    public void backFrontStartShootsEveryIntervalAndItsZoomBarZooms() throws Exception {
        Camera device = Camera.open(0);
        device.getParameters().set("zoom-supported", "true");
        device.getParameters().set("max-zoom", 10);
        // The back camera is given a zoom range of 0 to 10 before the screen opens it.
        device.release();
        ActivityBackFront activity = Host.start(ActivityBackFront.class, new Intent());
        // The screen's own first shot is released before Start is tapped.
        focused(activity);
        idle(100);
        click(activity, R.id.timelapse_start);
        File project = activity.Global().tempProjectFolder;
        // On this screen Start uses a 1 sec interval.
        assertEquals("1 sec", activity.Global().timelapse_interval);
        focused(activity);
        // Each timed shot here waits for focus: one after start and one a second later make two
        // frames.
        idle(1000);
        focused(activity);
        assertEquals(2, jpegs(project, 800, 600).size());

        SeekBar zoom = activity.findViewById(R.id.zoom);
        assertEquals(10, zoom.getMax());
        // A DPAD_RIGHT key raises the bar's progress, and the camera's zoom is set to the same
        // value.
        assertTrue(zoom.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(zoom.getProgress() > 0);
        assertEquals(zoom.getProgress(), cameraView(activity).camera.getParameters().getZoom());
    }

    @Test
    public void backFrontGoesOnAlternatingWhenTheUserComesBack() {
        ActivityController<ActivityBackFront> controller = Robolectric.buildActivity(ActivityBackFront.class).setup();
        // The screen is paused and stopped, and 10 s pass while it is stopped.
        controller.pause().stop();
        idle(10000);
        // Back in front, alternation starts again from the back camera, id 0, and switches to the
        // front one after 5 s.
        controller.restart().resume();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        idle(5000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
