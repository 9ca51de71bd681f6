/*
 * Runs the Instagram sign-in and media fetch for an ActivityProjects screen. authorize builds an
 * implicit-grant authorize URL and shows it in an InstagramOAuthDialog; when the dialog reports an
 * access token it is stored in mAccessToken and getUserFeed starts a TaskGetUserFeed for the
 * user's recent media. getUser separately fetches the profile on a plain thread and fills username
 * and fullname. Both fetch methods put mAccessToken straight into the query, so they need
 * authorize to have succeeded first, or the query carries the text "null".
 */
package tv.bellalia.instagram;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.bellalia.ActivityProjects;
import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;

public class InstagramClient {
  private static final String TAG = "InstagramClient";
  
  private static final String API_URL = "https://api.instagram.com/v1";
  
  private String mClientId;
  /**
   * Written by the dialog callback in authorize and read by getUser and getUserFeed.
   */
  public String mAccessToken;
  
  /**
   * Stay null until getUser's background thread gets a 200 reply with a parsable body; they are
   * written from that thread, not the UI thread.
   */
  public String username = null;
  public String fullname = null;
  
  private ActivityProjects mContext = null;
  
  public InstagramClient(String clientId, ActivityProjects _context) {
    this.mClientId = clientId;
    mContext = _context;
  }
  
  public void authorize () {
      
      // response_type=token makes the server return the token in the redirect URL's fragment,
      // which the dialog parses; the scope list is joined with "+", so permissions
      // {"basic","likes"} give "basic+likes", and redirect_uri must be the prefix the dialog
      // watches for.
      String instagramAuthUrl = "https://api.instagram.com/oauth/authorize/" 
              + "?client_id=YOUR_INSTAGRAM_CLIENT_ID"
              + "&response_type=token"
              + "&display=touch"
              + "&scope=" + TextUtils.join("+", Global.INSTAGRAM_PERMISSIONS)
              + "&redirect_uri="+InstagramOAuthDialog.OAUTHCALLBACK_URI;
              
      Log.d(TAG, "authRequestRedirect->" + instagramAuthUrl);
      
      // Creates the sync manager that onComplete later reaches through
      // CookieSyncManager.getInstance().
      CookieSyncManager.createInstance(mContext);
      
      new InstagramOAuthDialog(mContext, instagramAuthUrl, new GenericDialogListener () {

              public void onComplete(Bundle values) {
                  Log.d(TAG, "onComplete");
                  // Without an access_token key no feed is fetched, but cookies are still synced
                  // below.
                  if (values.containsKey("access_token")) {
                      mAccessToken = (String) values.get("access_token");
                      Log.i(TAG, "access_token received"); 
                      // Runs after mAccessToken is assigned, so the feed URL carries the new
                      // token.
                      getUserFeed();
                  } 
                  CookieSyncManager.getInstance().sync();
              }

              public void onError(String error) {
                  Log.d(TAG, "onError->" + error);
              }

              public void onCancel() {
                  Log.d(TAG, "onCancel()");
              }

              
      }).show();
      
      
  }

  public void getUser() {
      // Runs on its own thread because the HTTP call blocks; failures only print a stack trace and
      // leave username and fullname unchanged.
      new Thread() {
          @Override
          public void run() {
              Log.i(TAG, "Fetching user info from: " + API_URL + "/users/self");
              StringBuilder builder = new StringBuilder();
              HttpClient client = new DefaultHttpClient();
              // The request URL is passed through UtilsBellaLia.serverUrl before use, as
              // getUserFeed also does.
              HttpGet request = new HttpGet(UtilsBellaLia.serverUrl(mContext, API_URL + "/users/self?access_token=" + mAccessToken));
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
                      String responseUser = builder.toString();
                      Log.i(TAG, "user response: " + responseUser);
                      // Expects a JSON object whose "data" object has "full_name" and "username";
                      // a missing key throws JSONException, caught below.
                      JSONObject jsonObj = (JSONObject) new JSONTokener(responseUser).nextValue();
                      fullname = jsonObj.getJSONObject("data").getString("full_name");
                      username = jsonObj.getJSONObject("data").getString("username");
                      Log.i(TAG, "Got username: " + username + ", fullname [" + fullname+"]");
                  }
              } catch (ClientProtocolException e) {
                  e.printStackTrace();
              } catch (IOException e) {
                  e.printStackTrace();
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
      }.start();
  }
  
  
  public void getUserFeed() {
      
      // The task pages through the media itself; this only hands it the first page URL.
      new TaskGetUserFeed(mContext, UtilsBellaLia.serverUrl(mContext, API_URL + "/users/self/media/recent?access_token=" + mAccessToken)).execute();
  }


 
}
