/*
 * Plays the video named by the launching intent's "uri" extra on a loop and lets the user upload
 * it through a share dialog. The inherited shareVideoUri, not the playing URI, decides which file
 * is uploaded; onActivityResult can replace it. Opening the dialog passes, in order, an
 * accounts-permission check, a YouTube-app check, a repeat-share guard and Global().serverHealthy.
 * The dialog then needs a title and, unless isBestBit(), a category before it calls
 * UtilsYoutube.uploadVideo. The static hasSharedToCommunity is cleared in onCreate and set after
 * an upload, so a second upload is refused until the screen is created again.
 */
package tv.bellalia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import tv.bellalia.view.ToastCustomed;

public class ActivityShare extends ActivityShareBase
{
	public static final String TAG = "ActivityShare";
	
	/**
	 * Request code matched in onActivityResult; a RESULT_OK reply with this code replaces
	 * shareVideoUri with the returned data URI.
	 */
	public static final int AVIARY_INTENT = 345;
	
	private VideoView videoview = null;

	/**
	 * Static, so it is one flag across instances; onCreate resets it and a started upload sets it.
	 */
	public static boolean hasSharedToCommunity = false;

	public Switch	switchTimeLapse;
	public Switch	switchStopMotion;
	public Switch	switchLego;
	public Switch	switchMonsterhigh;

	public EditText shareText;
	/**
	 * Last title the user confirmed, or the project title, used to pre-fill the title field each
	 * time the dialog is rebuilt.
	 */
	public String	shareTitle;

	public ProgressBar		loading;
	public ProgressBar		loadingProgress;

	public void onBackClick(
			View v)
	{
		this.onBackPressed();
	}
	
	@Override
	public void onCreate(
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Global().isGalleZo()) {
		    setContentView(R.layout.activity_share_gallezo);
		} else {
		    setContentView(R.layout.activity_share);
		}
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final Uri videoUri =
			(Uri) this.getIntent().getParcelableExtra("uri");
		// A shareVideoUri already set, for example by onActivityResult, is kept; the intent's URI
		// fills it only when it is null.
		if (shareVideoUri==null)
		{
			shareVideoUri = videoUri;
		}

		loading=(ProgressBar) findViewById(R.id.loading);
		loadingProgress=(ProgressBar) findViewById(R.id.loadingProgress);

		videoview= (VideoView) findViewById(R.id.video);
		// The second argument enables fast-forward and rewind buttons. Back pressed while the
		// controller has key focus finishes the activity and is then still passed to the default
		// handling.
		videoController = new MediaController(this, true) {
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
			}
			
