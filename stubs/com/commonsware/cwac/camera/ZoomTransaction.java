// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.ZoomTransaction; the code only chains it): sets the camera's zoom on go() and then runs the completion callback.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class ZoomTransaction {

    private final Camera camera;
    private final int level;
    private Runnable onComplete;

    ZoomTransaction(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public ZoomTransaction onComplete(Runnable onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    public void go() {
        Camera.Parameters p = camera.getParameters();
        p.setZoom(level);
        camera.setParameters(p);
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
