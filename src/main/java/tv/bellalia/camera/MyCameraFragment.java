/*
 * Shoots time-lapse frames from a live camera preview and saves each one as a JPEG in the project
 * folder held by the shared Global object. In auto mode a Handler timer runs takePictureRunnable.
 * The runnable starts a focus, onAutoFocus calls timeLapseShootOnce, and that call queues the next
 * run. In manual mode a button, or a loud sound picked up by the noise poller, calls
 * timeLapseShootOnce directly. The isShooting flag lets only one capture run at a time; both
 * saveImage overloads clear it. A picture size chosen in the spinner is stored and later applied
 * by a 300 ms polling runnable that restarts the preview. Each saved frame is decoded again and
 * shown as a translucent overlay of the previous shot.
 */
package tv.bellalia.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityMain;
import tv.bellalia.ActivityTimeLapse;
import tv.bellalia.ActivityWebView;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.SoundMeter;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.ToastCustomed;

/**
 * The host activity is cast to both ActivityTimeLapse and ActivityIAPBase throughout, so it must
 * be both or those casts throw. The fragment also listens to the zoom seek bar, which the camera
 * host wires up once the camera reports a zoom range.
 */
public class MyCameraFragment extends CameraFragment implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * getContract casts the host activity to this interface.
	 */
	public interface Contract {
		void setSingleShotMode(boolean mode);

		boolean isSingleShotMode();
	}

    private static final String TAG = "MyCameraFragment";
    public static final String USE_FFC = "USE_FFC";

	/**
	 * Runs takePictureRunnable after each interval. timeLapseStop clears every pending callback on
	 * it.
	 */
	Handler takePictureHandler;
	/**
	 * Built in onCreateView. timeLapseStart runs it once directly, and autoShootNext reposts it
	 * after each shot.
	 */
	Runnable takePictureRunnable;
    /**
     * A value of -1 means the user has picked nothing yet. configSpinners puts back a saved
     * position after it rebuilds the size adapter, because replacing the adapter resets the
     * selection.
     */
    int spinner_timelapse_size_position = -1;
    int spinner_timelapse_interval_position = -1;
    View rootView;
    /**
     * Non-null only when the activity was started with the MARK_INTENT_ADD_PHOTOS extra. saveImage
     * appends each saved path, and the finish handler returns the list as the "social-image"
     * result extra.
     */
    ArrayList<String> addedPhotos = null;

	private TextView timelapseNumber;
	
	private Spinner pictureSizeSpinner;
	private Spinner pictureIntervalSpinner;

	private View timelapsePause;
	private View timelapseStart;
	private View timelapseFinish;
    private View timelapse_manual_shoot;
    private View timelapse_manual_done;
	private Button airplaneMode;
	private Button lockFocus, lockExposure, lockWhiteBalance;
	private Button beep, dim;
	private View pictureIntervalContainer;
	private TextView timelapse_countdown;

    /**
     * Polls the sound meter every 250 ms while sound-triggered shooting is on in manual mode. It
     * is set to null again when listening stops.
     */
    Handler noiseHandler = null;
    Runnable noiseRunnable = null;
    private SeekBar zoom = null;
    /**
     * Chosen in adjustPreviewParameters from an order of preference that starts with flash off.
     */
    String flashMode = null;
    private SoundMeter mSensor;
    private SpeechRecognizer speechRecognizer;
    private Intent srIntent;

    MediaPlayer beepPlayer;
    /**
     * The most recently saved frame, decoded from its file for the overlay. It is recycled before
     * it is replaced, so only one such bitmap is held at a time.
     */
    Bitmap previousFrameBitmap;
    private ImageView previous_frame;
    private View help;

	ToggleButton toggle_voice_control;
	ToggleButton toggle_onion;
    Switch switch_mode_button;

    /**
     * The mode switch's checked state inverted: checked means manual.
     */
    boolean isAutoMode = true;
    boolean isListeningVoiceControl = false;
    boolean isUsingOnion = true;
	private boolean hasBeep = false;
	/**
	 * Set by the size spinner and cleared only after setPictureParametersIfNeeded succeeds, so a
	 * failed attempt is retried on the next polling tick.
	 */
	private boolean needToSetPictureParameters = false;

    /**
     * Filled lazily by the host's getPictureSize and getPreviewSize, then replaced by the spinner
     * choice and by the preview size picked to match it.
     */
    private Camera.Size currentPictureSize = null;
	private Camera.Size currentPreviewSize = null;
	/**
	 * The widest supported picture size, recorded before configSpinners drops sizes over 2000
	 * pixels.
	 */
	private Camera.Size maxNativeSize = null;
	private View autofocus_indicator;
    private List<Camera.Size> supportedPictureSizes;
	private Handler setPictureParametersHandler = new Handler();
	/**
	 * Each run calls setPictureParametersIfNeeded, which posts this runnable again first. The
	 * result is a polling loop that onResume starts and onPause stops.
	 */
	private Runnable setPictureParametersRunnable = new Runnable() {
		@Override
		public void run() {
			setPictureParametersIfNeeded();
		}
	};

    private static final long setPictureParametersDelay = 300;

	private int isRecording = 0; // 0 = pause, 1 = recording, 2 = stop
	boolean hasStarted = false;
	/**
	 * The two flags always hold opposite values. onLockFocus flips both: while the focus is
	 * locked, timed shots skip autofocus and taps on the preview focus instead.
	 */
	private boolean usingAutoFocus = true;
	private boolean usingTapToFocus = false;
    /**
     * Set when a capture begins. It is cleared by either saveImage overload, or when takePicture
     * throws IllegalStateException.
     */
    boolean isShooting = false;
    /**
     * Side in view pixels of both the on-screen focus indicator and the base tap area passed to
     * the camera.
     */
    final int focusAreaSize = 200;
	boolean meteringAreaSupported = false;

	/**
	 * Passes the front-camera choice through the fragment arguments, which are kept when the
	 * fragment is recreated. useFrontFacingCamera and tapToFocus read it back.
	 */
	public static MyCameraFragment newInstance(boolean useFFC) {
		MyCameraFragment f = new MyCameraFragment();
		Bundle args = new Bundle();

		args.putBoolean(USE_FFC, useFFC);
		f.setArguments(args);

		return (f);
	}

	/**
	 * Reposts itself every 300 ms and does its work only when a new size is waiting and the camera
	 * is open. It sets the chosen picture size, picks a preview size that fits that size's aspect,
	 * and stops the preview while changing the parameters. It then restarts the preview and asks
	 * for a new layout so the view re-measures. For example, choosing a 4:3 picture size moves the
	 * preview to a 4:3 size.
	 */
	private void setPictureParametersIfNeeded() {
		setPictureParametersHandler.postDelayed(setPictureParametersRunnable, setPictureParametersDelay);
		if(needToSetPictureParameters && currentPictureSize != null){
			if(cameraView == null || cameraView.camera == null) {
				return;
			}

			try {
				// change picture size
				Camera.Parameters p = cameraView.camera.getParameters();
				p.setPictureSize(currentPictureSize.width, currentPictureSize.height);
				// adjust preview size
				currentPreviewSize = CameraUtils.getBestAspectPreviewSize(0, currentPictureSize.width, currentPictureSize.height, p);
				p.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);

				Log.i(TAG, "set Size - picture: " + (currentPictureSize == null ? "null" : currentPictureSize.width + " x " + currentPictureSize.height));
				Log.i(TAG, "set Size - preview: " + (currentPreviewSize == null ? "null" : currentPreviewSize.width + " x " + currentPreviewSize.height));

				// The preview is stopped before setParameters because the Camera API does not let
				// the preview size change while the preview is running.
				cameraView.stopPreview();
				cameraView.camera.setParameters(p);
				// The view's own preview size is updated so that its layout uses the new
				// dimensions after the restart.
				cameraView.previewSize = currentPreviewSize;
				cameraView.restartPreview();
				cameraView.requestLayout();

				// Parameters are read back only to log the preview size the driver really applied.
				p = cameraView.camera.getParameters();
				Camera.Size ps = p.getPreviewSize();
				Log.i(TAG, "set Size - preview AFTER: " + (ps == null ? "null" : ps.width + " x " + ps.height));
				// Cleared only here, after every step has succeeded. Any exception leaves the flag
				// set, so the next tick tries again.
				needToSetPictureParameters = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When idle is true, Start is enabled and Pause disabled; when false, the reverse, and the
	 * countdown is shown. Finish is enabled only once a run has started. From then on both
	 * spinners are disabled, and this method never enables them again, so size and interval stay
	 * fixed for the rest of the project.
	 */
	public void controlButtons(boolean idle){

		if (idle) {
			timelapseStart.setEnabled(true);
			timelapsePause.setEnabled(false);

			timelapse_countdown.setVisibility(View.GONE);

			timelapseStart.setAlpha(0.8f);
			timelapsePause.setAlpha(0.4f);
		} else {
			timelapseStart.setEnabled(false);
			timelapsePause.setEnabled(true);

			timelapse_countdown.setVisibility(View.VISIBLE);

			timelapseStart.setAlpha(0.4f);
			timelapsePause.setAlpha(0.8f);
		}
		timelapseFinish.setEnabled(false);
		timelapseFinish.setAlpha(0.4f);

		if (hasStarted){
			timelapseFinish.setEnabled(true);
			timelapseFinish.setAlpha(0.8f);

			pictureSizeSpinner.setEnabled(false);
			pictureIntervalSpinner.setEnabled(false);
		}
	}

	/**
	 * Runs its body once per activity, guarded by the activity's hasCreatedFolder flag. In
	 * add-photos mode no new folder is made and the existing tempProjectFolder is reused, but the
	 * flag is still set. The manual Done button is enabled here, so in manual mode it becomes
	 * usable only after the first shot.
	 */
	public void createProjectFolder(){
		if(!((ActivityTimeLapse) getActivity()).hasCreatedFolder){
			if(getActivity().getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null){
				((ActivityIAPBase) getActivity()).Global().tempProjectFolder= ((ActivityIAPBase) getActivity()).Global().createProjectFolderFromTimeLapse();
				((ActivityIAPBase) getActivity()).trackEvent("projects", "project-create-timelapse", null, 1);
			}
			((ActivityTimeLapse) getActivity()).hasCreatedFolder = true;
			timelapse_manual_done.setEnabled(true);
			timelapse_manual_done.setAlpha(0.8f);
		}
	}

	/**
	 * Refuses to start until the camera preview is running. Otherwise it sets up the folder, marks
	 * the run as recording and switches the buttons. It creates the folder again if it has been
	 * removed from disk, then runs the capture runnable directly so the first frame is taken at
	 * once rather than after one interval.
	 */
	public void timeLapseStart(){
		
		if (!cameraView.inPreview) {
			ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.camera_preview_not_started), Toast.LENGTH_LONG).show();
		} else {
			Log.d(TAG, "timelapse start");
			createProjectFolder();
			hasStarted = true;
			isRecording = 1;
			controlButtons(false);
			
			if(!((ActivityIAPBase) getActivity()).Global().tempProjectFolder.exists()){
				((ActivityIAPBase) getActivity()).Global().tempProjectFolder = ((ActivityIAPBase) getActivity()).Global().createProjectFolderFromTimeLapse();
			}
			
			takePictureRunnable.run();
		}
	}

	/**
	 * Leaves isRecording unchanged. Pause sets it to 0 and Finish sets it to 2, while onPause
	 * keeps it at 1 so that onResume can restart the run.
	 */
	public void timeLapseStop(){
		Log.d(TAG, "timelapse stop");

		controlButtons(true);
		takePictureHandler.removeCallbacksAndMessages(null);
	}

    /**
     * The speech recognizer is released here because it is created lazily and is not torn down in
     * onPause.
     */
    @Override
	public void onDestroy(){
		if (speechRecognizer != null){
			speechRecognizer.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
		Log.i(TAG, "onPause isRecording: " + isRecording);

		timeLapseStop();

		setPictureParametersHandler.removeCallbacks(setPictureParametersRunnable);

		if (beepPlayer != null){
			beepPlayer.release();
			beepPlayer = null;
		}
		setupNoiseListener(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setupBeep();
		Log.i(TAG, "onResume isRecording: " + isRecording);

		if (hasStarted && isRecording == 1){
			Handler handler = new Handler();
			Log.i(TAG, "onResume auto restart timelapse after 4 seconds");
			handler.postDelayed(new Runnable() {
				public void run() {
					if(cameraView.inPreview)
						timeLapseStart();
				}
			}, 4000);
		}else if (isRecording == 2){
            getActivity().finish();
        }
		if(isListeningVoiceControl) {
			setupNoiseListener(true);
		}

		// Starts the 300 ms size-polling loop that onPause stops.
		setPictureParametersIfNeeded();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate isRecording: " + isRecording);

		setHasOptionsMenu(true);
		setCameraHost(new BellaLiaCameraHost(getActivity()));
	}

    /**
     * Turns the loud-sound trigger on or off. When permission to record audio is not yet granted,
     * the toggle is unchecked. Because that fires the toggle's listener, the call sets
     * isListeningVoiceControl to false and calls this method again with false. The meter runs only
     * in manual mode: in auto mode, or when turning off, any running meter is stopped and the
     * poller is cleared.
     */
    public void setupNoiseListener(boolean doListen){
        if(doListen && !((ActivityTimeLapse) getActivity()).requestPermissionRecordAudioIfNeeded()){
            toggle_voice_control.setChecked(false);
            return;
        }
	    if(doListen) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.sound_control_on), Toast.LENGTH_SHORT).show();
        }

        if(isAutoMode || !doListen) {
            if (mSensor != null) {
                try {
                    noiseHandler.removeCallbacksAndMessages(null);
                    noiseHandler = null;
                    noiseRunnable = null;
                    mSensor.stop();
                    mSensor = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            // A new meter is created on every start; a start failure is only logged, and polling
            // still begins.
            mSensor = new SoundMeter();
            try {
                mSensor.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            noiseHandler = new Handler();
            noiseRunnable = new Runnable() {
                @Override
                public void run() {
                    // Once the fragment is detached, nothing is reposted, so the polling loop ends
                    // by itself.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The amplitude is scaled by 10 and compared with 99, so a raw
                                // reading above 9.9 triggers a shot. For example, 12.3 becomes 123
                                // and fires, while 5.0 becomes 50, only logs a bar of 50 pipes and
                                // does not fire.
                                double amp = mSensor.getAmplitude() * 10;
                                int ampInt = (int) amp;
                                String string = "";
                                for (int i = 0; i < ampInt; i++) {
                                    string += "|";
                                }
                                Log.d(TAG, "setupNoiseListener run: " + amp + " = " + string);
                                if (amp > 99) {
                                    timeLapseShootOnce();
                                }

                                // Checks four times a second. Loud ticks that arrive while a save
                                // is still running are dropped by the isShooting guard in
                                // timeLapseShootOnce.
                                noiseHandler.postDelayed(noiseRunnable, 250);
                            }
                        });
                    }
                }
            };
            noiseHandler.postDelayed(noiseRunnable, 250);
        }
    }

    /**
     * Creates the recognizer on first use, with the free-form language model and up to 5 results,
     * and starts listening. Later calls start listening again only while manual mode and voice
     * control are both on. Otherwise the recognizer is destroyed and set to null, so the next call
     * builds it fresh.
     */
    public void setupVoiceListener(){
        if((!isAutoMode && isListeningVoiceControl) || speechRecognizer == null) {
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
                speechRecognizer.setRecognitionListener(new VoiceListener());
                srIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                srIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                srIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
                srIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            }
            speechRecognizer.startListening(srIntent);
        }else{
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Loads beep.mp3 from the app assets through a file descriptor with an offset and length,
     * since assets are read from inside the package. The player is prepared at once. On
     * IOException it is released and set to null, and playBeep then does nothing.
     */
    public void setupBeep(){
        try {
            if (beepPlayer != null){
                beepPlayer.release();
            }
            beepPlayer = new MediaPlayer();

            AssetFileDescriptor afd = getActivity().getAssets().openFd("beep.mp3");
            beepPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            beepPlayer.prepare();

            beepPlayer.setVolume(1.0f, 1.0f);

            afd.close();
        } catch (IOException e) {
            beepPlayer.release();
            beepPlayer = null;
            e.printStackTrace();
        }
    }

    /**
     * Plays only when the beep button has turned sound on. Any playback exception is swallowed so
     * that a failed beep never interrupts a capture.
     */
    public void playBeep(){
        Log.i(TAG, "playBeep - ready");
        if(beepPlayer != null && hasBeep) {
            try{
                Log.i(TAG, "playBeep - play");
                beepPlayer.start();
            }catch(Exception e){
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView!!");

		rootView = inflater.inflate(R.layout.fragment_timelapse, container,
				false);
		
		// The inherited cameraView field is what every other method here uses to reach the camera
		// and check inPreview.
		cameraView=  (CameraView)super.onCreateView(inflater,container,savedInstanceState);
		((ViewGroup) rootView.findViewById(R.id.camera)).addView(cameraView);

        previous_frame = (ImageView) rootView.findViewById(R.id.previous_frame);
        // The overlay sits on top of the preview, so taps land on it. They are passed to
        // tapToFocus when the focus is locked or the fragment is in manual mode.
        previous_frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                    if(usingTapToFocus || !isAutoMode) {
                        Log.i(TAG, "previous_frame touch: x = " + event.getX() + ", y = " + event.getY());
                        MyCameraFragment.this.tapToFocus(event);
                    }
                // Returns false so that this listener does not consume the touch.
                return false;
            }
        });
		autofocus_indicator = rootView.findViewById(R.id.autofocus_indicator);
		autofocus_indicator.setVisibility(View.GONE);
        
        zoom = (SeekBar) rootView.findViewById(R.id.zoom);

		timelapseNumber = (TextView) rootView.findViewById(R.id.timelapse_number);
		timelapseNumber.setText(((ActivityTimeLapse) getActivity()).timelapseCount + "");
		
		pictureSizeSpinner = (Spinner) rootView.findViewById(R.id.pictureSizeSpinner);
		pictureSizeSpinner.setOnItemSelectedListener(new SpinnerPictureSizeOnItemSelectedListener());

		pictureIntervalSpinner = (Spinner) rootView.findViewById(R.id.pictureIntervalSpinner);
		pictureIntervalSpinner.setOnItemSelectedListener(new SpinnerPictureIntervalOnItemSelectedListener());
		
		// The first size and the second interval are the default choices. Their listeners copy
		// them into Global.
		pictureSizeSpinner.setSelection(0);
		pictureIntervalSpinner.setSelection(1);

		// Shared by the auto Finish and manual Done buttons. It stops the timer and sets state 2,
		// so a later onResume closes the activity. The chosen size string and interval are copied
		// into Global for the next screen, and the mode used is tracked. A new project opens the
		// main activity with the folder's URI. In add-photos mode the saved paths are returned as
		// the result instead and the activity finishes.
		View.OnClickListener clickFinish_handler = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timeLapseStop();
				isRecording = 2;
				if(getActivity() != null) {
					// time lapse shooting size
					((ActivityIAPBase) getActivity()).Global().sizeExtract = ((ActivityIAPBase) getActivity()).Global().timelapse_size.width + " x " + ((ActivityIAPBase) getActivity()).Global().timelapse_size.height;
					// time lapse interval
					Global.framerate_extract = ((ActivityIAPBase) getActivity()).Global().timelapse_interval;
					// time lapse mode: auto or manual
					if(isAutoMode) {
                        ((ActivityIAPBase) getActivity()).trackEvent("timelapse", "timelapse-auto", null, 1);
                    }else{
                        ((ActivityIAPBase) getActivity()).trackEvent("timelapse", "timelapse-manual", null, 1);
                    }

                    if(getActivity().getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null) {
                        Intent intent = new Intent(getActivity(), ActivityMain.class);
                        intent.putExtra("previous_project_uri", Uri.fromFile(((ActivityIAPBase) getActivity()).Global().tempProjectFolder));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
                    }else{
                        Log.i(TAG, "add more timelapse photos");
                        Intent intent = new Intent(getActivity(), ActivityMain.class);
                        intent.putStringArrayListExtra("social-image", addedPhotos);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
                    }
                }
			}
		};

        timelapse_manual_shoot = rootView.findViewById(R.id.timelapse_manual_shoot);
        timelapse_manual_shoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeLapseShootOnce();
            }
        });

        timelapse_manual_done = rootView.findViewById(R.id.timelapse_manual_done);
        timelapse_manual_done.setOnClickListener(clickFinish_handler);

		timelapseStart = rootView.findViewById(R.id.timelapse_start);
        timelapseStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeLapseStart();
			}
		});
		
		timelapsePause = rootView.findViewById(R.id.timelapse_pause);
		timelapsePause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timeLapseStop();
				// Setting state 0 here keeps onResume from restarting the run, which it would do
				// if the state were still 1.
				isRecording = 0;
			}
		});
		
		pictureIntervalContainer = rootView.findViewById(R.id.pictureIntervalContainer);
		
		timelapseFinish = rootView.findViewById(R.id.timelapse_stop);
        timelapseFinish.setOnClickListener(clickFinish_handler);

		airplaneMode = (Button) rootView.findViewById(R.id.set_airplane_mode);

		lockFocus = (Button) rootView.findViewById(R.id.lock_focus);
		lockExposure = (Button) rootView.findViewById(R.id.lock_exposure);
		lockWhiteBalance = (Button) rootView.findViewById(R.id.lock_whitebalance);

		beep = (Button) rootView.findViewById(R.id.beep);
		dim = (Button) rootView.findViewById(R.id.dim);

		timelapse_countdown = (TextView) rootView.findViewById(R.id.timelapse_countdown);
		timelapse_countdown.setVisibility(View.GONE);

        airplaneMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system airplane-mode settings. When no activity can handle that
                    // intent, a toast tells the user to open it by hand.
                    startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    ToastCustomed.makeText(getActivity(), "Sorry, cannot handle this. Please go to the System's Settings to enable Airplane Mode yourself.", Toast.LENGTH_LONG).show();
                }
            }
        });

		lockFocus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onLockFocus(v);
			}});

		lockExposure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onLockExposure(v);
			}});

		lockWhiteBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onLockWhiteBalance(v);
			}});


        beep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBeepClick(v);
            }
        });

        dim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDimClick(v);
            }
        });

        help = rootView.findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActivityIAPBase) getActivity()).trackEvent("help", "help-timelapse", null, 1);
				Intent intent = new Intent(getActivity(), ActivityWebView.class);
				intent.putExtra("url", "http://blog.app-help.example/help-time-lapse");
				startActivity(intent);
			}
		});

		//initiate time lapse interval buttons
		controlButtons(true);
		
		// The runnable recomputes the interval from Global on each run, so the value the next
		// autoShootNext call uses always follows the current label.
		takePictureHandler = new Handler();
		takePictureRunnable = new Runnable(){
			@Override
			public void run() {
				// The label must start with an integer followed by a space, or substring and
				// parseInt throw. A label with leading number 5 that contains the seconds text
				// gives 5 × 1000 = 5000 ms. Any other label is read as minutes, so a leading 2
				// gives 2 × 60 × 1000 = 120000 ms.
				interval = 1000; 
				Global global = ((ActivityIAPBase) getActivity()).Global();
				if(global.timelapse_interval.contains(global.secString) || global.timelapse_interval.contains(global.secsString)){
					interval = interval * Integer.parseInt(global.timelapse_interval.substring(0, global.timelapse_interval.indexOf(" ")));
				}else{
					interval = interval * (Integer.parseInt(global.timelapse_interval.substring(0, global.timelapse_interval.indexOf(" ")))*60);
				}
                Log.i(TAG, "global.timelapse_interval: " + global.timelapse_interval);
                Log.i(TAG, "global.secsString: " + global.secsString);

				// With autofocus on, the shot happens later in onAutoFocus; with the focus locked
				// it happens at once. If the preview is not running, no shot is taken and nothing
				// is rescheduled, so the chain stops here.
				if(cameraView.inPreview){
                    if(usingAutoFocus) {
                        autoFocus();
                    }else{
                        timeLapseShootOnce();
                    }
                }
			}
		};

        toggle_voice_control = (ToggleButton) rootView.findViewById(R.id.toggle_voice_control);
        toggle_voice_control. setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is stored before the meter is changed, so that onResume can restore the
                // sound trigger later.
                isListeningVoiceControl = b;

                setupNoiseListener(isListeningVoiceControl);
            }
        });

        toggle_onion = (ToggleButton) rootView.findViewById(R.id.toggle_onion);
        toggle_onion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // With onion skin on, the last frame shows at 0.2 alpha over the preview. With it
                // off, the overlay shows a placeholder icon.
                isUsingOnion = b;

                if(isUsingOnion) {
                    ToastCustomed.makeText(getActivity(), getResources().getString(R.string.onion_enabled), Toast.LENGTH_SHORT).show();
                }else{
                    ToastCustomed.makeText(getActivity(), getResources().getString(R.string.onion_disabled), Toast.LENGTH_SHORT).show();
                }


                if(isUsingOnion && previousFrameBitmap != null && !previousFrameBitmap.isRecycled()) {
                    previous_frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    previous_frame.setImageBitmap(previousFrameBitmap);
                    previous_frame.setAlpha(0.2f);
                }else{
                    previous_frame.setImageResource(R.drawable.settings_empty_icon);
                }
            }
        });

        switch_mode_button = (Switch) rootView.findViewById(R.id.switch_mode_button);
        switch_mode_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Leaving auto mode during a recording presses Pause, which sets state 0 and stops
                // the timer. Entering auto mode unchecks the voice toggle, whose listener then
                // stops the sound meter.
                isAutoMode = !b;

                if(!isAutoMode && isRecording == 1) {
                    // pause recording
                    timelapsePause.performClick();
                }

                if(isAutoMode){
                    toggle_voice_control.setChecked(false);
                }

                refreshUIforAutoMode();
            }
        });
		refreshUIforAutoMode();

        // In add-photos mode the counter starts from the frames_length extra, which is 0 when that
        // extra is absent. The last existing frame becomes the overlay, and an empty list is made
        // to collect the new paths.
        if(getActivity().getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") != null) {
            int addedNum = getActivity().getIntent().getIntExtra("frames_length", 0);
            ((ActivityTimeLapse) getActivity()).timelapseCount = addedNum;
            timelapseNumber.setText(((ActivityTimeLapse) getActivity()).timelapseCount + "");

            previous_frame.setImageBitmap(null);
            if (previousFrameBitmap != null && !previousFrameBitmap.isRecycled()) {
                previousFrameBitmap.recycle();
            }

            File previous_frame_file = (File) getActivity().getIntent().getSerializableExtra("last_frame");
            if(previous_frame_file != null) {
                previousFrameBitmap = BitmapFactory.decodeFile(previous_frame_file.getAbsolutePath());

                if (isUsingOnion) {
                    previous_frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    previous_frame.setImageBitmap(previousFrameBitmap);
                    previous_frame.setAlpha(0.5f);
                } else {
                    previous_frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    previous_frame.setImageBitmap(previousFrameBitmap);
                    previous_frame.setAlpha(1.0f);
                }
            }

            addedPhotos = new ArrayList<>();
        }

		return(rootView);
	}

    /**
     * Shows either the auto controls (interval, Start, Pause, Finish, focus lock, help, dim) or
     * the manual ones (Shoot, Done, voice toggle). In manual mode, Done stays disabled until
     * createProjectFolder has run.
     */
    public void refreshUIforAutoMode(){
        if(isAutoMode){
            pictureIntervalContainer.setVisibility(View.VISIBLE);
            lockFocus.setVisibility(View.VISIBLE);
            timelapseStart.setVisibility(View.VISIBLE);
            timelapsePause.setVisibility(View.VISIBLE);
            timelapseFinish.setVisibility(View.VISIBLE);
            help.setVisibility(View.VISIBLE);
            dim.setVisibility(View.VISIBLE);

            timelapse_manual_shoot.setVisibility(View.GONE);
            timelapse_manual_done.setVisibility(View.GONE);

            toggle_voice_control.setVisibility(View.GONE);
        }else{
            // manual mode: show the lock focus hint
            ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.lock_focus_msg), Toast.LENGTH_SHORT).show();
            pictureIntervalContainer.setVisibility(View.GONE);
            lockFocus.setVisibility(View.GONE);
            timelapseStart.setVisibility(View.GONE);
            timelapsePause.setVisibility(View.GONE);
            timelapseFinish.setVisibility(View.GONE);
            help.setVisibility(View.GONE);
            dim.setVisibility(View.GONE);

            timelapse_manual_shoot.setVisibility(View.VISIBLE);
            timelapse_manual_done.setVisibility(View.VISIBLE);

            toggle_voice_control.setVisibility(View.VISIBLE);
            if(!((ActivityTimeLapse) getActivity()).hasCreatedFolder) {
                timelapse_manual_done.setEnabled(false);
                timelapse_manual_done.setAlpha(0.4f);
            }
        }
    }

	/**
	 * Sets auto focus only when the camera lists it as supported; otherwise the current focus mode
	 * is left as it is.
	 */
	public void setDefaultFocusMode(Camera.Parameters p) {
		List<String> focusModes = p.getSupportedFocusModes();
		if (focusModes != null && p != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				Log.i(TAG, "setDefaultFocusMode: Parameters.FOCUS_MODE_AUTO");
			}
		}
	}

    /**
     * The on/off state is read from the button's own label. A label equal to the "nobeep" text
     * means sound is on, so a tap turns it off and switches the label to "beep", and the reverse.
     * Turning sound on plays a sample beep at once.
     */
    public void onBeepClick(View v){
        Resources r = getActivity().getResources();
        if(r.getString(R.string.nobeep).equals(beep.getText())){
            hasBeep = false;
            ToastCustomed.makeText(getActivity(), r.getString(R.string.beep), Toast.LENGTH_SHORT).show();
            ((Button) v).setText(r.getString(R.string.beep));
        }else{
            hasBeep = true;
            ToastCustomed.makeText(getActivity(), r.getString(R.string.nobeep), Toast.LENGTH_SHORT).show();
            playBeep();
            ((Button) v).setText(r.getString(R.string.nobeep));
        }
    }

    /**
     * The label decides the action, as with the beep button. Dimming sets the window brightness to
     * 0.01 on the 0 to 1 scale. Undimming sets BRIGHTNESS_OVERRIDE_NONE so that the system
     * brightness applies again. Any failure shows a toast.
     */
    public void onDimClick(View v){
        Resources r = getActivity().getResources();
        if(r.getString(R.string.no_dim).equals(dim.getText())){
            // light up screen, just in case
            try {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getActivity().getWindow().setAttributes(lp);

                ToastCustomed.makeText(getActivity(), r.getString(R.string.screen_dim_disabled), Toast.LENGTH_SHORT).show();
                ((Button) v).setText(r.getString(R.string.dim_screen));
            } catch (Exception e) {
                e.printStackTrace();
                ToastCustomed.makeText(getActivity(), r.getString(R.string.dim_screen_failed), Toast.LENGTH_LONG).show();
            }
        }else{
            // dim screen
            try {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = 0.01f;
                getActivity().getWindow().setAttributes(lp);

                ToastCustomed.makeText(getActivity(), r.getString(R.string.screen_dim_enabled), Toast.LENGTH_SHORT).show();
                ((Button) v).setText(r.getString(R.string.no_dim));

            } catch (Exception e) {
                e.printStackTrace();
                ToastCustomed.makeText(getActivity(), r.getString(R.string.dim_screen_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * The button label decides the action. Locking turns off autofocus for timed shots and turns
	 * on tap-to-focus; unlocking does the reverse.
	 */
	public void onLockFocus(View v) {
		Resources r = getActivity().getResources();
		if (((Button) v).getText().toString().equals(r.getString(R.string.lock_focus))) {
			usingAutoFocus = false;
			usingTapToFocus = true;

			ToastCustomed.makeText(getActivity(), r.getString(R.string.lock_focus_msg), Toast.LENGTH_SHORT).show();
			((Button) v).setText(r.getString(R.string.unlock_focus));
		} else {
			usingAutoFocus = true;
			usingTapToFocus = false;

			ToastCustomed.makeText(getActivity(),r.getString(R.string.unlock_focus_msg), Toast.LENGTH_SHORT).show();
			((Button) v).setText(r.getString(R.string.lock_focus));
		}
	}

	/**
	 * Reads the current parameters, flips the auto-exposure lock and writes them back. A
	 * RuntimeException from the camera ends in a failure toast, and that includes a null
	 * cameraView, because NullPointerException is a RuntimeException.
	 */
	public void onLockExposure(View v){
		try {
			Camera mCamera = cameraView.camera;
			Camera.Parameters params = mCamera.getParameters();
			if (params.isAutoExposureLockSupported()) {
				boolean isLocked = params.getAutoExposureLock();
				if (isLocked) {
					params.setAutoExposureLock(false);
					mCamera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "Auto exposure enabled", Toast.LENGTH_SHORT).show();
				} else {
					params.setAutoExposureLock(true);
					mCamera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "Exposure is locked", Toast.LENGTH_SHORT).show();
				}
			} else {
				ToastCustomed.makeText(getActivity(), "Auto exposure lock is not supported", Toast.LENGTH_SHORT).show();
			}
		}catch (RuntimeException e){
			ToastCustomed.makeText(getActivity(), "Lock exposure failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Works like onLockExposure, but for the auto white balance lock.
	 */
	public void onLockWhiteBalance(View v){
		try {
			Camera mCamera = cameraView.camera;
			Camera.Parameters params = mCamera.getParameters();
			if (params.isAutoWhiteBalanceLockSupported()) {
				boolean isLocked = params.getAutoWhiteBalanceLock();
				if (isLocked) {
					params.setAutoWhiteBalanceLock(false);
					mCamera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "Auto white balance enabled", Toast.LENGTH_SHORT).show();
				} else {
					params.setAutoWhiteBalanceLock(true);
					mCamera.setParameters(params);
					ToastCustomed.makeText(getActivity(), "White balance is locked", Toast.LENGTH_SHORT).show();
				}
			} else {
				ToastCustomed.makeText(getActivity(), "Auto white balance lock is not supported", Toast.LENGTH_SHORT).show();
			}
		}catch (RuntimeException e){
			ToastCustomed.makeText(getActivity(), "Lock white balance failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called from adjustPreviewParameters each time the preview is configured. It sorts the
	 * camera's sizes by width, widest first. Collections.sort is stable, so sizes of equal width
	 * keep the driver's order. It keeps the widest size and then drops any size with a side over
	 * 2000, so 4000x3000 goes and 1920x1080 stays. The remaining sizes become "W x H" labels in
	 * the same order, so a spinner position indexes supportedPictureSizes directly.
	 */
	public void configSpinners(Camera.Parameters parameters) {
		Log.i(TAG, "configSpinners");
		supportedPictureSizes = parameters.getSupportedPictureSizes();
		Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				if (lhs.width < rhs.width) {
					return 1;
				} else if (lhs.width > rhs.width) {
					return -1;
				}
				return 0;
			}
		});

		// get(0) requires the camera to report at least one picture size.
		maxNativeSize = supportedPictureSizes.get(0);

		for (Iterator<Camera.Size> iter = supportedPictureSizes.iterator(); iter.hasNext(); ) {
			Camera.Size p = iter.next();
			if(p.width > 2000 || p.height > 2000){
				iter.remove();
			}
		}

		String[] sizeList = new String [supportedPictureSizes.size()];
		for(int i = 0; i < sizeList.length; i ++){
			sizeList[i] = supportedPictureSizes.get(i).width + " x " + supportedPictureSizes.get(i).height;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sizeList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pictureSizeSpinner.setAdapter(adapter);

		// setAdapter resets the selection, so the user's earlier positions are put back
		// afterwards.
		if(spinner_timelapse_interval_position >= 0) {
			pictureIntervalSpinner.setSelection(spinner_timelapse_interval_position);
		}
		if(spinner_timelapse_size_position >= 0) {
			pictureSizeSpinner.setSelection(spinner_timelapse_size_position);
		}
	}
	
	
	/**
	 * Reacts only to user drags. The bar is disabled until the zoom finishes, so zoom requests do
	 * not overlap. Since the bar's maximum was set to the camera's maximum zoom, the progress
	 * value is the zoom index.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(fromUser){
			zoom.setEnabled(false);
			zoomTo(zoom.getProgress()).onComplete(new Runnable() {
				@Override
				public void run() {
					zoom.setEnabled(true);
				}}).go();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		return;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		return;
	}

	

	Contract getContract() {
		return ((Contract) getActivity());
	}

	/**
	 * The delay in milliseconds between shots. takePictureRunnable sets it and autoShootNext reads
	 * it.
	 */
	private long interval;
	
	/**
	 * Acts only while recording. It queues the next capture after interval and starts a countdown
	 * that updates every 100 ms with one decimal place, so 4500 ms left shows "4.5". When the
	 * countdown ends with autofocus on, it shows the focusing text, because the shot waits for the
	 * focus callback.
	 */
	private void autoShootNext(){
		if (takePictureHandler != null && takePictureRunnable != null && isRecording == 1){
			takePictureHandler.postDelayed(takePictureRunnable, interval);

			timelapse_countdown.setVisibility(View.VISIBLE);
			new CountDownTimer(interval, 100){

				@Override
				public void onTick(long millisUntilFinished) {
					timelapse_countdown.setText(String.format("%.1f", millisUntilFinished/1000.0f));
				}

				@Override
				public void onFinish() {
                    if(getActivity() != null) {
                        if (usingAutoFocus) {
                            timelapse_countdown.setText(getActivity().getResources().getString(R.string.auto_focusing));
                        }
                    }
				}
			}.start();
		}
	}


    /**
     * Captures one frame if the preview is running and no other capture is in progress. Only a
     * bitmap is requested, so the host's bitmap saveImage overload handles the result. In an auto
     * recording the next run is queued right after the request, so the interval counts from the
     * request rather than from the end of the save.
     */
    public void timeLapseShootOnce(){

        if(cameraView == null || !cameraView.inPreview) {
            return;
        }
        if(!isShooting) {
            isShooting = true;
        }else{
            // A timed shot that meets a save still running is skipped, but the chain goes on.
            if(isAutoMode && isRecording == 1) {
                autoShootNext();
            }
            return;
        }

        // A pending focus is cancelled so that it cannot fire onAutoFocus and start a second
        // capture.
        cameraView.camera.cancelAutoFocus();

        Log.i(TAG, "createProjectFolder();");
        // The folder is created before the transaction, because getPhotoPath places files in
        // tempProjectFolder.
        createProjectFolder();
        PictureTransaction xact=new PictureTransaction(getCameraHost());
        xact.needBitmap(true);
        xact.needByteArray(false);
        if(cameraView.inPreview) {
            try{
                takePicture(xact);
                playBeep();

                if(isAutoMode && isRecording == 1) {
                    autoShootNext();
                }
            }catch(java.lang.IllegalStateException e) {
                // The guard is released here because no saveImage call will follow. This path
                // queues no next run.
                e.printStackTrace();
                isShooting = false;
            }
        }
    }

	/**
	 * Supplies the camera library with this fragment's choices: a full-bleed preview, the camera
	 * chosen in newInstance, stored sizes, focus handling and saving frames into the project
	 * folder.
	 */
	class BellaLiaCameraHost extends SimpleCameraHost {

		final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
			}
		};

		public BellaLiaCameraHost(Context _ctxt) {
			super(_ctxt);
		}

		@Override
		public boolean useFullBleedPreview() {
			return (true);
		}

		@Override
		public boolean useFrontFacingCamera() {
			// Reads the flag that newInstance stored in the arguments.
			return (getArguments().getBoolean(USE_FFC));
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
		public void autoFocusAvailable() {

		}

		@Override
		public void autoFocusUnavailable() {

		}

		@Override
		public void onCameraFail(CameraHost.FailureReason reason) {
			super.onCameraFail(reason);
			ToastCustomed.makeText(getActivity(), "Sorry, but you cannot use the camera now!", Toast.LENGTH_LONG).show();
		}

        /**
         * Sets up the zoom bar from the camera's zoom range and picks a flash mode, preferring
         * off. It records whether metering areas are supported, rebuilds the size spinner and
         * tries to set auto focus. The library's own adjustments are applied last.
         */
        @Override
		public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
			if(parameters.getMaxZoom() == 0) {
				// A maximum zoom of 0 means the camera has no zoom, so the bar stays disabled and
				// gets no listener.
				zoom.setEnabled(false);
			}else{
				zoom.setMax(parameters.getMaxZoom());
		        zoom.setOnSeekBarChangeListener(MyCameraFragment.this);
	        }

			Log.i(TAG, "adjustPreviewParameters()");

			flashMode = CameraUtils.findBestFlashModeMatch(parameters, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_RED_EYE, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);
			if(parameters.getMaxNumMeteringAreas() > 0 ) {
                meteringAreaSupported = true;
            }

			configSpinners(parameters);
			try {
				setDefaultFocusMode(parameters);
			}catch (RuntimeException e){
				e.printStackTrace();
			}

            return (super.adjustPreviewParameters(parameters));
        }

		@Override
		public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
			return super.adjustPictureParameters(xact, parameters);
		}

		@Override
		public CameraHost.RecordingHint getRecordingHint() {
			return CameraHost.RecordingHint.STILL_ONLY;
		}

		/**
		 * The first call stores the largest size the library reports. Every later call returns the
		 * stored size, which the size spinner may have replaced.
		 */
		@Override
		public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
			if(currentPictureSize == null) {
				currentPictureSize = CameraUtils.getLargestPictureSize(this, parameters);

				Log.i(TAG, "currentPictureSize: " + currentPictureSize.width + ", " + currentPictureSize.height);

				return currentPictureSize;
			}else{
				Log.i(TAG, "currentPictureSize: " + currentPictureSize.width + ", " + currentPictureSize.height);

				return currentPictureSize;
			}
		}

		@Override
		public boolean mirrorFFC() {
			return (true);
		}

        /**
         * The first call picks the preview size closest to a 1280x720 (16:9) aspect and ignores
         * the view's own width and height. Later calls return the stored size, which
         * setPictureParametersIfNeeded updates to match the picture size.
         */
        @Override
        public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
            if(currentPreviewSize == null) {
                currentPreviewSize = CameraUtils.getBestAspectPreviewSize(displayOrientation, 1280, 720, parameters);
            }

            Log.i(TAG, "preview size: " + currentPreviewSize.width + ", " + currentPreviewSize.height);
            return (currentPreviewSize);
        }

		@SuppressLint("NewApi")
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
            try{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(getCameraId(), info);
                    if (info.canDisableShutterSound){
                        cameraView.camera.enableShutterSound(false);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            hideAutoFocusIndicator();

            // Only the focus of an auto-mode recording's timer turns into a shot. Tap-to-focus
            // (manual mode, or focus locked) only focuses.
            if (isAutoMode && isRecording == 1 && usingAutoFocus){
				timeLapseShootOnce();
			}
		}

		/**
		 * Clears the capture guard as well, so either save path lets the next shot through.
		 */
		@Override
		public void saveImage(PictureTransaction xact, byte[] image) {
			Log.i(TAG, "saveImage(PictureTransaction xact, byte[] image)");
			super.saveImage(xact, image);

            isShooting = false;
		}

		/**
		 * Turns portrait bitmaps into landscape by rotating them -90 degrees, so 1080x1920 becomes
		 * 1920x1080. The frame is saved under a timestamped name and, in add-photos mode, its path
		 * is recorded. The large bitmap is recycled, and the overlay is decoded again from the
		 * saved file. View changes are posted with runOnUiThread because views may only be touched
		 * on the main thread. The capture guard is cleared at the end whether or not saving
		 * succeeded.
		 */
		@Override
		public void saveImage(final PictureTransaction xact, Bitmap bitmap) {
			Log.i(TAG, "saveImage(PictureTransaction xact, Bitmap bitmap)");
			File result = null;
			Bitmap original_bitmap = bitmap;

			try {
                if (original_bitmap.getWidth() < original_bitmap.getHeight()) {
					// if bitmap is portrait mode, rotate it to landscape mode
					Log.i(TAG, "saveImage width " + original_bitmap.getWidth() + "  height " + original_bitmap.getHeight());
					bitmap = UtilsBellaLia.rotateBitmap(original_bitmap, -90);
                    // The source bitmap is freed as soon as the rotated copy exists, to keep
                    // memory use down.
                    original_bitmap.recycle();
                }

                result = getPhotoPath();
                // bitmap to file
                UtilsBellaLia.saveBitmapToFile(bitmap, result);

                if (addedPhotos != null) {
                    addedPhotos.add(result.getAbsolutePath());
                }

                // The capture bitmap is freed before the overlay is decoded, so two full-size
                // images are never held at the same time.
                bitmap.recycle();
                bitmap = null;

                final File finalPreviewImage = result;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        double p = currentPreviewSize.width * 1.0 / currentPreviewSize.height;
                        double c = currentPictureSize.width * 1.0 / currentPictureSize.height;

                        previous_frame.setImageBitmap(null);

                        // The old overlay bitmap is detached from the view above and recycled
                        // before it is replaced.
                        if (previousFrameBitmap != null && !previousFrameBitmap.isRecycled()) {
                            previousFrameBitmap.recycle();
                        }

                        if(p >= c) {
                            previousFrameBitmap = BitmapFactory.decodeFile(finalPreviewImage.getAbsolutePath());
                        }else {
                            previousFrameBitmap = BitmapFactory.decodeFile(finalPreviewImage.getAbsolutePath());
                        }

                        if (isUsingOnion) {
                            previous_frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            previous_frame.setImageBitmap(previousFrameBitmap);
                            previous_frame.setAlpha(0.5f);
                        } else {
                            previous_frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            previous_frame.setImageBitmap(previousFrameBitmap);
                            previous_frame.setAlpha(1.0f);
                        }

                        // The shot animation pushes the new frame out of view. When it ends, the
                        // overlay either returns to a faint onion skin or to the placeholder.
                        Animation shot_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.photo_shot_push_down_out);
                        shot_anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            // The frame counter goes up only when the animation ends, so the
                            // number shown lags the save by the animation's length.
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (isUsingOnion) {
                                    previous_frame.setAlpha(0.2f);
                                } else {
                                    previous_frame.setImageResource(R.drawable.settings_empty_icon);
                                }
                                ((ActivityTimeLapse) getActivity()).timelapseCount++;
                                timelapseNumber.setText(((ActivityTimeLapse) getActivity()).timelapseCount + "");
                            }
                        });
                        previous_frame.startAnimation(shot_anim);
                    }
                });

            } catch (Exception e) {
				e.printStackTrace();

				// On failure, both the rotated bitmap and the original are recycled if they are
				// still live, so neither one stays in memory.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				if (original_bitmap != null && !original_bitmap.isRecycled()) {
					original_bitmap.recycle();
					original_bitmap = null;
				}
			}

            isShooting = false;
        }

		@Override
		public Camera.ShutterCallback getShutterCallback() {
			return shutterCallback;
		}

		/**
		 * Builds a JPEG path in tempProjectFolder named by the current time. A
		 * NullPointerException, such as when the activity is already gone, is only logged, and
		 * null is returned.
		 */
		@Override
		public File getPhotoPath() {
			File result = null;
			try {
				result = new File(((ActivityIAPBase) getActivity()).Global().tempProjectFolder, UtilsBellaLia.dateformat.format(new Date()) + ".jpg");
			} catch (NullPointerException e) {
				e.printStackTrace();

			}
			return result;
		}
	}

	  /**
	   * Stores the chosen size in Global and in currentPictureSize and raises the flag, so the
	   * polling loop applies it within 300 ms. The position indexes supportedPictureSizes directly
	   * because the adapter labels were built from that list in the same order.
	   */
	  public class SpinnerPictureSizeOnItemSelectedListener implements
	        AdapterView.OnItemSelectedListener {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos,
	        long id) {
	    	((ActivityIAPBase) getActivity()).Global().timelapse_size = supportedPictureSizes.get(pos);
	    	((ActivityIAPBase) getActivity()).Global().timelapse_size_position = pos;
	    	currentPictureSize = supportedPictureSizes.get(pos);
			needToSetPictureParameters = true;
	    	spinner_timelapse_size_position = pos;
	    }

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	  }
	  
	  /**
	   * Stores the label text that takePictureRunnable parses on its next run. A new choice
	   * therefore takes effect from the next shot.
	   */
	  public class SpinnerPictureIntervalOnItemSelectedListener implements
	        AdapterView.OnItemSelectedListener {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos,
	        long id) {
	    	((ActivityIAPBase) getActivity()).Global().timelapse_interval = parent.getItemAtPosition(pos).toString();
	    	((ActivityIAPBase) getActivity()).Global().timelapse_interval_position = pos;
	    	spinner_timelapse_interval_position = pos;
	    }

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

	  }

	/**
	 * Centres a square of focusAreaSize on the tap by setting its top-left margins. A tap at (500,
	 * 300) gives margins (400, 200). The indicator's layout parameters must be RelativeLayout
	 * ones, or the cast throws.
	 */
	private void showAutoFocusIndicator(MotionEvent e) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) autofocus_indicator.getLayoutParams();
		layoutParams.setMargins((int) e.getX() - focusAreaSize / 2, (int) e.getY() - focusAreaSize / 2, 0, 0);
		layoutParams.width = focusAreaSize;
		layoutParams.height = focusAreaSize;
		autofocus_indicator.setLayoutParams(layoutParams);
		autofocus_indicator.setVisibility(View.VISIBLE);

		Animation fade_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.autofocus_indicator_scaledown);
		autofocus_indicator.startAnimation(fade_anim);
	}

	private void hideAutoFocusIndicator(){
		autofocus_indicator.setVisibility(View.GONE);
	}

	/**
	 * Cancels any pending focus and asks for auto focus on a 200-pixel area around the tap. When
	 * the camera supports metering areas it also meters a 300-pixel area (1.5 times the size).
	 * Each area gets weight 1000, the top of the Camera.Area range. The camera's onAutoFocus later
	 * hides the indicator. When this fails, a toast is shown only for the back camera.
	 */
	protected void tapToFocus(MotionEvent e) {
		if(cameraView != null && cameraView.inPreview) {
			cameraView.camera.cancelAutoFocus();

			Rect focusRect = calculateTapArea(e.getX(), e.getY(), 1f);
			Rect meteringRect = calculateTapArea(e.getX(), e.getY(), 1.5f);

			Camera.Parameters params = cameraView.camera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(new Camera.Area(focusRect, 1000));
			params.setFocusAreas(focusAreas);
			if(meteringAreaSupported){
				List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
				meteringAreas.add(new Camera.Area(meteringRect, 1000));
				params.setMeteringAreas(meteringAreas);
			}

			try {
				cameraView.camera.setParameters(params);
				autoFocus();
				showAutoFocusIndicator(e);

				Log.i(TAG, "cameraView focusRect: left = " + focusRect.left + ", top = " + focusRect.top + ", right = " + focusRect.right + ", bottom = " + focusRect.bottom);
			} catch (RuntimeException e1) {
				if (!getArguments().getBoolean(USE_FFC)) {
					ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.tab_to_focus_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
		return;
	}

	// maps a tap in view coordinates to a camera area in the -1000..1000 range
	private Rect calculateTapArea(float x, float y, float coefficient){
		// Example: a 1000x800 view, a tap at (500, 400), coefficient 1. The area is 200, left =
		// 400 and top = 300. The result is (-200, -250, 200, 250). Clamping keeps the square
		// inside the view, so the result stays within the camera's range.
		int areaSize = (int) (focusAreaSize * coefficient);

		int left = clamp((int) x - areaSize / 2, 0, cameraView.getWidth() - areaSize);
		int top = clamp((int) y - areaSize / 2, 0, cameraView.getHeight() - areaSize);

		Rect rect = new Rect();
		rect.set(left * 2000 / cameraView.getWidth() - 1000, top * 2000 / cameraView.getHeight() - 1000, (left + areaSize) * 2000 / cameraView.getWidth() - 1000, (top + areaSize) * 2000 / cameraView.getHeight() - 1000);
		return rect;
	}
	/**
	 * The maximum is checked first. If the view is smaller than the area, so that max is below
	 * min, the result is max, which can be negative.
	 */
	private int clamp(int x, int min, int max) {
		return (x > max ? max : (x < min ? min : x));
	}

	/**
	 * Logs each recognizer callback. It restarts listening after a no-match error, a speech
	 * timeout or a delivered result, so recognition keeps running while voice control allows it.
	 */
	class VoiceListener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "VoiceListener onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "VoiceListener onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            Log.d(TAG, "VoiceListener onRmsChanged");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "VoiceListener onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "VoiceListener onEndofSpeech");
        }

        @Override
        public void onError(int error) {
            Log.d(TAG, "VoiceListener error " + error);
            // restart listening on speech timeout or no match
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT){
                setupVoiceListener();
            }
        }

        @Override
        public void onResults(Bundle results) {
            String str = new String();
            Log.d(TAG, "VoiceListener onResults: " + results);
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (int i = 0; i < data.size(); i++)
            {
                Log.d(TAG, "VoiceListener result: " + data.get(i));
                str += data.get(i);
            }

            // After each result, setupVoiceListener either listens again or destroys the
            // recognizer, depending on the current mode and voice setting.
            setupVoiceListener();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "VoiceListener onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "VoiceListeneronEvent " + eventType);
        }
    }
}
