/*
 * Hosts a camera fragment for time-lapse shooting in a full-screen window that keeps the screen
 * on, and routes user input to it. onCreate places a fragment in R.id.container, shows a warning
 * crouton once and starts an orientation listener that logs rounded angles. switchCamera and
 * onNavigationItemSelected swap the container's fragment between two lazily built instances. The
 * field current tracks the fragment most recently chosen, and the Enter key uses it to fire a
 * single time-lapse shot. Single-shot mode is a plain flag exposed through the fragment contract
 * and carried across recreation in the saved-instance Bundle.
 */
package tv.bellalia;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import tv.bellalia.camera.MyCameraFragment;
import tv.bellalia.view.ToastCustomed;

public class ActivityTimeLapse extends ActivityIAPBase implements
        ActionBar.OnNavigationListener, MyCameraFragment.Contract {
    private static final int CONTENT_REQUEST = 1337;
    private static final String TAG = "ActivityTimeLapse";

    /**
     * Fragment built with newInstance(false), which the log messages label the back camera;
     * created on the first switch or navigation choice that needs it.
     */
    private MyCameraFragment std = null;
    /**
     * Fragment built with newInstance(true), which the log messages label the front-facing camera;
     * also created on first need.
     */
    private MyCameraFragment ffc = null;
    /**
     * Fragment chosen for the container and the target of Enter-key shots. onCreate sets it to a
     * third instance, distinct from both std and ffc.
     */
    private MyCameraFragment current = null;
    /**
     * Computed once, when the activity object is constructed.
     */
    private boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
    OrientationEventListener myOrientationEventListener;

    // keys values for key-value pair
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * Key under which singleShot is written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String STATE_SINGLE_SHOT = "single_shot";

    private boolean singleShot = false;
    public boolean hasCreatedFolder = false;
    public int timelapseCount = 0;

    /**
     * Called whenever the configuration (orientation) changes.
     */
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only logs the new orientation; the camera fragment is not touched here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Log.i(TAG, "ORIENTATION_LANDSCAPE");
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            Log.i(TAG, "ORIENTATION_PORTRAIT");
    }

    @Override
    public void onDestroy() {
        // Clears pending croutons, including the infinite-duration warning. It also stops the
        // orientation listener's sensor callbacks, which relies on onCreate having created that
        // listener.
        Crouton.clearCroutonsForActivity(this);
        myOrientationEventListener.disable();

        super.onDestroy();
    }

    public void showWarningCrouton() {
        // The warning is shown on every call until the user taps it once. The tap stores true
        // under this same preference key, after which this check skips it.
        boolean hasViewedWarning = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "HAS_VIEW_TIMELAPSE_WARNING_asdfwersd", false);

        if (!hasViewedWarning) {
            new Style.Builder().setBackgroundColorValue(0xFF33B5E5).build();
            // Create a style builder.
            final de.keyboardsurfer.android.widget.crouton.Configuration info = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
                    .setDuration(de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE).build();
            // Create the Crouton.
            final Crouton crouton = Crouton.makeText(this,
                    R.string.timelapse_warning, Style.INFO);
            // Set the click listener on the Crouton and show it.
            crouton.setOnClickListener(new View.OnClickListener() {
                // The crouton has DURATION_INFINITE, so a tap or the clearing in onDestroy is what
                // removes it. The flag is saved only on tap.
                @Override
                public void onClick(View v) {
                    // Removes only 'crouton'.
                    Crouton.hide(crouton);
                    /*
                     * Remember that the user has viewed the warning.
                     */
                    UtilsBellaLia.setPreference(ActivityTimeLapse.this,
                            "HAS_VIEW_TIMELAPSE_WARNING_asdfwersd", true);
                }
            }).setConfiguration(info).show();
        }
    }

    /**
     * Handles key events from the keyboard.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are only logged; they return false without reaching the superclass. Enter is
        // consumed on both down and up but shoots only on down, so one press gives one shot. Every
        // other key goes to the superclass.
        boolean consumed = false;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (action == KeyEvent.ACTION_DOWN) {
                Log.i(TAG, "KEYCODE_VOLUME_UP");
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (action == KeyEvent.ACTION_DOWN) {
                Log.i(TAG, "KEYCODE_VOLUME_DOWN");
            }
            break;
        case KeyEvent.KEYCODE_ENTER:
            if (action == KeyEvent.ACTION_DOWN) {

                Log.i(TAG, "KEYCODE_ENTER");
                // No shot is taken if no fragment has been chosen yet.
                if (current != null)
                    current.timeLapseShootOnce();
            }
            consumed = true;
            break;
        default:
            // Let the superclass handle all other keys.
            consumed = super.dispatchKeyEvent(event);
        }

        return consumed;
    }

    /** Called when the activity is first created. */
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Make sure that we have initialize the app. */
        UtilsBellaLia.applicationInit(this);

        /*
         * Go full screen without a title bar.
         */
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Ensure to keep the screen ON permanently.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tell the user that only landscape mode is supported.
        ToastCustomed.makeText(this,
                getResources().getString(R.string.timelapse_landscape_only),
                Toast.LENGTH_SHORT).show();

        // The layout must supply R.id.container before the fragment transaction below.
        setContentView(R.layout.activity_timelapse);
        showWarningCrouton();

        // Create the camera fragment if there is none yet.
        if (current == null) {
            Log.i(TAG, "new camera fragment");
            current = MyCameraFragment.newInstance(false);
        } else {
            Log.i(TAG, "using old camera fragment");
        }
        // replace swaps out whatever fragment is already in the container rather than stacking a
        // second one.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, current).commit();

        myOrientationEventListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Round to the nearest multiple of 90 degrees.
                int currentOrientation = ((orientation + 45) / 90) * 90;

                // Angles are rounded to the nearest 90 degrees. For example, 44 gives (89/90)*90 =
                // 0, 46 gives 90, 350 gives 360, and an unknown reading of -1 gives 0. Only
                // changes are logged.
                if (lastOrientation != currentOrientation) {
                    lastOrientation = currentOrientation;
                    Log.i(TAG, "Orientation change: "
                            + String.valueOf(currentOrientation));
                }
            }
        };
        myOrientationEventListener.enable();
    }

    /**
     * Last rounded angle. Rounding never yields -1, so the first reading always differs from this
     * value and gets logged.
     */
    int lastOrientation = -1;

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (hasTwoCameras
                && savedInstanceState
                        .containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
        }

        // Bundle.getBoolean returns false when the key is absent, so a bundle without it turns
        // single-shot mode off.
        setSingleShotMode(savedInstanceState.getBoolean(STATE_SINGLE_SHOT));
    }

    /* Save the single shot mode. (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (hasTwoCameras) {
        }

        super.onSaveInstanceState(outState);
        // Written after super so the flag sits alongside the framework's own saved state.
        outState.putBoolean(STATE_SINGLE_SHOT, isSingleShotMode());
    }

    /**
     * Switch between two cameras (only one camera shall present if no FFC).
     */
    public void switchCamera(View v) {
        // With one camera or none, only a toast is shown and no fragment changes.
        if (Camera.getNumberOfCameras() <= 1) {
            ToastCustomed.makeText(
                    this,
                    getResources().getString(R.string.camera_only_one),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Both fragments are made on first use and reused afterwards. The toggle sends ffc or
            // null to std and anything else to ffc. The onCreate fragment is neither, so the first
            // switch goes to ffc and the second to std.
            if (std == null)
                std = MyCameraFragment.newInstance(false);
            if (ffc == null)
                ffc = MyCameraFragment.newInstance(true);

            /* Switch between normal and ffc. */
            if (current == ffc || current == null) {
                current = std;
                Log.i(TAG, "switch to back camera");
            } else {
                current = ffc;
                Log.i(TAG, "switch to front facing camera");
            }
            // While finishing, the transaction is skipped and finish() is called instead; current
            // has already been reassigned either way.
            if (!this.isFinishing())
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, current).commit();
            else
                finish();
        }
    }

    /**
     * Result returned on item selection in action bar.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        // Position 0 picks std and any other position picks ffc, each created on first use.
        // Returning true tells the action bar that the selection was handled.
        if (position == 0) {
            if (std == null)
                std = MyCameraFragment.newInstance(false);

            current = std;
        } else {
            if (ffc == null)
                ffc = MyCameraFragment.newInstance(true);

            current = ffc;
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.container, current).commit();

        return true;
    }

    /**
     * Check whether we are in single shot mode.
     */
    @Override
    public boolean isSingleShotMode() {
        return singleShot;
    }

    /**
     * Set whether we want to enter the single shot mode.
     */
    @Override
    public void setSingleShotMode(boolean checked) {
        // Called through the fragment contract and from onRestoreInstanceState; it only stores the
        // flag.
        this.singleShot = checked;
    }
}
