// Stand-in for the support library's ContextCompat (android.support.v4.content.ContextCompat, obfuscated as b): hands on to the framework.
package android.support.v4.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class b {

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** getDrawable */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }

    /** getColor */
    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
