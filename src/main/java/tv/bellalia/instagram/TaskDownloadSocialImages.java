/*
 * Downloads a list of social-network images, and for video items also the clip, into a new project
 * folder, filling the ActivityMain grid as files arrive. doInBackground walks urls from last to
 * first, adds each downloaded file to a synchronized list and publishes a percentage;
 * onProgressUpdate copies that list into act.imageFiles on the UI thread and refreshes the loading
 * text, bar and grid. onPostExecute takes a final copy, builds one selection flag per file,
 * selects and saves everything and saves the order, or reports failure if nothing downloaded. The
 * task writes many fields of act directly: texts, videos, imageSelecteds, numSelected, imageFiles
 * and the project folder in Global.
 */
package tv.bellalia.instagram;

import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.bellalia.ActivityMain;
import tv.bellalia.ActivityMainSlideshow;
import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

public class TaskDownloadSocialImages extends AsyncTask<Void, Float, Long> {
  
  public static final String TAG = "TaskDownloadImages";
  
  private ActivityMain act;
  /**
   * Parallel to videourls: for each index of urls the code reads videourls.get(i), so both lists
   * need the same size, and a null entry there marks a plain photo.
   */
  private ArrayList<String> urls;
  private ArrayList<String> videourls;
  private String progress_text = null;
  /**
   * Written by the background thread and copied by the UI thread, hence the synchronized wrapper
   * created in doInBackground.
   */
  private List<File> files;
  
  public TaskDownloadSocialImages(ActivityMain a, ArrayList<String> _urls, ArrayList<String> _videourls) {
    act = a;
    urls = _urls;
    videourls = _videourls;
  }

  @Override
  protected Long doInBackground(Void... unused) {
    
    // Loaded before the first publishProgress, since onProgressUpdate uses it.
    progress_text = act.getResources().getString(R.string.loading_social_photo_progress_text);
    //1. set-up
    act.texts = ActivityMain.readText(act.Global());
    // Reloaded here because video downloads add entries to act.videos and save the whole map.
    act.videos = ActivityMain.readVideos(act.Global());
    // Downloads go into files. onProgressUpdate gives act.imageFiles, which the grid adapter
    // reads, a copy of it on the UI thread, so items appear as they download.
    files = Collections.synchronizedList(new ArrayList<File>());
    
    // Clears the old selection before act.imageFiles starts being replaced with the new downloads.
    act.imageSelecteds = null;
    act.numSelected = 0;
    
    // Publishes 0% so the loading UI appears before the first download ends.
    update(0f);
    try {
      //2. set the new project folder
      if(Global.socialCurrent.equals("instagram"))
        act.Global().tempProjectFolder = new File(act.Global().tempFolder, act.Global().getInstagramProjectFolderName());
      else
        act.Global().tempProjectFolder = new File(act.Global().tempFolder, act.Global().getFacebookProjectFolderName());
      
      // The folder name depends on Global.socialCurrent, which TaskGetUserFeed sets to "instagram"
      // before these URLs arrive.
      act.Global().tempProjectFolder.mkdirs();
      
      //track new project
      act.trackEvent("projects", "projects-create-" + Global.socialCurrent, null, 1L);
      
      //3. download an image
      //4. update the gridview
      //5. repeat 3-4 until done
      int totalSize = urls.size();
      //walk the list from the end
      for(int i=urls.size()-1; i>=0; i--) {
    	  // Each file is named by UtilsBellaLia.dateformat applied to the current time; a video
    	  // item gets a ".mp4.jpg" thumbnail and a ".mp4" clip.
    	  File filecreated;
    	  
    	  if(videourls.get(i)==null) {
	    	  filecreated = UtilsBellaLia.downloadUrl(urls.get(i), new File(act.Global().tempProjectFolder, UtilsBellaLia.dateformat.format(new Date())+".jpg"));
    	  }  else  {
    		  filecreated = UtilsBellaLia.downloadUrl(urls.get(i), new File(act.Global().tempProjectFolder, UtilsBellaLia.dateformat.format(new Date())+".mp4.jpg"));
    		  File filecreatedVideo = UtilsBellaLia.downloadUrl(videourls.get(i), new File(act.Global().tempProjectFolder, UtilsBellaLia.dateformat.format(new Date())+".mp4"));
    		  // An item whose thumbnail or clip did not download is skipped like a failed photo.
    		  if(filecreated==null || filecreatedVideo==null) {
    			  continue;
    		  }
    		  // Keys the clip path by the thumbnail's file name, so a grid image can be matched to
    		  // its video, and saves the map after each item.
    		  act.videos.put(filecreated.getName(), new VideoSelection(filecreatedVideo.getAbsolutePath()));
    		  act.saveVideos();
    	  }
    	  // A null from downloadUrl is taken as a failed photo: it is skipped and no progress is
    	  // published, so the bar may stop below 100%.
    	  if(filecreated!=null) {
	        files.add(filecreated);
	        // Counts done items from the end: with 4 URLs, i=3 publishes 25% and i=0 publishes
	        // 100%.
	        update(100f*(float)(totalSize-i)/(float)totalSize);
    	  }
      }
      System.gc();
    } catch (Exception e) {
      // Any exception ends the downloads early, but onPostExecute still runs with the files
      // gathered so far.
      e.printStackTrace();
    }
    return 0l;
  }
  
