/*
 * Runs a time-lapse capture on top of the CWAC camera fragment. A Handler-posted runnable fires
 * once per chosen interval and starts an autofocus pass while the preview is running. The host's
 * onAutoFocus then takes a bitmap picture, and saveImage turns it to landscape and writes it into
 * the project folder held by the activity's Global. The two spinners write the chosen size and
 * interval into Global, where getPictureSize and the runnable read them. controlButtons keeps
 * start, pause and finish in step with hasStarted, and finish hands the folder on to ActivityMain.
 * onResume builds the beep player, and onPause releases it and stops the capture loop.
 */
package tv.bellalia.camera;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost.FailureReason;
import com.commonsware.cwac.camera.CameraHost.RecordingHint;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityMain;
import tv.bellalia.ActivityWebView;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.ToastCustomed;

/**
 * Also serves as the zoom SeekBar's listener, so onProgressChanged below receives the zoom bar's
 * drag events.
 */
public class MyCameraFragmentBackFront extends CameraFragment implements OnSeekBarChangeListener {
    /** The log tag, also the argument key for using the front-facing camera */
    private static final String                 TAG          = "MyCameraFragmentBackFront";
    /** The spinner for choosing the pictures' size */
    private Spinner                             pictureSizeSpinner;
    /** The spinner for choosing the pictures' time interval*/
    private Spinner                             pictureIntervalSpinner;
    /** The timelapse captured picture number */
    private TextView                            timelapseNumber;
    /** Using the front-facing camera */
    public boolean                              useFFC;
    /** Whether the first picture has already been triggered */
    public boolean                              hasTakenPicture = false;
    /** The single shot item menu */
    private MenuItem                            singleShotItem  = null;
    /** The auto focus item menu */
    private MenuItem                            autoFocusItem   = null;
    /** The take picture item menu */
    private MenuItem                            takePictureItem = null;
    /** The lock exposure button*/
    private Button                              lockExposure    ;
    /** The lock white balance button*/
    private Button                              lockWhiteBalance;
    /** The lock focus button*/
    private Button                              lockFocus;
    /** The set airplane mode button*/
    private Button                              airplaneMode;
    /** The play a beep sound button */
    private Button                              beep;
    /** The time lapse start button*/
    private View                                timelapseStart  ;
    /** The time lapse pause button*/
    private View                                timelapsePause  ;
    /** The time lapse finish button*/
    private View                                timelapseFinish ;
    /** Whether or not a single shot is processing */              
    private boolean                             singleShotProcessing = false;
    /**
     * Its maximum is set from Camera.Parameters.getMaxZoom in adjustPreviewParameters, so progress
     * maps directly onto zoom levels.
     */
    private SeekBar                             zoom          = null;
    /** The timelapse captured picture count */
    private int                                 timelapseCount          = 0;
    /** The timelapse interval */
    private long                                interval;
    /**
     * Created in onCreateView on the UI thread, so every tick of the runnable runs on that thread.
     */
    Handler                                     takePictureHandler;
    /**
     * Reposts itself at the end of each run, so the loop ends only when timeLapseStop removes the
     * pending callback.
     */
    Runnable                                    takePictureRunnable;
    /** The supported picture sizes, sorted by width in descending order */
    private List<Size>                          supportedPictureSizes;
    /** The help view */
    private View                                help;
    /** The beep MediaPlayer */
    MediaPlayer                                 beepPlayer;
    /** Whether a beep is played on shutter, default to false */
    private boolean                              hasBeep = false;
    /**
     * Set by the first timeLapseStart; once true, controlButtons enables finish and locks both
     * spinners, and configSpinners restores the saved positions. Nothing in this class clears it.
     */
    boolean                                      hasStarted = false;


    /**
     * getContract casts the hosting activity to this type, so an activity that doesn't implement
     * it makes that call throw ClassCastException.
     */
    public interface Contract {
        boolean isSingleShotMode();
        void setSingleShotMode(boolean mode);
    }

    /**
     * The flag goes into both the field and the arguments under the TAG key; only the arguments
     * survive recreation by the system, and they are what the camera host reads.
     */
    public static MyCameraFragmentBackFront newInstance(boolean useFFC) {
        MyCameraFragmentBackFront f = new MyCameraFragmentBackFront();
        Bundle args = new Bundle();
        f.useFFC = useFFC;
        Log.i(TAG, "MyCameraFragmentBackFront newInstance " + useFFC);
        args.putBoolean(TAG, useFFC);
        f.setArguments(args);
        return f;
    }

