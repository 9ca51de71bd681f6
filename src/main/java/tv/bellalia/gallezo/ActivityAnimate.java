/*
 * An Android activity for building a frame-by-frame animation. The frames are a list of
 * ProjectCanvas objects; one is shown at a time in a CanvasView, beside a horizontal thumbnail
 * strip, an object library grid, undo and redo buttons, and a text-bubble dialog. Moving between
 * frames goes through saveUpdatedCanvasIfNecessaryAndGoToCanvas. It queues a thumbnail render for
 * the frame being left, sets currentCanvas and calls gotoCurrentCanvasFrom, which swaps
 * canvasView.projectCanvas and moves the strip highlight. currentCanvas is the index nearly every
 * handler reads, so it must stay inside projectCanvases. Frames are written as JSON to story.json
 * on pause and read back in onCreate, while a 3-second timer and TaskUpdateCanvasThumbnail keep
 * thumbnail files in step with edits.
 */
package tv.bellalia.gallezo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasView;
import tv.bellalia.view.ImageViewSquare;

public class ActivityAnimate extends ActivityGalleZoBase {

    private static final String TAG = "ActivityAnimate";
    private LinearLayoutManager mLayoutManager2;

    public ArrayList<File> imageFiles;

    TextView canvas_number = null;
    public CanvasView canvasView = null;


    View canvas_container = null;
    View undoButton = null, redoButton = null;
    View undoButton2 = null, redoButton2 = null;
    ImageViewSquare background = null;

    SeekBar set_speed;
    TextView set_speed_text;
    SeekBar.OnSeekBarChangeListener setSpeedListener;
    public View change_speed_container;
    /**
     * Playback rate in frames per second. The seek bar listener clamps it to at least 1 and
     * onCreate starts it at 5, which matters because animate_preview_run divides 1000 by it.
     */
    int speedCurrent = 1;//per second
    private LinearLayoutManager thumbnailLayoutManager;
    private RecyclerView thumbnailRecyclerView;
    private ThumbnailAdapter thumbnailAdapter;
    TextView text_selected, rotate_current_textview, alpha_current_textview;
    ImageView image_selected;
    ImageView onionSkin;
    ImageView toggle_onion;
    public View frame_change_container;

    public View object_operation_buttons_container;

    View shape_rectangle_container;
    ImageView toggle_shape_rectangle;
    ImageView frame_add, frame_delete, frame_next, frame_previous;
    View object_duplicate_to_next_frame;
    public View loadingContainer;
    public ProgressBar loadingProgress;
    public TextView loadingText;
    private float touchPositionXInHList = 0;
    /**
     * Frames in playback order. Thumbnail adapter positions map one to one onto this list, and
     * readAnimateStatesOrCreate1stCanvas may replace it with the list parsed from story.json.
     */
    ArrayList<ProjectCanvas> projectCanvases = new ArrayList<>();
    /**
     * Index of the frame bound to canvasView. Navigation code sets it before calling
     * gotoCurrentCanvasFrom, which reads it to pick the frame to show.
     */
    public int currentCanvas = 0;
    /**
     * When on, the previous frame's thumbnail is drawn in onionSkin behind the canvas; onCreate
     * switches it on.
     */
    boolean use_onion = false;
    /**
     * When on, the rectangle overlay is shown and frame exports are cropped through
     * makeBitmapRectangle.
     */
    boolean use_shape_rectangle = false;


    public View library_container;
    ImageView library_container_top_object;

    ImageView resultImageView;
    public View resultContainer;
    LibraryObject addFirst = new LibraryObject(null, 0);
    int canvasBeforePreview = 0;
    public boolean inPreview = false;
    /**
     * Both handlers are created lazily on the main thread. Each drives a chain of delayed
     * runnables that repost themselves, and removeCallbacksAndMessages(null) on the handler ends
     * that chain.
     */
    Handler previewHandler, saveThumbnailAtIntervalHandler;

    ImageView image_auto_transition;
    TextView text_auto_transition;

    /**
     * Scratch rectangles for makeBitmapRectangle's source crop and destination; each call
     * overwrites them.
     */
    Rect src = new Rect();
    Rect dst = new Rect();

    @Override
    public void onPause() {
        super.onPause();
        // Writes every frame to story.json and forces a thumbnail of the shown frame. It then
        // halts any running preview, so the preview handler stops posting ticks while the activity
        // is in the background.
        saveAnimateStates();
        animate_preview_stop(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds undo and redo state, the frame counter, every thumbnail row and the object
        // toolbar from the current fields.
        onOperationsChange();
        showCurrentCanvasNumber();
        thumbnailAdapter.notifyDataSetChanged();
        updateOperationButtonStates();
    }


    /**
     * The thumbnail timer ends here. Library cleanup runs on a background thread. The project folder is deleted when the project
     * holds a single frame with no objects, so an untouched project leaves nothing on disk.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-- onDestroy");
        // Ends the self-reposting thumbnail chain started by doSaveThumbnailAtInterval in
        // onCreate.
        if (saveThumbnailAtIntervalHandler != null) {
            saveThumbnailAtIntervalHandler.removeCallbacksAndMessages(null);
        }
        // Library work runs off the main thread. Any exception is printed and sent to Crashlytics
        // instead of being thrown.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Global().clearSnapLibrary();
                    UtilsGalleZo.checkIfLocalLibraryNeedToUpdate(Global());
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                return null;
            }
        }.execute();
        if (projectCanvases == null && Global().tempProjectFolder != null && Global().tempProjectFolder.exists()) {
            UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
            Log.i(TAG, "-- onDestroy - no canvases");

        } else if (projectCanvases != null && projectCanvases.size() == 1 && canvasView.projectCanvas.objectList.size() == 0) {
            if (Global().tempProjectFolder != null && Global().tempProjectFolder.exists()) {
                UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
                Log.i(TAG, "-- onDestroy - empty 1 canvas");
            }
        } else {
            // Two or more frames, or one frame that has objects, keep the project folder and its
            // story.json on disk.
            Log.i(TAG, "-- onDestroy - NOT empty canvases");

        }
    }

    /**
     * Height-to-width ratio used by makeBitmapRectangle. For a 1080-high bitmap, 1080 × 0.5625 =
     * 607.5, which is truncated to 607 and then bumped to 608 to stay even.
     */
    public static final float rectangle_ratio = 0.5625f;

    /**
     * Holds the library grid's layout manager. GridLayoutManager extends LinearLayoutManager, so
     * it fits this field type.
     */
    private LinearLayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_animate);

        Global().clearSnapLibrary();

        library = UtilsGalleZo.readLibrary(Global());

        library_container = findViewById(R.id.library_container);
        library_container_top_object = (ImageView) findViewById(R.id.library_container_top_object);
        loadingContainer = findViewById(R.id.loading_container);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loadingText = (TextView) findViewById(R.id.loading_text);

        // The loading overlay starts hidden.
        loadingContainer.setVisibility(View.GONE);

        frame_change_container = findViewById(R.id.frame_change_container);
        // The previous, next, add and delete frame buttons are shown only on big screens. Taps on
        // the thumbnail strip still move between frames on every screen.
        if (UtilsBellaLia.isBigScreen(this)) {
            frame_change_container.setVisibility(View.VISIBLE);
        } else {
            frame_change_container.setVisibility(View.GONE);
        }

        onionSkin = (ImageView) findViewById(R.id.onionSkin);
        toggle_onion = (ImageView) findViewById(R.id.toggle_onion);
        // updateOnionSkin runs here before any frames are loaded. With currentCanvas still 0, it
        // only clears the onion image and sets the toggle look.
        use_onion = true;
        updateOnionSkin();

        shape_rectangle_container = findViewById(R.id.shape_rectangle_container);
        toggle_shape_rectangle = (ImageView) findViewById(R.id.toggle_shape_rectangle);
        use_shape_rectangle = false;
        updateShape();

        frame_add = (ImageView) findViewById(R.id.frame_add);
        frame_delete = (ImageView) findViewById(R.id.frame_delete);
        frame_next = (ImageView) findViewById(R.id.frame_next);
        frame_previous = (ImageView) findViewById(R.id.frame_previous);
        object_duplicate_to_next_frame = findViewById(R.id.object_duplicate_to_next_frame);

        image_selected = (ImageView) findViewById(R.id.image_selected);
        image_auto_transition = (ImageView) findViewById(R.id.image_auto_transition);
        text_selected = (TextView) findViewById(R.id.text_selected);
        text_auto_transition = (TextView) findViewById(R.id.text_auto_transition);
        alpha_current_textview = (TextView) findViewById(R.id.alpha_current_textview);
        rotate_current_textview = (TextView) findViewById(R.id.rotate_current_textview);
        object_operation_buttons_container = findViewById(R.id.object_operation_buttons_container);
        // The object toolbar stays hidden until updateOperationButtonStates finds a selected
        // object.
        object_operation_buttons_container.setVisibility(View.GONE);

        resultContainer = findViewById(R.id.resultContainer);
        resultContainer.setVisibility(View.GONE);
        resultImageView = (ImageView) findViewById(R.id.resultImageView);

