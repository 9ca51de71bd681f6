// Stand-in for the support library's ShareCompat (android.support.v4.app.ShareCompat): the IntentBuilder builds an ACTION_SEND intent.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {

    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        private IntentBuilder() {
        }

        /**
         * Ignores the activity, which the support class records in the intent's calling-package
         * extras.
         */
        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder();
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public IntentBuilder setType(String type) {
            intent.setType(type);
            return this;
        }

        public IntentBuilder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