    /**
     * true means idle: start is enabled and pause is disabled. false means running. Finish
     * stays disabled until a timelapse has started.
     */
    public void controlButtons(boolean idle) {
        if (idle) {
            timelapseStart.setEnabled(true);
            timelapsePause.setEnabled(false);
            timelapseStart.setAlpha(0.8f);
            timelapsePause.setAlpha(0.4f);
            
        } else {
            timelapseStart.setEnabled(false);
            timelapsePause.setEnabled(true);
            timelapseStart.setAlpha(0.4f);
            timelapsePause.setAlpha(0.8f);
        }
        // Finish is disabled in both states first, then re-enabled below only when a time-lapse
        // has started.
        timelapseFinish.setEnabled(false);
        timelapseFinish.setAlpha(0.4f);

        // With a run under way, freezing the spinners stops Global's size and interval from
        // changing between frames of one project.
        if(hasStarted){
            timelapseFinish.setEnabled(true);
            timelapseFinish.setAlpha(0.8f);
            pictureSizeSpinner.setEnabled(false);
            pictureIntervalSpinner.setEnabled(false);
        }
    }

    public void timeLapseStart(){
        // Without a running preview, no capture starts: the preview is restarted and the user is
        // told to press start again.
        if(!cameraView.inPreview){
            cameraView.restartPreview();
            ToastCustomed.makeText(getActivity(), 
                getActivity().getResources().getString(R.string.camera_preview_not_started), Toast.LENGTH_LONG).show();
        }
        else{
            Log.d(TAG, "timelapse start");
            // Only the first start of this fragment creates a project folder and records the
            // creation event; later starts after a pause reuse the same folder.
            if(!hasStarted){
                ((ActivityIAPBase)getActivity()).Global().tempProjectFolder = 
                ((ActivityIAPBase)getActivity()).Global().createProjectFolderFromTimeLapse();
                ((ActivityIAPBase)getActivity()).trackEvent("projects", 
                        "project-create-timelapse", null, 1l);
                hasStarted = true;
            }
            controlButtons(false);

            // If the stored folder no longer exists on disk, a fresh one is created before capture
            // resumes so frames still have somewhere to go.
            if(!((ActivityIAPBase)getActivity()).Global().tempProjectFolder.exists()){
                ((ActivityIAPBase)getActivity()).Global().tempProjectFolder = 
                ((ActivityIAPBase)getActivity()).Global().createProjectFolderFromTimeLapse();
            }
            // Runs the first tick at once rather than posting it, so the first frame doesn't wait
            // a full interval.
            takePictureRunnable.run();
        }
    }

