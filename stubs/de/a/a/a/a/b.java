// Stand-in for Crouton (de.keyboardsurfer.android.widget.crouton.Crouton, obfuscated as b): a clickable text banner at the top of the activity's content.
package de.a.a.a.a;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class b {
    private static final List<b> SHOWN = new ArrayList<b>();

    private final Activity activity;
    private final TextView view;
    private a_2 configuration = new a_2.a_3().a();

    private b(Activity activity, CharSequence text, f style) {
        this.activity = activity;
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(style.backgroundColor);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
    }

    /** makeText. */
    public static b a(Activity activity, int textResourceId, f style) {
        return new b(activity, activity.getText(textResourceId), style);
    }

    /** setOnClickListener. */
    public b a(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    /** setConfiguration. */
    public b a(a_2 configuration) {
        this.configuration = configuration;
        return this;
    }

    /** show. */
    public void a() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || view.getParent() != null) {
            return;
        }
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        SHOWN.add(this);
        if (configuration.durationInMilliseconds != a_2.DURATION_INFINITE) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    a(b.this);
                }
            }, configuration.durationInMilliseconds);
        }
    }

    /** hide. */
    public static void a(b crouton) {
        ViewGroup parent = (ViewGroup) crouton.view.getParent();
        if (parent != null) {
            parent.removeView(crouton.view);
        }
        SHOWN.remove(crouton);
    }

    /** clearCroutonsForActivity. */
    public static void a(Activity activity) {
        for (b crouton : new ArrayList<b>(SHOWN)) {
            if (crouton.activity == activity) {
                a(crouton);
            }
        }
    }
}
