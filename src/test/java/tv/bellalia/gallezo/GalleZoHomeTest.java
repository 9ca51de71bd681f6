/*
 * Robolectric tests that drive the GalleZo home activity and an older home activity, checking the
 * project grid, demo downloads, sign-in, coins, store buttons and remote-config dialogs. Each test
 * builds project folders under the app's tempFolder, and their last-modified times set the grid
 * order. It makes real images and videos by running ffmpeg, then starts an activity and reads the
 * state back through views, shadows and preferences. Background work posts its results to the main
 * looper, so waitFor pumps that looper until a condition holds. A MediaPlayer create listener
 * fills the shared players list so tests can inspect the latest player.
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import replacement.ReplacementServer;
import tv.bellalia.ActivityProjects;
import tv.bellalia.ActivityShare;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.Global;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.Host;
import tv.bellalia.R;

/** The GalleZo home: project grid, demo projects, the older home, sign-in, coins and remote config. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleZoHomeTest {
    /**
     * JUnit deletes this folder after each test; the demo-download test serves its files from a
     * folder made here.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled by the ShadowMediaPlayer create listener in creation order, so the last element is
     * the most recently created player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** What Host.install does (it is not visible from this package): storage mounted, package signed, no server. */
    @Before
    public void installed() {
        Host.install();
        // Every data source reports a duration of 1000 ms and no preparation delay, so a video
        // file handed to a shadow player prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void gridListsProjectsNewestFirstWithPreviewsAndOpensThem() throws Exception {
        // The bracketed parts carry size and frame rate, and the age sets the modification time,
        // so this folder dates from about 99 s ago and the next one from about 98 s ago, making
        // the second the newer.
        File older = project("20250101_000000_000-aaaaaa[640 x 480][4]", 1000);
        image(new File(older, "b.jpg"), "blue");
        // b.jpg is written first, but the test expects the red a.jpg to become this project's
        // preview.
        image(new File(older, "a.jpg"), "red");
        File newer = project("20250102_000000_000-bbbbbb[852 x 480][2]", 2000);
        image(new File(newer, "comics.jpg"), "green");
        // A one-second 160x120 test pattern at 5 fps, saved as temp.mp4, which the test expects to
        // make the newer tile's video view visible.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=5", new File(newer, "temp.mp4").getPath());

        ActivityStartGalleZo home = start();
        // No crop or draw counts are recorded here, unlike the gift test where the same button is
        // expected to be shown.
        assertEquals(View.GONE, home.findViewById(R.id.gift_store_button).getVisibility());
        // The alpha marks the active bottom tab: 1 for projects, 0.25 for library.
        assertEquals(1f, home.findViewById(R.id.gallezo_bottom_button_projects).getAlpha(), 0);
        assertEquals(0.25f, home.findViewById(R.id.gallezo_bottom_button_library).getAlpha(), 0);
        GridView grid = grid(home);
        // Three cells: the plus tile at position 0, then the two projects.
        assertEquals(3, grid.getCount());
        // Delete buttons appear only once background loading has posted back, so the test waits
        // before reading the tiles.
        waitFor(() -> tile(grid, 1).findViewById(R.id.project_delete_button).getVisibility() == View.VISIBLE
                && tile(grid, 2).findViewById(R.id.project_delete_button).getVisibility() == View.VISIBLE);

        View plus = tile(grid, 0);
        assertEquals(View.GONE, plus.findViewById(R.id.project_delete_button).getVisibility());
        assertEquals(R.drawable.plus_grey, shadowOf(((ImageView) plus.findViewById(R.id.project_image)).getDrawable())
                .getCreatedFromResId());
        View first = tile(grid, 1);
        // Position 1 holds the newer folder because position 0 is the plus tile.
        assertEquals(newer, home.projects.get(1).localFolder);
        // This project has no temp-audio.mp4, and the share-button test shows the button once that
        // file exists.
        assertEquals(View.GONE, first.findViewById(R.id.project_share_button).getVisibility());
        assertEquals(Color.GREEN, hue(first));
        tv.bellalia.view.TextureVideoView video = first.findViewById(R.id.project_videoview);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The display system's part: a hardware window hands the TextureView its surface.
        video.onSurfaceTextureAvailable(new SurfaceTexture(false), 160, 120);
        // The video only starts after its surface is available and the player prepares on another
        // thread.
        waitFor(video::isPlaying);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(home, Uri.fromFile(new File(newer, "temp.mp4"))), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        // Advances the main looper's clock by 300 ms; the test expects the video view's alpha to
        // reach 1 within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1f, video.getAlpha(), 0);
        View second = tile(grid, 2);
        assertEquals(Color.RED, hue(second));
        // The older project has neither temp.mp4 nor temp.gif, so both its video view and its GIF
        // button stay hidden.
        assertEquals(View.GONE, second.findViewById(R.id.project_videoview).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.project_share_gif_button).getVisibility());

        plus.performClick();
        // Each getNextStartedActivity call removes that intent from the shadow's queue, so the
        // next call sees only later starts.
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAnimate.class.getName(), create.getComponent().getClassName());
        assertTrue((create.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        File created = home.Global().tempProjectFolder;
        // A fresh folder is expected to exist, named with a bracketed size and frame rate of its
        // own.
        assertTrue(created.isDirectory() && created.getName().endsWith("[1234 x 720][2]"));

        second.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAnimate.class.getName(), open.getComponent().getClassName());
        // Opening a project passes its folder as a file Uri and makes that folder the current temp
        // project.
        assertEquals(Uri.fromFile(older), open.getParcelableExtra("previous_project_uri"));
        assertEquals(older, home.Global().tempProjectFolder);
        // Parsed from the folder name: "[640 x 480][4]" gives size "640 x 480" and frame rate "4".
        assertEquals("640 x 480", home.Global().sizeExtract);
        assertEquals("4", Global.framerate_extract);

        home.onProjectsClick(null);
        assertEquals(ActivityProjects.class.getName(), started(home));
        home.onLibraryClick(null);
        assertEquals(ActivityComicLibrary.class.getName(), started(home));
        home.findViewById(R.id.gallezo_bottom_button_projects).performClick();
        // Tapping the projects tab while already on projects starts nothing and leaves the
        // activity running.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
        home.findViewById(R.id.gallezo_bottom_button_library).performClick();
        assertEquals(ActivityComicLibrary.class.getName(), started(home));
        // Switching to the library tab both starts that screen and finishes this one.
        assertTrue(home.isFinishing());
    }

    @Test
    public void deletesDuplicatesAndSharesAProject() throws Exception {
        File folder = project("20250101_000000_000-aaaaaa[640 x 480][4]", 1000);
        image(new File(folder, "a.png"), "red");
        // One-byte files: only their presence matters, since it decides which share buttons a tile
        // shows.
        Files.write(new File(folder, "temp-audio.mp4").toPath(), new byte[] {1});
        Files.write(new File(folder, "temp.gif").toPath(), new byte[] {2});
        ActivityStartGalleZo home = start();
        GridView grid = grid(home);
        // The GIF button becomes visible only after background loading sees temp.gif.
        waitFor(() -> tile(grid, 1).findViewById(R.id.project_share_gif_button).getVisibility() == View.VISIBLE);
        View tile = tile(grid, 1);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.project_share_button).getVisibility());

        tile.findViewById(R.id.project_share_button).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
        // The share button hands over the project's temp-audio.mp4, while the GIF button hands
        // over temp.gif.
        assertEquals(Uri.fromFile(new File(folder, "temp-audio.mp4")), share.getParcelableExtra("uri"));
        tile.findViewById(R.id.project_share_gif_button).performClick();
        Intent gif = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityShareGif.class.getName(), gif.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(folder, "temp.gif")), gif.getParcelableExtra("uri"));

        tile.findViewById(R.id.project_duplicate_button).performClick();
        // The duplicate asks for confirmation first, and answering yes copies the folder.
        answer(true);
        assertEquals(3, grid(home).getCount());
        // The copy is newer than the original, so it takes position 1 and pushes the original to
        // position 2.
        File copy = home.projects.get(1).localFolder;
        assertNotEquals(folder, copy);
        // The copy must carry the same bytes, not just a file with the same name.
        assertArrayEquals(Files.readAllBytes(new File(folder, "a.png").toPath()), Files.readAllBytes(new File(copy, "a.png").toPath()));
        assertTrue(new File(copy, "temp.gif").exists());

        tile(grid(home), 2).findViewById(R.id.project_delete_button).performClick();
        // Declining leaves the folder on disk.
        answer(false);
        assertTrue(folder.exists());
        tile(grid(home), 2).findViewById(R.id.project_delete_button).performClick();
        answer(true);
        assertFalse(folder.exists());
        // Two cells remain: the plus tile and the copy.
        assertEquals(2, grid(home).getCount());
        assertEquals(copy, home.projects.get(1).localFolder);
    }

    @Test
    public void demoProjectIsDownloadedFromTheServerIntoAProject() throws Exception {
        // Root of the files served over HTTP; paths under it become URL paths.
        File data = temp.newFolder("server");
        File zip = new File(data, "projects/Robot.zip");
        zip.getParentFile().mkdirs();
        // The archive wraps the project in a Robot folder and adds a __MACOSX entry; the test
        // expects neither of them left in tempFolder after unpacking.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Robot/story.json"));
            out.write("{\"canvases\":[]}".getBytes());
            out.putNextEntry(new ZipEntry("__MACOSX/._story.json"));
            out.write(1);
        }
        // A preview image next to the zip with the same base name, which the test expects as the
        // demo tile's picture.
        image(new File(data, "projects/Robot.png"), "blue");
        ReplacementServer server = ReplacementServer.start(data);
        try {
            // commit writes synchronously, so the server address is stored before the activity
            // reads it at start.
            preferences().edit().putString("server_url", server.url()).commit();
            ActivityStartGalleZo home = start();
            // Two entries: the plus tile and the single demo item listed by the server.
            waitFor(() -> home.projects.size() == 2);
            assertEquals("Robot", home.storeItems.get(0).title);
            assertEquals(server.url() + "/projects/Robot.zip", home.storeItems.get(0).getProject());
            GridView grid = grid(home);
            waitFor(() -> tile(grid, 1).findViewById(R.id.project_download_button).getVisibility() == View.VISIBLE);
            // A demo tile offers download instead of delete.
            assertEquals(View.GONE, tile(grid, 1).findViewById(R.id.project_delete_button).getVisibility());
            waitFor(() -> ((ImageView) tile(grid, 1).findViewById(R.id.project_image)).getDrawable() != null);
            assertEquals(Color.BLUE, hue(tile(grid, 1)));

            // The next page asks below the last item: nothing more, nothing twice.
            home.loadDemoProjectsFromServer();
            // isLoadingDemoProjects clears when the request ends, and only then can the count be
            // checked.
            waitFor(() -> !home.isLoadingDemoProjects);
            assertEquals(2, home.projects.size());

            tile(grid, 1).performClick();
            // The download indicator shows as soon as the tile is tapped.
            assertEquals(View.VISIBLE, home.findViewById(R.id.downloadUploadContainer).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Three entries now: the plus tile, the unpacked project at position 1, and the demo
            // item moved to position 2.
            waitFor(() -> home.projects.size() == 3);
            assertEquals(View.GONE, home.findViewById(R.id.downloadUploadContainer).getVisibility());
            File downloaded = home.projects.get(1).localFolder;
            // The unpacked folder is named like a local project, ending in two bracketed groups.
            assertTrue(downloaded.getName().matches(".*\\[.+\\]\\[.+\\]"));
            assertEquals("{\"canvases\":[]}", new String(Files.readAllBytes(new File(downloaded, "story.json").toPath())));
            assertFalse(new File(home.Global().tempFolder, "Robot").exists());
            assertFalse(new File(home.Global().tempFolder, "__MACOSX").exists());
            // The downloaded zip is removed from tempFolder after unpacking.
            assertEquals(0, home.Global().tempFolder.listFiles((dir, name) -> name.endsWith(".zip")).length);

            // A zip gone from the server: the indicator stops and no project is added.
            assertTrue(zip.delete());
            // The demo item now sits at position 2 because the downloaded project came before it.
            tile(grid(home), 2).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> home.findViewById(R.id.downloadUploadContainer).getVisibility() == View.GONE);
            assertEquals(3, home.projects.size());
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.stop();
        }
    }

    @Test
    public void olderHomeWarnsOfLowStorageAndCountsProjects() throws Exception {
        // No StatFs stats are registered for external storage yet, and with them missing the test
        // expects the low-storage dialog.
        com.gallezo.ActivityStartGalleZo home = start(com.gallezo.ActivityStartGalleZo.class);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.storage_warning_title), shadowOf(warning).getTitle().toString());
        Button projects = home.findViewById(R.id.projectsbutton);
        assertEquals(home.getString(R.string.your_projects_none), projects.getText().toString());
        home.onProjectsClick(null);
        // With no projects, the projects button shows a toast and starts nothing.
        assertEquals(home.getString(R.string.no_projects_alert), toast());
        assertNull(shadowOf(home).getNextStartedActivity());

        project("20250101_000000_000-aaaaaa[640 x 480][4]", 1000);
        // Clears the dialog from the first launch, so a null result below refers only to the
        // second launch.
        ShadowAlertDialog.reset();
        com.gallezo.ActivityStartGalleZo again = start(com.gallezo.ActivityStartGalleZo.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // On this second launch the warning comes as a toast instead of a dialog.
        assertEquals(again.getString(R.string.storage_warning_toast), toast());
        // The label is formatted with the project count, here 1.
        assertEquals(again.getString(R.string.your_projects, 1),
                ((Button) again.findViewById(R.id.projectsbutton)).getText().toString());
        again.onProjectsClick(null);
        assertEquals(ActivityProjects.class.getName(), started(again));
        again.onNewProjectClick(null);
        Intent create = shadowOf(again).getNextStartedActivity();
        assertEquals(ActivityAnimate.class.getName(), create.getComponent().getClassName());
        assertTrue((create.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(again.Global().tempProjectFolder.isDirectory());
        again.onLibraryClick(null);
        assertEquals(ActivityComicLibrary.class.getName(), started(again));

        // Arguments are block count, free blocks and available blocks; registering ample space is
        // expected to silence both the dialog and the toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 200000, 200000);
        // Cleared so that a null latest toast proves this launch showed none.
        ShadowToast.reset();
        start(com.gallezo.ActivityStartGalleZo.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void signInsThatFailGiveNoBonus() {
        ActivityStartGalleZo home = start();
        home.findViewById(R.id.gallezo_bottom_button_user).performClick();
        home.findViewById(R.id.login_google_button).performClick();
        ShadowActivity.IntentForResult google = shadowOf(home).getNextStartedActivityForResult();
        // The sign-in activity returns RESULT_CANCELED with no data, as a failed or abandoned
        // sign-in would.
        shadowOf(home).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // The second sign-in button is tapped without any result being delivered afterwards.
        home.findViewById(R.id.login_facebook_button).performClick();
        ShadowLooper.idleMainLooper();

        // No first login is remembered, the bonus text is still offered, and the balance stays at
        // the starting 30 coins.
        assertFalse(GlobalGalleZo.getRememberedFirstLogin(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.user_login_bonus_textview).getVisibility());
        assertEquals(30, UtilsGalleZo.getCoins(home));
        assertEquals("30", ((TextView) home.findViewById(R.id.coins_total_textview)).getText().toString());
    }

    @Test
    public void anOfflineCheckKeepsTheUserAndARestartHearsTheSignInStateAgain() {
        // The controller is kept so the lifecycle can be driven through a restart later.
        org.robolectric.android.controller.ActivityController<ActivityStartGalleZo> controller =
                Robolectric.buildActivity(ActivityStartGalleZo.class, new Intent()).setup();
        ActivityStartGalleZo home = controller.get();
        ShadowLooper.idleMainLooper();
        // Set directly on the field, so the gift button's user check meets this user.
        home.firebaseUser = new OfflineUser();
        home.findViewById(R.id.gift_store_button).performClick();
        ShadowLooper.idleMainLooper();
        // The toast shows the network exception's message, and the user is kept rather than signed
        // out.
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        assertNotNull(home.firebaseUser);

        // Runs the full stop and restart path; the test expects the activity to read the sign-in
        // state again and reset the field to null.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNull(home.firebaseUser);
    }

    /** A signed-in user whose reload finds no network. */
    private static class OfflineUser extends com.google.firebase.auth.FirebaseUser {
        public String getUid() { return "user-1"; }
        public String getEmail() { return "user@example.com"; }
        public String getDisplayName() { return "User"; }
        public Uri getPhotoUrl() { return null; }
        public List<? extends com.google.firebase.auth.UserInfo> getProviderData() { return new ArrayList<>(); }
        public com.google.android.gms.tasks.Task<Void> reload() {
            // reload completes as failed with a network exception whose message the test later
            // expects in the toast.
            return com.google.android.gms.tasks.Task.forFailure(new com.google.firebase.FirebaseNetworkException("No connection"));
        }
        public com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> linkWithCredential(
                com.google.firebase.auth.AuthCredential credential) { return null; }
        /**
         * Reports a Google provider, as a real signed-in account would.
         */
        public String getProviderId() { return "google.com"; }
    }

    @Test
    public void coinsAreKeptEncryptedSpentAndRefusedBelowZero() {
        ActivityStartGalleZo home = start();
        assertTrue(GlobalGalleZo.showCoinsInToast(home));
        // The starting balance is 30.
        assertEquals("You have 30", toast());

        // A negative amount spends coins: 30 - 5 leaves 25, and the toast shows "- 5".
        assertTrue(GlobalGalleZo.consumeCoins(home, -5));
        assertEquals("- 5", toast());
        assertEquals(25, UtilsGalleZo.getCoins(home));
        String stored = preferences().getString("appwpplrxbs", null);
        // The balance is stored under this key as three colon-separated parts, not as a plain
        // number.
        assertEquals(3, stored.split(":").length);

        // Spending 25 would leave exactly 0, which is allowed; 26 would leave -1, which is refused
        // with a toast.
        assertTrue(GlobalGalleZo.checkCoins(home, -25));
        assertFalse(GlobalGalleZo.checkCoins(home, -26));
        assertEquals("Sorry, No", toast());
        assertFalse(GlobalGalleZo.consumeCoins(home, -26));
        assertEquals("Failed - No", toast());
        // A positive amount passed to consumeCoins is refused, so the balance stays 25.
        assertFalse(GlobalGalleZo.consumeCoins(home, 5));
        assertEquals(25, UtilsGalleZo.getCoins(home));

        // Double coins (set here by the test; no stand-in sells it) doubles gains only.
        GlobalGalleZo.rememberDoubleCoins(home, true);
        // Gains are doubled: 25 + 2 × 20 = 65.
        assertEquals(65, UtilsGalleZo.addCoins(home, 20));
        // A spend is not doubled: 65 - 5 = 60.
        assertEquals(60, UtilsGalleZo.addCoins(home, -5));

        // A balance that does not decrypt under the stored keys counts as 10.
        preferences().edit().remove("bbslgwre").commit();
        // The stored 60 no longer counts; the fallback value is returned instead.
        assertEquals(10, UtilsGalleZo.getCoins(home));
    }

    @Test
    public void giftVideoAndPurchasesLeaveTheCoinsUnchanged() {
        // Recorded before launch: six crops and four drawings, which the test expects to make the
        // gift button visible.
        UtilsGalleZo.addCropObjectCount(RuntimeEnvironment.getApplication(), 6);
        UtilsGalleZo.addDrawObjectCount(RuntimeEnvironment.getApplication(), 4);
        ActivityStartGalleZo home = start();
        View gift = home.findViewById(R.id.gift_store_button);
        assertEquals(View.VISIBLE, gift.getVisibility());
        for (String pack : new String[] {"500", "1000", "5000"}) {
            // buyCoinsClick reads the pack size from the clicked view's tag, so a bare View
            // carrying the tag is enough.
            View button = new View(home);
            button.setTag(pack);
            home.buyCoinsClick(button);
        }
        home.buyDoubleCoinsClick(null);
        home.buyCommercialLicenseClick(null);
        ShadowLooper.idleMainLooper();
        // No purchase flow completes here, so the balance and both remembered flags stay at their
        // defaults.
        assertEquals(30, UtilsGalleZo.getCoins(home));
        assertFalse(GlobalGalleZo.getRememberedDoubleCoins(home));
        assertFalse(GlobalGalleZo.getRememberedCommercialLicense(home));

        gift.performClick();
        home.findViewById(R.id.loading_reward_ad_icon).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the reward-ad icon adds no coins either.
        assertEquals(30, UtilsGalleZo.getCoins(home));
    }

    @Test
    public void remoteConfigDialogsKeepTheirRules() {
        ActivityStartGalleZo home = start();
        // A version of 0 triggers no update dialog.
        home.checkAppVersionoOnFirebaseRemoteConfig(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home.checkAppVersionoOnFirebaseRemoteConfig(99);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_dialog_title), shadowOf(update).getTitle().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The started intent wraps the store intent in EXTRA_INTENT, and the inner intent's data
        // is the store Uri.
        Intent store = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("market://details?id=" + home.getPackageName()), store.getData());
        ShadowAlertDialog.reset();
        // Each dialog is shown once per value: repeating the same version or the same message
        // shows nothing the second time.
        home.checkAppVersionoOnFirebaseRemoteConfig(99);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        home.checkGlobalMessageOnFirebaseRemoteConfig("Hello");
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        home.checkGlobalMessageOnFirebaseRemoteConfig("Hello");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static ActivityStartGalleZo start() {
        return start(ActivityStartGalleZo.class);
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup runs create, start and resume; idling afterwards runs anything those steps posted
        // to the main looper.
        T activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String started(Activity activity) {
        // Removes the intent from the queue, so successive calls return successive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static File project(String name, long age) {
        // Folders go in the app's tempFolder, where the home screen looks for projects.
        File folder = new File(((Global) RuntimeEnvironment.getApplication()).tempFolder, name);
        // mkdirs returns false when the folder already exists, so reusing a name within one test
        // fails here.
        assertTrue(folder.mkdirs());
        // Modification time = now - 100000 + age, so age 2000 gives 98 s ago and sorts before age
        // 1000 at 99 s ago.
        assertTrue(folder.setLastModified(System.currentTimeMillis() - 100000 + age));
        return folder;
    }

    private static GridView grid(ActivityStartGalleZo home) {
        // The first child of projects_recyclerview is expected to be the GridView. Measuring and
        // laying it out at an exact 480x1600 makes it create its tile views, and calling this
        // again after a change rebuilds them.
        GridView grid = (GridView) home.projects_recyclerview.getChildAt(0);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    private static View tile(GridView grid, int position) {
        // Turns an adapter position into a child index; with the tall layout every tile fits, so
        // the first visible position is 0.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** The main colour of a tile's preview: Color.RED, GREEN or BLUE. */
    private static int hue(View tile) {
        // Samples pixel (4, 4), well inside the 32x24 generated images.
        int pixel = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.project_image)).getDrawable()).getBitmap().getPixel(4, 4);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // For example r=200, g=20, b=30 gives RED. A tie between red and green falls to GREEN, and
        // three equal channels fall to BLUE.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }

    private static void answer(boolean yes) {
        (ShadowAlertDialog.getLatestAlertDialog())
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the button click posted, such as the delete or the copy and the grid
        // refresh.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the latest toast (the app's toasts carry their text in a custom view). */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static void image(File file, String colour) throws IOException, InterruptedException {
        // A single frame of solid colour at 32x24, and ffmpeg picks the image format from the
        // file's extension.
        ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":size=32x24", "-frames:v", "1", file.getPath());
    }

    private static void ffmpeg(String... args) throws IOException, InterruptedException {
        // -y overwrites existing files, and -v error limits output to errors.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        command.addAll(List.of(args));
        // stderr is merged into stdout, and all output is read before waitFor so a full pipe
        // cannot stall the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the test with ffmpeg's output as the message.
        assertEquals(out, 0, process.waitFor());
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s; past it the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A real sleep lets background threads progress, then 20 ms of looper time delivers
            // whatever they posted.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
