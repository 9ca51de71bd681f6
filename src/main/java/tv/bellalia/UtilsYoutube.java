/*
 * Shares a recorded video to YouTube and then reports the finished upload to the app's own server.
 * uploadVideo puts the file, caption and category flags in static fields and starts
 * TaskUploadVideo. That task reads them on a background thread, uploads in resumable chunks while
 * updating a notification, and passes the returned id, channel title, title and thumbnail to
 * sendUploadedToServer. The OAuth token is held in a static field filled by login or
 * TaskLoginYoutube; on a 401 answer a task invalidates it and calls login with itself, whose
 * callback starts a new task of the same kind. TaskGetMyVideos and getAccounts only log what they
 * fetch, while addtoplaylist inserts one fixed playlist item.
 */
package tv.bellalia;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistItemStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.parse.ParseInstallation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tv.bellalia.view.ToastCustomed;

public class UtilsYoutube 
{
	final public static String TAG = "UtilsYoutube";
	
    /**
     * MIME type given to the InputStreamContent that wraps the file during upload; the file's real
     * container type is not checked.
     */
    public final static String VIDEO_FILE_FORMAT = "video/*";

    /**
     * Google account name set by login's callback; sent as the username parameter by
     * sendUploadedToServer, so it stays null if login never succeeded.
     */
    public static String username = null;
    /**
     * Access token shared by every YouTube client built here; written by login's callback and by
     * TaskLoginYoutube, read when each credential is created.
     */
    public static String token = null;
	/**
	 * Upload inputs written only by uploadVideo and read later by TaskUploadVideo and
	 * sendUploadedToServer, so a restart through login reuses the same file, caption and flags.
	 */
	public static File videoToShare = null;
	public static String textToShare;
	public static boolean isTimeLapse;
	public static boolean isStopMotion;
	public static boolean isLego;
	private static boolean isMonsterHigh;
    /**
     * One transport and one JSON factory are shared by every YouTube.Builder in this class instead
     * of being created per request.
     */
    public static final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    public static final JsonFactory jsonFactory = new GsonFactory();
	
