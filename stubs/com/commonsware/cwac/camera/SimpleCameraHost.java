// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.SimpleCameraHost): default CameraHost answers; apps override what they need.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleCameraHost implements CameraHost {

    private static final String TAG = "SimpleCameraHost";
    private final Context ctxt;
    private int cameraId = -1;

    public SimpleCameraHost(Context ctxt) {
        this.ctxt = ctxt.getApplicationContext();
    }

    /** The first camera facing the way useFrontFacingCamera asks, or -1 if there is none. */
    @Override
    public int getCameraId() {
        if (cameraId < 0) {
            int facing = useFrontFacingCamera()
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    cameraId = i;
                    break;
                }
            }
        }
        return cameraId;
    }

    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public boolean useFullBleedPreview() {
        return false;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    public boolean scanSavedImage() {
        return true;
    }

    @Override
    public boolean mirrorFFC() {
        return false;
    }

    @Override
    public void autoFocusAvailable() {
    }

    @Override
    public void autoFocusUnavailable() {
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e(TAG, "Camera access failed: " + reason);
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return CameraUtils.getLargestPictureSize(this, parameters);
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters);
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return null;
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    /** Writes the JPEG bytes to getPhotoPath(). */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = getPhotoPath();
        if (photo == null) {
            Log.e(TAG, "No path to save the picture to");
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(photo);
            try {
                out.write(image);
            } finally {
                out.close();
            }
            if (scanSavedImage()) {
                MediaScannerConnection.scanFile(ctxt, new String[]{photo.getPath()}, new String[]{"image/jpeg"}, null);
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception writing the picture", e);
        }
    }

    public File getPhotoPath() {
        // Saves into the app's own external Pictures folder under a millisecond timestamp, where
        // the library defaults to the shared public Pictures directory.
        File dir = ctxt.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(dir, "Photo_" + System.currentTimeMillis() + ".jpg");
    }
}
