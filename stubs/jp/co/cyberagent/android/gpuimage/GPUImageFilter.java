// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageFilter; the code never names it): base of the CPU filters below.
package jp.co.cyberagent.android.gpuimage;

/**
 * A filter works in place on packed ARGB pixels, row by row, as given by Bitmap.getPixels.
 */
public abstract class GPUImageFilter {

    abstract void apply(int[] argb, int width, int height);

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
