/*
 * Builds and posts system notifications from push fields and records each one as an analytics
 * event. newNotify checks its four action fields independently. It posts an update prompt when
 * versionCode differs from the stored version name, an install prompt for a package not yet
 * installed, a video link into ActivityCommunity when the YouTube app is present, and a browser
 * link. A plain notification that opens ActivityCreateProject is posted only when all four are
 * null. Each block follows the same steps: intent, PendingIntent, NotificationCompat builder,
 * notify under a fixed id, then trackEvent.
 */
package tv.bellalia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tv.bellalia.ActivityCommunity;
import tv.bellalia.ActivityCreateProject;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;

public class BellaLiaParseReceiver extends BroadcastReceiver {
    private static final String TAG = "BellaLiaParseReceiver";

    public BellaLiaParseReceiver() {
    }
    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts delivered here are ignored; notifications are posted only through the static
        // newNotify.
        return;
    }

    /**
     * Handle push Intent
     *
     * @param context
     * @param notificationTitle   push title
     * @param notificationText    push text
     * @param videoId             youtube videoId to play on trigger
     * @param versionCode         app versionCode to trigger update dialog on trigger
     * @param packageName         package name of app that users should be triggered to download
     */
    @SuppressWarnings("deprecation")
    public static void newNotify(Context context,
                                 String notificationTitle,
                                 String notificationText,
                                 String videoId,
                                 String versionCode,
                                 String packageName,
                                 String link
                                      ){

        // Decoded once and reused as the large icon of every notification this call posts.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_notification_large);
        //create Update dialog -----------------------------------------------------------------------------------------
        if( versionCode != null){
            //Check if we have newer version for update
            String curVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("version-name" , null );
            // Plain string comparison against the stored version-name preference. A stored 1.2
            // with a pushed 1.3 posts the prompt, while a pushed 1.2 posts nothing. A missing
            // preference (null) always counts as different.
            if(!versionCode.equals(curVersion)){

                Intent contentIntent = new Intent(Intent.ACTION_VIEW);
                // Points at this app's own store page, not at packageName.
                contentIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));

                contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent
                // and creates a new one, so the tap carries this intent's current data.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Each notification kind uses a fixed id, so a new notification of the same kind
                // replaces the one still showing.
                int notificationId = 98765432;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                android.support.v4.app.NotificationCompat.Builder nBuilder = new android.support.v4.app.NotificationCompat.Builder(context);

                nBuilder.setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

                // A max of zero and progress of zero with indeterminate false shows no progress
                // bar.
                nBuilder.setProgress(0, 0, false);

                Notification n = nBuilder.build();

                notificationManager.notify(notificationId, n);

                trackEvent(context, "notification", "notification-update", null );
            }
        }
        //Create install dialog -----------------------------------------------------------------------------------------
        if( packageName != null ){


            // These two flags are set whenever the package name matches, even when the install
            // notification below is not posted.
            if( packageName.equals("com.animatives.bestbit")) UtilsBellaLia.setPreference(context, "BESTBIT_APP_READY", true);
            if( packageName.equals("com.gallezo")) UtilsBellaLia.setPreference(context, "COMIC_APP_READY", true);

            //check if we should receive notification
            if( UtilsBellaLia.getPreferenceReceiveNotifiactions(context) &&
                !UtilsBellaLia.isAppInstalled( packageName, context )) {

                //we have notification & user has not yet installed app

                Intent contentIntent = new Intent(Intent.ACTION_VIEW);
                // Reached only when the notification preference is on and the pushed package is
                // not installed; the notification opens that package's store page.
                contentIntent.setData(Uri.parse("market://details?id=" + packageName));

                contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                int notificationId = 9872342;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                android.support.v4.app.NotificationCompat.Builder nBuilder = new android.support.v4.app.NotificationCompat.Builder(context);

                nBuilder.setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setSmallIcon(R.drawable.logo_notification)
                        .setLargeIcon(icon)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

                nBuilder.setProgress(0, 0, false);

                Notification n = nBuilder.build();

                notificationManager.notify(notificationId, n);

                // The action becomes notification- plus the package name, so each promoted package
                // is counted separately.
                trackEvent(context, "notification", "notification-" + packageName, null );
            }
        }
        //Create link to youtube app dialog -----------------------------------------------------------------------------------------
        if( videoId != null && UtilsBellaLia.isAppInstalled("com.google.android.youtube", context)){

            // Skipped entirely unless the YouTube app is installed. The tap opens
            // ActivityCommunity with notify set to true and the video id in the notifyvideoid
            // extra.
            Intent contentIntent = new Intent(context, ActivityCommunity.class);
            contentIntent.setPackage(context.getPackageName());
            contentIntent.setClass(context,  ActivityCommunity.class);
            contentIntent.putExtra("notify", true);

            contentIntent.putExtra("notifyvideoid", videoId);


            // Adding flag 0 leaves the intent's flags as they are.
            contentIntent.addFlags(0);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, contentIntent,
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

            int notificationId = 987654321;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            android.support.v4.app.NotificationCompat.Builder nBuilder = new android.support.v4.app.NotificationCompat.Builder(context);

            nBuilder.setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setLargeIcon(icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);

            nBuilder.setProgress(0, 0, false);

            Notification n = nBuilder.build();

            notificationManager.notify(notificationId, n);

            trackEvent(context, "notification", "notification-newshare", null );
        }


        //Create link to browser dialog -----------------------------------------------------------------------------------------
        if( link != null){

            Intent contentIntent = new Intent(Intent.ACTION_VIEW);
            // The link string is parsed as-is into the VIEW intent's data, so whichever installed
            // app handles that URI opens it.
            contentIntent.setData(Uri.parse(link));

            contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Shares its id with the plain notification. Both cannot be posted in one call,
            // because the plain one needs link to be null, but a later call posting either
            // replaces the other.
            int notificationId = 987654312;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            android.support.v4.app.NotificationCompat.Builder nBuilder = new android.support.v4.app.NotificationCompat.Builder(context);

            nBuilder.setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setLargeIcon(icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);

            nBuilder.setProgress(0, 0, false);

            Notification n = nBuilder.build();

            notificationManager.notify(notificationId, n);

            trackEvent(context, "notification", "notification-link-" + packageName, null );
        }

