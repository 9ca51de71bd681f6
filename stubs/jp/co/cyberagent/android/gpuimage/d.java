// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.d): the caller adds it with no settings (its variable is named as a tone curve), and a curve with no points leaves the image as it is.
package jp.co.cyberagent.android.gpuimage;

public class d extends e {

    @Override
    void apply(int[] argb, int width, int height) {
    }
}
