/*
 * Turns the inherited image-picking screen into a slideshow editor. The grid is a drag-to-reorder
 * DynamicGridView, and its one selected item decides which edit buttons are enabled; those buttons
 * delete, rotate, duplicate, caption, trim or change the speed of that item. The item list lives
 * in the inherited imageFiles, and each edit goes through the adapter and then
 * saveOrderFromDynamicGrid, keeping videos, texts and imageSelecteds in step through the inherited
 * save methods. Video items are thumbnails whose names end in .mp4.jpg and are keys into videos.
 * Trimming uses an in-screen VideoView, a RangeSeekBar and a polling Runnable that share
 * trimStart, trimEnd and two seek flags, and trimvideodone closes that view and stores the bounds.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.RangeSeekBar;
import tv.bellalia.view.ToastCustomed;

/**
 * Uses state and helpers of ActivityMain (imageFiles, imageSelecteds, videos, texts, gridview,
 * adapterGrid, pager, save methods) that super.onCreate has to have set up before this class's
 * onCreate goes on.
 */
public class ActivityMainSlideshow extends ActivityMain {

	public static final String TAG = "ActivityMainSlideshow";

	/**
	 * Attached to videoview in onCreate; its key handling also closes the trim view.
	 */
	private MediaController controller;

	/**
	 * Grid position of the single selected item, or -1 for none; each path that resets it to -1
	 * also disables all six edit buttons.
	 */
	private int selectedPos = -1;

	/**
	 * Edit buttons start disabled and are enabled only by onItemClick, according to the kind of
	 * item selected.
	 */
	public View delete_photo_button;
    public View trim_video_button;
    public View change_video_speed_button;
    public View duplicate_photo_button;
    public View rotate_photo_button;

	/**
	 * VideoSelection last opened by trimVideo, changeVideoSpeed or trimvideodone; the prepared
	 * listener reads its saved trim and the speed dialog edits it in place.
	 */
	private VideoSelection currentVideo;
	/**
	 * Values are milliseconds once onPrepared sets the absolute maximum to the video's duration;
	 * onCreate builds it with a placeholder range of 0 to 100.
	 */
	public RangeSeekBar<Integer> trimVideoSeekBar;
	public TextView trimvideo_start_text;
	public TextView trimvideo_end_text;
	public View trimvideoContainer;
	public VideoView videoview;
	/**
	 * Selected range in milliseconds, written by onPrepared and by the seek bar listener, read by
	 * the polling runnable and stored into the video by trimvideodone.
	 */
	public int trimStart = 0;
	public int trimEnd = 0;
    /**
     * Full length in milliseconds, used as the divisor for thumb fractions; for example trimStart
     * 5000 in a 20000 ms clip puts the thumb at 0.25.
     */
    public int trimVideoDuration;
	public Handler trimVideoHandler;
	public Runnable trimVideoRunnable;
    /**
     * True from each seekTo until onSeekComplete; while set, the polling runnable skips its
     * position checks and only reschedules itself.
     */
    public boolean videoIsSeeking;
    /**
     * Allows the runnable one seek back to trimStart after each explicit seek; the runnable clears
     * it when it uses it, so a position before trimStart cannot keep triggering seeks.
     */
    public boolean videoRequireSeeking;
	public View set_text_button;

	/**
	 * While the trim view is open, back stops playback and hides the view; because it is then
	 * hidden, a later trimvideodone sees no open trim view and stores nothing.
	 */
	@Override
	public void onBackPressed() {
		if (trimvideoContainer.getVisibility() == View.VISIBLE) {
			if (videoview != null)
				videoview.stopPlayback();
			trimvideoContainer.setVisibility(View.GONE);
		} else
			super.onBackPressed();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming always closes the trim view. If the trim view was open on the selected video,
		// its current trimStart and trimEnd are written to it. This needs the player, handler and
		// controller that onCreate creates.
		trimvideodone(null);
	}

