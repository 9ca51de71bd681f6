/*
 * Edits an animation as a list of frames, each frame a list of CanvasImageRon items drawn by the
 * CanvasRon. The navigation, add and delete methods point canvas.list at a frame's own list rather
 * than a copy, so whatever the canvas changes lands in that frame. Previous and next wrap around
 * the frame list, adding a frame copies the shown one, and deleting never goes below one frame. On
 * resume the frames are read from story.ser in the project folder and, when it holds any, the
 * first is shown; on pause they are written back with a JPEG snapshot of the canvas area.
 */
package com.gallezo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import tv.bellalia.UtilsBellaLia;
import tv.bellalia.edu.R;
import tv.bellalia.gallezo.ActivityGalleZoBase;
import tv.bellalia.model.AnimateObject;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasRon;
import tv.bellalia.view.ImageViewSquare;

public class ActivityAnimate extends ActivityGalleZoBase {
    RecyclerView libraryRecycler, libraryRecycler2;
    private LinearLayoutManager libraryLayoutManager, libraryLayoutManager2;

    public ArrayList<AnimateObject> libraryObjects, secondaryLibraryObjects;
    private ImageGridAdapter libraryAdapter;
    ImageGridAdapter libraryAdapter2;

    public View loadingContainer;
    public ProgressBar loadingProgress;
    public TextView loadingText;

    TextView canvasNumber = null;
    CanvasRon canvas = null;
    View canvasContainer = null;

    ImageViewSquare backgroundImage = null;

    private float scaleFactor = 0.f;
    public ArrayList<File> exportFiles;
    /**
     * One entry per frame; each inner list is the object canvas.list points at while that frame is
     * shown, and the whole outer list is what saveState serializes.
     */
    ArrayList<ArrayList<CanvasImageRon>> canvasStates = new ArrayList<>();

    /**
     * Position of the shown frame; the navigation, add and delete methods keep it between 0 and
     * canvasStates.size() - 1 while the list is not empty.
     */
    int currentIndex = 0;

    AnimateObject emptyObject = new AnimateObject(-1, null);

    @Override
    public void onPause() {
        super.onPause();
        // Writing here gets the frames into story.ser whenever the screen leaves the foreground,
        // which also happens before it is destroyed.
        saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so the canvas view has been found by the time the
        // saved frames are read.
        loadState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animate_ron);

        loadingContainer = findViewById(R.id.loading_container);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingContainer.setVisibility(View.GONE);

        canvasContainer = findViewById(R.id.canvas_container);

        backgroundImage = (ImageViewSquare) findViewById(R.id.bg_animate);
        Bitmap bg = UtilsBellaLia.getBitmapFromAsset(this, "bg66.jpg");
        backgroundImage.setImageBitmap(bg);

        canvasNumber = (TextView)findViewById(R.id.canvas_number);
        canvas = (CanvasRon) findViewById(R.id.canvas_animate);
        canvas.setActivity(this);

        // Character panel
        libraryRecycler = (RecyclerView) findViewById(R.id.library_recyclerview);
        libraryLayoutManager = new LinearLayoutManager(this);
        libraryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        libraryRecycler.setLayoutManager(libraryLayoutManager);
        libraryAdapter = new ImageGridAdapter();
        // Each adapter is its own click listener, so taps reach the onItemClick override in the
        // inner class below.
        libraryAdapter.setOnItemClickListener(libraryAdapter);
        libraryRecycler.setAdapter(libraryAdapter);
        // The base's library list (three tool tiles, then the library objects) feeds both panels.
        mAdapter = libraryAdapter;
        reloadLibrary();

