/*
 * Shows thumbnail URLs passed in the launching intent as a selectable grid, and passes the chosen
 * items on to the main editing screen. Three intent lists are read as parallel by index: small
 * thumbnails, standard-size images and video URLs. Taps flip a per-item flag and keep numSelected
 * in step with them. The next button then copies the standard-size and video URLs at the flagged
 * indices into a new intent.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.bellalia.view.ToastCustomed;

public class ActivitySocialImages extends ActivityIAPBase {
	public static final String TAG = "ActivitySocialImages";

	public GridView gridview;
	public ImageGridAdapter adapterGrid;

	/**
	 * Same index means the same item in all three lists; a null entry in videoUrls marks an item
	 * with no video.
	 */
	ArrayList<String> imageUrls;
	ArrayList<String> imageUrlsStandard;
	ArrayList<String> videoUrls;

	/**
	 * One flag per thumbnail, sized from imageUrls in onCreate; the adapter reads it to redraw
	 * masks on recycled cells.
	 */
	boolean[] imageSelecteds = null;

	/**
	 * Count of true entries in imageSelecteds, raised or lowered on each toggle.
	 */
	public int numSelected = 0;

	private TextView select_frame_hint;

	static class GridViewHolder {
		ImageView imageView;
		View mask;
		View video_mask;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onBackClick(View v) {
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// The activity finishes first, then the slide-right transition is applied to its exit.
		finish();

		overridePendingTransition(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_social_images);

		select_frame_hint = (TextView) findViewById(R.id.select_frame_hint);

		UtilsBellaLia.applicationInit(this);

		{
			imageUrls = getIntent().getStringArrayListExtra(
					"social-image-urls-small");
		}
		{
			imageUrlsStandard = getIntent().getStringArrayListExtra(
					"social-image-urls-big");
		}
		{
			videoUrls = getIntent().getStringArrayListExtra("social-video-urls");
		}

		imageSelecteds = new boolean[imageUrls.size()];

		gridview = (GridView) findViewById(R.id.gridview);
		adapterGrid = new ImageGridAdapter();
		gridview.setAdapter(adapterGrid);
		gridview.setOnItemClickListener(new OnItemClickListener() {

			boolean touched;

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				if (imageSelecteds != null) {
					// The clicked cell's mask is updated directly, without rebinding the grid, and
					// the counter follows the new flag value.
					imageSelecteds[position] = !imageSelecteds[position];

					if (imageSelecteds[position]) {
						((RelativeLayout) v)
								.findViewById(R.id.selected_mask).setVisibility(
										View.VISIBLE);
						numSelected++;
					} else {
						((RelativeLayout) v)
								.findViewById(R.id.selected_mask).setVisibility(
										View.GONE);
						numSelected--;
					}
					
					
					// With 3 selected the hint reads the select_photos string followed by " - 3";
					// at zero the count is dropped.
					if (numSelected > 0) {
						select_frame_hint.setText(ActivitySocialImages.this.getString(R.string.select_photos) + " - " + numSelected);
					} else {
						select_frame_hint.setText(ActivitySocialImages.this.getString(R.string.select_photos));
					}
					
				}
			}
		});

	}

	public class ImageGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A missing small-URL list gives an empty grid.
			return (imageUrls == null) ? 0 : imageUrls.size();
		}

		@Override
		public Object getItem(int item) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup vg) {
			// Holder pattern: a new cell is inflated once with its child views cached in its tag;
			// a recycled cell reuses them.
			GridViewHolder holder;
			if (view == null) {
				holder = new GridViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.item_grid_socialimage, vg, false);

				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.mask = view.findViewById(R.id.selected_mask);
				holder.video_mask = view.findViewById(R.id.video_mask);
				view.setTag(holder);
			} else {
				holder = (GridViewHolder) view.getTag();
			}

			imageLoader.displayImage(imageUrls.get(pos), holder.imageView,
					imageloaderOptions);

			// Both branches set visibility because a recycled cell may still show the mask from
			// the position it held before.
			if (imageSelecteds != null) {
				if (imageSelecteds[pos]) {
					holder.mask.setVisibility(View.VISIBLE);
				} else {
					holder.mask.setVisibility(View.GONE);
				}
			}

			// The video badge appears only for items with a non-null video URL.
			if (videoUrls.get(pos) != null) {
				holder.video_mask.setVisibility(View.VISIBLE);
			} else {
				holder.video_mask.setVisibility(View.GONE);
			}
			return view;
		}
	}

	public void onNextClick(View v) {
		// With nothing selected only a toast is shown and the screen stays open.
		if (numSelected <= 0) {
			Toast toast = ToastCustomed.makeText(ActivitySocialImages.this,
					"Please select at least one photo", Toast.LENGTH_SHORT);
			toast.show();
			;
		} else {
			ArrayList<String> imageUrlsSelected = new ArrayList<String>();
			ArrayList<String> videoUrlsSelected = new ArrayList<String>();

			// Indices run over the standard-size list, and the flags and video URLs are read at
			// the same index. Video entries are copied even when null, so both output lists stay
			// aligned.
			for (int i = 0; i < imageUrlsStandard.size(); i++) {
				if (imageSelecteds[i]) {
					imageUrlsSelected.add(imageUrlsStandard.get(i));
					videoUrlsSelected.add(videoUrls.get(i));
				}
			}
			
			// isBestBit() sends the selection to the slideshow screen instead of the main one.
			// Both receive it under the same two extra keys.
			Intent intent = new Intent(this, ActivityMain.class);
			if (Global().isBestBit())
			{
			    intent = new Intent(this, ActivityMainSlideshow.class);
			}
			
			intent.putStringArrayListExtra("social-image-urls", imageUrlsSelected);
			intent.putStringArrayListExtra("social-video-urls", videoUrlsSelected);
			startActivity(intent);
			overridePendingTransition(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit);
		}
	}
}
