/*
 * Fetches a JSON list of community videos and opens the video player for a tapped row or for a
 * video id carried by the launching intent. The videos field is the one list read by the adapter,
 * the row click listener and the empty-state check; each load replaces it and then asks the
 * adapter to redraw. onCreate creates the adapter before handleNotification runs, and loadVideos,
 * which needs it, runs from onResume.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The community screen: the videos shared to the community, as the video-share service lists
 * them in the order of the "community_default" setting (newest or popular); a row plays its video.
 * With no video, or no answer, it shows its empty state. Opened from a notification with
 * "notifyvideoid", it plays that video.
 */
public class ActivityCommunity extends ActivityIAPBase {

	static final String TAG = "ActivityCommunity";

	/**
	 * Starts empty so the list shows no rows before the first response; each successful load
	 * replaces it with the response's array rather than adding to it.
	 */
	JsonArray videos = new JsonArray();
	CommunityListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community);
		adapter = new CommunityListAdapter();
		ListView list = (ListView) findViewById(R.id.community_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes straight into videos because the adapter's rows are
				// that array in the same order; each entry needs a string videoid.
				playVideo(videos.get(position).getAsJsonObject().get("videoid").getAsString());
			}
		});
		// Runs after the list is set up, so a launch intent carrying notifyvideoid opens the
		// player over this screen at once.
		handleNotification(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
		// the order may have been changed in the settings
		loadVideos();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent instead of the one that
		// created the activity.
		setIntent(intent);
		handleNotification(intent);
	}

	void handleNotification(Intent intent) {
		boolean notify = intent.getBooleanExtra("notify", false);
		String videoId = intent.getStringExtra("notifyvideoid");
		if (notify) {
			Log.i(TAG, "opened from a notification, video " + videoId);
			trackEvent("community", "community-notify", videoId, 1);
		}
		// The two extras act separately: notify only logs and records an analytics event, while
		// any non-null notifyvideoid plays the video even when notify is false.
		if (videoId != null) {
			playVideo(videoId);
		}
	}

	void playVideo(String videoId) {
		Intent video = new Intent(this, ActivityYoutubeVideo.class);
		video.putExtra("youtube-video-id", videoId);
		startActivity(video);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	/** Asks the video-share service for the list; a failed request keeps what is shown. */
	void loadVideos() {
		// With no stored setting the order is newest.
		String order = PreferenceManager.getDefaultSharedPreferences(this).getString("community_default", "newest");
		// Shown before the request and hidden only in the callback, so it stays up until the
		// request completes or fails.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		Ion.with(this).load(UtilsBellaLia.serverUrl(this, "https://api.videoshare.example/videos?order=" + order)).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							videos = result.getAsJsonArray("videos");
						} else {
							Log.w(TAG, "community videos: " + e.getMessage());
						}
						// These steps run on both outcomes; after a failure the old array stays,
						// so a first failed load leaves 0 videos and shows the empty view.
						adapter.notifyDataSetChanged();
						findViewById(R.id.loading).setVisibility(View.GONE);
						findViewById(R.id.community_empty).setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
					}
				});
	}

	class CommunityListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_list_community, parent, false);
			}
			// Each entry needs string title, channeltitle and thumbnail fields; all three are set
			// on every bind, so a recycled row never keeps another row's text or image request.
			JsonObject video = videos.get(position).getAsJsonObject();
			((TextView) convertView.findViewById(R.id.video_title)).setText(video.get("title").getAsString());
			((TextView) convertView.findViewById(R.id.video_channel)).setText(video.get("channeltitle").getAsString());
			imageLoader.displayImage(video.get("thumbnail").getAsString(), (ImageView) convertView.findViewById(R.id.video_thumbnail), imageloaderOptions);
			return convertView;
		}
	}
}
