// Stand-in for the support library's GestureDetectorCompat (android.support.v4.view.GestureDetectorCompat, obfuscated as e): the same detector under its obfuscated name.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class e extends GestureDetectorCompat {
    public e(Context context, GestureDetector.OnGestureListener listener) {
        super(context, listener);
    }

    /** onTouchEvent */
    public boolean a(MotionEvent event) {
        return onTouchEvent(event);
    }
}
