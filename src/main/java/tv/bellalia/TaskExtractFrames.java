/*
 * Extracts still frames from a video into a project folder using an ffmpeg controller, then loads
 * them as the activity's frame list along with the saved order and selection. doInBackground
 * clears the activity's frames, picks the folder from one or two Uris, and runs extraction only
 * when that folder holds no images yet. update lists the folder into the shared files field and
 * publishes a percentage estimated from the parsed duration and frame rate. onProgressUpdate shows
 * the sorted frames found so far, and onCancelled hides the loading views. onPostExecute relists
 * the folder, reads or writes order.txt and rebuilds the selection flags from select.txt.
 */
package tv.bellalia;

import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

public class TaskExtractFrames extends AsyncTask<Uri, Integer, Long> {
	public static final String TAG = "TaskExtractFrames";

	private ActivityMain act = null;

	String currentLoadingText = null;
	ShellOutputParser outputParser = null;

	public TaskExtractFrames(ActivityMain act) {
		super();
		this.act = act;
	}

	@Override
	protected Long doInBackground(Uri... params) {
		// With no Uri the task returns null before any activity state is cleared.
		if (params.length <= 0)
			return null;

		// Frames and selection are cleared before the folder is chosen; onPostExecute rebuilds
		// them from whatever images the folder then holds.
		act.imageFiles = null;
		act.imageSelecteds = null;
		act.numSelected = 0;

		currentLoadingText = act.appResources.getString(R.string.progress_text_extract_frames);

		try {
			outputParser = new ShellOutputParser(this);
			MediaDesc options = new MediaDesc();

			// With one Uri, the source path comes from the content URI and the folder name from
			// Global. With two, the second Uri is the folder path and options.path stays unset.
			if (params.length == 1) {
				options.path = ActivityMain.getRealPathFromURI(act, params[0]);
				act.Global().tempProjectFolder = new File(act.Global().tempFolder, ((Global) act.getApplicationContext()).getVideoExtractProjectFolderName(params[0]));
			} else if (params.length == 2) {
				act.Global().tempProjectFolder = new File(params[1].getPath());
				Log.i(TAG, "get existing folder path: " + act.Global().tempProjectFolder);
			}

			// >> run only if the folder does not exist, or is empty

			if (act.Global().tempProjectFolder.exists() == false || act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage) == null || act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage).length == 0) {

				// File.mkdirs returns false when the folder already exists, so a folder that
				// exists but has no images ends the task here with null; the .nomedia file is
				// written before this check.
				boolean created = act.Global().tempProjectFolder.mkdirs();
				UtilsBellaLia.createNoMedia(act.Global().tempProjectFolder);

				if (!created) {
					Log.i(TAG, "tempCacheFolder: not created");
					return null;
				}

				act.trackEvent("projects", "projects-create-video", null, 1);

				// First progress report, made before the extraction call.
				update();

				FfmpegController ffmpeg = new FfmpegController(act, act.Global().tempProjectFolder);

				// 640 and 360 are used when options.width is 0. A sizeExtract value such as "1280x720"
				// overrides both; a value without "x" throws and is caught below, so no frames are
				// extracted.
				if (options.width == 0) {
					options.width = 640;
					options.height = 360;
				}

				if (((Global) act.getApplicationContext()).sizeExtract != null) {
					String[] items = ((Global) act.getApplicationContext()).sizeExtract.split("x");
					options.width = Integer.parseInt(items[0].trim());
					options.height = Integer.parseInt(items[1].trim());
				}

				// The controller is stored on the activity before extraction begins.
				act.ffmpegExtract = ffmpeg;
				// The configured frame rate string is passed as is, with "2" used when none is
				// set; each output name starts with the current time formatted by dateformat, then
				// a hyphen.
				if (act.Global().framerate_extract != null) {
					ffmpeg.extractFrames(options, act.Global().framerate_extract, outputParser, UtilsBellaLia.dateformat.format(new Date()) + "-", null);
				} else
					ffmpeg.extractFrames(options, "2", outputParser, UtilsBellaLia.dateformat.format(new Date()) + "-", null);
			}

