/*
 * Copies a list of gallery photo and video paths into a project folder on a background thread, and
 * fills the activity's frame grid as it goes. doInBackground either starts a new project folder or
 * continues from the activity's current frame list. It writes a scaled JPEG for each photo, or a
 * thumbnail JPEG for each video, into files and publishes a percentage after each copied path.
 * onProgressUpdate gives act.imageFiles a copy of files and moves the progress bar. onPostExecute
 * installs the final list, builds the selection flags and saves order and selection.
 */
package tv.bellalia;

import android.animation.ObjectAnimator;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

public class TaskCopyPhotosToProject extends AsyncTask<ArrayList<String>, Float, Long> {	
	
	public static final String TAG = "TaskCopyPhotosToProject";	
	
	private ActivityMain act = null;
	private String progress_text = null;
	
	private ArrayList<String> addingList = null;		// the new photo paths which are added just now
	private boolean isAddingToExistingProject = false; // if true == if user is adding new photos to the existing project
	// The frames as copied so far. Only the UI thread hands a copy of it to act.imageFiles, which
	// the grid reads.
	private List<File> files = null;
	
	public TaskCopyPhotosToProject(ActivityMain act) {
		super();
		this.act = act;
		this.isAddingToExistingProject = false;
	}
	
	public TaskCopyPhotosToProject(ActivityMain act, boolean isAddingToExistingProject) {
		super();
		this.act = act;
		this.isAddingToExistingProject = isAddingToExistingProject;
	}
	
