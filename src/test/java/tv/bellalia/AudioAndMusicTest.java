/*
 * Drives the audio-and-music screen and its two music pickers under Robolectric: recording over
 * the video, playback, deleting a recording or a music choice, local and online music, catalogue
 * caching, combining and skipping. Real media comes from the ffmpeg command-line tool and is
 * checked with ffprobe, so both must be on the path. installed() runs before each test: it makes
 * the project folder and a one-second movie, and it records every media-player source in opened.
 * HostMicrophone turns the app's recorder settings into a real 3GP file, and MediaStoreAudio feeds
 * audio rows to the local picker.
 */
package tv.bellalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import tv.bellalia.model.VideoSection;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import replacement.ReplacementServer;

/** The audio screen: record, delete, play; local and online music; combine and skip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioAndMusicTest.HostMicrophone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioAndMusicTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; the catalogue tests use it
     * as the replacement server's data root.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The project folder whose name installed() builds; tests look in it for audio.3gp, music.txt
     * and the combined temp-audio.mp4.
     */
    private File project;
    /**
     * The one-second movie inside project; its file Uri is the "uri" extra each screen is opened
     * with.
     */
    private File movie;
    /** What the host's media player was asked to play. */
    private final List<DataSource> opened = new ArrayList<>();

    @Before
    public void installed() throws Exception {
        Host.install();
        Global global = (Global) RuntimeEnvironment.getApplication();
        // The folder is made inside the application's tempFolder, and the first test asserts that
        // the screen takes it as tempProjectFolder.
        project = new File(global.tempFolder, "20260101_000000_000-abcdef[160 x 120][2]");
        // mkdirs returns false if the folder already exists or cannot be made, so the test stops
        // here instead of working in a folder left by another run.
        assertTrue(project.mkdirs());
        movie = new File(project, "temp.mp4");
        // lavfi inputs: a 160x120 test pattern at 5 frames a second and a sine tone, each lasting
        // 1 s; -shortest ends the file at the shorter input, and yuv420p keeps the video playable.
        // run fails the test on a non-zero exit code.
        run("ffmpeg", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=5", "-f", "lavfi",
                "-i", "sine=duration=1", "-pix_fmt", "yuv420p", "-shortest", movie.getPath());
        // The host's media player plays every source for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source the app opens is kept, so tests can ask whether a given file path or
            // URL was played.
            opened.add(source);
            // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * Each call starts a new screen instance; the music test uses a second instance to check that
     * the music choice is read back from music.txt.
     */
    private ActivityAudioAndMusic audioScreen() {
        return Host.start(ActivityAudioAndMusic.class, new Intent().putExtra("uri", Uri.fromFile(movie)));
    }

    @Test
    public void recordsUnderTheVideoThenPlaysAndDeletesTheRecording() throws Exception {
        ActivityAudioAndMusic screen = audioScreen();
        // Opened with a movie from the project folder, the screen adopts that folder as its
        // project.
        assertEquals(project, screen.Global().tempProjectFolder);
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.video));
        assertEquals(Uri.fromFile(movie).toString(), video.getVideoURIString());
        // The shadow VideoView never prepares by itself, so the test sets a duration and fires the
        // prepared listener; the screen then copies the 1000 ms into the static
        // Global.duration_video.
        video.setDuration(1000);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(1000, Global.duration_video);
        View deleteRecording = screen.findViewById(R.id.audio_delete_recording_button);
        // With no recording yet, the delete-recording button is hidden but still takes up its
        // space.
        assertEquals(View.INVISIBLE, deleteRecording.getVisibility());

        // Without the microphone permission, Record only asks for it with request code 122; the
        // test grants the permission and delivers the result by hand with that same code.
        screen.onRecordClick(null);
        assertEquals(122, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(122, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // 1.5 s into the countdown the counter reads "2"; after another 1.5 s, 3 s in all, it is
        // gone, the video is playing, Record is disabled and the hint says recording.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TextView countdown = screen.findViewById(R.id.audio_record_countdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("2", countdown.getText().toString());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertFalse(screen.findViewById(R.id.audio_recordbutton).isEnabled());
        assertEquals(screen.getString(R.string.audio_recording_in_progress),
                ((TextView) screen.findViewById(R.id.audio_hint)).getText().toString());

        // One more second passes before the video ends, so HostMicrophone.stop sees elapsed time
        // and writes about a second of tone; the video's completion is what stops the recording.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        video.getOnCompletionListener().onCompletion(null);
        File recording = new File(project, "audio.3gp");
        // probe joins one line per stream, so a file holding a single audio stream reads "audio".
        assertEquals("audio", probe(recording, "stream=codec_type"));
        assertTrue(screen.findViewById(R.id.audio_recordbutton).isEnabled());
        assertEquals(View.VISIBLE, deleteRecording.getVisibility());
        // Once the recording stops, the screen plays it back.
        assertTrue(opened.contains(DataSource.toDataSource(recording.getAbsolutePath())));

        // Cleared so the next check sees only what Play opens.
        opened.clear();
        screen.onPlayVideoClick(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(opened.contains(DataSource.toDataSource(recording.getAbsolutePath())));

        // Delete asks for confirmation first; the positive button confirms, and idling the looper
        // lets the deletion run before the file and button are checked.
        screen.onDeleteAudioClick(deleteRecording);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(recording.exists());
        assertEquals(View.INVISIBLE, deleteRecording.getVisibility());
    }

    @Test
    public void leavingStopsTheCountdownAndTheRecordingAndTheNextTakeRecords() throws Exception {
        // The permission is granted up front, so each Record tap goes straight to the countdown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An ActivityController is used so that the test can pause and resume the screen.
        ActivityController<ActivityAudioAndMusic> controller = Robolectric.buildActivity(ActivityAudioAndMusic.class,
                new Intent().putExtra("uri", Uri.fromFile(movie))).setup();
        ActivityAudioAndMusic screen = controller.get();
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.video));
        TextView hint = screen.findViewById(R.id.audio_hint);
        String recording = screen.getString(R.string.audio_recording_in_progress);

        // Left during the countdown: nothing starts in the background; back, it counts down again.
        screen.onRecordClick(null);
        // Paused 1.5 s into the countdown, then 3 s pass, which is past the point where the
        // countdown would have ended: the video must not start and the hint must not say
        // recording.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        controller.pause();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertNotEquals(recording, hint.getText().toString());
        // After resuming, the countdown runs in full again, and 3 s later the recording has begun.
        controller.resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(recording, hint.getText().toString());

        // Left while recording: back, the next record tap records again.
        controller.pause().resume();
        // After a pause and resume taken while recording, a fresh Record tap still counts down and
        // records.
        screen.onRecordClick(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(recording, hint.getText().toString());

        // The video ends before the recorder heard anything: its stop fails, the screen is free again.
        video.getOnCompletionListener().onCompletion(null);
        // Even though the recorder's stop threw, Record is enabled again.
        assertTrue(screen.findViewById(R.id.audio_recordbutton).isEnabled());
    }

    @Test
    public void picksALocalTrackKeepsItInMusicTxtAndDeletesTheChoice() throws Exception {
        // Song lies in the public Music folder and Ring in the Ringtones folder; tone writes 2 s
        // and 1 s of sine to them.
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Song.mp3");
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Ring.mp3");
        tone(music, 2);
        tone(ringtone, 1);
        // rows is static and outlives a test, so it is emptied before this test fills it.
        MediaStoreAudio.rows.clear();
        // The values follow MUSIC_PROJECTION's column order. The two rows differ in their fourth
        // value (1 against 0) and in their folder, and the picker lists only Song.
        MediaStoreAudio.rows.add(new Object[] {music.getPath(), 1, 2000, 1, "Song", "Song{{1}}.mp3", "Band", music.length(), "audio/mpeg", "A", "Band"});
        MediaStoreAudio.rows.add(new Object[] {ringtone.getPath(), 2, 1000, 0, "Ring", "Ring.mp3", "Phone", ringtone.length(), "audio/mpeg", "R", "Phone"});
        // Registering the provider under MediaStore.AUTHORITY routes the picker's media-store
        // queries to MediaStoreAudio.
        Robolectric.setupContentProvider(MediaStoreAudio.class, MediaStore.AUTHORITY);

        ActivityAudioAndMusic screen = audioScreen();
        screen.onSelectMusicClick(null);
        // Robolectric only records the started intent, so the test opens the picker itself with
        // that intent.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityAudioAndMusic.SELECT_MUSIC, pick.requestCode);
        ActivitySelectMusic select = Host.start(ActivitySelectMusic.class, pick.intent);
        ListView list = select.findViewById(R.id.listview);
        // The list is filled in the background, so the test waits until it has rows.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Song", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The row's 2000 ms duration is shown as hours:minutes:seconds, here "00:00:02".
        assertEquals("00:00:02", ((TextView) row.findViewById(R.id.duration)).getText().toString());

        // The first tap on a row's play button opens and starts the track; a second tap on it
        // releases the player and sets mPlayer to null.
        row.findViewById(R.id.play_music).performClick();
        assertTrue(opened.contains(DataSource.toDataSource(music.getPath())));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(select.mPlayer).getState());
        row.findViewById(R.id.play_music).performClick();
        assertNull(select.mPlayer);

        // The store changes: the loader hands over all rows again, and each shows once.
        MediaStoreAudio.rows.add(new Object[] {ringtone.getPath(), 3, 1000, 1, "Tune", "Tune.mp3", "Band", ringtone.length(), "audio/mpeg", "A", "Band"});
        // 828 is the id of the picker's loader; onContentChanged makes it load again after the new
        // Tune row is added, and the list then holds two rows, not three.
        select.getLoaderManager().getLoader(828).onContentChanged();
        waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals(2, list.getAdapter().getCount());

        // Choosing a local track returns RESULT_OK with its path in "music_path" and finishes the
        // picker.
        row.findViewById(R.id.download_music).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(music.getPath(), result.getStringExtra("music_path"));
        assertTrue(select.isFinishing());

        // The result is delivered by hand. The screen stores the absolute path in music.txt and
        // plays the track.
        opened.clear();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result);
        File musicTxt = new File(project, "music.txt");
        assertEquals(music.getAbsolutePath(), Files.readString(musicTxt.toPath()).trim());
        assertTrue(opened.contains(DataSource.toDataSource(music.getAbsolutePath())));
        View deleteMusic = screen.findViewById(R.id.audio_delete_music_button);
        assertEquals(View.VISIBLE, deleteMusic.getVisibility());
        // A second screen reads music.txt on opening and shows the delete button as well.
        assertEquals(View.VISIBLE, audioScreen().findViewById(R.id.audio_delete_music_button).getVisibility());

        // Deleting the music choice removes only music.txt; the track itself stays on disk.
        screen.onDeleteAudioClick(deleteMusic);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(musicTxt.exists());
        assertTrue(music.exists());
        assertEquals(View.INVISIBLE, deleteMusic.getVisibility());
    }

    @Test
    public void downloadsACatalogueTrackAndHandsItBack() throws Exception {
        // The server serves this folder; catalogue tracks sit under music/ and are named "Artist -
        // Title.mp3".
        File data = temp.newFolder("server");
        tone(new File(data, "music/Band - Sunny Pop.mp3"), 2);
        tone(new File(data, "music/Choir - Rain.mp3"), 1);
        // filters.json holds one filter tagged Pop; the filter strip then holds two children, with
        // Pop as child 1.
        Files.writeString(new File(data, "music/filters.json").toPath(), "[{\"text\":\"Pop\",\"tag\":\"Pop\"}]");
        ReplacementServer server = ReplacementServer.start(data);
        try {
            // commit writes the preference synchronously, so the screen opened next already sees
            // the server's URL.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_url", server.url()).commit();
            ActivityAudioAndMusic screen = audioScreen();
            screen.onSearchMusicClick(null);
            ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(ActivitySearchBellaLiaMusic.class.getName(), search.intent.getComponent().getClassName());
            assertEquals(ActivityAudioAndMusic.SEARCH_MUSIC, search.requestCode);

            ActivitySearchBellaLiaMusic online = Host.start(ActivitySearchBellaLiaMusic.class, search.intent);
            ListView list = online.findViewById(R.id.listview);
            // The catalogue loads in the background and is then cached in tempFolder as
            // music_temp.json.
            waitFor(() -> online.adapterList.getCount() > 0);
            assertTrue(new File(online.Global().tempFolder, "music_temp.json").exists());
            ViewGroup filters = (ViewGroup) online.filters;
            assertEquals(2, filters.getChildCount());
            assertEquals(2, online.adapterList.getCount());
            // A track gone from the server: the failure is told and nothing is handed back.
            assertTrue(new File(data, "music/Choir - Rain.mp3").delete());
            row(list, 1).findViewById(R.id.download_music).performClick();
            waitFor(() -> ShadowToast.showedCustomToast("Download failed: Rain", R.id.text));
            assertFalse(online.isFinishing());
            assertFalse(online.downloadFile.exists());

            // Tapping the Pop filter leaves only Sunny Pop; the row's title and artist are split
            // from "Band - Sunny Pop".
            filters.getChildAt(1).performClick();
            assertEquals(1, online.adapterList.getCount());
            View row = row(list, 0);
            assertEquals("Sunny Pop", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("Band", ((TextView) row.findViewById(R.id.text)).getText().toString());

            row.findViewById(R.id.play_music).performClick();
            // The spaces in the file name are percent-encoded as %20 in the URL that is played.
            String trackUrl = server.url() + "/music/Band%20-%20Sunny%20Pop.mp3";
            assertTrue(opened.contains(DataSource.toDataSource(trackUrl)));
            // Idling lets the player finish preparing, after which it is started.
            ShadowLooper.idleMainLooper();
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(online.mPlayer).getState());

            // A successful download finishes the screen. The path it returns is a local copy with
            // the same bytes as the server's file, and Global can read back the title, artist and
            // URL from that copy's name.
            row.findViewById(R.id.download_music).performClick();
            waitFor(online::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(online).getResultCode());
            Intent result = shadowOf(online).getResultIntent();
            File track = new File(result.getStringExtra("music_path"));
            assertArrayEquals(Files.readAllBytes(new File(data, "music/Band - Sunny Pop.mp3").toPath()),
                    Files.readAllBytes(track.toPath()));
            assertEquals("Sunny Pop", online.Global().getMusicTitleFromFilename(track.getName()));
            assertEquals("Band", online.Global().getMusicArtistFromFilename(track.getName()));
            assertEquals(trackUrl, online.Global().getMusicUrlFromFilename(track.getName()));

            // Handed back to the audio screen, the downloaded path is written to music.txt just as
            // a local pick is.
            shadowOf(screen).receiveResult(search.intent, Activity.RESULT_OK, result);
            assertEquals(track.getAbsolutePath(), Files.readString(new File(project, "music.txt").toPath()).trim());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    @Test
    public void theCatalogueIsCachedForAnHour() throws Exception {
        File data = temp.newFolder("server");
        tone(new File(data, "music/Band - Live.mp3"), 1);
        ReplacementServer server = ReplacementServer.start(data);
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_url", server.url()).commit();
            // The same cache file the search screen writes, preset here with a single item and a
            // single filter.
            File cache = new File(((Global) RuntimeEnvironment.getApplication()).tempFolder, "music_temp.json");
            // The item's duration "1:05" is shown as "00:01:05".
            Files.writeString(cache.toPath(), "{\"items\":[{\"id\":\"1\",\"title\":\"Cached\",\"duration\":\"1:05\","
                    + "\"permalink_url\":\"u\",\"artwork_url\":\"x\",\"stream_url\":\"u\",\"download_url\":\"u\","
                    + "\"username\":\"Me\",\"original_content_size\":\"1\",\"original_format\":\"mp3\"}],"
                    + "\"filters\":[{\"text\":\"All\",\"tag\":\"All\"}]}");
            // The cache was just written, so it is used without asking the server, and the row is
            // there at once, with no waiting.
            ActivitySearchBellaLiaMusic fresh = Host.start(ActivitySearchBellaLiaMusic.class, new Intent());
            assertEquals(1, fresh.adapterList.getCount());
            View cached = row(fresh.listview, 0);
            assertEquals("Cached", ((TextView) cached.findViewById(R.id.title)).getText().toString());
            assertEquals("00:01:05", ((TextView) cached.findViewById(R.id.duration)).getText().toString());

            // 3,700,000 ms is 61 min 40 s, over the hour, so the next screen fetches from the
            // server, lists Live and rewrites the cache with it.
            assertTrue(cache.setLastModified(System.currentTimeMillis() - 3700000));
            ActivitySearchBellaLiaMusic stale = Host.start(ActivitySearchBellaLiaMusic.class, new Intent());
            waitFor(() -> stale.adapterList.getCount() > 0);
            assertEquals("Live", ((TextView) row(stale.listview, 0).findViewById(R.id.title)).getText().toString());
            assertTrue(Files.readString(cache.toPath()).contains("Live"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void combinesTheRecordingAndCataloguedMusicUnderTheMovieWithCredits() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();
        // A 1 s, 300 Hz AAC recording in the 3GP container, put where the screen keeps its
        // recording.
        run("ffmpeg", "-f", "lavfi", "-i", "sine=frequency=300:duration=1", "-c:a", "aac", "-f", "3gp",
                new File(project, "audio.3gp").getPath());
        // createOnlineMusicFileName builds a file name that encodes these catalogue details, and
        // music.txt points at that file.
        File music = new File(global.createOnlineMusicFileName("BellaLia", "Sunny", "Band", "http://music/1.mp3", "mp3"));
        tone(music, 2);
        Files.writeString(new File(project, "music.txt").toPath(), music.getAbsolutePath() + "\n");
        // A catalogued track keeps its credits even when the ending is turned off.
        PreferenceManager.getDefaultSharedPreferences(global).edit()
                .putString(global.getString(R.string.ending_logo_title), global.getString(R.string.ending_logo_remove)).commit();
        // Two sections, an image shown for 1.0 s and a clip for 4.0 s, are passed to the screen in
        // the "sections" extra.
        ArrayList<VideoSection> sections = new ArrayList<>();
        sections.add(new VideoSection(0, new ArrayList<>(Arrays.asList(new File(project, "a.jpg")))));
        sections.get(0).setDurationString("1.0");
        sections.add(new VideoSection(1, new File(project, "clip.mp4")));
        sections.get(1).setDurationString("4.0");

        ActivityAudioAndMusic screen = Host.start(ActivityAudioAndMusic.class,
                new Intent().putExtra("uri", Uri.fromFile(movie)).putExtra("sections", sections));
        // Combining runs in the background; the test waits until the share screen has been
        // started.
        screen.onCombineAudioClick(null);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityShare.class.getName(), share.getComponent().getClassName());
        File result = new File(project, "temp-audio.mp4");
        assertEquals(Uri.fromFile(result), share.getParcelableExtra("uri"));
        assertEquals("video,audio", probe(result, "stream=codec_type"));
        // The result lasts more than 3.5 s although the movie lasts 1 s, and it holds both a video
        // and an audio stream.
        assertTrue(Double.parseDouble(probe(result, "format=duration")) > 3.5);
        assertEquals(View.GONE, screen.loading.getVisibility());
        // Afterwards tempSelectedFolder holds nothing but its .nomedia file.
        assertEquals(0, global.tempSelectedFolder.listFiles(f -> !f.getName().equals(".nomedia")).length);
    }

    @Test
    public void skipKeepsTheMovieSoundAndAddsTheEndingUnlessItIsOff() throws Exception {
        Global global = (Global) RuntimeEnvironment.getApplication();
        File result = new File(project, "temp-audio.mp4");
        ActivityAudioAndMusic screen = audioScreen();
        // With default preferences, Skip keeps the movie's sound and adds the ending, so the
        // result has both streams and is longer than 3.5 s.
        screen.onSkipAudioClick(null);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ActivityShare.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("video,audio", probe(result, "stream=codec_type"));
        assertTrue(Double.parseDouble(probe(result, "format=duration")) > 3.5);

        // With the ending turned off, the result is a byte-for-byte copy of the movie.
        PreferenceManager.getDefaultSharedPreferences(global).edit()
                .putString(global.getString(R.string.ending_logo_title), global.getString(R.string.ending_logo_remove)).commit();
        screen.onSkipAudioClick(null);
        // The first share intent was already taken from the queue with getNextStartedActivity, so
        // this waits for the one started by the second Skip.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(result.toPath()));
    }

    @Test
    public void aMissingMovieEndsInTheFailureMessage() throws Exception {
        // A recording exists, so combining has audio to work with; only the movie is missing.
        run("ffmpeg", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", "-f", "3gp",
                new File(project, "audio.3gp").getPath());
        ActivityAudioAndMusic screen = audioScreen();
        // The movie is deleted after the screen has opened it, so the failure comes from combining
        // and not from opening the screen.
        assertTrue(movie.delete());
        screen.onCombineAudioClick(null);
        String failed = screen.getString(R.string.combine_audio_fail);
        waitFor(() -> ShadowToast.showedCustomToast(failed, R.id.text));
        // On failure no share screen is started and no partial result is left.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(new File(project, "temp-audio.mp4").exists());
    }

    // ---------- host

    /**
     * The host's microphone: the recorder the app set up hears a tone, written where and how the
     * app asked, for as long as it recorded.
     */
    @Implements(MediaRecorder.class)
    public static class HostMicrophone extends ShadowMediaRecorder {
        /**
         * Uptime in milliseconds when the app started recording.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            // Equal uptimes mean the looper clock has not moved since start, so no audio could
            // have been heard.
            if (SystemClock.uptimeMillis() == started) {
                throw new RuntimeException("stop failed."); // as a device's recorder that heard nothing yet
            }
            super.stop();
            // The app must have set up microphone input, the 3GPP container and the AAC encoder.
            assertEquals(MediaRecorder.AudioSource.MIC, getAudioSource());
            assertEquals(MediaRecorder.OutputFormat.THREE_GPP, getOutputFormat());
            assertEquals(MediaRecorder.AudioEncoder.AAC, getAudioEncoder());
            try {
                // The elapsed milliseconds divided by 1000.0 give the tone's length in seconds,
                // e.g. 1000 ms gives "sine=duration=1.0". The app's sampling rate and bit rate are
                // used, and the file goes to the app's output path.
                run("ffmpeg", "-f", "lavfi", "-i", "sine=duration=" + (SystemClock.uptimeMillis() - started) / 1000.0,
                        "-ar", "" + getAudioSamplingRate(), "-c:a", "aac", "-b:a", "" + getAudioEncodingBitRate(),
                        "-f", "3gp", getOutputPath());
            } catch (Exception e) {
                // stop() cannot throw checked exceptions, so ffmpeg failures are wrapped.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's media store: the audio rows a test put in, in MUSIC_PROJECTION's order. */
    public static class MediaStoreAudio extends Host.Provider {
        /**
         * Static so that the test and the provider instance Robolectric creates share the same
         * rows.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets all rows in MUSIC_PROJECTION's columns; the projection, selection,
            // arguments and order passed in are ignored.
            MatrixCursor cursor = new MatrixCursor(ActivitySelectMusic.MUSIC_PROJECTION);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** Lays the list out and returns the row view of an adapter position. */
    static View row(ListView list, int position) {
        // A ListView only creates row views during layout, so it is measured exactly at 480x1600
        // and laid out before a child is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Children are indexed from the first visible row, headers included; e.g. with no headers
        // and row 0 visible, position 1 is child 1.
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to post, and idling then runs what they
            // posted on the main looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static void tone(File file, int seconds) throws IOException, InterruptedException {
        // The result of mkdirs is ignored, since the folder may already exist; ffmpeg chooses the
        // format from the file's extension.
        file.getParentFile().mkdirs();
        run("ffmpeg", "-f", "lavfi", "-i", "sine=duration=" + seconds, file.getPath());
    }

    static void run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout, so a single stream carries all the output and is read
        // before waiting.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading everything before waitFor keeps the child from blocking on a full output pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On a non-zero exit code, ffmpeg's output becomes the failure message.
        assertEquals(out, 0, process.waitFor());
    }

    /** One ffprobe entry of file, e.g. "stream=codec_type" → "video,audio". */
    static String probe(File file, String entries) throws IOException, InterruptedException {
        // csv=p=0 prints bare values without the section name.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.getPath()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is not checked; an error shows up as text in the returned string instead.
        process.waitFor();
        // Multiple lines are joined with commas, e.g. two streams give "video\naudio", which
        // becomes "video,audio".
        return out.trim().replace("\n", ",");
    }
}
