// Stand-in for CWAC-Camera (com.commonsware.cwac.camera.CameraUtils): picks preview and picture sizes and a flash mode from the camera's parameters.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /** The preview size whose aspect ratio is closest to width:height (swapped for a portrait display); ties go to the larger size. */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        double target = (displayOrientation == 90 || displayOrientation == 270)
                ? (double) height / width
                : (double) width / height;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            double diff = Math.abs((double) size.width / size.height - target);
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** The picture size with the most pixels. */
    public static Camera.Size getLargestPictureSize(CameraHost host, Camera.Parameters parameters) {
        Camera.Size largest = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        return largest;
    }

    /** The first of modes that the camera supports, or null. */
    public static String findBestFlashModeMatch(Camera.Parameters parameters, String... modes) {
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null) {
            for (String mode : modes) {
                if (supported.contains(mode)) {
                    return mode;
                }
            }
        }
        return null;
    }
}
