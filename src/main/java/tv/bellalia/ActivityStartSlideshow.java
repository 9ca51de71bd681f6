/*
 * Serves as a start screen with the same entry points as the create-project screen: camera or
 * picked video, photos, time lapse, Instagram or Facebook import, earlier projects and community.
 * onCreate runs the version check, then a low-storage warning, then sets the layout, counts
 * project folders for the projects button and styles the title; onResume repeats the count. Camera
 * and picker results reach onActivityResult, which forwards the Uri to startVideoProcessing, with
 * the camera's output Uri kept in videoUri across recreation. Opening earlier projects recounts
 * the folders first and does not navigate when there are none.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.bellalia.view.ToastCustomed;

public class ActivityStartSlideshow extends ActivityIAPBase {

	static final String TAG = "ActivityStartSlideshow";
	/**
	 * Request codes for startActivityForResult, kept distinct so onActivityResult can tell which
	 * request returned.
	 */
	static final int CAPTURE_VIDEO = 908;
	static final int PICK_VIDEO = 909;

	public TextView videoNumberView = null;
	public PackageInfo pInfo = null;
	/**
	 * Camera output Uri, set before the camera starts and read when its result returns; null until
	 * a capture begins.
	 */
	public Uri videoUri = null;

	Button projectsButton = null;

	/**
	 * Title view that receives a typeface loaded from a font file in onCreate.
	 */
	public TextView start_title;

	/**
	 * The flag picks the new-user text (true) or the update text (false); the single OK button
	 * only dismisses.
	 */
	public void showVersionChangeDialog(boolean versionCondition) {
		String title = getResources().getString(R.string.version_update_title_slideshow);

		String msg;

		if (versionCondition) {
			msg = getResources().getString(R.string.version_new_user_msg_slideshow);
		} else {
			msg = getResources().getString(R.string.version_update_msg_slideshow);
		}

		Dialog instagramConfirmationDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		}).create();

		// Before show(), the height is fixed at 350 pixels and the dim-behind flag is cleared, so
		// the screen behind stays undimmed.
		Window window = instagramConfirmationDialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.height = 350;
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		window.setAttributes(lp);

		instagramConfirmationDialog.show();
	}

	/**
	 * Sends the launcher's install-shortcut broadcast for a shortcut opening this activity through
	 * MAIN, with the app name and logo; duplicate is false.
	 */
	public void addShortcutToLauncher() {
		Log.i(TAG, "addShortcutToLauncher");

		Intent shortcutIntent = new Intent(getApplicationContext(), ActivityStartSlideshow.class);
		shortcutIntent.setAction("android.intent.action.MAIN");
		Intent addIntent = new Intent();
		addIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
		addIntent.putExtra("android.intent.extra.shortcut.NAME", getResources().getString(R.string.app_name));
		addIntent.putExtra("duplicate", false);
		addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.logo));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}

	// The camera app may record while this screen is recreated, so the recording's Uri is kept
	// across it for onActivityResult.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("videoUri", videoUri);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			videoUri = savedInstanceState.getParcelable("videoUri");
		}

		// Saves the installed version name before showing the dialog, so it appears once per
		// version: none stored means first run (true), a different one means an update (false). A
		// failed package lookup skips the check.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String prefVesion = UtilsBellaLia.getPrefrenceVersionName(this);

			if (prefVesion == null) {
				UtilsBellaLia.setPreference(this, "version-name", pInfo.versionName);
				showVersionChangeDialog(true);
			} else {
				if (!prefVesion.equals(pInfo.versionName)) {
					UtilsBellaLia.setPreference(this, "version-name", pInfo.versionName);
					showVersionChangeDialog(false);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		/* Check storage availability */
		long availableStorage = UtilsBellaLia.getStorageAvailable();
		Log.i(TAG, "availableStorage: " + availableStorage + " MB");

		if (availableStorage <= 300) {
			if (!Global().hasPopStorageWarning) {
				Global().hasPopStorageWarning = true;

				popDialogGeneral(getResources().getString(R.string.storage_warning_title), getResources().getString(R.string.storage_warning_msg));
			} else {
				ToastCustomed.makeText(this, getResources().getString(R.string.storage_warning_toast), Toast.LENGTH_LONG).show();
			}
		}

		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.activity_start_bestbit);

		UtilsBellaLia.applicationInit(this);

		projectsButton = (Button) findViewById(R.id.projectsbutton);

		// count the existing video projects

		int videoNumber = 0;

		// A null tempFolder or null listing is caught, leaving the count at 0 and showing a
		// storage toast.
		try {
			File[] listOfFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
			videoNumber = listOfFolders.length;
		} catch (NullPointerException npe) {
			ToastCustomed.makeText(this, "Something wrong. Check your storage.", Toast.LENGTH_LONG).show();
		}

		// A positive count fills the your_projects format string, e.g. 2 folders; zero, including
		// a failed listing, uses the no-projects text.
		if (videoNumber > 0) {
			projectsButton.setText(getResources().getString(R.string.your_projects, videoNumber));
		} else {
			projectsButton.setText(getResources().getString(R.string.your_projects_none));
		}

		start_title = (TextView) findViewById(R.id.start_title);
		start_title.setTypeface(Global.getTypeface(this, "Playball-Regular.ttf"));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recounts on each resume so the label follows projects changed on other screens; a failed
		// listing is only logged here.
		UtilsBellaLia.applicationInit(this);

		// count the existing video projects

		int videoNumber = 0;

		try {
			File[] listOfFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
			videoNumber = listOfFolders.length;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		if (videoNumber > 0) {
			projectsButton.setText(getResources().getString(R.string.your_projects, videoNumber));
		} else {
			projectsButton.setText(getResources().getString(R.string.your_projects_none));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sets the exit animation for the returning picker or camera before handling either
		// result.
		overridePendingTransition(0, R.anim.push_up_out);
		if (requestCode == PICK_VIDEO) {
			if (resultCode == RESULT_OK) {
				// The picked video's Uri comes from the result Intent; null starts nothing.
				Uri choosenVideoUri = data.getData();
				if (choosenVideoUri != null) {
					Log.i(TAG, "video uri = " + choosenVideoUri.getPath());
					startVideoProcessing(choosenVideoUri);
				}

			}

		} else if (requestCode == CAPTURE_VIDEO) {
			// The recorded file in videoUri is scanned into the media store, and processing starts
			// with the scanner's Uri from onScanCompleted; if the scan yields no Uri, nothing
			// starts.
			if (resultCode == RESULT_OK && videoUri != null) {
				if (videoUri != null) {
					Log.i(TAG, "video uri = " + videoUri.getPath());
					final String[] videoFilePaths = { videoUri.getPath() };
					MediaScannerConnection.scanFile(this, videoFilePaths, null, new MediaScannerConnection.MediaScannerConnectionClient() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							if (uri != null) {
								startVideoProcessing(uri);
							}
						}

						@Override
						public void onMediaScannerConnected() {
						}
					});
				}
			}
		}
	}

	/**
	 * Both result paths end here, passing the Uri to ActivityMain under the uri extra.
	 */
	public void startVideoProcessing(Uri choosenVideoUri) {
		Intent intent = new Intent(this, ActivityMain.class);
		intent.putExtra("uri", choosenVideoUri);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, 0);
	}

	/**
	 * Builds VID_ plus a yyyyMMdd_HHmmss stamp plus .mp4 in an app-named DCIM folder; it returns
	 * null with a toast if the folder still does not exist after mkdirs, and calls within the same
	 * second share a name.
	 */
	private File getOutputMediaFile() {

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}

		if (!mediaStorageDir.exists()) {
			ToastCustomed.makeText(this, "Something wrong with the storage?", Toast.LENGTH_LONG).show();
			return null;

		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;

		mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");

		return mediaFile;
	}

	/**
	 * Requires a camera feature, then mounted storage, then an output file. videoUri is set before
	 * startActivityForResult because the result handler reads it.
	 */
	public void captureVideoButtonClick(View view) {
		/* Create intent and record a video with the camera */
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			ToastCustomed.makeText(this, "This feature is not currently available on this device", Toast.LENGTH_LONG).show();
		} else {
			trackEvent("start", "start-captureVideo", null, 1L);
			if (isExternalStorageAvailable()) {
				Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				File outputFile = getOutputMediaFile();
				if (outputFile == null) {
					return;
				}
				videoUri = Uri.fromFile(outputFile);
				videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

				startActivityForResult(videoIntent, CAPTURE_VIDEO);
				overridePendingTransition(R.anim.push_down_in, 0);
			} else {
				ToastCustomed.makeText(this, "No external storage available", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onComunitiyClick(View view) {
		trackEvent("start", "start-community", null, 1L);

		// Without the YouTube app, found by package name, the base class's install dialog replaces
		// navigation to ActivityCommunity.
		if (!UtilsBellaLia.isAppInstalled("com.google.android.youtube", this)) {
			popDialogToInstallYoutube();

		} else {
			Intent intent = new Intent(this, ActivityCommunity.class);
			startActivity(intent);

			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		}
	}

	public void onSelectPhotosClick(View view) {
		trackEvent("start", "start-gallery", null, 1L);

		Intent intent = new Intent(this, ActivitySelectPhotos.class);
		// NO_HISTORY finishes ActivitySelectPhotos once the user leaves it.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);

		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	// method to select photos from Instagram
	public void chooseImportInstagramClick(View view) {
		trackEvent("start", "start-instagram", null, 1L);

		// The social extra is instagram here and facebook in the handler below; both open
		// ActivityProjects.
		Intent intent = new Intent(this, ActivityProjects.class);
		intent.putExtra("social", "instagram");
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	// method to select photos from Facebook
	public void chooseImportFacebookClick(View view) {
		trackEvent("start", "start-facebook", null, 1L);
		Intent intent = new Intent(this, ActivityProjects.class);
		intent.putExtra("social", "facebook");
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public void chooseVideoButtonClick(View view) {
		trackEvent("start", "start-video", null, 1L);
		/* Create intent and choose a video */
		Intent videoIntent = new Intent();
		videoIntent.setType("video/*");
		// Restricts the picker to videos already on the device; the result returns under
		// PICK_VIDEO.
		videoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		videoIntent.setAction(Intent.ACTION_PICK);
		startActivityForResult(videoIntent, PICK_VIDEO);
		overridePendingTransition(R.anim.push_down_in, 0);
	}

	public void onTimeLapseClick(View view) {
		trackEvent("start", "start-timelapse", null, 1L);

		Intent intent = new Intent(this, ActivityTimeLapse.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	@Override
	public void onPreviousProjectsClick(View view) {
		trackEvent("start", "start-projects", null, 1L);

		// Recounts folders at click time instead of trusting the button label; with none,
		// including a failed listing, a toast replaces navigation, so ActivityProjects opens only
		// when at least one folder exists.
		int videoNumber = 0;

		try {
			File[] listOfFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
			videoNumber = listOfFolders.length;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

		if (videoNumber == 0) {
			ToastCustomed.makeText(this, getResources().getString(R.string.no_projects_alert), Toast.LENGTH_SHORT).show();
		} else {
			startActivity(new Intent(this, ActivityProjects.class));
			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		}

	}

	/**
	 * True only for MEDIA_MOUNTED; read-only or absent storage gives false.
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {

		finish();
	}

}
