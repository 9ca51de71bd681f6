/*
 * Drives a project's frame-editing screen. The project's frames fill a grid where each tap toggles
 * selection, and a pager shows only the selected frames, which a Handler loop can play in turn.
 * The parallel lists imageFiles and imageSelecteds, with the running count numSelected, are shared
 * state that the handlers must edit together. After each structural change the order and selection
 * are written to order.txt and select.txt in the project folder, and both adapters are notified.
 * onCreate starts one of three tasks, chosen from the launching intent's extras, or opens the
 * extraction dialog. Long-click actions edit single frames, and the speed and create-video dialogs
 * work out length estimates before runTaskCombine hands the job to TaskCombineFramesToMovie.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import tv.bellalia.instagram.TaskDownloadSocialImages;
import tv.bellalia.model.VideoSection;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

/**
 * Global(), trackEvent, popDialogForUpgrade and the image loader fields are used without a
 * declaration here, so they come from ActivityIAPBase.
 */
public class ActivityMain extends ActivityIAPBase {

	public static final String TAG = "ActivityMain";

	public Resources appResources;

	/**
	 * Both hints are shown together while nothing is selected and hidden once one frame is;
	 * setSelectAtLeastOneFrameHint is the only method here that switches them.
	 */
	public View select_frame_hint;
	public View preview_window_hint;

	public GridView gridview;
	public ViewPager pager;
	/**
	 * The grid adapter lists every frame, and the pager adapter lists only the selected ones. Any
	 * change to the lists or the selection must notify both, or the pager's page count and page
	 * contents fall out of step with numSelected.
	 */
	public ImagePagerAdapter adapterPager;
	public BaseAdapter adapterGrid;
	// on click of the number in the show preview window, scroll to the image
	// position.
	private View.OnClickListener previewSyncListener = new View.OnClickListener() {
		// The tag is the frame's index in imageFiles, stored as a string by
		// ImagePagerAdapter.instantiateItem. It is not the pager position, so the grid scrolls to
		// the frame itself.
		public void onClick(View v) {
			if (v.getTag() != null) {
				int position = Integer.parseInt("" + v.getTag());
				gridview.smoothScrollToPosition(position);
			}
		}
	};

	/**
	 * The ordered frame files of the project. Index i here and index i in imageSelecteds describe
	 * the same frame, so every insert, remove, reverse or move is made on both lists together.
	 */
	public ArrayList<File> imageFiles;
	/**
	 * Stays null until a loading task fills it. Click handlers test it for null and do nothing
	 * until then.
	 */
	public ArrayList<Boolean> imageSelecteds = null;
	/**
	 * Kept by hand as the count of true entries in imageSelecteds. The pager's getCount returns
	 * it, so any selection change must also update this number.
	 */
	public int numSelected = 0;
	/**
	 * A value of -1 marks the count of selected frames with a transition as stale.
	 * calculateNumTransition recomputes it only then, and the transition actions reset it to -1
	 * after renaming a file.
	 */
	public int numTransition = -1;

	/**
	 * Java-serialized maps stored in the project folder as texts.hashmap and videos.hashmap.
	 * videos is loaded in onCreate, and texts is written only when it is non-null.
	 */
	public HashMap<String, String> texts = null;
	public HashMap<String, VideoSelection> videos = null;

	/**
	 * SeekBar progress for the duration of each frame, turned into a duration string by
	 * UtilsBellaLia.mapVideoSpeedProgressToDuration. While transitions are in use it is raised to
	 * at least getFrameTransitionMinProgress.
	 */
	public int speedCurrent = 80;

	/**
	 * onStopTasks destroys the runningProcess of these controllers to abort extraction or
	 * combining.
	 */
	public org.welnorel.android.FfmpegController ffmpegExtract;
	public org.welnorel.android.FfmpegController ffmpegCombine;

	public View loadingContainer;
	public View loadingStop;
	public ProgressBar loadingProgress;
	public TextView loadingText;

	/**
	 * Index in imageFiles of the frame marked by the cut action, or -1 when no paste is pending.
	 * Delete, duplicate and bulk removal shift it so that it keeps pointing at the same frame.
	 */
	public int cut_image_position = -1;
	/**
	 * Index of the frame the single-frame dialog acts on. It is set by a long click or by a grid
	 * item's edit button, and it is read again in onActivityResult to place a painted frame.
	 */
	public int long_click_position;

	// current position in the preview pager
	private int previewCurrent = 0;

	public TextView create_video_title;
	TextView create_video_duration;
	TextView create_slideshow_duration;
	public TextView set_video_speed_text;
	public TextView set_extract_speed_text;
	public EditText video_title;
	public EditText video_subtitle;
	public Spinner spinner_size_video;
	public SeekBar setVideoSpeed;
	public SeekBar setExtractSpeed;

	public Spinner spinner_size;

	/**
	 * Set as soon as the create dialog is built, so that updateSpeed can toggle its slideshow
	 * buttons. It is null before the first create dialog.
	 */
	public Dialog dialogCreateVideo;

	/**
	 * The most recent combine task, kept so that stopSlideshowPreview and onStopTasks can cancel
	 * it.
	 */
	public TaskCombineFramesToMovie taskCombineFramesToMovie = null;
	public SeekBar.OnSeekBarChangeListener setSpeedListener;
	public SeekBar.OnSeekBarChangeListener setExtractSpeedListener;
	public ImageView slideshow_preview;
	public View slideshow_preview_loading_container;
	public Button slideshow_preview_stop;

	/**
	 * previewRunnable reposts itself on previewHandler. Removing the handler's callbacks is the
	 * way the loop is stopped.
	 */
	private Handler previewHandler;
	private Runnable previewRunnable;
	ImageView preview_play = null;
	boolean isPreviewing = false;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes any pending preview step so the pager isn't driven while paused, then writes the
		// selection to select.txt.
		previewHandler.removeCallbacksAndMessages(null);
		saveSelects();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Closes the screen with a slide-right animation. The transition must be overridden right
		// after finish to take effect for this exit.
		finish();

