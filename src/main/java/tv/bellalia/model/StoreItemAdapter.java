/*
 * Feeds a list of StoreItems into a RecyclerView grid: each cell shows the title prefixed by its
 * position, a photo count badge when there is more than one photo, and the first thumbnail loaded
 * by Picasso. Every image tap goes to the adapter's single onClick, which finds the bound item
 * through the view tag set in bind and hands it to the hosting ActivityComicStore. When the cell
 * two from the end is bound, the optional EndlessScrollListener is asked for more items.
 */
package tv.bellalia.model;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tv.bellalia.R;
import tv.bellalia.gallezo.ActivityComicStore;
import tv.bellalia.gallezo.ActivityComicStoreFragment;

public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.ViewHolder> implements View.OnClickListener {
    public static final String TAG = "StoreItemAdapter";
    /**
     * Held by reference and read on each bind, so changes to this list need a RecyclerView notify
     * call to show up.
     */
    public ArrayList<StoreItem> items;

    EndlessScrollListener endlessScrollListener;
    ActivityComicStoreFragment fragment;
    /**
     * With 20 items, onLoadMore fires when position 18 is bound.
     */
    static final int VISIBLE_THRESHOLD = 2;
    public StoreItemAdapter(ArrayList<StoreItem> items, ActivityComicStoreFragment fragment) {
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Any failure here, such as a host activity of another type or a tap before bind set the
        // tag, is caught and printed, so the tap does nothing.
        try {
            Log.i(TAG, "onClick");
            ((ActivityComicStore) fragment.getActivity()).showDownloadContainer(holder.storeItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView store_item_photo_count;
        public ImageView image1;
        public StoreItem storeItem = null;
        View item_view;
        public ViewHolder(View itemView) {
            super(itemView);
            item_view = itemView;
            title = (TextView) itemView.findViewById(R.id.store_item_title);
            store_item_photo_count = (TextView) itemView.findViewById(R.id.store_item_photo_count);
            image1 = (ImageView) itemView.findViewById(R.id.store_item_image1);
            // One listener serves every holder; the tag set in bind tells taps apart.
            image1.setOnClickListener(StoreItemAdapter.this);
        }
        public void bind(StoreItem item) {
            // Holders are recycled across positions, so the tag and item are refreshed on every
            // bind.
            image1.setTag(this);
            storeItem = item;
        }
    }
    @Override
    public StoreItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_comicstore, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StoreItemAdapter.ViewHolder holder, int position) {
        if (holder.item_view == null) return;
        if (position >= getItemCount()) return;
        StoreItem item = items.get(position);
        // The position is 0-based, so the first cell reads "0: " followed by the title.
        holder.title.setText(position + ": " + item.title);
        // A single photo hides the badge; only counts of two or more show it.
        if (item.getPhotosCount() > 1) {
            holder.store_item_photo_count.setVisibility(View.VISIBLE);
            holder.store_item_photo_count.setText(item.getPhotosCount()+"");
        } else  {
            holder.store_item_photo_count.setVisibility(View.GONE);
        }

        holder.image1.setVisibility(View.VISIBLE);
        // The thumbnail URL may be null when the item has no thumbnails.
        Picasso.with(fragment.getActivity()).load(item.getThumbnail(0)).into(holder.image1);
        holder.bind(items.get(position));
        // ask for more items when nearing the end of the list
        if ((position == getItemCount() - VISIBLE_THRESHOLD) && endlessScrollListener != null) {
            endlessScrollListener.onLoadMore(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return items==null ? 0 : items.size();
    }
    public interface EndlessScrollListener {
        boolean onLoadMore(int position);
    }

    public void setEndlessScrollListener(EndlessScrollListener listener) {
        this.endlessScrollListener = listener;
    }
}
