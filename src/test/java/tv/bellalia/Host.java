package tv.bellalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part that Robolectric leaves out: an installed app's package is signed, storage is mounted. */
public final class Host {
    private Host() {
    }

    /** Starts a screen the way Android does and runs what it posted. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void install() {
        // A new process: the app's statics start over.
        Global.duration_video = 0;
        Global.duration_audio = 0;
        Global.framerate_extract = null;
        Global.video_title_font = null;
        Global.socialCurrent = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("3082")};
        // The app's servers are reached only through this setting; nothing listens here unless a
        // test starts the replacement server and points the setting at it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", "http://127.0.0.1:9").commit();
    }

    /** The host's media store, as far as a test fills it in; what it isn't given stays empty. */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
