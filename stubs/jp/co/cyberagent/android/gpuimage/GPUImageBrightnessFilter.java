// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter): brightness on the CPU. The caller scales its value into -1..+1, brightness's range.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness;

    /** -1 (black) .. 0 (unchanged) .. +1 (white), added to each colour channel. */
    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    void apply(int[] argb, int width, int height) {
        int add = Math.round(brightness * 255f);
        for (int i = 0; i < argb.length; i++) {
            int px = argb[i];
            argb[i] = (px & 0xff000000)
                    | (clamp(((px >> 16) & 0xff) + add) << 16)
                    | (clamp(((px >> 8) & 0xff) + add) << 8)
                    | clamp((px & 0xff) + add);
        }
    }
}
