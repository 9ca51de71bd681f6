/*
 * Pages through the Instagram recent-media endpoint and opens ActivitySocialImages with what it
 * found. Each page's items add a thumbnail, low-resolution and standard URL, plus a video URL or
 * null, so the lists stay parallel by index. Paging follows pagination.next_url and stops when it
 * is null, on a non-200 reply, on any caught error, or once 365 or more items are collected. The
 * activity is then started with whatever was gathered, even empty lists. Each page publishes
 * progress, which shows the loading view, and onPostExecute hides it.
 */
package tv.bellalia.instagram;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.bellalia.ActivityProjects;
import tv.bellalia.ActivitySocialImages;
import tv.bellalia.Global;

public class TaskGetUserFeed extends AsyncTask<Void, Float, Long> {

  public static final String TAG = "TaskGetUserFeed";

  public String url;
  /**
   * Holds the next page to fetch; null ends the loop in doInBackground.
   */
  String nextUrl = null;
  ActivityProjects context;

  public TaskGetUserFeed(ActivityProjects _c, String url) {
    this.url = url;
    context = _c;
  }

  @Override
  protected Long doInBackground(Void... unused) {
    
    nextUrl = url;
    
    ArrayList<String> urlsLowRes = new ArrayList<String>();
    ArrayList<String> urlsThumb = new ArrayList<String>();
    ArrayList<String> urlsStandardRes = new ArrayList<String>();
    // Gets one entry per item, the clip URL or null, so ActivitySocialImages can tell videos from
    // photos by index.
    ArrayList<String> urlsVideo = new ArrayList<String>();
    
    while (nextUrl != null) {
        // the query string carries the access token, so it is left out of the log
        Log.i(TAG, "Fetching user feed from: " + nextUrl.split("\\?")[0]);
        
        // The value is ignored; each call only makes onProgressUpdate show the loading view.
        publishProgress(0f);
        
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(nextUrl);
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String responseFeed = builder.toString();
                JSONObject jsonObj = (JSONObject) new JSONTokener(responseFeed).nextValue();
                JSONArray data = jsonObj.getJSONArray("data");
                for (int i=0; i < data.length(); i++) {
                    JSONObject imageInfo = data.getJSONObject(i);
                    JSONObject images = imageInfo.getJSONObject("images");
                    
                    // urlsLowRes is not passed to the activity; its size only serves the 365 item
                    // limit below.
                    urlsLowRes.add(images.getJSONObject("low_resolution").getString("url"));
                    urlsThumb.add(images.getJSONObject("thumbnail").getString("url"));      
                    urlsStandardRes.add(images.getJSONObject("standard_resolution").getString("url")); 
                 
                    // Video URLs are kept only when isBestBit is true and the item's type is
                    // "video"; otherwise even video items count as photos.
                    if (context.Global().isBestBit() && imageInfo.has("type") && imageInfo.getString("type").equals("video")) {
                        JSONObject videos = imageInfo.getJSONObject("videos");
                        urlsVideo.add(videos.getJSONObject("standard_resolution").getString("url"));
                    } else {
                        urlsVideo.add(null);
                    }
                }
                JSONObject pagination = jsonObj.getJSONObject("pagination");
                if(pagination != null) {
                    // A missing or JSON-null next_url marks the last page.
                    if(!pagination.isNull("next_url")) {
                        nextUrl = pagination.getString("next_url");
                    }
                    else {
                        nextUrl = null;
                    }
                } else {
                    //null object
                    nextUrl = null;
                }
                // Checked after a whole page is added, so the total can pass the limit: 360 items
                // plus a page of 20 gives 380.
                if(urlsLowRes.size()>=365) {
                    break; //stop once enough images are collected
                }
            } else {
                // A non-200 reply ends paging but keeps the items from earlier pages.
                nextUrl = null;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            nextUrl = null;
        } catch (IOException e) {
            e.printStackTrace();
            nextUrl = null;
        } catch (JSONException e) {
            e.printStackTrace();
            nextUrl = null;
        }
    }
    // Set before the activity starts, since TaskDownloadSocialImages picks the project folder name
    // from this value.
    Global.socialCurrent = "instagram";
    Intent i = new Intent(context, ActivitySocialImages.class);
    i.putStringArrayListExtra("social-image-urls-small", urlsThumb);
    i.putStringArrayListExtra("social-image-urls-big", urlsStandardRes);
    i.putStringArrayListExtra("social-video-urls", urlsVideo);
    context.startActivity(i);
    
    // onPostExecute ignores the result and only hides the loading view.
    return null;
  }
  
  @Override
  protected void onProgressUpdate(Float... values) {
    try {
      // Exceptions are dropped here and in onPostExecute, so a failed loading-view call does not
      // stop the task.
      context.showLoading(true);
    } catch (Exception e) {
    }
  }
  
  @Override
  protected void onPostExecute(Long unused) {
    try {
      context.showLoading(false);
    } catch (Exception e) {
    }
  }

}