			System.gc();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
		} catch (IOException e) {
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
		} catch (Exception e) {
			e.printStackTrace();
			com.crashlytics.android.Crashlytics.logException(e);
		}

		return 0L;
	}

	public void update() {

		try {

			// Only names that pass filterImage are kept; this array is the same field that
			// onProgressUpdate and onPostExecute read.
			files = act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage);

			if (files != null) {

				// The percentage is files * 100 / (duration * rate + 1), with secsString and
				// secString removed from the rate first. For example, duration 10 and rate "2"
				// expect 21 frames, so 7 files publish 7*100/21 = 33.
				if (outputParser.duration > 0) {
					try {
						
						// expected frame count = duration * fps
						int frameCount = (int) (outputParser.duration * Double.parseDouble(act.Global().framerate_extract.replace(act.Global().secsString, "").replace(act.Global().secString, "").trim())) + 1;

						publishProgress(files.length * 100 / frameCount);
						return;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				// A zero duration or an unparseable rate publishes 0; onProgressUpdate then
				// refreshes the grid but skips the percentage.
				System.gc();
				publishProgress(0);
			}

		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
		}
	}

	File[] files = null;

	@Override
	protected void onProgressUpdate(final Integer... p) {

		try {

			act.runOnUiThread(new Runnable() {
				public void run() {

					act.loadingContainer.setVisibility(View.VISIBLE);
					act.loadingStop.setVisibility(View.VISIBLE);

					if (files != null) {
						act.imageFiles = UtilsBellaLia.fileArray2FileList(files);
						// Frames are shown in ascending name order, the same order onPostExecute
						// uses.
						Collections.sort(act.imageFiles, UtilsBellaLia.fileSorterNameAscending);
						act.adapterGrid.notifyDataSetChanged();
						act.gridview.smoothScrollToPosition(act.gridview.getCount());
					}

					if (currentLoadingText != null) {
						act.loadingText.setVisibility(View.VISIBLE);
						act.loadingText.setText(currentLoadingText);
					}

					// Only a positive value moves the bar, and adjustProgress maps the raw
					// percentage before it is shown and animated.
					if (p.length > 0 && p[0].intValue() > 0) {
						act.loadingProgress.setVisibility(View.VISIBLE);
						int adjusted = act.Global().adjustProgress(p[0]);
						act.loadingText.setText(currentLoadingText + " " + adjusted + "%");

						if (Build.VERSION.SDK_INT >= 11) {
							ObjectAnimator anim = ObjectAnimator.ofInt(act.loadingProgress, "progress", adjusted);
							anim.setDuration(200);
							anim.setInterpolator(new LinearInterpolator());
							anim.start();
						} else
							act.loadingProgress.setProgress(adjusted);
					}
				}
			});

		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
		}
	}

	@Override
	protected void onCancelled() {
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					act.loadingContainer.setVisibility(View.GONE);
					act.loadingProgress.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPostExecute(Long result) {

		try {

			act.runOnUiThread(new Runnable() {

				public void run() {

					act.loadingContainer.setVisibility(View.GONE);
					act.loadingProgress.setVisibility(View.GONE);

					if (act != null && act.Global().tempProjectFolder != null) {

						files = act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage);
						if (files != null) {

							act.imageFiles = UtilsBellaLia.fileArray2FileList(files);
							Collections.sort(act.imageFiles, UtilsBellaLia.fileSorterNameAscending);
						}

						if (act.imageFiles != null && act.imageFiles.size() > 0) {

							act.loadingContainer.setVisibility(View.GONE);
							act.loadingStop.setVisibility(View.GONE);

							// An existing order.txt is read back; otherwise the current
							// name-sorted order is saved.
							if (new File(act.Global().tempProjectFolder, "order.txt").exists() == false)
								act.saveOrder();
							else
								act.readOrder();									
							
							act.texts = ActivityMain.readText(act.Global());
							act.videos = ActivityMain.readVideos(act.Global());

							// Every frame starts unselected, and select.txt then marks the
							// matches.
							act.imageSelecteds = new ArrayList<Boolean>();
							for (int i = 0; i < act.imageFiles.size(); i++)
								act.imageSelecteds.add(Global.falseObject);

							File temp = new File(act.Global().tempProjectFolder, "select.txt");

							if (temp.exists()) {
								try {
									Scanner scan = new Scanner(temp);

									act.numSelected = 0;
									while (scan.hasNextLine()) {
										String line_temp = scan.nextLine();
										for (int i = 0; i < act.imageFiles.size(); i++) {
											// Each line selects the first frame whose name ends
											// with that line and adds one to the count. For
											// example, the line abc.jpg marks the first frame
											// named like x-abc.jpg, and a line that matches no
											// frame is ignored.
											if (act.imageFiles.get(i).getName().endsWith(line_temp)) {
												act.imageSelecteds.set(i, Global.trueObject);
												act.numSelected++;
												break;
											}
										}
									}																	
									act.adapterGrid.notifyDataSetChanged();
									act.adapterPager.notifyDataSetChanged();
									scan.close();
									
									act.setSelectAtLeastOneFrameHint();
									
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							} else {
								try {
									// A missing select.txt is created empty, leaving every frame
									// unselected.
									temp.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}														

							// In this mode the dynamic grid receives the frames, its order is
							// saved, and selectAllAndSave runs after select.txt has been applied.
							if (act.Global().isBestBit() && act instanceof ActivityMainSlideshow) {
								
								ActivityMainSlideshow.ImageGridDynamicAdapter adap = (ActivityMainSlideshow.ImageGridDynamicAdapter) act.adapterGrid;
								adap.add(act.imageFiles);
								
								((ActivityMainSlideshow) act).saveOrderFromDynamicGrid();
								act.selectAllAndSave();
							}

						} else {
							act.loadingContainer.setVisibility(View.GONE);
						}
					} else
						System.gc();
				}
			});

			System.gc();
		} catch (Exception e) {
			com.crashlytics.android.Crashlytics.logException(e);
		}
	}
}
