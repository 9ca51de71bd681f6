/*
 * Shows a grid of store items for one type id, fetching pages from a server endpoint through Ion
 * and adding them to a list that the adapter displays. onCreateView builds a three-column grid,
 * registers this fragment as the adapter's endless-scroll listener and starts a reload. onLoadMore
 * then asks for older pages as the user scrolls. Each request sends the page size, the type when
 * it is positive, and the id and date rank of the first or last held item as a cursor. The
 * isLoading and finishLoading flags gate onLoadMore, so it starts no page while a request is
 * pending or after the server reports the end.
 */
package tv.bellalia.gallezo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.FutureBuilder;
import com.koushikdutta.ion.builder.UrlEncodedBuilder;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.StoreItem;
import tv.bellalia.model.StoreItemAdapter;

public class ActivityComicStoreFragment extends Fragment implements StoreItemAdapter.EndlessScrollListener {
    public static final String ARG_TYPEID = "ARG_TYPEID";

    /**
     * Read from the arguments in onCreate. Zero or less sends no type filter.
     */
    private int mTypeId;
    public final static String TAG = "ComicStoreFragment";

    RecyclerView storeListRecyclerView;
    StoreItemAdapter storeItemAdapter;
    /**
     * Created once in onCreate and handed to the adapter, so items the callback inserts appear
     * after notifyDataSetChanged.
     */
    ArrayList<StoreItem> storeItems;

    /**
     * Set when a request starts and cleared in its callback on success or error, so onLoadMore
     * skips while a request is pending.
     */
    boolean isLoading = false;

    int postsPerPage = 20;
    int numberOfColumns = 3;

    /**
     * Puts the type id in the argument bundle that onCreate reads back, which the framework keeps
     * when it recreates the fragment.
     */
    public static ActivityComicStoreFragment newInstance(int typeId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPEID, typeId);
        ActivityComicStoreFragment fragment = new ActivityComicStoreFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTypeId = getArguments().getInt(ARG_TYPEID);

        storeItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: "+mTypeId);

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_comic_store_fragment, container, false);

        TextView textView = (TextView) view.findViewById(R.id.page_title);
        textView.setText("Fragment #" + mTypeId);

        storeListRecyclerView = (RecyclerView) view.findViewById(R.id.store_list);

        // Set up an adapter with our Store Items
        storeItemAdapter = new StoreItemAdapter(storeItems, this);
        storeListRecyclerView.setAdapter(storeItemAdapter);

        // Set up the grid layout manager and the endless scroll listener
        GridLayoutManager manager = new GridLayoutManager(this.getActivity(), numberOfColumns);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        storeListRecyclerView.setLayoutManager(manager);
        storeListRecyclerView.setHasFixedSize(false);
        storeItemAdapter.setEndlessScrollListener(this);

        // Every tab loads when its view is created; later pages load when onLoadMore fires.
        loadStoreItemsFromServer(true);
        return view;
    }

    /**
     * Only changed when a response carries finishLoading. Once it is true, onLoadMore requests no
     * more pages, but reloads still run.
     */
    boolean finishLoading = false;

    /**
     * With reload true it asks for items newer than the first held item, or the latest page when
     * the list is empty. With reload false it asks for items older than the last held item.
     * Results arrive later, in the callback.
     */
    public void loadStoreItemsFromServer(final boolean reload) {
        isLoading = true;

        Log.d(TAG, "loadStoreItemsFromServer");
        try
        {
            // If the host is not an ActivityComicStore, the cast throws, the exception is printed,
            // and the request goes on without the loading indicator.
            ActivityComicStore activity = (ActivityComicStore) getActivity();
            if (activity !=null && !activity.isFinishing())
                activity.showLoading();
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        FutureBuilder builder = Ion.with(getActivity()).load(UtilsBellaLia.serverUrl(getActivity(), "https://10.1.1.8:7979/api/store/latest"))
                .setBodyParameter("size", ""+postsPerPage);

        // Example: type id 3 sends size=20 and type=3, while type 0 sends only size=20.
        if (mTypeId>0) ((UrlEncodedBuilder) builder).setBodyParameter("type", ""+mTypeId);

        // Paging: older items below the last one loaded
        if (!reload && storeItems!=null && storeItems.size()>0) {
            ((UrlEncodedBuilder) builder).setBodyParameter("bottomId", ""+storeItems.get(storeItems.size()-1).id);
            ((UrlEncodedBuilder) builder).setBodyParameter("bottomDateRank", ""+storeItems.get(storeItems.size()-1).dateRank.getTime());
        }

        // Reload: newer items above the first one loaded
        if (reload && storeItems!=null && storeItems.size()>0) {
            ((UrlEncodedBuilder) builder).setBodyParameter("topId", ""+storeItems.get(0).id);
            ((UrlEncodedBuilder) builder).setBodyParameter("topDateRank", ""+storeItems.get(0).dateRank.getTime());
        }

        builder.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                if (e == null) {

                    JsonArray storeItemsJson = result.get("store_items").getAsJsonArray();
                    Log.d(TAG, "Server: got "+storeItemsJson.size() +" store_items");

                    // When the key is absent, the previous value stays.
                    if (result.has("finishLoading")) finishLoading = result.get("finishLoading").getAsBoolean();
                    Log.d(TAG, "Server: finishLoading " + finishLoading);

                    String rootUrl = result.get("root_url").getAsString();

                    // Insertion index for a reload. Three new items land at positions 0, 1 and 2,
                    // in server order, above the old first item.
                    int top = 0;
                    for (int i = 0; i < storeItemsJson.size(); i++) {
                        StoreItem item = StoreItem.createFromJsonObject(storeItemsJson.get(i).getAsJsonObject());
                        // Every item from this response gets the same root_url from the response
                        // body.
                        item.root_url = rootUrl;

                        // Skips items already in the list, as decided by StoreItem's equals, so
                        // overlapping pages add no duplicates; newer items of a reload go on top,
                        // in the server's order, older ones of a page at the end.
                        if (!storeItems.contains(item)) {
                            if (reload)
                                storeItems.add(top++, item);
                            else
                                storeItems.add(item);
                        }

                    }

                } else {
                    e.printStackTrace();
                    Log.d(TAG, "Error: "+e.getMessage());
                }

                // Runs after both success and error, so the grid refreshes and the flag and
                // loading indicator are reset even when the request fails.
                storeItemAdapter.notifyDataSetChanged();
                isLoading = false;
                try {
                    ActivityComicStore activity = (ActivityComicStore) getActivity();
                    if (activity != null && !activity.isFinishing())
                        activity.hideLoading();
                } catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        });


    }

    @Override
    public boolean onLoadMore(int page) {

        // Returns true when a request was started, and false when the server has reported the end
        // or a request is pending. The page number is unused because the cursor comes from the
        // list itself.
        if (!finishLoading && !isLoading)
        {
            loadStoreItemsFromServer(false);
            return true;
        }

        return false;
    }
}
