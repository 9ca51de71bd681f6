// Stand-in for GPUImage for Android (jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup): runs its filters in the order they were added.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    @Override
    void apply(int[] argb, int width, int height) {
        for (GPUImageFilter filter : filters) {
            filter.apply(argb, width, height);
        }
    }
}