        frameExportContainer = findViewById(R.id.frameExportContainer);
        frameExportContainer.setVisibility(View.GONE);
        frameExportImageView = (ImageView) findViewById(R.id.frameExportImageView);

        canvas_container = findViewById(R.id.canvas_container);
        undoButton = findViewById(R.id.undoButton);
        redoButton = findViewById(R.id.redoButton);
        undoButton2 = findViewById(R.id.undoButton2);
        redoButton2 = findViewById(R.id.redoButton2);
        background = (ImageViewSquare) findViewById(R.id.bg_animate);
        canvas_number = (TextView) findViewById(R.id.canvas_number);
        canvasView = (CanvasView) findViewById(R.id.canvas_animate);
        // The canvas view gets a reference back to this activity; showTextDialog later reads
        // canvasView.activity for resources.
        canvasView.setActivity(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.library_recyclerview);

        mLayoutManager = new GridLayoutManager(this, 3);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ImageGridAdapter();
        // The adapter is registered as its own item click listener, so its onItemClick override
        // further down handles taps in the library grid.
        mAdapter.setOnItemClickListener(mAdapter);
        mRecyclerView.setAdapter(mAdapter);

        thumbnailRecyclerView = (RecyclerView) findViewById(R.id.thumbnailRecyclerView);
        thumbnailRecyclerView.setHasFixedSize(true);

        thumbnailLayoutManager = new LinearLayoutManager(this);
        thumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailRecyclerView.setLayoutManager(thumbnailLayoutManager);

        thumbnailAdapter = new ThumbnailAdapter();

