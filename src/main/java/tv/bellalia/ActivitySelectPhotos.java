/*
 * Shows local photos and videos, loaded by the superclass, in a grid where the user builds a
 * selection by tapping tiles or by the today, yesterday and last-seven-days shortcuts. The chosen
 * paths are then sent to the next screen or back to the caller. `imageSelecteds` holds one flag
 * per index of `photos`, and `numSelected` counts the set flags. onFinishLoading resets both after
 * a load, and every selection path keeps them in step. In single-video mode a tap returns that one
 * path at once. The date boundaries used for labels and shortcuts are computed once in onCreate.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tv.bellalia.view.ToastCustomed;

public class ActivitySelectPhotos extends ActivityLoadLocalPhotosAbstract {

    public static final String TAG = "ActivitySelectPhotos";


    public GridView gridview;


    private TextView select_frame_hint;

    public ImageGridAdapter adapterGrid;


    /**
     * Null until onFinishLoading; taps leave the selection untouched while it is null.
     */
    boolean[] imageSelecteds = null;
    /**
     * Number of true entries in imageSelecteds.
     */
    public int numSelected = 0;

    private Calendar calendar;
    private Date today;
    private Date yesterday;
    private Date days7;

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The adapter refresh and hint reset are posted to the UI thread, while the flag array and
     * count are reset at once on the calling thread.
     */
    public void onFinishLoading() {

        ActivitySelectPhotos.this.runOnUiThread(new Runnable() {

            public void run() {
                adapterGrid.notifyDataSetChanged();
                select_frame_hint.setText(getString(R.string.select_photos));
            }
        });
        if (photos != null) imageSelecteds = new boolean[photos.size()];
        numSelected = 0;

    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_photos);

        select_frame_hint = (TextView) findViewById(R.id.select_frame_hint);
        // Single-video mode hides the shortcut bar and disables Next, since a tap finishes the
        // screen.
        if (pick_one_video_only) {
            findViewById(R.id.top_controls2).setVisibility(View.GONE);
            findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.next_button).setEnabled(false);
        }


        //DateLabel
        calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Today's midnight; photos dated after it are labelled and selected as today.
        today = calendar.getTime();

        calendar.add(Calendar.DATE, -1);
        // Yesterday's midnight, one day before today.
        yesterday = calendar.getTime();

        calendar.add(Calendar.DATE, -6);
        // Seven days before today's midnight (-1 then -6). If today starts Wednesday 00:00, this
        // is the previous Wednesday 00:00.
        days7 = calendar.getTime();


        gridview = (GridView) findViewById(R.id.gridview);
        adapterGrid = new ImageGridAdapter();
        gridview.setAdapter(adapterGrid);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Returns the tapped path under "INTENT_PICK_ONE_VIDEO" and finishes; the toggle
                // below still runs afterwards.
                if (pick_one_video_only) {
                    Intent i = new Intent();
                    i.putExtra("INTENT_PICK_ONE_VIDEO", photos.get(position).path);
                    setResult(RESULT_OK, i);
                    finish();
                    overridePendingTransition(0, R.anim.push_down_out);
                }

                if (imageSelecteds != null) {
                    // Only the tapped tile's mask changes here, without a full grid redraw.
                    imageSelecteds[position] = !imageSelecteds[position];

                    if (imageSelecteds[position]) {
                        ((RelativeLayout) v).findViewById(R.id.selected_mask).setVisibility(View.VISIBLE);

                        numSelected++;
                    } else {
                        ((RelativeLayout) v).findViewById(R.id.selected_mask).setVisibility(View.GONE);
                        numSelected--;
                    }
                    // For example, with three selected the hint reads the select_photos text
                    // followed by " - 3".
                    if (numSelected > 0)
                        select_frame_hint.setText(getString(R.string.select_photos) + " - " + numSelected);
                    else {
                        select_frame_hint.setText(getString(R.string.select_photos));
                    }
                }
            }
        });
    }

    public class ImageGridAdapter extends BaseAdapter {

        public int getCount() {
            return photos == null ? 0 : photos.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            GridViewHolder holder;
            if (convertView == null) {

                holder = new GridViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.item_grid_localimage, parent, false);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.selected_mask = convertView.findViewById(R.id.selected_mask);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.video_mask = convertView.findViewById(R.id.video_mask);

                convertView.setTag(holder);

            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            // Shared field, overwritten on each bind.
            photo = photos.get(position);

            // Loads the thumbnail by building a file URI from the stored path.
            imageLoader.displayImage(
                    "file://" + photo.path,
                    holder.imageView, imageloaderOptions);

            // Masks are updated only once the flag array exists.
            if (imageSelecteds != null) {
                if (imageSelecteds[position]) {
                    holder.selected_mask.setVisibility(View.VISIBLE);
                } else holder.selected_mask.setVisibility(View.GONE);
            }

            // A case-sensitive ".mp4" suffix marks the tile as a video.
            if (photo.path.endsWith(".mp4"))
                holder.video_mask.setVisibility(View.VISIBLE);
            else holder.video_mask.setVisibility(View.GONE);

            // Photos after today's midnight are labelled today, and those after yesterday's
            // midnight are labelled yesterday. Older ones show the formatted date, or nothing when
            // the time is 0.
            if (photo.date.after(today)){
                holder.text.setText("today");
            } else if (photo.date.after(yesterday)){
                holder.text.setText("yesterday");
            } else {
                if(photo.date.getTime()!=0)
                    holder.text.setText(UtilsBellaLia.dateformatSimple.format(photo.date));
                else holder.text.setText("");

            }

            return convertView;
        }

        ActivityLoadLocalPhotosAbstract.LocalPhoto photo;

    }



    /**
     * Replaces the whole selection with photos dated after today's midnight. It relies on
     * imageSelecteds existing whenever photos is non-empty.
     */
    public void onTodayClick(View view) {

        if (photos == null || photos.size() == 0)
            return;

        trackEvent("gallery", "gallery-today", null, 1L);
        numSelected = 0;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).date.after(today)) {
                imageSelecteds[i] = true;
                numSelected++;
            } else imageSelecteds[i] = false;
        }

        ToastCustomed.makeText(this, numSelected + " photos are selected", Toast.LENGTH_SHORT).show();
        adapterGrid.notifyDataSetChanged();
    }

    public void onYesterdayClick(View view) {

        if (photos == null || photos.size() == 0)
            return;

        trackEvent("gallery", "gallery-yesterday", null, 1L);
        numSelected = 0;
        for (int i = 0; i < photos.size(); i++) {
            // Selects only photos strictly between yesterday's and today's midnights.
            if (photos.get(i).date.after(yesterday) && photos.get(i).date.before(today)) {
                imageSelecteds[i] = true;
                numSelected++;
            } else imageSelecteds[i] = false;
        }

        ToastCustomed.makeText(this, numSelected + " photos are selected", Toast.LENGTH_SHORT).show();
        adapterGrid.notifyDataSetChanged();
    }

    public void on7DaysClick(View view) {

        if (photos == null || photos.size() == 0)
            return;
        trackEvent("gallery", "gallery-7Days", null, 1L);
        numSelected = 0;
        // Selects everything after days7, including today's and yesterday's photos.
        for (int i = 0; i < photos.size(); i++)
            if (photos.get(i).date.after(days7)) {
                imageSelecteds[i] = true;
                numSelected++;
            } else imageSelecteds[i] = false;

        ToastCustomed.makeText(this, numSelected + " photos are selected", Toast.LENGTH_SHORT).show();
        adapterGrid.notifyDataSetChanged();
    }


    /**
     * Without the add-photos marker this opens the folder screen and closes. With it, the marker
     * is passed on and FLAG_ACTIVITY_FORWARD_RESULT sends the folder screen's result to this
     * activity's caller.
     */
    public void onPickFolderClick(View view) {
        trackEvent("gallery", "gallery-select-folder", null, 1L);
        Intent intent = new Intent(ActivitySelectPhotos.this, ActivitySelectFolder.class);

        if (getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null) {

            startActivity(intent);
            finish();
        } else {
            intent.putExtra("MARK_INTENT_ADD_PHOTOS", "MARK_INTENT_ADD_PHOTOS");
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

        }

    }


    public void onNextClick(View view) {

        if (numSelected <= 0)
            ToastCustomed.makeText(this, "Please select at least one photo", Toast.LENGTH_SHORT).show();
        else {
            ArrayList<String> uris = new ArrayList<String>();
            // Paths are collected from the last index to the first, so the list is in reverse grid
            // order.
            for (int i = photos.size() - 1; i >= 0; i--)
                if (imageSelecteds[i])
                    uris.add(photos.get(i).path);

            Intent intent = new Intent(ActivitySelectPhotos.this, ActivityMain.class);

            // The target screen is the slideshow activity when Global().isBestBit() is true,
            // otherwise ActivityMain.
            if(Global().isBestBit()){
                intent = new Intent(ActivitySelectPhotos.this, ActivityMainSlideshow.class);

            }

            intent.putStringArrayListExtra("social-image", uris);

            // Without the marker the next screen is started and this one stays open. With it, the
            // intent becomes this activity's result and the screen closes.
            if (getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null) {

                startActivity(intent);
            } else {
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            }
        }
    }


    /**
     * Caches one tile's views in its tag for reuse by getView.
     */
    static class GridViewHolder {

        ImageView imageView;
        View selected_mask;
        TextView text;
        View video_mask;
    }

}
