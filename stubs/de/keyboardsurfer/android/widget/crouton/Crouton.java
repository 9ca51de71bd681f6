// Stand-in for Crouton (de.keyboardsurfer.android.widget.crouton.Crouton): a clickable text banner at the top of the activity's content.
package de.keyboardsurfer.android.widget.crouton;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Crouton {
    private static final List<Crouton> SHOWN = new ArrayList<Crouton>();

    private final Activity activity;
    private final TextView view;
    private Configuration configuration = new Configuration.Builder().build();

    private Crouton(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(style.backgroundColor);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (10 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
    }

    public static Crouton makeText(Activity activity, int textResourceId, Style style) {
        return new Crouton(activity, activity.getText(textResourceId), style);
    }

    public Crouton setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public Crouton setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * Real Crouton queues croutons, shows them one at a time and animates them in and out. Here
     * the banner is added at once with no animation, so several shown together stack at the top of
     * the content.
     */
    public void show() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || view.getParent() != null) {
            return;
        }
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        SHOWN.add(this);
        if (configuration.durationInMilliseconds != Configuration.DURATION_INFINITE) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide(Crouton.this);
                }
            }, configuration.durationInMilliseconds);
        }
    }

    public static void hide(Crouton crouton) {
        ViewGroup parent = (ViewGroup) crouton.view.getParent();
        if (parent != null) {
            parent.removeView(crouton.view);
        }
        SHOWN.remove(crouton);
    }

    public static void clearCroutonsForActivity(Activity activity) {
        for (Crouton crouton : new ArrayList<Crouton>(SHOWN)) {
            if (crouton.activity == activity) {
                hide(crouton);
            }
        }
    }
}
