/*
 * Exercises the projects list, the media-store and folder photo pickers, copying picked files into
 * a new project, and the social-image and Instagram flows under Robolectric. Each test clears the
 * shared media rows, creates an external Pictures folder, and starts a ReplacementServer over a
 * temporary "server" folder. The server's URL is stored under "server_url" in default shared
 * preferences, and paths built by url() address files in its "instagram" folder. Input pictures
 * and clips are real files made once per extension by ffmpeg and then reused from a cache. Work on
 * background threads is awaited by waitFor, which polls while advancing the main looper. Started
 * activities are followed through the shadows' next-started intents.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;
import tv.bellalia.instagram.InstagramClient;
import tv.bellalia.instagram.InstagramOAuthDialog;
import tv.bellalia.instagram.TaskGetUserFeed;
import tv.bellalia.model.VideoSelection;

/** The projects list, the photo pickers, copying photos into a project, social images and Instagram. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsAndPhotosTest {
    /**
     * Milliseconds in a day, used to backdate media rows.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /** Rows of the host's media store: path and date taken. */
    static final List<Object[]> media = new ArrayList<>();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ReplacementServer server;
    private File pictures;
    /** The replacement server's instagram/ folder. */
    private File instagram;

    @Before
    public void installed() throws IOException {
        Host.install();
        // The rows live in a static list that outlives each test, so they are cleared before each
        // one.
        media.clear();
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File data = temp.newFolder("server");
        instagram = new File(data, "instagram");
        instagram.mkdirs();
        // The server is started over the whole data folder, so files in its "instagram" folder are
        // reachable under "/instagram/".
        server = ReplacementServer.start(data);
        // commit() writes synchronously, so the URL is stored before any activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        // Stops the server after each test.
        server.stop();
    }

    private String url(String path) {
        // The path is appended to the server's base, for example "/instagram/1.jpg".
        return server.url() + path;
    }

    /** Real pictures and clips made by ffmpeg, once per kind. */
    private static final Map<String, byte[]> samples = new HashMap<>();

    /** A real picture (or, for .mp4, a one-second clip) made by ffmpeg. */
    static File make(File file) throws Exception {
        // Parent folders are created first, so callers can name files in folders that do not exist
        // yet.
        file.getParentFile().mkdirs();
        // The kind is the extension with its dot, such as ".jpg" or ".mp4". A name without a dot
        // makes lastIndexOf return -1, and substring then throws.
        String kind = file.getName().substring(file.getName().lastIndexOf('.'));
        // ffmpeg runs only for the first file of each extension; later files get a copy of the
        // cached bytes.
        if (!samples.containsKey(kind)) {
            File sample = File.createTempFile("sample", kind);
            // Uses ffmpeg's generated test pattern at 160×120 and 5 frames per second. A .mp4
            // keeps all five frames of its second; other kinds keep one frame, written in the
            // format the extension selects. ffmpeg must be on the PATH.
            Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=duration=1:size=160x120:rate=5", "-frames:v", kind.equals(".mp4") ? "5" : "1",
                    sample.getAbsolutePath()).redirectErrorStream(true).start();
            // A non-zero exit status fails the test before any empty sample can be cached.
            assertEquals(0, p.waitFor());
            samples.put(kind, Files.readAllBytes(sample.toPath()));
            sample.delete();
        }
        Files.write(file.toPath(), samples.get(kind));
        return file;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after sixty seconds, checking about every ten milliseconds.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // the clock moves on too, so delayed messages of the loaders' own threads come due
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // One last idle runs anything that was posted by the work that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    private static ArrayList<String> list(String... items) {
        // Returns a mutable ArrayList, which putStringArrayListExtra needs and which tests later
        // append to.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static String lines(File file) throws IOException {
        // Joins the lines with commas, so a whole order file can be matched by one regular
        // expression.
        return String.join(",", Files.readAllLines(file.toPath()));
    }

    /** The text of the app's latest toast. */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static Global global() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    // ---------- projects

    @Test
    public void facebookPhotosFromHomeSignInFirstAndSayWhenItFails() {
        ActivityCreateProject home = Host.start(ActivityCreateProject.class, new Intent());
        // The handler is called with a null view. The intent it starts is then run in
        // ActivityProjects, where sign-in fails.
        home.chooseImportFacebookClick(null);
        Host.start(ActivityProjects.class, shadowOf(home).getNextStartedActivity());
        assertEquals("Facebook sign-in failed", toast());
    }

    @Test
    public void projectRowShowsTheProjectAndItsButtonsOpenWhatTheySay() throws Exception {
        // The folder name carries the title in braces and a social tag, which the row checks below
        // read back as "Trip" and a visible Instagram button.
        File project = new File(global().tempFolder, "20260101_000000_000-abcdef-Instagram{Trip}[852 x 480][2]");
        make(new File(project, "1.jpg"));
        make(new File(project, "2.jpg"));
        make(new File(project, "3.jpg"));
        // Ten bytes are enough: these files only have to exist to show the play, audio and share
        // buttons.
        Files.write(new File(project, "temp.mp4").toPath(), new byte[10]);
        Files.write(new File(project, "temp-audio.mp4").toPath(), new byte[10]);
        // A hidden folder is not listed, so the list holds one row.
        new File(global().tempFolder, ".hidden").mkdirs();

        ActivityProjects projects = Host.start(ActivityProjects.class, new Intent());
        AbsListView list = projects.findViewById(R.id.projects_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        TextView text = row.findViewById(R.id.project_text);
        // The summary text and thumbnails are filled in later, so the test waits for them before
        // checking.
        waitFor(() -> text.getText().length() > 0);
        ImageView first = row.findViewById(R.id.project_image), last = row.findViewById(R.id.project_thumb3);
        waitFor(() -> first.getDrawable() != null && last.getDrawable() != null);
        assertEquals("Trip", ((TextView) row.findViewById(R.id.project_title)).getText().toString());
        // Only the three JPEGs count as pictures; the two .mp4 files do not.
        assertTrue(text.getText().toString().startsWith("3 pictures, "));
        assertEquals(View.VISIBLE, row.findViewById(R.id.project_instagram).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.project_facebook).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.project_share).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.project_gif).getVisibility());

        row.performClick();
        Intent open = shadowOf(projects).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(project), open.getParcelableExtra("previous_project_uri"));

        row.findViewById(R.id.project_play).performClick();
        Intent play = shadowOf(projects).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play opens temp-audio.mp4 in preference to temp.mp4.
        assertEquals(Uri.fromFile(new File(project, "temp-audio.mp4")), play.getData());

        row.findViewById(R.id.project_audio).performClick();
        Intent audio = shadowOf(projects).getNextStartedActivity();
        assertEquals(ActivityAudioAndMusic.class.getName(), audio.getComponent().getClassName());
        // The audio button passes temp.mp4 and makes this project the current one.
        assertEquals(Uri.fromFile(new File(project, "temp.mp4")), audio.getParcelableExtra("uri"));
        assertEquals(project, global().tempProjectFolder);

        row.findViewById(R.id.project_share).performClick();
        Intent share = shadowOf(projects).getNextStartedActivity();
        assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(project, "temp-audio.mp4")), share.getParcelableExtra("uri"));
    }

    @Test
    public void projectWithoutFramesOrMoviesShowsOnlyWhatItHas() throws Exception {
        File project = new File(global().tempFolder, "20260101_000000_000-abcdef[852 x 480][2]");
        project.mkdirs();
        // Only a GIF exists, so play, audio and share are hidden and only the GIF button leads on.
        Files.write(new File(project, "temp.gif").toPath(), new byte[10]);
        ActivityProjects projects = Host.start(ActivityProjects.class, new Intent());
        View row = ((AbsListView) projects.findViewById(R.id.projects_list)).getChildAt(0);
        TextView text = row.findViewById(R.id.project_text);
        waitFor(() -> text.getText().length() > 0);
        // With no title in the folder name, the row shows "Untitled".
        assertEquals("Untitled", ((TextView) row.findViewById(R.id.project_title)).getText().toString());
        assertTrue(text.getText().toString().startsWith("0 pictures, "));
        for (int button : new int[] {R.id.project_play, R.id.project_audio, R.id.project_share}) {
            assertEquals(View.GONE, row.findViewById(button).getVisibility());
        }
        row.findViewById(R.id.project_gif).performClick();
        Intent gif = shadowOf(projects).getNextStartedActivity();
        assertEquals(ActivityShareGif.class.getName(), gif.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(project, "temp.gif")), gif.getParcelableExtra("uri"));
    }

    // ---------- local photos

    /** The host's media store, as far as the pickers query its images. */
    public static class MediaImages extends Host.Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers with exactly the requested columns. DATA gets the row's path, _ID gets its
            // 1-based position, and every other column gets the row's date.
            MatrixCursor c = new MatrixCursor(projection);
            // Registers for change notices on the queried URI, so notifyChange on it makes the
            // picker query again.
            c.setNotificationUri(getContext().getContentResolver(), uri);
            for (Object[] row : media) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // indexOf compares the arrays by identity, so each row gets its own position,
                    // starting at 1.
                    values[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? row[0]
                            : projection[i].equals(MediaStore.Images.Media._ID) ? media.indexOf(row) + 1 : row[1];
                }
                c.addRow(values);
            }
            return c;
        }

    }

    private ActivitySelectPhotos selectPhotos(Intent intent, Object[]... rows) throws Exception {
        // Rows are appended to the shared list. The provider is then registered under the media
        // authority before the picker starts.
        media.addAll(Arrays.asList(rows));
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
        ActivitySelectPhotos activity = Host.start(ActivitySelectPhotos.class, intent);
        // Waits until the loader has filled the grid at least once.
        waitFor(() -> activity.gridview.getChildCount() > 0);
        return activity;
    }

    private static void tap(ActivitySelectPhotos activity, int position) {
        // The position doubles as the item id.
        activity.gridview.performItemClick(activity.gridview.getChildAt(position), position, position);
    }

    @Test
    public void selectedPhotosGoToTheEditor() throws Exception {
        long now = System.currentTimeMillis();
        String a = make(new File(pictures, "a.jpg")).getPath(), b = make(new File(pictures, "b.png")).getPath();
        // The second row points at a missing file and is dropped, so the grid shows two items. b
        // is dated thirty days back.
        ActivitySelectPhotos activity = selectPhotos(new Intent(), new Object[] {a, "" + now},
                new Object[] {new File(pictures, "gone.jpg").getPath(), "" + now}, new Object[] {b, "" + (now - 30 * DAY)});
        assertEquals(2, activity.gridview.getCount());
        // The newest item is labelled "today".
        assertEquals("today", ((TextView) activity.gridview.getChildAt(0).findViewById(R.id.text)).getText().toString());

        activity.onNextClick(null);
        assertEquals("Please select at least one photo", toast());
        tap(activity, 0);
        tap(activity, 1);
        assertEquals(View.VISIBLE, activity.gridview.getChildAt(1).findViewById(R.id.selected_mask).getVisibility());
        assertEquals(activity.getString(R.string.select_photos) + " - 2",
                ((TextView) activity.findViewById(R.id.select_frame_hint)).getText().toString());
        activity.onNextClick(null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), editor.getComponent().getClassName());
        // The editor receives b before a, though a was tapped first; b is the older photo.
        assertEquals(Arrays.asList(b, a), editor.getStringArrayListExtra("social-image"));
        // Copies are numbered from 1000000000, followed by six word characters and the source
        // name. The PNG is stored as .jpg.
        assertTrue(copiedInOrder(editor).matches("1000000000-\\w{6}-b\\.jpg,1000000001-\\w{6}-a\\.jpg"));
    }

    /** Starts the editor with the picked photos and gives the new project's order.txt. */
    private static String copiedInOrder(Intent intent) throws Exception {
        // Runs the editor on the picker's intent and reads the order file of the project it
        // creates.
        ActivityMain editor = Host.start(ActivityMain.class, intent);
        waitFor(() -> editor.numSelected > 0);
        return lines(new File(global().tempProjectFolder, "order.txt"));
    }

    @Test
    public void aChangedMediaStoreIsLoadedAnewAndDropsTheSelection() throws Exception {
        ActivitySelectPhotos activity = selectPhotos(new Intent(),
                new Object[] {make(new File(pictures, "a.jpg")).getPath(), "1"}, new Object[] {make(new File(pictures, "b.jpg")).getPath(), "1"});
        tap(activity, 0);
        media.add(new Object[] {make(new File(pictures, "c.jpg")).getPath(), "" + System.currentTimeMillis()});
        // The change notice makes the picker reload; the test waits for the count to move away
        // from 2.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitFor(() -> activity.gridview.getCount() != 2);
        assertEquals(3, activity.gridview.getCount());
        // The reload clears the earlier selection, so Next starts nothing.
        assertEquals(0, activity.numSelected);
        assertEquals(activity.getString(R.string.select_photos),
                ((TextView) activity.findViewById(R.id.select_frame_hint)).getText().toString());
        activity.onNextClick(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dayShortcutsAndAddModeReturnTheSelection() throws Exception {
        // Local midnight today. The rows are dated one minute after it (today), one hour before it
        // (yesterday), three days before it, and one with no date.
        long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        String[] paths = new String[4];
        for (int i = 0; i < 4; i++) {
            paths[i] = make(new File(pictures, i + ".jpg")).getPath();
        }
        ActivitySelectPhotos activity = selectPhotos(new Intent().putExtra("MARK_INTENT_ADD_PHOTOS", "MARK_INTENT_ADD_PHOTOS"),
                new Object[] {paths[0], "" + (midnight + 60000)}, new Object[] {paths[1], "" + (midnight - 3600000)},
                new Object[] {paths[2], "" + (midnight - 3 * DAY)}, new Object[] {paths[3], null});
        assertEquals("yesterday", ((TextView) activity.gridview.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // A row with a null date gets an empty label.
        assertEquals("", ((TextView) activity.gridview.getChildAt(3).findViewById(R.id.text)).getText().toString());
        activity.onTodayClick(null);
        assertEquals(1, activity.numSelected);
        activity.onYesterdayClick(null);
        // After the yesterday shortcut the count is still 1.
        assertEquals(1, activity.numSelected);
        activity.on7DaysClick(null);
        // The seven-day shortcut selects the three dated photos; the undated one is left out.
        assertEquals("3 photos are selected", toast());

        activity.onNextClick(null);
        // In add mode nothing new starts. The selection is returned as the result, oldest first.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(paths[2], paths[1], paths[0]),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("social-image"));
    }

    @Test
    public void folderPickerSendsTheFolderPictures() throws Exception {
        File holiday = new File(pictures, "Holiday");
        make(new File(holiday, "b.jpg"));
        make(new File(holiday, "a.png"));
        // The text file is not a picture, so the folder counts two.
        Files.write(new File(holiday, "notes.txt").toPath(), new byte[1]);
        new File(pictures, "Empty").mkdirs();

        ActivitySelectPhotos photos = selectPhotos(new Intent(), new Object[] {make(new File(pictures, "c.jpg")).getPath(), "1"});
        photos.onPickFolderClick(null);
        Intent pick = shadowOf(photos).getNextStartedActivity();
        assertEquals(ActivitySelectFolder.class.getName(), pick.getComponent().getClassName());
        ActivitySelectFolder folders = Host.start(ActivitySelectFolder.class, pick);
        // Browsing starts at the external storage folder.
        assertEquals(Environment.getExternalStorageDirectory(), folders.currentFolder);

        folders.goToFolder(new File(pictures, "Empty"));
        folders.selectCurrentFolder(null);
        assertEquals("There is no pictures in the current folder", toast());

        folders.goToFolder(pictures);
        // Row 0 goes up to the parent, as the click below shows, so a folder's row is its index in
        // files plus one.
        int row = Arrays.asList(folders.files).indexOf(holiday) + 1;
        AbsListView list = folders.findViewById(R.id.listview);
        list.performItemClick(null, row, row);
        assertEquals(holiday, folders.currentFolder);
        assertEquals(folders.getString(R.string.select_current_folder, 2),
                ((Button) folders.findViewById(R.id.select_current_folder)).getText().toString());
        list.performItemClick(null, 0, 0);
        assertEquals(pictures, folders.currentFolder);
        list.performItemClick(null, row, row);

        folders.selectCurrentFolder(null);
        Intent editor = shadowOf(folders).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), editor.getComponent().getClassName());
        // The folder's pictures are sent sorted by name: a.png before b.jpg.
        assertEquals(Arrays.asList(new File(holiday, "a.png").getPath(), new File(holiday, "b.jpg").getPath()),
                editor.getStringArrayListExtra("social-image"));
        assertTrue(copiedInOrder(editor).matches("1000000000-\\w{6}-a\\.jpg,1000000001-\\w{6}-b\\.jpg"));

        // In add mode the folder's pictures are returned as a result instead of opening the
        // editor.
        ActivitySelectFolder adding = Host.start(ActivitySelectFolder.class,
                new Intent().putExtra("MARK_INTENT_ADD_PHOTOS", "MARK_INTENT_ADD_PHOTOS"));
        adding.goToFolder(holiday);
        adding.selectCurrentFolder(null);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        assertEquals(2, shadowOf(adding).getResultIntent().getStringArrayListExtra("social-image").size());

        // with no storage folder to list there is nothing to select
        UtilsBellaLia.deleteDirectory(Environment.getExternalStorageDirectory());
        // A plain file now stands where the storage folder was, so there is no folder to list.
        assertTrue(Environment.getExternalStorageDirectory().createNewFile());
        ActivitySelectFolder none = Host.start(ActivitySelectFolder.class, new Intent());
        none.selectCurrentFolder(null);
        assertEquals("There is no pictures in the current folder", toast());
    }

    // ---------- copying into a project

    @Test
    public void photosAndClipsAreCopiedIntoANewProjectInOrder() throws Exception {
        File clip = make(new File(pictures, "clip.mp4"));
        // Registers the clip's size, its one-second duration, and a frame at 500000 microseconds
        // (half a second), so the clip can be turned into a still.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 500000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        // The missing second path is skipped, but the numbering keeps positions, so the clip
        // becomes 1000000002 and no 1000000001 exists.
        ArrayList<String> paths = list(make(new File(pictures, "b.png")).getPath(),
                new File(pictures, "gone.jpg").getPath(), clip.getPath(), make(new File(pictures, "a.jpg")).getPath());
        ActivityMain editor = Host.start(ActivityMain.class, new Intent().putStringArrayListExtra("social-image", paths));
        waitFor(() -> editor.numSelected > 0);

        File project = global().tempProjectFolder;
        String order = lines(new File(project, "order.txt"));
        // The clip is stored as a still named after it with .jpg added.
        assertTrue(order.matches("1000000000-\\w{6}-b\\.jpg,1000000002-\\w{6}-clip\\.mp4\\.jpg,1000000003-\\w{6}-a\\.jpg"));
        String[] names = order.split(",");
        // The select file equals the order file, so every copied item starts selected.
        assertEquals(order, lines(new File(project, "select.txt")));
        assertNotNull(BitmapFactory.decodeFile(new File(project, names[0]).getPath()));
        assertNotNull(BitmapFactory.decodeFile(new File(project, names[1]).getPath()));
        // readVideos maps the still's name back to the clip's source path.
        VideoSelection video = ActivityMain.readVideos(global()).get(names[1]);
        assertEquals(clip.getPath(), video.path);

        // adding more photos to this project keeps its frames and appends the new ones, selected
        editor.onActivityResult(3887, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("social-image", list(make(new File(pictures, "c.jpg")).getPath())));
        // Waits until the added photo brings the selection to four.
        waitFor(() -> editor.numSelected == 4);
        assertEquals(project, global().tempProjectFolder);
        // The new photo is appended after the existing ones and numbered from 1000000000 again.
        assertTrue(lines(new File(project, "order.txt")).matches(Pattern.quote(order) + ",1000000000-\\w{6}-c\\.jpg"));
    }

    // ---------- social images and Instagram

    @Test
    public void socialImagesAreChosenAndDownloadedIntoANewProject() throws Exception {
        make(new File(instagram, "1.jpg"));
        make(new File(instagram, "2.jpg"));
        make(new File(instagram, "v.mp4"));
        // x.jpg is not on the server. The three lists are parallel, and only the second item has a
        // clip.
        ArrayList<String> urls = list(url("/instagram/1.jpg"), url("/instagram/2.jpg"), url("/instagram/x.jpg"));
        Intent intent = new Intent().putStringArrayListExtra("social-image-urls-small", urls)
                .putStringArrayListExtra("social-image-urls-big", urls)
                .putStringArrayListExtra("social-video-urls", list(null, url("/instagram/v.mp4"), null));
        ActivitySocialImages social = Host.start(ActivitySocialImages.class, intent);
        // Only the item with a clip shows the video mask.
        assertEquals(View.VISIBLE, social.gridview.getChildAt(1).findViewById(R.id.video_mask).getVisibility());
        for (int i = 0; i < 3; i++) {
            social.gridview.performItemClick(social.gridview.getChildAt(i), i, i);
        }
        social.onNextClick(null);
        Intent next = shadowOf(social).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The clip URLs are passed on unchanged, nulls included.
        assertEquals(Arrays.asList(null, url("/instagram/v.mp4"), null), next.getStringArrayListExtra("social-video-urls"));

        // a clip that does not download drops its item only
        next.getStringArrayListExtra("social-image-urls").add(url("/instagram/2.jpg"));
        // Adds a fourth item: an image that exists, with a clip that is missing.
        next.getStringArrayListExtra("social-video-urls").add(url("/instagram/gone.mp4"));
        ExecutorService tasks = Executors.newSingleThreadExecutor();
        CountDownLatch started = new CountDownLatch(1);
        // The single worker thread is first blocked on the latch, so the editor's background task
        // queues behind it until the editor has been created.
        tasks.submit(() -> { started.await(); return null; });
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Global.socialCurrent = "instagram";
        ActivityMain editor = Host.start(ActivityMain.class, next);
        started.countDown();
        // An empty task submitted after the download runs only once the download has finished,
        // because the one thread takes tasks in order.
        tasks.submit(() -> { }).get(60, TimeUnit.SECONDS);
        tasks.shutdown();
        // the downloading thread leaves the list the grid reads to the UI thread
        assertNull(editor.imageFiles);
        ShadowLooper.idleMainLooper();
        File project = global().tempProjectFolder;
        // Because socialCurrent is set, the project name carries the Instagram tag.
        assertTrue(project.getName().contains("-Instagram["));
        // Two of the four items remain: the missing x.jpg and the item with the missing clip are
        // dropped.
        assertEquals(2, editor.imageFiles.size());
        String order = lines(new File(project, "order.txt"));
        // Names are built from timestamps. The first entry is the still of the downloaded clip,
        // and the second is 1.jpg.
        assertTrue(order.matches("\\d{8}_\\d{6}_\\d{3}\\.mp4\\.jpg,\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        VideoSelection video = ActivityMain.readVideos(global()).get(order.split(",")[0]);
        // The clip the video entry points to matches v.mp4 byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(instagram, "v.mp4").toPath()), Files.readAllBytes(new File(video.path).toPath())));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(instagram, "1.jpg").toPath()),
                Files.readAllBytes(new File(project, order.split(",")[1]).toPath())));
    }

    @Test
    public void instagramSignInFetchesTheFeedPageByPageIntoTheSocialImages() throws Exception {
        make(new File(instagram, "1.jpg"));
        make(new File(instagram, "2.png"));
        make(new File(instagram, "3.jpg"));

        // The social extra makes the projects screen open the OAuth dialog at once.
        ActivityProjects projects = Host.start(ActivityProjects.class, new Intent().putExtra("social", "instagram"));
        InstagramOAuthDialog dialog = (InstagramOAuthDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.webview);
        String auth = shadowOf(web).getLastLoadedUrl();
        assertTrue(auth.startsWith("https://api.instagram.com/oauth/authorize/?client_id="));
        assertTrue(auth.contains("&response_type=token&display=touch&scope=basic&redirect_uri=" + InstagramOAuthDialog.OAUTHCALLBACK_URI));

        // A redirect to the callback URI with a token in the fragment stands for a completed
        // sign-in.
        shadowOf(web).getWebViewClient().onPageStarted(web, InstagramOAuthDialog.OAUTHCALLBACK_URI + "#access_token=tok", null);
        assertFalse(dialog.isShowing());
        waitFor(() -> shadowOf(projects).peekNextStartedActivity() != null);
        Intent images = shadowOf(projects).getNextStartedActivity();
        assertEquals(ActivitySocialImages.class.getName(), images.getComponent().getClassName());
        List<String> feed = Arrays.asList(url("/instagram/1.jpg"), url("/instagram/2.png"), url("/instagram/3.jpg"));
        assertEquals(feed, images.getStringArrayListExtra("social-image-urls-small"));
        assertEquals(feed, images.getStringArrayListExtra("social-image-urls-big"));
        // The feed task logged twice under its tag while fetching this feed.
        assertEquals(2, ShadowLog.getLogsForTag(TaskGetUserFeed.TAG).size());
        assertEquals(Arrays.asList(null, null, null), images.getStringArrayListExtra("social-video-urls"));
        assertEquals("instagram", Global.socialCurrent);
        // The loading view is hidden once the feed has been handed on.
        waitFor(() -> projects.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(3, Host.start(ActivitySocialImages.class, images).gridview.getCount());
    }

    @Test
    public void instagramRefusalAndFailedFeedPages() throws Exception {
        ActivityProjects projects = Host.start(ActivityProjects.class, new Intent().putExtra("social", "instagram"));
        InstagramOAuthDialog dialog = (InstagramOAuthDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.webview);
        // A callback carrying an error in its fragment closes the dialog and is logged as a
        // cancel.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                InstagramOAuthDialog.OAUTHCALLBACK_URI + "#error=access_denied&error_description=no", null);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("InstagramClient").stream().anyMatch(log -> log.msg.equals("onCancel()")));

        // a page without pagination keeps its items; a failed page ends the feed with what it has
        Files.write(new File(instagram, "page.json").toPath(),
                "{\"data\":[{\"images\":{\"low_resolution\":{\"url\":\"L\"},\"thumbnail\":{\"url\":\"T\"},\"standard_resolution\":{\"url\":\"S\"}}}]}"
                        .getBytes(StandardCharsets.UTF_8));
        new TaskGetUserFeed(projects, url("/instagram/page.json")).execute();
        waitFor(() -> shadowOf(projects).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("S"), shadowOf(projects).getNextStartedActivity().getStringArrayListExtra("social-image-urls-big"));
        // A page that cannot be fetched still starts the next screen, with an empty list.
        new TaskGetUserFeed(projects, url("/instagram/missing.json")).execute();
        waitFor(() -> shadowOf(projects).peekNextStartedActivity() != null);
        assertEquals(0, shadowOf(projects).getNextStartedActivity().getStringArrayListExtra("social-image-urls-big").size());
    }

    @Test
    public void instagramUserIsRead() throws Exception {
        Files.write(new File(instagram, "user.json").toPath(), "{\"username\":\"ann\",\"full_name\":\"Ann Lee\"}".getBytes(StandardCharsets.UTF_8));
        InstagramClient client = new InstagramClient("id", Host.start(ActivityProjects.class, new Intent()));
        // The token is set directly, so getUser runs without a sign-in.
        client.mAccessToken = "tok";
        client.getUser();
        // getUser finishes off the calling thread, so the test waits for the full name to appear.
        waitFor(() -> client.fullname != null);
        assertEquals("ann", client.username);
        assertEquals("Ann Lee", client.fullname);
    }
}
