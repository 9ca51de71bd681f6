/*
 * Resizes the selected image of a CanvasRon during a pinch. Each scale event multiplies the
 * image's scale by the detector's factor, clamped between the shared MIN_ZOOM and MAX_ZOOM.
 */
package tv.bellalia.view;

import android.view.ScaleGestureDetector;

class CanvasRonScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	final CanvasRon canvasRon;

	CanvasRonScaleListener (CanvasRon canvasRon) {
		this.canvasRon = canvasRon;
	}
	
	@Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true is what lets the detector deliver onScale events for this pinch.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
    	
    	if(canvasRon.current!=-1 && canvasRon.list.size() > canvasRon.current){
    		CanvasImageRon image = canvasRon.list.get(canvasRon.current);
    		// Factors compound across events. With MAX_ZOOM at 5, a scale of 4.5 times 1.2 gives
    		// 5.4, which the clamp below cuts to 5.0.
    		image.scale *= detector.getScaleFactor();
    		// Don't let the object get too small or too large.
        	image.scale = Math.max(CanvasRon.MIN_ZOOM,
        			Math.min(image.scale, CanvasRon.MAX_ZOOM));
        	canvasRon.invalidate();
    	}

        return true;
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        
    }

}
