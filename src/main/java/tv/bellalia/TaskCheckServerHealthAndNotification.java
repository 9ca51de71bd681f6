/*
 * Checks a server health endpoint on a background thread and turns the JSON it returns into system
 * notifications. doInBackground fetches and parses the reply, then passes each non-"0" field to a
 * check method. Each check method compares the value with a SharedPreferences key so that a value
 * raises at most one notification. newNotify builds the notification and its tap target, and
 * trackEvent records an analytics event for it. onPostExecute publishes whether the server
 * answered with a usable reply.
 */
package tv.bellalia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TaskCheckServerHealthAndNotification extends AsyncTask<Void, Void, Boolean> {

	public final static String TAG = "TaskCheckServerHealth";

	/**
	 * Read on the worker thread for preferences and notifications, and on the UI thread in
	 * onPostExecute.
	 */
	Context context;

	public TaskCheckServerHealthAndNotification(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// Make REST request to our server
		HttpClient httpClient = new DefaultHttpClient();
		// Any status other than 200 skips the body and ends with false.
		HttpGet httpGet = new HttpGet(UtilsBellaLia.serverUrl(context, "https://api.videoshare.example/health"));
		httpGet.setHeader("timestop", "true");
		try {
			HttpResponse response = httpClient.execute(httpGet);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				StringBuilder builder = new StringBuilder(); // returned data
																// from server
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = null;
				// Lines are joined without separators, which leaves JSON parsing unaffected.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				inputStream.close();
				String result = builder.toString();
				// A body without the text "newshare" is never parsed, yet it still yields true
				// with no notifications.
				if (result.contains("newshare")) {
					// extract json data
					JSONTokener jt = new JSONTokener(result);
					JSONObject jo = (JSONObject) jt.nextValue();
					String newshare;
					String updateversion;
					String slideshowapp;
					// getString throws JSONException when a key is absent, so a reply without
					// "version" or "slideshow" stops the later checks and makes the task return
					// false.
					if (jo.getString("newshare") != null
							&& !jo.getString("newshare").equals("0")) {
						newshare = jo.getString("newshare");

						checkNotifyNewShare(newshare);
					}
					if (jo.getString("version") != null
							&& !jo.getString("version").equals("0")) {
						updateversion = jo.getString("version");

						checkNotifyNewVersion(updateversion);
					}
					if (jo.getString("slideshow") != null
							&& !jo.getString("slideshow").equals("0")) {
						slideshowapp = jo.getString("slideshow");

						checkNotifySlideshowApp(slideshowapp);
					}
				}
				// True means the server replied 200 and any JSON was handled, whether or not a
				// notification was shown.
				return true;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread, so the shared health flag is written there and not from the
		// worker thread.
		if (context instanceof ActivityIAPBase) {
			((ActivityIAPBase)context).Global().serverHealthy = result;
		}
		if (result) {
			Log.i(TAG, "server is ok");
		} else { // no connection to server or bad response from server
			Log.e(TAG, "server is down");

		}
	}

	public void checkNotifyNewShare(String newShare) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String newSharePref = appPreferences.getString("newshare", null);

		// The stored value starts as null, so the first non-"0" value always notifies; repeating
		// the same value afterwards stays silent.
		if (!newShare.equals(newSharePref)) {
			newNotify(context, "BellaLia Featured video", newShare);
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putString("newshare", newShare);
			editor.apply();
		}
	}

	public void checkNotifyNewVersion(String newVersion) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String newVersionPref = appPreferences.getString("newupdate", null);
		String currentVersionPref = appPreferences.getString("version-name",
				null);

		// Skips both a version that was already announced and one equal to the stored
		// "version-name", so the running version is never offered as an update.
		if ((!newVersion.equals(newVersionPref))
				&& (!newVersion.equals(currentVersionPref))) {
			
			newNotify(context, "BellaLia Update available",
					"With new features and/or bug fixes");
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putString("newupdate", newVersion);
			editor.apply();
		}

	}
	
	public void checkNotifySlideshowApp(String newVersion) {
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		String newVersionPref = appPreferences.getString("newslideshow", null);

		// Acts only while "newslideshow" is unset, so this happens at most once per install. The
		// key is written even when the app is already installed, so later values never notify.
		if (newVersionPref == null) {
			if (!UtilsBellaLia.isAppInstalled("tv.bellalia.slideshow", context))
				newNotify(context, "New BellaLia Slideshow app",
					"Simply create beautiful photo slideshow");
			else
				Log.i(TAG, "slideshow app installed");
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putString("newslideshow", newVersion);
			editor.apply();
		}

	}

	public static void newNotify(Context context, String title, String message) {
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.logo_notification_large);
		
		NotificationManager mNotifyMgr;
		NotificationCompat.Builder mBuilder;
		PendingIntent contentIntent;
		Intent notificationIntent;
		boolean notifyUpdate = false;
		boolean notifySlideshow = false;
		// The title prefix picks the tap target and the notification id. The two store links must
		// match the titles passed by checkNotifyNewVersion and checkNotifySlideshowApp.
		if (title.startsWith("BellaLia Update available")) {
			notificationIntent = new Intent("android.intent.action.VIEW", Uri
					.parse("market://details?id=tv.bellalia"));
			notifyUpdate = true;
			trackEvent(context, "notification", "notification-update", null);
		}
		else if (title.startsWith("New BellaLia Slideshow app")) {
			notificationIntent = new Intent("android.intent.action.VIEW", Uri
					.parse("market://details?id=tv.bellalia.slideshow"));
			notifySlideshow = true;
			trackEvent(context, "notification", "notification-slideshow", null);
		}
		else {
			notificationIntent = new Intent(context, ActivityCommunity.class);
			notificationIntent.putExtra("notify", true);
			// an optional "||videoId" suffix carries the video to open
			if (message.contains("||")) {
				int start = message.indexOf("||") + 2;
				String videoId = message.substring(start);
				notificationIntent.putExtra("notifyvideoid", videoId);
				message = message.replace("||" + videoId, "");
			}
			trackEvent(context, "notification", "notification-newshare", null);
		}
		

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent, so the new extras, such as
		// notifyvideoid, reach the activity instead of stale ones.
		contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mNotifyMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setContentTitle(title).setContentText(message)
				.setSmallIcon(R.drawable.logo_notification).setLargeIcon(icon)
				.setContentIntent(contentIntent).setAutoCancel(true);

		// Zero max and progress with indeterminate false shows no progress bar.
		mBuilder.setProgress(0, 0, false);

		// define sound URI, the sound to be played when there's a notification
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(soundUri);

		// Each kind has its own fixed id, so a new share replaces the previous share notification
		// but leaves an update or slideshow notice in place.
		if (notifyUpdate) {
			mNotifyMgr.notify(98765432, mBuilder.build());
		}
		else if (notifySlideshow) {
			mNotifyMgr.notify(9872342, mBuilder.build());
		}
		else
			mNotifyMgr.notify(987654321, mBuilder.build());
	}
	
	public static void trackEvent(Context context, String category, String action, String label) {
		 
		String deviceID = Settings.Secure.getString(context.getContentResolver(), 
	             Settings.Secure.ANDROID_ID);
		if (deviceID != null && Global.testingDeviceID != null && Global.testingDeviceID.contains(deviceID)) {
			
		}
		try {
		// Events are sent only when the given context is a Global. Otherwise the call does
		// nothing.
		if (context instanceof Global) {
			Tracker autoTracker = ((Global)context).getAutoTracker();
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label);
			autoTracker.send(builder.build());
			// Any of the three stopmotion flags also sends the same event to the BELLALIA tracker.
			if (((Global)context).isStopmotion() || ((Global)context).isStopmotionCN() || ((Global)context).isStopmotionEdu())
				((Global)context).getTracker(Global.TrackerName.TRACKER_BELLALIA).send(builder.build());
		}
		
			
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

}
