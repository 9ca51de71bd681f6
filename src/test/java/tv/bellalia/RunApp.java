/*
 * Launches one activity under Robolectric with native graphics, lets it run for a few seconds,
 * then prints its view hierarchy and renders the decor view into a PNG under target/screens.
 * System properties choose the screen class and its intent extras. Before the activity is built, a
 * ReplacementServer is started over target/server-data and its URL is written to the default
 * preferences as server_url, so the screen's network calls reach it. print walks the tree
 * depth-first and uses safeName to label views that have ids.
 */
package tv.bellalia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import replacement.ReplacementServer;

/**
 * The run example, not a test: starts the launcher (or -Dscreen=<activity class>, with extras
 * given as -Dextra.<name>=<value>) in its host, prints the view tree and saves
 * target/screens/<Activity>.png. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Without -Dscreen the launcher class is used. A name that is not an Activity subclass
        // fails here with ClassCastException from asSubclass.
        Class<? extends Activity> screen = Class.forName(
                System.getProperty("screen", ActivityAtStart.class.getName())).asSubclass(Activity.class);
        Host.install();
        // The host's MediaPlayer decodes nothing: every sound or video plays as one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ReplacementServer server = ReplacementServer.start(new File("target/server-data"));
        // commit writes synchronously, so the URL is stored before the activity below is created
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.url()).commit();
        Intent intent = new Intent();
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = e.getKey().toString();
            String value = e.getValue().toString();
            if (!key.startsWith("extra.")) continue;
            // Screens read file and content addresses as Uri extras.
            if (value.startsWith("file:") || value.startsWith("content:")) {
                // substring(6) drops the six-character "extra." prefix. For example,
                // -Dextra.uri=file:/x.mp4 becomes the extra "uri" holding
                // Uri.parse("file:/x.mp4").
                intent.putExtra(key.substring(6), Uri.parse(value));
            } else {
                intent.putExtra(key.substring(6), value);
            }
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A few seconds of the screen's life, so its background loads and image loaders finish.
        for (int i = 0; i < 20; i++) {
            // Each of the 20 rounds advances the main looper 250 ms (5 s in all) and sleeps 100 ms
            // of wall time (about 2 s in all), so work on other threads has time to post its
            // results before the next idle runs them.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Math.max(1, ...) keeps the size at least 1x1 when the decor view has no layout size,
        // because createBitmap throws IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screen.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen saved: " + out.getAbsolutePath());
        server.stop();
    }

    private static void print(View v, String indent) {
        // Views without an id get no label. A printed line looks like: FrameLayout #content
        // [0,0-320,470].
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Visible views add nothing; otherwise " GONE" or " INVISIBLE" is appended after the
        // bounds.
        String visibility = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + v.getClass().getSimpleName() + id + " [" + v.getLeft() + "," + v.getTop()
                + "-" + v.getRight() + "," + v.getBottom() + "]" + visibility + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Ids with no resource entry make getResourceEntryName throw, so the id is printed in hex
     * instead; for example, id 42 prints as "2a".
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }
}
