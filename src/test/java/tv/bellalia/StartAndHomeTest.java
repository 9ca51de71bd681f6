/*
 * Robolectric tests for the start screen, its routing of push data to the home screen, and the two
 * home screens. Each test runs after Host.install, starts an activity through Host.start or an
 * ActivityController, and drives it with clicks, back presses and faked activity results. It then
 * checks started intents, view visibility, dialogs and the paths recorded by
 * ShadowMediaScannerConnection. MediaScanner answers the media-store provider calls that the
 * camera path makes. Static shadow state that one test reads twice is reset between the two
 * halves.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowLooper;

/** The start screen, its notification routing, and the home screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
    /**
     * Runs before every test so each one starts from the setup Host.install provides.
     */
    @Before
    public void installed() {
        Host.install();
    }

    @Test
    public void startScreenPlaysIntroAndGoesHome() {
        ActivityAtStart activity = Host.start(ActivityAtStart.class, new Intent());
        VideoView intro = activity.findViewById(R.id.intro_video);
        // The video URI must end in this resource id, and the next line checks that the id
        // resolves to the entry named "intro".
        assertTrue(shadowOf(intro).getVideoURIString().endsWith("/2131230721"));
        assertEquals("intro", activity.getResources().getResourceEntryName(2131230721));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_video_container).getVisibility());
        // With no videos created yet, no ad is tried, so the ad container stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container_real).getVisibility());

        // Called directly with a null view, as a click handler; the start screen must launch the
        // home screen and finish itself.
        activity.onGoToHome(null);
        assertEquals(ActivityCreateProject.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterAVideoTheAdIsTriedAndItsFailureBringsTheIntroBack() {
        // One created video makes the start screen try a native ad. In this environment the ad
        // fails and logs an error, and the intro must be shown again.
        UtilsBellaLia.incrementNumberOfVideosCreated(RuntimeEnvironment.getApplication());
        ActivityAtStart activity = Host.start(ActivityAtStart.class, new Intent());
        assertTrue(ShadowLog.getLogsForTag("ActivityAtStart").stream()
                .anyMatch(log -> log.msg.startsWith("showNativeFacebookAd error")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_video_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container_real).getVisibility());
    }

    @Test
    public void notificationRouting() {
        // The nt, nm and link keys of the JSON become the notify_title, notify_text and
        // notify_link extras on the home intent.
        Intent withMessage = new Intent().putExtra("firebase_data",
                "{\"nt\":\"New\",\"nm\":\"Hello\",\"link\":\"https://bellalia.example/news\"}");
        ActivityAtStart activity = Host.start(ActivityAtStart.class, withMessage);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), home.getComponent().getClassName());
        assertEquals("New", home.getStringExtra("notify_title"));
        assertEquals("Hello", home.getStringExtra("notify_text"));
        assertEquals("https://bellalia.example/news", home.getStringExtra("notify_link"));

        // Valid JSON without those keys still routes to the home screen.
        ActivityAtStart other = Host.start(ActivityAtStart.class, new Intent().putExtra("firebase_data", "{\"x\":1}"));
        assertEquals(ActivityCreateProject.class.getName(),
                shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        // Unparseable JSON starts nothing and leaves the start screen open.
        ActivityAtStart broken = Host.start(ActivityAtStart.class, new Intent().putExtra("firebase_data", "{not json"));
        assertNull(shadowOf(broken).getNextStartedActivity());
        assertFalse(broken.isFinishing());
    }

    @Test
    public void homeShowsThePushMessageAndOpensItsLink() {
        Intent intent = new Intent().putExtra("notify", true).putExtra("notify_title", "New")
                .putExtra("notify_text", "Hello").putExtra("notify_link", "https://bellalia.example/news");
        ActivityCreateProject home = Host.start(ActivityCreateProject.class, intent);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("New", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // Clicking the positive button must open the link as an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://bellalia.example/news"), link.getData());
    }

    @Test
    public void homeCountsProjectsAndStartsAVideoProject() {
        ActivityCreateProject home = Host.start(ActivityCreateProject.class, new Intent());
        // "New stop-motion project" puts the intro away; the create buttons stay.
        ArrayList<View> create = new ArrayList<>();
        // Collects the create buttons by their visible text while the intro is still shown, so
        // they can be checked after it is hidden.
        home.getWindow().getDecorView().findViewsWithText(create, "Camera / time-lapse", View.FIND_VIEWS_WITH_TEXT);
        ViewGroup intro = home.findViewById(R.id.new_project);
        intro.getChildAt(0).performClick();
        // Advances the main looper clock by 400 ms so delayed work from the click has run before
        // visibility is checked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, intro.getVisibility());
        assertTrue(create.get(0).isShown());

        // A folder in the temp folder with this name counts as one project. A fresh home instance
        // must label its projects button with your_projects formatted with 1.
        File project = new File(home.Global().tempFolder, "20260101_000000_000-abcdef[852 x 480][2]");
        assertTrue(project.mkdirs());
        ActivityCreateProject again = Host.start(ActivityCreateProject.class, new Intent());
        assertEquals(again.getString(R.string.your_projects, 1),
                ((Button) again.findViewById(R.id.projectsbutton)).getText().toString());

        // Registers MediaScanner under the media-store authority so the capture path's provider
        // call gets a reply.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(again.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With the camera feature declared, the capture button must send ACTION_VIDEO_CAPTURE.
        again.captureVideoButtonClick(null);
        Intent capture = shadowOf(again).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // RESULT_OK with null data still leads to a scan of the activity's own .mp4 output file.
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(path -> path.endsWith(".mp4")));

        Uri video = Uri.parse("content://media/external/video/media/7");
        again.chooseVideoButtonClick(null);
        Intent pick = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked video URI must be passed unchanged to ActivityMain as the "uri" extra.
        shadowOf(again).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        Intent editor = shadowOf(again).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), editor.getComponent().getClassName());
        assertEquals(video, editor.getParcelableExtra("uri"));
    }

    @Test
    public void aRecordingEndingAfterTheHomeScreenWasRecreatedIsProcessed() {
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<ActivityCreateProject> home = Robolectric.buildActivity(ActivityCreateProject.class).setup();
        home.get().captureVideoButtonClick(null);
        // Keeps the output path from before recreation, because the result below is delivered to
        // the new instance.
        String recording = home.get().videoUri.getPath();
        home.recreate();
        // The recreated activity must still know the recording path, or the scan check below
        // fails.
        home.get().onActivityResult(ActivityCreateProject.CAPTURE_VIDEO, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(recording));

        // Clears the paths saved so far, so the second half checks only its own recording.
        ShadowMediaScannerConnection.reset();
        ActivityController<ActivityStartSlideshow> bestBit = Robolectric.buildActivity(ActivityStartSlideshow.class).setup();
        bestBit.get().captureVideoButtonClick(null);
        recording = bestBit.get().videoUri.getPath();
        bestBit.recreate();
        bestBit.get().onActivityResult(ActivityStartSlideshow.CAPTURE_VIDEO, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(recording));
    }

    /** The host's media store, as far as the camera intent asks it to scan its output file. */
    public static class MediaScanner extends Host.Provider {
        /**
         * Ignores the method and its arguments and always returns a bundle holding one content URI
         * under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
            return out;
        }
    }

    @Test
    public void doubleBackLeavesThroughTheHomeScreen() {
        ActivityCommunity community = Host.start(ActivityCommunity.class, new Intent());
        // The first back press only arms the exit and starts nothing.
        community.onBackPressed();
        assertNull(shadowOf(community).getNextStartedActivity());
        // The second press sends the home screen an intent with EXIT set to true.
        community.onBackPressed();
        Intent exit = shadowOf(community).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // A home screen created with EXIT finishes at once, which completes the exit.
        assertTrue(Robolectric.buildActivity(ActivityCreateProject.class, exit).create().get().isFinishing());
    }

    @Test
    public void bestBitHomeProjectsButtonOpensTheProjects() {
        ActivityStartSlideshow home = Host.start(ActivityStartSlideshow.class, new Intent());
        Button projects = home.findViewById(R.id.projectsbutton);
        // With no project folders, the button shows your_projects_none.
        assertEquals(home.getString(R.string.your_projects_none), projects.getText().toString());
        // The folder is created after the label was set, and a click must still open
        // ActivityProjects.
        assertTrue(new File(home.Global().tempFolder, "20260101_000000_000-abcdef[852 x 480][2]").mkdirs());
        projects.performClick();
        assertEquals(ActivityProjects.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
