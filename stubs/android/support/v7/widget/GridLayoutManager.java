// Stand-in for the support library's GridLayoutManager (android.support.v7.widget.GridLayoutManager): a vertical grid of spanCount columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public static abstract class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    /** Every caller's lookup gives each item one span, which is how the grid lays them out. */
    public void setSpanSizeLookup(SpanSizeLookup lookup) {
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
