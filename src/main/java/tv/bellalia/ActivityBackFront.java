/*
 * Camera screen that alternates between a back-camera and a front-camera fragment every 5000 ms. A
 * Handler reposts a Runnable that calls switchCamera, which replaces the fragment in
 * R.id.container. The two MyCameraFragmentBackFront instances are created lazily and reused, and
 * current tracks the one on screen. The cycle is stopped in onStop and restarted in onRestart.
 * Action-bar selection, single-shot mode and the landscape lock are saved and restored across
 * recreation, and the Contract interface exposes the single-shot flag to the fragments.
 */
package tv.bellalia;

import android.app.ActionBar;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import tv.bellalia.camera.MyCameraFragmentBackFront;

public class ActivityBackFront extends ActivityIAPBase implements ActionBar.OnNavigationListener,
        MyCameraFragmentBackFront.Contract {

    public static final String TAG = "ActivityBackFront";

    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    private static final String STATE_SINGLE_SHOT = "single_shot";
    private static final String STATE_LOCK_TO_LANDSCAPE = "lock_to_landscape";
    private static final int CONTENT_REQUEST = 1337;

    private MyCameraFragmentBackFront std = null;
    private MyCameraFragmentBackFront ffc = null;
    private MyCameraFragmentBackFront current = null;

    /**
     * Evaluated once, when the activity instance is constructed.
     */
    private boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
    private boolean singleShot = false;
    private boolean isLockedToLandscape = false;

    public Handler takePictureHandler = null;
    public Runnable takePictureRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timelapse);

        // The project folder is created before the first camera fragment is shown.
        Global().tempProjectFolder = Global().createProjectFolderFromTimeLapse();

        // switch between back and front camera every 5 seconds
        takePictureHandler = new Handler();
        takePictureRunnable = new Runnable() {

            @Override
            public void run() {
                switchCamera();
                if (!isFinishing()) {
                    // Reposting stops once the activity is finishing, which ends the cycle.
                    takePictureHandler.postDelayed(takePictureRunnable, 5000);
                }
            }
        };

        // The first switch happens immediately. Each run then reposts itself 5000 ms later until
        // the callbacks are removed or the activity is finishing.
        takePictureRunnable.run();

    }

    /** The layout's switch button, shared with ActivityTimeLapse. */
    public void switchCamera(View v) {
        switchCamera();
    }

    /**
     * Order of fragments: null, then back, then front, then back again, and so on; the first call
     * always shows the back camera. Each switch clears hasTakenPicture on the incoming fragment.
     * When the activity is finishing, no transaction is committed; the pending runnable is removed
     * and finish is called instead.
     */
    public void switchCamera() {

        if (std == null) {
            std = MyCameraFragmentBackFront.newInstance(false);
        }
        if (ffc == null) {
            ffc = MyCameraFragmentBackFront.newInstance(true);
        }

        if (current == ffc || current == null) {
            current = std;
            Log.i(TAG, "switch to back camera");
        } else {
            current = ffc;
            Log.i(TAG, "switch to front facing camera");
        }
        current.hasTakenPicture = false;

        if (!this.isFinishing()) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, current).commit();
        } else {
            takePictureHandler.removeCallbacks(takePictureRunnable);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        // onRestart starts the cycle again when the user comes back.
        takePictureHandler.removeCallbacks(takePictureRunnable);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The next switch waits a full 5000 ms, so the fragment shown before stopping stays
        // visible until then.
        takePictureHandler.postDelayed(takePictureRunnable, 5000);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The navigation index is restored only with two cameras, matching onSaveInstanceState,
        // which writes it only in that case.
        if (hasTwoCameras
                && savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            getActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }

        // Missing keys read as false, so single-shot mode and the landscape lock default to off.
        setSingleShotMode(savedInstanceState.getBoolean(STATE_SINGLE_SHOT));
        isLockedToLandscape = savedInstanceState
                .getBoolean(STATE_LOCK_TO_LANDSCAPE);

        // If no fragment is current yet, the restored lock is only kept in the field.
        if (current != null) {
            current.lockToLandscape(isLockedToLandscape);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (hasTwoCameras) {
            outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar()
                    .getSelectedNavigationIndex());
        }
        outState.putBoolean(STATE_SINGLE_SHOT, isSingleShotMode());
        outState.putBoolean(STATE_LOCK_TO_LANDSCAPE, isLockedToLandscape);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Position 0 selects the back camera; any other position selects the front camera.
        if (position == 0) {
            if (std == null) {
                std = MyCameraFragmentBackFront.newInstance(false);
            }

            current = std;
        } else {
            if (ffc == null) {
                ffc = MyCameraFragmentBackFront.newInstance(true);
            }

            current = ffc;
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.container, current).commit();

        // commit() only schedules the replace, so the lock is posted to the view's queue to reach
        // the fragment later rather than before it is attached.
        findViewById(android.R.id.content).post(new Runnable() {

            @Override
            public void run() {
                current.lockToLandscape(isLockedToLandscape);
            }
        });

        return true;
    }

    @Override
    public boolean isSingleShotMode() {
        return (singleShot);
    }

    @Override
    public void setSingleShotMode(boolean mode) {
        singleShot = mode;
    }


}
