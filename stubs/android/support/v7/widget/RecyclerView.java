// Stand-in for the support library's RecyclerView (android.support.v7.widget.RecyclerView): a vertical list or grid is a framework GridView whose views come from the adapter's holders; a horizontal list is a HorizontalScrollView over a row holding every item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends FrameLayout {
    public static final int TOUCH_SLOP_PAGING = 1;

    public static abstract class Adapter<VH extends ViewHolder> {
        private final ArrayList<RecyclerView> views = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public void onViewRecycled(VH holder) {
        }

        public final void notifyDataSetChanged() {
            changed();
        }

        /**
         * Every fine-grained notify call here rebinds the whole list, with none of the item
         * animations the support class runs for these calls.
         */
        public final void notifyItemChanged(int position) {
            changed();
        }

        public final void notifyItemInserted(int position) {
            changed();
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            changed();
        }

        public final void notifyItemRemoved(int position) {
            changed();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            changed();
        }

        private void changed() {
            for (RecyclerView view : views) {
                view.dataChanged();
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was last bound to. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;
    private LinearLayoutManager layout;
    private GridView grid;
    private HorizontalScrollView strip;
    private LinearLayout row;
    private boolean rowStale;
    private int pendingScroll = -1;

    private final BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = holderOf(convertView);
            if (holder == null) {
                // The view type passed is always 0, since this Adapter has no getItemViewType,
                // unlike the support class.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.add(holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.views.remove(this);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.views.add(this);
        }
        rebuild();
    }

    public void setLayoutManager(LinearLayoutManager manager) {
        if (layout != null) {
            layout.recyclerView = null;
        }
        layout = manager;
        if (layout != null) {
            layout.recyclerView = this;
        }
        rebuild();
    }

    /** Items are laid out by the framework views here, so the hint is not needed. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** The inner framework views keep their own touch slop. */
    public void setScrollingTouchSlop(int slopConstant) {
    }

    /** Scrolls the least needed to show the item. */
    public void scrollToPosition(int position) {
        if (grid != null) {
            grid.setSelection(position);
        } else if (strip != null) {
            pendingScroll = position;
            requestLayout();
        }
    }

    /** The holder shown for that position, or null. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        ViewGroup box = grid != null ? grid : row;
        for (ViewHolder holder : holders) {
            if (holder.position == position && box != null && holder.itemView.getParent() == box) {
                return holder;
            }
        }
        return null;
    }

    /** First (or last) position whose view is wholly shown, -1 if none. */
    int completelyVisible(boolean last) {
        int found = -1;
        for (ViewHolder holder : holders) {
            View view = holder.itemView;
            boolean shown;
            if (grid != null) {
                shown = view.getParent() == grid && view.getTop() >= 0 && view.getBottom() <= grid.getHeight();
            } else if (strip != null) {
                shown = view.getParent() == row && strip.getWidth() > 0 && view.getLeft() >= strip.getScrollX()
                        && view.getRight() <= strip.getScrollX() + strip.getWidth();
            } else {
                shown = false;
            }
            if (shown && (found == -1 || (last ? holder.position > found : holder.position < found))) {
                found = holder.position;
            }
        }
        return found;
    }

    /** Replaces the inner view to suit the layout manager; called when it or the adapter changes. */
    void rebuild() {
        removeAllViews();
        holders.clear();
        grid = null;
        strip = null;
        row = null;
        if (layout == null || adapter == null) {
            return;
        }
        if (layout.orientation == LinearLayoutManager.HORIZONTAL) {
            strip = new HorizontalScrollView(getContext());
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            strip.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            rowStale = true;
        } else {
            grid = new GridView(getContext());
            grid.setNumColumns(layout.spanCount());
            grid.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ViewHolder holder = holderOf(view);
                    if (holder != null) {
                        adapter.onViewRecycled(holder);
                    }
                }
            });
            grid.setAdapter(gridAdapter);
            addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void dataChanged() {
        if (grid != null) {
            gridAdapter.notifyDataSetChanged();
        } else if (strip != null) {
            rowStale = true;
            requestLayout();
        }
    }

    private ViewHolder holderOf(View view) {
        if (view != null) {
            for (ViewHolder holder : holders) {
                if (holder.itemView == view) {
                    return holder;
                }
            }
        }
        return null;
    }

    /** Makes the row hold one holder per item and binds each, before it is measured. */
    private void refreshRow() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            row.removeView(holder.itemView);
            adapter.onViewRecycled(holder);
        }
        // Horizontal lists create and keep one holder per item, so none are recycled while
        // scrolling, unlike the support class.
        while (holders.size() < count) {
            ViewHolder holder = adapter.onCreateViewHolder(row, 0);
            holders.add(holder);
            row.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        rowStale = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (strip != null && rowStale) {
            refreshRow();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (strip != null && pendingScroll >= 0) {
            if (pendingScroll < holders.size()) {
                View view = holders.get(pendingScroll).itemView;
                if (view.getLeft() < strip.getScrollX()) {
                    strip.scrollTo(view.getLeft(), 0);
                } else if (view.getRight() > strip.getScrollX() + strip.getWidth()) {
                    strip.scrollTo(view.getRight() - strip.getWidth(), 0);
                }
            }
            pendingScroll = -1;
        }
    }
}
