/*
 * Serves as a start screen offering ways to begin a video project: camera recording, picking a
 * stored video, selecting photos, time lapse, Instagram or Facebook import, earlier projects and a
 * community screen. On creation it compares the stored version name with the installed one and
 * shows a dialog on first run or after an update. It then counts project folders under the shared
 * temp folder to label the projects button, and recounts in onResume. Camera and picker requests
 * go out through startActivityForResult and return to onActivityResult, which hands the video Uri
 * to startVideoProcessing; the camera's output Uri is kept in videoUri across recreation.
 */
package tv.bellalia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import tv.bellalia.view.ToastCustomed;

public class ActivityCreateProject extends ActivityIAPBase {

	static final String TAG = "ActivityStart";
	/**
	 * Request codes for startActivityForResult; they must stay distinct so onActivityResult can
	 * tell a camera recording from a picked video.
	 */
	static final int CAPTURE_VIDEO = 908;
	static final int PICK_VIDEO = 909;

	public TextView videoNumberView = null;
	/**
	 * Filled in onCreate with this package's info; its versionName is the value stored and
	 * compared by the version check.
	 */
	public PackageInfo pInfo = null;
	/**
	 * Output file of the pending camera request, set in captureVideoButtonClick before the camera
	 * starts and read back in onActivityResult; null until a capture begins.
	 */
	public Uri videoUri = null;

	Button projectsButton = null;

	/**
	 * Intro panel, made visible in onCreate and faded out, then removed, by
	 * onCreateNewProjectClick.
	 */
	View newProject = null;