    /**
     * Asks the AccountManager for a Google account token with the YouTube scope, which may show an
     * account picker or consent screen hosted by the given activity. Its callback stores the
     * result and restarts the task type that asked for it.
     */
    public static void login(final ActivityIAPBase activity, final AsyncTask task) {
		AccountManager.get(activity).getAuthTokenByFeatures(
			"com.google",
			"oauth2:https://www.googleapis.com/auth/youtube",
			null,
			activity,
			null,
			null,
			new AccountManagerCallback<Bundle>(){
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						// getResult blocks until the user finishes the account flow and throws if
						// it was cancelled or failed, which sends control to the catch below.
						Bundle bnd = future.getResult();
						String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
						String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
						// The account name is also saved to the Parse installation in the
						// background, so a failed save does not stop the login.
						ParseInstallation settings = ParseInstallation.getCurrentInstallation();
						settings.put("account", accountName);
						settings.saveInBackground();
						Log.d(TAG, "youtube name: " + accountName);
						username = accountName;
						token = authToken;
						// Only the class of the passed task matters: a fresh instance is created,
						// because an AsyncTask can run only once. Any other task type, or null,
						// just stores the token and starts nothing.
						if (task instanceof TaskGetMyVideos) {
							new TaskGetMyVideos(activity).execute();
						}
						else if (task instanceof TaskUploadVideo) {
							new TaskUploadVideo(activity).execute();
						}
					} catch (Exception ex) {
						// A failed or cancelled login clears both flags so that a later
						// uploadVideo call is not blocked by a mark left set.
						Log.e(TAG, ex.getClass().getSimpleName() + ": " + ex.getMessage());
						ActivityShare.hasSharedToCommunity = false;
						TaskUploadVideo.isUploading = false;
					}
				}			
			}, 
			null);
	}

	/**
	 * Reports one finished upload to the app's server with a blocking HTTP GET on the calling
	 * thread; it is called from TaskUploadVideo.doInBackground. The response is ignored and
	 * network errors are only printed.
	 */
	public static void sendUploadedToServer(ActivityIAPBase context, String videoid, String channeltitle, String title, String thumbnail) {
		HttpClient httpclient = new DefaultHttpClient();
		List <NameValuePair> nameValuePairs = new LinkedList <NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("videoid", videoid));
		nameValuePairs.add(new BasicNameValuePair("channeltitle", channeltitle));
		nameValuePairs.add(new BasicNameValuePair("title", title));
		nameValuePairs.add(new BasicNameValuePair("thumbnail", thumbnail));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		// Each boolean flag is sent as "1" or "0"; with only isLego set the query carries
		// timelapse=0, stopmotion=0, lego=1 and monsterhigh=0.
		nameValuePairs.add(new BasicNameValuePair("timelapse", isTimeLapse ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("stopmotion", isStopMotion ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("lego", isLego ? "1" : "0"));
		nameValuePairs.add(new BasicNameValuePair("monsterhigh", isMonsterHigh ? "1" : "0"));
		// Only the language part of the default locale is sent, e.g. "fr" for a French locale
		// regardless of its region.
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage() + ""));

		// URLEncodedUtils percent-encodes every value as UTF-8, so titles with spaces or accents
		// survive in the query; the full URL then goes through UtilsBellaLia.serverUrl.
		HttpGet httppost = new HttpGet(UtilsBellaLia.serverUrl(context, "https://api.videoshare.example/share?" + URLEncodedUtils.format(nameValuePairs, "utf-8")));
		httppost.setHeader("timestop", "true");
		// The bestbit header is added only for that app variant; the timestop header is sent on
		// every report.
		if (context.Global().isBestBit()) {
			httppost.setHeader("bestbit", "true");
		}
	    try {
	        // Execute HTTP request
	        httpclient.execute(httppost);
	    } catch (ClientProtocolException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	/**
	 * Starts a task with the upload's inputs in static fields unless one is marked as running.
	 * The fields are written only when a task starts, so a call made during an upload leaves them:
	 * sendUploadedToServer reads the flags only after the upload ends, so they must keep the
	 * current upload's values until then.
	 */
	public static void uploadVideo(final ActivityIAPBase activity, File video, String text, boolean isTimeLapse, boolean isStopMotion, boolean isLego, boolean isMonsterHigh) {
		if (! TaskUploadVideo.isUploading) {
			videoToShare = video;
			textToShare = text;
			UtilsYoutube.isTimeLapse = isTimeLapse;
			UtilsYoutube.isStopMotion = isStopMotion;
			UtilsYoutube.isLego = isLego;
			UtilsYoutube.isMonsterHigh = isMonsterHigh;
			ToastCustomed.makeText(activity, activity.getResources().getString(R.string.share_to_youtube_start), Toast.LENGTH_SHORT).show();
			new TaskUploadVideo(activity).execute();
		}
		else {
			ToastCustomed.makeText(activity, "Video uploading is in progress...", Toast.LENGTH_SHORT).show();
		}
	}

	//////////////////////////////////////////////////////////////////////////
    static class TaskUploadVideo extends AsyncTask <Void, Integer, Boolean> {
    	
    	/**
    	 * Activity that owns the progress views and the notification context; held for the whole
    	 * upload.
    	 */
    	ActivityIAPBase context;
    	/**
    	 * Process-wide mark read by uploadVideo; set once doInBackground passes the null check and
    	 * cleared on every exit path of doInBackground.
    	 */
    	static boolean isUploading = false;
		public TaskUploadVideo(ActivityIAPBase context) {
			this.context = context;
			// Constructing a task clears the mark, so it is set again only once the new task's
			// doInBackground begins.
			isUploading = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// With no file chosen the task ends at once and onPostExecute shows no success toast.
			if (videoToShare == null) {
				Log.e(TAG, "No video to share");
				return false;
			}
			isUploading = true;
			// Progress 0 makes onProgressUpdate show the loading views before any bytes are sent.
			publishProgress(0);
			
			Intent intentToYoutube = new Intent(context, ActivityCommunity.class);
			intentToYoutube.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Tapping the notification opens ActivityCommunity, and SINGLE_TOP reuses that
			// activity if it is already at the top of the stack.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentToYoutube, PendingIntent.FLAG_UPDATE_CURRENT);
					
			// The large icon is decoded once and cached in the static field for later uploads in
			// the same process.
			if (largeIcon == null) {
				largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_notification_large);
			}
			final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context);
			mBuilder.setContentTitle(context.getResources().getString(R.string.app_name) + " - Video Sharing")
				    .setContentText("Upload in progress")
				    .setSmallIcon(R.drawable.logo_notification)
				    .setLargeIcon(largeIcon)
				    .setContentIntent(contentIntent)
				    .setAutoCancel(true);
			// A fixed id makes each notify call replace the same notification rather than stack
			// new ones.
			final int NOTIFICATION_ID = 987654;
			mBuilder.setProgress(100, 0, false);
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
			
	    	// The credential only carries the stored token and cannot refresh it, so an expired or
	    	// null token surfaces as a 401 caught below.
	    	GoogleCredential credential = new GoogleCredential().setAccessToken(token);
	    	YouTube youtube = new YouTube.Builder(transport, jsonFactory, credential)
	    		.setApplicationName(context.getResources().getString(R.string.app_name)).build();
	    		
	        try{
	        	// Add extra information to the video before uploading.
	            Video videoObjectDefiningMetadata = new Video();
	            // Set the video to be publicly visible.
	            VideoStatus status = new VideoStatus();
	            status.setPrivacyStatus("public");
	            videoObjectDefiningMetadata.setStatus(status);
	            
	            VideoSnippet snippet = new VideoSnippet();
	            // Builds the title from the caption, the app's HASHTAG and one hashtag per set
	            // flag; with caption C, HASHTAG H and only isLego set, the title is C, a space, H,
	            // then " #lego".
	            String tags = ((Global)context.getApplication()).HASHTAG;
	            tags += isTimeLapse ? " #timelapse" : "";
	            tags += isStopMotion ? " #stopmotion" : "";
	            tags += isLego ? " #lego" : "";
	            tags += isMonsterHigh ? " #monsterhigh" : "";
	            snippet.setTitle(textToShare + " " + tags);

	            // isStopmotionInGeneral is tested first, so it wins when both variants are true;
	            // when neither is true the description is left unset.
	            if (context.Global().isStopmotionInGeneral()) {
	            	snippet.setDescription("Created by VideoShare app for stopmotion and timelapse - download here: https://link.example/videoshare");
	            }
	            else if (context.Global().isBestBit()) {
	            	snippet.setDescription("Created by ClipMaker Android app - https://play.google.com/store/apps/details?id=com.example.clipmaker");
	            }
	            
	            // Set the video tags.
	            List<String> tagsList = new ArrayList<String>();
	            // The app's YOUTUBE_TAGS are copied first, then one extra tag each for isLego and
	            // isMonsterHigh.
	            String[] youtubeTags = ((Global)context.getApplication()).YOUTUBE_TAGS;
	            for(String tag : youtubeTags)
	                tagsList.add(tag);
	            if (isLego) {
	            	tagsList.add("lego");
	            }
	            if (isMonsterHigh) {
	            	tagsList.add("monster high");
	            }
	            snippet.setTags(tagsList);
	            videoObjectDefiningMetadata.setSnippet(snippet);
	            
	            final File videoFile = videoToShare;
	            // The buffered file stream is read chunk by chunk during execute; setting the
	            // length lets the uploader compute a progress fraction.
	            InputStreamContent mediaContent = new InputStreamContent(VIDEO_FILE_FORMAT, new BufferedInputStream(new FileInputStream(videoFile)));
	            mediaContent.setLength(videoFile.length());
	            // Requesting the statistics part makes the response carry the view count printed
	            // below.
	            final YouTube.Videos.Insert videoInsert = youtube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

	            MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
	            // Turning off direct upload selects the resumable protocol, which sends the file
	            // in chunks and calls the listener after each one.
	            uploader.setDirectUploadEnabled(false);
	            // The library's minimum chunk size is 256 KB, so a 10 MB file takes about 40
	            // requests and as many progress updates.
	            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
	            MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
	                public void progressChanged(MediaHttpUploader uploader) throws IOException {
	                	switch (uploader.getUploadState()) {
	                        case INITIATION_STARTED:
	                            System.out.println("Initiation Started");
	                            break;
	                        case INITIATION_COMPLETE:
	                            System.out.println("Initiation Completed");
	                            break;
	                        case MEDIA_IN_PROGRESS:
	                            System.out.println("Upload in progress");
	                            System.out.println("Upload percentage: " + uploader.getProgress());
	                            // getProgress is a fraction from 0 to 1 and the cast truncates, so
	                            // 0.375 becomes 37 both in the Share screen and in the
	                            // notification.
	                            int progress = (int)(100 * uploader.getProgress());
	                            // The listener runs on the background thread inside execute;
	                            // publishProgress hands the value to onProgressUpdate on the UI
	                            // thread.
	                            publishProgress(progress);
	    		    		    mBuilder.setContentText(progress + "% complete").setProgress(100, progress, false);
	    		    		    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	                            break;
	                        case MEDIA_COMPLETE:
	                            // The flag stays set until the server has been told, because
	                            // parsing the response and reporting to the server still follow.
	                            System.out.println("Upload Completed!");
	    		    		    mBuilder.setContentText("Upload complete").setProgress(0, 0, false);
	    		    		    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	    		    		    ActivityShare.hasSharedToCommunity = true;
	                            break;
	                        case NOT_STARTED:
	                            // Clearing the mark here lets a new upload start at once; the
	                            // notification turns into a failure message.
	                            isUploading = false;
	                            System.out.println("Upload Not Started!");
	    		    		    ActivityShare.hasSharedToCommunity = false;
	    		    		    mBuilder.setContentText("Upload failed.").setProgress(0, 0, false);
	    		    		    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	                            break;
	                    }
	                }
	            };

	            uploader.setProgressListener(progressListener);
	            
	            HttpHeaders hf = videoInsert.getRequestHeaders();
	            // Adds a charset header to the insert request; the returned headers object is set
	            // back so the insert uses it.
	            hf = hf.set("charset", "UTF-8");
	            videoInsert.setRequestHeaders(hf);
	            
	            // Call the API and upload the video.
	            Video returnedVideo = videoInsert.execute();

	            // Print information from the API response.
	            System.out.println("\n================== Returned Video ==================\n");
	            System.out.println("  - Id: " + returnedVideo.getId());
	            System.out.println("  - Title: " + returnedVideo.getSnippet().getTitle());
	            System.out.println("  - channel Title (author name): " + returnedVideo.getSnippet().getChannelTitle());
	            System.out.println("  - Tags: " + returnedVideo.getSnippet().getTags());
	            System.out.println("  - Privacy Status: " + returnedVideo.getStatus().getPrivacyStatus());
	            System.out.println("  - View Count: " + returnedVideo.getStatistics().getViewCount());
	            
	            // Runs only after execute has returned the created video; the report is a blocking
	            // call on this same thread, and the medium thumbnail URL comes from the response.
	            sendUploadedToServer(
	            		context,
	            		returnedVideo.getId(), 
	            		returnedVideo.getSnippet().getChannelTitle(),
	            		returnedVideo.getSnippet().getTitle(), 
	            		returnedVideo.getSnippet().getThumbnails().getMedium().getUrl());
	            // Cleared only after the report, so uploadVideo keeps refusing new uploads, and
	            // thus keeps the static flags unchanged, until sendUploadedToServer has read them.
	            isUploading = false;
	        } catch(SocketTimeoutException ste) {
	        	// This catch must come before IOException, its superclass; a timeout keeps the
	        	// notification with a retry message instead of removing it.
	        	isUploading = false;
	        	ActivityShare.hasSharedToCommunity = false;
	        	mBuilder.setContentText("Youtube Connection lost. Try again later.").setProgress(0, 0, false);
	    		mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
	        	return false;
	        }
	        catch(GoogleJsonResponseException eg) {
	        	// GoogleJsonResponseException is also an IOException, so it too is caught before
	        	// the general IOException case.
	        	isUploading = false;
	        	mNotifyManager.cancel(NOTIFICATION_ID);
	        	// Only an unauthorized answer means a wrong token; other API errors (quota,
	        	// forbidden) end the upload without a new sign-in.
	        	if (eg.getStatusCode() == 401) {
	        		Log.e(TAG, "Wrong youtube token");
	        		// The stale token is dropped from the AccountManager cache so that login
	        		// fetches a new one; login then starts a new TaskUploadVideo that reuses the
	        		// same static inputs.
	        		AccountManager.get(context).invalidateAuthToken("com.google", token);
	        		login(context, this);
	        	}
	            eg.printStackTrace();
	            return false;
	        }catch(IOException e){
	        	// Any other I/O failure, including errors from opening the file, removes the
	        	// notification and reports failure.
	        	isUploading = false;
	            System.err.println("IOException: " + e.getMessage());
	        	mNotifyManager.cancel(NOTIFICATION_ID);
	            e.printStackTrace();
	            return false;
	        }catch (Throwable t) {
	        	// Catches runtime errors too, such as a null part in the response chain, so the
	        	// mark is always cleared before the task ends.
	        	isUploading = false;
	            System.err.println("Throwable: " + t.getMessage());
	    		mNotifyManager.cancel(NOTIFICATION_ID);
	            t.printStackTrace();
	            return false;
	        }
	    	return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress views exist only on ActivityShare; from any other activity the upload still
			// runs but shows progress only in the notification.
			if (context instanceof ActivityShare) {
				((ActivityShare)context).loading.setVisibility(View.VISIBLE);
				((ActivityShare)context).loadingProgress.setVisibility(View.VISIBLE);
				((ActivityShare)context).loadingProgress.setProgress(values[0]);
			}
		}
			
		/**
		 * Shared by all TaskUploadVideo instances; filled lazily in doInBackground.
		 */
		static Bitmap largeIcon;

		@Override
		protected void onPostExecute(Boolean ret) {
			if (context instanceof ActivityShare) {
				((ActivityShare)context).loading.setVisibility(View.GONE);
				((ActivityShare)context).loadingProgress.setProgress(100);
				((ActivityShare)context).loadingProgress.setVisibility(View.GONE);
			}
			// A success toast appears only when doInBackground returned true; failures are shown
			// only through the notification or the log.
			if (ret) {
				ToastCustomed.makeText(context, context.getResources().getString(R.string.share_to_youtube_success), Toast.LENGTH_SHORT).show();
			}
		}

	}
		