//Create simple notification dialog -----------------------------------------------------------------------------------------
        if( videoId == null && versionCode == null && packageName == null && link == null){
            //Create intent that will start BellaLia app

            Intent contentIntent = new Intent(context, ActivityCreateProject.class);
            // Title and text are passed to ActivityCreateProject as extras, alongside notify set
            // to true.
            contentIntent.putExtra("notify", true);
            contentIntent.putExtra("notify_title", notificationTitle);
            contentIntent.putExtra("notify_text", notificationText);
            // setPackage limits the intent to components of this app.
            contentIntent.setPackage(context.getPackageName());
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            int notificationId = 987654312;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            android.support.v4.app.NotificationCompat.Builder nBuilder = new android.support.v4.app.NotificationCompat.Builder(context);

            nBuilder.setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.logo_notification)
                    .setLargeIcon(icon)
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);

            nBuilder.setProgress(0, 0, false);

            Notification n = nBuilder.build();

            notificationManager.notify(notificationId, n);

            trackEvent(context, "notification", "notification-dialog", null );
        }

    }


    /**
     * Sends a Google Analytics event through the auto tracker only when c is a Global instance;
     * any other context sends nothing. Every call in this file passes a null label.
     */
    public static void trackEvent(Context c, String category, String action, String label) {
        String android_id = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id != null) {
            if (Global.testingDeviceID != null && Global.testingDeviceID.contains(android_id)) {
            }
        }
        try {
            if (c instanceof Global) {

                Tracker mTracker = ((Global) c).getAutoTracker();

                HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                        .setCategory(category).setAction(action).setLabel(label);
                mTracker.send(event.build());

                // Stop-motion builds send the same event to the BellaLia tracker as well.
                if (((Global) c).isStopmotion() || ((Global) c).isStopmotionCN() || ((Global) c).isStopmotionEdu()) {
                    mTracker = ((Global) c).getTracker(Global.TrackerName.TRACKER_BELLALIA);
                    mTracker.send(event.build());
                }
            }
        } catch (Exception e) {
            // An exception from getting a tracker or sending is reported to Crashlytics and not
            // rethrown, so the notification code that called trackEvent carries on.
            Crashlytics.logException(e);
        }
    }
}