	@Override
	protected Long doInBackground(ArrayList<String>... paths) {
		
		// With no paths, or an empty first list, the task returns before any folder or activity
		// state is touched; files then stays null, so onPostExecute leaves act.imageFiles as it
		// was.
		if (paths.length < 1 || paths[0].size() < 1)
			return 0L;
				
		// The video map is reloaded before copying, so the entries put for videos below join what
		// readVideos returned.
		act.texts = ActivityMain.readText(act.Global());				
		act.videos = ActivityMain.readVideos(act.Global());
		if (isAddingToExistingProject == false) {
			act.Global().tempProjectFolder = ((Global) act.getApplicationContext()).createEmptyProjectFolder();
			act.trackEvent("projects", "projects-create-gallery", null, 1);
			
			progress_text = act.getResources().getString(R.string.loading_local_photo_progress_text);
			files = Collections.synchronizedList(new ArrayList<File>());	// not add to the existing files						
			// Selection flags and count are cleared here and rebuilt in onPostExecute once every
			// frame is known.
			act.imageSelecteds = null;
			act.numSelected = 0;
		}
		else {
			ArrayList<File> temp = act.imageFiles;
			
			if (temp == null)
				temp = new ArrayList<File>();
			
			// Starts from the same files as act.imageFiles; a null list becomes empty.
			files = Collections.synchronizedList(new ArrayList<File>());
			files.addAll(temp);
			act.trackEvent("selectPictures", "selectPictures-addmore", null, paths[0].size());			
			
			progress_text = act.getResources().getString(R.string.loading_local_photo_progress_text_add);
		}		
		
		try {
			update(0f);
			addingList = paths[0];
			// Paths missing from disk are skipped with no file and no progress update, so the
			// percentage jumps at the next existing path.
			for (int i = 0; i < paths[0].size(); i++) {
				
				String path = paths[0].get(i);
				File temp = new File(path);
				if (temp.exists()) {
					
					File temp1 = null;
					if (path.endsWith(".mp4") == false) {
						// The name starts with the index plus 1000000000, so any index below
						// 9000000000 gives a ten-digit prefix (index 3 gives 1000000003) and names
						// compare in index order; .png and .gif sources are renamed to .jpg.
						temp1 = new File(act.Global().tempProjectFolder, (1000000000L + i) + "-" + UtilsBellaLia.getRandomString(6) + "-"  + temp.getName().replace(".png", ".jpg").replace(".gif", ".jpg"));
						try {
							UtilsBellaLia.scaleImageFile(temp, temp1);
						}
						catch(OutOfMemoryError e) {
							act.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(act, "Sorry, low memory error!\nTry again after freeing some memory by killing other apps in the background", Toast.LENGTH_LONG).show();
								}
							});
							Crashlytics.logException(e);
							return 0L;
						}
						files.add(temp1);
					} else {
						// video: store a thumbnail image named after the video, with .jpg appended
						temp1 = new File(act.Global().tempProjectFolder, (1000000000L + i) + "-" + UtilsBellaLia.getRandomString(6) + "-"  + temp.getName() + ".jpg");
						UtilsBellaLia.saveBitmapToFile(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND), temp1);	
						
						files.add(temp1);	
						// The map is keyed by the thumbnail's file name and holds the source video
						// path; it is saved after every video, not once at the end.
						act.videos.put(temp1.getName(), new VideoSelection(path));
						act.saveVideos();
					}		
					// The divisor counts every path, skipped ones included: with 4 paths,
					// finishing index 1 publishes 100*2/4 = 50.
					update(100f*(i+1)/paths[0].size());
				}
			}
			
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		} 
			
		return 0L;
	}

	public void update(Float p) {
		publishProgress(p);
	}

	@Override
	protected void onProgressUpdate(final Float... p) {					
		
		try {
					
			// Activity.runOnUiThread runs the block at once when called on the UI thread, where
			// onProgressUpdate runs.
			act.runOnUiThread(new Runnable() {
				
				public void run() {									
					
					// The ArrayList constructor copies files through toArray, which the
					// synchronized wrapper runs under its lock, so the copy cannot interleave with
					// background adds.
					act.imageFiles = new ArrayList<File>(files);
					act.loadingContainer.setVisibility(View.VISIBLE);
					
					if (act.Global().isBestBit() && act instanceof ActivityMainSlideshow) {
						ActivityMainSlideshow.ImageGridDynamicAdapter adap = (ActivityMainSlideshow.ImageGridDynamicAdapter)act.adapterGrid;
						adap.set(act.imageFiles);
					}
							
					act.loadingText.setVisibility(View.VISIBLE);
					act.loadingText.setText(progress_text);
					// The percentage is cut to an int, so 33.3 shows as 33; API 11 and later
					// animate the bar over 200 ms, and older versions set it directly.
					if (p.length > 0) {
						act.loadingText.setText(progress_text + " " + p[0].intValue() + "%");
						act.loadingProgress.setVisibility(View.VISIBLE);
										
						if (Build.VERSION.SDK_INT >= 11) {
							ObjectAnimator anim = ObjectAnimator.ofInt(act.loadingProgress, "progress", p[0].intValue());
							anim.setDuration(200);
							anim.setInterpolator(new LinearInterpolator());
							anim.start();
						}
						else
							act.loadingProgress.setProgress(p[0].intValue());
					}	
									
					act.adapterGrid.notifyDataSetChanged();
					
					act.gridview.smoothScrollToPosition(act.gridview.getCount());
				}
			});
					
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	@Override
	protected void onPostExecute(Long result) {

		try {
							
			act.runOnUiThread(new Runnable() {				
				public void run() {
					
					if (files != null)
						act.imageFiles = new ArrayList<File>(files);
					// An empty frame list, from no paths, only missing files or an early failure,
					// hides the loading views and shows the failure toast.
					if (act.imageFiles != null && act.imageFiles.size() > 0) {					
						
						act.loadingContainer.setVisibility(View.GONE);	
						
						if (isAddingToExistingProject == false) {
							act.imageSelecteds = new ArrayList<Boolean>();	// make sure the array is removed/cleared if necessary													
							for (int i = 0; i < act.imageFiles.size(); i++)
								act.imageSelecteds.add(Global.falseObject);
												
							act.selectAllAndSave();			
						}
						else							
							if (addingList != null && addingList.size() > 0) {			// just make sure addingList is available
								if (act.imageSelecteds == null)						// just make sure act.imageSelecteds is available.
									act.imageSelecteds = new ArrayList<Boolean>();
								
								// Only frames beyond the existing flag list are new, and each is
								// marked selected and counted: with 5 flags and 8 frames, indexes
								// 5 to 7 become true and numSelected grows by 3. A null flag list
								// is replaced by an empty one, so every frame gets marked.
								for (int i = act.imageSelecteds.size(); i < act.imageFiles.size(); i++, act.numSelected++)
									act.imageSelecteds.add(Global.trueObject);																					
								act.saveSelects();
								act.adapterGrid.notifyDataSetChanged();
								act.adapterPager.notifyDataSetChanged();
							}							
						
						act.saveOrder();
						
						if (act.Global().isBestBit() && act instanceof ActivityMainSlideshow) {
							((ActivityMainSlideshow)act).saveOrderFromDynamicGrid();
							act.selectAllAndSave();
						}
						
						ToastCustomed.makeText(act, act.getResources().getString(R.string.photos_loaded), Toast.LENGTH_SHORT).show();
					}							
					else {
						// something went wrong when load all photos from photo gallery
						act.loadingContainer.setVisibility(View.GONE);	
						ToastCustomed.makeText(act, act.getResources().getString(R.string.photos_loaded_failed), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			System.gc();
					
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
