// Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager): pages side by side, the current one and its neighbours instantiated through the adapter, switched by code or by a horizontal drag/fling.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Saves no instance state, so after recreation neither the current page nor the adapter's
 * saveState is restored as in the support class, and it offers no page-change listeners.
 */
public class ViewPager extends ViewGroup {

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static final class Item {
        final Object object;
        int position;

        Item(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<Item> items = new ArrayList<Item>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private int current;
    private PageTransformer transformer;
    private VelocityTracker velocity;
    private float downX, downY, lastX;
    private boolean dragging;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter.startUpdate(this);
            for (Item item : items) {
                adapter.destroyItem(this, item.position, item.object);
            }
            adapter.finishUpdate(this);
            items.clear();
        }
        adapter = newAdapter;
        current = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            populate();
        }
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    /** The page is switched at once whether smoothScroll or not. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        current = Math.max(0, Math.min(item, adapter.getCount() - 1));
        populate();
        scrollToCurrent();
    }

    /** Pages are drawn in child order whatever reverseDrawingOrder says. */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer pageTransformer) {
        transformer = pageTransformer;
        applyTransformer();
    }

    /** Keeps the current page and its neighbours instantiated, destroying the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        // A count changed without notifyDataSetChanged goes unnoticed here, while the support
        // class throws IllegalStateException.
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.position < current - 1 || item.position > current + 1 || item.position >= count) {
                adapter.destroyItem(this, item.position, item.object);
                it.remove();
            }
        }
        for (int p = Math.max(0, current - 1); p <= Math.min(count - 1, current + 1); p++) {
            if (itemAt(p) == null) {
                items.add(new Item(adapter.instantiateItem(this, p), p));
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
    }

    private void dataSetChanged() {
        adapter.startUpdate(this);
        for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
            Item item = it.next();
            int position = adapter.getItemPosition(item.object);
            if (position == PagerAdapter.POSITION_NONE) {
                adapter.destroyItem(this, item.position, item.object);
                it.remove();
            } else if (position != PagerAdapter.POSITION_UNCHANGED) {
                // The current index stays put when its page moves, while the support class moves
                // the current item along with the page that was current.
                item.position = position;
            }
        }
        adapter.finishUpdate(this);
        current = Math.max(0, Math.min(current, adapter.getCount() - 1));
        populate();
        scrollToCurrent();
    }

    private Item itemAt(int position) {
        for (Item item : items) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private Item itemFor(View child) {
        for (Item item : items) {
            if (adapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void scrollToCurrent() {
        scrollTo(current * pageWidth(), 0);
    }

    private void applyTransformer() {
        int width = pageWidth();
        if (transformer == null || width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (itemFor(child) != null) {
                transformer.transformPage(child, (float) (child.getLeft() - getPaddingLeft() - getScrollX()) / width);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Item item = itemFor(child);
            if (item == null || child.getVisibility() == GONE) {
                continue;
            }
            int left = getPaddingLeft() + item.position * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
        if (!dragging) {
            scrollToCurrent();
        }
        applyTransformer();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyTransformer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(ev);
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            velocity.recycle();
            velocity = null;
            dragging = false;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                if (dragging) {
                    // Drags stop at the first and last pages without the edge glow the support
                    // class draws there.
                    int max = (adapter.getCount() - 1) * pageWidth();
                    int x = Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX())));
                    scrollTo(x, 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && pageWidth() > 0) {
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    float offset = (float) getScrollX() / pageWidth();
                    int target;
                    // Only speed decides a fling here: at offset 2.3, a fast leftward swipe
                    // (negative vx) gives floor 2 plus 1, page 3. The support class also needs a
                    // minimum drag distance, and without a fling it rounds at 0.4 or 0.6 of a page
                    // rather than 0.5.
                    if (Math.abs(vx) > minFlingVelocity) {
                        target = vx > 0 ? (int) Math.floor(offset) : (int) Math.floor(offset) + 1;
                    } else {
                        target = Math.round(offset);
                    }
                    dragging = false;
                    setCurrentItem(target, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                scrollToCurrent();
                return true;
            default:
                return true;
        }
    }

    private void startDragIfMoved(MotionEvent ev) {
        if (!dragging) {
            float dx = Math.abs(ev.getX() - downX);
            // The support class wants sideways motion greater than twice the vertical motion, not
            // just greater than it.
            if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                dragging = true;
                lastX = ev.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }
}
