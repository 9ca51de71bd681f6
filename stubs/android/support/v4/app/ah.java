// Stand-in for the support library's NotificationCompat (android.support.v4.app.NotificationCompat, obfuscated as ah; Builder as ah.d): the short names of NotificationCompat.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class ah {

    public static class d extends NotificationCompat.Builder {

        public d(Context context) {
            super(context);
        }

        /** setContentTitle */
        public d a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** setContentText */
        public d b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** setSmallIcon */
        public d a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setLargeIcon */
        public d a(Bitmap icon) {
            setLargeIcon(icon);
            return this;
        }

        /** setContentIntent */
        public d a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** setAutoCancel */
        public d a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** setProgress */
        public d a(int max, int progress, boolean indeterminate) {
            setProgress(max, progress, indeterminate);
            return this;
        }

        /** setSound */
        public d a(Uri sound) {
            setSound(sound);
            return this;
        }

        /** build */
        public Notification a() {
            return build();
        }
    }
}
