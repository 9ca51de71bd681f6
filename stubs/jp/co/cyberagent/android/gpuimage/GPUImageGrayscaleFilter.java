// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter): luminance grayscale on the CPU.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

    @Override
    void apply(int[] argb, int width, int height) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int y = clamp(Math.round(0.2125f * ((c >> 16) & 0xff) + 0.7154f * ((c >> 8) & 0xff) + 0.0721f * (c & 0xff)));
            argb[i] = (c & 0xff000000) | (y << 16) | (y << 8) | y;
        }
    }
}
