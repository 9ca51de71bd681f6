/*
 * Turns detector callbacks into actions on a CanvasRon. A single tap selects the topmost image
 * under the finger, brings it to the front and plays a scale animation. A double tap only selects.
 * A short, fast fling in any direction deletes the selected image, and a long press marks a
 * gesture in progress.
 */
package tv.bellalia.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class CanvasRonMyGestureListener extends GestureDetector.SimpleOnGestureListener {

    final CanvasRon canvasRon;

    CanvasRonMyGestureListener(CanvasRon canvasRon) {
        this.canvasRon = canvasRon;
    }

    /**
     * Distances are in pixels and the velocity is in pixels per second, as the detector reports
     * them.
     */
    private int swipe_Min_Distance = 100;
    private int swipe_Max_Distance = 400;
    private int swipe_Min_Velocity = 2000;
    private static final String DEBUG_TAG = "MyGestureListener";

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true from onDown is needed for the detector to go on and report taps and
        // flings.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        final float xDistance = Math.abs(e1.getX() - e2.getX());
        final float yDistance = Math.abs(e1.getY() - e2.getY());

        // Flings longer than 400 px on either axis are ignored. A 500 px swipe deletes nothing.
        if (xDistance > swipe_Max_Distance || yDistance > swipe_Max_Distance)
            return true;

        velocityX = Math.abs(velocityX);
        velocityY = Math.abs(velocityY);
        boolean result = true;

        // The horizontal test comes first. A velocity of 2500 with a 150 px horizontal distance
        // deletes. Every direction has the same effect.
        if (velocityX > swipe_Min_Velocity && xDistance > swipe_Min_Distance) {
            if (e1.getX() > e2.getX()) { // right to left
                canvasRon.isInGesture = true;
                canvasRon.deleteImage();
            } else { // left to right
                canvasRon.isInGesture = true;
                canvasRon.deleteImage();
            }
        } else if (velocityY > swipe_Min_Velocity && yDistance > swipe_Min_Distance) {
            if (e1.getY() > e2.getY()) { // bottom to up
                canvasRon.isInGesture = true;
                canvasRon.deleteImage();
            } else { // up to bottom
                canvasRon.isInGesture = true;
                canvasRon.deleteImage();
            }
        }

        return result;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        canvasRon.isInGesture = true;
    }



    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        float x = canvasRon.getTouchX(event);
        float y = canvasRon.getTouchY(event);

        canvasRon.current = canvasRon.getTarget(x, y, event);

        // Removing and re-adding moves the image to the end of the list, so it is drawn last and
        // hit first. current is updated to that new index.
        if(canvasRon.current!=-1 && canvasRon.list.size() > canvasRon.current){
            CanvasImageRon image = canvasRon.list.get(canvasRon.current);
            canvasRon.list.remove(image);
            canvasRon.list.add(image);
            canvasRon.current = canvasRon.list.size() - 1;
            image.animateScaleUpAndBack();
            canvasRon.invalidate();
        }

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        float x = canvasRon.getTouchX(event);
        float y = canvasRon.getTouchY(event);
        // Double tap selects the image under the finger.
        canvasRon.current = canvasRon.getTarget(x, y, event);

        return true;
    }

}
