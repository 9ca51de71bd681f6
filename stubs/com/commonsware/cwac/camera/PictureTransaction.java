// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.PictureTransaction): one picture request: its host and whether it wants a Bitmap and/or the JPEG bytes; forwards the shutter to the host's callback.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class PictureTransaction implements Camera.ShutterCallback {

    final CameraHost host;
    boolean needBitmap = false;
    boolean needByteArray = true;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }

    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }

    @Override
    public void onShutter() {
        Camera.ShutterCallback callback = host.getShutterCallback();
        if (callback != null) {
            callback.onShutter();
        }
    }
}
