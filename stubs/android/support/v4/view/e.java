// Stand-in for the support library's GestureDetectorCompat (android.support.v4.view.GestureDetectorCompat, obfuscated as e): wraps the framework's GestureDetector.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class e {
    private final GestureDetector detector;

    public e(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    /** onTouchEvent */
    public boolean a(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