  public void update(Float val) {
    publishProgress(val);
  }
  
  @Override
  protected void onProgressUpdate(Float... values) {
    try {
      // Gives the adapter its own copy so the background thread can keep appending to files while
      // the grid reads act.imageFiles.
      act.imageFiles = new ArrayList<File>(files);
      act.loadingContainer.setVisibility(View.VISIBLE);
      
      // This adapter keeps its own list and needs the new files set on it; the plain adapter is
      // only notified below.
      if(act.Global().isBestBit() && act instanceof ActivityMainSlideshow) {
        ((ActivityMainSlideshow.ImageGridDynamicAdapter)act.adapterGrid).set(act.imageFiles);
      }
      act.loadingText.setVisibility(View.VISIBLE);
      act.loadingText.setText(progress_text);
      if(values.length>0) {
        act.loadingText.setText(progress_text + " " + values[0].intValue() + "%");
        act.loadingProgress.setVisibility(View.VISIBLE);
        // Animates the bar over 200 ms from Honeycomb on; older versions set the value directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          ObjectAnimator anim = ObjectAnimator.ofInt(act.loadingProgress, "progress", values[0].intValue());
          anim.setDuration(200);
          anim.setInterpolator(new LinearInterpolator());
          anim.start();
        } else {
          act.loadingProgress.setProgress(values[0].intValue());
        }
         
      }
    	act.adapterGrid.notifyDataSetChanged();
    	// Scrolls to the end so the newest download is in view.
    	act.gridview.smoothScrollToPosition(act.gridview.getCount());
    } catch (Exception e) {
    	// UI errors are only reported to Crashlytics, so a failed refresh does not stop the task.
    	Crashlytics.logException(e);
    }
  }
  
  @Override
  protected void onPostExecute(Long unused) {
    try {
	    act.imageFiles = new ArrayList<File>(files);
	    if(act.imageFiles!=null && act.imageFiles.size()>0) {
	      act.loadingContainer.setVisibility(View.GONE);
	      // Gives one flag per file before selectAllAndSave.
	      act.imageSelecteds = new ArrayList<Boolean>();
	      for(int i=0; i<act.imageFiles.size(); i++) {
	        act.imageSelecteds.add(Global.falseObject);
	      }
	      
	      act.selectAllAndSave();
	      act.saveOrder();
          // The dynamic grid keeps its own order, which is saved from the grid and then selected
          // and saved again.
          if(act.Global().isBestBit() && act instanceof ActivityMainSlideshow) {
            ((ActivityMainSlideshow)act).saveOrderFromDynamicGrid();
            act.selectAllAndSave();
          }
	      ToastCustomed.makeText(act, "Photos loaded", Toast.LENGTH_SHORT).show();
	    } else {
	      // Reached when no file downloaded, including when an exception stopped the loop before
	      // the first one.
	      act.loadingContainer.setVisibility(View.GONE);
	      ToastCustomed.makeText(act, "Photos download failed", Toast.LENGTH_SHORT).show();
	    }
	    System.gc();
    } catch (Exception e) {
    	Crashlytics.logException(e);
    }
  }

}