		overridePendingTransition(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit);
	}

	// on back button click, if slideshow preview shown, hide it first. if not
	// finish this activity.
	public void onBackClick(View v) {
		// While the slideshow preview overlay is visible, back only closes the preview. Otherwise
		// the base class handles back, which reaches the finish and animation override above.
		if (slideshow_preview != null
				&& slideshow_preview.getVisibility() == View.VISIBLE) {
			stopSlideshowPreview(null);
		} else {
			super.onBackPressed();
		}
	}

	public void stopSlideshowPreview(View v) {
		// Cancels the preview render and hides every part of the preview overlay, including its
		// hint. It relies on runTaskCombine having created the task first, since the overlay is
		// only shown from there.
		taskCombineFramesToMovie.cancel(true);
		slideshow_preview.setVisibility(View.GONE);
		slideshow_preview_stop.setVisibility(View.GONE);
		slideshow_preview_loading_container.setVisibility(View.GONE);
		findViewById(R.id.slideshow_preview_hint).setVisibility(View.GONE);
		removeAdViewTop();
	}

	/**
	 * Reads the options from the create dialog, saves the title and subtitle, then starts
	 * TaskCombineFramesToMovie. For a preview, the task gets the overlay ImageView and the hidden
	 * dialog.
	 */
	public void runTaskCombine(Dialog dialog, boolean isPreview,
			Global.SlideShowAnimation animation) {

		// Brings framerate_video and animation_len in Global up to date with speedCurrent before
		// the task reads them.
		updateSpeed();

		// 0 means no square output, 1 means fit and 2 means crop. The crop check comes second, so
		// crop would win if both boxes were ticked, although the dialog's listeners keep them
		// exclusive.
		int square = 0;
		if (((CheckBox) dialog.findViewById(R.id.checkbox_square_fit))
				.isChecked()) {
			square = 1;
		}
		if (((CheckBox) dialog.findViewById(R.id.checkbox_square_crop))
				.isChecked()) {
			square = 2;
		}

		trackEvent("square", "createVideo-square", "createVideo-square"
				+ square, 1);

		// Once the dialog's dismiss listener has nulled these fields, reading them throws. The
		// exception is logged, and the Global title and subtitle keep their earlier values.
		try {
			Global().video_title = video_title.getText().toString();
			Global().video_subtitle = video_subtitle.getText().toString();
		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
		}

		if (Global().video_title != null) {
			UtilsBellaLia.saveProjectTitle(Global(), Global().video_title);
		}
		if (Global().video_subtitle != null) {
			UtilsBellaLia.setDirectedBy(this, Global().video_subtitle);
		}

		// if preview, use same dialog, otherwise dismiss it
		if (!isPreview) {
			dialog.dismiss();
		} else {
			dialog.hide();
		}

		taskCombineFramesToMovie = new TaskCombineFramesToMovie(this);

		// Tells later code whether this run uses an animation. The create and preview buttons here
		// pass null, so from this dialog the flag ends up false.
		if (animation != null) {
			Global().usingAnimationInSlideshow = true;
		} else {
			Global().usingAnimationInSlideshow = false;
		}

		if (isPreview) {
			// The preview draws into the overlay, so the overlay, its stop button and its loading
			// view are shown before the task starts. The hint appears only in best-bit mode.
			slideshow_preview.setVisibility(View.VISIBLE);
			slideshow_preview_stop.setVisibility(View.VISIBLE);
			slideshow_preview_loading_container.setVisibility(View.VISIBLE);
			if (Global().isBestBit()) {
				findViewById(R.id.slideshow_preview_hint).setVisibility(
						View.VISIBLE);
			}
			taskCombineFramesToMovie.setPreview(slideshow_preview, dialog);
		}

		taskCombineFramesToMovie.setSquare(square);
		taskCombineFramesToMovie.setAnimation(animation);
		taskCombineFramesToMovie.execute();
	}

	public void onHelpClick(View v) {

		trackEvent("help", "help-selectPictures", null);
		Intent intent = new Intent(this, ActivityWebView.class);
		intent.putExtra("url", "http://blog.photoapp.example/help-select-pictures");
		startActivity(intent);
	}

	Button paste_before;
	Button paste_after;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with the bottom controls hidden.
		setContentView(R.layout.activity_main);

		findViewById(R.id.bottom_controls).setVisibility(View.GONE);

		appResources = getResources();

		// Keeps the screen on for the whole activity, since extraction and combining run long.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// applicationInit runs before readVideos, which needs Global().tempProjectFolder.
		UtilsBellaLia.applicationInit(this);

		videos = readVideos(Global());

		slideshow_preview = (ImageView) findViewById(R.id.slideshow_preview);
		slideshow_preview_stop = (Button) findViewById(R.id.slideshow_preview_stop);
		slideshow_preview_loading_container = findViewById(R.id.slideshow_preview_loading_container);

		loadingContainer = findViewById(R.id.loading_container);
		loadingStop = findViewById(R.id.loading_stop_tasks);
		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		loadingText = (TextView) findViewById(R.id.loading_text);
		// The loading area starts with only its container untouched. The start-up branches below
		// decide whether the stop button shows.
		loadingStop.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		loadingText.setVisibility(View.GONE);

		gridview = (GridView) findViewById(R.id.gridview);
		adapterGrid = new ImageGridAdapter();

		gridview.setAdapter(adapterGrid);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// A tap flips the frame's flag and shows or hides the mask on the tapped cell
				// directly, with no grid refresh. numSelected moves by one to match. The pager is
				// notified because its page count and the mapping of pages to files have changed.
				if (imageSelecteds != null) {
					imageSelecteds.set(position, !imageSelecteds.get(position));

					if (imageSelecteds.get(position)) {
						((RelativeLayout) v).findViewById(R.id.selected_mask)
								.setVisibility(View.VISIBLE);
						numSelected++;
					} else {
						((RelativeLayout) v).findViewById(R.id.selected_mask)
								.setVisibility(View.GONE);
						numSelected--;
					}

					setSelectAtLeastOneFrameHint();

					adapterPager.notifyDataSetChanged();
				}
			}
		});

		// A long press records the index and opens the single-frame action dialog. Returning true
		// stops a normal click from also toggling the selection.
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int pos, long id) {
				Log.v("long clicked", "pos: " + pos);
				long_click_position = pos;
				showDialogEditSinglePhoto();
				return true;
			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		adapterPager = new ImagePagerAdapter();
		pager.setAdapter(adapterPager);
		pager.setCurrentItem(0);
		// Uses PreviewPageTransformer, which fades pages in place instead of sliding them.
		pager.setPageTransformer(true, new PreviewPageTransformer());

		select_frame_hint = findViewById(R.id.select_frame_hint);
		preview_window_hint = findViewById(R.id.preview_window_hint);

		ArrayList<String> selectedImages = null;

		// For Instagram
		ArrayList<String> urls = getIntent().getStringArrayListExtra(
				"social-image-urls");
		ArrayList<String> video_urls = getIntent().getStringArrayListExtra(
				"social-video-urls");
		selectedImages = getIntent().getStringArrayListExtra("social-image");

		// Both modes start from the same speed value.
		if (Global().isBestBit()) {
			speedCurrent = 75;
		} else {
			speedCurrent = 75;
		}

		Uri previous_project_uri = (Uri) getIntent().getParcelableExtra(
				"previous_project_uri");

		// Priority: resume a previous project from its Uri, then download social image and video
		// URLs, then copy the given local image paths, and otherwise ask for extraction settings.
		// Only the extraction path shows the loading stop button here.
		if (previous_project_uri != null) {
			// to continue working on a previous project
			(new TaskExtractFrames(this)).execute(null, previous_project_uri);
		} else if (urls != null) {
			loadingStop.setVisibility(View.GONE);
			(new TaskDownloadSocialImages(this, urls, video_urls)).execute();
		} else if (selectedImages != null) {
			// If images were passed (eg from instagram import)
			// copy them into our
			// tempFolder and use as source images
			(new TaskCopyPhotosToProject(this)).execute(selectedImages);
		} else {
			loadingStop.setVisibility(View.VISIBLE);
			showDialogExtractFrames();
		}

		// A self-posting loop. Each run shows page previewCurrent, advances it, and posts the next
		// run after one frame duration. previewStart and previewStop start and stop it.
		previewHandler = new Handler();
		previewRunnable = new Runnable() {
			@Override
			public void run() {
				// The loop continues while previewCurrent is a valid page. Past the last selected
				// frame it jumps back to page 0 without animation and stops. With 3 selected
				// frames it shows pages 0, 1 and 2, then resets on the fourth run.
				if (numSelected > 0 && previewCurrent >= 0
						&& previewCurrent < numSelected) {
					pager.setCurrentItem(previewCurrent, true);
					previewCurrent++;

					// The duration string is turned into seconds by parseFraction and then into
					// milliseconds. A value of 0.5 would post the next page after 500 ms.
					String duration = UtilsBellaLia.mapVideoSpeedProgressToDuration(
							Global(), speedCurrent, false,
							Global().secString, Global().secsString);
					previewHandler.postDelayed(previewRunnable,
							(long) (UtilsBellaLia.parseFraction(duration) * 1000));
				} else {
					previewCurrent = 0;
					pager.setCurrentItem(previewCurrent, false);
					previewStop();
				}
			}
		};

		// Shown only on the first launch, since the method checks and sets a preference.
		popupDialogNewFeaturePaintPhoto();
	}

	/**
	 * Builds the single-frame action dialog for long_click_position. It is undimmed and
	 * cancellable. Every button in it routes through onActionSingleFrameClick using its tag.
	 */
	protected void showDialogEditSinglePhoto() {
		final Dialog dialog = new Dialog(this, R.style.DialogLongClickFrame);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = dialog.getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialog_action_single_frame,
				null);

		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Clears the dim flag so the grid stays fully visible behind the dialog.
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(lp);
		lp.alpha = 0.97f;

		// The dialog is shown before its buttons are looked up and wired. Its content view is
		// already set, so the lookups find them.
		dialog.show();

		paste_before = (Button) dialog_view.findViewById(R.id.paste_before);
		paste_after = (Button) dialog_view.findViewById(R.id.paste_after);

		// Paste is possible only when a cut is pending. Both buttons are disabled first, then
		// enabled only in that case.
		paste_before.setEnabled(false);
		paste_after.setEnabled(false);

		if (cut_image_position >= 0) {
			paste_before.setEnabled(true);
			paste_after.setEnabled(true);
		}

		// Set click listener for paste after, before, cut
		// and use tag attribute to obtain the action
		setActionSingleFrameButtonsClickListeners(dialog,
				(ViewGroup) dialog_view);

		trackEvent("selectPictures", "selectPictures-editphoto", null, 1);
	}

	/**
	 * Clears any pending step, starts from the page being shown and runs the first step at once,
	 * so the current page is shown straight away before the loop schedules the next one.
	 * preview_play must already be looked up, which onPreviewClick does.
	 */
	public void previewStart() {
		previewHandler.removeCallbacksAndMessages(null);
		previewCurrent = pager.getCurrentItem();
		previewRunnable.run();
		isPreviewing = true;
		preview_play.setImageResource(R.drawable.pause2);
	}

	public void previewStop() {
		// Looks up the play button lazily, because previewRunnable can call this before any
		// preview click has set it.
		if (preview_play == null) {
			preview_play = (ImageView) findViewById(R.id.preview_play);
		}
		previewHandler.removeCallbacksAndMessages(null);
		isPreviewing = false;
		preview_play.setImageResource(R.drawable.play2);
	}

	public void setSelectAtLeastOneFrameHint() {
		if (numSelected > 0) {
			select_frame_hint.setVisibility(View.GONE);
			preview_window_hint.setVisibility(View.GONE);
		} else {
			select_frame_hint.setVisibility(View.VISIBLE);
			preview_window_hint.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the preview between playing and stopped, but only when at least one frame is
	 * selected. With none selected it only shows the hints.
	 */
	public void onPreviewClick(View v) {
		if (preview_play == null) {
			preview_play = (ImageView) findViewById(R.id.preview_play);
		}

		setSelectAtLeastOneFrameHint();

		if (numSelected != 0) {
			if (!isPreviewing) {
				previewStart();
			} else {
				previewStop();
			}
		}
	}

	/**
	 * Moves the pager back to the first page and stops playback.
	 */
	public void onPreviewResetClick(View v) {
		if (numSelected != 0) {
			previewCurrent = 0;
			pager.setCurrentItem(previewCurrent, true);
			previewStop();
		}
	}

	/**
	 * After confirmation, reverses both lists together so each frame keeps its selection, then
	 * persists the new order. numSelected stays valid because the count of true entries is
	 * unchanged.
	 */
	public void onRerverseFramesClick(View v) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getResources().getString(R.string.reverse_frames_title))
				.setMessage(getResources().getString(R.string.reverse_frames_msg))
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (imageFiles == null || imageSelecteds == null) {
									return;
								}

								Collections.reverse(imageFiles);
								Collections.reverse(imageSelecteds);
								saveOrder();
								saveSelects();
								adapterGrid.notifyDataSetChanged();
								adapterPager.notifyDataSetChanged();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();
	}

	/**
	 * Cross-fades pages. The translation cancels the pager's own slide, so pages stay in place and
	 * only their alpha changes.
	 */
	public class PreviewPageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left
				// page
				view.setAlpha(1 + position);
				// For position -0.5 the page is moved right by half its width, which cancels the
				// default slide, and is shown at alpha 0.5.
				view.setTranslationX(pageWidth * -position);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);
				view.setTranslationX(pageWidth * -position);
				view.setScaleX(1);
				view.setScaleY(1);
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Shows one page per selected frame. Page p shows the p-th selected entry of imageFiles, found
	 * by scanning imageSelecteds each time a page is built.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Pages exist only for selected frames, so the count follows numSelected and depends
			// on it being kept accurate.
			return numSelected;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
			// Without it, pages would keep showing the files they were built for after selection
			// or order changes.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			assert imageLayout != null;
			final TextView frame_number = (TextView) imageLayout
					.findViewById(R.id.frame_number);
			TextView pager_number = (TextView) imageLayout
					.findViewById(R.id.pager_number);
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading_pager_image);

			// The local numSelected counts selected entries as they are seen, starting from -1, so
			// it equals the page index when the match is found. With selections [F,T,F,T] and
			// position 1, it becomes 0 at i=1 and 1 at i=3, so pos is 3.
			int pos = -1;
			int numSelected = -1;
			for (int i = 0; i < imageFiles.size(); i++) {
				if (imageSelecteds.get(i) && ++numSelected == position) {
					pos = i;
					break;
				}
			}
			// no match: fall back to the last counted selection index
			if (pos == -1) {
				pos = numSelected;
			}

			if (pos != -1) {

				// Loads the frame from local storage through the image loader. The spinner is
				// shown while loading, and a toast reports a failure.
				imageLoader.displayImage("file://"
						+ imageFiles.get(pos).getAbsolutePath(), imageView,
						imageloaderOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								ToastCustomed.makeText(ActivityMain.this,
										"Image loading error", Toast.LENGTH_SHORT)
										.show();
								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});

				// frame_number shows the frame's 1-based place in the whole project. pager_number
				// shows page/total over the selection. For pos 3, page 1 and 2 selected, they read
				// "4" and "2/2".
				frame_number.setText(pos + 1 + "");
				pager_number.setText(position + 1 + "/" + ActivityMain.this.numSelected);
				// Both labels carry the file index, so tapping either one scrolls the grid to that
				// frame through previewSyncListener.
				frame_number.setTag("" + pos);
				pager_number.setTag("" + pos);
				frame_number.setOnClickListener(previewSyncListener);
				pager_number.setOnClickListener(previewSyncListener);
			}

			// The page is added to the container and returned as its own key, which
			// isViewFromObject compares against.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * No pager state is saved or restored. Pages are always rebuilt from the lists.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	public void popupDialogNewFeaturePaintPhoto() {
		// The flag is stored before the dialog is shown, so the dialog appears at most once even
		// if it is closed abnormally.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"hasPopupDialogNewFeaturePaintPhoto", false)) {
			return;
		}

		UtilsBellaLia.setPreference(this, "hasPopupDialogNewFeaturePaintPhoto",
				true);

		final Dialog dialog = new Dialog(this, R.style.DialogCreateVideo);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_new_paint_feature);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		Button use_animation_button = (Button) dialog
				.findViewById(R.id.new_feature_paint_button);
		use_animation_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Picks the action by comparing the clicked view's tag with string resources, so each button's
	 * tag in the layout must equal one of these strings exactly. Every branch acts on
	 * long_click_position.
	 */
	public void onActionSingleFrameClick(View v) {

		String tag = (String) v.getTag();

		if (appResources.getString(R.string.paint_image).equals(tag)) {
			if (imageFiles == null || imageSelecteds == null) {
				return;
			}

			// Painting needs either the draw-on-photos purchase or pro. Without one, the upgrade
			// dialog opens instead.
			if (!Global().hasDrawOnPhotos && !Global().hasPro) {
				popDialogForUpgrade(true);
				return;
			}

			File thisImageFile = imageFiles.get(long_click_position);
			Intent intent = new Intent(this, ActivityPaint.class);
			intent.putExtra(Global().MARK_INTENT_PAINT_PHOTO,
					thisImageFile.getAbsolutePath());
			trackEvent("selectPictures", "selectPictures-paint", null);
			// onActivityResult receives the painted file under request 360 and places it next to
			// this frame.
			startActivityForResult(intent, 360);
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);

		} else if (appResources.getString(R.string.delete_image).equals(tag)) {
			if (imageFiles == null || imageSelecteds == null) {
				return;
			}

			// numSelected is lowered before the entry is removed, while its flag can still be
			// read. The file is then deleted from disk and dropped from both lists.
			if (imageSelecteds.get(long_click_position)) {
				numSelected--;
			}
			imageFiles.get(long_click_position).delete();
			imageFiles.remove(long_click_position);
			imageSelecteds.remove(long_click_position);
			saveOrder();
			saveSelects();
			// Keeps the pending cut aimed at the same frame. Deleting the cut frame cancels the
			// cut, and deleting one before it shifts it down. With cut 5 and delete 2, the cut
			// becomes 4.
			if (cut_image_position >= 0) {
				if (long_click_position == cut_image_position) {
					cut_image_position = -1;
				} else if (long_click_position <= cut_image_position) {
					cut_image_position--;
				}
			}
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();
		} else if (appResources.getString(R.string.duplicate_image).equals(tag)) {
			// The copy is written into the project folder and inserted right after the original,
			// unselected, so numSelected doesn't change. A null result means the copy failed, and
			// only a toast is shown.
			saveSelects();

			File duplicatedFile = UtilsBellaLia.duplicateImageInProject(
					imageFiles.get(long_click_position), Global().tempProjectFolder);
			if (duplicatedFile == null) {
				ToastCustomed.makeText(
						this,
						appResources
								.getString(R.string.duplicate_image_failed),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (imageFiles == null || imageSelecteds == null) {
				return;
			}

			imageFiles.add(long_click_position + 1, duplicatedFile);
			imageSelecteds.add(long_click_position + 1, Global.falseObject);

			saveOrder();
			saveSelects();
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();

			// The copy goes in at long_click_position + 1, so a cut frame after that point moves
			// up one. With cut 5 and duplicate 2, the copy lands at 3 and the cut becomes 6.
			// Duplicating the cut frame itself leaves its index unchanged.
			if (cut_image_position >= 0) {
				if (long_click_position == cut_image_position) {
				} else if (long_click_position <= cut_image_position) {
					cut_image_position++;
				}
			}

		} else if (appResources.getString(R.string.cut_image).equals(tag)) {
			// Cut only records the index. Nothing moves until a paste.
			cut_image_position = long_click_position;
		} else if (appResources.getString(R.string.paste_before).equals(tag)) {
			// A paste needs a pending cut on a different frame. updatePaste moves the entry in
			// both lists using the cut index and the target index, and the cut is then cleared.
			if (cut_image_position == -1
					|| cut_image_position == long_click_position) {
				return;
			}
			UtilsBellaLia.updatePaste(imageFiles, imageSelecteds, cut_image_position,
					long_click_position);
			saveOrder();
			saveSelects();
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();
			cut_image_position = -1;

		} else if (appResources.getString(R.string.paste_after).equals(tag)) {
			if (cut_image_position == -1
					|| cut_image_position == long_click_position) {
				return;
			}
			// Paste after targets the next index. An IndexOutOfBoundsException thrown by the move
			// is reported with a toast, and the cut is cleared in both outcomes.
			try {
				UtilsBellaLia.updatePaste(imageFiles, imageSelecteds, cut_image_position,
						long_click_position + 1);
				saveOrder();
				saveSelects();
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			} catch (IndexOutOfBoundsException e) {
				// if image is already at end of list we will get out of bounds
				// error, and will abort update
				ToastCustomed.makeText(this,
						appResources.getString(R.string.paste_fail),
						Toast.LENGTH_SHORT).show();
			}
			cut_image_position = -1;
		} else if (appResources.getString(R.string.save_image_to_gallery).equals(
				tag)) {
			UtilsBellaLia.saveImageToGallery(this, imageFiles.get(long_click_position));
		} else if (appResources.getString(R.string.fade_out).equals(tag)) {
			// The transition is stored in the file name between two carets. Any old tag is cut out
			// first: "f12^x^.jpg" becomes "f12.jpg", then "f12^" + tag + "^.jpg". The tag is the
			// button's string, and the grid shows its transition badge for any name containing
			// "^".
			String filename = imageFiles.get(long_click_position).getName();

			if (filename.contains("^")) {
				filename = filename.substring(0, filename.indexOf("^"))
						+ filename.substring(filename.lastIndexOf("^") + 1);
			}

			filename = filename.replace(".jpg", "^" + tag + "^" + ".jpg");

			File new_file = new File(imageFiles.get(long_click_position)
					.getParentFile(), filename);

			// The lists and files change only when the rename succeeds. The grid is refreshed to
			// show the badge. The pager isn't notified here because the count and selection are
			// unchanged.
			if (imageFiles.get(long_click_position).renameTo(new_file)) {
				imageFiles.set(long_click_position, new_file);
				saveOrder();
				saveSelects();

				adapterGrid.notifyDataSetChanged();
			}

			// Re-calculate the number or transitions selected next time we need
			// the speed
			numTransition = -1;
			ToastCustomed
					.makeText(this,
							appResources.getString(R.string.use_frame_transition_warning),
							Toast.LENGTH_LONG).show();

			// A transition needs frames at least as long as the minimum progress, so speedCurrent
			// is raised to it at once.
			if (speedCurrent < UtilsBellaLia.getFrameTransitionMinProgress()) {
				speedCurrent = UtilsBellaLia.getFrameTransitionMinProgress();
			}
		} else if (appResources.getString(R.string.clear_transition).equals(tag)) {
			// Removes the caret-delimited tag, if there is one, by renaming the file back to its
			// plain name. Names without a caret are left untouched.
			String filename = imageFiles.get(long_click_position).getName();

			if (filename.contains("^")) {
				filename = filename.substring(0, filename.indexOf("^"))
						+ filename.substring(filename.lastIndexOf("^") + 1);
				File new_file = new File(imageFiles.get(long_click_position)
						.getParentFile(), filename);

				if (imageFiles.get(long_click_position).renameTo(new_file)) {
					imageFiles.set(long_click_position, new_file);
					saveOrder();
					saveSelects();
					adapterGrid.notifyDataSetChanged();
				}
				// Re-calculate the number or transitions selected next time we
				// need the speed
				numTransition = -1;
			}
		} else if (appResources.getString(R.string.rotate_left).equals(tag)) {
			// Loads the frame at reduced size, rotates it 90 degrees counter-clockwise, and writes
			// it as a new file in the project folder. After the write succeeds, the old file is
			// deleted and the list entry replaced, and the selection flag stays as it was.
			Bitmap b;
			b = UtilsBellaLia.scaleImageToBitmap(imageFiles.get(long_click_position),
					1800000);

			// Either step can return null, for example when the image can't be decoded. A toast is
			// shown and the frame is left untouched.
			if (b == null) {
				ToastCustomed.makeText(this,
						appResources.getString(R.string.rotate_failed),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Bitmap rotated = UtilsBellaLia.rotateBitmap(b, -90);
			if (rotated == null) {
				ToastCustomed.makeText(this,
						appResources.getString(R.string.rotate_failed),
						Toast.LENGTH_SHORT).show();
				return;
			}

			File file = new File(Global().tempProjectFolder, imageFiles
					.get(long_click_position).getName().replace(".jpg", "-left.jpg"));

			try {
				UtilsBellaLia.saveBitmapToFile(rotated, file);

				// Both bitmaps are recycled once the file is written, to free their memory before
				// the grid reloads from disk.
				if (!b.isRecycled()) {
					b.recycle();
				}
				if (!rotated.isRecycled()) {
					rotated.recycle();
				}

				imageFiles.get(long_click_position).delete();
				imageFiles.set(long_click_position, file);

				saveOrder();
				saveSelects();
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} else if (appResources.getString(R.string.rotate_right).equals(tag)) {

			// Same steps as rotate left, with a rotation of 90 degrees. The new file name uses the
			// same suffix.
			File imageFile = imageFiles.get(long_click_position);
			Bitmap b;

			b = UtilsBellaLia.scaleImageToBitmap(imageFile, 1800000);
			if (b == null) {
				ToastCustomed.makeText(this,
						appResources.getString(R.string.rotate_failed),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Bitmap rotated = UtilsBellaLia.rotateBitmap(b, 90);
			if (rotated == null) {
				ToastCustomed.makeText(this,
						appResources.getString(R.string.rotate_failed),
						Toast.LENGTH_SHORT).show();
				return;
			}

			File file = new File(Global().tempProjectFolder, imageFiles.get(
					long_click_position).getName().replace(".jpg", "-left.jpg"));

			try {
				UtilsBellaLia.saveBitmapToFile(rotated, file);

				if (!b.isRecycled()) {
					b.recycle();
				}
				if (!rotated.isRecycled()) {
					rotated.recycle();
				}

				imageFile.delete();
				imageFiles.set(long_click_position, file);

				saveOrder();
				saveSelects();
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Walks the dialog's view tree and gives every Button and ImageButton the same listener: run
	 * the tagged action, then dismiss. ImageButton isn't a Button subclass, so it needs its own
	 * branch. Nested layouts are reached by the recursion.
	 */
	public void setActionSingleFrameButtonsClickListeners(
			final Dialog dialog, ViewGroup view) {

		Button b;
		ImageButton ib;
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (child instanceof Button) {
				b = (Button) child;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionSingleFrameClick(v);
						dialog.dismiss();
					}
				});
			} else if (child instanceof ImageButton) {
				ib = (ImageButton) child;
				ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionSingleFrameClick(v);
						dialog.dismiss();
					}
				});
			}
			if (child instanceof ViewGroup) {
				setActionSingleFrameButtonsClickListeners(dialog,
						(ViewGroup) child);
			}
		}
	}

	/**
	 * The tag holds the interval. All flags are cleared, then every nth frame from index 0 is
	 * selected. With 7 frames and interval 3, indexes 0, 3 and 6 are selected and numSelected is
	 * 3. Interval 0, or any value not handled, leaves nothing selected.
	 */
	public void onSelectFramesIntervalClick(View v) {
		if (imageSelecteds == null) {
			return;
		}

		int interval = Integer.parseInt((String) v.getTag());
		numSelected = 0;
		int i;

		for (i = 0; i < imageSelecteds.size(); i++) {
			imageSelecteds.set(i, Global.falseObject);
		}

		numSelected = 0;

		if (interval == 0) {
			for (i = 0; i < imageSelecteds.size(); i++) {
				imageSelecteds.set(i, Global.falseObject);
			}
			numSelected = 0;
		} else if (interval == 1) {
			for (i = 0; i < imageSelecteds.size(); i++) {
				imageSelecteds.set(i, Global.trueObject);
				numSelected++;
			}
		} else if (interval == 2) {
			for (i = 0; i < imageSelecteds.size(); i += 2) {
				imageSelecteds.set(i, Global.trueObject);
				numSelected++;
			}
		} else if (interval == 3) {
			for (i = 0; i < imageSelecteds.size(); i += 3) {
				imageSelecteds.set(i, Global.trueObject);
				numSelected++;
			}
		}

		setSelectAtLeastOneFrameHint();
		adapterGrid.notifyDataSetChanged();
		adapterPager.notifyDataSetChanged();
	}

	/**
	 * Gives each Button in the select-frames dialog, at any depth, the interval handler, then
	 * closes the dialog.
	 */
	public void setSelectFramesButtonsClickListeners(final Dialog dialog,
			ViewGroup view) {

		Button b;
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (child instanceof Button) {
				b = (Button) child;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelectFramesIntervalClick(v);
						dialog.dismiss();
					}
				});
			}
			if (child instanceof ViewGroup) {
				setSelectFramesButtonsClickListeners(dialog,
						(ViewGroup) child);
			}
		}
	}

	public void showDialogSelectFrames(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = dialog.getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialog_select_frames,
				null);

		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.show();

		setSelectFramesButtonsClickListeners(dialog, (ViewGroup) dialog_view);
	}

	public void showDialogAddPhotos(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = dialog.getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialog_add_photos, null);

		dialog.setContentView(dialog_view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.show();

		Button add_timelapse_photos = (Button) dialog_view
				.findViewById(R.id.add_timelapse_photos);
		Button add_local_photos = (Button) dialog_view
				.findViewById(R.id.add_local_photos);

		add_local_photos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addMorePhotos(v);
				dialog.dismiss();
			}
		});

		add_timelapse_photos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addMorePhotosTimeLapse(v);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Adding frames needs pro or the free-adding allowance. Otherwise the upgrade dialog opens.
	 * When frames exist, the last frame and the count go along in the intent, and the result comes
	 * back under request 3885.
	 */
	public void addMorePhotosTimeLapse(View v) {
		if (!Global().hasPro && !UtilsBellaLia.getUseAddingForFree(this)) {
			popDialogForUpgrade();
			trackEvent("selectPictures", "selectPictures-addMore",
					"selectPictures-addMorePhotosTimeLapse-NO");
			return;
		}

		Intent intent = new Intent(this, ActivityTimeLapse.class);
		intent.putExtra("MARK_INTENT_ADD_PHOTOS",
				"MARK_INTENT_ADD_PHOTOS");

		if (imageFiles != null && imageFiles.size() > 0) {
			intent.putExtra("last_frame", imageFiles.get(imageFiles.size()-1));
			intent.putExtra("frames_length", imageFiles.size());
		}

		trackEvent("selectPictures", "selectPictures-addMore",
				"selectPictures-addMorePhotosTimeLapse-YES");
		startActivityForResult(intent, 3885);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	/**
	 * Same gate as the time-lapse path. The picker's result comes back under request 3887.
	 */
	public void addMorePhotos(View v) {
		if (!Global().hasPro && !UtilsBellaLia.getUseAddingForFree(this)) {
			popDialogForUpgrade();
			trackEvent("selectPictures", "selectPictures-addMore",
					"selectPictures-addMorePhotos-NO");
			return;
		}

		Intent intent = new Intent(this, ActivitySelectPhotos.class);
		intent.putExtra("MARK_INTENT_ADD_PHOTOS",
				"MARK_INTENT_ADD_PHOTOS");
		trackEvent("selectPictures", "selectPictures-addMore",
				"selectPictures-addMorePhotos-YES");
		startActivityForResult(intent, 3887);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent intent) {

		// Added gallery images, under request 3887 or 3886, are handed to TaskCopyPhotosToProject
		// with its second argument set to true. The list goes in even when it is null.
		if ((request == 3887 || request == 3886)
				&& result == RESULT_OK) {

			ArrayList<String> addedImages = intent
					.getStringArrayListExtra("social-image");

			Log.i(TAG, "addedimages result");
			if (addedImages != null) {
				Log.i(TAG, "addedimages size: " + addedImages.size());
			}
			(new TaskCopyPhotosToProject(this, true)).execute(addedImages);

		}

		// Time-lapse results are paths added to the end of the lists as they are, unselected, so
		// numSelected stays correct. If the lists aren't loaded yet, the order is first read back
		// from order.txt, or an empty list is used.
		if (request == 3885
				&& result == RESULT_OK) {

			ArrayList<String> addedImages = intent
					.getStringArrayListExtra("social-image");

			Log.i(TAG, "addedimages result");
			if (addedImages != null && addedImages.size() > 0) {
				Log.i(TAG, "addedimages size: " + addedImages.size());
				if (imageFiles == null) {
					readOrder();
					if (imageFiles == null) {
						imageFiles = new ArrayList<File>();
					}
				}
				if (imageSelecteds == null) {
					imageSelecteds = new ArrayList<Boolean>();
				}
				for (String addedImage : addedImages) {
					imageFiles.add(new File(addedImage));
					imageSelecteds.add(Global.falseObject);
				}
				saveOrder();
				saveSelects();
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			}
		}

		// A painted frame is inserted right after long_click_position. When the result asks for an
		// overwrite, the new entry takes the old frame's selection, and the old file is then
		// deleted and removed, so the painted frame takes the old index and numSelected doesn't
		// change.
		if (request == 360 && result == RESULT_OK) {

			String paintedFilePath = intent
					.getStringExtra(Global().MARK_INTENT_PAINT_PHOTO);
			Log.i(TAG, "paintedFilePath: " + paintedFilePath);

			if (paintedFilePath != null) {
				if (imageFiles == null) {
					readOrder();
					if (imageFiles == null) {
						imageFiles = new ArrayList<File>();
					}
				}
				if (imageSelecteds == null) {
					imageSelecteds = new ArrayList<Boolean>();
				}

				boolean isOverwrite = intent.getBooleanExtra(
						Global().MARK_INTENT_PAINT_PHOTO_OVERWRITE, false);

				File painted_file = new File(paintedFilePath);
				Picasso.with(this).invalidate(painted_file); // Invalidate the cache so
				// the image loader reloads it.
				if (!isOverwrite) {
					imageFiles.add(long_click_position + 1, painted_file);
					imageSelecteds.add(long_click_position + 1, Global.falseObject);
					saveOrder();
					saveSelects();

				} else {
					imageFiles.add(long_click_position + 1, painted_file);
					// Set same selection state as the image replaced
					imageSelecteds.add(long_click_position + 1, imageSelecteds
							.get(long_click_position));

					imageFiles.get(long_click_position).delete();
					imageFiles.remove(long_click_position);
					imageSelecteds.remove(long_click_position);
					saveOrder();
					saveSelects();
				}
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			}
		}
		super.onActivityResult(request, result, intent);
	}

	/**
	 * Extraction size: when the user isn't pro and picks anything but a 360p entry, the spinner is
	 * reset to its first item and the upgrade dialog opens. The label is then reduced to a size
	 * string: "720p - HD [Pro]" becomes "720p" and then "1234 x 720".
	 */
	public class SpinnerSizeExtractOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			String size = parent.getItemAtPosition(pos).toString();
			if (!Global().hasPro && !size.startsWith("360p")) {
				spinner_size.setSelection(0);
				popDialogForUpgrade();
			}

			Global().sizeExtract = parent.getItemAtPosition(pos).toString();

			if (Global().sizeExtract.contains(" - ")) {
				Global().sizeExtract = Global().sizeExtract.substring(0, Global()
						.sizeExtract.indexOf(" - "));
			}

			if (Global().sizeExtract.contains(" [Pro]")) {
				Global().sizeExtract = Global().sizeExtract.replace(" [Pro]", "");
			}

			if (!Global().sizeExtract.contains("x")) {
				Global().sizeExtract = "1234 x "
						+ Global().sizeExtract.replace("p", "");
			}

			Log.i(TAG, "SpinnerSizeExtractOnItemSelectedListener: "
					+ Global().sizeExtract);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * The same label rules as the extraction spinner, applied to the output video size in
	 * sizeVideo.
	 */
	public class SpinnerSizeVideoOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			String size = parent.getItemAtPosition(pos).toString();
			if (!Global().hasPro && !size.startsWith("360p")) {
				spinner_size_video.setSelection(0);
				popDialogForUpgrade();
			}

			Global().sizeVideo = parent.getItemAtPosition(pos).toString();

			if (Global().sizeVideo.contains(" - ")) {
				Global().sizeVideo = Global().sizeVideo.substring(0, Global()
						.sizeVideo.indexOf(" - "));
			}

			if (Global().sizeVideo.contains(" [Pro]")) {
				Global().sizeVideo = Global().sizeVideo.replace(" [Pro]", "");
			}

			if (!Global().sizeVideo.contains("x")) {
				Global().sizeVideo = "1234 x "
						+ Global().sizeVideo.replace("p", "");
			}

			Log.i(TAG, "SpinnerSizeVideoOnItemSelectedListener: "
					+ Global().sizeVideo);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class SpinnerFramerateExtractOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The framerate is stored in a static field of Global, not through the Global()
			// instance.
			Global.framerate_extract = parent.getItemAtPosition(
					pos).toString();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * On each framerate pick, recounts transitions if stale and writes rough lengths. The video
	 * length uses integer division: 30 frames at "10", with 2 transitions and 2 title seconds,
	 * gives 3 + 4 + 2 = 9. The slideshow length is numSelected times (animation_len - 1) plus the
	 * same seconds.
	 */
	public class SpinnerFramerateVideoOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			Global().framerate_video = parent.getItemAtPosition(
					pos).toString();

			int seconds = 0;

			if (video_title.getText().toString() != null) {
				seconds += 2;
			}

			if (numTransition == -1) {
				numTransition = 0;
				for (int i = 0; i < imageFiles.size(); i++) {
					if (!imageSelecteds.get(i)) {
						continue;
					}

					String filename = imageFiles.get(i).getName();
					String tag = UtilsBellaLia.getFrameTransitionTag(filename);

					if (!tag.isEmpty()) {
						numTransition++;
					}
				}
			}

			create_video_duration.setText("about "
					+ (numSelected
							/ (Integer.parseInt(Global().framerate_video))
							+ numTransition * 2 + seconds)
					+ " seoconds");
			create_slideshow_duration.setText("about "
					+ ((numSelected) * (Global().animation_len - 1) + seconds)
					+ " seoconds");
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * The spinner is filled in the same order as fontFileNames, so pos picks the matching font
	 * file. The title and subtitle fields are restyled only while the create dialog's views exist.
	 */
	public class SpinnerFontOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			Global.video_title_font = FontSpinnerAdapter.fontFileNames[pos];
			Log.i(TAG, "font selected: " + Global.video_title_font);

			if (video_title != null) {
				video_title.setTypeface(Global.getTypeface(ActivityMain.this,
						Global.video_title_font));
				video_subtitle.setTypeface(Global.getTypeface(ActivityMain.this,
						Global.video_title_font));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Counts the selected frames whose file name carries a transition tag. It does nothing while
	 * the lists aren't loaded or the cached count is still valid. Callers must reset numTransition
	 * to -1 after renaming frames.
	 */
	public void calculateNumTransition() {
		if (imageFiles == null || imageSelecteds == null) {
			return;
		}

		if (numTransition != -1) {
			return;
		}

		numTransition = 0;

		for (int i = 0; i < imageFiles.size(); i++) {
			if (imageSelecteds.get(i)) {
				String filename = imageFiles.get(i).getName();
				String tag = UtilsBellaLia.getFrameTransitionTag(filename);
				if (!tag.isEmpty()) {
					numTransition++;
				}
			}
		}
	}

	/**
	 * Turns speedCurrent into a duration string, then into a framerate, then into a frame length,
	 * and sets animation_len to that length plus 2. It then writes the length estimates into
	 * whichever dialog views are still set.
	 */
	public void updateSpeed() {
		// Base seconds added to each estimate. A non-empty title adds 2 more.
		int seconds = 1;

		String speedDuration = UtilsBellaLia.mapVideoSpeedProgressToDuration(Global(),
				speedCurrent, true, Global().secString, Global().secsString);
		Global().framerate_video = UtilsBellaLia.mapDurationToFrameRate(
				speedDuration, Global().secString, Global().secsString);

		int framerate_len = UtilsBellaLia.mapFrameRateToDuration(Global().framerate_video);
		Global().animation_len = framerate_len + 2;

		if (video_title != null && video_title.getText().toString() != null
				&& !video_title.getText().toString().isEmpty()) {
			seconds += 2;
		}

		calculateNumTransition();

		String text = "";

		// In best-bit mode with a whole-number framerate, both estimates are shown and the
		// slideshow buttons hidden. For example, 20 frames at 4 per second, 1 transition and a
		// title give 5 + 2 + 3 = 10. Otherwise only the video estimate is shown, and best-bit mode
		// reveals the slideshow buttons.
		if (Global().isBestBit()
				&& !Global().framerate_video.contains("1/")) {
			text += "    Non-animated video is about "
					+ (int) (numSelected
							/ (UtilsBellaLia.parseFraction(Global().framerate_video))
							+ numTransition * 2 + seconds) + " " + Global().secsString
					+ " plus embeded videos.";

			text += "\nWith any animation, minimum picture duration is 1 second, so video is about "
					+ (seconds + numSelected * (Global().animation_len - 1))
					+ " "
					+ Global().secsString;

			// The slideshow buttons are toggled only once the create dialog exists; the speed
			// dialog can come first.
			if (dialogCreateVideo != null) {
				dialogCreateVideo.findViewById(R.id.slideshow_buttons).setVisibility(
						View.GONE);
			}
		} else {
			text += getResources().getString(R.string.video_length_hint) + " "
					+ (int) (numSelected
							/ (UtilsBellaLia.parseFraction(Global().framerate_video))
							+ numTransition * 2 + seconds) + " " + Global().secsString;

			if (Global().isBestBit() && dialogCreateVideo != null) {
				dialogCreateVideo.findViewById(R.id.slideshow_buttons)
						.setVisibility(View.VISIBLE);
			}
		}

		if (Global().isBestBit()) {
			text += " plus embeded videos.";
		}

		// The views below are cleared when their dialog is dismissed, so each one is checked
		// before it is written.
		if (create_video_duration != null) {
			create_video_duration.setText(text);
		}

		if (set_video_speed_text != null) {
			set_video_speed_text.setText(appResources
					.getString(R.string.duration_of_each_frame)
					+ "\n"
					+ speedDuration);
		}
	}

	/**
	 * One listener is created once and attached to whichever speed bar is current.
	 * setProgress(speedCurrent) calls the listener when the bar's value differs, so the dialog's
	 * text fills in straight away.
	 */
	public void setSpeedListener() {
		if (setVideoSpeed == null) {
			return;
		}
		if (setSpeedListener == null) {
			setSpeedListener = new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					calculateNumTransition();
					// While any selected frame has a transition, progress below the minimum is
					// raised to it. Only speedCurrent holds the raised value, and the bar itself
					// isn't moved.
					if (numTransition > 0
							&& progress < UtilsBellaLia
									.getFrameTransitionMinProgress()) {
						progress = UtilsBellaLia.getFrameTransitionMinProgress();
					}
					speedCurrent = progress;
					updateSpeed();
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			};
		}
		setVideoSpeed.setOnSeekBarChangeListener(setSpeedListener);
		setVideoSpeed.setProgress(speedCurrent);
	}

	public void onSpeedClick(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_set_speed);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		// Clearing these references on dismiss keeps updateSpeed from writing into views of a
		// closed dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				setVideoSpeed = null;
				set_video_speed_text = null;
				create_video_duration = null;
			}
		});

		set_video_speed_text = (TextView) dialog
				.findViewById(R.id.set_speed_text);
		create_video_duration = (TextView) dialog
				.findViewById(R.id.create_video_duration);

		setVideoSpeed = (SeekBar) dialog.findViewById(R.id.set_speed);

		setSpeedListener();

		Button button_set_speed = ((Button) dialog
				.findViewById(R.id.button_set_speed));

		button_set_speed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Builds the create dialog, wires the title, font, square options and three start buttons, and
	 * fills in the estimates. It is kept in dialogCreateVideo before anything calls updateSpeed,
	 * so the slideshow buttons can be toggled.
	 */
	public Dialog showDialogCreateVideo() {
		final Dialog dialog = new Dialog(this, R.style.DialogCreateVideo);
		dialogCreateVideo = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_create_video);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		// Clears every view reference the activity took from this dialog. Later code checks these
		// fields for null, and runTaskCombine catches the failure if they are read.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				setVideoSpeed = null;
				video_title = null;
				video_subtitle = null;
				set_video_speed_text = null;
				create_video_duration = null;
				create_slideshow_duration = null;
			}
		});

		dialog.findViewById(R.id.font_hint).setVisibility(View.GONE);

		Button button_better_quality = (Button) dialog
				.findViewById(R.id.button_better_quality);
		// The better-quality button is offered only to users without pro in stop-motion mode, and
		// it opens the upgrade dialog.
		if (!Global().hasPro && Global().isStopmotion()) {
			button_better_quality.setVisibility(View.VISIBLE);
			button_better_quality
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popDialogForUpgrade();
							trackEvent("better-quality-button",
									"better-quality-button-click", null, 1);
						}
					});
		} else {
			button_better_quality.setVisibility(View.GONE);
		}

		set_video_speed_text = (TextView) dialog
				.findViewById(R.id.set_speed_text);
		setVideoSpeed = (SeekBar) dialog.findViewById(R.id.set_speed);

		setSpeedListener();

		create_video_title = (TextView) dialog
				.findViewById(R.id.create_video_title);
		// use these views for slideshows
		create_video_title.setVisibility(View.GONE);
		dialog.findViewById(R.id.slideshow_buttons).setVisibility(View.GONE);

		spinner_size_video = (Spinner) dialog.findViewById(R.id.size_video);
		spinner_size_video
				.setOnItemSelectedListener(new SpinnerSizeVideoOnItemSelectedListener());

		video_title = (EditText) dialog.findViewById(R.id.video_title);
		video_subtitle = (EditText) dialog.findViewById(R.id.video_subtitle);

		// The subtitle field is shown only once a title exists: here when a saved project title is
		// loaded, and below when text is typed. It is hidden again when the title is cleared.
		video_subtitle.setVisibility(View.GONE);
		String projectTitle = UtilsBellaLia.getProjectTitle(Global());
		if (projectTitle != null) {
			video_title.setText(projectTitle);
			video_subtitle.setVisibility(View.VISIBLE);
		}

		String directedBy = UtilsBellaLia.getDirectedBy(this);
		if (directedBy != null) {
			video_subtitle.setText(directedBy);
		}

		final CheckBox checkbox_square_fit = (CheckBox) dialog
				.findViewById(R.id.checkbox_square_fit);
		final CheckBox checkbox_square_crop = (CheckBox) dialog
				.findViewById(R.id.checkbox_square_crop);
		// Fit and crop exclude each other. Checking one unticks the other, which runTaskCombine
		// relies on to read a single square mode.
		checkbox_square_fit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					checkbox_square_crop.setChecked(false);
				}
			}
		});
		checkbox_square_crop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					checkbox_square_fit.setChecked(false);
				}
			}
		});
		video_title.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (video_subtitle != null && s.length() == 0) {
					video_subtitle.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (video_subtitle != null) {
					if (video_subtitle.getVisibility() == View.GONE) {
						video_subtitle.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		create_video_duration = (TextView) dialog
				.findViewById(R.id.create_video_duration);
		create_slideshow_duration = (TextView) dialog
				.findViewById(R.id.create_slideshow_duration);

		dialog.findViewById(R.id.create_video_container).setVisibility(
				View.VISIBLE);
		dialog.findViewById(R.id.create_slideshow_container).setVisibility(
				View.VISIBLE);

		// Each spinner row is a map with the font's display name and preview image, taken at the
		// same index from FontSpinnerAdapter's arrays.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < FontSpinnerAdapter.fontTexts.length; i++) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("Name", FontSpinnerAdapter.fontTexts[i]);
			temp.put("Image", FontSpinnerAdapter.fontImages[i]);
			list.add(temp);
		}
		Spinner spinner_fonts = (Spinner) dialog.findViewById(R.id.spinnerFonts);
		spinner_fonts.setAdapter(new FontSpinnerAdapter(this, list,
				R.layout.spinner_fonts,
				FontSpinnerAdapter.fontTexts, FontSpinnerAdapter.fontImages));
		spinner_fonts
				.setOnItemSelectedListener(new SpinnerFontOnItemSelectedListener());

		// Runs after the views are assigned, so the estimates and speed text appear when the
		// dialog opens.
		updateSpeed();

		// Reset every time the dialog opens. Only the GIF button sets it to true, just before
		// starting the task.
		Global().toMakeGif = false;

		((Button) dialog.findViewById(R.id.button_startCreateVideo))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (video_title == null || video_title.getText() == null) {
							return;
						}
						// The title is copied into Global before runTaskCombine, while video_title
						// is still set. The dismiss inside runTaskCombine clears the field.
						Global().video_title = video_title.getText().toString();
						runTaskCombine(dialog, false, null);

						if (!Global().isBestBit()) {
							trackEvent("selectPictures", "selectPictures-createVideo",
									"selectPictures-createVideo-numberOfPictures",
									numSelected);
						} else {
							trackEvent(
									"selectPictures",
									"selectPictures-noanimation-createVideo",
									"selectPictures-noanimation-createVideo-numberOfPictures",
									numSelected);
						}
					}
				});

		Button button_startCreateNoAnimationPreview = ((Button) dialog
				.findViewById(R.id.button_startCreateNoAnimationPreview));
		button_startCreateNoAnimationPreview.setVisibility(View.VISIBLE);
		button_startCreateNoAnimationPreview
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The preview reuses this dialog. runTaskCombine hides it instead of
						// dismissing it, so its views stay valid.
						runTaskCombine(dialog, true, null);
						trackEvent("selectPictures",
								"selectPictures-noanimation-Preview",
								"selectPictures-noanimation-Preview-numberOfPictures",
								numSelected);
					}
				});

		((Button) dialog.findViewById(R.id.button_startCreateGIF))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (video_title == null || video_title.getText() == null) {
							return;
						}
						Global().video_title = video_title.getText().toString();
						Global().toMakeGif = true;
						runTaskCombine(dialog, false, null);
						trackEvent("selectPictures", "selectPictures-createGIF",
								"selectPictures-createGIF-numberOfPictures",
								numSelected);
					}
				});

		dialog.show();

		return dialog;
	}

	/**
	 * Offers removal of either the unselected or the selected frames. Each removed file is deleted
	 * from disk. If no frames remain, the project folder is deleted and the screen closes.
	 */
	public void onRemoveFramesClick(View v) {

		if (imageFiles == null || imageSelecteds == null) {
			return;
		}

		// Confirm dialog for remove frames
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(
						getResources().getString(R.string.remove_frames_title))
				.setMessage(
						getResources().getString(R.string.remove_frames_msg))
				.setPositiveButton(
						getResources().getString(R.string.remove_unselected),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// After a removal the index steps back by one, so the entry that
								// slid into slot i is checked next. Without that, two unselected
								// frames in a row would leave the second one in place.
								for (int i = 0; i < imageFiles.size(); i++) {
									if (!imageSelecteds.get(i)) {
										imageFiles.get(i).delete();
										imageFiles.remove(i);
										imageSelecteds.remove(i);
										// As for a single delete: the cut frame's removal cancels the
										// paste, a removal above it moves it up one index.
										if (i == cut_image_position) {
											cut_image_position = -1;
										} else if (i < cut_image_position) {
											cut_image_position--;
										}
										i--;
									}
								}

								adapterGrid.notifyDataSetChanged();
								adapterPager.notifyDataSetChanged();

								if (imageFiles.size() == 0) {
									UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
									onBackPressed();
								} else {
									saveOrder();
									saveSelects();

									setSelectAtLeastOneFrameHint();
								}
							}
						})
				.setNeutralButton(
						getResources().getString(R.string.remove_selected),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Same loop for selected frames. Afterwards no selected frames
								// remain, so numSelected is set to 0.
								for (int i = 0; i < imageFiles.size(); i++) {
									if (imageSelecteds.get(i)) {
										imageFiles.get(i).delete();
										imageFiles.remove(i);
										imageSelecteds.remove(i);
										if (i == cut_image_position) {
											cut_image_position = -1;
										} else if (i < cut_image_position) {
											cut_image_position--;
										}
										i--;
									}
								}

								numSelected = 0;

								adapterGrid.notifyDataSetChanged();
								adapterPager.notifyDataSetChanged();

								if (imageFiles.size() == 0) {
									UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
									onBackPressed();
								} else {
									saveOrder();
									saveSelects();

									setSelectAtLeastOneFrameHint();
								}
							}
						}).show();
	}

	/**
	 * Scans imageSelecteds for any true entry, without relying on numSelected, before opening the
	 * create dialog. Otherwise it shows a warning toast.
	 */
	public void onCreateVideoClick(View v) {
		if (imageSelecteds != null) {
			boolean atLeastOneSelected = false;
			Iterator<Boolean> i = imageSelecteds.iterator();
			while (i.hasNext()) {
				if (i.next()) {
					atLeastOneSelected = true;
					break;
				}
			}

			if (atLeastOneSelected) {
				dialogCreateVideo = showDialogCreateVideo();
			} else {
				ToastCustomed.makeText(this,
						appResources.getString(R.string.create_video_warning),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * If an extraction process is running, only it is killed. Otherwise the combine task is
	 * cancelled along with its process. The loading overlay is hidden in either case.
	 */
	public void onStopTasks(View v) {
		if (ffmpegExtract != null && ffmpegExtract.runningProcess != null) {
			ffmpegExtract.runningProcess.destroy();
		} else if (taskCombineFramesToMovie != null) {
			taskCombineFramesToMovie.cancel(true);

			if (ffmpegCombine != null && ffmpegCombine.runningProcess != null) {
				ffmpegCombine.runningProcess.destroy();
			}
		}
		loadingContainer.setVisibility(View.GONE);
	}

	/**
	 * Marks every frame selected. numSelected is taken from imageFiles' size, which is correct
	 * only while the two lists have the same length.
	 */
	public void selectAllAndSave() {
		if (imageFiles != null) {
			for (int i = 0; i < imageSelecteds.size(); i++) {
				imageSelecteds.set(i, Global.trueObject);
			}
			numSelected = imageFiles.size();
			saveSelects();
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();
			setSelectAtLeastOneFrameHint();
		}
	}

	/**
	 * Caches a grid cell's child views so recycled cells skip the lookups.
	 */
	static class GridViewHolder {
		ImageView imageView;
		TextView frameNumber;
		View transition;
		View edit;
		View video_mask;
		View selected_mask;
		View text_on_photo;
	}

	/**
	 * One cell per file in imageFiles, in list order. getItem returns nothing, so callers work
	 * with positions and the lists.
	 */
	public class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageFiles == null ? 0 : imageFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final GridViewHolder holder;
			View itemView = convertView;
			if (itemView == null) {
				holder = new GridViewHolder();
				itemView = getLayoutInflater().inflate(R.layout.item_grid_image,
						parent, false);
				holder.imageView = (ImageView) itemView.findViewById(R.id.image);
				holder.frameNumber = (TextView) itemView
						.findViewById(R.id.frame_number);
				// So we can show or hide it next time.
				holder.selected_mask = itemView.findViewById(R.id.selected_mask);
				holder.transition = itemView.findViewById(R.id.frame_transition);
				holder.edit = itemView.findViewById(R.id.frame_edit);
				holder.video_mask = itemView.findViewById(R.id.video_mask);
				holder.text_on_photo = itemView.findViewById(R.id.text_on_photo);

				// The listener is attached once per inflated cell. It reads the position from the
				// edit view's tag, which is reset on every bind, so a recycled cell acts on the
				// frame it currently shows.
				holder.edit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Integer position = (Integer) v.getTag();

						long_click_position = position;
						showDialogEditSinglePhoto();
					}
				});
				itemView.setTag(holder);
			} else {
				holder = (GridViewHolder) itemView.getTag();
			}

			// Picasso loads the file for every bind, including recycled cells. This is why painted
			// files are invalidated in its cache before being shown.
			Picasso.with(ActivityMain.this).load(imageFiles.get(position))
					.into(holder.imageView);

			if (imageSelecteds != null) {
				// The length check guards against imageSelecteds being shorter than imageFiles,
				// which leaves the frame shown as unselected.
				if (imageSelecteds.size() > position
						&& imageSelecteds.get(position)) {
					holder.selected_mask.setVisibility(View.VISIBLE);
				} else {
					holder.selected_mask.setVisibility(View.GONE);
				}
			}

			// A file name ending in ".mp4.jpg" marks a frame that stands for a video clip, and a
			// caret marks a frame with a transition. Both badges are set explicitly, because
			// recycled cells keep their old visibility.
			if (imageFiles.get(position).getName().endsWith(".mp4.jpg")) {
				holder.video_mask.setVisibility(View.VISIBLE);
			} else {
				holder.video_mask.setVisibility(View.GONE);
			}

			if (imageFiles.get(position).getName().contains("^")) {
				holder.transition.setVisibility(View.VISIBLE);
			} else {
				holder.transition.setVisibility(View.GONE);
			}

			holder.frameNumber.setText((position + 1) + "");
			holder.text_on_photo.setVisibility(View.GONE);
			holder.edit.setTag(position);

			return itemView;
		}
	}

	/**
	 * Writes the names of the selected frames, one per line, to select.txt, replacing the old
	 * file. Nothing is written when the project folder is missing. Entries beyond imageSelecteds'
	 * length count as unselected.
	 */
	public void saveSelects() {
		if (imageFiles == null) {
			return;
		}

		Log.i(TAG, "save selects");
		try {
			if (Global().tempProjectFolder == null || !Global().tempProjectFolder.exists()) {
				return;
			}

			File file = new File(Global().tempProjectFolder, "select.txt");
			PrintWriter out = new PrintWriter(file);

			for (int i = 0; i < imageFiles.size(); i++) {
				if (imageSelecteds == null || imageSelecteds.size() <= i) {
					continue;
				}
				if (imageSelecteds.get(i)) {
					out.println(imageFiles.get(i).getName());
				}
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every frame name in list order to order.txt, one per line, replacing the old file.
	 * Only names are stored, so every frame must live directly in the project folder.
	 */
	public void saveOrder() {
		try {
			File file = new File(Global().tempProjectFolder, "order.txt");
			PrintWriter out = new PrintWriter(file);

			for (int i = 0; i < imageFiles.size(); i++) {
				out.println(imageFiles.get(i).getName());
				Log.i(TAG, "saveOrder " + i + ": " + imageFiles.get(i).getName());
			}

			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds imageFiles from order.txt, resolving each name in the project folder and skipping
	 * files that no longer exist. imageSelecteds isn't touched. When order.txt is missing, the
	 * exception is caught and imageFiles is left as it was.
	 */
	public void readOrder() {
		try {
			File file = new File(Global().tempProjectFolder, "order.txt");
			Scanner scanner = new Scanner(file);
			ArrayList<File> temp = new ArrayList<File>();

			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				File tempFile = new File(Global().tempProjectFolder, line);
				if (tempFile.exists()) {
					temp.add(tempFile);
				}
			}
			scanner.close();

			imageFiles = temp;

			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();

			setSelectAtLeastOneFrameHint();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Save text objects
	public void saveText() {
		if (texts == null) {
			return;
		}
		try {
			FileOutputStream fos;
			ObjectOutputStream oos;
			fos = new FileOutputStream(new File(Global().tempProjectFolder,
					"texts.hashmap"));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(texts);
			oos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty map when the file is absent or unreadable. When a class can't be found, the
	 * empty map created at the start is returned, because readObject threw before the assignment.
	 */
	public static HashMap<String, String> readText(Global global) {
		HashMap<String, String> tempObj = new HashMap<String, String>();
		try {
			File tempfile = new File(global.tempProjectFolder,
					"texts.hashmap"); // Read text objects
			if (!tempfile.exists()) {
				return tempObj;
			}
			FileInputStream fis;
			ObjectInputStream ois;
			fis = new FileInputStream(tempfile);
			ois = new ObjectInputStream(fis);
			tempObj = (HashMap<String, String>) ois.readObject();
			ois.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			tempObj = new HashMap<String, String>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return tempObj;
	}

	// Save videos objects
	public void saveVideos() {
		if (videos == null) {
			return;
		}
		try {
			FileOutputStream fos;
			ObjectOutputStream oos;
			fos = new FileOutputStream(new File(Global().tempProjectFolder,
					"videos.hashmap"));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(videos);
			oos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rules as readText: a missing or unreadable file yields an empty map, never null.
	 */
	public static HashMap<String, VideoSelection> readVideos(Global global) {
		HashMap<String, VideoSelection> tempObj = new HashMap<String, VideoSelection>();
		try {
			File tempfile = new File(global.tempProjectFolder,
					"videos.hashmap"); // Read videos objects
			if (!tempfile.exists()) {
				return tempObj;
			}
			FileInputStream fis;
			ObjectInputStream ois;
			fis = new FileInputStream(tempfile);
			ois = new ObjectInputStream(fis);
			tempObj = (HashMap<String, VideoSelection>) ois.readObject();
			ois.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			tempObj = new HashMap<String, VideoSelection>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return tempObj;
	}

	// Save sections objects
	public void saveSections(ArrayList<VideoSection> tempObj) {
		if (tempObj == null) {
			return;
		}
		try {
			FileOutputStream fos;
			ObjectOutputStream oos;
			fos = new FileOutputStream(new File(Global().tempProjectFolder,
					"sections.hashmap"));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(tempObj);
			oos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list when the file is missing or can't be read.
	 */
	public static ArrayList<VideoSection> readSections(Global global) {
		ArrayList<VideoSection> tempObj = new ArrayList<VideoSection>();
		try {
			File tempfile = new File(global.tempProjectFolder,
					"sections.hashmap"); // Read sections objects
			if (!tempfile.exists()) {
				return tempObj;
			}
			FileInputStream fis;
			ObjectInputStream ois;
			fis = new FileInputStream(tempfile);
			ois = new ObjectInputStream(fis);
			tempObj = (ArrayList<VideoSection>) ois.readObject();
			ois.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			tempObj = new ArrayList<VideoSection>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return tempObj;
	}

	/**
	 * Asks for extraction size and speed, then starts TaskExtractFrames on the launching intent's
	 * "uri" extra. A touch outside the dialog doesn't close it, but the back key does.
	 */
	public void showDialogExtractFrames() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.extract_dialog_title);
		dialog.setContentView(R.layout.dialog_extract_frames);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		spinner_size = (Spinner) dialog.findViewById(R.id.size);
		spinner_size
				.setOnItemSelectedListener(new SpinnerSizeExtractOnItemSelectedListener());

		((Button) dialog.findViewById(R.id.button_startExtraction))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Uri uri = (Uri) getIntent().getParcelableExtra("uri");
						dialog.dismiss();
						(new TaskExtractFrames(ActivityMain.this))
								.execute(uri);
					}
				});

		loadingContainer.setVisibility(View.GONE);
		loadingStop.setVisibility(View.GONE);

		setExtractSpeed = (SeekBar) dialog.findViewById(R.id.extract_speed);
		set_extract_speed_text = (TextView) dialog
				.findViewById(R.id.set_extract_speed_text);

		if (setExtractSpeedListener == null) {
			// The hint text is rebuilt from the bar's progress through
			// mapExtractSpeedProgressToFramerate.
			setExtractSpeedListener = new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					String text = UtilsBellaLia.mapExtractSpeedProgressToFramerate(
							progress, Global().secString, Global().secsString);
					text = getResources().getString(R.string.extract_speed_hint) + " "
							+ text;
					set_extract_speed_text.setText(text);
				}
			};
		}

		setExtractSpeed.setOnSeekBarChangeListener(setExtractSpeedListener);
		// Starting the bar at 20 calls the listener when the bar's value differs, which fills in
		// the hint text before the dialog shows.
		setExtractSpeed.setProgress(20);

		dialog.show();
	}

	/**
	 * Turns a content Uri into a file path. For the one provider authority checked here, the
	 * content is copied to .mylogo.jpg in tempFolder and that path is returned. Other Uris are
	 * looked up through the DATA column, and the Uri's own path is used when no cursor comes back.
	 * Any exception is logged and null is returned.
	 */
	public static String getRealPathFromURI(ActivityIAPBase context, Uri contentUri) {
		Cursor cursor = null;
		Log.i("ActivityMain", contentUri.toString());
		Log.i("ActivityMain", contentUri.getAuthority());

		Log.i("ActivityMain", contentUri.getPath());

		String imagePath = "";
		try {
			if ("com.google.android.apps.photos.contentprovider".equals(contentUri
					.getAuthority())) {

				File logoImage = new File(context.Global().tempFolder, ".mylogo.jpg");
				imagePath = copyPhotosUriToFile(context, contentUri, logoImage);

			} else {

				cursor = context.getContentResolver().query(
						contentUri,
						null, // no projection
						null, // no selection
						null, // no selection args
						null); // no sort order
				if (cursor == null) {
					imagePath = contentUri.getPath();
				} else {
					// Only the first row is read. The DATA column of that row is taken as the file
					// path.
					cursor.moveToFirst();
					int idx = cursor.getColumnIndex(Images.ImageColumns.DATA);
					imagePath = cursor.getString(idx);
					cursor.close();
				}
			}

			return imagePath;
		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
			return null;
		}
	}

	/**
	 * Streams the Uri's content into the given file through a 2 KB buffer until read returns no
	 * more bytes. On an IOException the returned path is an empty string. Both streams are closed
	 * in finally whether the copy succeeds or fails.
	 */
	private static String copyPhotosUriToFile(Context context, Uri contentUri,
			File logoImage) {
		InputStream in = null;
		BufferedOutputStream out = null;
		String imagePath = "";

		try {
			in = context.getContentResolver().openInputStream(contentUri);

			imagePath = logoImage.getAbsolutePath();
			out = new BufferedOutputStream(new FileOutputStream(imagePath));

			byte[] buf = new byte[2048];
			int len;

			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (IOException e1) {
			imagePath = "";
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return imagePath;
	}
}
