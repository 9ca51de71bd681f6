package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * The community screen. There is no video feed to list, so it shows its empty state. Opened from
 * a notification with "notifyvideoid", it plays that video.
 */
public class ActivityCommunity extends ActivityIAPBase {

	static final String TAG = "ActivityCommunity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community);
		findViewById(R.id.community_empty).setVisibility(View.VISIBLE);
		handleNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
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
		if (videoId != null) {
			Intent video = new Intent(this, ActivityYoutubeVideo.class);
			video.putExtra("youtube-video-id", videoId);
			startActivity(video);
			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		}
	}
}
