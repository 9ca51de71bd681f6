// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImage, obfuscated as a_2): applies a filter to a Bitmap on the CPU (no GL under Robolectric).
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class a_2 {

    private e filter;
    private Bitmap image;

    public a_2(Context context) {
    }

    /** setFilter */
    public void a(e filter) {
        this.filter = filter;
    }

    /** setImage */
    public void a(Bitmap bitmap) {
        image = bitmap;
    }

    /** getBitmapWithFilterApplied: a new bitmap; the source is left as it is. */
    public Bitmap b() {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        if (filter != null) {
            filter.apply(px, w, h);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }
}
