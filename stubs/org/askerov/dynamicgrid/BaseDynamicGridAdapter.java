// Stand-in for askerov DynamicGrid (org.askerov.dynamicgrid.BaseDynamicGridAdapter): a BaseAdapter over an ordered item list that DynamicGridView reorders by drag.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final List<Object> items = new ArrayList<Object>();
    final int columnCount;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids here are positions and change when items move. The library's adapter instead keeps a
        // stable id for each item and reports stable ids.
        return position;
    }

    /** The items in their current order (a copy). */
    public List<Object> getItems() {
        return new ArrayList<Object>(items);
    }

    public void set(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void add(List<?> moreItems) {
        items.addAll(moreItems);
        notifyDataSetChanged();
    }

    public void add(int position, Object item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    void reorder(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