        thumbnailRecyclerView.setAdapter(thumbnailAdapter);
        // Paging touch slop makes the strip wait for a larger drag before it scrolls, which keeps
        // short taps on thumbnails from turning into scrolls.
        thumbnailRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        change_speed_container = findViewById(R.id.change_speed_container);
        set_speed = (SeekBar) findViewById(R.id.set_speed);
        set_speed_text = (TextView) findViewById(R.id.set_speed_text);
        setSpeedListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Bar progress maps to fps in steps of four, clamped at 1. Progress 0 to 7 gives 1
                // fps, 20 gives 5, and 41 gives 10.
                speedCurrent = progress / 4;
                if (speedCurrent < 1) {
                    speedCurrent = 1;
                }
                set_speed_text.setText(speedCurrent + " fps");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        set_speed.setOnSeekBarChangeListener(setSpeedListener);
        // Sets the starting rate and label directly. The bar's position is not moved, and the
        // listener only runs when the bar changes later.
        speedCurrent = 5;
        set_speed_text.setText(speedCurrent + " fps");
        // Frames must exist before the timer starts, because its runnable reads
        // projectCanvases.get(currentCanvas).
        readAnimateStatesOrCreate1stCanvas();
        doSaveThumbnailAtInterval();
    }

    public void toggleOnionClick(View v) {
        // Flips the onion flag and reapplies its look and image.
        if (!use_onion) {
            use_onion = true;
            updateOnionSkin();
        } else {
            use_onion = false;
            updateOnionSkin();
        }
    }

    public void updateOnionSkin() {
        if (use_onion) {
            toggle_onion.setAlpha(1.0f);
            onionSkin.setVisibility(View.VISIBLE);
        } else {
            toggle_onion.setAlpha(0.4f);
            onionSkin.setVisibility(View.GONE);
        }
        // The image is left alone during preview, because playback changes frames faster than
        // thumbnails are written. Frame 0 has no earlier frame, so its onion layer is cleared; any
        // other frame loads the thumbnail file of frame currentCanvas − 1 through Picasso.
        if (!inPreview) {
            if (currentCanvas == 0) {
                onionSkin.setImageDrawable(null);
            } else if (currentCanvas > 0) {
                Picasso.with(ActivityAnimate.this).load(projectCanvases.get(currentCanvas - 1).getThumbnailFile(Global())).into(onionSkin);
            }
        }
    }

    public void toggleShapeRectangle(View v) {
        if (!use_shape_rectangle) {
            use_shape_rectangle = true;
            updateShape();
        } else {
            use_shape_rectangle = false;
            updateShape();
        }
    }

    public void updateShape() {
        // The full toggle alpha means on and 0.4 means off, the same convention the other toolbar
        // buttons use for enabled and disabled.
        if (use_shape_rectangle) {
            toggle_shape_rectangle.setAlpha(1.0f);
            shape_rectangle_container.setVisibility(View.VISIBLE);

        } else {
            toggle_shape_rectangle.setAlpha(0.4f);
            shape_rectangle_container.setVisibility(View.GONE);
        }

    }

    /**
     * Marks the shown frame dirty, so the next timer tick or frame change re-renders its
     * thumbnail. Call it after any edit that changes what the frame draws.
     */
    public void currentCanvasUpdated() {
        projectCanvases.get(currentCanvas).hasUpdated = true;
    }


    /**
     * The thumbnail task for the frame being left does nothing unless that frame is dirty or
     * forceSaveUpdated is set. The view switches only when selected differs from currentCanvas,
     * and a dirty destination also gets its thumbnail re-rendered. Passing the same index twice,
     * as saveAnimateStates and duplicateObjectToNextFrame do, renders a thumbnail and refreshes
     * the undo buttons without moving.
     */
    public void saveUpdatedCanvasIfNecessaryAndGoToCanvas(int hasUpdatedCanvasIndex, int selected, boolean forceSaveUpdated) {
        // AsyncTask.execute runs onPreExecute right away on this thread, so the leaving frame is
        // drawn into a bitmap before currentCanvas changes below.
        new TaskUpdateCanvasThumbnail(projectCanvases.get(hasUpdatedCanvasIndex).hasUpdated || forceSaveUpdated, hasUpdatedCanvasIndex).execute();
        if (currentCanvas != selected) {
            // Keeps the old index so gotoCurrentCanvasFrom can clear that row's highlight.
            int frameIndex = currentCanvas;
            currentCanvas = selected;
            if (!projectCanvases.get(currentCanvas).hasUpdated) {
                gotoCurrentCanvasFrom(frameIndex);
            } else {
                gotoCurrentCanvasFrom(frameIndex);
                new TaskUpdateCanvasThumbnail(true, currentCanvas).execute();
            }
        }
        onOperationsChange();
    }

    /**
     * Shows a 1-based counter such as 3/7. Delete, next and previous are greyed out while only one
     * frame exists.
     */
    public void showCurrentCanvasNumber() {
        canvas_number.setText((currentCanvas + 1) + "/" + projectCanvases.size());
        if (projectCanvases.size() > 1) {
            frame_delete.setEnabled(true);
            frame_delete.setAlpha(1.0f);
            frame_next.setEnabled(true);
            frame_next.setAlpha(1.0f);
            frame_previous.setEnabled(true);
            frame_previous.setAlpha(1.0f);
        } else {
            frame_delete.setEnabled(false);
            frame_delete.setAlpha(0.4f);
            frame_next.setEnabled(false);
            frame_next.setAlpha(0.4f);
            frame_previous.setEnabled(false);
            frame_previous.setAlpha(0.4f);
        }
        // Adding a frame is blocked only while the project is a single frame whose shown canvas
        // has no objects, so a blank first frame cannot be followed by more blanks.
        if (projectCanvases.size() == 1 && canvasView.projectCanvas.objectList.size() == 0) {
            frame_add.setEnabled(false);
            frame_add.setAlpha(0.4f);
        } else {
            frame_add.setEnabled(true);
            frame_add.setAlpha(1.0f);
        }
        updateOnionSkin();
        // Recomputed here because frame moves, adds and deletes can change the index of the frame
        // holding the auto-animate start object.
        animationFrameStart = getAnimationFrameStart();
    }

    /**
     * Binds canvasView to frame currentCanvas, places objects that have no location yet, redraws,
     * and moves the strip highlight from `from` to currentCanvas. Callers set currentCanvas first.
     * `from` may equal currentCanvas, or point past the end after a delete.
     */
    public void gotoCurrentCanvasFrom(int from) {
        Log.i(TAG, "Goto canvas " + currentCanvas + " from " + from);
        canvasView.projectCanvas = projectCanvases.get(currentCanvas);
        canvasView.resetCurrent();
        for (CanvasImageRon o : canvasView.projectCanvas.objectList) {
            // An object without a ready location copies its pose from the nearest earlier frame
            // that holds a placed object with the same objectIDonCanvas; with no match it gets the
            // default for the canvas size. For example, an unplaced copy on frame 5 takes frame
            // 4's pose if frame 4 has one, otherwise frame 3's, and so on.
            if (!o.isLocationReady) {
                CanvasImageRon proposedObject = findPreviousAvailableObject(o);
                if (proposedObject != null) {
                    o.copyLocationFrom(proposedObject);

                } else {
                    o.setDefaultLocation(canvasView.getWidth(), canvasView.getHeight());
                }
                o.isLocationReady = true;
            }
        }
        canvasView.invalidate();
        showCurrentCanvasNumber();

        // Scrolls only when the current row is not fully visible. When no row is fully visible,
        // both find calls return -1; the second test (-1 < currentCanvas) is then true, so the
        // strip still scrolls.
        if (thumbnailLayoutManager.findFirstCompletelyVisibleItemPosition() > currentCanvas ||
                thumbnailLayoutManager.findLastCompletelyVisibleItemPosition() < currentCanvas) {
            thumbnailRecyclerView.scrollToPosition(currentCanvas);
        }

        // Bounds check for deletes. With 5 frames and index 4 deleted, currentCanvas becomes 3 and
        // `from` is 4, which equals the new size and is skipped.
        if (from < projectCanvases.size()) {
            // set the "from" thumbnail unselected

            ThumbnailAdapter.ViewHolder prevHolder = (ThumbnailAdapter.ViewHolder) thumbnailRecyclerView.findViewHolderForAdapterPosition(from);
            // A bound holder is changed in place. A row that is off screen is marked changed
            // instead, so onBindViewHolder reapplies the selection test when it is rebound.
            if (prevHolder != null) {
                prevHolder.selected_mask.setVisibility(View.GONE);
                prevHolder.frame_number_textview.setVisibility(View.GONE);

            } else {
                thumbnailAdapter.notifyItemChanged(from);
            }
        }
        //set the current thumbnail selected
        ThumbnailAdapter.ViewHolder currentHolder = (ThumbnailAdapter.ViewHolder) thumbnailRecyclerView.findViewHolderForAdapterPosition(currentCanvas);
        if (currentHolder != null) {
            currentHolder.selected_mask.setVisibility(View.VISIBLE);
            currentHolder.frame_number_textview.setVisibility(View.VISIBLE);
        } else {
            thumbnailAdapter.notifyItemChanged(currentCanvas);
        }

    }

    /**
     * Every 3000 ms, re-renders the shown frame's thumbnail if it is dirty, then posts itself
     * again. The chain continues until onDestroy removes the handler's callbacks.
     */
    public void doSaveThumbnailAtInterval() {
        if (saveThumbnailAtIntervalHandler == null) {
            saveThumbnailAtIntervalHandler = new Handler();
        }
        saveThumbnailAtIntervalHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (projectCanvases.get(currentCanvas).hasUpdated) {
                        new TaskUpdateCanvasThumbnail(true, currentCanvas).execute();
                    }
                    doSaveThumbnailAtInterval();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);

    }

    /**
     * Plays only with at least two frames and when nothing is already playing. canvasBeforePreview
     * records the frame shown before playback.
     */
    public void animate_preview_start(View v) {
        if (projectCanvases.size() > 1 && !inPreview) {
            inPreview = true;
            if (previewHandler == null) {
                previewHandler = new Handler();
            }
            canvasBeforePreview = currentCanvas;
            // Saves the shown frame's thumbnail if needed and jumps to frame 0, so playback starts
            // from the first frame.
            saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, 0, false);
            animate_preview_run();
        }
    }

    /**
     * Onion skin is hidden while playing. Each tick advances one frame, wrapping from the last to
     * 0, and posts the next tick 1000 / speedCurrent ms later (200 ms at 5 fps) while inPreview
     * holds. Stopping the preview removes the tick already posted.
     */
    public void animate_preview_run() {
        if (onionSkin.getVisibility() == View.VISIBLE) {
            onionSkin.setVisibility(View.GONE);
        }
        if (inPreview) {
            previewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wrap example with 3 frames: from index 2, currentCanvas becomes 3 and
                        // fails the size check. It is reset to 0, and the highlight on frame 2 is
                        // cleared.
                        currentCanvas++;
                        if (currentCanvas < projectCanvases.size()) {
                            gotoCurrentCanvasFrom(currentCanvas - 1);
                        } else {
                            currentCanvas = 0;
                            gotoCurrentCanvasFrom(projectCanvases.size() - 1);
                        }
                        if (inPreview) {
                            animate_preview_run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000 / speedCurrent);
        }
    }

    /**
     * Can be called when nothing is playing, as onPause does; it only clears the flag and any
     * pending tick. currentCanvas stays on the last frame shown, and the onion skin comes back
     * only if its toggle is on.
     */
    public void animate_preview_stop(View v) {
        inPreview = false;
        if (previewHandler != null) {
            previewHandler.removeCallbacksAndMessages(null);
        }
        if (use_onion) {
            onionSkin.setVisibility(View.VISIBLE);
            updateOnionSkin();
        }

    }

    /**
     * Wraps around: from frame 0 it goes to the last frame.
     */
    public void animate_previous(View v) {
        int selected = currentCanvas - 1;
        if (selected < 0) {
            selected = projectCanvases.size() - 1;
        }
        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, selected, false);

    }

    /**
     * Wraps around: from the last frame it goes to frame 0.
     */
    public void animate_next(View v) {
        int selected = currentCanvas + 1;
        if (selected >= projectCanvases.size()) {
            selected = 0;
        }
        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, selected, false);
    }

    /**
     * Searches the frames before currentCanvas, nearest first, for an object with the same
     * objectIDonCanvas that is already placed. Returns null when there is none, which is always
     * the case on frame 0.
     */
    public CanvasImageRon findPreviousAvailableObject(CanvasImageRon o) {
        for (int i = currentCanvas - 1; i >= 0; i--) {
            for (CanvasImageRon o1 : projectCanvases.get(i).objectList) {
                if (o1.objectIDonCanvas == o.objectIDonCanvas && o1.isLocationReady) {
                    return o1;
                }
            }
        }
        return null;
    }

    /**
     * Removes the shown frame and its thumbnail file, but never the last remaining frame. The view
     * then shows the frame before it, or frame 0 when the first frame was removed. Example: with
     * frames 0 to 4 and frame 2 removed, currentCanvas becomes 1.
     */
    public void animation_delete(View v) {
        Log.i(TAG, "animation_delete");
        if (projectCanvases.size() > 1) {
            projectCanvases.get(currentCanvas).removeThumbnailFile(Global());
            projectCanvases.remove(currentCanvas);
            // The adapter reads projectCanvases directly, so the list must shrink before the
            // removal is announced.
            thumbnailAdapter.notifyItemRemoved(currentCanvas);
            refreshFrameNumberOnThumbnails();
            currentCanvas--;
            if (currentCanvas < 0) currentCanvas = 0;
            gotoCurrentCanvasFrom(currentCanvas + 1);
        }
    }

    /**
     * Inserts an empty frame right after the shown one and moves to it.
     */
    public void animation_add(View v) {
        Log.i(TAG, "animation_add");
        ArrayList<CanvasImageRon> newObjectList = new ArrayList<CanvasImageRon>();
        ProjectCanvas newCanvas = new ProjectCanvas(newObjectList);
        // Marked dirty so that the move below takes the second branch of
        // saveUpdatedCanvasIfNecessaryAndGoToCanvas and writes the blank thumbnail at once.
        newCanvas.hasUpdated = true;
        projectCanvases.add(currentCanvas + 1, newCanvas);
        thumbnailAdapter.notifyItemInserted(currentCanvas + 1);
        refreshFrameNumberOnThumbnails();
        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, currentCanvas + 1, false);
    }

    /**
     * Clones each object of the shown frame into a new frame placed right after it, then moves to
     * that frame.
     */
    public void animation_duplicate(View v) {
        Log.i(TAG, "animation_duplicate");
        ArrayList<CanvasImageRon> newObjectList = new ArrayList<CanvasImageRon>();
        for (CanvasImageRon o : canvasView.projectCanvas.objectList) {
            CanvasImageRon clone = (CanvasImageRon) o.clone();
            newObjectList.add(clone);
            // A clone that has a library path but no bitmap loads the picture from the library, so
            // the new frame can draw it.
            if (clone.bitmap == null && clone.path != null) {
                clone.bitmap = UtilsGalleZo.getBitmapFromLibrary(Global(), clone.path);
            }
        }
        ProjectCanvas nextCanvas = new ProjectCanvas(newObjectList);
        projectCanvases.add(currentCanvas + 1, nextCanvas);
        thumbnailAdapter.notifyItemInserted(currentCanvas + 1);
        refreshFrameNumberOnThumbnails();
        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, currentCanvas + 1, false);
    }

    /**
     * Rewrites the n/total label on rows that are currently bound. notifyItemInserted and
     * notifyItemRemoved do not rebind rows whose position merely shifted; rows off screen get
     * their label from onBindViewHolder.
     */
    public void refreshFrameNumberOnThumbnails() {
        for (int i = 0; i < projectCanvases.size(); i++) {
            ThumbnailAdapter.ViewHolder holder = (ThumbnailAdapter.ViewHolder) thumbnailRecyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.frame_number_textview.setText((i + 1) + "/" + projectCanvases.size());
            }
        }
    }

    /**
     * Swaps the shown frame with its left neighbour, or with the last frame when it is first, and
     * keeps it selected. Example with 4 frames: moving frame 0 left turns the order 0,1,2,3 into
     * 3,1,2,0, and currentCanvas becomes 3.
     */
    public void frame_move_left(View v) {
        if (projectCanvases.size() > 1) {
            int destination;
            if (currentCanvas > 0) {
                destination = currentCanvas - 1;
            } else {
                destination = projectCanvases.size() - 1;
            }
            thumbnailRecyclerView.scrollToPosition(destination);
            Collections.swap(projectCanvases, currentCanvas, destination);
            thumbnailAdapter.notifyItemChanged(currentCanvas);
            thumbnailAdapter.notifyItemChanged(destination);
            currentCanvas = destination;
            refreshFrameNumberOnThumbnails();
            // The canvas content is unchanged, so only the counter and the onion skin are
            // refreshed; the onion skin now shows the new previous frame.
            showCurrentCanvasNumber();
        }

    }

    /**
     * Mirror of frame_move_left. The last frame wraps to position 0 by a swap with frame 0, not by
     * rotating the whole list.
     */
    public void frame_move_right(View v) {
        if (projectCanvases.size() > 1) {
            int destination;
            if (currentCanvas < projectCanvases.size() - 1) {
                destination = currentCanvas + 1;
            } else {
                destination = 0;
            }
            thumbnailRecyclerView.scrollToPosition(destination);
            Collections.swap(projectCanvases, currentCanvas, destination);
            thumbnailAdapter.notifyItemChanged(currentCanvas);
            thumbnailAdapter.notifyItemChanged(destination);
            currentCanvas = destination;
            refreshFrameNumberOnThumbnails();
            showCurrentCanvasNumber();
        }


    }

    public void onHideLibrary(View v) {
        if (library_container.getVisibility() == View.VISIBLE) {
            hideLibrary();
        }
    }

    public View frameExportContainer;
    ImageView frameExportImageView;

    /**
     * Back closes the topmost open panel first, in this order: library, result, object toolbar,
     * frame export, speed. Only when none of them is visible does it finish the activity with a
     * slide-right transition.
     */
    @Override
    public void onBackPressed() {
        if (library_container.getVisibility() == View.VISIBLE) {
            hideLibrary();
        } else if (resultContainer.getVisibility() == View.VISIBLE) {
            hideResultContainer(null);
        } else if (object_operation_buttons_container.getVisibility() == View.VISIBLE) {
            // A null view hides the toolbar without calling resetCurrent on the canvas.
            hideOperationsWindowClicked(null);
        } else if (frameExportContainer.getVisibility() == View.VISIBLE) {
            hideFrameExportContainer(null);
        } else if (change_speed_container.getVisibility() == View.VISIBLE) {
            hideChangeSpeedContainer(null);
        } else {
            finish();
            overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        }
    }

    /**
     * Calls resetCurrent and redraws, forces a thumbnail of the shown frame, stamps every frame
     * with the current canvas size, and writes the whole list as JSON to story.json in the project
     * folder. Only IOException is caught.
     */
    public void saveAnimateStates() {
        canvasView.resetCurrent();
        canvasView.invalidate();
        try {
            // Same index twice means no navigation; the true flag makes the thumbnail task render
            // the shown frame now.
            saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, currentCanvas, true);
            for (ProjectCanvas projectCanvas : projectCanvases) {
                // The stored width is what onGlobalLayout compares on the next load to rescale
                // objects for a different canvas width.
                projectCanvas.width = canvasView.getWidth();
                projectCanvas.height = canvasView.getHeight();
            }

            Gson gson = new Gson();


            String canvasesJson = gson.toJson(projectCanvases);
            PrintWriter pw = null;
            Log.i(TAG, "===== saveAnimateStates Json start =====");
            File jsonFile = new File(Global().tempProjectFolder, "story.json");
            pw = new PrintWriter(jsonFile);
            pw.write(canvasesJson);

            pw.close();
            Log.i(TAG, "===== saveAnimateStates Json end =====");
            Log.i(TAG, "===== saveAnimateStates done =====");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads story.json when it exists and holds at least one frame; otherwise the current list is
     * kept, and one empty frame is added if it is empty. Every object gets its canvasView
     * reference set again, and frame 0 is shown. Any exception, including a parse failure, falls
     * back to appending one empty frame.
     */
    public void readAnimateStatesOrCreate1stCanvas() {

        try {
            ArrayList<ProjectCanvas> feeds = null;
            File jsonFile = new File(Global().tempProjectFolder, "story.json");
            Gson gson = new Gson();

            if (jsonFile.exists()) {
                feeds = gson.fromJson(new FileReader(jsonFile), new TypeToken<ArrayList<ProjectCanvas>>() {
                }.getType());
            }
            if (feeds != null && feeds.size() > 0) {
                Log.i(TAG, " ===== readAnimateStatesOrCreate1stCanvas JSON ===== ");
            }

            if (feeds != null && feeds.size() != 0) {
                projectCanvases = feeds;
            }
            for (ProjectCanvas projectCanvas : projectCanvases) {
                for (CanvasImageRon o : projectCanvas.objectList) {
                    o.canvasView = canvasView;
                    if (o.bitmap == null && o.path != null) {
                    }

                }
            }
            if (projectCanvases.size() > 0) {
                Log.i(TAG, " ===== canvases size: " + projectCanvases.size() + " ==== ");
                canvasView.projectCanvas = projectCanvases.get(0);
                currentCanvas = 0;
                canvasView.invalidate();
            } else {
                projectCanvases.add(new ProjectCanvas(new ArrayList<CanvasImageRon>()));
                canvasView.projectCanvas = projectCanvases.get(0);
                currentCanvas = 0;
            }
            // Object positions were saved for each frame's recorded width, and the view has no
            // real size until layout. The listener therefore waits for the first global layout,
            // rescales if needed, and removes itself so it runs once.
            canvasView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Only frame 0's saved width is compared with the view. When it differs, each
                    // object is scaled by view width ÷ its own frame's saved width; for example,
                    // saved at 720 and now 1080 gives a ratio of 1.5.
                    if (projectCanvases.size() > 0 && projectCanvases.get(0).width != canvasView.getWidth()) {
                        Log.i(TAG, "+++++ Do fitting");
                        for (ProjectCanvas projectCanvas : projectCanvases) {

                            for (CanvasImageRon canvasImage : projectCanvas.objectList) {
                                float ratio = (((float) canvasView.getWidth()) / projectCanvas.width);
                                canvasImage.fitObjectForScreen(ratio);
                            }
                        }
                    } else {
                        Log.i(TAG, "----- No fitting");
                    }
                    canvasView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            projectCanvases.add(new ProjectCanvas(new ArrayList<CanvasImageRon>()));
            canvasView.projectCanvas = projectCanvases.get(0);
            currentCanvas = 0;
        }
    }

    /**
     * Square: height is set to the width when they differ. Otherwise height is width × 10 / 16,
     * rounded up to even; 1080 gives 675, which is bumped to 676.
     */
    public void setCanvasSize(boolean isSquare) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) canvasView.getLayoutParams();
        Log.i(TAG, "setCanvasSize: original size " + canvasView.getWidth() + " X " + canvasView.getHeight());
        if (isSquare && canvasView.getWidth() != canvasView.getHeight()) {
            layoutParams.height = canvasView.getWidth();
            canvasView.setLayoutParams(layoutParams);

            canvasView.requestLayout();
            canvasView.invalidate();

        } else if (!isSquare) {
            layoutParams.height = canvasView.getWidth() * 10 / 16;
            if (layoutParams.height % 2 == 1) layoutParams.height++;
            canvasView.setLayoutParams(layoutParams);

            canvasView.requestLayout();
            canvasView.invalidate();
        }
    }


    public void onBackClick(View v) {
        onBackPressed();
    }

    public void onNextClick(View v) {
    }


    /**
     * Opening the speed panel also starts preview playback, so each bar change is seen on the next
     * tick.
     */
    public void showChangeSpeedContainer(View v) {
        change_speed_container.setAlpha(0f);
        change_speed_container.setVisibility(View.VISIBLE);
        change_speed_container.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();
        animate_preview_start(null);
    }

    /**
     * Stops playback at once; the panel becomes GONE only when its 200 ms fade ends.
     */
    public void hideChangeSpeedContainer(View v) {
        animate_preview_stop(null);
        if (change_speed_container.getVisibility() != View.GONE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(change_speed_container, "alpha", 0);
            animator.setDuration(200);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    change_speed_container.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

    }

    /**
     * Crops a vertically centred band across the full width, h = height × rectangle_ratio rounded
     * up to even, and recycles the input. Callers must use only the returned bitmap. Example:
     * 1000×1000 gives h = 562, source rows 219 to 781, and a 1000×562 output.
     */
    public Bitmap makeBitmapRectangle(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = (int) (bitmap.getHeight() * rectangle_ratio);
        if (h % 2 == 1) h++;
        Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        src.set(0, (bitmap.getHeight() - h) / 2, w, (bitmap.getHeight() + h) / 2);
        dst.set(0, 0, w, h);
        canvas.drawBitmap(bitmap, src, dst, null);
        bitmap.recycle();
        return bitmap2;
    }

    /**
     * Image shown in the export panel. It is recycled before being replaced and after the panel's
     * fade-out.
     */
    private Bitmap frameExportBitmap = null;

    public void showFrameExportContainer(View v) {
        canvasView.resetCurrent();
        canvasView.invalidate();
        if (frameExportBitmap != null && !frameExportBitmap.isRecycled()) {
            frameExportBitmap.recycle();

        }
        // Renders the shown frame with the same background argument the thumbnail task uses.
        frameExportBitmap = canvasView.drawToBitmap(canvasView.projectCanvas, -1);
        if (use_shape_rectangle) {
            // makeBitmapRectangle recycles the full render and returns the crop, so the field must
            // take the returned bitmap.
            frameExportBitmap = makeBitmapRectangle(frameExportBitmap);
        }
        frameExportImageView.setImageBitmap(frameExportBitmap);

        frameExportContainer.setAlpha(0f);
        frameExportContainer.setVisibility(View.VISIBLE);
        frameExportContainer.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();
    }

    public void hideFrameExportContainer(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(frameExportContainer, "alpha", 0);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                frameExportContainer.setVisibility(View.GONE);
                // Recycled only after the fade, so the image view never shows a recycled bitmap
                // while visible.
                if (frameExportBitmap != null && !frameExportBitmap.isRecycled()) {
                    frameExportBitmap.recycle();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * The button tag picks the target. "library" saves a PNG with a transparent background as a
     * new library object with the next order number and no store id. "gallery" writes a JPEG with
     * a white background, named after the current time, into a DCIM subfolder named after the app.
     */
    public void frameExportClick(View v) {
        String clickItem = (String) v.getTag();
        if ("library".equals(clickItem)) {
            try {
                File libraryPNG = UtilsGalleZo.getNewObjectFile(Global());
                Bitmap bitmap = canvasView.drawToBitmap(canvasView.projectCanvas, Color.TRANSPARENT);
                if (use_shape_rectangle) {
                    bitmap = makeBitmapRectangle(bitmap);
                }
                UtilsBellaLia.saveBitmapToPNG(bitmap, libraryPNG);
                // The rendered bitmap is recycled once the PNG is written; the library entry keeps
                // only the file name.
                bitmap.recycle();
                LibraryObject newObject = new LibraryObject(libraryPNG.getName(), LibraryObject.getMaxOrder() + 1L);
                newObject.realmSet$storeObjectId(null);
                newObject.saveOrUpdateToRealm();
                Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if ("gallery".equals(clickItem)) {
            try {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));
                File outputJPG = new File(dir, UtilsBellaLia.dateformat.format(new Date()) + ".jpg");
                Bitmap bitmap = canvasView.drawToBitmap(canvasView.projectCanvas, Color.WHITE);
                if (use_shape_rectangle) {
                    bitmap = makeBitmapRectangle(bitmap);
                }
                UtilsBellaLia.saveBitmapToFile(bitmap, outputJPG);
                Toast.makeText(this, getString(R.string.ok) + "\n" + outputJPG.getAbsolutePath(), Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Undo and redo act on the shown frame's own history. The buttons are then refreshed from that
     * frame's stacks and the canvas is redrawn.
     */
    public void undoOperationClick(View v) {
        projectCanvases.get(currentCanvas).undoOperation();
        onOperationsChange();
        canvasView.invalidate();
    }

    public void redoOperationClick(View v) {
        projectCanvases.get(currentCanvas).redoOperation();
        onOperationsChange();
        canvasView.invalidate();
    }

    /**
     * Copies the selected object onto the next frame with its location marked ready, so it keeps
     * the current pose there. Nothing happens on the last frame or with no selection. A copy that
     * equals an object already on the next frame is refused.
     */
    public void duplicateObjectToNextFrame(View v) {
        if (currentCanvas + 1 <= projectCanvases.size() - 1) {
            ProjectCanvas nextCanvas = projectCanvases.get(currentCanvas + 1);
            CanvasImageRon source = canvasView.getCurrentObject();
            if (source != null) {
                CanvasImageRon newObject = (CanvasImageRon) source.clone();
                newObject.isLocationReady = true;
                if (nextCanvas.objectList.contains(newObject)) {
                    Toast.makeText(this, "Cannot add the same object again", Toast.LENGTH_SHORT).show();
                } else {
                    nextCanvas.objectList.add(newObject);
                    nextCanvas.hasUpdated = true;
                    // Forces the next frame's thumbnail to render. The selected index equals
                    // currentCanvas, so the view stays on this frame.
                    saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas + 1, currentCanvas, true);
                    // Records an add operation in the next frame's own history, with a further
                    // clone and the list index the copy occupies.
                    nextCanvas.pushOperation(new CanvasView.Operation(CanvasView.OperationMode.add, null, (CanvasImageRon) newObject.clone(), nextCanvas.objectList.size() - 1));

                    Toast.makeText(this, "Added to the next frame", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * An image selection opens the library to swap its picture. Otherwise the text dialog opens,
     * and it does nothing unless a text object is selected.
     */
    public void changeImageOrText(View view) {
        if (canvasView.getCurrentImageObject() != null) {
            showLibraryToChangeObject(view);
        } else {
            showChangeTextDialog(view);
        }
    }

    /**
     * True while the library is open to replace the selected image instead of adding a new one;
     * hideLibrary clears it.
     */
    public boolean isChangingObject = false;
    /**
     * Index of the object being replaced. It is kept because canvasView.current can be -1 by the
     * time a library item is tapped.
     */
    int currentObjectSelectedToChange = -1;

    public void showLibraryToChangeObject(View v) {
        if (canvasView.getCurrentImageObject() != null) {
            isChangingObject = true;
            currentObjectSelectedToChange = canvasView.current;
            showLibrary(v);
        }
    }


    /**
     * In change mode, the header shows the selected picture on the transparent_bg_tile background
     * and its library entry is highlighted. In add mode, it shows the objects icon and nothing is
     * highlighted.
     */
    public void showLibrary(View v) {
        if (isChangingObject) {
            library_container_top_object.setImageBitmap(canvasView.getCurrentImageObject().bitmap);
            library_container_top_object.setBackgroundResource(R.drawable.transparent_bg_tile);
            highlightObjectInLibrary(canvasView.getCurrentImageObject().path);
        } else {
            library_container_top_object.setImageResource(R.drawable.sc_button_objects);
            library_container_top_object.setBackground(null);
            highlightObjectInLibrary(null);
        }
        library_container.setAlpha(0f);
        library_container.setVisibility(View.VISIBLE);
        library_container.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();
    }

    public void hideLibrary() {
        // Change mode ends at once, before the 200 ms fade finishes.
        isChangingObject = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(library_container, "alpha", 0);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                library_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }


    /**
     * Enables the undo and redo buttons from the current frame's operation stacks.
     */
    public void onOperationsChange() {
        ProjectCanvas canvas = projectCanvases.get(currentCanvas);
        boolean canUndo = canvas.operations != null && canvas.operations.size() > 0;
        boolean canRedo = canvas.operationsRedo != null && canvas.operationsRedo.size() > 0;
        for (View v : new View[]{undoButton, undoButton2}) {
            if (v != null) {
                v.setEnabled(canUndo);
                v.setAlpha(canUndo ? 1.0f : 0.4f);
            }
        }
        for (View v : new View[]{redoButton, redoButton2}) {
            if (v != null) {
                v.setEnabled(canRedo);
                v.setAlpha(canRedo ? 1.0f : 0.4f);
            }
        }
    }

    /**
     * Drives the object toolbar from the canvas selection; an image wins over a text if both are
     * reported. With no selection the toolbar is hidden. Otherwise it is shown, "duplicate to next
     * frame" is enabled unless the shown frame is the last, the read-outs are refreshed and
     * buttons are enabled by kind.
     */
    public void updateOperationButtonStates() {
        boolean enabledImage = false;
        boolean enabledText = false;

        if (canvasView.getCurrentImageObject() != null) {
            enabledImage = true;
        }
        if (canvasView.getCurrentTextObject() != null) {
            enabledText = true;
        }

        if (enabledImage) {
            image_selected.setVisibility(View.VISIBLE);
            image_selected.setImageBitmap(canvasView.getCurrentImageObject().bitmap);
            text_selected.setVisibility(View.GONE);
        } else if (enabledText) {
            image_selected.setImageDrawable(null);
            image_selected.setVisibility(View.GONE);
            text_selected.setVisibility(View.VISIBLE);
            text_selected.setText(canvasView.getCurrentTextObject().text);
        }

        if (!enabledImage && !enabledText) {
            hideOperationsWindowClicked(null);
        } else {
            showOperationsWindow();
            if (currentCanvas < projectCanvases.size() - 1) {
                object_duplicate_to_next_frame.setEnabled(true);
                object_duplicate_to_next_frame.setAlpha(1.0f);
            } else {
                object_duplicate_to_next_frame.setEnabled(false);
                object_duplicate_to_next_frame.setAlpha(0.4f);
            }
            updateCurrentObjectValues();
            updateOperationButtonStates((ViewGroup) object_operation_buttons_container, enabledImage, enabledText);
        }

    }

    /**
     * Alpha is shown as a truncated percentage (0.755 gives 75). Rotation is shown with its sign
     * flipped and truncated (-30.7 gives 30).
     */
    public void updateCurrentObjectValues() {
        if (canvasView.getCurrentObject() != null) {
            alpha_current_textview.setText("" + ((int) (canvasView.getCurrentObject().alpha * 100)));
            rotate_current_textview.setText("" + ((int) (-canvasView.getCurrentObject().rotation)));
        }
    }

    /**
     * Walks the toolbar tree. ImageButtons tagged both, image or text are enabled for the matching
     * selection. The two auto-animate buttons follow whether a start object is set, and the cancel
     * button is made INVISIBLE so it keeps its space. Each ImageButton's alpha then mirrors its
     * enabled state.
     */
    public void updateOperationButtonStates(ViewGroup vg, boolean enabledImage, boolean enabledText) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View childView = vg.getChildAt(i);
            if (childView instanceof ImageButton) {

                String tag = (String) childView.getTag();
                if ("both".equals(tag)) {
                    if (enabledImage || enabledText) {
                        childView.setEnabled(true);
                    } else {
                        childView.setEnabled(false);
                    }
                } else if ("image".equals(tag)) {
                    if (enabledImage) {
                        childView.setEnabled(true);
                    } else {
                        childView.setEnabled(false);
                    }
                } else if ("text".equals(tag)) {
                    if (enabledText) {
                        childView.setEnabled(true);
                    } else {
                        childView.setEnabled(false);
                    }
                }
                if (childView.getId() == R.id.autoAnimateObjectEndButton) {
                    if (autoAnimateObjectStart == null) {
                        childView.setEnabled(false);
                    } else {
                        childView.setEnabled(true);
                    }
                }
                if (childView.getId() == R.id.autoAnimateCancelButton) {
                    if (autoAnimateObjectStart == null) {
                        childView.setEnabled(false);
                        childView.setVisibility(View.INVISIBLE);
                    } else {
                        childView.setEnabled(true);
                        childView.setVisibility(View.VISIBLE);
                    }
                }
                if (childView.isEnabled()) {
                    childView.setAlpha(1.0f);
                } else {
                    childView.setAlpha(0.4f);
                }
            }

            if (childView instanceof ViewGroup) {
                updateOperationButtonStates((ViewGroup) childView, enabledImage, enabledText);
            }
        }

    }


    public void showOperationsWindow() {
        // Fades in only from GONE, so repeated calls while the toolbar is shown do not restart the
        // animation.
        if (object_operation_buttons_container.getVisibility() == View.GONE) {
            object_operation_buttons_container.setAlpha(0f);
            object_operation_buttons_container.setVisibility(View.VISIBLE);
            object_operation_buttons_container.animate()
                    .alpha(1.0f)
                    .setDuration(100)
                    .start();
        }
    }

    /**
     * With a real click view, the canvas's current object is also reset; callers pass null to hide
     * only the panel.
     */
    public void hideOperationsWindowClicked(View v) {
        if (object_operation_buttons_container.getVisibility() != View.GONE) {
            object_operation_buttons_container.setVisibility(View.GONE);
            if (v != null) {
                canvasView.resetCurrent();
                canvasView.invalidate();
            }
        }
    }

    /**
     * Text object being edited by the dialog, or null when the dialog adds a new one.
     */
    public CanvasImageRon textToUpdateObject = null;

    public void showChangeTextDialog(View v) {
        textToUpdateObject = canvasView.getCurrentTextObject();
        if (textToUpdateObject != null) {
            showTextDialog(v);
        }
    }

    public void showAddTextDialog(View v) {
        textToUpdateObject = null;
        showTextDialog(v);
    }

    /**
     * Dialog choices, kept as fields. The bubble style is reset whenever a dialog opens; the
     * colour is reset only when a colour button matches the starting colour.
     */
    String selectedBubbleStyle = null;
    int selectedTextColor = Color.TRANSPARENT;

    /**
     * Builds the add and edit text dialog. OK with empty text just closes. Cancel and back close
     * without changes, but taps outside the dialog do not close it.
     */
    public void showTextDialog(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sc_add_text);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        final EditText add_text = (EditText) dialog.findViewById(R.id.add_text);
        final View add_text_container = dialog.findViewById(R.id.add_text_container);
        final View add_text_container_wrapper = dialog.findViewById(R.id.add_text_container_wrapper);

        if (textToUpdateObject != null) {
            add_text.getText().clear();
            add_text.getText().append(textToUpdateObject.text);
        }
        ((Button) dialog.findViewById(R.id.add_text_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.add_text_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first; the text is still read from its EditText afterwards.
                dialog.dismiss();

                if (add_text.getText() != null) {
                    String text = add_text.getText().toString();
                    if (text != null && text.length() != 0) {
                        if (textToUpdateObject == null) {
                            CanvasImageRon o = new CanvasImageRon(text, canvasView);
                            o.bubbleStyle = selectedBubbleStyle;
                            o.toUpdateBubbleStyle = true;
                            o.textColor = selectedTextColor;
                            // A new text object is centred horizontally and added, the frame is
                            // marked dirty, and the counter refresh re-enables adding frames.
                            canvasView.addImage(o, (canvasView.getWidth() - o.width) / 2, false);
                            currentCanvasUpdated();
                            showCurrentCanvasNumber();
                        } else {
                            // The pre-edit clone is taken before any field changes and passed as
                            // the first argument to changeText, while the live object is changed
                            // in place.
                            CanvasImageRon updatedObject = (CanvasImageRon) textToUpdateObject.clone();
                            textToUpdateObject.bubbleStyle = selectedBubbleStyle;
                            textToUpdateObject.toUpdateBubbleStyle = true;
                            textToUpdateObject.textColor = selectedTextColor;
                            textToUpdateObject.text = text;
                            canvasView.changeText(updatedObject, textToUpdateObject);
                            updateOperationButtonStates();
                        }
                    }

                }
            }
        });

        // Editing keeps the object's own bubble style; new text starts with "bubble2".
        if (textToUpdateObject != null && textToUpdateObject.bubbleStyle != null) {
            selectedBubbleStyle = textToUpdateObject.bubbleStyle;
        } else {
            selectedBubbleStyle = "bubble2";
        }


        // Style names are drawable resource names looked up by name, so every bubble tag must name
        // a nine-patch drawable for this cast to work.
        int selectedBackground = canvasView.activity.getResources().getIdentifier(selectedBubbleStyle, "drawable", canvasView.activity.getPackageName());
        NinePatchDrawable selectedDrawable = (NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(canvasView.activity, selectedBackground);
        add_text_container.setBackground(selectedDrawable);
        // Only "bubble0" puts the transparent tile behind the text preview.
        if (selectedBubbleStyle.equals("bubble0")) {
            add_text_container_wrapper.setBackgroundResource(R.drawable.transparent_bg_tile);
        } else {
            add_text_container_wrapper.setBackground(null);
        }

        View.OnClickListener bubbleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedBubbleStyle = (String) v.getTag();
                int background = canvasView.activity.getResources().getIdentifier(selectedBubbleStyle, "drawable", canvasView.activity.getPackageName());
                NinePatchDrawable drawable = (NinePatchDrawable) android.support.v4.content.ContextCompat.getDrawable(canvasView.activity, background);
                add_text_container.setBackground(drawable);
                if (selectedBubbleStyle.equals("bubble0")) {
                    add_text_container_wrapper.setBackgroundResource(R.drawable.transparent_bg_tile);
                } else {
                    add_text_container_wrapper.setBackground(null);
                }
            }

        };
        setBubbleStyleButtonsClickListeners((ViewGroup) dialog.findViewById(R.id.add_text_bubbles1), bubbleClickListener);


        // One listener instance serves all colour buttons, so its selectedColorButton field tracks
        // the single ticked button. Each click moves the tick mark and parses the tag as a colour
        // string.
        View.OnClickListener colorButtonClickListener = new View.OnClickListener() {

            Button selectedColorButton = null;

            @Override
            public void onClick(View v) {
                if (selectedColorButton != null) {
                    selectedColorButton.setText("");
                }
                selectedColorButton = (Button) v;
                selectedColorButton.setText("\u2713");
                selectedTextColor = Color.parseColor((String) v.getTag());
            }

        };
        // New text starts black and edited text starts at its own colour. The matching button is
        // clicked in code, which ticks it and sets selectedTextColor.
        if (textToUpdateObject == null) {
            setTextColorButtonsClickListeners((ViewGroup) dialog.findViewById(R.id.color_buttons), colorButtonClickListener, Color.BLACK);
        } else {
            setTextColorButtonsClickListeners((ViewGroup) dialog.findViewById(R.id.color_buttons), colorButtonClickListener, textToUpdateObject.textColor);
        }

        dialog.show();

    }

    /**
     * Attaches the bubble listener to each Button or ImageButton at any depth whose tag is a
     * String starting with "bubble".
     */
    public void setBubbleStyleButtonsClickListeners(ViewGroup vg, View.OnClickListener cb) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View childView = vg.getChildAt(i);
            if (childView instanceof Button || childView instanceof ImageButton) {
                Object ob = childView.getTag();
                if (ob instanceof String && ((String) ob).startsWith("bubble")) {
                    childView.setOnClickListener(cb);
                }
            }
            if (childView instanceof ViewGroup) {
                setBubbleStyleButtonsClickListeners((ViewGroup) childView, cb);
            }
        }
    }

    /**
     * Attaches the colour listener to every Button at any depth and clicks the one whose tag
     * parses to `color`. Each Button under vg therefore needs a parsable colour string as its tag.
     */
    public void setTextColorButtonsClickListeners(ViewGroup vg, View.OnClickListener cb, int color) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View childView = vg.getChildAt(i);

            if (childView instanceof Button) {
                childView.setOnClickListener(cb);
                if (color == Color.parseColor((String) childView.getTag())) {
                    childView.performClick();

                }
            }
            if (childView instanceof ViewGroup) {
                setTextColorButtonsClickListeners((ViewGroup) childView, cb, color);
            }
        }
    }


    /**
     * Each toolbar handler from here on passes one OperationMode or move request to canvasView;
     * the activity keeps no state for these edits.
     */
    public void onSkewXLeftClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.skewXLeft);
    }

    public void onSkewXRightClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.skewXRight);
    }

    public void onSkewYUpClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.skewYUp);
    }

    public void onSkewYDownClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.skewYDown);
    }

    public void onSkewResetClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.skewReset);
    }

    public void onOpacityAddClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.opacityAdd);
    }

    public void onOpacityMinusClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.opacityMinus);
    }

    public void onOpacity100Clicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.opacity100);
    }

    public void onOpacity0Clicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.opacity0);
    }


    public void onSizeBiggerClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.bigger);
    }

    public void onSizeSmallerClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.smaller);
    }

    public void onSizeBiggerXClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.biggerX);
    }

    public void onSizeResetClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.scaleXYReset);
    }

    public void onSizeSmallerXClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.smallerX);
    }

    public void onSizeBiggerYClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.biggerY);
    }

    public void onSizeSmallerYClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.smallerY);
    }

    public void onSizeBiggerTextClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.text_bigger);
    }

    public void onSizeSmallerTextClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.text_smaller);
    }

    public void onRotateLeftClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.rotate_left);
    }

    public void onRotateRightClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.rotate_right);
    }

    public void onRotateResetClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.rotate_reset);
    }

    public void onFlipClicked(View v) {
        canvasView.updateObject(CanvasView.OperationMode.flip);
    }

    public void onMoveUpClicked(View v) {
        canvasView.moveCurrentObjectToTop();
    }

    public void onMoveDownClicked(View v) {
        canvasView.moveCurrentObjectDown();
    }

    /**
     * The image object is captured before deletion. If it came from the library (it has a path),
     * its project library file is removed when no other object in any frame uses that path.
     */
    public void onDeleteObjectClicked(View v) {
        CanvasImageRon currentImageObject = canvasView.getCurrentImageObject();
        canvasView.deleteImage();
        if (currentImageObject != null && currentImageObject.path != null) {
            cleanLocalLibraryIfNotUsed(currentImageObject);
        }
    }

    /**
     * Start and end poses of an auto transition. Both must be the same object by objectIDonCanvas.
     */
    public CanvasImageRon autoAnimateObjectStart = null;
    public CanvasImageRon autoAnimateObjectEnd = null;
    /**
     * Frame index of the start object, or -1 for none. getAnimationFrameStart finds it by
     * identity, so the index follows the object when frames move.
     */
    public int animationFrameStart = -1;

    /**
     * Takes the selected object as the start pose and shows it in the transition badge, as a
     * bitmap for images or as the string for text.
     */
    public void onAutoAnimateObjectStart(View v) {
        autoAnimateObjectStart = canvasView.getCurrentObject();

        if (autoAnimateObjectStart.text == null) {
            image_auto_transition.setVisibility(View.VISIBLE);
            image_auto_transition.setImageBitmap(autoAnimateObjectStart.bitmap);
            text_auto_transition.setVisibility(View.GONE);
        } else {
            image_auto_transition.setImageDrawable(null);
            image_auto_transition.setVisibility(View.GONE);
            text_auto_transition.setVisibility(View.VISIBLE);
            text_auto_transition.setText(autoAnimateObjectStart.text);
        }
        animationFrameStart = currentCanvas;
        canvasView.invalidate();
        updateOperationButtonStates();
    }

    public CanvasImageRon animateObject = null;

    /**
     * The end must be the same object, by objectIDonCanvas, selected on a later frame. After
     * confirmation, each frame strictly between the two gets its copy recomputed by autoAnimate,
     * and those frames' thumbnails are re-rendered in one task. Example: start on frame 2 and end
     * on frame 6 changes frames 3, 4 and 5; an end at or before the start changes nothing.
     */
    public void onAutoAnimateObjectEnd(View v) {
        if (autoAnimateObjectStart != null) {
            autoAnimateObjectEnd = canvasView.getCurrentObject();
            if (autoAnimateObjectEnd != null) {
                if (autoAnimateObjectStart.objectIDonCanvas != autoAnimateObjectEnd.objectIDonCanvas) {
                    Toast.makeText(this, "Not applicable to this object", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage("Do you want to do the auto transition of this object? It will affect all frames in between.");
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Looked up again because frames may have moved since the start was
                            // picked; -1 means the start object is no longer in any frame.
                            animationFrameStart = getAnimationFrameStart();
                            if (animationFrameStart >= 0) {
                                ArrayList<Integer> list = new ArrayList<>();
                                for (int i = (animationFrameStart + 1); i < currentCanvas; i++) {
                                    for (int j = 0; j < projectCanvases.get(i).objectList.size(); j++) {
                                        animateObject = projectCanvases.get(i).objectList.get(j);
                                        if (animateObject.objectIDonCanvas == autoAnimateObjectStart.objectIDonCanvas) {
                                            animateObject.autoAnimate(autoAnimateObjectStart, autoAnimateObjectEnd, animationFrameStart, currentCanvas, i);
                                            list.add(i);
                                        }
                                    }
                                }
                                if (list.size() > 0) {
                                    new TaskUpdateCanvasThumbnail(true, list).execute();
                                    Toast.makeText(ActivityAnimate.this, "Auto transition ok", Toast.LENGTH_SHORT).show();
                                }
                            }
                            // The start, end and index are cleared whether or not any frame was
                            // changed.
                            cancelAutoAnimation();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    alertDialogBuilder.show();
                }
            }

        }
    }

    public void onAutoAnimateCancel(View v) {
        cancelAutoAnimation();
    }


    /**
     * Clearing the start makes updateOperationButtonStates disable the end button and hide the
     * cancel button.
     */
    public void cancelAutoAnimation() {
        autoAnimateObjectStart = null;
        autoAnimateObjectEnd = null;
        animationFrameStart = -1;
        image_auto_transition.setImageDrawable(null);
        text_auto_transition.setText("");
        canvasView.invalidate();
        updateOperationButtonStates();
    }

    /**
     * Finds the frame holding the very same start object (==, not matching by id); the first match
     * in frame order wins.
     */
    public int getAnimationFrameStart() {
        if (autoAnimateObjectStart != null) {
            for (int i = 0; i < projectCanvases.size(); i++) {
                for (int j = 0; j < projectCanvases.get(i).objectList.size(); j++) {
                    animateObject = projectCanvases.get(i).objectList.get(j);
                    if (animateObject == autoAnimateObjectStart) {
                        return i;
                    }
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Looks for another object, compared by identity, that uses the same path in any frame; the
     * deleted object itself may still sit in a list and is ignored. With no other user, the file
     * named by path in the project's library folder is deleted. o.path must not be null.
     */
    public void cleanLocalLibraryIfNotUsed(CanvasImageRon o) {
        boolean found = false;
        for (ProjectCanvas canvas : projectCanvases) {
            if (found) break;
            for (CanvasImageRon canvasImage : canvas.objectList) {
                if (o.path.equals(canvasImage.path)) {
                    if (o != canvasImage) {
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found) {
            File objectFolder = new File(Global().tempProjectFolder, "library");
            File objectFile = new File(objectFolder, o.path);
            if (objectFile.exists()) {
                objectFile.delete();
            }
        }
    }

    /**
     * Rows map one to one onto projectCanvases by position. Each row loads its frame's thumbnail
     * file through Picasso, and the selected row shows a mask and its n/total label.
     */
    public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            View container;
            ImageView imageView;
            ImageView selected_mask;
            TextView frame_number_textview;

            public ViewHolder(View v) {
                super(v);
                container = v;

                imageView = (ImageView) v.findViewById(R.id.image);
                selected_mask = (ImageView) v.findViewById(R.id.selected_mask);
                frame_number_textview = (TextView) v.findViewById(R.id.frame_number_textview);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThumbnailClick(ViewHolder.this);
                    }
                });
            }

            public void bind(final int position) {
            }
        }

        /**
         * Stops any preview first, so a pending tick cannot move away from the tapped frame. It
         * then navigates using the holder's current adapter position.
         */
        public void onThumbnailClick(ViewHolder holder) {
            animate_preview_stop(null);
            saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, holder.getAdapterPosition(), false);
        }

        @Override
        public ThumbnailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_canvas_thumbnail, parent, false);
            return new ThumbnailAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ThumbnailAdapter.ViewHolder holder, final int position) {
            holder.bind(position);
            // A missing file clears the image, so a recycled row does not keep another frame's
            // picture.
            if (projectCanvases.get(position).getThumbnailFile(Global()).exists()) {
                Picasso.with(ActivityAnimate.this).load(projectCanvases.get(position).getThumbnailFile(Global())).into(holder.imageView);
            } else {
                holder.imageView.setImageBitmap(null);
            }
            holder.frame_number_textview.setText((position + 1) + "/" + projectCanvases.size());
            if (currentCanvas == position) {
                holder.selected_mask.setVisibility(View.VISIBLE);
                holder.frame_number_textview.setVisibility(View.VISIBLE);
            } else {
                holder.selected_mask.setVisibility(View.GONE);
                holder.frame_number_textview.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            // Reports zero rows while no frame list exists.
            return (projectCanvases == null) ? 0 : projectCanvases.size();
        }
    }

    /**
     * Shows the finished comic image in the result panel with a 200 ms fade-in.
     */
    public void showResultContainer(File comicFile) {
        resultImageView.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(comicFile, 2500000));
        resultContainer.setAlpha(0f);
        resultContainer.setVisibility(View.VISIBLE);
        resultContainer.animate().alpha(1.0f).setDuration(200).start();
    }

    public void hideResultContainer(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(resultContainer, "alpha", 0);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Drops the image reference when the panel closes.
                resultImageView.setImageBitmap(null);
                resultContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * The tag is the number of panels per row, with up to nine rows. Other numbers than 1 to 3 are
     * not limited here. A tag that does not parse is caught.
     */
    public void onCreateComicPhotoClicked(View v) {
        try {
            // Example: tag "2" with 20 frames is refused (limit 18); with 18 frames the comic task
            // runs.
            int panelsPerRow = Integer.parseInt((String) v.getTag());
            int frameCount = projectCanvases.size();
            if (panelsPerRow == 1 && frameCount > 9) {
                Toast.makeText(this, "Max 9 frames", Toast.LENGTH_SHORT).show();
            } else if (panelsPerRow == 2 && frameCount > 18) {
                Toast.makeText(this, "Max 18 frames", Toast.LENGTH_SHORT).show();
            } else if (panelsPerRow == 3 && frameCount > 27) {
                Toast.makeText(this, "Max 27 frames", Toast.LENGTH_SHORT).show();
            } else {
                new TaskCombineFramesToComicPhoto(this, panelsPerRow).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A "video" tag sets toMakeGif false and runs TaskCombineFramesToAnimation; any other tag runs
     * TaskCombineFramesToComicAnimation. Both use the current preview rate.
     */
    public void onCreateComicAnimationClicked(View v) {
        try {
            int fpsRate = speedCurrent;
            String clickItem = (String) v.getTag();
            if ("video".equals(clickItem)) {
                Global().toMakeGif = false;
                new TaskCombineFramesToAnimation(this, fpsRate).execute();
            } else {
                // The GIF is made by the ffmpeg task, the only one that reads toMakeGif.
                Global().toMakeGif = true;
                new TaskCombineFramesToComicAnimation(this, fpsRate).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResultCancelClicked(View v) {
        hideResultContainer(null);
    }

    public void onResultSaveClicked(View v) {
        // Reads the fixed comics.jpg in the project folder, saves it to the gallery and closes the
        // panel.
        File comicFile = new File(Global().tempProjectFolder, "comics.jpg");
        UtilsBellaLia.saveImageToGallery(this, comicFile);
        hideResultContainer(null);
    }

    /**
     * Handles taps in the library grid. Items with no filename go to the base class, and items
     * with a group are not handled here. Any other item is copied into the project library,
     * decoded, and then either swapped into the selected object (change mode) or added as a new
     * object centred horizontally.
     */
    public class ImageGridAdapter extends ActivityGalleZoBase.ImageGridAdapter {
        @Override
        public void onItemClick(View view, LibraryObject item) {
            Log.i(TAG, "item clicked: " + item.getFilename() + " || isChangingObject: " + isChangingObject);
            if (item.getFilename() == null) {
                super.onItemClick(view, item);
            } else if (item.group == null) {
                String selectedObjectPath = item.getFilename();
                UtilsGalleZo.copyImageFromGlobalLibraryToProjectLibrary((Global) getApplicationContext(), selectedObjectPath);
                Bitmap selection = UtilsGalleZo.getBitmapFromLibrary((Global) getApplicationContext(), selectedObjectPath);

                if (selection != null) {
                    if (isChangingObject) {
                        // Restores the remembered selection when the canvas lost it while the
                        // library was open.
                        if (canvasView.current == -1 && currentObjectSelectedToChange != -1) {
                            canvasView.current = currentObjectSelectedToChange;
                            Log.i(TAG, "item clicked: " + item.getFilename() + " || currentObjectSelectedToChange: " + currentObjectSelectedToChange);
                        }
                        image_selected.setImageBitmap(selection);
                        library_container_top_object.setImageBitmap(selection);
                        canvasView.changeObject(selection, selectedObjectPath);
                        updateOperationButtonStates();
                    } else {
                        CanvasImageRon o = new CanvasImageRon(
                                selection,
                                canvasView.projectCanvas.objectList.size(),
                                selection.getWidth(),
                                selection.getHeight(),
                                canvasView,
                                selectedObjectPath
                        );

                        canvasView.addImage(o, (canvasView.getWidth() - o.width) / 2, true);
                        showCurrentCanvasNumber();

                    }
                    // Both paths mark the frame dirty for the thumbnail timer before the library
                    // closes.
                    currentCanvasUpdated();
                    hideLibrary();


                } else {
                    // When decoding fails, the library stays open and nothing changes.
                    Log.i(TAG, "ActivityAnimate FAILED to load image - " + selectedObjectPath);
                }
            }
        }
    }

    /**
     * Renders frames on the main thread, which edits them, and saves them as thumbnail files off
     * it, then rebinds their rows. With needUpdate false it does nothing.
     */
    private class TaskUpdateCanvasThumbnail extends AsyncTask<Void, Void, Void> {
        /**
         * bitmaps and thumbnails are parallel lists filled in onPreExecute; entry k of each
         * belongs to the same frame index.
         */
        private ArrayList<Integer> updateCanvasIndexList = null;
        private boolean needUpdate;
        private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        private ArrayList<File> thumbnails = new ArrayList<File>();

        TaskUpdateCanvasThumbnail(boolean needUpdate, int frameIndex) {
            this.updateCanvasIndexList = new ArrayList<Integer>();
            updateCanvasIndexList.add(frameIndex);
            this.needUpdate = needUpdate;
        }

        TaskUpdateCanvasThumbnail(boolean needUpdate, ArrayList<Integer> updateCanvasIndexList) {
            this.updateCanvasIndexList = updateCanvasIndexList;
            this.needUpdate = needUpdate;
        }

        @Override
        protected void onPreExecute() {
            if (needUpdate) {
                for (int i : updateCanvasIndexList) {
                    // Cleared when rendered, so later edits mark the frame dirty again and the
                    // next timer tick picks them up.
                    projectCanvases.get(i).hasUpdated = false;
                    Log.i(TAG, "Update thumbnail: " + i);
                    // Drawing runs here, on the main thread that edits the frames; only scaling
                    // and writing files move to the background.
                    bitmaps.add(canvasView.drawToBitmap(projectCanvases.get(i), -1));
                    thumbnails.add(projectCanvases.get(i).getThumbnailFile(Global()));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (needUpdate) {
                for (int k = 0; k < bitmaps.size(); k++) {
                    Bitmap bitmap = bitmaps.get(k);
                    File thumbnail = thumbnails.get(k);
                    // The full render is recycled as soon as the scaled copy exists.
                    Bitmap thumbnailBitmap = UtilsBellaLia.scaleBitmap(bitmap, 300, 300);
                    bitmap.recycle();
                    try {
                        UtilsBellaLia.saveBitmapToFile(thumbnailBitmap, thumbnail);
                        // Clears Picasso's cache for this file, so the strip and onion skin load
                        // the new image instead of the cached one.
                        Picasso.with(ActivityAnimate.this).invalidate(thumbnail);
                    } catch (IOException e) {
                        // A failed write is only printed; the remaining frames are still
                        // processed.
                        e.printStackTrace();
                    }
                    thumbnailBitmap.recycle();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (needUpdate) {
                for (int i : updateCanvasIndexList) {
                    // Indexes were captured when the task was created. The row now at each index
                    // is rebound, even if frames moved in the meantime.
                    thumbnailAdapter.notifyItemChanged(i);
                }

            }
        }
    }

}