	/**
	 * Switches the inherited layout into slideshow mode, builds the trim player (prepared
	 * listener, media controller, range seek bar, polling runnable) and wires drag, long-click and
	 * click handling on the dynamic grid. Edit buttons start disabled because nothing is selected
	 * yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.question_mark_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.question_mark_button).setEnabled(false);

		delete_photo_button = findViewById(R.id.delete_photo_button);
		delete_photo_button.setEnabled(false);
		duplicate_photo_button = findViewById(R.id.duplicate_photo_button);
		duplicate_photo_button.setEnabled(false);
        rotate_photo_button = findViewById(R.id.rotate_photo_button);
        rotate_photo_button.setEnabled(false);
		set_text_button = findViewById(R.id.set_text_button);
		set_text_button.setEnabled(false);
		// On devices whose primary ABI reports x86 the caption button is hidden, so setText cannot
		// be reached from it there.
		if (Build.CPU_ABI.equals("x86")) {
			set_text_button.setVisibility(View.GONE);
		}
		trim_video_button = findViewById(R.id.trim_video_button);
		trim_video_button.setEnabled(false);
        change_video_speed_button = findViewById(R.id.change_video_speed_button);
        change_video_speed_button.setEnabled(false);

		findViewById(R.id.pager_container).setVisibility(View.GONE);
		findViewById(R.id.top_controls2).setVisibility(View.GONE);
		// Same 5 dp padding on all four sides, converted to pixels through the app resources.
		findViewById(R.id.maincontrols).setPadding(UtilsBellaLia.dpToPx(appResources, 5),
                UtilsBellaLia.dpToPx(appResources, 5), UtilsBellaLia.dpToPx(appResources, 5),
                UtilsBellaLia.dpToPx(appResources, 5));
		findViewById(R.id.bottom_controls).setVisibility(View.VISIBLE);
		findViewById(R.id.gridview).setVisibility(View.GONE);
		findViewById(R.id.gridview_dynamic).setVisibility(View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.activity_main_title);
		title.setText(getResources().getString(R.string.select_pictures_slideshow));

		trimvideo_start_text = (TextView) findViewById(R.id.trimvideo_start_text);
		trimvideo_end_text = (TextView) findViewById(R.id.trimvideo_end_text);

		videoview = (VideoView) findViewById(R.id.playvideo);

		trimvideoContainer = findViewById(R.id.trimvideocontainer);
		trimvideoContainer.setVisibility(View.GONE);

		// Runs after each setVideoURI from trimVideo has prepared the clip: it sets the seek bar
		// bounds, restores the saved trim or the full length, seeks to the start and starts
		// polling.
		MediaPlayer.OnPreparedListener prepListener = new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				trimVideoSeekBar.setAbsoluteMinValue(0);
				trimVideoSeekBar.setAbsoluteMaxValue(videoview.getDuration());
                trimVideoDuration = videoview.getDuration();

				// A negative saved trimStart means no trim yet, so the full clip is selected. The
				// checks below cover a saved end of 0 or less: a saved 2000 to 0 becomes 2000 to
				// the clip's duration.
				if (currentVideo != null && currentVideo.trimStart >= 0) {
					trimStart = currentVideo.trimStart;
					trimEnd = currentVideo.trimEnd;
				} else {
					trimStart = 0;
					trimEnd = videoview.getDuration();
				}
				if (trimStart < 0)
					trimStart = 0;
				if (trimEnd <= 0)
					trimEnd = videoview.getDuration();

				// The test uses the selected span, not the whole clip: a 60000 ms clip trimmed to
				// 0–15000 gives no warning, while 3000–25000 (22000 ms) does.
				if (trimEnd - trimStart >= 20000) {
					// over 20 seconds, warning
					ToastCustomed.makeText(ActivityMainSlideshow.this,
							getString(R.string.bestbit_long_video_warning), Toast.LENGTH_LONG).show();
				}

				trimVideoSeekBar.setSelectedMinValue(trimStart);
				trimVideoSeekBar.setSelectedMaxValue(trimEnd);
				
				// Thumb position is a fraction of the whole clip, e.g. 4000 / 16000 = 0.25; float
				// math keeps it from being truncated to 0.
				trimVideoSeekBar.setCurrentThumb((trimStart * 1.0F) / trimVideoDuration);

				trimvideo_start_text.setText(UtilsBellaLia.milliseconds2TimeString(trimStart));
				trimvideo_end_text.setText(UtilsBellaLia.milliseconds2TimeString(trimEnd));
				
				Log.i(TAG, "OnPreparedListener seekTo");
				// Playback is not started here; onSeekComplete below starts it and clears
				// videoIsSeeking once this seek lands.
				videoview.seekTo(trimStart);
                videoIsSeeking = true;
                videoRequireSeeking = true;

				controller.hide();

				// Starts the polling loop; trimvideodone and the controller's back handling remove
				// it again with removeCallbacksAndMessages.
				trimVideoHandler.post(trimVideoRunnable);

		        // Installed on each prepared player; every completed seek, including those from
		        // the seek bar and the runnable, restarts playback.
		        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        videoview.start();
                        videoIsSeeking = false;
                    }
                });
			}
		};
		videoview.setOnPreparedListener(prepListener);		
		// hide, show and setMediaPlayer only delegate to MediaController; the behaviour that
		// differs is in dispatchKeyEvent.
		controller = new MediaController(ActivityMainSlideshow.this, true) {

			@Override
			public void hide() {
				super.hide();
			}

			@Override
			public void show() {
				super.show();
			}

			@Override
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
			}

			// back key closes the trim view instead of leaving the activity
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Closing here stops playback and polling but does not store the bounds, for the
				// same reason as onBackPressed.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (trimvideoContainer.getVisibility() == View.VISIBLE) {
						if (videoview != null)
							videoview.stopPlayback();
						trimVideoHandler.removeCallbacksAndMessages(null);
						controller.hide();
						trimvideoContainer.setVisibility(View.GONE);
					}
				}
				// Returns true for every key code, so the controller consumes each key event it
				// receives, not only back.
				return true;
			}
		};
		videoview.setMediaController(controller);
		controller.setMediaPlayer(videoview);
		controller.setAnchorView(videoview);

		// The 0 to 100 bounds are replaced in onPrepared with 0 to the clip's duration in
		// milliseconds.
		trimVideoSeekBar = new RangeSeekBar<Integer>(0, 100, this);
		// With notifying while dragging, the time labels and trimStart and trimEnd follow the
		// thumbs live.
		trimVideoSeekBar.setNotifyWhileDragging(true);
        trimVideoSeekBar
                .setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                    Integer minValue, Integer maxValue, boolean isDrag) {
				trimvideo_start_text
						.setText(UtilsBellaLia.milliseconds2TimeString(minValue));
				trimvideo_end_text
						.setText(UtilsBellaLia.milliseconds2TimeString(maxValue));
				trimStart = minValue;
				trimEnd = maxValue;
				
				// Seeking only when the drag ends avoids one seek per movement step; after release
				// the clip jumps to the new start and, through onSeekComplete, plays from there.
				if (!isDrag) {
					Log.i(TAG, "onRangeSeekBarValuesChanged");
					videoview.seekTo(minValue);
					videoIsSeeking = true;
                    videoRequireSeeking = true;
				}
			}
		});

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // -1 is the value of RelativeLayout.TRUE, so the seek bar is centred in its container.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		((ViewGroup) findViewById(R.id.trimvideoseekbarcontainer)).addView(trimVideoSeekBar,
				params);
		
		// Created on the main thread in onCreate, so the runnable runs on the UI thread where the
		// VideoView and seek bar can be touched.
		trimVideoHandler = new Handler();
		// keeps playback inside the trim range and moves the seek bar thumb
		trimVideoRunnable = new Runnable() {
            // Last playback position read, in milliseconds.
            int current;
			// Polls every 40 ms while playing and every 100 ms otherwise, and never stops itself.
			// Example with a 10000 ms clip trimmed to 2000–6000: position 1500 seeks once to 2000,
			// position 4000 puts the thumb at 0.4, position 6040 pauses with the thumb at 0.6.
			// After the pause, playback stays stopped until something starts it again, such as
			// onSeekComplete after a new seek from the seek bar.
			public void run() {		        
                if (videoview.isPlaying()) {
                    if (!videoIsSeeking) {
                        current = videoview.getCurrentPosition();
                        // Once videoRequireSeeking has been used, a position still before
                        // trimStart only pins the thumb at the start and does not seek again.
                        if (trimStart > current) {
                            if (videoRequireSeeking) {
                                Log.i(TAG, "trimVideoRunnable videoRequireSeeking");
                                videoview.seekTo(trimStart);
                                videoIsSeeking = true;
                                videoRequireSeeking = false;
                            }
                            trimVideoSeekBar
                                    .setCurrentThumb((trimStart * 1.0F) / trimVideoDuration);
                            Log.i(TAG, "videoview [trimStart > current] trimStart = " + trimStart
                                    + " || getCurrentPosition = " + current);
                        } else if (trimEnd <= current) {
                            trimVideoSeekBar
                                    .setCurrentThumb((trimEnd * 1.0F) / trimVideoDuration);
                            videoview.pause();
                            Log.i(TAG, "videoview [trimEnd <= current] trimStart = " + trimStart
                                    + " || getCurrentPosition = " + current);
                        } else {
                            trimVideoSeekBar
                                    .setCurrentThumb((current * 1.0F) / trimVideoDuration);
                            Log.i(TAG, "videoview [trimStart <= current <= trimEnd] trimStart = " + trimStart
                                    + " || getCurrentPosition = " + current);
                        }
                    }
                    trimVideoHandler.postDelayed(this, 40);
                } else {
                    trimVideoHandler.postDelayed(this, 100);
                }
			}
		};

		// The dynamic grid replaces the inherited gridview reference, and its adapter lays items
		// out in 3 columns.
		gridview = (DynamicGridView) findViewById(R.id.gridview_dynamic);
		adapterGrid = new ImageGridDynamicAdapter(this, 3);
		gridview.setAdapter(adapterGrid);
		
		// The pager is hidden above; detaching its adapter leaves only the grid showing items.
		pager.setAdapter(null);

		((DynamicGridView) gridview).setOnDropListener(new DynamicGridView.OnDropListener() {
			@Override
			public void onActionDrop() {
				((DynamicGridView) gridview).stopEditMode();
				saveOrderFromDynamicGrid();
			}
		});
		((DynamicGridView) gridview)
				.setOnDragListener(new DynamicGridView.OnDragListener() {

					// Both drag callbacks are empty because the order is read only at drop.
					@Override
					public void onDragStarted(int position) {

					}

					@Override
					public void onDragPositionsChanged(int oldPosition,
													   int newPosition) {

					}
				});
		// Edit mode can move items to other positions, so the selection is dropped and all edit
		// buttons are disabled.
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v,
										   int position, long id) {

				((DynamicGridView) gridview).startEditMode(position);
				selectedPos = -1;
				delete_photo_button.setEnabled(false);
				duplicate_photo_button.setEnabled(false);
                rotate_photo_button.setEnabled(false);
				set_text_button.setEnabled(false);
				trim_video_button.setEnabled(false);
                change_video_speed_button.setEnabled(false);
				return false;
			}

		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
			}

		});

		// Tapping the selected item again clears the selection; tapping another moves the mask. A
		// video thumbnail whose file exists enables everything but rotate, one whose file is
		// missing enables only delete, and an image enables delete, duplicate, rotate and caption.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				Log.v(TAG,  "clicked pos: " + position);
				if (selectedPos >= 0) {
					// The old cell may be scrolled off screen (null); getView hides its mask later
					// from selectedPos when it is drawn again.
					View deselectView = getViewFromGridViewByPosition(selectedPos);
					if (deselectView != null) {
						((RelativeLayout) deselectView).findViewById(R.id.selected_mask)
								.setVisibility(View.GONE);
					}
				}
				if (selectedPos != position) {
					selectedPos = position;
					((RelativeLayout) view).findViewById(R.id.selected_mask).setVisibility(View.VISIBLE);
					delete_photo_button.setEnabled(true);
					duplicate_photo_button.setEnabled(true);
                    rotate_photo_button.setEnabled(true);
					set_text_button.setEnabled(true);
					trim_video_button.setEnabled(true);
                    change_video_speed_button.setEnabled(true);
					// Video thumbnails are told apart only by the .mp4.jpg ending; the real clip
					// path comes from videos under the thumbnail's file name.
					if (imageFiles.get(selectedPos).getName().endsWith(".mp4.jpg"))
					{
                        rotate_photo_button.setEnabled(false);
                        String fileName = imageFiles.get(selectedPos).getName();
						if (!videos.containsKey(fileName) || !new File(videos.get(fileName).path).exists()) {
							ToastCustomed.makeText(ActivityMainSlideshow.this,
                                            getString(R.string.video_is_not_available),
                                            Toast.LENGTH_SHORT)
									.show();
							duplicate_photo_button.setEnabled(false);
							set_text_button.setEnabled(false);
							trim_video_button.setEnabled(false);
                            change_video_speed_button.setEnabled(false);
						}
					}
					else {
						trim_video_button.setEnabled(false);
                        change_video_speed_button.setEnabled(false);
                        rotate_photo_button.setEnabled(true);
					}
				} else {
					selectedPos = -1;
					delete_photo_button.setEnabled(false);
					duplicate_photo_button.setEnabled(false);
                    rotate_photo_button.setEnabled(false);
					set_text_button.setEnabled(false);
					trim_video_button.setEnabled(false);
                    change_video_speed_button.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Turns an adapter position into a child index by subtracting the first visible position: with
	 * position 6 first on screen, position 8 is child 2, and position 3 gives -3 and so null.
	 */
	public View getViewFromGridViewByPosition(int pos) {
		final int firstVisiblePosition = gridview.getFirstVisiblePosition();
		final int wantedChild = pos - firstVisiblePosition;
		// only positions currently on screen have a child view
		if (wantedChild < 0 || wantedChild >= gridview.getChildCount()) {
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
		View wantedView = gridview.getChildAt(wantedChild);

		return wantedView;
	}
	
	/**
	 * Asks for confirmation, then deletes the file from disk, drops it from imageSelecteds and the
	 * adapter, rebuilds imageFiles from the adapter, saves order and selection and clears the
	 * selection.
	 */
	public void deletePhoto(View v) {
		if (selectedPos >= 0) {
			AlertDialog.Builder ask = new AlertDialog.Builder(
					ActivityMainSlideshow.this);
			ask.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							(getResources().getString(R.string.delete_photo_button) + "?"))
					.setPositiveButton(getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int which) {
									// imageFiles still holds the deleted File at selectedPos until
									// saveOrderFromDynamicGrid rebuilds it, so the adapter removal
									// below reads the same entry.
									imageFiles.get(selectedPos).delete();
									imageSelecteds.remove(selectedPos);
									((ImageGridDynamicAdapter) adapterGrid)
											.remove(imageFiles.get(selectedPos));
									
									saveOrderFromDynamicGrid();
									saveSelects();
									adapterGrid.notifyDataSetChanged();
									
									selectedPos = -1;
									delete_photo_button.setEnabled(false);
									duplicate_photo_button.setEnabled(false);
                                    rotate_photo_button.setEnabled(false);
									trim_video_button.setEnabled(false);
                                    change_video_speed_button.setEnabled(false);
									set_text_button.setEnabled(false);
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel), null).show();
		}
	}

    /**
     * Replaces the selected image with a copy turned 90 degrees counter-clockwise, at the same
     * grid position. The original is deleted only after the new file is written; if loading,
     * rotating or saving fails, the method returns before the grid and order are touched.
     */
    public void rotatePhoto(View v) {
        if (selectedPos >= 0) {
            final File from = imageFiles.get(selectedPos);

            Bitmap fromBitmap = UtilsBellaLia.scaleImageToBitmap(from, 1800000);

            if (fromBitmap == null) {
                ToastCustomed.makeText(ActivityMainSlideshow.this,
                        appResources.getString(R.string.rotate_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            Bitmap rotated = UtilsBellaLia.rotateBitmap(fromBitmap, -90);

            if (rotated == null)
            {
                ToastCustomed.makeText(ActivityMainSlideshow.this,
                            appResources.getString(R.string.rotate_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // The new file always goes into the temp project folder, with ".jpg" replaced by
            // "-left.jpg": "a.jpg" becomes "a-left.jpg", and rotating again gives
            // "a-left-left.jpg".
            File newName = new File(Global().tempProjectFolder, from.getName().replace(".jpg", "-left.jpg"));
            try {
                UtilsBellaLia.saveBitmapToFile(rotated, newName); // save
                if (!fromBitmap.isRecycled()) {
                    fromBitmap.recycle();
                }
                if (!rotated.isRecycled()) {
                    rotated.recycle();
                }
                from.delete(); // move
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Captions are keyed by file name, so the caption moves to the new name and the old
            // key is removed.
            if (texts.containsKey(from.getName())) {// copy text
                texts.put(newName.getName(), texts.get(from.getName()));
                texts.remove(from.getName());
                saveText();
            }

            ((ImageGridDynamicAdapter) adapterGrid).remove(from);
            ((ImageGridDynamicAdapter) adapterGrid).add(selectedPos, newName);
            // selectedPos keeps pointing at the same index, which now holds the rotated file.
            saveOrderFromDynamicGrid();

            // The selection list is rebuilt with one true entry for each file, so every grid item
            // counts as selected before selectAllAndSave.
            if (imageSelecteds != null) {
                imageSelecteds.clear();
                imageSelecteds = null;
            }
            imageSelecteds = new ArrayList<>();
            for (int i = 0; i < imageFiles.size(); i++) {
                imageSelecteds.add(Global.trueObject);
            }
            selectAllAndSave();
        }
    }
	
	/**
	 * Copies the selected item's file and inserts the copy right after it, leaving the selection
	 * on the original. The copy's name starts with a 6-character random string, so repeated
	 * duplicates of one item get different names.
	 */
	public void duplicatePhoto(View v) {
		if (selectedPos >= 0) {
			final File from = imageFiles.get(selectedPos);
			
			File newName;
			// A video thumbnail is recognised by having an entry in videos, not by its name
			// ending.
			if (videos.containsKey(from.getName())) { 
				// video thumbnail: copy it and register a new video selection
				VideoSelection vs = videos.get(from.getName());
				File fileVideo = new File(vs.path);	
				// The copy is named after the video file, e.g. clip.mp4 gives
				// "<random>-clip.mp4.jpg", so it still ends in .mp4.jpg and is treated as a video
				// everywhere else.
				newName = new File(Global().tempProjectFolder,
                        UtilsBellaLia.getRandomString(6) + "-" + fileVideo.getName() + ".jpg");
				try {
					UtilsBellaLia.copyFile(from, newName);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}

				// The new selection points at the same clip path and copies its trim, audio and
				// speed settings, so later edits to either copy stay separate.
				VideoSelection newVS = new VideoSelection(vs.path);
				newVS.setTrim(vs.trimStart, vs.trimEnd);
				newVS.keepAudio = vs.keepAudio;
                newVS.speed = vs.speed;

                videos.put(newName.getName(), newVS);
				saveVideos();
			}
			else { // normal image
				// substring(8) drops the first 8 characters of the old name and needs a name at
				// least that long; "12345678photo.jpg" becomes "<random>-photo.jpg".
				newName = new File(Global().tempProjectFolder,
                        UtilsBellaLia.getRandomString(6) + "-"
                        + from.getName().substring(8));
				try {
					UtilsBellaLia.copyFile(from, newName);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			// Unlike rotatePhoto, the caption is copied and the original keeps its own.
			if (texts.containsKey(from.getName())) {// copy text
				texts.put(newName.getName(), texts.get(from.getName()));
				saveText();
			}
			
			// Inserting at selectedPos + 1 places the copy directly after the original; the
			// rebuilt imageFiles then includes it.
			int after = selectedPos + 1;
			((ImageGridDynamicAdapter) adapterGrid).add(after, newName);
			saveOrderFromDynamicGrid();

			if (imageSelecteds != null) {
				imageSelecteds.clear();
				imageSelecteds = null;
			}
			imageSelecteds = new ArrayList<>();
			for (int i = 0; i < imageFiles.size(); i++) {
				imageSelecteds.add(Global.trueObject);
			}
			selectAllAndSave();
		}
	}

    /**
     * Opens a speed dialog only when the selected item has an entry in videos and its clip file
     * exists; otherwise it does nothing.
     */
    public void changeVideoSpeed(View v) {
        if (selectedPos >= 0 && videos != null) {
            String f = imageFiles.get(selectedPos).getName();
            if (videos.containsKey(f)) {
                currentVideo = videos.get(f);
                File file = new File(currentVideo.path);
                if (file.exists()) {
                    final Dialog dialog = new Dialog(this);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.dialog_set_speed_video);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);

                    final TextView set_speed_text = (TextView) dialog.findViewById(R.id.set_speed_text);
                    final SeekBar set_speed = (SeekBar) dialog.findViewById(R.id.set_speed);
                    // Speed is normalised through the progress mapping when the dialog opens. It
                    // is written to currentVideo on every change. Cancel puts back the speed the
                    // video had before; saveVideos runs only from the set button.
                    final String speedBefore = currentVideo.speed;
                    // Progress and speed string are converted both ways by UtilsBellaLia, so the
                    // speed shown is always one the seek bar can represent.
                    set_speed.setProgress(UtilsBellaLia.getProgressFromVideoSpeedProgress(currentVideo.speed));
                    currentVideo.speed = UtilsBellaLia.mapChangedVideoSpeedProgressToString(set_speed.getProgress());
                    set_speed_text.setText(currentVideo.speed);
                    set_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            currentVideo.speed = UtilsBellaLia.mapChangedVideoSpeedProgressToString(progress);
                            set_speed_text.setText(currentVideo.speed);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });

                    final Button set_speed_button = ((Button) dialog.findViewById(R.id.button_set_speed));
                    set_speed_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Writing the map only here means a speed is persisted only through
                            // this button.
                            saveVideos();
                        }
                    });
                    final Button set_speed_cancel = ((Button) dialog.findViewById(R.id.button_set_speed_cancel));
                    set_speed_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentVideo.speed = speedBefore;
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        }
    }
	
	/**
	 * Only opens the trim view; the prepared listener does the seek bar setup and seeking once the
	 * clip is ready. Nothing happens when the selected item is not a video or its file is missing.
	 */
	public void trimVideo(View v) {
		if (selectedPos >= 0 && videos != null) {
			String f = imageFiles.get(selectedPos).getName();
			if (videos.containsKey(f)) {
				currentVideo = videos.get(f);

				File file = new File(currentVideo.path);
				if (file.exists()) {
					trimvideoContainer.setVisibility(View.VISIBLE);				
					videoview.setVideoURI(Uri.fromFile(file));
					videoview.start();
				}
			}
		}
	}

	/**
	 * This also runs from onResume with a null view. It stops playback and polling, then saves the
	 * trim fields into the selected video, if the selected item is one and the trim view was open.
	 * A closed trim view (back, or never opened) may hold bounds of another video.
	 */
	public void trimvideodone(View v) {
		// Read before the view is hidden below, because its visibility is the only record of
		// whether trimming was in progress.
		boolean trimming = trimvideoContainer.getVisibility() == View.VISIBLE;
		if (videoview != null)
			videoview.stopPlayback();
        videoview.setVideoURI(null);
		// Removes the polling runnable and any pending reposts, so no position checks run while
		// the view is closed.
		trimVideoHandler.removeCallbacksAndMessages(null);
		controller.hide();
		trimvideoContainer.setVisibility(View.GONE);

		if (trimming && selectedPos >= 0 && videos != null) {
			String f = imageFiles.get(selectedPos).getName();
			if (videos.containsKey(f)) {
				currentVideo = videos.get(f);

				// Stores whatever the seek bar last set, e.g. 2000 to 6000; the prepared listener
				// restores these bounds the next time this video is trimmed.
				currentVideo.setTrim(trimStart, trimEnd);
				Log.d(TAG, "==> save trim for " + currentVideo.path);
				Log.d(TAG, "==> start: " + trimStart + ", end: " + trimEnd);
				
				saveVideos();
			}
		}
	}

	/**
	 * Edits the caption of the selected item through a single-line dialog limited to 50 characters
	 * and prefilled with any existing text. Saving empty or whitespace-only text removes the
	 * caption, so "   " deletes it. Captions are keyed by file name, which is why rotate and
	 * duplicate carry them over by name.
	 */
	public void setText(View v) {
		if (selectedPos >= 0 && texts != null) {
			final String photoName = imageFiles.get(selectedPos).getName();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.set_photo_text));

			// Set up the input
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			input.setMaxLines(1);
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
			if (texts.containsKey(photoName)) {
				input.setText(texts.get(photoName));
			}
			builder.setView(input);

			// Set up the buttons
			builder.setPositiveButton(R.string.save,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String s = input.getText().toString();
							if (s.trim().isEmpty())
								texts.remove(photoName);
							else
								texts.put(photoName, s);
							saveText();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			// The shown AlertDialog is kept because its window is needed to force the soft
			// keyboard once the field gains focus; requestFocus below triggers that right away.
			final AlertDialog alert = builder.show();
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						alert.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			input.requestFocus();
		}
	}
	
	/**
	 * Adapts the inherited export dialog for slideshows and wires one export and one preview
	 * button per animation. Export of zoomy, slidy and slidyup is free, the other five "y" styles
	 * and swingy need hasPro, and shaky, shiny, shinyzoom, darky and random need the style pack or
	 * enableProForDebug. Preview buttons run without any purchase check. Each run also reports an
	 * event with numSelected.
	 */
	@Override
	public Dialog showDialogCreateVideo() {
		Dialog d = super.showDialogCreateVideo();
		create_video_title.setVisibility(View.VISIBLE);
		
		d.findViewById(R.id.create_slideshow_container).setVisibility(View.VISIBLE);
		d.findViewById(R.id.slideshow_buttons).setVisibility(View.VISIBLE);
		d.findViewById(R.id.shape_container).setVisibility(View.GONE);
		if (create_video_duration != null)
			create_video_duration.setVisibility(View.GONE);
		d.findViewById(R.id.font_hint).setVisibility(View.VISIBLE);
		((Button)d.findViewById(R.id.button_startCreateVideo)).setText(R.string.button_export_video_for_slideshow);
		d.findViewById(R.id.button_startCreateGIF).setVisibility(View.GONE);

		((Button)d.findViewById(R.id.button_startCreateSlideshowZoomy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// false asks runTaskCombine for a full export; the preview buttons below pass
				// true.
				runTaskCombine(d, false, Global.SlideShowAnimation.zoomy);
				trackEvent("create-slideshow", "create-slideshow-zoomy",
						"create-slideshow-zoomy-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, false, Global.SlideShowAnimation.slidy);
				trackEvent("create-slideshow", "create-slideshow-slidy",
						"create-slideshow-slidy-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyUp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, false, Global.SlideShowAnimation.slidyup);
				trackEvent("create-slideshow", "create-slideshow-slidyup",
						"create-slideshow-slidyup-numberOfPictures", numSelected);
			}
		});
		
		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyRandom)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Without the pro purchase the upgrade dialog is shown instead of starting the
                // export.
                if (!Global().hasPro) {
					popDialogForUpgrade();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.slidyrandom);
					trackEvent("create-slideshow", "create-slideshow-slidyrandom",
							"create-slideshow-slidyrandom-numberOfPictures", numSelected);
				}
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowZoomy2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasPro) {
					popDialogForUpgrade();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.zoomy2);
					trackEvent("create-slideshow", "create-slideshow-zoomy2",
							"create-slideshow-zoomy2-numberOfPictures", numSelected);
				}
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidy2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasPro) {
					popDialogForUpgrade();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.slidy2);
					trackEvent("create-slideshow", "create-slideshow-slidy2",
							"create-slideshow-slidy2-numberOfPictures", numSelected);
				}
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyUp2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasPro) {
					popDialogForUpgrade();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.slidyup2);
					trackEvent("create-slideshow", "create-slideshow-slidyup2",
							"create-slideshow-slidyup2-numberOfPictures", numSelected);
				}
			}
		});
		
		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyRandom2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasPro) {
					popDialogForUpgrade();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.slidyrandom2);
					trackEvent("create-slideshow", "create-slideshow-slidyrandom2",
							"create-slideshow-slidyrandom2-numberOfPictures", numSelected);
				}
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowSwingy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasPro) {
					popDialogForUpgrade();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.swingy);
					trackEvent("create-slideshow", "create-slideshow-swingy",
							"create-slideshow-swingy-numberOfPictures", numSelected);
				}
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowShaky)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // These styles are gated by the style pack purchase rather than pro;
                // enableProForDebug also unlocks them.
                if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
					popDialogForPurchaseBestBitStylePack();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.shaky);
					trackEvent("create-slideshow", "create-slideshow-shaky",
							"create-slideshow-shaky-numberOfPictures", numSelected);
				}
			}
		});

		((Button)d.findViewById(R.id.button_startCreateSlideshowShiny)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
					popDialogForPurchaseBestBitStylePack();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.shiny);
					trackEvent("create-slideshow", "create-slideshow-shiny",
							"create-slideshow-shiny-numberOfPictures", numSelected);
				}
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowShinyZoom)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
					popDialogForPurchaseBestBitStylePack();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.shinyzoom);
					trackEvent("create-slideshow", "create-slideshow-shinyzoom",
							"create-slideshow-shinyzoom-numberOfPictures", numSelected);
				}
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowDarky)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
					popDialogForPurchaseBestBitStylePack();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.darky);
					trackEvent("create-slideshow", "create-slideshow-darky",
							"create-slideshow-darky-numberOfPictures", numSelected);
				}
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowRandom)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
					popDialogForPurchaseBestBitStylePack();
				} else {
					runTaskCombine(d, false, Global.SlideShowAnimation.random);
					trackEvent("create-slideshow", "create-slideshow-swingy",
							"create-slideshow-random-numberOfPictures", numSelected);
				}
			}
		});
		
		((Button)d.findViewById(R.id.button_startCreateSlideshowZoomyPreview)).setOnClickListener(new View.OnClickListener() {
			// Previews of every animation, including the gated ones, run without checking any
			// purchase.
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.zoomy);
				trackEvent("create-slideshow", "create-slideshow-zoomy-Preview",
						"create-slideshow-zoomy-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidy);
				trackEvent("create-slideshow", "create-slideshow-slidy-Preview",
						"create-slideshow-slidy-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyUpPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidyup);
				trackEvent("create-slideshow", "create-slideshow-slidyup-Preview",
						"create-slideshow-slidyup-Preview-numberOfPictures", numSelected);
			}
		});
		
		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyRandomPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidyrandom);
				trackEvent("create-slideshow", "create-slideshow-slidyrandom-Preview",
						"create-slideshow-slidyrandom-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowZoomy2Preview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.zoomy2);
				trackEvent("create-slideshow", "create-slideshow-zoomy2-Preview",
						"create-slideshow-zoomy2-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidy2Preview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidy2);
				trackEvent("create-slideshow", "create-slideshow-slidy2-Preview",
						"create-slideshow-slidy2-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyUp2Preview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidyup2);
				trackEvent("create-slideshow", "create-slideshow-slidyup2-Preview",
						"create-slideshow-slidyup2-Preview-numberOfPictures", numSelected);
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowSlidyRandom2Preview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidyrandom2);
				trackEvent("create-slideshow", "create-slideshow-slidyrandom2-Preview",
						"create-slideshow-slidyrandom2-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowShakyPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.shaky);
				trackEvent("create-slideshow", "create-slideshow-shaky-Preview",
						"create-slideshow-shaky-Preview-numberOfPictures", numSelected);
			}
		});
		

		((Button)d.findViewById(R.id.button_startCreateSlideshowShinyPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.shiny);
				trackEvent("create-slideshow", "create-slideshow-shiny-Preview",
						"create-slideshow-shiny-Preview-numberOfPictures", numSelected);
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowShinyZoomPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.shinyzoom);
				trackEvent("create-slideshow", "create-slideshow-shinyzoom-Preview",
						"create-slideshow-shinyzoom-Preview-numberOfPictures", numSelected);
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowDarkyPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.darky);
				trackEvent("create-slideshow", "create-slideshow-darky-Preview",
						"create-slideshow-darky-Preview-numberOfPictures", numSelected);
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowSwingyPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.swingy);
				trackEvent("create-slideshow", "create-slideshow-swingy-Preview",
						"create-slideshow-swingy-Preview-numberOfPictures", numSelected);
			}
		});
		((Button)d.findViewById(R.id.button_startCreateSlideshowRandomPreview)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.random);
				trackEvent("create-slideshow", "create-slideshow-random-Preview",
						"create-slideshow-random-Preview-numberOfPictures", numSelected);
			}
		});
		
		return d;
	}
	
	/**
	 * The adapter is the source of the order after drags, adds and removes, so its items are
	 * copied into a new imageFiles list and then persisted with saveOrder. The cast assumes every
	 * item is a File; any other item throws ClassCastException in the loop. The old list is
	 * emptied before being replaced, so any other reference to it sees no items.
	 */
	public void saveOrderFromDynamicGrid() {
		List<Object> list = ((ImageGridDynamicAdapter) adapterGrid).getItems();
		ArrayList<File> temp = new ArrayList<File>();
		for (File f : (List<File>)(List<?>)list) {
			temp.add(f);
		}
		if (imageFiles != null) {
			imageFiles.clear();
			imageFiles = null;
		}
		imageFiles = temp;
		
		saveOrder();
	}
	
	/**
	 * Caches the child views of one grid cell in its tag, so recycled cells skip the findViewById
	 * lookups.
	 */
	static class GridViewHolder {
		ImageView imageView;
		TextView frameNumber;
		View selected_mask;
		View transition;
		View text_on_photo;
		View video_mask;
		View video_mask_not_available;
		View edit;
	}

    /**
     * Columns are fixed by the count given to the constructor, 3 in onCreate; items are the File
     * objects of imageFiles.
     */
    public class ImageGridDynamicAdapter extends org.askerov.dynamicgrid.BaseDynamicGridAdapter {
        public ImageGridDynamicAdapter(Context context, int columnCount) {
            super(context, columnCount);
        }

        /**
         * Recycled cells keep the visibility from their previous item, so every mask is set
         * explicitly on each call from selectedPos, videos and texts.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            GridViewHolder holder;
            if (convertView == null) {
                holder = new GridViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.item_grid_image, parent, false);

                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.image);
                holder.frameNumber = (TextView) convertView
                        .findViewById(R.id.frame_number);
                holder.selected_mask = convertView
                        .findViewById(R.id.selected_mask);
                holder.transition = convertView
                        .findViewById(R.id.frame_transition);
                holder.text_on_photo = convertView
                        .findViewById(R.id.text_on_photo);
                holder.video_mask = convertView
                        .findViewById(R.id.video_mask);
                holder.video_mask_not_available = convertView
                        .findViewById(R.id.video_mask_not_available);
                holder.edit = convertView
                        .findViewById(R.id.frame_edit);
                // The edit marker is hidden once at inflation; this adapter never shows it, so
                // recycled cells need no reset.
                holder.edit.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            final File item = (File) getItem(position);

            imageLoader.displayImage("file://" + item.getAbsolutePath(),
                    holder.imageView, imageloaderOptions);

            if (selectedPos == position) {
                holder.selected_mask.setVisibility(View.VISIBLE);
            } else {
                holder.selected_mask.setVisibility(View.GONE);
            }
            
            // The unavailable marker is reset first and set again only for a video thumbnail with
            // no videos entry or a missing clip file.
            holder.video_mask_not_available.setVisibility(View.GONE);
            if (item.getName().contains(".mp4.jpg"))  {
	            holder.video_mask.setVisibility(View.VISIBLE);
				String f = item.getName();
				if (!videos.containsKey(f) || !new File(videos.get(f).path).exists()) {
					holder.video_mask_not_available.setVisibility(View.VISIBLE);
				}
            }
            else
            	holder.video_mask.setVisibility(View.GONE);
            
            if (texts.containsKey(item.getName())) {
            	holder.text_on_photo.setVisibility(View.VISIBLE);
            } else {
            	holder.text_on_photo.setVisibility(View.GONE);
            }
            
            // Transitions and frame numbers are always hidden in slideshow mode; the 1-based
            // number is still written into the hidden label.
            holder.transition.setVisibility(View.GONE);
            holder.frameNumber.setVisibility(View.GONE);
            holder.frameNumber.setText("" + (position+1));

            return convertView;
        }
    }
}