////////////////////////////////////////////////////////////
	static class TaskGetMyVideos extends AsyncTask <Void, Void, Void> {
    	
    	ActivityIAPBase context;
		public TaskGetMyVideos(ActivityIAPBase context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
	        // Looks up the signed-in user's uploads playlist, reads its first 20 items, fetches
	        // those videos and logs the public ones; nothing is returned or shown to the user.
	        Log.i(TAG, "TaskGetMyVideos doInBackground");
	        GoogleCredential credential = new GoogleCredential().setAccessToken(UtilsYoutube.token);
	        YouTube youtube = new YouTube.Builder(UtilsYoutube.transport, UtilsYoutube.jsonFactory, credential)
	        		.setApplicationName(context.getResources().getString(R.string.app_name)).build();
	   	    try {
	   	    	// get(0) takes the first channel of the account; an account without a channel
	   	    	// throws here and ends in the general Exception catch.
	   	    	Channel channel = youtube.channels().list("contentDetails").setMine(true).execute().getItems().get(0);
	   	    	String playlistId = channel.getContentDetails().getRelatedPlaylists().getUploads();
	   	    	// A single page of at most 20 items is read; later pages are not requested.
	   	    	PlaylistItemListResponse videos = youtube.playlistItems()
	   	                .list("id,contentDetails")
	   	                .setPlaylistId(playlistId)
	   	                .setMaxResults(20L)
	   	                .execute();
	   	    	// Video ids are collected so that one videos.list call can fetch their status as a
	   	    	// comma-separated id list.
	   	    	List<String> videoIds = new ArrayList<String>();
	   	    	for (PlaylistItem video : videos.getItems()) {
	   	    		videoIds.add(video.getContentDetails().getVideoId());
	   	    	}
	   	    	VideoListResponse vlist = youtube.videos()
	   	    			.list("id,snippet,status")
	   	    			.setId(TextUtils.join(",", videoIds))
	   	    			.execute();
	   	    	for (Video video : vlist.getItems()) {
	   	    		String privacyStatus = video.getStatus().getPrivacyStatus();
	   	    		// Private and unlisted videos are skipped, so only public ones reach the log.
	   	    		if ("public".equals(privacyStatus)) {
	   	    			Log.i(TAG, "video: " + video);
	   	    		}
	   	    	}
	   	    }
	  	    catch(GoogleJsonResponseException eg) {
	        	// Same 401 handling as the upload task: after the token is invalidated, login's
	        	// callback starts a fresh TaskGetMyVideos.
	        	if (eg.getStatusCode() == 401) {
	        		Log.e(TAG, "Wrong youtube token");
	        		AccountManager.get(context).invalidateAuthToken("com.google", UtilsYoutube.token);
	        		UtilsYoutube.login(context, this);
	        	}
	            eg.printStackTrace();
	        }
	        catch (GooglePlayServicesAvailabilityIOException availabilityException) {
	        	// More specific auth exceptions are caught before IOException, their common
	        	// superclass, which Java requires for this order to compile.
	        	availabilityException.printStackTrace();
	        }
	        catch (UserRecoverableAuthIOException userRecoverableException) {
	        	userRecoverableException.printStackTrace();
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        }
	        catch (Exception e) {
		    	e.printStackTrace();
		    }
	   	    return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
			
		@Override
		protected void onPostExecute(Void ret) {
		}
	}
	
	/////////////////////////////////////////////////////
	
	static class TaskLoginYoutube extends AsyncTask <String, Void, Void> {
    	Activity context;

		public TaskLoginYoutube(Activity context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// GoogleAuthUtil.getToken blocks on network and account checks, so it is called
				// here on the background thread; on failure the old token stays in place.
				UtilsYoutube.token = 
						GoogleAuthUtil.getToken(context,
								"account@mail.example", 
								"oauth2:https://www.googleapis.com/auth/youtube");
				Log.i(TAG, "GoogleAuthUtil: token received");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void ret) {
			
		}
	}
	
	/////////////////////////////////////////////////////
	public void addtoplaylist(Activity context)
    {
    	// Adds one fixed video to one fixed playlist with the stored token; the call blocks, so it
    	// must not run on the main thread.
    	GoogleCredential credential = new GoogleCredential().setAccessToken(token);
    	YouTube 
    		youtube = new YouTube.Builder(transport, jsonFactory, credential).setApplicationName(
    		  	context.getResources().getString(R.string.app_name)).build();
      
    	try{
                
    		PlaylistItem new_pl_item = new PlaylistItem();
                
    		PlaylistItemStatus pls = new PlaylistItemStatus();
    		pls.setPrivacyStatus("public");
    		new_pl_item.setStatus(pls);
                
    		PlaylistItemSnippet plis = new PlaylistItemSnippet();
                
    		// The current time is embedded in both title and description, so every call produces a
    		// distinct text.
    		Calendar cal = Calendar.getInstance();                

    		plis.setTitle("Test Upload via Java on " + cal.getTime());
    		plis.setDescription("Video uploaded via YouTube Data API V3 using the Java library on "
    					+ cal.getTime());
    		plis.setPlaylistId("PLahNMT6ibUQL2GWpA1z3hzDspb2XjQj_m");
    		
    		// The resource id names the video being added; the same playlist id is also set on the
    		// snippet, which decides the target list.
    		ResourceId resource_id = new ResourceId();
    		resource_id.setVideoId("73ddNk7qdZY");
    		resource_id.setPlaylistId("PLahNMT6ibUQL2GWpA1z3hzDspb2XjQj_m");
    		resource_id.setKind("youtube#video");
    		plis.setResourceId(resource_id);
                
    		new_pl_item.setSnippet(plis);
                
    		// Call the API and add the playlist item.
                PlaylistItem returnedPlaylistItem = youtube.playlistItems().insert("snippet,status", new_pl_item).execute();
                
                // Print information from the API response.
                System.out.println("\n================== Returned playlist item ==================\n");
                System.out.println("  - Id: " + returnedPlaylistItem.getId());
                System.out.println("  - Title: " + returnedPlaylistItem.getSnippet().getTitle());
                System.out.println("  - Privacy Status: " + returnedPlaylistItem.getStatus().getPrivacyStatus());
            }
            catch (GoogleJsonResponseException e) {
                // getDetails gives the API's error code and message from the JSON body of the
                // failed response.
                System.err.println("GoogleJsonResponseException code: " + e.getDetails().getCode() +
                        " : " + e.getDetails().getMessage());
                e.printStackTrace();
            }
            catch (IOException e) {
                System.err.println("IOException: " + e.getMessage());
                e.printStackTrace();
            }
            catch (Throwable t) {
                System.err.println("Throwable: " + t.getMessage());
                t.printStackTrace();
            }
	}
	
	///////////////////////////////////////////////////////
    public void getAccounts(final Activity context) {
		// Requests a token for a different OAuth scope than login and only logs the chosen account
		// name; the token in the result is not stored.
		AccountManager.get(context).getAuthTokenByFeatures(
			"com.google",
			"oauth2:https://gdata.youtube.com",
			null,
			context,
			null,
			null,
			new AccountManagerCallback<Bundle>(){
				@Override
				public void run(AccountManagerFuture<Bundle> future) {
					try {
						// Cancellation or an account error throws from getResult and is only
						// logged by the catch.
						Bundle bnd = future.getResult();
						String name = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
						Log.d(TAG, "name: " + name);
						
					} catch (Exception ex) {
						Log.e(TAG, ex.getClass().getSimpleName() + ": " + ex.getMessage());
					}
				}			
			}, 
			null);
	}

}
