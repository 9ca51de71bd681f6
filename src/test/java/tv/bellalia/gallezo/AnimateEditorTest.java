/*
 * Robolectric tests for the animation and comic editor and for the older editor. They drive the
 * real screens with touch events, button handlers and dialogs, then check object lists, the frame
 * counter, rendered pixels and the files written to the project folder, the library, the public
 * DCIM folder and the temporary video and GIF. Setup writes two solid PNGs into the library and
 * points the project at a fresh folder. It also routes every AsyncTask through a counting serial
 * executor, so the helpers can wait for background thumbnails before they touch or draw. Most
 * tests follow the same order: editor(), add(), gestures, idle on the paused main looper, then
 * asserts.
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import tv.bellalia.ActivityAudioAndMusic;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.Global;
import tv.bellalia.Host;
import tv.bellalia.R;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasRon;

/** The animation and comic editor: objects, text, frames, exports, comic photo, video and GIF; and the older editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimateEditorTest {
    /**
     * Each test gets its own empty folder, which becomes the project folder, so story files and
     * thumbnails from one test never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The controller of the editor that editor() built most recently. Tests use it to pause, stop
     * and destroy that editor, which is what makes it write story.json.
     */
    private ActivityController<ActivityAnimate> controller;

    /** Background tasks the editor has started and not finished. */
    private static final AtomicInteger running = new AtomicInteger();

    /** The host, two library objects and a project. */
    @Before
    public void installed() throws Exception {
        Host.install();
        // Solid images, red 80x60 and blue 60x40. Tests pick them by file name and probe pixels
        // inside these sizes; for example, (left + 40, top + 30) is the centre of the red image.
        png(new File(global().tempLibraryFolder, "a-red.png"), Color.RED, 80, 60);
        png(new File(global().tempLibraryFolder, "b-blue.png"), Color.BLUE, 60, 40);
        global().tempProjectFolder = temp.newFolder("20250101_000000_000-abcdef[1234 x 720][2]");
        // The counter is static, so it is reset here; a count left over from an earlier test would
        // otherwise make thumbnailsDone wait until it times out.
        running.set(0);
        // Each task is counted when it is submitted and uncounted in a finally block after it has
        // run on the serial executor. The count is therefore above zero while any task is queued
        // or running, and a task that throws is still uncounted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @Test
    public void anObjectFromTheLibraryIsMovedUndoneRedoneAndKeptInStoryJson() throws Exception {
        // Adding an object copies its image into the project's library folder. The drag below
        // moves the object by (40, 20).
        ActivityAnimate a = editor();
        assertFalse(a.findViewById(R.id.undoButton).isEnabled());
        CanvasImageRon o = add(a, "a-red.png");
        int x = o.left, y = o.top;
        assertTrue(new File(global().tempProjectFolder, "library/a-red.png").isFile());
        assertEquals(Color.RED, shown(a).getPixel(x + 40, y + 30));
        assertTrue(a.findViewById(R.id.undoButton).isEnabled());
        assertFalse(a.findViewById(R.id.redoButton2).isEnabled());

        drag(a, x + 20, y + 20, x + 60, y + 40);
        o = a.canvasView.projectCanvas.objectList.get(0);
        assertEquals(x + 40, o.left);
        assertEquals(y + 20, o.top);
        // With the object moved to (x + 40, y + 20) and 80x60 in size, this point lies inside it.
        // shown() draws the selection highlight, so the check only asks for a strongly red pixel,
        // while frame() below must give pure red.
        int selected = shown(a).getPixel(x + 110, y + 70);
        assertTrue(Color.red(selected) == 255 && Color.green(selected) < 128);
        assertEquals(Color.RED, frame(a).getPixel(x + 110, y + 70));

        a.findViewById(R.id.undoButton).performClick();
        assertEquals(x, a.canvasView.projectCanvas.objectList.get(0).left);
        assertTrue(a.findViewById(R.id.redoButton).isEnabled());
        a.findViewById(R.id.redoButton2).performClick();
        assertEquals(x + 40, a.canvasView.projectCanvas.objectList.get(0).left);
        assertFalse(a.findViewById(R.id.redoButton).isEnabled());

        // Destroying the editor writes story.json. The new editor rebuilt from that file must
        // restore the moved position.
        controller.pause().stop().destroy();
        assertTrue(read(story()).contains("\"path\":\"a-red.png\""));
        ActivityAnimate again = editor();
        CanvasImageRon back = again.canvasView.projectCanvas.objectList.get(0);
        assertEquals(y + 20, back.top);
        assertEquals(Color.RED, frame(again).getPixel(x + 110, y + 70));
    }

    @Test
    public void theSelectedObjectIsResizedRotatedReorderedChangedAndDeleted() throws Exception {
        ActivityAnimate a = editor();
        CanvasImageRon red = add(a, "a-red.png");
        // the resize handle at the bottom right corner scales by the distance from the centre
        tap(a, red.left + 5, red.top + 5);
        // Worked example: the corner at (80, 60) is 50 pixels from the centre (40, 30), and the
        // drag point (100, 75) is 75 pixels from it, so the scale is 75 / 50 = 1.5.
        drag(a, red.left + 80, red.top + 60, red.left + 100, red.top + 75);
        assertEquals(1.5, a.canvasView.getCurrentImageObject().scale, 0.01);
        a.undoOperationClick(null);
        assertEquals(1.0, a.canvasView.projectCanvas.objectList.get(0).scale, 0.01);

        CanvasImageRon blue = add(a, "b-blue.png");
        tap(a, blue.left + 10, blue.top + 10);
        assertEquals(View.VISIBLE, a.object_operation_buttons_container.getVisibility());
        assertEquals(blue, a.canvasView.getCurrentImageObject());

        a.onSizeBiggerClicked(null);
        a.onRotateLeftClicked(null);
        assertEquals(1.1, blue.scale, 1e-6);
        assertEquals(10, blue.rotation, 1e-6);
        // The object stores a rotation of 10 while the label shows -10.
        assertEquals("-10", ((TextView) a.findViewById(R.id.rotate_current_textview)).getText().toString());
        a.onRotateResetClicked(null);
        a.onSizeResetClicked(null);

        // A point inside blue (60x40). After move down puts blue under red, the pixel there is
        // red, so red covers this point.
        int cx = blue.left + 20, cy = blue.top + 15;
        a.onMoveDownClicked(null);
        assertEquals(blue, a.canvasView.projectCanvas.objectList.get(0));
        assertEquals(Color.RED, frame(a).getPixel(cx, cy));
        a.onMoveUpClicked(null);
        idle(400);
        assertEquals(blue, a.canvasView.projectCanvas.objectList.get(1));
        assertEquals(Color.BLUE, frame(a).getPixel(cx, cy));

        tap(a, red.left + 5, red.top + 5);
        assertEquals(red, a.canvasView.getCurrentImageObject());

        // Tapping inside blue selects it, because it is drawn on top. changeImageOrText then opens
        // the library, and the pick swaps only the path of the object at that place.
        tap(a, cx, cy);
        a.changeImageOrText(null);
        idle(300);
        assertEquals(View.VISIBLE, a.library_container.getVisibility());
        pick(a, "a-red.png");
        assertEquals("a-red.png", a.canvasView.projectCanvas.objectList.get(1).path);
        assertEquals(Color.RED, frame(a).getPixel(cx, cy));
        a.undoOperationClick(null);
        assertEquals("b-blue.png", a.canvasView.projectCanvas.objectList.get(1).path);

        // Deleting blue also removes its copy from the project library, while red's copy stays.
        // Undo brings blue back on top.
        a.onDeleteObjectClicked(null);
        idle(400);
        assertEquals(1, a.canvasView.projectCanvas.objectList.size());
        assertFalse(new File(global().tempProjectFolder, "library/b-blue.png").exists());
        assertTrue(new File(global().tempProjectFolder, "library/a-red.png").exists());
        a.undoOperationClick(null);
        assertEquals(2, a.canvasView.projectCanvas.objectList.size());
        assertEquals(Color.BLUE, frame(a).getPixel(cx, cy));
    }

    @Test
    public void textGoesOnTheCanvasInTheChosenBubbleAndColourAndIsEdited() throws Exception {
        ActivityAnimate a = editor();
        a.showAddTextDialog(null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.add_text)).setText("Hello");
        d.findViewById(R.id.add_text_bubbles1).findViewWithTag("bubble0").performClick();
        TextView red = (TextView) d.findViewById(R.id.color_buttons).findViewWithTag("#e74c3c");
        red.performClick();
        // The chosen colour button shows a check mark.
        assertEquals("\u2713", red.getText().toString());
        assertTrue(d.findViewById(R.id.add_text_container).getBackground() instanceof NinePatchDrawable);
        d.findViewById(R.id.add_text_ok).performClick();
        idle(400);

        CanvasImageRon text = a.canvasView.projectCanvas.objectList.get(0);
        assertEquals("Hello", text.text);
        assertEquals("bubble0", text.bubbleStyle);
        assertEquals(Color.parseColor("#e74c3c"), text.textColor);
        // The text size is checked only after the canvas has been drawn once.
        shown(a);
        assertTrue(text.width > 0 && text.height > 0);

        tap(a, text.left + text.width / 2, text.top + text.height / 2);
        assertEquals(text, a.canvasView.getCurrentTextObject());
        assertEquals("Hello", ((TextView) a.findViewById(R.id.text_selected)).getText().toString());
        a.changeImageOrText(null);
        d = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) d.findViewById(R.id.add_text);
        assertEquals("Hello", edit.getText().toString());
        edit.setText("Hi");
        d.findViewById(R.id.add_text_ok).performClick();
        assertEquals("Hi", a.canvasView.projectCanvas.objectList.get(0).text);
        a.undoOperationClick(null);
        assertEquals("Hello", a.canvasView.projectCanvas.objectList.get(0).text);
    }

    @Test
    public void framesAreDuplicatedAddedBrowsedMovedAndDeletedWithThumbnails() throws Exception {
        ActivityAnimate a = editor();
        // On an empty canvas the add-frame button is shown but disabled.
        assertFalse(a.findViewById(R.id.frame_add).isEnabled());
        assertTrue(a.findViewById(R.id.frame_add).isShown());
        CanvasImageRon red = add(a, "a-red.png");
        a.animation_duplicate(null);
        assertEquals("2/2", number(a));
        ProjectCanvas first = a.projectCanvases.get(0), second = a.projectCanvases.get(1);
        // This drag happens on the duplicated second frame. Only that frame's copy moves; the
        // first frame keeps the original position.
        drag(a, red.left + 20, red.top + 20, red.left + 60, red.top + 20);
        assertEquals(red.left + 40, second.objectList.get(0).left);
        assertEquals(red.left, first.objectList.get(0).left);

        a.animation_add(null);
        assertEquals("3/3", number(a));
        assertEquals(0, a.canvasView.projectCanvas.objectList.size());
        // Leaving frames writes their thumbnails in the background, so the test polls for both
        // files.
        waitFor(() -> first.getThumbnailFile(global()).isFile() && second.getThumbnailFile(global()).isFile());
        assertEquals(View.VISIBLE, a.onionSkin.getVisibility());
        a.toggleOnionClick(null);
        assertEquals(View.GONE, a.onionSkin.getVisibility());
        a.toggleOnionClick(null);

        a.animate_previous(null);
        a.animate_previous(null);
        assertEquals(first, a.canvasView.projectCanvas);
        // one object copied to the next frame once only
        tap(a, red.left + 20, red.top + 20);
        // The second frame already holds the copy made by animation_duplicate, so nothing is added
        // and the toast appears instead.
        a.duplicateObjectToNextFrame(null);
        assertEquals(1, second.objectList.size());
        assertTrue(ShadowToast.showedToast("Cannot add the same object again"));
        a.animate_previous(null);
        a.animate_next(null);
        assertEquals("1/3", number(a));

        // Moving the current first frame right swaps it with the second, and the counter follows
        // it to 2/3.
        a.frame_move_right(null);
        assertEquals("2/3", number(a));
        assertEquals(second, a.projectCanvases.get(0));
        assertEquals(first, a.projectCanvases.get(1));
        a.animation_delete(null);
        assertEquals("1/2", number(a));
        assertFalse(first.getThumbnailFile(global()).exists());
        assertEquals(second, a.canvasView.projectCanvas);

        layout(a);
        // The thumbnail list's first child holds the row of item views. The current frame's item
        // shows its selected mask, and clicking the other item switches frames.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.thumbnailRecyclerView)).getChildAt(0)).getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertEquals(View.VISIBLE, row.getChildAt(0).findViewById(R.id.selected_mask).getVisibility());
        row.getChildAt(1).findViewById(R.id.image).performClick();
        assertEquals("2/2", number(a));
    }

    @Test
    public void aFrameDeletedWhileItsThumbnailIsQueuedLeavesTheTaskRunning() throws Exception {
        ActivityAnimate a = twoFrames();
        List<Runnable> queued = new ArrayList<>();
        // Tasks are collected here instead of being run, so the thumbnail for the moved frame is
        // still pending when that frame is deleted. These tasks bypass the counting executor, so
        // thumbnailsDone does not wait for them.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        CanvasImageRon moved = a.canvasView.projectCanvas.objectList.get(0);
        drag(a, moved.left + 20, moved.top + 20, moved.left + 40, moved.top + 20);
        a.animate_previous(null);
        a.animate_next(null);
        a.animation_delete(null);
        assertEquals("1/1", number(a));
        // Running the held tasks after the delete must not fail, and it must still leave a
        // thumbnail for the frame that remains.
        for (Runnable task : queued) {
            task.run();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(a.projectCanvases.get(0).getThumbnailFile(global()).isFile());
    }

    @Test
    public void autoTransitionPlacesTheObjectInTheFramesBetween() throws Exception {
        ActivityAnimate a = editor();
        CanvasImageRon red = add(a, "a-red.png");
        int x = red.left, y = red.top;
        tap(a, x + 20, y + 20);
        // The start pose is recorded on frame 1. The three duplicates make frames 2 to 4, and the
        // object is moved by (60, 30) on frame 4.
        a.onAutoAnimateObjectStart(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_auto_transition).getVisibility());
        a.animation_duplicate(null);
        a.animation_duplicate(null);
        a.animation_duplicate(null);
        drag(a, x + 20, y + 20, x + 80, y + 50);
        a.onAutoAnimateObjectEnd(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positions in between are evenly spaced: 60 / 3 = 20 and 30 / 3 = 10 per frame, so
        // frame 2 is at (x + 20, y + 10) and frame 3 is at x + 40.
        assertEquals(x + 20, a.projectCanvases.get(1).objectList.get(0).left);
        assertEquals(y + 10, a.projectCanvases.get(1).objectList.get(0).top);
        assertEquals(x + 40, a.projectCanvases.get(2).objectList.get(0).left);
        assertNull(a.autoAnimateObjectStart);
        assertTrue(ShadowToast.showedToast("Auto transition ok"));
    }

    @Test
    public void previewPlaysTheFramesAtTheChosenSpeedWithoutOnionSkin() throws Exception {
        ActivityAnimate a = editor();
        add(a, "a-red.png");
        a.animation_add(null);
        a.animation_add(null);
        ((SeekBar) a.findViewById(R.id.set_speed)).setProgress(40);
        assertEquals("10 fps", ((TextView) a.findViewById(R.id.set_speed_text)).getText().toString());
        a.showChangeSpeedContainer(null);
        assertEquals(View.VISIBLE, a.change_speed_container.getVisibility());
        assertTrue(a.inPreview);
        assertEquals(0, a.currentCanvas);
        assertEquals(View.GONE, a.onionSkin.getVisibility());
        // one frame on every 100 ms, going round the three
        int steps = 0, last = 0;
        // SystemClock follows the paused looper, so each idle(10) advances this loop's clock. The
        // sum adds forward steps modulo three, so a wrap from frame 2 to frame 0 counts as one: (0
        // - 2 + 3) % 3 = 1. Ten frames are expected in 1000 ms, and the range 8 to 11 allows for
        // phase.
        for (long end = SystemClock.uptimeMillis() + 1000; SystemClock.uptimeMillis() < end; ) {
            idle(10);
            steps += (a.currentCanvas - last + 3) % 3;
            last = a.currentCanvas;
        }
        assertTrue(String.valueOf(steps), steps >= 8 && steps <= 11);
        // a touch on the canvas closes the speed panel and stops on the frame shown
        int playing = a.currentCanvas;
        tap(a, 5, 5);
        assertFalse(a.inPreview);
        assertEquals(playing, a.currentCanvas);
        idle(300);
        assertEquals(View.GONE, a.change_speed_container.getVisibility());
        assertEquals(View.VISIBLE, a.onionSkin.getVisibility());
        int shown = a.currentCanvas;
        idle(500);
        assertEquals(shown, a.currentCanvas);
    }

    @Test
    public void aFrameIsExportedToTheLibraryAndInSixteenByNineToTheGallery() throws Exception {
        ActivityAnimate a = editor();
        CanvasImageRon red = add(a, "a-red.png");
        int w = a.canvasView.getWidth(), h = a.canvasView.getHeight();
        a.showFrameExportContainer(null);
        assertEquals(View.VISIBLE, a.frameExportContainer.getVisibility());
        // The exported frame must receive the next library order, max + 1. The test reads it as
        // the first entry of getAllFromRealm.
        long order = LibraryObject.getMaxOrder();
        a.frameExportContainer.findViewWithTag("library").performClick();
        LibraryObject newest = LibraryObject.getAllFromRealm().get(0);
        assertEquals(order + 1, newest.order);
        Bitmap png = BitmapFactory.decodeFile(new File(global().tempLibraryFolder, newest.getFilename()).getPath());
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        // The library PNG keeps the canvas size and a transparent background, with the object
        // drawn where it sits on the canvas.
        assertEquals(0, Color.alpha(png.getPixel(1, 1)));
        assertEquals(Color.RED, png.getPixel(red.left + 40, red.top + 30));

        assertTrue(a.findViewById(R.id.toggle_shape_rectangle).isShown());
        a.toggleShapeRectangle(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.shape_rectangle_container).getVisibility());
        a.frameExportContainer.findViewWithTag("gallery").performClick();
        File[] saved = dcim(a).listFiles();
        assertEquals(1, saved.length);
        Bitmap jpg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(w, h);
        assertEquals(w, jpg.getWidth());
        // With the rectangle shape on, the gallery JPEG keeps the canvas width and has a height of
        // 9/16 of it. For example, a 1440-wide square canvas gives 1440x810.
        assertEquals(w * 9, jpg.getHeight() * 16);
        // The OR sets the low four bits of each channel, so any JPEG noise in a near-white corner
        // still compares equal to white.
        assertEquals(Color.WHITE, jpg.getPixel(1, 1) | 0x0f0f0f);
        a.hideFrameExportContainer(null);
        idle(300);
        assertEquals(View.GONE, a.frameExportContainer.getVisibility());
    }

    @Test
    public void comicPhotoPutsTwoFramesInARowAndIsSaved() throws Exception {
        ActivityAnimate a = twoFrames();
        int w = a.canvasView.getWidth(), h = a.canvasView.getHeight();
        click(a, "2");
        waitFor(() -> a.resultContainer.getVisibility() == View.VISIBLE);
        Bitmap comic = BitmapFactory.decodeFile(new File(global().tempProjectFolder, "comics.jpg").getPath());
        // Each panel is fitted into 500x500, and the comic image is two panels wide plus 60 pixels
        // and one panel high plus 40. For example, a 720x720 canvas gives panelH = 500 and an
        // image of 1060x540.
        int panelH = Math.round(h * Math.min(500f / w, 500f / h));
        assertEquals(2 * 500 + 60, comic.getWidth());
        assertEquals(panelH + 40, comic.getHeight());
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
        // Saving copies comics.jpg into the app's DCIM folder.
        a.onResultSaveClicked(null);
        assertTrue(new File(dcim(a), "comics.jpg").isFile());
    }

    @Test
    public void videoButtonEncodesTempMp4AndOpensTheAudioScreen() throws Exception {
        ActivityAnimate a = twoFrames();
        int w = a.canvasView.getWidth(), h = a.canvasView.getHeight();
        click(a, "video");
        Intent next = started(a);
        assertEquals(ActivityAudioAndMusic.class.getName(), next.getComponent().getClassName());
        File mp4 = new File(global().tempProjectFolder, "temp.mp4");
        assertEquals(Uri.fromFile(mp4), next.getParcelableExtra("uri"));
        // The video size is the canvas size rounded down to even numbers, for example 1081 becomes
        // 1080, and the video holds exactly the two frames.
        assertEquals((w - w % 2) + "," + (h - h % 2) + ",2", probe(mp4));
        assertFalse(global().toMakeGif);
    }

    @Test
    public void gifButtonMakesTempGifAndOpensTheGifShare() throws Exception {
        ActivityAnimate a = twoFrames();
        click(a, "gif");
        Intent next = started(a);
        assertEquals(ActivityShareGif.class.getName(), next.getComponent().getClassName());
        File gif = new File(global().tempProjectFolder, "temp.gif");
        assertEquals(Uri.fromFile(gif), next.getParcelableExtra("uri"));
        // The GIF is 640x640 with two frames. No temporary MP4 and no frame JPEGs may be left in
        // the selected folder.
        assertEquals("640,640,2", probe(gif));
        assertFalse(new File(global().tempProjectFolder, "temp.mp4").exists());
        assertEquals(0, global().tempSelectedFolder.listFiles(f -> f.getName().endsWith(".jpg")).length);
    }

    @Test
    public void aFailedVideoShowsTheRetryToastAndOpensNothing() throws Exception {
        ActivityAnimate a = twoFrames();
        File blocked = new File(global().tempProjectFolder, "temp.mp4");
        // A non-empty folder at the temp.mp4 path makes the video output fail, which must end in
        // the retry toast with no screen started.
        assertTrue(new File(blocked, "x").mkdirs());
        click(a, "video");
        waitFor(() -> ShadowToast.showedCustomToast("Something wrong... Try again?", R.id.text));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
    }

    @Test
    public void comicPhotoTakesAtMostNineFramesInOneColumn() throws Exception {
        ActivityAnimate a = editor();
        add(a, "a-red.png");
        // One first frame plus nine added frames gives ten, one more than the comic limit.
        for (int i = 0; i < 9; i++) {
            a.animation_add(null);
        }
        click(a, "1");
        assertTrue(ShadowToast.showedToast("Max 9 frames"));
        idle(500);
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
    }

    @Test
    public void anUntouchedProjectIsRemovedAndAnUnreadableStoryStartsEmpty() throws Exception {
        editor();
        controller.pause();
        // Pausing writes the frame's thumbnail in the background; the screen is closed after it.
        waitFor(() -> global().tempProjectFolder.listFiles((dir, name) -> name.endsWith(".jpg")).length == 1);
        controller.stop().destroy();
        assertFalse(global().tempProjectFolder.exists());
        // nothing of the closed screen, such as its thumbnail timer, runs on
        idle(3500);
        // A zero next-task time means nothing is left scheduled on the main looper after the
        // screen is gone.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        global().tempProjectFolder.mkdirs();
        // A cut-off JSON array as the story: the editor must open with one empty frame and then
        // overwrite the file on the next pause.
        Files.write(story().toPath(), "[{\"objectList\": 7".getBytes(StandardCharsets.UTF_8));
        ActivityAnimate a = editor();
        assertEquals("1/1", number(a));
        assertEquals(0, a.canvasView.projectCanvas.objectList.size());
        add(a, "a-red.png");
        controller.pause();
        assertTrue(read(story()).contains("a-red.png"));
    }

    @Test
    public void theOlderEditorAddsFromItsStripDragsTwistsFlingsAndKeepsFramesInStorySer() throws Exception {
        ActivityController<com.gallezo.ActivityAnimate> older =
                Robolectric.buildActivity(com.gallezo.ActivityAnimate.class, new Intent()).setup();
        com.gallezo.ActivityAnimate a = older.get();
        CanvasRon canvas = (CanvasRon) a.findViewById(R.id.canvas_animate);
        // The older editor's canvas is square.
        assertEquals(canvas.getWidth(), canvas.getHeight());
        layoutRoot(a.getWindow().getDecorView());
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.library_recyclerview)).getChildAt(0)).getChildAt(0);
        assertEquals(5, strip.getChildCount());
        // The strip holds five tiles, and the two test images sit at positions 3 and 4 in
        // whichever order the library lists them.
        int red = "a-red.png".equals(a.library.get(3).getFilename()) ? 3 : 4;
        strip.getChildAt(red).findViewById(R.id.image).performClick();
        idle(400);
        CanvasImageRon o = canvas.list.get(0);
        int x = o.left, y = o.top;
        Bitmap b = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(b));
        assertEquals(Color.RED, b.getPixel(x + 40, y + 30));
        long t = SystemClock.uptimeMillis();
        // A slow press-move-release moves the object by (30, 20) without a fling.
        touch(canvas, t, 0, MotionEvent.ACTION_DOWN, x + 10, y + 10);
        touch(canvas, t, 500, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        touch(canvas, t, 1000, MotionEvent.ACTION_UP, x + 40, y + 30);
        assertEquals(x + 30, o.left);
        assertEquals(y + 20, o.top);

        a.animation_add(null);
        assertEquals("2/2", number(a));
        assertEquals(x + 30, canvas.list.get(0).left);
        // The older editor keeps its frames in story.ser. Reopening it shows frame 1 of 2 with the
        // moved object.
        older.pause().stop().destroy();
        assertTrue(new File(global().tempProjectFolder, "story.ser").isFile());

        a = Robolectric.buildActivity(com.gallezo.ActivityAnimate.class, new Intent()).setup().get();
        canvas = (CanvasRon) a.findViewById(R.id.canvas_animate);
        assertEquals("1/2", number(a));
        o = canvas.list.get(0);
        assertEquals("a-red.png", o.path);
        assertEquals(x + 30, o.left);
        canvas.draw(new Canvas(b));
        // two fingers, the first on the object, turn a quarter clockwise while spreading
        float cx = x + 170, cy = y + 50;
        t = SystemClock.uptimeMillis();
        touch(canvas, t, 0, MotionEvent.ACTION_DOWN, x + 70, y + 50);
        // Shifting by 8 puts pointer index 1 into the action's pointer-index bits, so the second
        // finger goes down and later lifts.
        canvas.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, cx, cy, 100, 0));
        for (int k = 1; k <= 3; k++) {
            canvas.dispatchTouchEvent(fingers(t, 10 + 20 * k, MotionEvent.ACTION_MOVE, cx, cy, 100 + 50 * k / 3f, 30 * k));
        }
        canvas.dispatchTouchEvent(fingers(t, 80, MotionEvent.ACTION_POINTER_UP | 1 << 8, cx, cy, 150, 90));
        // At 90 degrees and r = 150, the first pointer is at (cx, cy - 150), so the last finger
        // lifts there. The distance ratio is 150 / 100 = 1.5, which the scale check brackets
        // loosely.
        touch(canvas, t, 90, MotionEvent.ACTION_UP, cx, cy - 150);
        assertEquals(-90, o.rotation, 0.5);
        assertTrue(String.valueOf(o.scale), o.scale > 1.2 && o.scale < 1.5);
        // a quick fling throws it away
        float ox = o.left + 40, oy = o.top + 30;
        t = SystemClock.uptimeMillis();
        touch(canvas, t, 0, MotionEvent.ACTION_DOWN, ox, oy);
        touch(canvas, t, 20, MotionEvent.ACTION_MOVE, ox + 60, oy);
        touch(canvas, t, 40, MotionEvent.ACTION_MOVE, ox + 120, oy);
        // 160 pixels in 50 ms is fast enough to fling the object off, leaving the list empty.
        touch(canvas, t, 50, MotionEvent.ACTION_UP, ox + 160, oy);
        assertEquals(0, canvas.list.size());
    }

    @Test
    public void theOlderEditorKeepsOneFirstFrameOverResumesAndAnUnreadableStorySer() throws Exception {
        ActivityController<com.gallezo.ActivityAnimate> older =
                Robolectric.buildActivity(com.gallezo.ActivityAnimate.class, new Intent()).setup();
        // A pause and resume before adding a frame must still give two frames, not three.
        older.pause().resume().get().animation_add(null);
        assertEquals("2/2", number(older.get()));
        older.pause().stop().destroy();

        // An unreadable story.ser must still open as a single frame, so one add gives 2/2.
        Files.write(new File(global().tempProjectFolder, "story.ser").toPath(), "not a story".getBytes(StandardCharsets.UTF_8));
        com.gallezo.ActivityAnimate a = Robolectric.buildActivity(com.gallezo.ActivityAnimate.class, new Intent()).setup().get();
        a.animation_add(null);
        assertEquals("2/2", number(a));
    }

    private static void touch(View v, long down, long after, int action, float x, float y) {
        // Each event waits for the background thumbnails first. The down time stays fixed and the
        // event time is down + after, so gesture speed comes from these offsets.
        thumbnailsDone();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, y, 0));
    }

    /** Two pointers at r from (cx, cy), on a line turned by deg; the first is the one opposite the angle. */
    private static MotionEvent fingers(long down, long after, int action, float cx, float cy, float r, double deg) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // (2i - 1) is -1 for pointer 0 and +1 for pointer 1. The two pointers are mirror
            // images through (cx, cy), and pointer 0 lies opposite the angle.
            coords[i].x = (float) (cx + (2 * i - 1) * r * Math.cos(Math.toRadians(deg)));
            coords[i].y = (float) (cy + (2 * i - 1) * r * Math.sin(Math.toRadians(deg)));
        }
        return MotionEvent.obtain(down, down + after, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two frames: the red object, then a copy of it moved to the right. */
    private ActivityAnimate twoFrames() {
        ActivityAnimate a = editor();
        CanvasImageRon red = add(a, "a-red.png");
        a.animation_duplicate(null);
        // Moves the copy on frame 2 by 40 pixels to the right.
        drag(a, red.left + 20, red.top + 20, red.left + 60, red.top + 20);
        return a;
    }

    private static Intent started(ActivityAnimate a) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The next screen starts only after background encoding, so this polls. The one-slot array
        // carries the intent out of the lambda.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** width,height,frames of the first video stream. */
    private static String probe(File f) throws Exception {
        // Needs ffprobe on the PATH. Error output is merged into the result, so a failed probe
        // fails the caller's comparison; a good result reads like "640,640,2".
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", f.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return out;
    }

    /** Clicks the editor's button with that tag. */
    private static void click(ActivityAnimate a, String tag) {
        // The whole window is searched, and the first view carrying the tag is clicked.
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    private static File dcim(ActivityAnimate a) {
        // The app's folder in public DCIM, where gallery exports and saved comics land.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), a.getString(R.string.app_name));
    }

    private static String number(Activity a) {
        return ((TextView) a.findViewById(R.id.canvas_number)).getText().toString();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static File story() {
        return new File(global().tempProjectFolder, "story.json");
    }

    private ActivityAnimate editor() {
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // the work it posted.
        controller = Robolectric.buildActivity(ActivityAnimate.class, new Intent()).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static CanvasImageRon add(ActivityAnimate a, String file) {
        a.showLibrary(null);
        idle(300);
        pick(a, file);
        // The object just picked is the last one in the frame's list.
        return a.canvasView.projectCanvas.objectList.get(a.canvasView.projectCanvas.objectList.size() - 1);
    }

    /** Taps the library tile of that file (the grid starts with the three tool tiles). */
    private static void pick(ActivityAnimate a, String file) {
        assertEquals(View.VISIBLE, a.library_container.getVisibility());
        GridView grid = (GridView) a.mRecyclerView.getChildAt(0);
        // Laying out first makes the grid create its tile views. The position is the file's index
        // in the library, shifted by the grid's first visible position; if a name appears more
        // than once, the last match wins.
        layout(a);
        int position = -1;
        for (int i = 0; i < a.library.size(); i++) {
            if (file.equals(a.library.get(i).getFilename())) {
                position = i;
            }
        }
        grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.image).performClick();
        idle(400);
        assertEquals(View.GONE, a.library_container.getVisibility());
    }

    private static void layout(ActivityAnimate a) {
        layoutRoot(a.getWindow().getDecorView());
    }

    private static void layoutRoot(View root) {
        // Re-measures and lays out at the current size, so adapter views fill in their children
        // without a real frame being drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /** What the canvas shows, drawn on white as the screen draws it (a selected object under its highlight). */
    private static Bitmap shown(ActivityAnimate a) {
        thumbnailsDone();
        Bitmap b = Bitmap.createBitmap(a.canvasView.getWidth(), a.canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill matches what the screen shows under transparent areas.
        b.eraseColor(Color.WHITE);
        a.canvasView.draw(new Canvas(b));
        return b;
    }

    /** The current frame as the exports draw it, on white. */
    private static Bitmap frame(ActivityAnimate a) {
        thumbnailsDone();
        // Unlike shown(), this draws through drawToBitmap, so selection highlights do not appear.
        return a.canvasView.drawToBitmap(a.canvasView.projectCanvas, Color.WHITE);
    }

    /** Frames' copies share their objects' matrices, so no thumbnail renders in the background while the test touches or draws. */
    private static void thumbnailsDone() {
        // Spins for at most 30 seconds until the counting executor reports no queued or running
        // task.
        long end = System.currentTimeMillis() + 30000;
        while (running.get() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private static void tap(ActivityAnimate a, float x, float y) {
        // The canvas is drawn once before the gesture. The 400 ms idle then lets posted UI
        // changes, such as panels appearing, finish.
        shown(a);
        long t = SystemClock.uptimeMillis();
        touch(a.canvasView, t, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(a.canvasView, t, 30, MotionEvent.ACTION_UP, x, y);
        idle(400);
    }

    private static void drag(ActivityAnimate a, float x1, float y1, float x2, float y2) {
        shown(a);
        long t = SystemClock.uptimeMillis();
        touch(a.canvasView, t, 0, MotionEvent.ACTION_DOWN, x1, y1);
        // A single midpoint move between the press and the release, 50 ms apart, is slow enough to
        // be a drag rather than a fling.
        touch(a.canvasView, t, 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(a.canvasView, t, 100, MotionEvent.ACTION_MOVE, x2, y2);
        touch(a.canvasView, t, 150, MotionEvent.ACTION_UP, x2, y2);
        idle(400);
    }

    private static Global global() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Background threads run in real time, so this sleeps and then drains the main looper to
        // deliver results they posted, timing out after 30 seconds.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void png(File f, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void moveDownPassesOnlyUnderAnObjectTheSelectedOneOverlaps() throws Exception {
        ActivityAnimate a = editor();
        CanvasImageRon red = add(a, "a-red.png");
        CanvasImageRon blue = add(a, "b-blue.png");
        // blue (60 wide) ends 5 pixels left of red: apart, though red's 80 pixels placed there would reach it
        drag(a, blue.left + 10, blue.top + 10, red.left - 55, blue.top + 10);
        a.onMoveDownClicked(null);
        // Blue stays at index 1, on top, because move down only passes under an object the
        // selected one overlaps.
        assertEquals(blue, a.canvasView.projectCanvas.objectList.get(1));
    }

    @Test
    public void newTextIsFullyOpaque() throws Exception {
        ActivityAnimate a = editor();
        a.showAddTextDialog(null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.add_text)).setText("Hello");
        d.findViewById(R.id.add_text_ok).performClick();
        idle(400);
        CanvasImageRon text = a.canvasView.projectCanvas.objectList.get(0);
        shown(a);
        tap(a, text.left + text.width / 2, text.top + text.height / 2);
        // A newly added text object shows an opacity of 100 once it is selected.
        assertEquals("100", ((TextView) a.findViewById(R.id.alpha_current_textview)).getText().toString());
    }
}
