/*
 * Drives the photo-painting activity under Robolectric with native graphics, sends it real touch
 * events, then decodes the saved JPEG or PNG and checks pixel colours. Before each test a uniform
 * grey 400×300 JPEG is written into a fresh temporary "project" folder, and the editor is opened
 * on that path through the "MARK_INTENT_PAINT_PHOTO" extra. Strokes are given in photo pixels and
 * mapped through the canvas matrix into view coordinates, so the same numbers can be checked in
 * the saved image. Saving is verified through the finishing state, the result code and the result
 * intent. The colour check allows some error in each channel to absorb JPEG loss.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import tv.bellalia.gallezo.UtilsGalleZo;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasPainting;

/** Painting on a photo: strokes, shapes, colours, eraser and undo, saving as JPEG or into the GalleZo library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintTest {

    /**
     * Mid-grey, so a black or red stroke differs from untouched photo by far more than
     * assertColour's tolerance of 24 (128 against 0 for black).
     */
    private static final int GREY = Color.rgb(128, 128, 128);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File photo;

    @Before
    public void installed() throws Exception {
        Host.install();
        // The photo gets a folder of its own, so filesBesidePhoto lists only what the editor wrote
        // next to it.
        photo = new File(temp.newFolder("project"), "frame.jpg");
        Bitmap grey = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(grey).drawColor(GREY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A high JPEG quality keeps the decoded grey near 128, inside the tolerance used by
            // every GREY check below.
            grey.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private ActivityPaint open(String path) {
        // The same extra key is read back from the result intent to find the saved file.
        return Host.start(ActivityPaint.class, new Intent().putExtra("MARK_INTENT_PAINT_PHOTO", path));
    }

    /** A finger on the canvas through the given photo pixels. */
    private static void drag(CanvasPainting canvas, float... photoXY) {
        // mapPoints rewrites its array in place, so a copy keeps the caller's photo coordinates
        // unchanged.
        float[] xy = photoXY.clone();
        // Photo pixels become view coordinates. For example, (100, 150) always lands on photo
        // pixel (100, 150), whatever scale the photo is fitted at.
        canvas.matrix.mapPoints(xy);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Points come in x,y pairs, stepped by two. The first pair is ACTION_DOWN and each
            // later pair is ACTION_MOVE.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // Ends with ACTION_UP on the last point. A single pair gives DOWN then UP on the same
        // spot, which is a tap. At least one pair is required, or the index -2 throws.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private static void click(Activity activity, Object tag) {
        // Searches the whole window for the first view carrying this tag. The palette and mode
        // buttons are found this way rather than by id.
        activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    private static void touch(View view, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // fx and fy are fractions of the view's size: 0.5, 0.5 is its centre.
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Only red, green and blue are compared, and alpha is ignored. Each channel may be off by 24:
     * a decoded grey of 121 passes against 128, while black (0) never passes as grey.
     */
    private static void assertColour(int expected, Bitmap image, int x, int y) {
        int actual = image.getPixel(x, y);
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        for (int i = 0; i < 3; i++) {
            assertTrue("at " + x + "," + y + ": " + Arrays.toString(a) + " not " + Arrays.toString(e),
                    Math.abs(e[i] - a[i]) <= 24);
        }
    }

    /** Saves with the given button and returns the result the caller gets. */
    private static Intent save(ActivityPaint activity, int button) {
        activity.findViewById(button).performClick();
        // A save must finish the activity with RESULT_OK. Otherwise the caller has no result to
        // read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private String[] filesBesidePhoto() {
        // list() returns an unordered array, so it is sorted to make a string comparison stable.
        String[] names = photo.getParentFile().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void strokeOnThePhotoIsSavedBesideItAsANewJpeg() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        // Picks the palette button tagged with this hex colour; the stroke is then expected in
        // 0xffe74c3c.
        click(activity, "#e74c3c");
        // A horizontal stroke at y=150 from x=40 to x=160; its middle is checked at (100, 150).
        drag(activity.canvasPainting, 40, 150, 100, 150, 160, 150);

        Intent result = save(activity, R.id.paint_save_button);
        File saved = new File(result.getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        // The default is true, so the assertion also fails if the extra is missing.
        assertFalse(result.getBooleanExtra("MARK_INTENT_PAINT_PHOTO_OVERWRITE", true));
        assertEquals(photo.getParent(), saved.getParent());
        // The copy keeps the photo's base name, adds a dash and four letters or digits, and stays
        // a .jpg.
        assertTrue(saved.getName(), saved.getName().matches("frame-[A-Za-z0-9]{4}\\.jpg"));

        Bitmap painted = BitmapFactory.decodeFile(saved.getPath());
        // The width matches the source photo, so the painting is saved at photo resolution, not
        // view size.
        assertEquals(400, painted.getWidth());
        assertColour(0xffe74c3c, painted, 100, 150);
        assertColour(0xffe74c3c, painted, 45, 150);
        // Twenty pixels below the stroke's centre the photo is still grey. Fifteen pixels past its
        // end (x=200) it is grey as well.
        assertColour(GREY, painted, 100, 170);
        assertColour(GREY, painted, 200, 150);
        // The original photo is left untouched.
        assertColour(GREY, BitmapFactory.decodeFile(photo.getPath()), 100, 150);
    }

    @Test
    public void overwriteAlsoWritesACopyAndTellsTheCallerToReplace() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        drag(activity.canvasPainting, 40, 150, 160, 150);
        // One point only, which makes a tap; its dot is checked at (300, 250) below.
        drag(activity.canvasPainting, 300, 250);

        Intent result = save(activity, R.id.paint_save_button2);
        // The default is false here, so only an explicit true from the overwrite button passes.
        assertTrue(result.getBooleanExtra("MARK_INTENT_PAINT_PHOTO_OVERWRITE", false));
        File saved = new File(result.getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        assertTrue(saved.getName().matches("frame-[A-Za-z0-9]{4}\\.jpg"));
        Bitmap painted = BitmapFactory.decodeFile(saved.getPath());
        // With no colour picked, strokes are black.
        assertColour(Color.BLACK, painted, 100, 150);
        // a tap leaves a dot
        assertColour(Color.BLACK, painted, 300, 250);
        assertColour(GREY, painted, 300, 262);
    }

    @Test
    public void theFiveModesDrawTheirShapes() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        CanvasPainting canvas = activity.canvasPainting;
        // Each mode button is clicked by tag just before its drag. These four drags give the
        // rectangle, oval, filled freehand and blocks shapes checked after saving, in that order.
        click(activity, "2");
        drag(canvas, 20, 20, 180, 130);
        click(activity, "3");
        drag(canvas, 220, 20, 380, 130);
        click(activity, "5");
        // Three points outline a triangle (20,170), (180,170), (100,280). (100,200) lies inside it
        // and (30,260) outside.
        drag(canvas, 20, 170, 180, 170, 100, 280);
        click(activity, "4");
        drag(canvas, 220, 230, 380, 230);

        Bitmap painted = BitmapFactory.decodeFile(
                save(activity, R.id.paint_save_button).getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        // rectangle: filled to its corners
        assertColour(Color.BLACK, painted, 100, 75);
        assertColour(Color.BLACK, painted, 25, 25);
        // oval: filled, corners left
        assertColour(Color.BLACK, painted, 300, 75);
        assertColour(GREY, painted, 225, 25);
        // filled freehand: the closed outline is filled inside
        assertColour(Color.BLACK, painted, 100, 200);
        assertColour(GREY, painted, 30, 260);
        // blocks: a line on the grid, four times the width of the freehand one (10 on screen)
        int band = 0;
        // Counts dark pixels down column x=300 from y=140 to 299. This gives the line's thickness
        // in photo pixels.
        for (int y = 140; y < 300; y++) {
            band += Color.red(painted.getPixel(300, y)) < 64 ? 1 : 0;
        }
        // Ten on-screen pixels times four, divided by the fit scale, converts to photo pixels. At
        // a fitScale of 2 the band should be 20 pixels, give or take 4.
        assertEquals(4 * 10 / canvas.fitScale, band, 4);
    }

    @Test
    public void colourChosenInThePickerMakesTheStroke() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        activity.findViewById(R.id.selectedColorPickerButton).performClick();
        // Runs what the button posted, so the picker's visibility is settled before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.colorPickerContainer.getVisibility());
        // a touch on the wheel's green
        touch(activity.findViewById(R.id.colorPicker), 0.5f - 0.45f * 0.5f, 0.5f + 0.45f * 0.866f);
        ((ViewGroup) activity.colorPickerContainer).getChildAt(4).performClick();
        assertEquals(View.GONE, activity.colorPickerContainer.getVisibility());
        assertEquals("\u2713", activity.selectedColorPickerButton.getText().toString());
        // The stroke is compared with whatever colour the wheel produced, read from the button's
        // background, not with a fixed value.
        int chosen = ((ColorDrawable) activity.selectedColorPickerButton.getBackground()).getColor();

        drag(activity.canvasPainting, 40, 150, 160, 150);
        Bitmap painted = BitmapFactory.decodeFile(
                save(activity, R.id.paint_save_button).getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        assertColour(chosen, painted, 100, 150);
        assertColour(GREY, painted, 100, 185);
    }

    @Test
    public void undoAndEraserTakeStrokesBack() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        CanvasPainting canvas = activity.canvasPainting;
        // The undo button is dimmed to 0.3 while there is nothing to undo, and goes to full alpha
        // once strokes exist.
        assertEquals(0.3f, activity.undoButton.getAlpha(), 0f);
        drag(canvas, 40, 60, 360, 60);
        drag(canvas, 40, 150, 360, 150);
        assertEquals(1f, activity.undoButton.getAlpha(), 0f);
        activity.findViewById(R.id.paint_undo).performClick();
        // Undo removes only the latest stroke (y=150); the check at (200, 150) below confirms it
        // is gone.
        assertEquals(1, canvas.mPaths.size());

        // The eraser button toggles: the first click turns erasing on for the drag along y=60, and
        // the second turns it off again, so the y=240 stroke draws black.
        activity.findViewById(R.id.paint_eraser).performClick();
        click(activity, "40");
        drag(canvas, 40, 60, 200, 60);
        activity.findViewById(R.id.paint_eraser).performClick();
        drag(canvas, 40, 240, 360, 240);

        Bitmap painted = BitmapFactory.decodeFile(
                save(activity, R.id.paint_save_button).getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        // The erased half of the y=60 stroke shows the photo again, while its unerased half past
        // x=200 stays black.
        assertColour(GREY, painted, 100, 60);
        assertColour(Color.BLACK, painted, 300, 60);
        assertColour(GREY, painted, 200, 150);
        assertColour(Color.BLACK, painted, 200, 240);
    }

    @Test
    public void closeAndBackLeaveWithoutSaving() {
        ActivityPaint closed = open(photo.getAbsolutePath());
        drag(closed.canvasPainting, 40, 150, 160, 150);
        ((ViewGroup) closed.undoButton.getParent()).getChildAt(0).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        ActivityPaint backed = open(photo.getAbsolutePath());
        drag(backed.canvasPainting, 40, 150, 160, 150);
        backed.findViewById(R.id.selectedColorPickerButton).performClick();
        // With the colour picker open, the first back press only hides it. The second back press
        // leaves the editor.
        backed.onBackPressed();
        assertEquals(View.GONE, backed.colorPickerContainer.getVisibility());
        assertFalse(backed.isFinishing());
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
        // Neither way of leaving wrote any file next to the photo.
        assertEquals("[frame.jpg]", Arrays.toString(filesBesidePhoto()));
    }

    @Test
    public void withoutItsPhotoTheEditorCloses() {
        // A path to a missing file, and an intent with no path at all, both make the editor finish
        // at once.
        assertTrue(open(new File(photo.getParent(), "gone.jpg").getAbsolutePath()).isFinishing());
        assertTrue(Host.start(ActivityPaint.class, new Intent()).isFinishing());
    }

    @Test
    public void galleZoSaveSpendsACoinOnAPngInTheLibrary() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        long coins = UtilsGalleZo.getCoins(activity);
        drag(activity.canvasPainting, 40, 150, 160, 150);
        // The GalleZo handler is called directly, passed the ordinary save button as its view.
        activity.onSaveGalleZoClick(activity.findViewById(R.id.paint_save_button));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File saved = new File(shadowOf(activity).getResultIntent().getStringExtra("MARK_INTENT_PAINT_PHOTO"));
        // The painting goes into the library's temporary folder as a PNG, not next to the photo.
        assertEquals(activity.Global().tempLibraryFolder, saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap painted = BitmapFactory.decodeFile(saved.getPath());
        assertColour(Color.BLACK, painted, 100, 150);
        assertColour(GREY, painted, 100, 200);
        assertEquals(coins - 1, UtilsGalleZo.getCoins(activity));
        // The first library record names the saved file.
        assertEquals(saved.getName(), LibraryObject.getAllFromRealm().get(0).getFilename());
    }

    @Test
    public void galleZoSaveWithTooFewCoinsSavesNothing() {
        ActivityPaint activity = open(photo.getAbsolutePath());
        // Adds the negative of the balance, bringing the coins to zero.
        UtilsGalleZo.addCoins(activity, -UtilsGalleZo.getCoins(activity));
        drag(activity.canvasPainting, 40, 150, 160, 150);
        activity.onSaveGalleZoClick(activity.findViewById(R.id.paint_save_button));

        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // No PNG was written into the library folder.
        assertEquals(0, activity.Global().tempLibraryFolder.list((dir, name) -> name.endsWith(".png")).length);
        assertEquals(0, UtilsGalleZo.getCoins(activity));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Sorry, No", toast.getText().toString());
        // still painting: the canvas bitmaps were kept
        assertFalse(activity.canvasPainting.originalBitmap.isRecycled());
    }
}
