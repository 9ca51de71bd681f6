/*
 * Lets the user put a microphone recording and a chosen music track over a video, preview the mix,
 * and pass the video with those audio files to TaskCombineAudioAndMovie. onCreate sets up a
 * VideoView with a MediaController that cannot be used to scrub. It also restores the project
 * folder and the sections, plus any audio.3gp recording and the music path kept in music.txt.
 * Recording runs a three-second countdown, then plays the video silent with the music while the
 * microphone records; when the video ends, recording stops and a preview follows. The player
 * fields, recordingFile, musicFile, isRecording and countDownTimer are shared by these callbacks,
 * and onPause releases every native player.
 */
package tv.bellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

public class ActivityAudioAndMusic extends ActivityIAPBase{
	private static final String LOG_TAG = "ActivityAudioAndMusic";
	/**
	 * Absolute path of the file currently being recorded, set on each start of recording.
	 */
	private static String mFileName = null;
	/**
	 * Request codes for the two music pickers; onActivityResult handles both the same way.
	 */
	static final int SELECT_MUSIC = 901;
	static final int SEARCH_MUSIC = 902;
	/**
	 * Null whenever audio.3gp is absent at startup or has been deleted, so later checks can test
	 * for null and for existence.
	 */
	private File recordingFile = null;
	private File musicFile = null;
	private File originalAudioFile = null;
	private Uri videoUri = null;
	/**
	 * Read from the intent, or else from the project's local file; in this file the list is only
	 * logged.
	 */
	public ArrayList<VideoSection> sections = null;
	private MediaRecorder mRecorder = null;
	private MediaPlayer   mPlayerRecording = null;
	private MediaPlayer   mPlayerMusic = null;
	private MediaPlayer   mPlayerOiriginalAudio = null;
	private VideoView videoview = null;
	private MediaController controller;
	/**
	 * Runs when the video ends while recording: it stops the recorder and then replays the video
	 * with the new take.
	 */
	private MediaPlayer.OnCompletionListener audioRecordCompleteListener = null;
	/**
	 * Runs when the video ends during a plain preview: it releases the audio players and detaches
	 * itself from the video.
	 */
	private MediaPlayer.OnCompletionListener audioPlayStopListener = null;
	private ImageButton videoPlaybutton = null;
	private ImageButton audioRecordbutton = null;
	private ImageButton audioSearchLocalbutton = null;
	private ImageButton audioSearchOnlinebutton = null;
	private ImageButton audioSearchPicPacbutton = null;
	
	private Button skipAudioButton = null;
	private TextView audioHint = null;
	
	public View loading = null;
	public ProgressBar loading_progress = null;
	public TextView loading_progress_percentage = null;	
	public TextView audio_record_countdown = null;
	private View audio_delete_recording_button = null;
	private View audio_delete_music_button = null;
	
	/**
	 * True from a successful start of recording until it is stopped or paused; it blocks a second
	 * start and decides which completion listener the countdown installs.
	 */
	private boolean isRecording = false;
	/**
	 * Null once the countdown finishes, so onResume only restarts a countdown that had not yet
	 * reached zero.
	 */
	private CountDownTimer countDownTimer = null;
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.fragment_slide_right_enter,R.anim.fragment_slide_right_exit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Picks one of two layouts from the global flag; both must contain every view id looked up
		// below.
		if(!Global().isGalleZo()){
			setContentView(R.layout.activity_audio);
		}else{
			setContentView(R.layout.activity_audio_gallezo);
		}
		
		UtilsBellaLia.applicationInit(this);
		audio_record_countdown = (TextView)findViewById(R.id.audio_record_countdown);
		audio_record_countdown.setVisibility(View.GONE);
		
		audio_delete_recording_button = findViewById(R.id.audio_delete_recording_button);
		audio_delete_music_button = findViewById(R.id.audio_delete_music_button);
		
		loading = findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		loading_progress = (ProgressBar)findViewById(R.id.loading_progress);
		loading_progress.setVisibility(View.GONE);
		loading_progress_percentage = (TextView)findViewById(R.id.loading_progress_percentage);
		loading_progress_percentage.setVisibility(View.GONE);
		