	/**
	 * The positive button sends the user into the community flow through onComunitiyClick with a
	 * null view; the negative button only dismisses.
	 */
	public void showVersionChangeDialog(boolean versionCondition) {
		String title = getResources().getString(R.string.version_update_title);

		String msg;

		// true for a new user, false for a version update
		if (versionCondition) {
			msg = getResources().getString(R.string.version_new_user_msg);
		} else {
			msg = getResources().getString(R.string.version_update_msg);
		}

		Dialog instagramConfirmationDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(getResources().getString(R.string.explore_button_start), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onComunitiyClick(null);
			}
		}).setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();

		// The window layout is changed before show(): the height is fixed at 350 pixels and the
		// dimming behind the dialog is cleared, so the start screen stays undimmed beneath it.
		Window window = instagramConfirmationDialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.height = 350;
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

		window.setAttributes(lp);

		instagramConfirmationDialog.show();
	}

	/**
	 * Broadcasts the launcher's install-shortcut action for a shortcut that opens this activity
	 * through MAIN, labelled with the app name and logo; duplicate is false so a launcher
	 * honouring that extra does not add a second copy.
	 */
	public void addShortcutToLauncher() {
		Log.i(TAG, "addShortcutToLauncher");

		Intent shortcutIntent = new Intent(getApplicationContext(), ActivityCreateProject.class);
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
		// A double back on a main screen comes here with EXIT to leave the app.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}

		// A missing stored name means first run (dialog with true); a different name means an
		// update (dialog with false); equal names show nothing. The new name is saved before the
		// dialog, so it appears once per version: stored 1.2 with 1.3 installed stores 1.3 and
		// shows the update text, and the next launch matches. A failed package lookup skips the
		// whole check.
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

		// The layout is set here, after the version check, and must precede every findViewById
		// call below, which would return null without it.
		setContentView(R.layout.activity_start);

		newProject = findViewById(R.id.new_project);
		newProject.setVisibility(View.VISIBLE);

		// Runs before the folder count below, which reads Global().tempFolder.
		UtilsBellaLia.applicationInit(this);

		projectsButton = (Button) findViewById(R.id.projectsbutton);

		// count the existing video projects

		int videoNumber = 0;

		// listFiles returns null when the path is not a readable directory; that null, or a null
		// tempFolder, raises the caught NullPointerException, leaving the count at 0 and showing a
		// storage toast.
		try {
			File[] listOfFolders = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder);
			videoNumber = listOfFolders.length;
		} catch (NullPointerException npe) {
			ToastCustomed.makeText(this, "Something wrong. Check your storage.", Toast.LENGTH_LONG).show();
		}

		// A positive count fills the your_projects format string, so 3 folders give that text with
		// 3; zero, including the failure case, uses the no-projects text.
		if (videoNumber > 0) {
			projectsButton.setText(getResources().getString(R.string.your_projects, videoNumber));
		} else {
			projectsButton.setText(getResources().getString(R.string.your_projects_none));
		}

		// A push message's title and text, with its link opened on OK.
		final String notifyLink = getIntent().getStringExtra("notify_link");
		// The dialog appears only when a notify_title extra is present; without notify_link the OK
		// button gets a null listener and just closes the dialog.
		if (getIntent().getStringExtra("notify_title") != null) {
			new AlertDialog.Builder(this)
					.setTitle(getIntent().getStringExtra("notify_title"))
					.setMessage(getIntent().getStringExtra("notify_text"))
					.setPositiveButton(R.string.ok, notifyLink == null ? null : new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notifyLink)));
						}
					}).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Repeats the init and count from onCreate on every resume, so the label reflects projects
		// added or removed while another screen was on top; here a failed listing is only logged.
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
		// The exit animation for the returning picker or camera is set first, whichever request
		// finished.
		overridePendingTransition(0, R.anim.push_up_out);
		if (requestCode == PICK_VIDEO) {
			if (resultCode == RESULT_OK) {
				// A picked video's Uri comes from the result Intent; a null Uri starts nothing.
				Uri choosenVideoUri = data.getData();
				if (choosenVideoUri != null) {
					Log.i(TAG, "video uri = " + choosenVideoUri.getPath());
					startVideoProcessing(choosenVideoUri);
				}

			}

		} else if (requestCode == CAPTURE_VIDEO) {
			// The camera result is not read from data; the file named by videoUri is scanned into
			// the media store, and processing starts with the media-store Uri passed to
			// onScanCompleted rather than the file Uri. A null Uri from the scan starts nothing.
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
	 * Returns a file not yet created in an app-named folder under the public DCIM directory,
	 * creating the folder if needed. Its name is VID_ plus a yyyyMMdd_HHmmss stamp plus .mp4, e.g.
	 * a call at 14:05:09 ends in _140509.mp4, so two calls within the same second give the same
	 * path.
	 */
	private File getOutputMediaFile() {

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}

		// exists() is checked again because mkdirs can fail, for example on read-only or absent
		// storage; the caller then gets null.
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
	 * Checks run in order: camera feature, mounted storage, then output file. videoUri is assigned
	 * before startActivityForResult because onActivityResult reads it. The event is tracked as
	 * soon as a camera exists, even if storage then fails.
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

	// method to switch off project view/ intro
	public void onCreateNewProjectClick(View view) {
		// Fades the panel over 300 ms with acceleration and sets it GONE only when the animation
		// ends; until then it still takes touches.
		newProject.animate().alpha(0f).setDuration(300).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				newProject.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onComunitiyClick(View view) {
		trackEvent("start", "start-community", null, 1L);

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
		// NO_HISTORY finishes ActivitySelectPhotos once the user leaves it, so back does not
		// return to it.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);

		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	// method to select photos from Instagram
	public void chooseImportInstagramClick(View view) {
		trackEvent("start", "start-instagram", null, 1L);

		// Same target as onPreviousProjectsClick, but with a social extra of instagram; the
		// Facebook handler below passes facebook instead.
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
		// EXTRA_LOCAL_ONLY asks the picker for videos already on the device; the result comes back
		// under PICK_VIDEO.
		videoIntent.setType("video/*");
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

		startActivity(new Intent(this, ActivityProjects.class));
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);

	}

	/**
	 * True only for MEDIA_MOUNTED, meaning readable and writable; read-only or absent storage
	 * gives false.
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