    public void timeLapseStop(){
        Log.d(TAG, "timelapse stop");
        controlButtons(true);
        // Only the pending post is removed; an autofocus already started can still finish and take
        // one more picture through onAutoFocus.
        takePictureHandler.removeCallbacks(takePictureRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here keeps the posted runnable from firing while the fragment is paused;
        // onResume rebuilds the beep player that is released below.
        timeLapseStop();
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBeep();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host is installed in onCreate, before CameraFragment.onCreateView builds the
        // CameraView that uses it.
        setCameraHost(new DemoCameraHost(getActivity()));
    }

    /**
     * Setup the beep player.
     */
    public void setupBeep() {
        try {
            // Releasing any earlier player first means repeated onResume calls hold at most one
            // MediaPlayer.
            if (beepPlayer != null) {
                beepPlayer.release();
            }
            beepPlayer = new MediaPlayer();
            AssetFileDescriptor descriptor = getActivity().getAssets().openFd("beep.mp3");
            beepPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // prepare() is synchronous, so the player is ready by the time playBeep calls start().
            beepPlayer.prepare();
            beepPlayer.setVolume(1f, 1f);
            descriptor.close();
        } catch (IOException e) {
            // On any IO failure the field ends up null, which turns playBeep into a no-op.
            beepPlayer.release();
            beepPlayer = null;
            e.printStackTrace();
        }
    }

    /**
     * Play the beep sound.
     */
    public void playBeep() {
        Log.i(TAG, "playBeep - ready");
        // Plays only if the player loaded and the user enabled beeps; any exception from start()
        // is swallowed so a failed beep doesn't interrupt capture.
        if (beepPlayer != null && hasBeep) {
            try {
                Log.i(TAG, "playBeep - play");
                beepPlayer.start();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the CameraView, which is then placed inside the layout's camera
        // container instead of being returned directly.
        cameraView = (CameraView) super.onCreateView(inflater, container, savedInstanceState);
        View results = inflater.inflate(R.layout.fragment_timelapse, container, false);
        ViewGroup previewContainer = (ViewGroup) results.findViewById(R.id.camera);
        previewContainer.addView(cameraView);
        zoom = (SeekBar) results.findViewById(R.id.zoom);
        zoom.setOnSeekBarChangeListener(this);
        timelapseNumber = (TextView) results.findViewById(R.id.timelapse_number);
        timelapseNumber.setText("" + timelapseCount);
        pictureSizeSpinner = (Spinner)results.findViewById(R.id.pictureSizeSpinner); 
        pictureSizeSpinner.setOnItemSelectedListener(new SpinnerPictureSizeOnItemSelectedListener());
        pictureIntervalSpinner = (Spinner)results.findViewById(R.id.pictureIntervalSpinner); 
        pictureIntervalSpinner.setOnItemSelectedListener(new SpinnerPictureIntervalOnItemSelectedListener());
        // The size spinner has no adapter yet; configSpinners installs one once camera parameters
        // are known.
        pictureSizeSpinner.setSelection(0);
        pictureIntervalSpinner.setSelection(0);
        timelapseStart = results.findViewById(R.id.timelapse_start);
        timelapseStart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                timeLapseStart();
            }
        });
        timelapsePause = results.findViewById(R.id.timelapse_pause);
        timelapsePause.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                timeLapseStop();
            }
        });
        timelapseFinish = results.findViewById(R.id.timelapse_stop);
        timelapseFinish.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the loop, then copies the size as "W x H" and the interval text into
                // Global's extract fields before opening ActivityMain with the project folder's
                // file URI under "previous_project_uri".
                timeLapseStop();
                ((ActivityIAPBase)getActivity()).Global().sizeExtract = 
                    ((ActivityIAPBase)getActivity()).Global().timelapse_size.width + " x " + ((ActivityIAPBase)getActivity()).Global().timelapse_size.height;
                Global.framerate_extract = ((ActivityIAPBase)getActivity()).Global().timelapse_interval;
                Intent mainViewIntent = new Intent(getActivity(), ActivityMain.class);
                mainViewIntent.putExtra("previous_project_uri", Uri.fromFile(((ActivityIAPBase)getActivity()).Global().tempProjectFolder));
                startActivity(mainViewIntent);
                getActivity().overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            }

        });
        airplaneMode = (Button) results.findViewById(R.id.set_airplane_mode);
        lockFocus = (Button) results.findViewById(R.id.lock_focus);
        lockExposure = (Button) results.findViewById(R.id.lock_exposure);
        lockWhiteBalance = (Button) results.findViewById(R.id.lock_whitebalance);
        beep = (Button) results.findViewById(R.id.beep);
        airplaneMode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Devices without an airplane mode settings screen throw
                // ActivityNotFoundException, which is turned into a toast asking the user to go
                // there by hand.
                try {
                    startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    ToastCustomed.makeText(getActivity(), "Sorry, cannot handle this. Please go to the System's Settings to enable Airplane Mode yourself.",
                            Toast.LENGTH_LONG).show();
                }
            }

        });

        lockFocus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onLockFocus(arg0);
            }

        });

        lockExposure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onLockExposure(arg0);
            }

        });

        lockWhiteBalance.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onLockWhiteBalance(arg0);
            }

        });

        beep.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBeepClick(arg0);
            }

        });
        help = results.findViewById(R.id.help);
        // Records a help event, then opens the web view activity with the help page passed in the
        // "url" extra.
        help.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                ((ActivityIAPBase)getActivity()).trackEvent("help", 
                        "help-timelapse", null, 1l);
                Intent helpIntent = new Intent(getActivity(), ActivityWebView.class);
                helpIntent.putExtra("url", "http://blog.example/help-time-lapse");
                startActivity(helpIntent);
            };
        });

        // Starts in the idle state; if hasStarted is already true from an earlier view, finish
        // comes up enabled and the spinners locked.
        controlButtons(true);

        takePictureHandler = new Handler(); 
        // Each run recomputes the interval from the current selection, starts a focus pass only
        // while the preview is running, and reposts itself one interval later. The picture itself
        // is taken from onAutoFocus, not from here.
        takePictureRunnable = new Runnable(){

            @Override
            public void run() {
                // The text before the first space must parse as an integer. For example, 5 with
                // the seconds word gives 1000 * 5 = 5000 ms, and 2 with any other unit gives 1000
                // * 2 * 60 = 120000 ms. Text without a space makes substring throw.
                interval = 1000;//ms
                Global global = ((ActivityIAPBase)getActivity()).Global();
                // intervals without a seconds unit are counted in minutes
                if(global.timelapse_interval.contains(global.secString) || 
                        global.timelapse_interval.contains(global.secsString)){
                    interval *= Integer.parseInt(((ActivityIAPBase)getActivity()).Global().timelapse_interval.substring(0, 
                            ((ActivityIAPBase)getActivity()).Global().timelapse_interval.indexOf(" ")));
                }
                else{
                    interval *= Integer.parseInt(((ActivityIAPBase)getActivity()).Global().timelapse_interval.substring(0, 
                            ((ActivityIAPBase)getActivity()).Global().timelapse_interval.indexOf(" "))) * 60;
                }
                Log.i(TAG, "runnable running, interval: " + interval);
                // A tick with no running preview takes no picture but still reposts, so capture
                // resumes by itself once the preview is back.
                if(cameraView.inPreview){
                    autoFocus();
                }
                // The next tick is timed from this run, not from when the picture is saved, so a
                // slow save doesn't stretch the interval.
                takePictureHandler.postDelayed(takePictureRunnable, interval);
            }
        };

        return (results);
    }

    public void setDefaultFocusMode(Camera.Parameters params){
        // Only FOCUS_MODE_AUTO is tried; if the device lacks it, the parameters are left
        // unchanged.
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && params != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Log.i(TAG, "setDefaultFocusMode: Parameters.FOCUS_MODE_AUTO");
            }
        }
    }

    public boolean setFixedFocusMode(Camera.Parameters params){
        // Prefers FOCUS_MODE_FIXED, then FOCUS_MODE_INFINITY; false means neither is supported and
        // the focus mode was not touched.
        boolean result = true;
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            Log.i(TAG, "setFixedFocusMode: Parameters.FOCUS_MODE_FIXED");
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            Log.i(TAG, "setFixedFocusMode: Parameters.FOCUS_MODE_INFINITY");
        }
        else{
            result = false;
        }
        return result;
    }

    /**
     * Reapplies the current kind of focus (fixed or infinity versus auto) and writes each
     * supported exposure and white balance lock back with the value it already reads, returning
     * the same Parameters object.
     */
    public Camera.Parameters setCameraLocks(Camera.Parameters parameters){
        if (Camera.Parameters.FOCUS_MODE_FIXED.equals(parameters.getFocusMode()) 
                || Camera.Parameters.FOCUS_MODE_INFINITY.equals(parameters.getFocusMode())) {
            setFixedFocusMode(parameters);
        } else {
            setDefaultFocusMode(parameters);
        }

        if (parameters.isAutoExposureLockSupported()) {
            if (parameters.getAutoExposureLock()) {
                parameters.setAutoExposureLock(true);
            } else {
                parameters.setAutoExposureLock(false);
            }
        }

        if (parameters.isAutoWhiteBalanceLockSupported()) {
            if (parameters.getAutoWhiteBalanceLock()) {
                parameters.setAutoWhiteBalanceLock(true);
            } else {
                parameters.setAutoWhiteBalanceLock(false);
            }
        }
        return parameters;
    }

    public void onBeepClick(View view) {
        // The button label holds the state: "No Beep" is shown while beeps are on, so a click in
        // that state turns them off and relabels it "Beep".
        if("No Beep".equals(beep.getText())){
            hasBeep = false;
            ToastCustomed.makeText(getActivity(), "Beep sound disabled", Toast.LENGTH_SHORT).show();
            Button button = (Button)view;
            button.setText("Beep");
        }
        else{
            hasBeep = true;
            ToastCustomed.makeText(getActivity(), "Beep sound enabled", Toast.LENGTH_SHORT).show();
            // When beeps are enabled, one is played at once, which only sounds if setupBeep loaded
            // the player.
            playBeep();
            Button button = (Button)view;
            button.setText("No Beep");
        }
    }

    /**
     * Toggles on the current focus mode: fixed or infinity switches back to auto, anything else
     * tries to fix focus. A RuntimeException, from a missing camera or rejected parameters, ends
     * in a toast instead of a crash.
     */
    public void onLockFocus(View view) {
          try {
              Camera camera = cameraView.camera;
              Camera.Parameters params = camera.getParameters();
              if (Camera.Parameters.FOCUS_MODE_FIXED.equals(params.getFocusMode()) 
                      || Camera.Parameters.FOCUS_MODE_INFINITY.equals(params.getFocusMode())) {
                  setDefaultFocusMode(params);
                  ToastCustomed.makeText(getActivity(), "Auto focus enabled", Toast.LENGTH_SHORT)
                          .show();
                  Button button = (Button)view;
                  button.setText("Lock focus");
              } else {
                  if(setFixedFocusMode(params)){
                      ToastCustomed.makeText(getActivity(), "Focus is fixed", Toast.LENGTH_SHORT)
                      .show();
                      Button button = (Button)view;
                      button.setText("UnLock focus");
                  }
                  else{
                      ToastCustomed.makeText(getActivity(), 
                            "Fixing focus is not supported on this device", Toast.LENGTH_SHORT)
                                  .show();
                    
                  }

              }
              // Runs even when fixing focus was unsupported; in that case the parameters are
              // written back unchanged.
              camera.setParameters(params);
          } catch (RuntimeException e) {
              ToastCustomed.makeText(getActivity(), "Lock focus failed", Toast.LENGTH_SHORT)
                      .show();

          }
    }

    /**
     * Reads the current auto exposure lock and writes the opposite; setParameters is called only
     * when the device supports the lock.
     */
    public void onLockExposure(View view) {
        try {
            Camera camera = cameraView.camera;
            Camera.Parameters params = camera.getParameters();
            if (params.isAutoExposureLockSupported()) {
                if (params.getAutoExposureLock()) {
                    params.setAutoExposureLock(false);
                    camera.setParameters(params);
                    ToastCustomed.makeText(getActivity(), "Auto exposure enabled",
                            Toast.LENGTH_SHORT).show();
                } else {
                    params.setAutoExposureLock(true);
                    camera.setParameters(params);
                    ToastCustomed.makeText(getActivity(), "Exposure is locked",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastCustomed.makeText(getActivity(),
                        "Auto exposure lock is not supported", Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException e) {
            ToastCustomed.makeText(getActivity(), "Lock exposure failed", Toast.LENGTH_SHORT)
                    .show();

        }
    }

    /**
     * Works like onLockExposure, but on the auto white balance lock.
     */
    public void onLockWhiteBalance(View view) {
        try {
            Camera camera = cameraView.camera;
            Camera.Parameters params = camera.getParameters();
            if (params.isAutoWhiteBalanceLockSupported()) {
                if (params.getAutoWhiteBalanceLock()) {
                    params.setAutoWhiteBalanceLock(false);
                    camera.setParameters(params);
                    ToastCustomed.makeText(getActivity(), "Auto white balance enabled",
                            Toast.LENGTH_SHORT).show();
                } else {
                    params.setAutoWhiteBalanceLock(true);
                    camera.setParameters(params);
                    ToastCustomed.makeText(getActivity(), "White balance is locked",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                ToastCustomed.makeText(getActivity(),
                        "Auto white balance lock is not supported", Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException e) {
            ToastCustomed.makeText(getActivity(), "Lock white balance failed",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Runs each time the host adjusts preview parameters. Once a time-lapse has started, it
     * restores the positions saved in Global. Because the list is cached, it builds the size
     * adapter only the first time.
     */
    public void configSpinners(Camera.Parameters params){
        Log.i(TAG, "configSpinners");
        if(hasStarted){
            pictureSizeSpinner.setSelection(((ActivityIAPBase)getActivity()).Global().timelapse_size_position);
            pictureIntervalSpinner.setSelection(((ActivityIAPBase)getActivity()).Global().timelapse_interval_position);
        }
        if(supportedPictureSizes == null){
            supportedPictureSizes = params.getSupportedPictureSizes();
            // Sorts by width, largest first; sizes of equal width keep the order the camera
            // reported, since Collections.sort is stable.
            Collections.sort(supportedPictureSizes, new Comparator<Size>(){
                @Override
                public int compare(Size o1, Size o2) {
                    if(o1.width < o2.width){
                        return 1;
                    }
                    if(o1.width > o2.width){
                        return -1;
                    }
                    return 0;
                }
            });
            Iterator<Size> sizeIter = supportedPictureSizes.iterator();
            while(sizeIter.hasNext()){
                    Size s = sizeIter.next();
                    // Drops any size with either side over 2000; for example 3264 x 2448 goes and
                    // 1920 x 1080 stays.
                    if(s.width > 2000 || s.height > 2000){
                        sizeIter.remove();
                    }
            }
            String[] sizeString = new String[supportedPictureSizes.size()];
            for (int i = 0; i < sizeString.length; i++){
                // Labels use the same "W x H" form that the finish button later writes into
                // Global.sizeExtract.
                sizeString[i] = supportedPictureSizes.get(i).width + " x " + supportedPictureSizes.get(i).height;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                            android.R.layout.simple_spinner_item, sizeString);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            pictureSizeSpinner.setAdapter(adapter);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act. The bar stays disabled until zoomTo's onComplete re-enables it, so
        // a new zoom request never starts while another is running.
        if (fromUser) {
            zoom.setEnabled(false);
            zoomTo(zoom.getProgress()).onComplete(new Runnable() {
                @Override
                public void run() {
                    zoom.setEnabled(true);
                }
            }).go();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    Contract getContract() {
        // Throws ClassCastException if the hosting activity does not implement Contract.
        return ((Contract) getActivity());
    }

    /**
     * Supplies the camera library's callbacks: camera choice, picture size, the focus-then-shoot
     * step and saving the frame.
     */
    class DemoCameraHost extends SimpleCameraHost {
        int                    currentCameraid   = -1;
        /**
         * One instance is returned by getShutterCallback for every picture, so the beep, when
         * enabled, sounds at the shutter.
         */
        final Camera.ShutterCallback       shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
                MyCameraFragmentBackFront.this.playBeep();
            }
        };

        public DemoCameraHost(Context context) {
            super(context);
        }

        @Override
        public int getCameraId() {
            return super.getCameraId();
        }

        @Override
        public boolean useFullBleedPreview() {
            return (true);
        }

        @Override
        public boolean useFrontFacingCamera() {
            // Reads the argument saved by newInstance rather than the useFFC field, so the choice
            // survives fragment recreation.
            return (getArguments().getBoolean(TAG));
        }

        @Override
        public boolean useSingleShotMode() {
            return (false);
        }

        @Override
        public boolean scanSavedImage() {
            return (false);
        }

        @Override
        public void onCameraFail(FailureReason reason) {
            super.onCameraFail(reason);
            ToastCustomed.makeText(getActivity(),
                             "Sorry, but you cannot use the camera now!",
                             Toast.LENGTH_LONG).show();
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(
                                                         Camera.Parameters parameters) {
            // Each time preview parameters are adjusted, the spinners and the zoom bar's range are
            // set up from the live camera before the library's default adjustments apply.
            configSpinners(parameters);
            zoom.setMax(parameters.getMaxZoom());
            return super.adjustPreviewParameters(parameters);
        }

        @Override
        public Camera.Parameters adjustPictureParameters(PictureTransaction xact,
                                                         Camera.Parameters parameters) {
            return super.adjustPictureParameters(xact, parameters);
        }

        @Override
        public RecordingHint getRecordingHint() {
            return (RecordingHint.STILL_ONLY);
        }

        @Override
        public Camera.Size getPictureSize(PictureTransaction xact,
                                          Camera.Parameters parameters) {
            // With no size chosen yet, returns the widest supported size no wider than 2000, or
            // the narrowest if all are wider. For widths 4000, 2592 and 1600 it returns the 1600
            // one; with only 4000 and 3000 it returns 3000.
            if(((ActivityIAPBase)getActivity()).Global().timelapse_size == null){
                supportedPictureSizes = parameters.getSupportedPictureSizes();
                Collections.sort(supportedPictureSizes, new Comparator<Size>(){
                    @Override
                    public int compare(Size o1, Size o2) {
                        if(o1.width < o2.width){
                            return 1;
                        }
                        if(o1.width > o2.width){
                            return -1;
                        }
                        return 0;
                    }
                });
                for(Size s : supportedPictureSizes){
                        if(s.width <= 2000){
                            return s;
                        }
                }
                return (supportedPictureSizes.get(supportedPictureSizes.size() - 1));
            }
            else{
                return ((ActivityIAPBase)getActivity()).Global().timelapse_size;
            }
        }

        @Override
        public void autoFocusAvailable() {
            // Runs once per fragment. The back camera does a real autofocus, while the front
            // camera is treated as already focused by calling onAutoFocus(true) directly; either
            // way the first picture follows from onAutoFocus.
            if (!hasTakenPicture) {
                Log.i(TAG, "++ autoFocusAvailable. Do autofocus... " + (useFFC ? "front-faceing camera" : "back camera"));
                if (!useFFC) {
                    autoFocus();
                } else {
                    onAutoFocus(true, cameraView.camera);
                }
                hasTakenPicture = true;
            }
        }

        @Override
        public void autoFocusUnavailable() {
        }

        @SuppressLint("NewApi")
		@Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A failed focus only logs; no picture is taken, and the runnable's next tick tries
            // again.
            if (success) {
                timelapseCount++;
                timelapseNumber.setText("" + timelapseCount);
                try {
                    // On API 17 and up the system shutter sound is turned off where the camera
                    // allows it, so the optional beep is the only sound; any failure there is
                    // logged and the picture still proceeds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        CameraInfo info = new CameraInfo();
                        Camera.getCameraInfo(getCameraId(), info);
                        if (info.canDisableShutterSound) {
                            cameraView.camera.enableShutterSound(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PictureTransaction xact = new PictureTransaction(this);
                // Asks only for a Bitmap, which the library hands to saveImage below; no JPEG byte
                // array is produced.
                xact.needBitmap(true);
                xact.needByteArray(false);
                MyCameraFragmentBackFront.this.takePicture(xact);
            } else {
                Log.i(TAG, "auto focus failed");
            }
        }

        @Override
        public void saveImage(PictureTransaction xact, Bitmap image) {
            try {
                // A portrait frame is turned to landscape: -90 degrees for the back camera, 90 for
                // the front. For example 1080 x 1920 becomes 1920 x 1080, and the source bitmap is
                // recycled once the rotated copy exists.
                if (image.getWidth() < image.getHeight()) {
                    Log.i(TAG, "saveImage width " + image.getWidth() + "  height " + image.getHeight());
                    Bitmap bitmap = !useFFC ? UtilsBellaLia.rotateBitmap(image, -90) : UtilsBellaLia.rotateBitmap(image, 90);
                    image.recycle();
                    image = bitmap;
                    System.gc();
                }
                File file = getPhotoPath();
                // Whichever bitmap was written, rotated or not, is recycled afterwards, so it must
                // not be used after this call.
                UtilsBellaLia.saveBitmapToFile(image, file);
                Log.i(TAG, "image saved to: " + file.getAbsolutePath());
                image.recycle();
            } catch (IOException e) {
                Log.i(TAG, "image saved failed");
                e.printStackTrace();
            }
        }

        @Override
        public ShutterCallback getShutterCallback() {
            return shutterCallback;
        }

        @Override
        public File getPhotoPath() {
            // The file name is the current time formatted by UtilsBellaLia.dateformat plus ".jpg",
            // inside Global.tempProjectFolder. A NullPointerException while building it is caught,
            // and null is returned.
            File path = null;
            try {
                File dir = ((ActivityIAPBase)getActivity()).Global().tempProjectFolder;
                path = new File(dir, UtilsBellaLia.dateformat.format(new Date())
                        + ".jpg");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return path;
        }
    }

    /**
     * Stores the chosen Size and its position in Global; the position indexes
     * supportedPictureSizes in the same order as the adapter labels built in configSpinners.
     */
    public class SpinnerPictureSizeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
            ((ActivityIAPBase)getActivity()).Global().timelapse_size = supportedPictureSizes.get(pos);
            ((ActivityIAPBase)getActivity()).Global().timelapse_size_position = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Stores the entry's displayed text, not a number; takePictureRunnable parses that text into
     * milliseconds on every tick.
     */
    public class SpinnerPictureIntervalOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
            ((ActivityIAPBase)getActivity()).Global().timelapse_interval = parent.getItemAtPosition(pos).toString();
            ((ActivityIAPBase)getActivity()).Global().timelapse_interval_position = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
