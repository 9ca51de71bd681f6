// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.CameraHost): what CameraView asks of the app about the camera, the preview and the pictures.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraHost extends Camera.AutoFocusCallback {

    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    enum RecordingHint {
        STILL_ONLY, ANY
    }

    int getCameraId();

    void onCameraFail(FailureReason reason);

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    RecordingHint getRecordingHint();

    boolean useFullBleedPreview();

    void autoFocusAvailable();

    void autoFocusUnavailable();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters);

    Camera.ShutterCallback getShutterCallback();

    boolean mirrorFFC();

    boolean useSingleShotMode();

    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void saveImage(PictureTransaction xact, byte[] image);
}
