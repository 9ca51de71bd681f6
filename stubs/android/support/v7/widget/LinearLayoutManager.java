// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget.LinearLayoutManager): tells the RecyclerView stand-in its orientation and reports what it shows.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int orientation = VERTICAL;
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Any int is accepted here, while the support class throws IllegalArgumentException unless it
     * is HORIZONTAL or VERTICAL.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (recyclerView != null) {
            recyclerView.rebuild();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.completelyVisible(false);
    }

    public int findLastCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.completelyVisible(true);
    }

    int spanCount() {
        return 1;
    }
}
