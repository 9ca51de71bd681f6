// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup, obfuscated as f): runs its filters in the order they were added.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class f extends e {

    private final List<e> filters = new ArrayList<e>();

    /** addFilter */
    public void a(e filter) {
        filters.add(filter);
    }

    @Override
    void apply(int[] argb, int width, int height) {
        for (e filter : filters) {
            filter.apply(argb, width, height);
        }
    }
}
