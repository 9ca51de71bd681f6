// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter): the caller adds it with no settings, and the default contrast (1.0) leaves the image as it is.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {

    @Override
    void apply(int[] argb, int width, int height) {
    }
}