			@Override
			public boolean dispatchKeyEvent(
					KeyEvent event)
			{
				if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
					((Activity) getContext()).finish();
				}
				return super.dispatchKeyEvent(event);
			}
		};

		OnPreparedListener onPreparedLisener = new OnPreparedListener()
		{
			@Override
			public void onPrepared(
					MediaPlayer mp)
			{
				// Playback starts from the beginning and loops; the controller is hidden so the
				// video first shows without overlay.
				videoview.seekTo(0);
				videoview.start();
				mp.setLooping(true);
				videoController.hide();
			}
		};
		
		videoview.setOnPreparedListener(onPreparedLisener);
		videoview.setMediaController(videoController);
		videoController.setMediaPlayer(videoview);
		videoController.setAnchorView(videoview);
		// The player always shows the intent's URI, even when shareVideoUri holds a different one.
		videoview.setVideoURI(videoUri);
		videoview.requestFocus();
		hasSharedToCommunity = false;
		
		// For these two flag variants the community share button is removed, so
		// onShowDialogShareClick cannot be reached from it.
		if (Global().isStopmotionCN() || Global().isStopmotionEduCleverstore())
		{
		    View vwShareToCommunity = findViewById(R.id.shareToCommunity);
		    vwShareToCommunity.setVisibility(View.GONE);
		}

		if (Global().isBestBit())
		{

		}
		
		new TaskCheckServerHealthAndNotification(ActivityShare.this).execute();
		ad_hint = findViewById(R.id.share_ad_hint);
		popupSupportDialogOrShowAd();
	}
	
	@SuppressWarnings("deprecation")
	public void onShowDialogShareClick(
			View v)
	{	
		// On false the method stops; onRequestPermissionsResult calls it again with a null view
		// once the GET_ACCOUNTS request is granted.
		if (!this.requestPermissionGetAccountsIfNeeded())
			return;
		
		if (!UtilsBellaLia.isAppInstalled("com.google.android.youtube", ActivityShare.this))
		{
			// Devices whose build fingerprint contains "generic" skip the install prompt and go on
			// to share; others without the YouTube app get the prompt and stop.
			String FINGERPRINT = Build.FINGERPRINT;
			if (!FINGERPRINT.contains("generic"))
			{
				popDialogToInstallYoutube();
				
				return;
			} else {
				Log.i(TAG, "IS EMULATOR");
			}
		}
		
		// Only one upload per screen creation; a second tap just shows a toast.
		if (hasSharedToCommunity)
		{
			ToastCustomed st = ToastCustomed.makeText( ActivityShare.this,
		    		getResources().getString(R.string.share_to_youtube_again),
		    		Toast.LENGTH_SHORT);
		    st.show();
	    	return;
		}

		if (!this.Global().serverHealthy)
		{
			ToastCustomed st = ToastCustomed.makeText( ActivityShare.this,
		    		getResources().getString(R.string.server_down_share),
		    		Toast.LENGTH_LONG);
	    		st.show();
	    	return;
		}
		
		// track
    	this.trackEvent("share", "share-openDialog", null, 1);
    	
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		if (Global().isBestBit())
		{
			View vw = dialog.findViewById(R.id.share_categories);
			vw.setVisibility(View.GONE);
		}

		this.shareText = (EditText) dialog.findViewById(R.id.share_text);
		EditText et = shareText;
		// Uses the remembered title if there is one, otherwise the project title, which is also
		// remembered; if both are null the field stays empty.
		if (this.shareTitle==null)
		{
			String projectTitle = UtilsBellaLia.getProjectTitle(Global());
			if (projectTitle!=null)
			{
				et.setText(projectTitle);
				this.shareTitle = projectTitle;
			}
		} else {
			et.setText(this.shareTitle);
		}
		switchTimeLapse = (Switch) dialog.findViewById(R.id.switch_timelapse);
		switchStopMotion = (Switch) dialog.findViewById(R.id.switch_stopmotion);
		switchLego = (Switch) dialog.findViewById(R.id.switch_lego);
		switchMonsterhigh = (Switch) dialog.findViewById(R.id.switch_monsterhigh);
		final File videoFile;
		String vidFilePath = this.getRealPathFromURI( shareVideoUri );
		videoFile = new File(vidFilePath);
		
		TextView hint = (TextView) dialog.findViewById(R.id.share_hint);
		// The size uses decimal megabytes: a 2,500,000-byte file shows as "2.50Mb". Nothing is
		// shown when the file is absent.
		if (videoFile.exists()) {
			hint.setText(getResources().getString(R.string.size)
					+ String.format(" %.2fMb", videoFile.length()* 1.0 / (1000 * 1000)));
		}

		Button btn_share = (Button) dialog.findViewById(R.id.button_share);
		btn_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The title must be non-empty; an empty field shows a toast and leaves the dialog
				// open.
				if (shareText.getText().toString()!=null && !shareText.getText().toString().isEmpty())
					;
				else
				{
					ToastCustomed st = ToastCustomed.makeText( ActivityShare.this,
				    		getResources().getString(R.string.video_title_required),
				    		Toast.LENGTH_SHORT);
				    st.show();
					return;
				}
				
				// Stored on both Global() and shareTitle, so reopening the dialog shows the typed
				// title.
				Global().video_title = shareText.getText().toString();
				shareTitle = shareText.getText().toString();
				
				// At least one category switch must be on, except for isBestBit(), whose category
				// section was hidden when the dialog was built.
				if (Global().isBestBit() || switchTimeLapse.isChecked() || switchStopMotion.isChecked() ||
				    switchLego.isChecked() || switchMonsterhigh.isChecked())
				{
					;
				}
				else
				{
					ToastCustomed st = ToastCustomed.makeText( ActivityShare.this,
				    		getResources().getString(R.string.video_category_required),
				    		Toast.LENGTH_SHORT);
				    st.show();
					return;
				}

				// The keyboard is closed against the field's window before the dialog holding it
				// is dismissed.
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(shareText.getWindowToken(), 0);
				
				dialog.dismiss();
				// The flag is set only when the file exists and the upload call is made; a missing
				// file only logs, so the user can try again.
				if (videoFile.exists()) {
					String title = shareText.getText().toString();

					UtilsYoutube.uploadVideo(ActivityShare.this,
							videoFile, title,
							switchTimeLapse.isChecked(), switchStopMotion.isChecked(),
							switchLego.isChecked(), switchMonsterhigh.isChecked());
					
					// track
			    	trackEvent("share", "share-Tocommunity", null, 1);
			    	ActivityShare.hasSharedToCommunity = true;
			    	
				} else {
					Log.e(TAG, "Video does not exist. cannot share it.");
				}
			}
		});
	    Log.i(TAG, "show share dialog");
		dialog.show();

	}

	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data)
	{
		if (resultCode==RESULT_OK)
		{
			switch (requestCode)
			{
				case AVIARY_INTENT:
				{
					shareVideoUri = data.getData();
					break;
				}
				default: break;
			}
		}
		
		// Every result reaches the superclass, including ones with other codes or a non-OK result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					onShowDialogShareClick(null);
				}
				break;
			}
		}
	}
}
