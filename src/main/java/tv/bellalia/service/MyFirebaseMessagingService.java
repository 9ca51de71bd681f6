/*
 * Receives Firebase Cloud Messaging messages and logs the sender, any notification body and every
 * data pair. It then turns the JSON held in the firebase_data data entry into one call to
 * BellaLiaParseReceiver.newNotify. Each of the six JSON keys is optional and becomes null when
 * absent, which newNotify reads as that action not being requested.
 */
package tv.bellalia.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        Map<String,String> data = remoteMessage.getData();
        if( data != null ){
            Log.d(TAG, "DATA:");

            for (Map.Entry<String, String> entry : data.entrySet())
            {
                Log.d(TAG, entry.getKey() + ": " + entry.getValue());
            }

            // Only this entry drives a notification; messages without it are logged and otherwise
            // ignored.
            String firebase_data = data.get("firebase_data");

            if( firebase_data != null ) {
                try {
                    JSONObject json = new JSONObject(firebase_data);
                    // Checking has before getString keeps a missing key as null instead of
                    // throwing JSONException.
                    String nt =         json.has("nt") ? json.getString("nt") : null;           // notification title
                    String nm =         json.has("nm") ? json.getString("nm") : null;           // notification message
                    String videoId =    json.has("vid") ? json.getString("vid") : null;         // youtube video screencast id
                    String version =    json.has("v") ? json.getString("v") : null;             // version number to trigger update dialog
                    String app =        json.has("p") ? json.getString("p") : null;             // package name of app to update/install
                    String link =       json.has("link") ? json.getString("link") : null;       // url to open when notification clicked


                    // For example, {"nt":"Hi","nm":"New clip","vid":"abc"} gives title, text and
                    // video id with the other three null, so only the video notification is
                    // posted, and only if YouTube is installed.
                    BellaLiaParseReceiver.newNotify(this, nt, nm, videoId, version, app, link);

                } catch (JSONException e) {
                    // Malformed JSON is printed and the message produces no notification.
                    e.printStackTrace();
                }
            }

        }
    }

}
