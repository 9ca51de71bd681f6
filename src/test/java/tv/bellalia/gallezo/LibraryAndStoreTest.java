/*
 * Robolectric tests drive the crop screens, the comic library grid, the comic store tabs and the
 * upload task through their own views and handlers. They then check the results in the library
 * folder on disk, in the stored LibraryObject and LibraryGroup rows, and in the coin and counter
 * values that UtilsGalleZo reports. Before each test, installed() empties the shared media list
 * and registers MediaImages as the media store, so the crop screens list only the photo that
 * cropScreen writes. Screens open through start(), which records their controllers so restart()
 * can destroy a library screen and open a fresh one to prove what persists. Background work is
 * awaited with waitFor; the store tests run a ReplacementServer over a temporary folder and put
 * its URL in the "server_url" preference.
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import replacement.ReplacementServer;
import tv.bellalia.ActivityPaint;
import tv.bellalia.Global;
import tv.bellalia.Host;
import tv.bellalia.R;
import tv.bellalia.model.LibraryGroup;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasCropping;

/** GalleZo crop (and its older screens), the library with its groups, the comic store and the upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryAndStoreTest {
    /**
     * A fresh folder for each test, removed afterwards; photos, uploaded pictures and server data
     * are written here, not into the app's library folder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Static because Robolectric builds MediaImages itself, and that provider has no reference to
     * the test instance; it holds the file paths the provider reports as device images.
     */
    static final List<String> media = new ArrayList<>();
    /**
     * Every controller that start() builds, so restart() can find the one that owns a given
     * activity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void installed() {
        Host.install();
        // The list outlives each test instance, so without this a previous test's photo paths
        // would still be reported.
        media.clear();
        // Registering under MediaStore.AUTHORITY routes the crop screen's image queries to
        // MediaImages.query.
        Robolectric.setupContentProvider(MediaImages.class, MediaStore.AUTHORITY);
    }

    // ---------- crop

    @Test
    public void cropsADevicePhotoIntoTheLibraryForOneCoin() throws Exception {
        // cropScreen returns only after the 400x400 photo is on the canvas and the loading spinner
        // is hidden.
        ActivityAnimateCrop crop = cropScreen(ActivityAnimateCrop.class);
        CanvasCropping canvas = crop.canvasCropping;
        assertEquals(CanvasCropping.CropMode.free, canvas.cropMode);
        // With nothing cut yet, a crop click leaves the result panel hidden.
        crop.onCropClick(null);
        assertEquals(View.GONE, crop.resultContainer.getVisibility());

        // The button tagged "2" selects rectangle mode.
        crop.onCropModeClick(modeButton(crop, "2"));
        assertEquals(CanvasCropping.CropMode.rectangle, canvas.cropMode);
        // The rectangle from (20,20) to (220,120) is 200x100 photo pixels and spans the red/blue
        // border at x=200. Cut pixel (50,50) is photo (70,70), which is red; cut pixel (190,50) is
        // photo (210,70), which is blue. The delta of 2 on the size absorbs rounding through the
        // canvas matrix.
        drag(canvas, 20, 20, 220, 120, true);
        // The cut lands in a dot-named file, and libraryFiles skips dot-named files, so it is
        // never counted as a library object.
        File cut = new File(global().tempLibraryFolder, ".crop-temp.png");
        Bitmap piece = BitmapFactory.decodeFile(cut.getPath());
        assertEquals(200, piece.getWidth(), 2);
        assertEquals(100, piece.getHeight(), 2);
        assertEquals(Color.RED, piece.getPixel(50, 50));
        assertEquals(Color.BLUE, piece.getPixel(190, 50));

        crop.onCropClick(null);
        assertEquals(View.VISIBLE, crop.resultContainer.getVisibility());
        assertNotNull(crop.resultImageView.getDrawable());
        // Saving spends a coin and writes a file and a row; idle(300) lets the posted work and the
        // panel's hiding run.
        crop.onSaveClick(null);
        idle(300);
        assertEquals(View.GONE, crop.resultContainer.getVisibility());
        // A fresh install starts with 30 coins (the no-coin test reaches 0 by adding -30), so 29
        // means one coin was spent.
        assertEquals(29, UtilsGalleZo.getCoins(crop));
        assertEquals(1, UtilsGalleZo.getCropObjectCount(crop));
        File[] saved = libraryFiles();
        assertEquals(1, saved.length);
        // The library file is byte-for-byte the temporary cut.
        assertArrayEquals(Files.readAllBytes(cut.toPath()), Files.readAllBytes(saved[0].toPath()));
        List<LibraryObject> rows = LibraryObject.getAllFromRealm();
        assertEquals(1, rows.size());
        assertEquals(saved[0].getName(), rows.get(0).getFilename());
        assertEquals(2, rows.get(0).realmGet$order());

        // The sketch filter, previewed on its button, turns the photo on the canvas into grey tones.
        assertTrue(grey(((BitmapDrawable) crop.thumbnail_sketchy.getDrawable()).getBitmap().getPixel(5, 5)));
        // The filter result arrives asynchronously, so the test waits until canvas pixel (10,10)
        // stops being the photo's red before checking it.
        crop.onSketchFilterClick(null);
        waitFor(() -> canvas.original.getPixel(10, 10) != Color.RED);
        assertTrue(grey(canvas.original.getPixel(10, 10)));
        // The spinner is hidden again once the filtered image is in place.
        assertEquals(View.GONE, crop.loading.getVisibility());
    }

    @Test
    public void ovalAndFreeCutsKeepOnlyWhatTheOutlineHolds() throws Exception {
        ActivityAnimateCrop crop = cropScreen(ActivityAnimateCrop.class);
        CanvasCropping canvas = crop.canvasCropping;
        // The button tagged "3" is the oval mode; the selected button is drawn at full alpha and
        // the others at 0.3.
        crop.onCropModeClick(modeButton(crop, "3"));
        assertEquals(1f, modeButton(crop, "3").getAlpha(), 0);
        assertEquals(0.3f, modeButton(crop, "1").getAlpha(), 0);
        // The oval cut uses the same 200x100 box: its corner (2,2) falls outside the ellipse and
        // stays transparent, while (50,50) lies inside and is red.
        drag(canvas, 20, 20, 220, 120, true);
        Bitmap oval = BitmapFactory.decodeFile(new File(global().tempLibraryFolder, ".crop-temp.png").getPath());
        assertEquals(Color.TRANSPARENT, oval.getPixel(2, 2));
        assertEquals(Color.RED, oval.getPixel(50, 50));

        // The button tagged "1" returns to free mode, where the cut follows the traced path.
        crop.onCropModeClick(modeButton(crop, "1"));
        // A triangle traced by hand: the corner below its slanted side is cut away.
        float[] trace = {100, 20, 200, 20, 300, 20, 300, 120, 200, 70};
        // Photo pixels are mapped to view coordinates through the canvas matrix, exactly as drag
        // does.
        canvas.matrix.mapPoints(trace);
        touch(canvas, MotionEvent.ACTION_DOWN, trace[0], trace[1]);
        for (int i = 2; i < trace.length; i += 2) {
            touch(canvas, MotionEvent.ACTION_MOVE, trace[i], trace[i + 1]);
        }
        // The traced points (100,20), (300,20), (300,120) and back through (200,70) to the start
        // form a triangle. Its box is 200x100, and its slanted edge runs from (300,120) to
        // (100,20). Cut pixel (10, height-5) is near photo (110,115), below that edge, so it is
        // transparent. Cut pixel (width-30, 15) is near photo (270,35), inside the triangle and
        // right of x=200, so it is blue.
        touch(canvas, MotionEvent.ACTION_UP, trace[8], trace[9]);
        Bitmap free = BitmapFactory.decodeFile(new File(global().tempLibraryFolder, ".crop-temp.png").getPath());
        assertEquals(Color.TRANSPARENT, free.getPixel(10, free.getHeight() - 5));
        assertEquals(Color.BLUE, free.getPixel(free.getWidth() - 30, 15));
    }

    @Test
    public void savingWithoutACoinLeavesTheLibraryAsItWas() throws Exception {
        ActivityAnimateCrop crop = cropScreen(ActivityAnimateCrop.class);
        // 30 + (-30) leaves exactly 0 coins.
        UtilsGalleZo.addCoins(crop, -30);
        crop.onCropModeClick(modeButton(crop, "2"));
        drag(crop.canvasCropping, 20, 20, 120, 120, true);
        crop.onCropClick(null);
        crop.onSaveClick(null);
        // The refusal is shown in the app's custom toast, which coinsToast reads.
        assertEquals("Sorry, No", coinsToast());
        assertEquals(0, libraryFiles().length);
        assertEquals(0, LibraryObject.getAllFromRealm().size());
        assertEquals(0, UtilsGalleZo.getCropObjectCount(crop));
        // The coin count stays at 0; it does not go negative.
        assertEquals(0, UtilsGalleZo.getCoins(crop));
    }

    @Test
    public void olderCropCopiesTheCutAndTalkingFaceDrawsItBack() throws Exception {
        // The older screen types extend ActivityAnimateCrop, so cropScreen and the casts below
        // accept them.
        com.gallezo.ActivityAnimateCrop older = cropScreen(com.gallezo.ActivityAnimateCrop.class);
        drag(((ActivityAnimateCrop) older).canvasCropping, 20, 20, 220, 120, false);
        // On the older screen, a crop click saves to the library right away and finishes with
        // RESULT_OK; there is no separate save step.
        older.onCropClick(null);
        assertTrue(older.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(older).getResultCode());
        File[] saved = libraryFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(new File(global().tempLibraryFolder, ".crop-temp.png").toPath()),
                Files.readAllBytes(saved[0].toPath()));

        // cropScreen is called a second time; because media now holds one path, the new photo is
        // named photo1.png and cannot clash with photo0.png.
        com.gallezo.ActivityTalkingFace face = cropScreen(com.gallezo.ActivityTalkingFace.class);
        CanvasCropping canvas = ((ActivityAnimateCrop) face).canvasCropping;
        face.onCropModeClick(modeButton(face, "2"));
        // This rectangle lies entirely in the photo's blue half.
        drag(canvas, 200, 150, 300, 250, false);
        // The test maps photo point (20,20) through the canvas matrix moved down 40 pixels to get
        // a spot in canvas.result. That spot is transparent before the crop click and blue after
        // it, so the click draws the cut there.
        Matrix at = new Matrix(canvas.matrix);
        at.postTranslate(0, 40);
        float[] corner = {20, 20};
        at.mapPoints(corner);
        assertEquals(Color.TRANSPARENT, canvas.result.getPixel((int) corner[0], (int) corner[1]));
        face.onCropClick(null);
        assertEquals(Color.BLUE, canvas.result.getPixel((int) corner[0], (int) corner[1]));
        // The talking face screen stays open after cropping and writes no new library file; the
        // one file is the older crop's.
        assertFalse(face.isFinishing());
        assertEquals(1, libraryFiles().length);
    }

    // ---------- library

    @Test
    public void libraryGroupsAndDeletesObjectsAndKeepsThemAcrossARestart() throws Exception {
        // The three PNGs exist before the screen opens, so the library has to pick them up from
        // the folder.
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            png(new File(global().tempLibraryFolder, name), 200, 100);
        }
        ActivityComicLibrary library = start(ActivityComicLibrary.class);
        // Listed from the folder, then (on resume) from the store: newest order first.
        assertEquals(Arrays.asList(null, null, null, "c.png", "b.png", "a.png"), names(library));

        // Tiles 3 and 4 are c.png and b.png; collapsing them makes a group whose root, c.png,
        // stays in the list and shows a member count of 2.
        tap(library, 3);
        tap(library, 4);
        library.onCollapseCharacterClick(null);
        assertEquals(Arrays.asList(null, null, null, "c.png", "a.png"), names(library));
        assertEquals("2", ((TextView) tile(library, 3).findViewById(R.id.text)).getText().toString());

        library = restart(library);
        // The group's root stands for its members.
        assertEquals(Arrays.asList(null, null, null, "c.png", "a.png"), names(library));
        // The group's member list is one string, with each filename followed by a comma.
        assertEquals("c.png,b.png,", library.library.get(3).group.list);
        assertEquals("2", ((TextView) tile(library, 3).findViewById(R.id.text)).getText().toString());

        tap(library, 3);
        // Expanding the selected root dissolves the group and lists all three objects again.
        // Afterwards c.png is no longer in the folder, and the names read back after a restart are
        // all files that exist.
        library.onExpandCharacterClick(null);
        assertEquals(6, library.library.size());
        assertEquals(0, LibraryGroup.getAll().size());
        assertFalse(new File(global().tempLibraryFolder, "c.png").exists());
        library = restart(library);
        List<String> names = names(library);
        assertEquals(6, names.size());
        for (String name : names.subList(3, 6)) {
            assertTrue(name, new File(global().tempLibraryFolder, name).exists());
        }

        tap(library, 5);
        library.onDeleteCharacterClick(null);
        // Deletion waits for the confirm dialog; only the positive answer removes the row and its
        // file.
        answer(true);
        assertEquals(5, library.library.size());
        assertFalse(new File(global().tempLibraryFolder, names.get(5)).exists());
        library = restart(library);
        assertEquals(names.subList(0, 5), names(library));
    }

    @Test
    public void deletingAGroupRemovesAllItsObjects() throws Exception {
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            png(new File(global().tempLibraryFolder, name), 20, 10);
        }
        ActivityComicLibrary library = start(ActivityComicLibrary.class);
        // Newest first, tiles 4 and 5 are b.png and a.png; after collapsing, tile 4 is the group's
        // root.
        tap(library, 4);
        tap(library, 5);
        library.onCollapseCharacterClick(null);
        tap(library, 4);
        library.onDeleteCharacterClick(null);
        // Declining keeps all five entries: three tool tiles, c.png and the group root.
        answer(false);
        assertEquals(5, library.library.size());
        library.onDeleteCharacterClick(null);
        // Confirming on a group root deletes every member's file and the group row, so c.png is
        // the only PNG left.
        answer(true);
        assertEquals(Arrays.asList(null, null, null, "c.png"), names(library));
        assertEquals(Arrays.asList("c.png"), Arrays.asList(global().tempLibraryFolder.list((d, n) -> n.endsWith(".png"))));
        assertEquals(0, LibraryGroup.getAll().size());
        assertEquals(Arrays.asList(null, null, null, "c.png"), names(restart(library)));
    }

    @Test
    public void libraryToolTilesOpenStoreCropAndPaintAndACropIsShownOnReturn() throws Exception {
        ActivityComicLibrary library = start(ActivityComicLibrary.class);
        // An empty library still has three tool tiles, shown as null filenames in names().
        assertEquals(3, library.library.size());
        tile(library, 0).findViewById(R.id.image).performClick();
        // Tile 0 opens the store with a plain start; tiles 2 and 1 open paint and crop for a
        // result.
        assertEquals(ActivityComicStore.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        tile(library, 2).findViewById(R.id.image).performClick();
        assertEquals(ActivityPaint.class.getName(), shadowOf(library).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tile(library, 1).findViewById(R.id.image).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult cropping = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(ActivityAnimateCrop.class.getName(), cropping.intent.getComponent().getClassName());
        // The crop screen is started with request code 332, and the result below is sent back with
        // that same request.
        assertEquals(332, cropping.requestCode);

        png(new File(global().tempLibraryFolder, "cut.png"), 20, 10);
        // The new row's order is one above the current maximum, so it sorts first when the library
        // reloads on the crop result.
        new LibraryObject("cut.png", LibraryObject.getMaxOrder() + 1).saveOrUpdateToRealm();
        shadowOf(library).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(null, null, null, "cut.png"), names(library));
    }

    // ---------- store and upload

    @Test
    public void uploadedObjectIsListedInTheStoreAndDownloadedIntoTheLibrary() throws Exception {
        ReplacementServer server = ReplacementServer.start(temp.newFolder("server"));
        try {
            // commit() writes synchronously, so the URL is stored before any screen reads it.
            preferences().edit().putString("server_url", server.url()).commit();
            ActivityStartGalleZo home = start(ActivityStartGalleZo.class);
            home.firebaseUser = new SignedInUser();
            File picture = png(temp.newFile("hero.png"), 40, 30);
            // Uploads one 40x30 picture as type 2 titled "Hero"; the success toast marks the end
            // of the background task.
            new TaskUploadObjectToServer(home, new ArrayList<>(List.of(picture)), 2, "Hero").execute();
            waitFor(() -> "Upload OK".equals(ShadowToast.getTextOfLatestToast()));

            ActivityComicStore store = start(ActivityComicStore.class);
            // Items of type 2 appear in the tab at position 1. The paging test shows type 1 at
            // position 0 and type 3 at position 2.
            ActivityComicStoreFragment tab = tab(store, 1);
            ActivityComicStoreFragment first = tab(store, 0);
            // Both tabs load separately, and each clears isLoading when its request ends.
            waitFor(() -> !tab.isLoading && !first.isLoading);
            assertEquals(View.GONE, store.loading.getVisibility());
            assertEquals(1, tab.storeItems.size());
            assertEquals("Hero", tab.storeItems.get(0).title);
            assertEquals(0, first.storeItems.size());
            // grid() lays the list out tall enough that every item has a child view to inspect.
            View item = grid(tab.storeListRecyclerView).getChildAt(0);
            assertEquals("0: Hero", ((TextView) item.findViewById(R.id.store_item_title)).getText().toString());

            item.findViewById(R.id.store_item_image1).performClick();
            assertEquals(View.VISIBLE, store.downloadContainer.getVisibility());
            assertEquals("Hero (1)", store.downloadTitle.getText().toString());
            // Downloading runs in the background, and the panel hides when it ends.
            store.downloadButton.performClick();
            waitFor(() -> store.downloadContainer.getVisibility() == View.GONE);
            File[] got = libraryFiles();
            assertEquals(1, got.length);
            // The downloaded library file matches the uploaded picture byte for byte.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(got[0].toPath()));
            LibraryObject row = LibraryObject.getAllFromRealm().get(0);
            assertEquals(got[0].getName(), row.getFilename());
            // The row keeps the store item's numeric id as a string.
            assertEquals("" + tab.storeItems.get(0).id, row.realmGet$storeObjectId());
            assertEquals(1, UtilsGalleZo.getDownloadedObjectCount(store));
            // Coins stay at the starting 30, so this download costs none.
            assertEquals(30, UtilsGalleZo.getCoins(store));
        } finally {
            server.stop();
        }
    }

    @Test
    public void storeTabsLoadMorePagesAsTheListScrollsToItsEnd() throws Exception {
        File data = temp.newFolder("server");
        // Ids 1 to 21 are type 1 and 22 to 23 are type 3. Each id becomes the seconds of the
        // item's timestamps, so a larger id is a newer item.
        for (int id = 1; id <= 23; id++) {
            storeItem(data, id, id <= 21 ? 1 : 3);
        }
        ReplacementServer server = ReplacementServer.start(data);
        try {
            preferences().edit().putString("server_url", server.url()).commit();
            ActivityComicStore store = start(ActivityComicStore.class);
            ActivityComicStoreFragment tab = tab(store, 0);
            waitFor(() -> !tab.isLoading);
            // The first page holds 20 items, newest first: id 21 on top, down to id 2.
            assertEquals(20, tab.storeItems.size());
            assertEquals(21, tab.storeItems.get(0).id);
            assertFalse(tab.finishLoading);
            // Laying the list out to its full height binds its last item, which makes the tab
            // request the next page.
            grid(tab.storeListRecyclerView);
            // The second page brings only id 1, after which finishLoading is set.
            waitFor(() -> tab.storeItems.size() == 21);
            assertEquals(1, tab.storeItems.get(20).id);
            assertTrue(tab.finishLoading);

            ((android.support.v4.view.ViewPager) store.findViewById(R.id.comic_store_pager)).setCurrentItem(2);
            // The tab fragment exists only once the pager has created that page, which
            // setCurrentItem does here.
            ActivityComicStoreFragment third = tab(store, 2);
            waitFor(() -> third.storeItems.size() == 2);
            assertEquals(23, third.storeItems.get(0).id);
            // a reload, as a new view of the tab makes, puts a newer item on top
            storeItem(data, 24, 3);
            // The true argument reloads from the start, so the new id 24 comes back first and the
            // total becomes 3.
            third.loadStoreItemsFromServer(true);
            waitFor(() -> third.storeItems.size() == 3);
            assertEquals(24, third.storeItems.get(0).id);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedUploadAndDownloadLeaveEverythingAsItWas() throws Exception {
        ActivityStartGalleZo home = start(ActivityStartGalleZo.class);
        home.firebaseUser = new SignedInUser();
        // No server_url has been stored at this point, and the task ends with its failure toast.
        new TaskUploadObjectToServer(home, new ArrayList<>(List.of(png(temp.newFile("a.png"), 4, 4))), 1, "A").execute();
        waitFor(() -> "Upload failed. Try again later.".equals(ShadowToast.getTextOfLatestToast()));

        File data = temp.newFolder("server");
        storeItem(data, 7, 1);
        // Deleting the picture leaves the item listed while its download cannot succeed.
        new File(data, "store/7/0_a.png").delete();
        ReplacementServer server = ReplacementServer.start(data);
        try {
            preferences().edit().putString("server_url", server.url()).commit();
            ActivityComicStore store = start(ActivityComicStore.class);
            ActivityComicStoreFragment tab = tab(store, 0);
            waitFor(() -> tab.storeItems.size() == 1);
            // Opens the download panel directly for the listed item, without going through a tile
            // click.
            store.showDownloadContainer(tab.storeItems.get(0));
            store.downloadButton.performClick();
            // The button is enabled again when the failed download ends.
            waitFor(() -> store.downloadButton.isEnabled());
            assertEquals("Download failed. Try again later.", coinsToast());
            // The panel stays open, and no file, row or download count is added.
            assertEquals(View.VISIBLE, store.downloadContainer.getVisibility());
            assertEquals(0, libraryFiles().length);
            assertEquals(0, LibraryObject.getAllFromRealm().size());
            assertEquals(0, UtilsGalleZo.getDownloadedObjectCount(store));
        } finally {
            server.stop();
        }
    }

    // ---------- helpers

    /** The host's media store, as far as the crop screen queries its images. */
    public static class MediaImages extends Host.Provider {
        /**
         * Ignores the selection, arguments and order, and returns one row for each path in media.
         * The DATA column gets the path, _ID gets the path's 1-based position, and any other
         * column gets "0". For example, media [p] with projection [_ID, DATA] gives the row [1,
         * p].
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow the caller's projection, so any requested column set can be read
            // back.
            MatrixCursor c = new MatrixCursor(projection);
            for (String path : media) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path
                            : projection[i].equals(MediaStore.Images.Media._ID) ? media.indexOf(path) + 1 : "0";
                }
                c.addRow(values);
            }
            return c;
        }

    }

    /** The user as the test signs them in (the sign-in stand-ins never do). */
    private static class SignedInUser extends com.google.firebase.auth.FirebaseUser {
        /**
         * A fixed uid, so uploads are attributed to the same user in every run.
         */
        public String getUid() { return "user-1"; }
        public String getEmail() { return null; }
        public String getDisplayName() { return "User"; }
        public Uri getPhotoUrl() { return null; }
        public List<? extends com.google.firebase.auth.UserInfo> getProviderData() { return new ArrayList<>(); }
        /**
         * reload and linkWithCredential return null tasks, so they are not meant to be called on
         * this user.
         */
        public com.google.android.gms.tasks.Task<Void> reload() { return null; }
        public com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> linkWithCredential(
                com.google.firebase.auth.AuthCredential credential) { return null; }
        public String getProviderId() { return "password"; }
    }

    /** A crop screen with one device photo (400x400, red left half, blue right half) picked onto its canvas. */
    private <T extends ActivityAnimateCrop> T cropScreen(Class<T> screen) throws Exception {
        // Naming by media.size() keeps the names distinct, because TemporaryFolder.newFile fails
        // if the file already exists.
        File photo = temp.newFile("photo" + media.size() + ".png");
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas paint = new Canvas(b);
        // The whole photo is filled blue; the clip to x 0-200 then limits the red fill to the left
        // half.
        paint.drawColor(Color.BLUE);
        paint.clipRect(0, 0, 200, 400);
        paint.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only this photo is listed, so the photo grid shows exactly one tile.
        media.clear();
        media.add(photo.getPath());
        T crop = start(screen);
        // The first row of photo tiles sits two ViewGroup levels inside the photos list.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) crop.findViewById(R.id.photos_recyclerview)).getChildAt(0)).getChildAt(0);
        waitFor(() -> row.getChildCount() == 1);
        row.getChildAt(0).findViewById(R.id.image).performClick();
        // Picking a photo loads it asynchronously; the crop is ready once the original bitmap
        // exists and the spinner is hidden.
        waitFor(() -> crop.canvasCropping.original != null && crop.loading.getVisibility() == View.GONE);
        return crop;
    }

    private static boolean grey(int colour) {
        // A colour is grey when its three channels are equal; alpha is not checked.
        return Color.red(colour) == Color.green(colour) && Color.green(colour) == Color.blue(colour);
    }

    private static ImageView modeButton(ActivityAnimateCrop crop, String tag) {
        // The mode buttons are found by tag anywhere in the window's view tree.
        return (ImageView) crop.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Drags on the canvas from one photo point to another (in photo pixels), checking the magnifier on the way. */
    private static void drag(CanvasCropping canvas, float x0, float y0, float x1, float y1, boolean magnifier) {
        float[] p = {x0, y0, x1, y1};
        // Turns the two photo points into view coordinates: p becomes {x0', y0', x1', y1'}.
        canvas.matrix.mapPoints(p);
        touch(canvas, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // One move at the midpoint, then one at the end, gives the canvas a drag in progress to
        // show the magnifier for.
        touch(canvas, MotionEvent.ACTION_MOVE, (p[0] + p[2]) / 2, (p[1] + p[3]) / 2);
        touch(canvas, MotionEvent.ACTION_MOVE, p[2], p[3]);
        if (magnifier) {
            assertEquals(View.VISIBLE, canvas.crop_zoom.getVisibility());
            assertNotNull(canvas.crop_zoom.sourceBitmap);
        }
        touch(canvas, MotionEvent.ACTION_UP, p[2], p[3]);
        if (magnifier) {
            // Lifting the finger clears the magnifier's source bitmap.
            assertNull(canvas.crop_zoom.sourceBitmap);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both the current uptime, and meta state is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // recycle releases the event once it has been dispatched; it must not be used after this.
        e.recycle();
    }

    private <T extends Activity> T start(Class<T> screen) {
        // setup() runs the activity through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent()).setup();
        controllers.add(controller);
        // Lets work posted during startup run before the activity is returned.
        idle(100);
        return controller.get();
    }

    /** Leaves the library screen and opens it anew. */
    private ActivityComicLibrary restart(ActivityComicLibrary library) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == library) {
                // Destroys only the given library screen; the other controllers stay in the list
                // untouched.
                controller.pause().stop().destroy();
            }
        }
        return start(ActivityComicLibrary.class);
    }

    private static List<String> names(ActivityComicLibrary library) {
        List<String> names = new ArrayList<>();
        for (LibraryObject o : library.library) {
            // Tool tiles have no filename, so they appear as null entries.
            names.add(o.getFilename());
        }
        return names;
    }

    private static void tap(ActivityComicLibrary library, int position) {
        tile(library, position).findViewById(R.id.image).performClick();
    }

    private static View tile(ActivityComicLibrary library, int position) {
        // A child index equals the adapter position only because grid() lays out every item from
        // the top.
        return grid(library.mRecyclerView).getChildAt(position);
    }

    /** The grid inside a vertical list, laid out tall enough to bind every item. */
    private static GridView grid(View list) {
        // The list's first child is the GridView that holds the tiles.
        GridView grid = (GridView) ((ViewGroup) list).getChildAt(0);
        // A 480x10000 pixel exact size is tall enough to create a child view for every item in
        // these tests.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 10000);
        return grid;
    }

    private static ActivityComicStoreFragment tab(ActivityComicStore store, int position) {
        // The pager's fragment adapter tags each page as "android:switcher:<pager id>:<position>".
        return (ActivityComicStoreFragment) store.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.comic_store_pager + ":" + position);
    }

    /** A store item on the server, as its upload stores it: item.json beside one picture. */
    private static void storeItem(File data, int id, int type) throws IOException {
        File dir = new File(data, "store/" + id);
        dir.mkdirs();
        png(new File(dir, "0_a.png"), 8, 8);
        // The id goes into the seconds field, so ids 1 to 59 give distinct and increasing
        // timestamps.
        String date = String.format("2025-01-01T00:00:%02d.000Z", id);
        // item.json lists the same picture as both photo and thumbnail.
        Files.write(new File(dir, "item.json").toPath(), ("{\"id\":" + id + ",\"title\":\"Item " + id + "\",\"type\":" + type
                + ",\"photos\":[\"store/" + id + "/0_a.png\"],\"thumbnails\":[\"store/" + id + "/0_a.png\"],"
                + "\"date_created\":\"" + date + "\",\"date_rank\":\"" + date + "\"}").getBytes());
    }

    private static File png(File file, int w, int h) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Solid green, so the file's bytes depend only on its size.
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File[] libraryFiles() {
        // Only visible PNGs count; the crop's dot-named temporary file is left out.
        File[] files = global().tempLibraryFolder.listFiles((dir, name) -> name.endsWith(".png") && !name.startsWith("."));
        // Sorted by path, so tests can index the result in a stable order.
        Arrays.sort(files);
        return files;
    }

    private static void answer(boolean yes) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work that the click posted before the test checks the library.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the latest of the app's own toasts (their text sits in a custom view). */
    private static String coinsToast() {
        // The app's toast puts its text in a custom view, so it is read through R.id.text rather
        // than the toast's own text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static Global global() {
        // The app object is the Global that owns tempLibraryFolder.
        return (Global) RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and its clock, for layout passes) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 20 seconds; when it passes, the loop fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep lets background threads move forward, and idle(20) then runs the
            // results they posted to the main looper.
            Thread.sleep(10);
            idle(20);
        }
    }

    @Test
    public void aCutUnderOnePixelWideLeavesThePreviousCut() throws Exception {
        ActivityAnimateCrop crop = cropScreen(ActivityAnimateCrop.class);
        crop.onCropModeClick(modeButton(crop, "2"));
        drag(crop.canvasCropping, 20, 20, 220, 120, false);
        // Keeps a reference to the first cut's bitmap so the next cut can be compared with it by
        // identity.
        Bitmap cut = crop.canvasCropping.cropped;
        // from half a pixel inside the photo's right edge to beyond it
        drag(crop.canvasCropping, 399.5f, 20, 430, 120, false);
        // Identity, not equality: the canvas must still hold the very same bitmap object as
        // before.
        assertTrue(cut == crop.canvasCropping.cropped);
    }
}
