// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter): 3x3 sharpen on the CPU.
package jp.co.cyberagent.android.gpuimage;

/**
 * Works on a copy of the pixel array instead of the library's OpenGL shader pass, but keeps the
 * library's weights: 1 + 4·sharpness for the centre and sharpness for each of the four neighbours.
 */
public class GPUImageSharpenFilter extends GPUImageFilter {

    private float sharpness;

    /** 0 leaves the image as it is; higher values sharpen more. */
    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    void apply(int[] argb, int width, int height) {
        if (sharpness == 0f) {
            return;
        }
        int[] src = argb.clone();
        float centre = 1f + 4f * sharpness;
        for (int y = 0; y < height; y++) {
            int up = Math.max(y - 1, 0) * width;
            int down = Math.min(y + 1, height - 1) * width;
            int row = y * width;
            for (int x = 0; x < width; x++) {
                int left = Math.max(x - 1, 0);
                int right = Math.min(x + 1, width - 1);
                int c = src[row + x];
                int n1 = src[up + x], n2 = src[down + x], n3 = src[row + left], n4 = src[row + right];
                int out = c & 0xff000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    float sum = ((n1 >> shift) & 0xff) + ((n2 >> shift) & 0xff) + ((n3 >> shift) & 0xff) + ((n4 >> shift) & 0xff);
                    int v = clamp(Math.round(centre * ((c >> shift) & 0xff) - sharpness * sum));
                    out |= v << shift;
                }
                argb[row + x] = out;
            }
        }
    }
}
