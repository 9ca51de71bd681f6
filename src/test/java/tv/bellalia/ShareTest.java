/*
 * Robolectric tests for the share screens and the network, notification and push code around them.
 * Each test starts from Host.install and a one-second clip that ffmpeg writes into a temporary
 * folder. It then starts ActivityShare or ActivityShareGif through Host.start with the clip's file
 * Uri, calls the click handlers directly and checks started intents, files under DCIM, media
 * scanner paths, toasts, dialogs, analytics log lines and notifications. Background work posts its
 * results to the main looper, so await polls a condition while idling that looper. serverAnswering
 * points server_url at a ReplacementServer fed a health.json. Two @Implements classes replace
 * MediaScannerConnection.scanFile for the tests that configure them, and ScannedMedia answers
 * media store queries for the scanner that hands out content addresses.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;
import tv.bellalia.service.BellaLiaParseReceiver;
import tv.bellalia.service.BellaLiaService;
import tv.bellalia.service.MyFirebaseMessagingService;

/** The share screens: play, save, share intents, ads, rating, the community upload and the health check. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * TemporaryFolder gives each test its own directory and deletes it after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Recreated by installed before every test, so each test starts from an unsaved, unscanned
     * clip.
     */
    private File movie;

    @Before
    public void installed() throws Exception {
        Host.install();
        movie = media("temp-audio.mp4");
    }

    /** A one-second clip made by ffmpeg, of the kind the name's extension says. */
    private File media(String name) throws Exception {
        File out = new File(temp.getRoot(), name);
        // lavfi's testsrc generates 1 s of a 160x120 pattern at 5 frames per second, which is five
        // frames. ffmpeg chooses the container from the output extension, so "temp.gif" yields a
        // GIF and ".mp4" an MP4. "-v error" limits the output to errors, and redirectErrorStream
        // merges stderr into stdout.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=5", out.getPath()).redirectErrorStream(true).start();
        // A nonzero exit code fails the test here; if the ffmpeg binary cannot be found, start
        // throws IOException before this line.
        assertEquals(0, ffmpeg.waitFor());
        return out;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline. The condition is checked before any sleep, so one that already holds
        // returns at once. Otherwise each pass sleeps 20 ms to give other threads time, then runs
        // whatever they posted to the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static ShadowNotificationManager notifications() {
        // The shadow of the application's notification manager sees notifications posted from any
        // context of the app, including the share screen and the push service.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent target(Notification n) {
        // The intent saved in the notification's PendingIntent, which is what a tap on the
        // notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The app's own analytics events, as its tracker writes them to the log. */
    private static boolean tracked(String event) {
        // Matches a substring of any message logged under the tag GoogleAnalytics, so an event
        // name only needs to appear inside the logged text.
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(log -> log.msg.contains(event));
    }

    private static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers only a package name, with no activities. That is enough for package lookups to
        // find the app, but not for any intent to resolve into it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static ReplacementServer serverAnswering(File data, String health) throws Exception {
        data.mkdirs();
        // The health answer is written as health.json in the data directory before the server
        // starts over it; later steps rewrite the same file to change the answer.
        Files.write(new File(data, "health.json").toPath(), health.getBytes(StandardCharsets.UTF_8));
        ReplacementServer server = ReplacementServer.start(data);
        // commit stores the URL synchronously, so the next screen started reads this server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url()).commit();
        return server;
    }

    private static String lastToast() {
        // Valid only when the latest toast has a custom view with R.id.text, which holds for the
        // app toasts checked here.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** An installed app that takes ACTION_SEND of the given type. */
    private static void installSendTarget(String packageName, String activity, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, activity);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component must exist before an intent filter can be attached to it.
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        // CATEGORY_DEFAULT is needed because an implicit intent passed to startActivity only
        // resolves to filters that declare the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Covers the full path on one screen: play, save, each app-specific share with and without an
     * installed target, the general chooser, and going home.
     */
    @Test
    public void shareScreenPlaysTheMovieSavesItToDcimAndSharesIt() throws Exception {
        Uri uri = Uri.fromFile(movie);
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", uri));
        // The VideoView is expected to receive the extra's Uri unchanged.
        assertEquals(uri.toString(), shadowOf((VideoView) share.findViewById(R.id.video)).getVideoURIString());

        // Saving is expected to write exactly one .mp4 into DCIM/<app_name> with the same byte
        // length, hand its path to the media scanner, and toast the absolute path.
        share.onSaveClick(null);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                share.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertEquals(movie.length(), saved[0].length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertTrue(lastToast().contains(saved[0].getAbsolutePath()));

        installSendTarget("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", "video/*");
        View button = share.findViewById(R.id.shareToCommunity);
        share.onShareFacebookClick(button);
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals("video/*", facebook.getType());
        assertEquals(uri, facebook.getParcelableExtra(Intent.EXTRA_STREAM));

        // No target is installed for this button, so nothing starts and a toast explains that the
        // app is not installed.
        share.onShareTwitterClick(button);
        assertNull(shadowOf(share).getNextStartedActivity());
        assertTrue(lastToast().startsWith("The Twitter app has not been installed"));

        share.onShareMoreClick(button);
        // The general share wraps the send intent in ACTION_CHOOSER; the inner intent carries the
        // same stream Uri.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent more = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, more.getParcelableExtra(Intent.EXTRA_STREAM));

        share.onHomeClick(null);
        // Home starts ActivityCreateProject with FLAG_ACTIVITY_CLEAR_TOP and finishes the share
        // screen.
        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals(ActivityCreateProject.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(share.isFinishing());
    }

    @Test
    public void gifScreenShowsTheGifSavesItAndSharesIt() throws Exception {
        File gif = media("temp.gif");
        Uri uri = Uri.fromFile(gif);
        ActivityShareGif share = Host.start(ActivityShareGif.class, new Intent().putExtra("uri", uri));
        WebView web = share.findViewById(R.id.gifwebview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"file://" + gif.getPath() + "\""));

        // Saving the GIF keeps its .gif extension and byte length.
        share.onSaveClick(null);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                share.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".gif"));
        assertEquals(gif.length(), saved[0].length());

        installSendTarget("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity",
                "image/gif");
        share.onShareInstagramClick(web);
        Intent instagram = shadowOf(share).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getComponent().getPackageName());
        assertEquals("image/gif", instagram.getType());
        assertEquals(uri, instagram.getParcelableExtra(Intent.EXTRA_STREAM));
        // The caption is expected exactly, including its leading space.
        assertEquals(" #bellalia #stopmotion", instagram.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appSpecificSharesGoToTheirPackageAndEmailToAChooser() throws Exception {
        Uri uri = Uri.fromFile(movie);
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", uri));
        View button = share.findViewById(R.id.shareToCommunity);
        share.onShareYoutubeClick(button);
        // Unsaved, the movie goes to the media scanner first and YouTube gets the scanner's URI.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(movie.getPath()));
        // The default shadow scanner never calls back, so no content Uri arrives and nothing is
        // started yet.
        assertNull(shadowOf(share).getNextStartedActivity());
        share.hasSave = true; // as once the scanner has answered for a saved copy
        // With hasSave set, the intent is expected to target the package through setPackage, not a
        // component, and to carry the original file Uri.
        share.onShareYoutubeClick(button);
        Intent youtube = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, youtube.getAction());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("video/*", youtube.getType());
        assertEquals(uri, youtube.getParcelableExtra(Intent.EXTRA_STREAM));

        share.onShareEmailClick(button);
        // Email goes through a chooser whose wrapped intent has type message/rfc822 and the same
        // stream.
        Intent email = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals(uri, email.getParcelableExtra(Intent.EXTRA_STREAM));

        // With no Uri to share, the general share and save are expected to start nothing and not
        // throw.
        share.shareVideoUri = null;
        share.onShareMoreClick(button);
        share.onSaveClick(button);
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    /** The host's media scanner as a device has it: each scanned file gets a content:// address. */
    @Implements(MediaScannerConnection.class)
    public static class AnsweringScanner {
        static final Map<Uri, String> scanned = new HashMap<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            Uri uri = Uri.parse("content://media/external/video/media/" + (scanned.size() + 1));
            scanned.put(uri, paths[0]);
            // The callback runs synchronously inside scanFile, so the screen has its content Uri
            // before scanFile returns. Only the first path and the first type are looked at.
            callback.onScanCompleted(paths[0], uri);
        }
    }

    /** The media store's DATA column of what the scanner has answered for. */
    public static class ScannedMedia extends Host.Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[] {AnsweringScanner.scanned.get(uri)});
            return cursor;
        }
    }

    @Test
    @Config(shadows = AnsweringScanner.class)
    public void onceTheScannerHasAnsweredSaveAndSharesReadTheTypeFromTheFile() throws Exception {
        Robolectric.setupContentProvider(ScannedMedia.class, MediaStore.AUTHORITY);
        installSendTarget("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", "video/*");
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
        View button = share.findViewById(R.id.shareToCommunity);
        share.onShareYoutubeClick(button);
        // Runs anything the share screen posted from the scanner callback before the checks.
        ShadowLooper.idleMainLooper();
        // After the scanner answers, shareVideoUri is expected to become the content Uri, and the
        // started share is expected to carry it.
        assertEquals("content", share.shareVideoUri.getScheme());
        assertEquals(share.shareVideoUri, shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        share.onSaveClick(button);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                share.getString(R.string.app_name)).listFiles();
        assertTrue(saved[0].getName().endsWith(".mp4"));
        // The saved copy is scanned as well, and shareVideoUri is expected to move to its new
        // content address, which maps to the DCIM path.
        assertEquals(saved[0].getPath(), AnsweringScanner.scanned.get(share.shareVideoUri));

        share.onShareFacebookClick(button);
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals("video/*", facebook.getType());
    }

    /** The host's media scanner when a scan fails: no content:// address comes back. */
    @Implements(MediaScannerConnection.class)
    public static class FailingScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // A failed scan reports a null Uri, as the platform callback does when a scan fails.
            callback.onScanCompleted(paths[0], null);
        }
    }

    @Test
    @Config(shadows = FailingScanner.class)
    public void whenTheScannerFailsSharesKeepTheMovieOrItsSavedCopy() throws Exception {
        installSendTarget("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", "video/*");
        Uri uri = Uri.fromFile(movie);
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", uri));
        View button = share.findViewById(R.id.shareToCommunity);
        share.onShareYoutubeClick(button);
        ShadowLooper.idleMainLooper();
        // With no content address, the share keeps the original file Uri.
        assertEquals(uri, shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        share.onSaveClick(button);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                share.getString(R.string.app_name)).listFiles();
        share.onShareFacebookClick(button);
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals("video/*", facebook.getType());
        // After a save, the share is expected to use the saved copy's file Uri.
        assertEquals(Uri.fromFile(saved[0]), facebook.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void redirectTaskReportsWhereTheAddressLeads() throws Exception {
        // A JDK HTTP server on loopback; port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track", exchange -> {
            exchange.getResponseHeaders().add("Location", "/files/track.mp3");
            // A 302 with a relative Location; -1 means the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            // The task only needs a plain activity as its context.
            TaskGetRedirectedUrl task = new TaskGetRedirectedUrl(Robolectric.setupActivity(Activity.class));
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/track");
            await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            // The Location header is recorded exactly as sent, relative path included, and toasted
            // with a "redirectURL: " prefix.
            assertEquals("/files/track.mp3", task.redirectURL);
            assertEquals("redirectURL: /files/track.mp3", lastToast());
        } finally {
            // stop(0) sits in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void adChainOfTheShareScreenEndsWithTheHintHidden() {
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
        View hint = share.findViewById(R.id.share_ad_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Advances the main looper 2 s so the delayed ad steps run, then idles again for what
        // those steps posted. The log must show each step tried, and the hint must end hidden.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(tracked("Share-Mopub-moPubInterstitial"));
        assertTrue(tracked("Share-Facebook-native"));
        assertTrue(tracked("onAdFailedToLoad"));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void everyFifthVideoAsksForARatingUntilRated() {
        Application app = RuntimeEnvironment.getApplication();
        // With four videos counted before, this start makes the fifth, which is expected to show
        // the rating dialog and hide the ad hint.
        UtilsBellaLia.setPreference(app, "number_of_videos_created", 4);
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(share.getString(R.string.dialog_rate_after_video_created_title), shadowOf(rate).getTitle().toString());
        assertEquals(View.GONE, share.findViewById(R.id.share_ad_hint).getVisibility());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the store details page of the edu package and marks the app as
        // rated.
        assertEquals(Uri.parse("market://details?id=tv.bellalia.edu"), shadowOf(share).getNextStartedActivity().getData());
        assertTrue(UtilsBellaLia.getAlreadyRated(app));

        // The dialog record is cleared so the next assertNull only sees a dialog from the next
        // start.
        ShadowAlertDialog.reset();
        // At 9 the next start is the tenth video, a multiple of five, but the app is already
        // rated, so no dialog appears and the hint stays visible.
        UtilsBellaLia.setPreference(app, "number_of_videos_created", 9);
        share.Global().hasPro = false; // the edu build turns pro once billing has answered; ads are for the others
        ActivityShare next = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, next.findViewById(R.id.share_ad_hint).getVisibility());
    }

    @Test
    public void healthCheckPostsEachAnnouncementOnce() throws Exception {
        File data = new File(temp.getRoot(), "server");
        // newshare holds a text and a video id separated by "||". The first check is expected to
        // post three notifications, one each for newshare, version and slideshow.
        ReplacementServer server = serverAnswering(data,
                "{\"newshare\":\"Great clip||abc123\",\"version\":\"9.9\",\"slideshow\":\"1\"}");
        try {
            ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
            // Both waits are needed: the health flag is set before the notifications posted from
            // the background task appear.
            await(() -> share.Global().serverHealthy);
            await(() -> notifications().size() == 3);
            // The text before "||" becomes the content text, and the id after it becomes
            // notifyvideoid on the community screen's intent.
            Notification featured = notifications().getNotification(987654321);
            assertEquals("BellaLia Featured video", shadowOf(featured).getContentTitle().toString());
            assertEquals("Great clip", shadowOf(featured).getContentText().toString());
            assertEquals(ActivityCommunity.class.getName(), target(featured).getComponent().getClassName());
            assertEquals("abc123", target(featured).getStringExtra("notifyvideoid"));
            assertEquals(Uri.parse("market://details?id=tv.bellalia"),
                    target(notifications().getNotification(98765432)).getData());
            assertEquals(Uri.parse("market://details?id=tv.bellalia.slideshow"),
                    target(notifications().getNotification(9872342)).getData());

            ((NotificationManager) share.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // With the same answer and no notifications left after cancelAll, a second check posts
            // nothing, which shows each announcement is remembered once shown.
            TaskCheckServerHealthAndNotification again = new TaskCheckServerHealthAndNotification(share);
            again.execute();
            await(() -> again.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(0, notifications().size());

            // The changed newshare has no "||" part, the version is unchanged and slideshow is a
            // new value. Only the featured notification is expected to be posted again.
            Files.write(new File(data, "health.json").toPath(),
                    "{\"newshare\":\"Another clip\",\"version\":\"9.9\",\"slideshow\":\"2\"}".getBytes(StandardCharsets.UTF_8));
            TaskCheckServerHealthAndNotification changed = new TaskCheckServerHealthAndNotification(share);
            changed.execute();
            await(() -> changed.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(1, notifications().size());
            assertEquals("Another clip", shadowOf(notifications().getNotification(987654321)).getContentText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void communityShareNeedsAccountsYoutubeAndAHealthyServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
        share.onShowDialogShareClick(null);
        // The first click is expected to ask for GET_ACCOUNTS before anything else.
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The grant is delivered to the handler directly, as the system would after the request;
        // without the video app installed, an install dialog follows.
        share.onRequestPermissionsResult(120, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(share.getString(R.string.dialog_install_youtube_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        installApp("com.google.android.youtube");
        // Waits for the health task to log its outcome. With no server set up in this test, the
        // click then toasts the server-down message.
        await(() -> ShadowLog.getLogsForTag(TaskCheckServerHealthAndNotification.TAG).size() > 0);
        share.onShowDialogShareClick(null);
        assertEquals(share.getString(R.string.server_down_share), lastToast());
    }

    @Test
    public void communityShareUploadsThroughTheYoutubeApiAndFailsCleanlyWithoutSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        installApp("com.google.android.youtube");
        // An empty JSON object is enough for the screen to mark the server as healthy.
        ReplacementServer server = serverAnswering(new File(temp.getRoot(), "server"), "{}");
        // Kept so the JVM-wide default selector can be restored in finally; otherwise it would
        // affect the tests that run after this one.
        ProxySelector system = ProxySelector.getDefault();
        // The host has no way out: the upload's connection goes to a socket here that refuses it.
        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array lets the accept thread hand back the first request line, or the
            // exception text, to the test thread.
            String[] request = new String[1];
            Thread gate = new Thread(() -> {
                try (Socket s = refusing.accept()) {
                    // For HTTPS through an HTTP proxy, the first line the client sends is a
                    // CONNECT request naming the host and port.
                    request[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                } catch (IOException e) {
                    request[0] = e.toString();
                }
            });
            gate.start();
            // Every URI is routed through an HTTP proxy at the listening socket, which accepts one
            // connection, reads a line and closes it.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, refusing.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            ActivityShare share = Host.start(ActivityShare.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
            await(() -> share.Global().serverHealthy);
            // The text in braces in the folder name is expected to fill the title field of the
            // share dialog.
            share.Global().tempProjectFolder = new File(temp.getRoot(), "20260101_000000_000-abcdef{My clip}");
            share.onShowDialogShareClick(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.share_hint)).getText().toString()
                    .startsWith(share.getString(R.string.size)));
            EditText title = dialog.findViewById(R.id.share_text);
            assertEquals("My clip", title.getText().toString());
            Button send = dialog.findViewById(R.id.button_share);
            // The checks run in order: an empty title is refused first, then a missing category,
            // until the stop-motion switch gives one; only then does the dialog close and the
            // upload start.
            title.setText("");
            send.performClick();
            assertEquals(share.getString(R.string.video_title_required), lastToast());
            title.setText("My clip");
            send.performClick();
            assertEquals(share.getString(R.string.video_category_required), lastToast());
            ((Switch) dialog.findViewById(R.id.switch_stopmotion)).setChecked(true);
            send.performClick();
            assertFalse(dialog.isShowing());
            assertEquals(share.getString(R.string.share_to_youtube_start), lastToast());

            ProgressBar progress = share.findViewById(R.id.loadingProgress);
            // Progress reaching 100 marks the end of the failed upload; join waits up to 5 s for
            // the accept thread to finish.
            await(() -> progress.getProgress() == 100);
            gate.join(5000);
            // request[0] is passed as the message, so a failure shows what actually arrived or the
            // exception text.
            assertTrue(request[0], request[0].startsWith("CONNECT www.googleapis.com:443"));
            // No completion notification is expected, the progress bar ends hidden, and the start
            // toast stays the last one shown, so no success or error toast replaced it.
            assertNull(notifications().getNotification(987654));
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(share.getString(R.string.share_to_youtube_start), lastToast());
            assertEquals("My clip", UtilsYoutube.textToShare);

            share.onShowDialogShareClick(null);
            // A second attempt after one upload is expected to toast the share-again message
            // rather than open the dialog.
            assertEquals(share.getString(R.string.share_to_youtube_again), lastToast());
        } finally {
            ProxySelector.setDefault(system);
            server.stop();
        }
    }

    /** The community screen started as the app starts it, once its list has come (or not). */
    private static ListView community() throws InterruptedException {
        ActivityCommunity community = Host.start(ActivityCommunity.class, new Intent());
        // Each call starts a new community screen and waits until its loading view is GONE,
        // whether the list loaded or the request failed.
        await(() -> community.findViewById(R.id.loading).getVisibility() == View.GONE);
        return community.findViewById(R.id.community_list);
    }

    private static String row(ListView list, int position) {
        // getChildAt counts visible rows, which match list positions here because the short lists
        // start unscrolled.
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.video_title)).getText() + " / "
                + ((TextView) row.findViewById(R.id.video_channel)).getText();
    }

    private static int emptyText(ListView list) {
        // The empty text is a sibling of the list, so it is looked up in the list's parent.
        return ((View) list.getParent()).findViewById(R.id.community_empty).getVisibility();
    }

    @Test
    public void communityListsTheSharedVideosInTheChosenOrderAndATapPlaysOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServer server = serverAnswering(new File(temp.getRoot(), "server"), "{}");
        try {
            ListView list = community();
            // A fresh server has nothing shared yet, so the list is empty and the empty text
            // shows.
            assertEquals(0, list.getCount());
            assertEquals(View.VISIBLE, emptyText(list));

            ActivityIAPBase sharing = (ActivityIAPBase) list.getContext();
            String thumbnail = Uri.fromFile(media("thumb.gif")).toString();
            // v1 is reported twice and v2 once. Newest order is expected to list one row per
            // video, Second before First.
            UtilsYoutube.sendUploadedToServer(sharing, "v1", "Ann", "First", thumbnail);
            UtilsYoutube.sendUploadedToServer(sharing, "v1", "Ann", "First", thumbnail);
            UtilsYoutube.sendUploadedToServer(sharing, "v2", "Bob", "Second", thumbnail);

            ListView newest = community();
            assertEquals(2, newest.getCount());
            assertEquals("Second / Bob", row(newest, 0));
            assertEquals("First / Ann", row(newest, 1));
            assertEquals(View.GONE, emptyText(newest));
            ImageView image = newest.getChildAt(0).findViewById(R.id.video_thumbnail);
            // Thumbnails load in the background; this waits until the first row's image view has a
            // drawable.
            await(() -> image.getDrawable() != null);

            UtilsBellaLia.setPreference(app, "community_default", "popular");
            ListView popular = community();
            // Under popular, First (reported twice) is expected ahead of Second.
            assertEquals("First / Ann", row(popular, 0));
            assertEquals("Second / Bob", row(popular, 1));
            // A tap on a row starts the player with that row's video id.
            popular.performItemClick(popular.getChildAt(0), 0, 0);
            Intent play = shadowOf((ActivityCommunity) popular.getContext()).getNextStartedActivity();
            assertEquals(ActivityYoutubeVideo.class.getName(), play.getComponent().getClassName());
            assertEquals("v1", play.getStringExtra("youtube-video-id"));
        } finally {
            server.stop();
        }
        // An address where the test expects no answer: the list stays empty and the empty text
        // shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:9").commit();
        ListView unanswered = community();
        assertEquals(0, unanswered.getCount());
        assertEquals(View.VISIBLE, emptyText(unanswered));

        // with no setting the code's addresses go to this machine
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("server_url").commit();
        assertEquals("http://127.0.0.1:7979/api/store/latest", UtilsBellaLia.serverUrl(app, "http://10.1.1.8:7979/api/store/latest"));
    }

    @Test
    public void pushMessagesBecomeTheirNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data",
                "{\"nt\":\"Update\",\"nm\":\"New things\",\"v\":\"9.9\",\"p\":\"com.animatives.bestbit\"}"), "body"));
        Notification update = notifications().getNotification(98765432);
        assertEquals("Update", shadowOf(update).getContentTitle().toString());
        assertEquals(Uri.parse("market://details?id=tv.bellalia.edu"), target(update).getData());
        assertEquals(Uri.parse("market://details?id=com.animatives.bestbit"),
                target(notifications().getNotification(9872342)).getData());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("BESTBIT_APP_READY", false));
        // A tap on either opens the store app.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        // A store activity with a market filter is registered so both notification intents can be
        // resolved against it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        assertEquals(store.getPackageName(), app.getPackageManager().resolveActivity(target(update), 0).activityInfo.packageName);
        assertEquals(store.getPackageName(), app.getPackageManager()
                .resolveActivity(target(notifications().getNotification(9872342)), 0).activityInfo.packageName);

        // A vid message is expected to post nothing until the video app is installed. After that,
        // it posts a notification opening the community screen with notifyvideoid.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data",
                "{\"nt\":\"Watch\",\"nm\":\"A clip\",\"vid\":\"abc123\"}"), null));
        assertNull(notifications().getNotification(987654321));
        installApp("com.google.android.youtube");
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data",
                "{\"nt\":\"Watch\",\"nm\":\"A clip\",\"vid\":\"abc123\"}"), null));
        Intent video = target(notifications().getNotification(987654321));
        assertEquals(ActivityCommunity.class.getName(), video.getComponent().getClassName());
        assertEquals("abc123", video.getStringExtra("notifyvideoid"));

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data",
                "{\"nt\":\"News\",\"nm\":\"Read it\",\"link\":\"https://bellalia.example/news\"}"), null));
        // A link message posts a notification whose intent views that link.
        assertEquals(Uri.parse("https://bellalia.example/news"), target(notifications().getNotification(987654312)).getData());

        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data",
                "{\"nt\":\"Hello\",\"nm\":\"Plain\"}"), null));
        // A message with neither video nor link reuses the same notification id, replacing the
        // link one, and opens ActivityCreateProject with the text as notify_text.
        Intent plain = target(notifications().getNotification(987654312));
        assertEquals(ActivityCreateProject.class.getName(), plain.getComponent().getClassName());
        assertEquals("Plain", plain.getStringExtra("notify_text"));
    }

    @Test
    public void pushRulesSkipWhatIsNotWanted() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored version equals the message's v and notifications are turned off, so the
        // update message posts nothing.
        UtilsBellaLia.setPreference(app, "version-name", "9.9");
        UtilsBellaLia.setPreference(app, "receive_notification", false);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data",
                "{\"nt\":\"Update\",\"v\":\"9.9\",\"p\":\"com.gallezo\"}"), null));
        // Broken JSON and a payload without firebase_data are expected to post nothing and not
        // throw.
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("firebase_data", "{broken"), null));
        service.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("other", "x"), null));
        assertEquals(0, notifications().size());
        // Even with notifications off, the p field still sets its package's ready flag.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("COMIC_APP_READY", false));
    }

    @Test
    public void pushServiceReceiverAndServiceAreDeclaredAndRun() {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> push = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), push.get(0).serviceInfo.name);

        Intent broadcast = new Intent().setClass(app, BellaLiaParseReceiver.class);
        // Exactly one receiver is declared for the explicit broadcast, and delivering it is
        // expected to post no notification.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(broadcast, 0).size());
        app.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());

        Intent start = new Intent(app, BellaLiaService.class);
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        // buildIntentService and handleIntent run the service's intent handling on the test
        // thread; its first log line under its tag is checked.
        Robolectric.buildIntentService(BellaLiaService.class, start).create().handleIntent();
        assertEquals("Notification Service running", ShadowLog.getLogsForTag("BellaLiaService").get(0).msg);
    }
}
