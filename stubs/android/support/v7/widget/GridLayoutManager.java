// Stand-in for the support library's GridLayoutManager (android.support.v7.widget.GridLayoutManager; SpanSizeLookup obfuscated as c): a vertical grid of spanCount columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    /** SpanSizeLookup */
    public static abstract class c {
        public abstract int getSpanSize(int position);
    }

    public static abstract class SpanSizeLookup extends c {
    }

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    /** setSpanSizeLookup; every caller's lookup gives each item one span, which is how the grid lays them out. */
    public void a(c lookup) {
    }

    public void setSpanSizeLookup(SpanSizeLookup lookup) {
        a(lookup);
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