        // Character panel 2
        libraryRecycler2 = (RecyclerView) findViewById(R.id.library_recyclerview2);
        libraryLayoutManager2 = new LinearLayoutManager(this);
        libraryLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        libraryRecycler2.setLayoutManager(libraryLayoutManager2);
        libraryAdapter2 = new ImageGridAdapter();
        libraryAdapter2.setOnItemClickListener(libraryAdapter2);
        libraryRecycler2.setAdapter(libraryAdapter2);
    }

    public void updateCanvasNumber() {
        // Shows the position one-based: currentIndex 0 with three frames reads "1/3".
        canvasNumber.setText((currentIndex + 1) + "/" + canvasStates.size());
    }

    public void animate_previous(View view) {
        currentIndex--;
        // Wraps backward: from frame 0 of four it goes to frame 3. Needs at least one frame, since
        // an empty list gives index -1 here.
        if (currentIndex < 0)
            currentIndex = canvasStates.size() - 1;

        Log.i("ActivityAnimate", "load canvas " + currentIndex);
        // The frame's own list is shown, not a copy, so edits on the canvas change this frame.
        canvas.list = canvasStates.get(currentIndex);
        canvas.invalidate();

        updateCanvasNumber();
    }

    public void animate_next(View view) {
        currentIndex++;
        // Wraps forward: past the last frame it returns to frame 0.
        if (currentIndex >= canvasStates.size())
            currentIndex = 0;

        Log.i("ActivityAnimate", "load canvas " + currentIndex);
        canvas.list = canvasStates.get(currentIndex);

        // set image location for new characters
        for (CanvasImageRon bean : canvas.list) {
            // Only items not yet placed get a position; once isLocationReady is set, later visits
            // leave the item where it is.
            if (!bean.isLocationReady) {
                // try to find the same object in a previous canvas
                CanvasImageRon similar = findInPreviousCanvas(bean);
                // An item already on an earlier frame starts where it was there; otherwise it gets
                // the default spot for the canvas's current width and height.
                if (similar != null) {
                    bean.copyLocationFrom(similar);
                } else {
                    bean.setDefaultLocation(canvas.getWidth(), canvas.getHeight());
                }
                bean.isLocationReady = true;
            }
        }

        canvas.invalidate();
        updateCanvasNumber();
    }

    public CanvasImageRon findInPreviousCanvas(CanvasImageRon toMatch) {
        // Walks backward from the frame before the current one to frame 0 and returns the first
        // item with the same objectIDonCanvas, so the nearest earlier frame wins: at currentIndex
        // 3 it checks frames 2, 1, then 0. At currentIndex 0 the loop does not run and null comes
        // back.
        for (int i = currentIndex - 1; i >= 0; i --) {
            ArrayList<CanvasImageRon> list = canvasStates.get(i);
            for (CanvasImageRon bean : list) {
                if (bean.objectIDonCanvas == toMatch.objectIDonCanvas) {
                    return bean;
                }
            }
        }

        return null;
    }

    public void animation_delete(View view) {
        Log.i("ActivityAnimate", "animation_delete");
        // there must be at least one animation frame
        if (canvasStates.size() > 1) {
            canvasStates.remove(currentIndex);
            // The frame before the deleted one is shown: deleting frame 2 of four shows frame 1,
            // while deleting frame 0 stays at 0, which now holds the old frame 1.
            currentIndex --;
            if (currentIndex < 0)
                currentIndex = 0;

            Log.i("ActivityAnimate", "load canvas " + currentIndex);
            canvas.list = canvasStates.get(currentIndex);
            canvas.invalidate();

            updateCanvasNumber();
        }
    }

    public void animation_add(View view) {
        Log.i("ActivityAnimate", "animation_add");

        ArrayList<CanvasImageRon> listNew = new ArrayList<>();

        // copy objects from current canvas
        for (CanvasImageRon bean : canvas.list) {
            // Each item is cloned into the new frame's list instead of sharing the current frame's
            // list.
            CanvasImageRon beanNew = (CanvasImageRon) bean.clone();
            listNew.add(beanNew);

            // load the whole bitmap from the library
            if (beanNew.bitmap == null && beanNew.path != null) {
                beanNew.bitmap = UtilsBellaLia.getBitmapFromLibrary(Global(), beanNew.path);
            }
        }

        canvasStates.add(listNew);
        currentIndex++;

        Log.i("ActivityAnimate", "load canvas " + currentIndex);
        canvas.list = canvasStates.get(currentIndex);
        canvas.invalidate();

        updateCanvasNumber();
    }

    public void saveState() {
        // Nothing is written while the shown frame is empty, even when other frames hold items.
        if (canvas != null && canvas.list != null && canvas.list.size() != 0) {
            try {
                FileOutputStream fileOut = new FileOutputStream(new File(Global().tempProjectFolder, "story.ser"));
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                // The whole frame list goes into one object stream, so everything reachable from
                // it must be Serializable, or writeObject throws an IOException that the catch
                // below only prints.
                out.writeObject(canvasStates);
                out.close();
                fileOut.close();

                // save current canvas as snapshot for project preview
                Bitmap snapshot = UtilsBellaLia.createViewSnapshot(canvasContainer);
                UtilsBellaLia.saveBitmapToFile(snapshot, new File(Global().tempProjectFolder, "snapshot.jpg"));

                Log.i("ActivityAnimate", "saveAnimateStates done");
            } catch (IOException i) {
                i.printStackTrace();
            }
        }
    }

    /**
     * Reads story.ser. When the file is missing, unreadable or holds no frames, and no frame exists
     * yet, the canvas's list becomes the first frame.
     */
    public void loadState() {
        if (canvas != null && canvas.list != null) {
            try {
                File file = new File(Global().tempProjectFolder, "story.ser");
                if (!file.exists()) {
                    //No file on disk: the canvas's list is the first frame, added once
                    if (canvasStates.isEmpty())
                        canvasStates.add(canvas.list);
                } else {
                    //Exists on disk
                    FileInputStream fileIn = new FileInputStream(file);
                    ObjectInputStream in = new ObjectInputStream(fileIn);
                    // A stream holding something other than a list ends in the general catch
                    // below, which then falls back to the canvas's list.
                    ArrayList<ArrayList<CanvasImageRon>> output = (ArrayList<ArrayList<CanvasImageRon>>) in.readObject();

                    if (output == null || output.size() == 0) {
                        // no object in story.ser: the canvas's list is the first frame, added once
                        if (canvasStates.isEmpty())
                            canvasStates.add(canvas.list);
                    } else {
                        // The frames read from disk replace whatever was in memory.
                        canvasStates = output;
                        in.close();
                        fileIn.close();

                        //for each cartoon beans, we need to load whole bitmap if exists
                        for (ArrayList<CanvasImageRon> list : canvasStates) {
                            for (CanvasImageRon bean : list) {
                                // Missing bitmaps are reloaded from path.
                                if (bean.bitmap == null && bean.path != null) {
                                    bean.bitmap = UtilsBellaLia.getBitmapFromLibrary(Global(), bean.path);
                                }
                            }
                        }

                        // show the first animation
                        if (canvasStates.size() > 0) {
                            Log.i("ActivityAnimate", " ===== canvases size: " + canvasStates.size() + " ==== ");
                            // Loading returns to frame 0, whichever frame was shown when the state
                            // was saved.
                            canvas.list = canvasStates.get(0);
                            currentIndex = 0;
                            canvas.invalidate();
                        }

                        updateCanvasNumber();
                    }
                }
            } catch (Exception e) {
                // Besides IOException this also catches ClassNotFoundException and cast failures
                // from readObject.
                e.printStackTrace();
                // an unreadable story.ser starts from the canvas's list
                if (canvasStates.isEmpty())
                    canvasStates.add(canvas.list);
            }
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onNextClick(View view) {
        // Each tap starts with an empty exportFiles list.
        if (exportFiles == null) {
            exportFiles = new ArrayList<>();
        } else {
            exportFiles.clear();
        }

        // This screen's export (ExportTask) is gone; the comic, video and GIF exports are in
        // tv.bellalia.gallezo.ActivityAnimate.
    }

    /**
     * The library strip: a tap on a library object puts it on the canvas, as the newer editor's
     * ImageGridAdapter does; the tool tiles (no file) open the store, crop or draw.
     */
    public class ImageGridAdapter extends ActivityGalleZoBase.ImageGridAdapter {
        @Override
        public void onItemClick(View view, LibraryObject item) {
            // Tool tiles have no file name and are handled by the base class.
            if (item.getFilename() == null) {
                super.onItemClick(view, item);
                return;
            }
            Bitmap bitmap = UtilsBellaLia.getBitmapFromLibrary(Global(), item.getFilename());
            if (bitmap != null) {
                // The new image takes the bitmap's own width and height, and the shown frame's
                // current item count goes in as the second argument.
                CanvasImageRon image = new CanvasImageRon(bitmap, canvas.list.size(), bitmap.getWidth(), bitmap.getHeight(), null, item.getFilename());
                // Centres the image horizontally: on a canvas 1080 wide, an image whose width is
                // 400 goes in at x = 340.
                canvas.addImage(image, (canvas.getWidth() - image.width) / 2, true);
                // The object's animations redraw a CanvasView only: draw this canvas when they end.
                canvas.postInvalidateDelayed(300);
            }
        }
    }
}
