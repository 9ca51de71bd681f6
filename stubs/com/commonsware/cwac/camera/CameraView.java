// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.CameraView): opens android.hardware.Camera on resume, runs the preview, autofocus, zoom and pictures for a CameraHost. Fields and preview methods are public because the app uses them.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraView extends ViewGroup implements Camera.AutoFocusCallback {

    public Camera camera;
    public boolean inPreview = false;
    public Camera.Size previewSize;

    private final SurfaceView surface;
    private CameraHost host;
    private int cameraId = -1;
    private boolean isAutoFocusing = false;

    public CameraView(Context context) {
        super(context);
        surface = new SurfaceView(context);
        addView(surface);
    }

    void setHost(CameraHost host) {
        this.host = host;
    }

    /** Opens the host's camera and starts the preview at once (no wait for the surface). */
    void onResume() {
        cameraId = host.getCameraId();
        if (cameraId < 0) {
            host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        Camera.Parameters p = camera.getParameters();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = getWidth() > 0 ? getWidth() : metrics.widthPixels;
        int h = getHeight() > 0 ? getHeight() : metrics.heightPixels;
        // Always passes display orientation 0 and never calls setDisplayOrientation, where the
        // library works out the screen rotation, so a portrait screen gets other preview sizes
        // here.
        previewSize = host.getPreviewSize(0, w, h, p);
        if (previewSize != null) {
            p.setPreviewSize(previewSize.width, previewSize.height);
        }
        p.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
        camera.setParameters(host.adjustPreviewParameters(p));
        try {
            camera.setPreviewDisplay(surface.getHolder());
        } catch (IOException e) {
            host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        startPreview();
        requestLayout();
    }

    void onPause() {
        if (camera != null) {
            if (inPreview) {
                stopPreview();
            }
            isAutoFocusing = false;
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        camera.startPreview();
        inPreview = true;
        host.autoFocusAvailable();
    }

    public void stopPreview() {
        inPreview = false;
        host.autoFocusUnavailable();
        camera.stopPreview();
    }

    public void restartPreview() {
        if (!inPreview) {
            startPreview();
        }
    }

    void autoFocus() {
        if (inPreview) {
            isAutoFocusing = true;
            camera.autoFocus(this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        isAutoFocusing = false;
        host.onAutoFocus(success, camera);
    }

    /**
     * Applies the transaction's picture size and parameters and takes the picture. The host
     * gets the Bitmap and/or bytes on this thread; the preview parameters come back and the
     * preview restarts in a later main-loop pass, as when a device delivers the picture.
     */
    void takePicture(final PictureTransaction xact) {
        if (!inPreview) {
            throw new IllegalStateException("Preview mode must have started before you can take a picture");
        }
        if (isAutoFocusing) {
            throw new IllegalStateException("Camera cannot take a picture while auto-focusing");
        }
        final String previewParameters = camera.getParameters().flatten();
        Camera.Parameters p = camera.getParameters();
        final Camera.Size pictureSize = xact.host.getPictureSize(xact, p);
        p.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(xact.host.adjustPictureParameters(xact, p));
        inPreview = false;
        final Camera taken = camera;
        camera.takePicture(xact, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                if (xact.needBitmap) {
                    Bitmap bitmap = data != null && data.length > 0
                            ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                    if (bitmap == null) {
                        // An empty or undecodable picture still reaches the host, as a blank
                        // bitmap of the picture size, which the library does not make.
                        bitmap = Bitmap.createBitmap(pictureSize.width, pictureSize.height, Bitmap.Config.ARGB_8888);
                    }
                    if (xact.host.mirrorFFC() && isFrontCamera()) {
                        Matrix mirror = new Matrix();
                        mirror.preScale(-1f, 1f);
                        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirror, false);
                        bitmap.recycle();
                        bitmap = flipped;
                    }
                    xact.host.saveImage(xact, bitmap);
                }
                if (xact.needByteArray) {
                    xact.host.saveImage(xact, data);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (camera != taken) {
                            return; // closed (or reopened) since
                        }
                        Camera.Parameters restored = camera.getParameters();
                        restored.unflatten(previewParameters);
                        camera.setParameters(restored);
                        if (!xact.host.useSingleShotMode()) {
                            startPreview();
                        }
                    }
                });
            }
        });
    }

    private boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    ZoomTransaction zoomTo(int level) {
        if (camera == null) {
            throw new IllegalStateException("Camera is not open");
        }
        if (level > camera.getParameters().getMaxZoom() || level < 0) {
            throw new IllegalArgumentException("Invalid zoom level: " + level);
        }
        return new ZoomTransaction(camera, level);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        surface.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /** The preview keeps the preview size's aspect: cropped to fill (full bleed) or fitted inside. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        int childW = w, childH = h;
        if (previewSize != null && w > 0 && h > 0) {
            float scaleW = (float) w / previewSize.width;
            float scaleH = (float) h / previewSize.height;
            float scale = host != null && host.useFullBleedPreview()
                    ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
            childW = Math.round(previewSize.width * scale);
            childH = Math.round(previewSize.height * scale);
        }
        surface.layout((w - childW) / 2, (h - childH) / 2, (w + childW) / 2, (h + childH) / 2);
    }
}
