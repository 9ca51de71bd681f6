/*
 * Caches a row's image and text views so AnimateObjectAdapter skips repeated lookups.
 */
package tv.bellalia.model;

import android.widget.ImageView;
import android.widget.TextView;

class AnimateObjectAdapterHolder {

    public ImageView image;
    public TextView textView;

}