		videoview = (VideoView) findViewById(R.id.video);
		videoUri = (Uri) getIntent().getParcelableExtra("uri");
		// When no project folder is known yet, the folder holding the incoming video becomes the
		// project folder, where audio.3gp, audio.txt and music.txt live.
		if(Global().tempProjectFolder==null){
			File videoFile = new File(videoUri.getPath());
			File tempProjectFolder = videoFile.getParentFile();
			Global().tempProjectFolder = tempProjectFolder;
		}
		
		sections = (ArrayList<VideoSection>) getIntent().getSerializableExtra("sections");
		if(sections==null){
			//get sections from local file
			sections = ActivityMain.readSections(Global());
		}
		
		if(sections!=null){
			for(int i=0;i<sections.size();i++){
				Log.i("ActivityIAPBase", "======= section " + i + " ======= \n" + sections.get(i));
			}
		}
		
		// Controller that stays on screen without a timeout and has its button row hidden, so
		// playback is driven only by this screen's buttons.
		controller = new MediaController(this,false) {
			@Override
			public void hide() {
				super.hide();
				
			}
			
			@Override
			public void show() {
				controller.setEnabled(false);		
				// Looks up the platform's rewind button by name; its parent row, which holds the
				// transport buttons, is made invisible when found.
				int viewId = getResources().getIdentifier("rew", "id", "android");
				if(viewId > 0){
					View rew = controller.findViewById(viewId);        
					View p = (View) rew.getParent();
					p.setVisibility(View.INVISIBLE);		
					
				}
				// A timeout of 0 keeps the controller shown until hide() is called, which onPause
				// does.
				super.show(0);
			}
			
			@Override
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
			}

			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Finishes the activity on Back here, because key events go to the controller
				// while it is shown.
				if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
					((Activity)getContext()).finish();
				}
				return super.dispatchKeyEvent(event);
			}
		};
		
		// Runs each time the video is prepared, including after resume() reopens it following
		// stopPlayback().
		MediaPlayer.OnPreparedListener listener = new MediaPlayer.OnPreparedListener(){
			private boolean hasHideButtons = false;
			
			@Override
			public void onPrepared(MediaPlayer p) {
				Log.i(LOG_TAG,"onPrepared videoview");
				
				// The flag set by playVideoOnly decides the volume: full for preview, silent while
				// recording, so the video's own sound does not reach the microphone.
				if(toPlayOriginalAudioInVideo){
					if(p!=null){
						p.setVolume(1, 1);
					}
				}else{
					if(p!=null){
						p.setVolume(0, 0);
					}
				}
				
				Global.duration_video = videoview.getDuration();
				
				//seekTo beginning
				videoview.seekTo(0);
				controller.show();
				// Finds the platform progress bar by name, disables it and consumes every touch,
				// so the user cannot seek away from the audio players' positions.
				int id = getResources().getIdentifier("mediacontroller_progress", "id", "android");
				if(id>0){
					SeekBar sb = (SeekBar)controller.findViewById(id);
					sb.setEnabled(false);
					sb.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent e) {
							
							return true;
						}
					});
				}
			}
		};
		videoview.setOnPreparedListener(listener);
		videoview.setMediaController(controller);
		controller.setMediaPlayer(videoview);
		controller.setAnchorView(videoview);
		if (videoUri != null) {
			videoview.setVideoURI(videoUri);
			videoview.requestFocus();
		}
		
		audioRecordCompleteListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopRecordingAudio();
				onPreviewClick(null);
			}
		};
		
		audioPlayStopListener = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayingAudio();
				videoview.setOnCompletionListener(null);
			}
		};
		
		// Picks up a recording left from an earlier visit, and the music path saved in music.txt.
		recordingFile = new File(Global().tempProjectFolder, "audio.3gp");
		if(!recordingFile.exists()){
			recordingFile = null;
		}
		String tempmusicFile = retrieveMusic();
		if(tempmusicFile!=null){
			musicFile = new File(tempmusicFile);
		}
		
		videoPlaybutton = (ImageButton) findViewById(R.id.videoPlaybutton);
		videoPlaybutton.setEnabled(true);
		audioRecordbutton = (ImageButton) findViewById(R.id.audio_recordbutton);
		audioRecordbutton.setEnabled(true);
		audioSearchLocalbutton = (ImageButton) findViewById(R.id.audioSearchLocalbutton);
		audioSearchLocalbutton.setEnabled(true);
		audioSearchOnlinebutton = (ImageButton) findViewById(R.id.audioSearchOnlinebutton);
		audioSearchOnlinebutton.setEnabled(true);
		audioSearchPicPacbutton = (ImageButton) findViewById(R.id.audioSearchPicPacbutton);
		audioSearchPicPacbutton.setEnabled(true);
		
		skipAudioButton = (Button) findViewById(R.id.skipAudioButton);
		
		audioHint = (TextView) findViewById(R.id.audio_hint);
		
		checkAudioExist();
		// In this mode the online search button is hidden and the music delete button's layout
		// weight is raised to 2.0.
		if(Global().isStopmotionCN()){
			audioSearchOnlinebutton.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)audio_delete_music_button.getLayoutParams();
			params.weight=2.0f;
			audio_delete_music_button.setLayoutParams(params);
		}
	}


	@Override
	public void onPause() {
		// All native players and the recorder are released while paused, and a running countdown
		// is cancelled; onResume re-enables the buttons and starts that countdown again.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
			isRecording = false;
		}
		// Cancelling keeps the timer object, so onResume can restart it.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		if (mPlayerRecording != null) {
			mPlayerRecording.release();
			mPlayerRecording = null;
		}
		
		if (mPlayerMusic != null) {
			mPlayerMusic.release();
			mPlayerMusic = null;
		}
		
		if (mPlayerOiriginalAudio != null) {
			mPlayerOiriginalAudio.release();
			mPlayerOiriginalAudio = null;
		}
		controller.hide();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		checkAudioExist();
		enableAllButtons();
		// Restarting from the full three seconds means the user sees the whole countdown again
		// after coming back.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer.start();
		}
	}


	/**
	 * Syncs the hint and the two delete buttons with whether the recording and the music file
	 * exist on disk; it is called after every change to either file.
	 */
	public void checkAudioExist(){
		audioHint.setText(getResources().getString(R.string.audio_exist));
		
		if(recordingFile!=null && recordingFile.exists()){
			audioHint.setVisibility(View.VISIBLE);
		}else{
			audioHint.setVisibility(View.GONE);
		}
		
		// Whatever the branch above chose, the hint ends hidden here; startRecordingAudio shows it
		// again with the in-progress text.
		audioHint.setVisibility(View.GONE);
		
		// A delete button is shown and enabled only when its file exists; otherwise it is dimmed
		// to 0.4 alpha and made invisible.
		if(recordingFile!=null && recordingFile.exists()){
			audio_delete_recording_button.setEnabled(true);
			audio_delete_recording_button.setAlpha(1);
			audio_delete_recording_button.setVisibility(View.VISIBLE);
		}else{
			audio_delete_recording_button.setEnabled(false);
			audio_delete_recording_button.setAlpha(0.4f);
			audio_delete_recording_button.setVisibility(View.INVISIBLE);
		}
		
		if(musicFile!=null && musicFile.exists()){
			audio_delete_music_button.setEnabled(true);
			audio_delete_music_button.setAlpha(1);
			audio_delete_music_button.setVisibility(View.VISIBLE);
		}else{
			audio_delete_music_button.setEnabled(false);
			audio_delete_music_button.setAlpha(0.4f);
			audio_delete_music_button.setVisibility(View.INVISIBLE);
		}
		
		
	}
	
	/**
	 * The view's tag selects what is deleted, either "recording" or "music", and in each case a
	 * confirmation dialog is shown only when the file on disk exists.
	 */
	public void onDeleteAudioClick(View v){
		Resources res = getResources(); 
		String type = (String) v.getTag();
		
		if(type.equals("recording")){
			final File originalAudioTxt = new File(Global().tempProjectFolder,"audio.txt");
			// The path is rebuilt from the project folder, so a recording on disk is found even
			// when the field was null.
			recordingFile = new File(Global().tempProjectFolder, "audio.3gp");
			if(recordingFile.exists()){
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res.getString(R.string.cancel_recording))
				.setMessage(res.getString(R.string.cancel_recording_msg))
				.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// audio.txt is removed together with the recording, then the players stop
						// so the deleted take is not still heard.
						if(originalAudioTxt.exists()){
							originalAudioTxt.delete();
						}
						recordingFile.delete();
						recordingFile = null;
						checkAudioExist();
						stopPlayingAudio();
					}           
				})
				.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//do nothing                                
					}
				})
				.show();
			}
		}
		
		if(type.equals("music")){
			// Only the music.txt pointer is deleted; the chosen music file itself stays on disk.
			final File music = new File(Global().tempProjectFolder,"music.txt");
			if(music.exists()){
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res.getString(R.string.cancel_music))
				.setMessage(res.getString(R.string.cancel_music_msg))
				.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						music.delete();
						musicFile = null;
						checkAudioExist();
						stopPlayingAudio();
					}           
				})
				.setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//do nothing                                
					}
				})
				.show();
			}
		}
	}
	
	/**
	 * Greys out the five action buttons and hides skip while recording, so no other action can
	 * start mid-take.
	 */
	public void disableAllButtons(){
		videoPlaybutton.setEnabled(false);
		videoPlaybutton.setAlpha(0.4f);
		audioRecordbutton.setEnabled(false);
		audioRecordbutton.setAlpha(0.4f);
		audioSearchLocalbutton.setEnabled(false);
		audioSearchLocalbutton.setAlpha(0.4f);
		audioSearchOnlinebutton.setEnabled(false);
		audioSearchOnlinebutton.setAlpha(0.4f);
		audioSearchPicPacbutton.setEnabled(false);
		audioSearchPicPacbutton.setAlpha(0.4f);
		skipAudioButton.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses disableAllButtons; it is called when recording stops and on every resume.
	 */
	public void enableAllButtons(){
		videoPlaybutton.setEnabled(true);
		videoPlaybutton.setAlpha(1);
		audioRecordbutton.setEnabled(true);
		audioRecordbutton.setAlpha(1);
		audioSearchLocalbutton.setEnabled(true);
		audioSearchLocalbutton.setAlpha(1);
		audioSearchOnlinebutton.setEnabled(true);
		audioSearchOnlinebutton.setAlpha(1);
		audioSearchPicPacbutton.setEnabled(true);
		audioSearchPicPacbutton.setAlpha(1);
		skipAudioButton.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Read by the video's prepared listener to choose full or zero volume.
	 */
	private boolean toPlayOriginalAudioInVideo = false;
	
	/**
	 * Rewinds and reopens the video; the prepared listener then applies the volume flag stored
	 * here.
	 */
	public void playVideoOnly(boolean toPlayOriginalAudioInVideo){
		videoview.seekTo(0);
		this.toPlayOriginalAudioInVideo = toPlayOriginalAudioInVideo;
		// resume() reopens the video after stopVideoOnly's stopPlayback(), which is what triggers
		// onPrepared again.
		videoview.resume();
		videoview.start();
	}
	
	/**
	 * Leaves the video stopped and released; the next playVideoOnly reopens it.
	 */
	public void stopVideoOnly(){
		videoview.seekTo(0);
		videoview.resume();
		videoview.stopPlayback();
	}
	
	/**
	 * Both pickers return a "music_path" extra; the path is saved to music.txt, the delete buttons
	 * are refreshed and a preview starts at once.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		if(requestCode == SELECT_MUSIC){
			if (resultCode == RESULT_OK) {
				String result=data.getStringExtra("music_path");
				Log.i(LOG_TAG,"SELECT_MUSIC: "+result);
				musicFile = new File(result);
				rememberMusic();
				checkAudioExist();
				onPreviewClick(null);
			}
		}else if(requestCode == SEARCH_MUSIC){
			if (resultCode == RESULT_OK) {
				String result=data.getStringExtra("music_path");
				Log.i(LOG_TAG,"SEARCH_MUSIC: "+result);
				musicFile = new File(result);
				rememberMusic();
				checkAudioExist();
				onPreviewClick(null);
			}
		}
	}


	/**
	 * Opens the same search screen as onSelectBellaLiaClick with the same request code; only the
	 * tracked event differs.
	 */
	public void onSearchMusicClick(View view){
		trackEvent("audio", "audio-click", "audio-click-searchSoundCloud");
		Intent intent = new Intent(this, ActivitySearchBellaLiaMusic.class);
		startActivityForResult(intent, SEARCH_MUSIC);
		overridePendingTransition(R.anim.push_up_in,0);
	}
	
	public void onSelectMusicClick(View view){
		trackEvent("audio", "audio-click", "audio-click-local");
		Intent intent = new Intent(this, ActivitySelectMusic.class);
		startActivityForResult(intent, SELECT_MUSIC);
		overridePendingTransition(R.anim.push_up_in,0);
	}
	
	
	public void onSelectBellaLiaClick(View view){
		trackEvent("audio", "audio-click", "audio-click-bellalia");
		Intent intent = new Intent(this, ActivitySearchBellaLiaMusic.class);
		startActivityForResult(intent, SEARCH_MUSIC);
		overridePendingTransition(R.anim.push_up_in,0);
	}
	
	public void onBackClick(View view){
		onBackPressed();
	}
	
	public void onHelpClick(View view){
		trackEvent("help", "help-audio", null);
		Intent intent = new Intent(this, ActivityWebView.class);
		intent.putExtra("url", "http://blog.videoapp.example/help-add-audio");
		startActivity(intent);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        // A grant runs onRecordClick again with a null view, which is never read there; a
	        // denial or an empty result does nothing.
	        case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	                // permission was granted
	            	onRecordClick(null);
	            }
	            return;
	        }
	    }
	}
	
	
	/**
	 * Stops all audio and the video first, so the countdown starts in silence and recording begins
	 * at the start of the video.
	 */
	public void onRecordClick(View view){
		stopPlayingAudio();
		stopVideoOnly();
				
        // The countdown is created only when the base class reports the permission is available;
        // otherwise onRequestPermissionsResult re-enters this method after a grant.
        if(requestPermissionRecordAudioIfNeeded()){
			// Three seconds with a tick every 100 ms, so the digit refreshes promptly as each
			// second passes.
			countDownTimer = new CountDownTimer(3000, 100) {

				@Override
				public void onTick(long millis) {
					// The timer is cancelled when the user leaves and started again on return;
					// views are only touched while the activity is not finishing.
					if (!isFinishing()) {
						audio_record_countdown.setVisibility(View.VISIBLE);
						// Rounds up to whole seconds: 2950 ms left shows 3, 1950 shows 2, and 950
						// shows 1.
						audio_record_countdown.setText(String.format("%d", millis / 1000 + 1));
					}
				}

				@Override
				public void onFinish() {
					// Cleared first, so a later onResume does not start a countdown that has
					// already fired.
					countDownTimer = null;
					if (!isFinishing()) {
						audio_record_countdown.setVisibility(View.GONE);
						// The video plays silent and only the music plays (false leaves the old
						// recording out), so the new take is recorded over the music alone.
						playVideoOnly(false);
						videoview.setOnCompletionListener(audioPlayStopListener);
						startPlayingAudio(false);
						startRecordingAudio();	
						// Once recording runs, this replaces the stop listener set two lines up,
						// so when the video ends the recorder is stopped first and the preview
						// then replays the video with the new recording.
						if (isRecording)
							videoview.setOnCompletionListener(audioRecordCompleteListener);
					}
				}
			};
			countDownTimer.start();
		}
	}
	
	/**
	 * Plays the video with its own sound together with every audio file present.
	 */
	public void onPlayVideoClick(View view){
		playVideoOnly(true);
		videoview.setOnCompletionListener(audioPlayStopListener);
		startPlayingAudio(true);
	}
	
	public void onPreviewClick(View view){
		playVideoOnly(true);
		videoview.setOnCompletionListener(audioPlayStopListener);
		startPlayingAudio(true);
		
	}
	
	/**
	 * Passes both the recording and the music, and either may be null; with no audio file present
	 * it is tracked as a skip and runs like onSkipAudioClick.
	 */
	public void onCombineAudioClick(View view){
		if((recordingFile!=null && recordingFile.exists()) || (musicFile!=null && musicFile.exists())){
			// do Combine Audio
			new TaskCombineAudioAndMovie(this, videoUri, recordingFile, musicFile).execute();
		}else{
			
			trackEvent("audio", "audio-skip", null);
			
			new TaskCombineAudioAndMovie(this, videoUri, null, null).execute();
		}
	}
	
	
	
	public void onSkipAudioClick(View view){
		trackEvent("audio", "audio-skip", null);
		new TaskCombineAudioAndMovie(this, videoUri, null, null).execute();
	}
	
	
	/**
	 * Toggle button: the first click starts recording and changes its label to stop, and the next
	 * click stops it, alternating from then on.
	 */
	class RecordButton extends Button {
		boolean mStartRecording = true;

		OnClickListener clicker = new OnClickListener() {
			public void onClick(View v) {
				onRecord(mStartRecording);
				if (mStartRecording) {
					setText("Stop recording");
				} else {
					setText("Start recording");
				}
				mStartRecording = !mStartRecording;
			}
		};

		public RecordButton(Context ctx) {
			super(ctx);
			setText("Start recording");
			setOnClickListener(clicker);
		}
	}

	/**
	 * Routes a toggle state to starting or stopping the recorder.
	 */
	private void onRecord(boolean start) {
		if (start) {
			startRecordingAudio();
		} else {
			stopRecordingAudio();
		}
	}

	private void onPlay(boolean start) {
		if (start) {
			startPlayingAudio(true);
		} else {
			stopPlayingAudio();
		}
	}

	/**
	 * Recreates each player from scratch and starts it at once. With withRecording false the
	 * recording is left silent, while music and the original audio still play.
	 */
	private void startPlayingAudio(boolean withRecording) {
		if(withRecording){
			
			if (recordingFile != null && recordingFile.exists()) {
				if (mPlayerRecording != null) {
					mPlayerRecording.release();
					mPlayerRecording = null;
				}
				try {
					mPlayerRecording = new MediaPlayer();
					mPlayerRecording.setDataSource(recordingFile.getAbsolutePath());
					mPlayerRecording.prepare();
					mPlayerRecording.start();
					// Both channels run at 0.8.
					mPlayerRecording.setVolume(Float.parseFloat("0.8"), Float.parseFloat("0.8"));
					// The last player started sets the duration, so when both files exist the
					// music's length is the one kept.
					Global.duration_audio = mPlayerRecording.getDuration();
				} catch (IOException e) {
					Log.e(LOG_TAG, "play recording failed");
				}

			}
			
		}

		// A failed setDataSource or prepare leaves an unprepared player in the field;
		// stopPlayingAudio or onPause releases it later.
		if (musicFile != null && musicFile.exists()) {
			if (mPlayerMusic != null) {
				mPlayerMusic.release();
				mPlayerMusic = null;
			}
			try {
				mPlayerMusic = new MediaPlayer();
				mPlayerMusic.setDataSource(musicFile.getAbsolutePath());
				mPlayerMusic.prepare();
				mPlayerMusic.start();
				mPlayerMusic.setVolume(Float.parseFloat("0.8"), Float.parseFloat("0.8"));
				Global.duration_audio = mPlayerMusic.getDuration();
			} catch (IOException e) {
				Log.e(LOG_TAG, "play music failed");
			}

		}
		
		// No code in this file assigns originalAudioFile, so this branch depends on the field
		// being set from elsewhere.
		if (originalAudioFile != null && originalAudioFile.exists()) {
			if (mPlayerOiriginalAudio != null) {
				mPlayerOiriginalAudio.release();
				mPlayerOiriginalAudio = null;
			}
			try {
				mPlayerOiriginalAudio = new MediaPlayer();
				mPlayerOiriginalAudio.setDataSource(originalAudioFile.getAbsolutePath());
				mPlayerOiriginalAudio.prepare();
				mPlayerOiriginalAudio.start();
				
			} catch (IOException e) {
				Log.e(LOG_TAG, "play original audio failed");
			}

		}
	}

	/**
	 * Releases every audio player; it is safe to call repeatedly, since each field is nulled after
	 * release.
	 */
	private void stopPlayingAudio() {
		Log.i(LOG_TAG,"stopPlayingAudio");
		if (mPlayerRecording != null) {
			mPlayerRecording.release();
			mPlayerRecording = null;
		}
		if (mPlayerMusic != null) {
			mPlayerMusic.release();
			mPlayerMusic = null;
		}
		if (mPlayerOiriginalAudio != null) {
			mPlayerOiriginalAudio.release();
			mPlayerOiriginalAudio = null;
		}
	}

	/**
	 * Starts capture into audio.3gp in the project folder and overwrites any earlier take. A
	 * second call while recording only shows a toast.
	 */
	private void startRecordingAudio() {
		if(isRecording){
			ToastCustomed.makeText(this, "Recording... Please wait until the video is finished", Toast.LENGTH_SHORT).show();
		}else{

			isRecording = true;	
			disableAllButtons();
			
			// The field is reassigned before the file exists, so checkAudioExist still tests
			// existence on disk.
			recordingFile = new File(Global().tempProjectFolder, "audio.3gp");
			mFileName = recordingFile.getAbsolutePath();
			
			// A recorder left by a failed attempt is released before the new one replaces it.
			if (mRecorder != null)
				mRecorder.release();
			mRecorder = new MediaRecorder();
			// MediaRecorder needs the source before the output format, and the format before the
			// encoder and prepare(). This records 44.1 kHz AAC at 96 kbps in a 3GPP file.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setAudioSamplingRate(44100);
			mRecorder.setAudioEncodingBitRate(96000);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(mFileName);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			try {
				// Prepare or start failing resets isRecording, so the countdown does not install
				// the record-complete listener, and any video completion listener is cleared.
				mRecorder.prepare();
				audioRecordbutton.setEnabled(false);
				audioRecordbutton.setAlpha(0.4f);
				audioHint.setVisibility(View.VISIBLE);
				audioHint.setText(getResources().getString(R.string.audio_recording_in_progress));
				mRecorder.start();
				
				trackEvent("audio", "audio-click", "audio-click-record");
				
			} catch (IOException e) {
				isRecording = false;
				Log.e(LOG_TAG, "prepare() failed");
				videoview.setOnCompletionListener(null);
				ToastCustomed.makeText(this, getResources().getString(R.string.audio_record_failed), Toast.LENGTH_LONG).show();
				com.crashlytics.android.Crashlytics.logException(e);
			}catch (IllegalStateException e) {
				isRecording = false;
				Log.e(LOG_TAG, "prepare() failed");
				videoview.setOnCompletionListener(null);
				ToastCustomed.makeText(this, getResources().getString(R.string.audio_record_failed), Toast.LENGTH_LONG).show();
				com.crashlytics.android.Crashlytics.logException(e);
			}catch (RuntimeException e) {
				isRecording = false;
				Log.e(LOG_TAG, "prepare() failed");
				videoview.setOnCompletionListener(null);
				ToastCustomed.makeText(this, getResources().getString(R.string.audio_record_failed), Toast.LENGTH_LONG).show();
				com.crashlytics.android.Crashlytics.logException(e);
			}
		}
	}

	/**
	 * Stops and releases the recorder, then re-enables the buttons and refreshes the delete
	 * buttons, so the new audio.3gp gets its delete button.
	 */
	private void stopRecordingAudio() {
		try{
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
			}
		}catch(RuntimeException e){
			// stop() throws when no audio was captured yet; the recorder is released all the same.
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
		// This runs whether or not a recorder existed, so calling it when idle only refreshes the
		// UI.
		isRecording = false;
		enableAllButtons();
		checkAudioExist();
	}
	
	/**
	 * Saves the music path as one line in music.txt, replacing any earlier entry, so retrieveMusic
	 * can restore it on the next visit; nothing is written when the file is missing.
	 */
	public void rememberMusic(){
		if(musicFile!=null && musicFile.exists()){
			try {
				File music = new File(Global().tempProjectFolder,"music.txt");
				PrintWriter writer;
				writer = new PrintWriter(music);
				writer.println(musicFile.getAbsolutePath());
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the first line of music.txt, or null when the file is missing, empty or unreadable.
	 */
	public String retrieveMusic(){
		String musicPath=null;
		try {
			File music = new File(Global().tempProjectFolder,"music.txt");
			if(music.exists()){
				Scanner scanner = new Scanner(music);
				musicPath = scanner.hasNextLine()?scanner.nextLine():null;
				scanner.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return musicPath;
	}
	
}
