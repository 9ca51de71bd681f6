// Stand-in for the support library's ShareCompat (android.support.v4.app.ShareCompat, obfuscated as av; IntentBuilder as av.a_2): builds an ACTION_SEND intent.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class av {

    public static class a_2 {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        private a_2() {
        }

        /** from */
        public static a_2 a(Activity activity) {
            return new a_2();
        }

        public a_2 setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /** setType */
        public a_2 a(String type) {
            intent.setType(type);
            return this;
        }

        /** setStream */
        public a_2 a(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        /** getIntent */
        public Intent a() {
            return intent;
        }
    }
}
