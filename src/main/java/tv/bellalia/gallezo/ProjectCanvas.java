/*
 * Holds one canvas of a project: its ordered list of placed images, its size, an id that also
 * names its thumbnail JPEG, and an undo/redo history of CanvasView operations. pushOperation
 * records an edit and drops the redo history. undoOperation and redoOperation move the newest
 * operation between the two stacks and replay it backward or forward against objectList, finding
 * objects through equals-based remove and indexOf. The history stacks and the update flag are
 * transient, so they are lost on serialization, and the stacks are created lazily when first
 * needed.
 */
package tv.bellalia.gallezo;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasView;

public class ProjectCanvas implements Serializable, Cloneable {

    private static final long serialVersionUID = 4473736891213216936L;

    /**
     * Set to true by the constructor and by each undo or redo; because it is transient it reads
     * back as false after deserialization.
     */
    transient boolean hasUpdated = false;

    /**
     * Made of the formatted current date, a dash and four random characters; it is also the base
     * name of the thumbnail file.
     */
    String id = null;

    public int width = 0;
    public int height = 0;

    /**
     * Images in list order; undo and redo insert, remove and replace entries in place.
     */
    public ArrayList<CanvasImageRon> objectList;

    private transient File thumbnailFile = null;

    /**
     * Undo stack with the newest entry last; it is transient, so it is null after deserialization
     * until pushOperation creates it.
     */
    public transient java.util.ArrayList<CanvasView.Operation> operations;
    /**
     * Redo stack with the newest entry last; undoOperation fills it and pushOperation clears it.
     */
    public transient java.util.ArrayList<CanvasView.Operation> operationsRedo;

    public static final String TAG = "ProjectCanvas";


    public ProjectCanvas(ArrayList<CanvasImageRon> objectList) {
        this.id = UtilsBellaLia.dateformatLong.format(new Date()) + "-" + UtilsBellaLia.getRandomString(4);
        this.objectList = objectList;
        this.hasUpdated = true;
    }

    public String getThumbnailFileName() {
        return id + ".jpg";
    }

    /**
     * Uses the explicitly set file when there is one, otherwise <tempProjectFolder>/<id>.jpg.
     */
    public File getThumbnailFile(Global global) {
        return thumbnailFile != null ? thumbnailFile : new File(global.tempProjectFolder, getThumbnailFileName());
    }

    public void removeThumbnailFile(Global global) {
        File f = getThumbnailFile(global);
        if (f.exists()) f.delete();
    }


    /**
     * Records a new edit. Pending redo entries are discarded because they describe states from
     * before this edit.
     */
    public void pushOperation(CanvasView.Operation op) {
        if (this.operations == null) {
            this.operations = new ArrayList<CanvasView.Operation>();
        }

        Log.i(TAG, "+++ pushOperation - " + op.mode + ": " + (op.before == null ? "NA" : (op.before.objectIDonCanvas+"")) + " ==> " + (op.after == null ? "NA" : (op.after.objectIDonCanvas+"")));

        this.operations.add(op);
        if (this.operationsRedo != null) {
            this.operationsRedo.clear();
        }
    }


    /**
     * Moves the newest operation to the redo stack and reverses it. For add it removes op.after;
     * for delete it reinserts op.before at indexBefore. For top and down it puts op.before back at
     * indexBefore in place of op.after. For change and any other mode it swaps op.after back to
     * op.before at its current index. Does nothing when the stack is absent or empty.
     */
    public void undoOperation() {
        if (this.operations == null || this.operations.size() == 0) return;

        this.hasUpdated = true;

        CanvasView.Operation op = this.operations.remove(this.operations.size()-1);

        if (this.operationsRedo == null) {
            this.operationsRedo = new ArrayList<CanvasView.Operation>();
        }
        this.operationsRedo.add(op);

        Log.i(TAG, "--- undoOperation - " + op.mode + ": " + (op.before == null ? "NA" : (op.before.objectIDonCanvas+"")) + " ==> " + (op.after == null ? "NA" : (op.after.objectIDonCanvas+"")));

        if (op.mode == CanvasView.OperationMode.add) {
            this.objectList.remove(op.after);
        } else if (op.mode == CanvasView.OperationMode.delete) {
            this.objectList.add(op.indexBefore, op.before);
        } else if (op.mode == CanvasView.OperationMode.top) {
            this.objectList.remove(op.after);
            this.objectList.add(op.indexBefore, op.before);
        } else if (op.mode == CanvasView.OperationMode.down) {
            this.objectList.remove(op.after);
            this.objectList.add(op.indexBefore, op.before);
        } else if (op.mode == CanvasView.OperationMode.change) {
            // op.after must still be in objectList; otherwise indexOf gives -1 and set throws
            // IndexOutOfBoundsException.
            int index = this.objectList.indexOf(op.after);
            this.objectList.set(index, op.before);
            // When the change swapped in a different image path, the bitmap of the object being
            // replaced is recycled to free its pixels; if the path is unchanged or the bitmap is
            // already recycled, it is left alone.
            if (op.before.path != null && !op.before.path.equals(op.after.path) && op.after.bitmap != null && !op.after.bitmap.isRecycled()) {
                op.after.bitmap.recycle();
            }
        } else {
            int index = this.objectList.indexOf(op.after);
            this.objectList.set(index, op.before);
        }
    }

    /**
     * Mirror of undoOperation: moves the newest redo entry back onto the undo stack and applies it
     * forward. operations is non-null here because an entry can only reach the redo stack through
     * undoOperation, which needs a non-empty operations list.
     */
    public void redoOperation() {
        if (this.operationsRedo == null || this.operationsRedo.size() == 0) return;

        this.hasUpdated = true;

        CanvasView.Operation op = this.operationsRedo.remove(this.operationsRedo.size()-1);
        this.operations.add(op);

        Log.i(TAG, "--- redoOperation - " + op.mode + ": " + (op.before == null ? "NA" : (op.before.objectIDonCanvas+"")) + " ==> " + (op.after == null ? "NA" : (op.after.objectIDonCanvas+"")));

        if (op.mode == CanvasView.OperationMode.add) {
            this.objectList.add(op.after);
        } else if (op.mode == CanvasView.OperationMode.delete) {
            this.objectList.remove(op.before);
        } else if (op.mode == CanvasView.OperationMode.top) {
            this.objectList.remove(op.before);
            this.objectList.add(op.after);
        } else if (op.mode == CanvasView.OperationMode.down) {
            // Down removes op.after and reinserts it at indexAfter.
            this.objectList.remove(op.after);
            this.objectList.add(op.indexAfter, op.after);
        } else if (op.mode == CanvasView.OperationMode.change) {
            int index = this.objectList.indexOf(op.before);
            this.objectList.set(index, op.after);
            // Same rule as in undo, except that the object being replaced is now op.before.
            if (op.before.path != null && !op.before.path.equals(op.after.path) && op.before.bitmap != null && !op.before.bitmap.isRecycled()) {
                op.before.bitmap.recycle();
            }
        } else {
            int index = this.objectList.indexOf(op.before);
            this.objectList.set(index, op.after);
        }
    }

}
