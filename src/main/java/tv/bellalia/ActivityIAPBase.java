/*
 * Shared base activity that the app's screens extend. On create it restores the temporary project
 * folder, applies the chosen language, configures the image loader and pushes flags to the Parse
 * installation, each guarded by a SharedPreferences key so it normally happens once per install.
 * On resume it starts Google Play in-app billing through IabHelper. Once setup succeeds, the
 * inventory query writes hasPro, hasDrawOnPhotos, hasBestBitStylePack2 and the SKU prices into the
 * Global application object, which the upgrade dialogs and other screens read. A purchase started
 * by iapPurchase returns through onActivityResult to the helper, which calls the purchase
 * listener. Around this sit the top AdMob banner, the shared dialogs, navigation between the main
 * screens, and reporting to Google Analytics and Firebase.
 */
package tv.bellalia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseInstallation;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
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
import tv.bellalia.view.UILUriDecoder;

/**
 * Declared abstract. Its methods test `this` against ActivityProjects, ActivityCommunity,
 * ActivityCreateProject and ActivityAtStart to choose per-screen ad units, back-button handling
 * and navigation.
 */
public abstract class ActivityIAPBase extends AppCompatActivity {
	public static final String TAG = "ActivityIAPBase";

	/**
	 * Casts the application context to Global. Every shared flag used here lives on that one
	 * application object, so a value set by one screen is seen by all of them: hasPro, prices, SKU
	 * names and the flavour checks.
	 */
	public Global Global() {
		return (Global) getApplicationContext();
	};

	/**
	 * Created lazily in iapSetup and disposed in onDestroy. iapIsReady stays false until the
	 * helper's asynchronous setup reports success, and iapCheckPurchases and iapPurchase do
	 * nothing while it is false.
	 */
	IabHelper mHelper;
	boolean iapIsReady = false;
	/**
	 * Holds the last inventory handed to the query listener, whether the query succeeded or
	 * failed. iapConsume reads purchases from it, so it is null until the first query completes.
	 */
	Inventory myInventory;
	/**
	 * When true, iapSetup marks the user as Pro and never contacts the store.
	 */
	boolean enableProForDebug = false;

	/**
	 * Default Realm instance, opened in onCreate and closed in onDestroy, so it lives as long as
	 * this activity.
	 */
	public Realm realm;
	ImageLoaderConfiguration imageloaderConfig;
	public DisplayImageOptions imageloaderOptions;
	/**
	 * ImageLoader is a process-wide singleton, so onCreate initialises it only when no earlier
	 * activity has done so.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();

	// android 6.0 new permission management
	public final static int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 120;
	/**
	 * Request codes handed to requestPermissions. The system returns the same code to the
	 * activity's permission-result callback, which tells the callback which request it is
	 * answering.
	 */
	public final static int MY_PERMISSIONS_REQUEST_CAMERA = 121;
	public final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 122;
	/**
	 * The read request also asks for WRITE_EXTERNAL_STORAGE in the same prompt, and both answers
	 * come back under this read code.
	 */
	public final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 125;
	public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 126;

    /**
     * Requests the READ_EXTERNAL_STORAGE permission (together with WRITE_EXTERNAL_STORAGE)
     * if it is not granted yet. Returns true if it is already granted.
     */
    public boolean requestPermissionReadExternalStorageIfNeeded(){

        // A false return does not mean the permission was denied. The method only launches the
        // system prompt, and the user's answer arrives later through the permission callback, so
        // callers skip their action for this click, as onPreviousProjectsClick does.
        boolean granted = false;
        // check for permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check if the READ_EXTERNAL_STORAGE permission has been granted
            int permission = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                   // Permission has not been granted. Request it directly.
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            }else {
                Log.d(TAG, "Already granted - READ_EXTERNAL_STORAGE");
                granted = true;
            }
        }else{
            // Below Android 6.0 permissions are granted at install time, so there is nothing to
            // check at runtime.
            granted = true;
        }
        return granted;
    }

    /**
     * Same pattern as the read check but for WRITE_EXTERNAL_STORAGE alone. Returns true only when
     * the permission is already granted or the system is older than 6.0; otherwise it opens the
     * prompt and returns false.
     */
    public boolean requestPermissionWriteExternalStorageIfNeeded(){
        boolean granted = false;
        // check for permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
            int permission = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }else {
                Log.d(TAG, "Already granted - WRITE_EXTERNAL_STORAGE");
                granted = true;
            }
        }else{
            granted = true;
        }
        return granted;
    }

    /**
     * Returns true when recording may start immediately. Otherwise it opens the RECORD_AUDIO
     * prompt under its own request code and returns false.
     */
    public boolean requestPermissionRecordAudioIfNeeded(){
        boolean granted = false;
        // check for permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check if the RECORD_AUDIO permission has been granted
            int permission = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }else {
                Log.d(TAG, "Already granted - RECORD_AUDIO");
                granted = true;
            }
        }else{
            granted = true;
        }
        return granted;
    }

    /**
     * Returns true when account access is already allowed or the system is older than 6.0.
     * Otherwise it prompts for GET_ACCOUNTS and returns false.
     */
    public boolean requestPermissionGetAccountsIfNeeded(){
        boolean granted = false;
        // check for permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check if the GET_ACCOUNTS permission has been granted
            int permission = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                                MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
            }else {
                Log.d(TAG, "Already granted - GET_ACCOUNTS");
                granted = true;
            }
        }else{
            granted = true;
        }
        return granted;
    }

    /**
     * Returns true only when CAMERA is already granted or the system is older than 6.0. A false
     * return means a prompt is on screen.
     */
    public boolean requestPermissionCameraIfNeeded(){
        boolean granted = false;
        // check for permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Check if the CAMERA permission has been granted
            int permission = android.support.v4.content.ContextCompat
                    .checkSelfPermission(this, Manifest.permission.CAMERA);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                int wes = android.support.v4.content.ContextCompat
                        .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Storage is added to the camera prompt only when it is still missing, so a user
                // who already allowed storage is asked one question. Either way the answer comes
                // back under the camera request code.
                if (wes == PackageManager.PERMISSION_GRANTED){
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }else {
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }else{
                Log.d(TAG, "Already granted - CAMERA");
                granted = true;
            }
        }else{
            granted = true;
        }
        return granted;

    }

    /**
     * Takes a View so a layout can bind it as a click handler; the work is done by
     * UtilsBellaLia.usePromoCode.
     */
    public void onPromoClick(final View target) {
        UtilsBellaLia.usePromoCode(this);
    }

    /**
     * Bundle key under which the absolute path of Global().tempProjectFolder survives the process
     * being killed in the background.
     */
    private static final String SAVE_WORKING_FOLDER = "SAVE_WORKING_FOLDER";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is saved only while a project folder is open; onCreate reads it back.
        if (Global().tempProjectFolder != null) {
            String working_folder = Global().tempProjectFolder.getAbsolutePath(); 
            outState.putString(SAVE_WORKING_FOLDER, working_folder);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // After process death the Global object is rebuilt with tempProjectFolder set to null, so
        // the saved path is used only when no folder is set yet.
        if (savedInstanceState != null) {
            if (Global().tempProjectFolder == null) {
		        String working_folder = savedInstanceState.getString(SAVE_WORKING_FOLDER);
		        if (working_folder != null) {
			       File temp = new File(working_folder);
			       // If the folder has disappeared, the screen has nothing to work on and closes
			       // itself. onCreate still runs to the end, because finish only schedules the
			       // close.
			       if (temp.exists()) {
			           Global().tempProjectFolder = temp; 
			        } else {
			        	ActivityIAPBase.this.finish();
			        }
		        }
            }
        }

		// ANDROID_ID is compared against Global.testingDeviceID when deciding whether to track
		// screen views in onStart.
		deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		UtilsBellaLia.applicationInit(this);

        // realm
        realm = Realm.getDefaultInstance();

        // Get tracker.
		mTracker = Global().getAutoTracker();

		// enable Google Analytics report
        GoogleAnalytics.getInstance(this).enableAutoActivityReports(Global());;

		
		// Overrides the resource locale with the in-app LANGUAGE. "zh" is mapped to
		// Locale.SIMPLIFIED_CHINESE explicitly, because new Locale("zh") carries no country and so
		// cannot select the simplified resources by region.
		if (Global().LANGUAGE != null) {
			Resources resources = this.getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			Configuration configuration = resources.getConfiguration();
			if (!Global().LANGUAGE.equals("zh")) {
				configuration.locale = new Locale(Global().LANGUAGE);
			} else {
				configuration.locale = Locale.SIMPLIFIED_CHINESE;
			}
			// updateConfiguration changes the Resources of the running process, and every screen
			// applies the override again in its own onCreate.
			resources.updateConfiguration(configuration, dm);

		}

		// The options are tuned for memory. RGB_565 stores two bytes per pixel instead of four,
		// and IN_SAMPLE_POWER_OF_2 decodes large images at 1/2, 1/4 and so on of their size.
		if (imageloaderOptions == null) {
			// setup image loader options
			imageloaderOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

		}
		if (!imageLoader.isInited()) {
			// UILUriDecoder wraps the stock decoder (built with logging off) and is given the
			// content resolver, so the loader can decode content URIs as well.
			UILUriDecoder uriDecoder = new UILUriDecoder(getContentResolver(), new BaseImageDecoder(false));
			imageloaderConfig = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).defaultDisplayImageOptions(
					imageloaderOptions).imageDecoder(uriDecoder).build();

			ImageLoader.getInstance().init(imageloaderConfig);
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// parse_pro records that is_pro has already been written to the Parse installation.
		boolean preference_pro_parse = preferences.getBoolean("parse_pro",
				false);
		if (Global().useParseNotification){
			// The empty branch covers users who are not Pro or were already reported. Only a Pro
			// user whose flag is still false reaches the else branch, which sets is_pro (and
			// is_promo for promo-code users), saves in the background and then sets the flag so
			// this happens once.
			if (!Global().hasPro||preference_pro_parse) {
			}else{
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				installation.put("is_pro", true);
				if(UtilsBellaLia.getPromoOrNot(this)){
					installation.put("is_promo", true);
				}

				installation.saveInBackground();
				Log.i(TAG, "parse put is_pro "+(UtilsBellaLia.getPromoOrNot(this)?"is_promo":""));
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("parse_pro", true);
				editor.apply();
			}
		}

		if (Global().useParseNotification) {
			boolean preference_receive_notification_parse = preferences
					.getBoolean("parse_noti", false);
			// receive_notification is sent only once per install; later changes to the setting are
			// not pushed again from this method.
			if (!preference_receive_notification_parse) {
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				boolean receive_notification = UtilsBellaLia
						.getPreferenceReceiveNotifiactions(this);
				installation.put("receive_notification",receive_notification);
				Log.i(TAG, "parse put receive_notification "+ receive_notification);
				installation.saveInBackground();
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("parse_noti", true);
				editor.apply();
			}
		}

        // only do once => false to reset parse_user_language
		boolean preference_user_language_parse = preferences.getBoolean("parse_user_language", false);
		if (!preference_user_language_parse) {
			// The value reported is the language of Locale.getDefault(), read here independently
			// of the LANGUAGE override applied above.
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.put("user_language",Locale.getDefault().getLanguage());
			installation.saveInBackground();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("parse_user_language", true);
			editor.apply();
		}

		// Check for RootUtil
		rememberRooted(false);
	}

    /**
     * Writes whether RootUtil reports the device as rooted to the Parse installation. With restart
     * false it runs only until parse_remember_root is set. With restart true it always sends
     * again, which iapCheckPurchases uses the first time it reports a Pro purchase.
     */
    public void rememberRooted(boolean restart){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean preference_rooted_parse = preferences.getBoolean("parse_remember_root", false);
		if (restart||!preference_rooted_parse) {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			if (RootUtil.isDeviceRooted()){
				installation.put("rooted",true);
			} else {
				installation.put("rooted",false);
			}
			installation.saveInBackground();
			SharedPreferences.Editor editor = preferences.edit();

			editor.putBoolean("parse_remember_root", true);
			editor.apply();
		}

    }

    /**
     * Only manages the fb_log_purchase_pro flag: with restart true, or with the flag still unset,
     * it stores true. iapCheckPurchases calls it just before logging the purchase to Facebook, so
     * that log happens once.
     */
    public void rememberFBLogPurchasePro(boolean restart){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean preference_fb_log_purchase_pro = preferences.getBoolean("fb_log_purchase_pro", false);
        if (restart||!preference_fb_log_purchase_pro) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("fb_log_purchase_pro", true);
            editor.apply();
        }

    }

   @Override
   public void onResume() {
       super.onResume();
       // Runs on every resume with the toast hidden. Once iapIsReady is true, this call neither
       // repeats setup nor starts a new query.
       iapSetup(true);
       if (mAdView != null) {
    	   mAdView.resume();
       }

       // Logs 'install' and 'app activate' App Events.
       AppEventsLogger.activateApp(this);
   }

   @Override
   public void onPause() {
	   super.onPause();
       if (mAdView != null) {
    	   mAdView.pause();
       }

       // Logs 'app deactivate' App Event.
       AppEventsLogger.deactivateApp(this);
   }

   @Override
   public void onDestroy() {
	   super.onDestroy();
       // The banner follows the activity lifecycle: it is resumed, paused and destroyed together
       // with the screen.
       if (mAdView != null) {
    	   mAdView.destroy();
       }
       // Realm instances hold native resources and are closed explicitly; the open check avoids
       // closing an instance that was already closed.
       if(realm != null && !realm.isClosed()){
		   realm.close();
	   }

	   // Disposing unbinds the billing service. Clearing the field makes a later iapSetup build a
	   // new helper; errors on the way are only logged.
	   try {
		   if (mHelper != null){
			   mHelper.dispose();
		   }
		   mHelper = null;
	   } catch (Exception e) {
		   Log.e(TAG, "cannot prepare in-app purchase");
	   }
   }

	/**
	 * Banner placed in the screen's adview_container; each activity holds at most one.
	 */
	AdView mAdView;
	FrameLayout adview_container;

	/**
	 * Adds a smart banner only when the container exists, the network is available and the user is
	 * not a Pro user of a flavour where Pro removes ads. Once mAdView exists, further calls return
	 * at once, so calling it repeatedly adds no second banner.
	 */
	public void createAdViewTop() {
		if (adview_container == null){
			adview_container = (FrameLayout) findViewById(R.id.adview_container);
		}
		if (adview_container != null) {
			if (UtilsBellaLia.isNetworkAvailable(this)) {
				// Pro removes the banner only for isStopmotion, isStopmotionEdu and isBestBit. Pro
				// users of any other flavour still pass this check.
				if (Global().hasPro && (Global().isStopmotion() || Global().isStopmotionEdu()) || (Global().hasPro && Global().isBestBit())) {
					return;
				}

				if (mAdView != null) {
					return;
				}
				mAdView = new AdView(this);
				mAdView.setAdSize(AdSize.SMART_BANNER);
				// The ad unit depends on both the flavour and the concrete screen class. Each
				// flavour's block overwrites the unit set by an earlier matching block.
				if (Global().isStopmotion()||Global().isStopmotionCN()) {
					if (this instanceof ActivityProjects) {
						mAdView.setAdUnitId(getResources().getString(R.string.admob_bellalia_projects_top_banner));
					} else if (this instanceof ActivityCommunity) {
						mAdView.setAdUnitId(getResources().getString(R.string.admob_bellalia_community_top_banner));
					} else if (this instanceof ActivityCreateProject) {
						mAdView.setAdUnitId(getString(R.string.admob_bellalia_home_top_banner));
					}
				}
				if (Global().isBestBit()) {
					if (this instanceof ActivityProjects) {
						mAdView.setAdUnitId(getResources().getString(R.string.admob_bestbit_projects_top_banner));
					} else if (this instanceof ActivityCommunity) {
						mAdView.setAdUnitId(getResources().getString(R.string.admob_bestbit_community_top_banner));
					} else if (this instanceof ActivityCreateProject) {
						mAdView.setAdUnitId(getString(R.string.admob_bestbit_home_top_banner));
					}
				}
				// The isGalleZo branch reuses the bestbit ad unit strings for the projects and
				// community screens.
				if (Global().isGalleZo()) {
					if (this instanceof ActivityProjects) {
						mAdView.setAdUnitId(getResources().getString(R.string.admob_bestbit_projects_top_banner));
					} else if (this instanceof ActivityCommunity) {
						mAdView.setAdUnitId(getResources().getString(R.string.admob_bestbit_community_top_banner));
					}
				}
				// Test devices receive test ads instead of live ones. The emulator and two fixed
				// device hashes are registered, and live devices are unaffected.
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = null;
				// emulator
				adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
				// Nexus 7
				adRequestBuilder
                        .addTestDevice("821A2C35086608202D2DD235EE995BA2");
                // Moto G 1st Gen
                adRequestBuilder
                        .addTestDevice("79B6B2A665529BB948666025066BACF8");

                adRequest = adRequestBuilder.build();
				// The view is attached to the container first and then asked to load, so the ad
				// fills the space once it arrives.
				adview_container.addView(mAdView);

				mAdView.loadAd(adRequest);

			}
		}
	}

	/**
	 * Clears the container and destroys the banner. Resetting mAdView to null lets a later
	 * createAdViewTop build a fresh one.
	 */
	public void removeAdViewTop(){
		if (adview_container == null){
			adview_container = (FrameLayout) findViewById(R.id.adview_container);
		}
		if (adview_container != null) {
			adview_container.removeAllViews();
			if (mAdView != null) {
				mAdView.destroy();
				mAdView = null;
			}
		}
	}

	/**
	 * One-button alert. The OK listener is empty because an AlertDialog dismisses itself when any
	 * of its buttons is pressed.
	 */
	public void popDialogGeneral(String title, String msg) {
		final Resources res = this.getResources();
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(res.getString(R.string.ok),
				new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
		}
		}).show();
	}

	/**
	 * Prefers the YouTube app. When no app can handle the play-video intent, it opens the watch
	 * URL with ACTION_VIEW in whatever app handles the link.
	 */
	public void watchDemoVideo() {
		trackEvent("start","start-dialog-demo-click", null, 1);
		if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
			startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this, Global().YOUTUBE_DEMO_VIDEO_ID, false, false));
			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		} else {
			// otherwise open the video page in whatever handles the link
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Global().YOUTUBE_DEMO_VIDEO_ID));
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(webIntent);
			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		}
	}

	/**
	 * Same flow as watchDemoVideo, tracked under its own event name and opening
	 * Global().YOUTUBE_DEMO_VIDEO_ID.
	 */
	public void watchTutorialVideo() {
		trackEvent("start","start-dialog-how-to-click", null, 1);
		if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
			startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this, Global().YOUTUBE_DEMO_VIDEO_ID, false, false));
			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		} else {
			// otherwise open the video page in whatever handles the link
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Global().YOUTUBE_DEMO_VIDEO_ID));
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(webIntent);
			overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
		}
	}

	/**
	 * Shown after a promo code is used; isappturbo picks the alternative message. The positive
	 * button opens the store page of the running flavour and marks the app as rated.
	 */
	public void showDialogAfterPromoCode(boolean isappturbo) {
		CharSequence title = getResources().getString(R.string.dialog_promo_title);
		CharSequence msg = "";
		if (!isappturbo){
			msg = getResources().getString(R.string.dialog_promo_msg);
		}else{
			msg = getResources().getString(R.string.dialog_promo_msg_appturbo);
		} 
		final AlertDialog dialog =
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
		.setPositiveButton(getResources().getString(R.string.rate_this_app),
		                                              new android.content.DialogInterface.OnClickListener() {
		                                                  public void onClick(DialogInterface dialog, int arg1) {
		                                                      Intent intent = new Intent(Intent.ACTION_VIEW);
		                                                      // Inside the stopmotion branch the checks are
		                                                      // separate ifs rather than an else-if chain, so when
		                                                      // several are true the last setData call decides
		                                                      // which store page opens.
		                                                      if (Global().isStopmotionInGeneral()) {
                                                                  if (Global().isStopmotion()) {
                                                                      intent.setData(Uri.parse("market://details?id=tv.bellalia"));
                                                                  }
                                                                  if (Global().isStopmotionEduCleverstore()) {
                                                                      intent.setData(Uri.parse("market://details?id=tv.bellalia.edu.cleverstore"));
                                                                  }
                                                                  if (Global().isStopmotionEdu()) {
                                                                      intent.setData(Uri.parse("market://details?id=tv.bellalia.edu"));
                                                                  }
                                                                  if (Global().isStopmotionCN()) {
                                                                      intent.setData(Uri.parse("market://details?id=tv.bellalia.cn"));
                                                                  }
                                                              } else if (Global().isBestBit()) {
                                                                  intent.setData(Uri.parse("market://details?id=com.animatives.bestbit"));
                                                              } else if (Global().isGalleZo()) {
                                                                  intent.setData(Uri.parse("market://details?id=com.gallezo"));
                                                              }

		                                                      startStoreIntent(intent);

		                                                      UtilsBellaLia.setAlreadyRated(ActivityIAPBase.this);
		                                                  }
		                                              }).setNeutralButton(
		getResources().getString(R.string.ok),
		new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int arg1) {
		dialog.dismiss();
		}
		}).setNegativeButton(
		getResources().getString(R.string.demo_video_button),
		new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int arg1) {
		// the click handler of this button is replaced in onShow
		}
		}).create();
		// The negative button's listener is replaced once the dialog is shown, because getButton
		// only returns the button after show. A plain View.OnClickListener bypasses the dialog's
		// own listener, so the dialog stays open while the demo video starts.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		public void onShow(DialogInterface dialogInterface) {
		Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		watchDemoVideo();
		}
		});
		}
		});
		dialog.show();
	}
	

	/**
	 * Variant with a View argument so layouts can bind it. An OutOfMemoryError while building the
	 * purchase dialog is sent to Crashlytics and replaced by a short toast.
	 */
	public void popDialogForUpgrade(View view) {
		try {
			popDialogForUpgrade();
		} catch (OutOfMemoryError e) {
			com.crashlytics.android.Crashlytics.logException(e);
			ToastCustomed.makeText(this, "This is a Pro feature.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/** Opens a store page; a device with no store app stays where it is. */
	private void startStoreIntent(Intent intent) {
		// A device without a store app would make startActivity throw ActivityNotFoundException;
		// the catch swallows it, so the click does nothing.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no store app on this device
		}
	}

	/**
	 * Opens this package's store page through a chooser titled with R.string.update. If that start
	 * throws ActivityNotFoundException, it opens the https store page instead.
	 */
	public void goToStore() {

		// open the store page to update the application
		String strId = getPackageName();
		try {
			startActivity(Intent.createChooser(
					new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + strId)),
					(CharSequence) getString(R.string.update)));
		} catch (ActivityNotFoundException anf) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ strId)));
		}
	}

	public void popDialogForUpgrade() {
		popDialogForUpgrade(false);
	}

	/**
	 * focusOnDrawOnPhotos decides whether the draw-on-photos offer is visible; the Pro offer is
	 * always part of the layout. Both prices come from Global and are filled by the last
	 * successful inventory query.
	 */
	public void popDialogForUpgrade(boolean focusOnDrawOnPhotos) {
		final Dialog dialog = new Dialog(this, R.style.DialogCreateVideo);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_purchase);
		// Tapping outside the dialog or pressing BACK closes it without a purchase.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		if (focusOnDrawOnPhotos) {
			dialog.findViewById(R.id.purchase_draw_on_photos_container).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.purchase_draw_on_photos_container).setVisibility(View.GONE);
		}

		dialog.show();

		TextView drawOnPhotosPrice = (TextView) dialog.findViewById(R.id.textview_price_draw_on_photos);
		TextView proPrice = (TextView) dialog.findViewById(R.id.textview_price_pro);

		drawOnPhotosPrice.setText(Global().drawOnPhotosPrice + "");
		proPrice.setText(Global().proPrice + "");

		// Each image button starts its own purchase flow through the same handlers that can be
		// bound from layouts.
		ImageView purchaseProButton = (ImageView) dialog.findViewById(R.id.purchase_pro_button);
		ImageView purchaseDrawOnPhotosButton = (ImageView) dialog.findViewById(R.id.purchase_draw_on_photos_button);

		purchaseProButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPurchaseProClick(view);
			}
		});
		purchaseDrawOnPhotosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPurchaseDrawOnPhotosClick(view);
			}
		});
	}

	/**
	 * Both purchase buttons go through iapPurchase, which ignores the request until billing setup
	 * has succeeded.
	 */
	public void onPurchaseProClick(View view) {
		trackEvent("upgrade-new-dialog", "upgrade-new-dialog-pro-click", null, 1);
		iapPurchase(Global().PURCHASE_PRO);
	}

	public void onPurchaseDrawOnPhotosClick(View view) {
		trackEvent("upgrade-new-dialog", "upgrade-new-dialog-draw-on-photos-click", null, 1);
		iapPurchase(Global().PURCHASE_DRAW_ON_PHOTOS);
	}

	/**
	 * Style-pack offer; its positive button label appends the price from the last inventory query,
	 * for example "Yes - " followed by the localized price.
	 */
	public void popDialogForPurchaseBestBitStylePack(){
		final Resources res = this.getResources();
		String title = res.getString(R.string.dialog_purchase_bestbit_style2_title);
		String msg = res.getString(R.string.dialog_purchase_bestbit_style2_msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(res.getString(R.string.yes)+" - "+Global().priceBestBitStylePack2,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("dialog-purchase", "upgrade-purchase-style2-yes", null, 1);
						iapPurchase(Global().PURCHASE_BESTBIT_STYLE_PACK_2);
					}
				});

		builder.setNegativeButton(res.getString(R.string.not_now),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("dialog-purchase", "upgrade-purchase-style2-no", null, 1);
					}
				});

		builder.show();
	}

	/**
	 * Offers to install the YouTube app from the store. Both answers are tracked, and a missing
	 * store app is handled by startStoreIntent.
	 */
	public void popDialogToInstallYoutube() {
		String title = getResources().getString(R.string.dialog_install_youtube_title);
		String msg = getResources().getString(R.string.dialog_install_youtube_msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.install),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("install-youtube", "install-youtube-yes", null, 1);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
						startStoreIntent(intent);
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.not_now),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("install-youtube", "install-youtube-no", null, 1);
					}
				});

		builder.show();
	}

	/**
	 * Shown by the purchase listener right after a successful Pro purchase. Unlike the dialog
	 * after a video is created, it does not mark the app as rated.
	 */
	public void popDialogToRateAfterUpgradePro(){
		String title = getResources().getString(R.string.dialog_rate_after_upgrade_pro_title);
		String msg = getResources().getString(R.string.dialog_rate_after_upgrade_pro_msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.rate_this_app),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("rate-after-upgrade", "rate-after-upgrade-googlePlayRating", null, 1);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (Global().isStopmotionInGeneral()) {
                            if (Global().isStopmotion()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia"));
                            }
                            if (Global().isStopmotionEduCleverstore()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia.edu.cleverstore"));
                            }
                            if (Global().isStopmotionEdu()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia.edu"));
                            }
                            if (Global().isStopmotionCN()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia.cn"));
                            }
                        } else if (Global().isBestBit()) {
                            intent.setData(Uri.parse("market://details?id=com.animatives.bestbit"));
                        } else if (Global().isGalleZo()) {
                            intent.setData(Uri.parse("market://details?id=com.gallezo"));
                        }

						startStoreIntent(intent);
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.not_now),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("rate-after-upgrade", "rate-after-upgrade-googlePlayRating-no", null, 1);
					}
				});

		builder.show();
	}

	/**
	 * Three answers. Rate opens the store and marks the app as rated; not now is only tracked;
	 * never marks the app as rated without opening the store.
	 */
	public void popDialogToRateAfterVideoCreated(){
		String title = getResources().getString(R.string.dialog_rate_after_video_created_title);
		String msg = getResources().getString(R.string.dialog_rate_after_video_created_msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.rate_this_app),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("rate-after-video-created", "rate-after-video-created-googlePlayRating-yes", null, 1);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (Global().isStopmotionInGeneral()) {
                            if (Global().isStopmotion()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia"));
                            }
                            if (Global().isStopmotionEduCleverstore()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia.edu.cleverstore"));
                            }
                            if (Global().isStopmotionEdu()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia.edu"));
                            }
                            if (Global().isStopmotionCN()) {
                                intent.setData(Uri.parse("market://details?id=tv.bellalia.cn"));
                            }
                        } else if (Global().isBestBit()) {
                            intent.setData(Uri.parse("market://details?id=com.animatives.bestbit"));
                        } else if (Global().isGalleZo()) {
                            intent.setData(Uri.parse("market://details?id=com.gallezo"));
                        }

						startStoreIntent(intent);

						// setAlreadyRated
						UtilsBellaLia.setAlreadyRated(ActivityIAPBase.this);
					}
				});

		builder.setNeutralButton(getResources().getString(R.string.not_now),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("rate-after-video-created", "rate-after-video-created-googlePlayRating-not-now", null, 1);
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.never),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						trackEvent("rate-after-video-created", "rate-after-video-created-googlePlayRating-never", null, 1);

						// setAlreadyRated
						UtilsBellaLia.setAlreadyRated(ActivityIAPBase.this);
					}
				});

		builder.show();
	}

	/**
	 * Shares a text with a YouTube link through the system chooser. The stopmotion flavours share
	 * a fixed video link, isBestBit shares YOUTUBE_DEMO_VIDEO_ID, and other flavours open no
	 * chooser.
	 */
	public void onShareAppYoutubeVideo(View button){
		trackEvent("start", "start-share-App-Youtube", null, 1);
		Intent intent = new Intent();
		if (Global().isStopmotion() || Global().isStopmotionCN() || Global().isStopmotionEdu() || Global().isStopmotionEduCleverstore()) {
   		 	intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    getResources().getText(R.string.app_tell_friends_msg_bellalia)
                            + " https://www.youtube.com/watch?v=-AhPiHESd0Y");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(
            		intent,
            		getResources().getText(R.string.app_tell_friends_title)));
        }
        if (Global().isBestBit()) {
        	intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(
	                Intent.EXTRA_TEXT,
	                getResources().getText(R.string.app_tell_friends_msg_bestbit)
	                        + " https://www.youtube.com/watch?v=" +Global().YOUTUBE_DEMO_VIDEO_ID);
	        intent.setType("text/plain");
	        startActivity(Intent.createChooser(
	        		intent,
	        		getResources().getText(R.string.app_tell_friends_title)));
	    }
	}

	public void onPreviousProjectsClick(View v) {

        // listing the projects needs read access to external storage
        if(requestPermissionReadExternalStorageIfNeeded()) {
            trackEvent("start", "start-projects", null, 1);
            // The count only drives a warning toast; the projects screen opens even when it is
            // zero. A null tempFolder, or a listing that returns null, raises NullPointerException
            // and leaves the count at zero.
            int file_size_projects = 0;
            try {
                file_size_projects = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (file_size_projects == 0) {
                ToastCustomed.makeText(this, getResources().getString(R.string.no_projects_alert), Toast.LENGTH_SHORT)
                        .show();
            }
            Intent intent = new Intent(this,
                    ActivityProjects.class);
            // CLEAR_TOP reuses an existing instance in the back stack and closes the screens above
            // it, so switching between the main screens does not pile up copies.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            // Zero animations make the switch between main screens instant.
            overridePendingTransition(0, 0);
        }
	}

	public void onComunitiyClick(View v) {
        trackEvent("start", "start-community", null, 1);
        Intent intent = new Intent(this,
                ActivityCommunity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(0, 0);
	}

	public void onCreateProjectClick(View v) {
        trackEvent("start", "start-createProject", null, 1);
        Intent intent = new Intent(this,
                ActivityCreateProject.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(0, 0);

        // The start screen removes itself, so BACK from project creation does not return to it.
        if(this instanceof ActivityAtStart){
            ActivityIAPBase.this.finish();
        }
	}

	public void onLikeFacebook(View v) {
		// The label appends the days since install, so each install age shows up as its own label.
		trackEvent("ShareApp", "ShareApp-Facebook", "ShareApp-Facebook" + UtilsBellaLia.getDaysSinceInstall(this));

		UtilsBellaLia.likeOnFacebook(this);
	}

	public void onLogoClick(View v) {
		trackEvent("logo-click", "logo-click-smile", null, 1);
		// The cleverstore flavour shows the intro slides on the current screen; other flavours
		// open ActivityAtStart with a slide animation and close this screen.
		if (Global().isStopmotionEduCleverstore()) {
			showIntroSlides();
		} else {
            Intent intent = new Intent(this,
                    ActivityAtStart.class);

			startActivity(intent);
            overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
			finish();
		}
	}

	/**
	 * Rebuilds a six-page adapter on every call and shows the pager from the first page. Screens
	 * whose layout has no slidepager ignore the call.
	 */
	public void showIntroSlides() {
        if (slidepager == null) {
            slidepager = (ViewPager) findViewById(R.id.slidepager);
        }

        if (slidepager != null) {
            final int[] imageIds = new int[]{
                    R.drawable.slides0,
                    R.drawable.slides1,
                    R.drawable.slides2,
                    R.drawable.slides3,
                    R.drawable.slides4,
                    R.drawable.slides5};
            adapterSlidePager = new ImagePagerAdapter(imageIds);
            slidepager.setAdapter(adapterSlidePager);
            slidepager.setCurrentItem(0);
            slidepager.setVisibility(View.VISIBLE);
        }
    }

	public void onSettingsClick(View v) {
		trackEvent("start", "start-settings", null, 1);
        Intent intent = new Intent(this,
                ActivitySettings.class);
		startActivity(intent);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}

	private ViewPager slidepager;
	private ImagePagerAdapter adapterSlidePager;
    @Override
    public void onBackPressed() {
        // Visible slides take BACK first: on the start screen BACK moves on to project creation,
        // and on other screens it only hides the slides.
        if (slidepager != null && slidepager.getVisibility() == View.VISIBLE){
            if(this instanceof ActivityAtStart){
                onCreateProjectClick(null);
            } else {
                slidepager.setVisibility(View.GONE);
            }
        } else {

            // On the three main screens, the first BACK arms a 2000 ms window and shows a toast. A
            // second BACK inside that window starts ActivityCreateProject with CLEAR_TOP and EXIT
            // set to true, for that screen to act on. Other screens use the default back
            // behaviour.
            if (this instanceof ActivityCommunity
                    || this instanceof ActivityCreateProject
                    || this instanceof ActivityProjects) {
                if (doubleBackToExitPressedOnce) {
                    Intent intent = new Intent(this, ActivityCreateProject.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    Log.i(TAG, "onBackPressed doubleBackToExitPressedOnce");
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                ToastCustomed.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                // The Handler is created on the UI thread, where onBackPressed runs, so the reset
                // also runs there after 2000 ms and cannot race the check above.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }

        }
    }

	private boolean doubleBackToExitPressedOnce = false;

    /**
     * Pages over drawable ids. Each page inflates item_pager_slide, and a tap on the last page
     * leaves the slides the same way BACK does.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private int[] imageids = null;
        private LayoutInflater inflater = ActivityIAPBase.this.getLayoutInflater();
 
        ImagePagerAdapter(int[] imageids) {
            this.imageids = imageids;
        }
 
        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            (view).removeView((View) object);
        }
 
        @Override
        public int getCount() {
            // A null id array gives zero pages instead of failing.
            return imageids == null ? 0 : imageids.length;
        }
 
        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            // Inflated without attaching, so it can be added explicitly below. The returned view
            // is also the key that isViewFromObject compares against.
            View imageLayout = inflater.inflate(R.layout.item_pager_slide, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.pagerimage);
 
            imageView.setImageResource(imageids[position]);

            (view).addView(imageLayout, 0);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Only the last slide reacts to taps; earlier slides are left by swiping.
                	if(position == getCount()-1){
						if(ActivityIAPBase.this instanceof ActivityAtStart){
					                onCreateProjectClick(null);
					            } else {
					                slidepager.setVisibility(View.GONE);
					        }
					    }
					}
                });

            return imageLayout;
        }
 
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the inflated view itself, so identity equality decides which view
            // belongs to which page.
            return view.equals(object);
        }
 
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
 
        @Override
        public Parcelable saveState() {
            // No state is kept, so a recreated pager starts without remembering the page it was
            // on.
            return null;
        }    
    }

	public void iapSetup(){
		iapSetup(false);
	}

	public void iapCheckPurchases(){
		iapCheckPurchases(false);
	}

	/**
	 * The checks run in order. isGalleZo skips billing entirely, while isStopmotionCN and
	 * enableProForDebug grant Pro without contacting the store. Otherwise the helper is built
	 * once, and setup is started only while iapIsReady is false.
	 */
	public void iapSetup(final boolean hideToast) {
		try {
			if (Global().isGalleZo()) {
				return;
			}
			if (Global().isStopmotionCN()){
				Global().hasPro = true;
				return;
			}
			if (enableProForDebug) {
				Global().hasPro = true;
				return;
			}

			if (mHelper == null) {
				mHelper = new IabHelper(this,
						Global().getPublicKey());
			}

			if (!iapIsReady) {
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						// A failed setup always shows a toast, even when hideToast is true, and
						// leaves iapIsReady false, so a later iapSetup call starts setup again.
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							iapIsReady = false;
							ToastCustomed.makeText(ActivityIAPBase.this, "In App Purchase failed to setup",
									Toast.LENGTH_SHORT).show();
							Log.d(TAG, "Problem setting up In-app Billing: " + result);
							return;
						}
						iapIsReady = true;

						// Only a successful setup leads to the inventory query, which inherits the
						// caller's hideToast.
						iapCheckPurchases(hideToast);
					}
				});
			}
		}
        catch (Exception e){
            Log.e(TAG, "cannot prepare in-app purchase");
            e.printStackTrace();
        }
	}

	/**
	 * Built on the first query and reused for every later one, so it reads Global and the activity
	 * at callback time rather than capturing them.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;
	/**
	 * Asks the store for the purchases and SKU details of the current flavour. The listener then
	 * updates Global's ownership flags and prices. The method does nothing until iapIsReady is
	 * true.
	 */
	public void iapCheckPurchases(final boolean hideToast) {
		if (iapIsReady) {
			if (mQueryFinishedListener == null) {
				mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
						// Assigned before the result is checked, so a failed query also replaces
						// myInventory.
						myInventory = inventory;
						if (result.isFailure()) {
							// handle error
							Log.d(TAG, "onQueryInventoryFinished failed: "+ result);
						} else {
							if (inventory.hasPurchase(Global().PURCHASE_PRO)) {
								// Ownership is persisted to preferences as well as to
								// Global().hasPro, so other code can read it without a live
								// helper.
								UtilsBellaLia.setPreference(
										ActivityIAPBase.this, Global().PURCHASE_PRO,
										true);
								Global().hasPro = true;

								Purchase purchase = inventory.getPurchase(Global().PURCHASE_PRO);

								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivityIAPBase.this);
								// parse_pro_check makes the order-id report reach Parse once. The
								// id is classified by format: a dotted id starting with the fixed
								// prefix gives 0, an id with no dot gives 1, and any other dotted
								// id gives 2. The raw purchase JSON is sent with it.
								boolean preference_pro_parse = preferences.getBoolean("parse_pro_check", false);
								if (!preference_pro_parse) {
									ParseInstallation installation = ParseInstallation.getCurrentInstallation();

									String orderId = purchase.getOrderId();
									// A null order id leaves parse_pro_check unset, so the
									// classification is tried again on the next query. The root
									// status below is re-sent either way.
									if (orderId != null) {
										if (orderId.contains(".") && orderId.startsWith(Integer.toString(12999) + "763169054705758.")) {
											installation.put("is_pro_check", 0);
										} else if (!orderId.contains(".")) {
											installation.put("is_pro_check", 1);
										} else {
											installation.put("is_pro_check", 2);
										}

										installation.put("pro_json", purchase.getOriginalJson());

										installation.saveInBackground();
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean("parse_pro_check", true);
										editor.apply();
									}

                                    ActivityIAPBase.this.rememberRooted(true);
								}

								preferences = PreferenceManager.getDefaultSharedPreferences(ActivityIAPBase.this);
								boolean preference_fb_log_purchase_pro = preferences.getBoolean("fb_log_purchase_pro", false);
								// Reports a fixed 3.99 USD purchase to Facebook.
								// rememberFBLogPurchasePro sets the flag first, so the report runs
								// once per install; any failure goes to Crashlytics.
								if (!preference_fb_log_purchase_pro) {
                                    ActivityIAPBase.this.rememberFBLogPurchasePro(true);

									try {
										// Log the purchase to FB once
										BigDecimal d = BigDecimal.valueOf(3.99);
										Currency c = Currency.getInstance("USD");
										Global().FBLogger.logPurchase(d, c);
									} catch(Exception e){
										com.crashlytics.android.Crashlytics.logException(e);
									}

								}
							} else {
								// Without a store purchase, a redeemed promo code still grants
								// Pro.
								Global().hasPro = false;
								if (UtilsBellaLia.getPromoOrNot(ActivityIAPBase.this)) {
									Global().hasPro = true;
								}
							}

							// Once Pro is known, both promo buttons are hidden on screens whose
							// layout contains promobutton.
							if (Global().hasPro) {
								// hide promo button
								View promobutton = findViewById(R.id.promobutton);
								if (promobutton != null) {
									promobutton.setVisibility(View.GONE);
									findViewById(R.id.promobutton2).setVisibility(View.GONE);
								}
							}

							// Unlike Pro, the style pack and draw-on-photos flags are set straight
							// from the inventory, so a purchase missing from the store also clears
							// them.
							if (inventory.hasPurchase(Global().PURCHASE_BESTBIT_STYLE_PACK_2)){
								UtilsBellaLia.setPreference(ActivityIAPBase.this, Global().PURCHASE_BESTBIT_STYLE_PACK_2, true);
								Global().hasBestBitStylePack2 = true;
							} else {
                                Global().hasBestBitStylePack2 = false;
                            }

                            if (inventory.hasPurchase(Global().PURCHASE_DRAW_ON_PHOTOS)) {
                                UtilsBellaLia.setPreference(ActivityIAPBase.this, Global().PURCHASE_DRAW_ON_PHOTOS, true);
                                Global().hasDrawOnPhotos = true;
                            } else {
                                Global().hasDrawOnPhotos = false;
                            }

							// The toast runs before the flavour override below, so it reports the
							// store and promo result only.
							if (!hideToast){
								if (!Global().hasPro) {
									ToastCustomed.makeText(
											ActivityIAPBase.this,
											"You are NOT a Pro user",
											Toast.LENGTH_SHORT).show();
								} else {
									ToastCustomed.makeText(
											ActivityIAPBase.this,
											"You are a Pro user",
											Toast.LENGTH_SHORT).show();
								}
							}

                            // isStopmotionEdu and isStopmotionCN end as Pro whatever the inventory
                            // holds.
                            if (Global().isStopmotionEdu() ||
                                    Global().isStopmotionCN()) {
                                Global().hasPro = true;
                            }
							Log.i(TAG, "Global().hasPro: "+Global().hasPro);
                            // Localized price strings replace Global's values only when the store
                            // returned SKU details; otherwise the previous value stays.
                            if (inventory.getSkuDetails(Global().PURCHASE_PRO) != null) {
                                String proPrice = inventory.getSkuDetails(Global().PURCHASE_PRO).getPrice();
                                Log.i(TAG, Global().PURCHASE_PRO + " price: " + proPrice);
                                Global().proPrice = proPrice;
                            } else {
                                Log.i(TAG, Global().PURCHASE_PRO + " Faile to get price!");
                            }

                            if (inventory.getSkuDetails(Global().PURCHASE_DRAW_ON_PHOTOS) != null) {
                                String proPrice = inventory.getSkuDetails(Global().PURCHASE_DRAW_ON_PHOTOS).getPrice();
                                Log.i(TAG, Global().PURCHASE_DRAW_ON_PHOTOS + " price: " + proPrice);
                                Global().drawOnPhotosPrice = proPrice;
                            } else {
                                Log.i(TAG, Global().PURCHASE_DRAW_ON_PHOTOS + " Faile to get price!");
                            }

                            if (inventory.getSkuDetails(Global().PURCHASE_BESTBIT_STYLE_PACK_2) != null) {
                                String proPrice = inventory.getSkuDetails(Global().PURCHASE_BESTBIT_STYLE_PACK_2).getPrice();
                                Log.i(TAG, Global().PURCHASE_BESTBIT_STYLE_PACK_2 + " price: " + proPrice);
                                Global().priceBestBitStylePack2 = proPrice;
                            } else {
                                Log.i(TAG, Global().PURCHASE_BESTBIT_STYLE_PACK_2 + " Faile to get price!");
                            }
						}
					}
				};
			}

			// SKUs whose details are requested: the stopmotion family and isBestBit ask for Pro
			// and draw-on-photos, and isBestBit adds the style pack. Other flavours pass an empty
			// list.
			ArrayList<String> items = new ArrayList<String>();
			if (Global().isStopmotionInGeneral() || Global().isBestBit()) {
                items.add(Global().PURCHASE_PRO);
                items.add(Global().PURCHASE_DRAW_ON_PHOTOS);
            }
            if (Global().isBestBit()) {
                items.add(Global().PURCHASE_BESTBIT_STYLE_PACK_2);
            }

            // IllegalStateException and NullPointerException from the helper are printed, and no
            // query runs for this call.
            try {
                mHelper.queryInventoryAsync(true, items, mQueryFinishedListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Built on the first consume call and reused, so later consumes share one callback.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
	/**
	 * Consumes owned purchases so the store treats them as not owned. Only a Pro purchase starts
	 * the chain; each successful callback then consumes the style pack if myInventory lists it.
	 * myInventory is not refreshed here, so it reflects the last query.
	 */
	public void iapConsume() {
		if (myInventory != null) {
			if (mConsumeFinishedListener == null) {
				mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						if (result.isSuccess()) {
							Log.d(TAG, "OnConsumeFinishedListener success: "+ result);
							if (myInventory.getPurchase(Global().PURCHASE_BESTBIT_STYLE_PACK_2) != null) {
								mHelper.consumeAsync(
										myInventory.getPurchase(Global().PURCHASE_BESTBIT_STYLE_PACK_2),
										mConsumeFinishedListener);
							}
						} else {
							Log.d(TAG, "OnConsumeFinishedListener error: "+ result);
						}
					}
				};
			}
			// consume the Pro purchase first; the style pack follows on success
			if (myInventory.getPurchase(Global().PURCHASE_PRO) != null) {
				mHelper.consumeAsync(myInventory.getPurchase(Global().PURCHASE_PRO), mConsumeFinishedListener);
			}
		}
	}

	/**
	 * Sends a one-line summary to the app's server as a GET query from a background AsyncTask. The
	 * summary holds the device id, Pro price, root status and version name, then the billing
	 * result and purchase text separated by " ||||| ". Every exception is printed and otherwise
	 * ignored.
	 */
	public void notifyNewPurchaseToServer(final IabResult result, final Purchase purchase) {
		AsyncTask<Integer, Void, Void> compressImagesGIFTask = new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... arg0) {
				HttpClient httpclient = new DefaultHttpClient();

				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				List<NameValuePair> paramsx = new LinkedList<NameValuePair>();

				// A missing package info replaces the version name with a fixed marker; the rest
				// of the line is the same.
				if (pInfo != null) {
					paramsx.add(new BasicNameValuePair("purchase", Global().deviceId+"|price:"+Global().proPrice+"[Rooted-"+RootUtil.isDeviceRooted()+"]["+pInfo.versionName+"] "+result.toString()+" ||||| "+purchase.toString()));
				} else {
					paramsx.add(new BasicNameValuePair("purchase", Global().deviceId + "|price:" + Global().proPrice + "[Rooted-" + RootUtil.isDeviceRooted() + "][known-version] " + result.toString() + " ||||| " + purchase.toString()));
				}

				// URLEncodedUtils escapes the whole summary as UTF-8, so spaces, pipes and
				// brackets survive in the query string.
				HttpGet httpGet = new HttpGet("http://api.app.example/notify/purchase?"+ URLEncodedUtils.format(paramsx, "utf-8"));

				// The timestop header is sent on every request, and the bestbit header only for
				// that flavour.
				httpGet.setHeader("timestop", "true");
				if (Global().isBestBit()) {
					httpGet.setHeader("bestbit", "true");
				}

				try {
					httpclient.execute(httpGet);

					Log.i(TAG, "notifyNewPurchaseToServer sent");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;


			}
		};
		compressImagesGIFTask.execute();
	}

    /**
     * Same request as notifyNewPurchaseToServer, but the billing result and purchase are replaced
     * by the fixed text NEW EDU user.
     */
    public void notifyNewEduUserToServer() {

        AsyncTask<Integer, Void, Void> compressImagesGIFTask = new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... arg0) {
                HttpClient httpclient = new DefaultHttpClient();

                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                List<NameValuePair> paramsx = new LinkedList<NameValuePair>();

                if (pInfo != null) {
                    paramsx.add(new BasicNameValuePair("purchase", Global().deviceId+"|price:"+Global().proPrice+"[Rooted-"+RootUtil.isDeviceRooted()+"]["+pInfo.versionName+"] NEW EDU user"));
                } else {
                    paramsx.add(new BasicNameValuePair("purchase", Global().deviceId+"|price:"+Global().proPrice+"[Rooted-"+RootUtil.isDeviceRooted()+"][unknown-version] NEW EDU user"));
                }

                HttpGet httpGet = new HttpGet("http://api.app.example/notify/purchase?"+ URLEncodedUtils.format(paramsx, "utf-8"));

                httpGet.setHeader("timestop", "true");
                if (Global().isBestBit()) {
                    httpGet.setHeader("bestbit", "true");
                }

                try {
                    httpclient.execute(httpGet);

                    Log.i(TAG, "notifyNewPurchaseToServer sent");
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;


            }
        };
        compressImagesGIFTask.execute();
    }

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	/**
	 * sRemoveAds is the SKU to buy. The call is ignored until billing setup has succeeded, and the
	 * listener is built once and reused for every purchase.
	 */
	public void iapPurchase(String sRemoveAds) {
		if (iapIsReady) {
			if (mPurchaseFinishedListener == null) {
				mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

					@Override
					public void onIabPurchaseFinished(IabResult result,
							Purchase info) {
						// flagEndAsync clears the helper's busy state before anything else, so a
						// follow-up query or purchase can start from this callback.
						mHelper.flagEndAsync();
						Log.d(TAG, "mPurchaseFinishedListener result: " + result);
						Log.d(TAG, "mPurchaseFinishedListener purchase: " + info);
						// A failure re-runs the inventory check with its toast, so the Global
						// flags match what the store reports.
						if (result.isFailure()) {
							// handle error
							Log.d(TAG, "Error purchasing: " + result);
							iapCheckPurchases();
						} else if (info.getSku().equals(Global().PURCHASE_PRO)) {
							Log.d(TAG, "Bought " + Global().PURCHASE_PRO + ": "
									+ result);
							UtilsBellaLia.setPreference(ActivityIAPBase.this,
									Global().PURCHASE_PRO,
									true);
							Global().hasPro = true;
							ToastCustomed.makeText(ActivityIAPBase.this,
									"You are a Pro user", Toast.LENGTH_LONG)
									.show();


							// purchase_pro_times counts Pro purchases on this device. apply
							// updates the in-memory preferences at once, so the read-back returns
							// the new count, for example 1 after the first purchase.
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivityIAPBase.this);
							int purchase_pro_times = preferences.getInt("purchase_pro_times", 0);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("purchase_pro_times", purchase_pro_times + 1);
							editor.apply();
							purchase_pro_times = preferences.getInt("purchase_pro_times", 1);
							trackEvent("purchase_pro_times", "purchase_pro_times", null,
									purchase_pro_times);
							trackEvent("upgrade", "upgrade-pro-done", null, 1);
							// Fixed figures are tracked: 2.99 as price, 3.19 as revenue and 0.2 as
							// tax. They do not depend on the localized store price.
							trackPurchases(info.getOrderId(), 2.99, 3.19, 0.2, "Pro", Global().PURCHASE_PRO);
							trackEvent("when", "when-upgrade-pro", "when-upgrade-pro-"+UtilsBellaLia.getDaysSinceInstall(ActivityIAPBase.this), 1);

							// Each successful SKU branch reports the purchase to the server; only
							// the Pro branch also asks for a rating.
							notifyNewPurchaseToServer(result, info);

							popDialogToRateAfterUpgradePro();
						} else if(info.getSku().equals(Global().PURCHASE_BESTBIT_STYLE_PACK_2)){
							Log.d(TAG, "Bought " + Global().PURCHASE_BESTBIT_STYLE_PACK_2+ ": "
								+ result);
							UtilsBellaLia.setPreference(ActivityIAPBase.this, Global().PURCHASE_BESTBIT_STYLE_PACK_2, true);
							Global().hasBestBitStylePack2 = true;
							ToastCustomed.makeText(ActivityIAPBase.this, "Ok - Style Pack 2", Toast.LENGTH_LONG).show();
                            trackEvent("upgrade", "upgrade-style-pack2-done", null, 1);
							// The style pack is tracked with 0.99 as price, 1.19 as revenue and
							// 0.2 as tax, under the name "Pro" and its own SKU.
							trackPurchases(info.getOrderId(), 0.99, 1.19, 0.2, "Pro", Global().PURCHASE_BESTBIT_STYLE_PACK_2);
							trackEvent("when", "when-upgrade-style-pack2", "when-upgrade-style-pack2-"+UtilsBellaLia.getDaysSinceInstall(ActivityIAPBase.this), 1);

							notifyNewPurchaseToServer(result, info);
						} else if(info.getSku().equals(Global().PURCHASE_DRAW_ON_PHOTOS)){
                            Log.d(TAG, "Bought " + Global().PURCHASE_DRAW_ON_PHOTOS + ": " + result);
                            UtilsBellaLia.setPreference(ActivityIAPBase.this, Global().PURCHASE_DRAW_ON_PHOTOS, true);
                            Global().hasDrawOnPhotos = true;
                            ToastCustomed.makeText(ActivityIAPBase.this, getString(R.string.paint_image)+" - OK ^_^", Toast.LENGTH_LONG).show();
                            trackEvent("upgrade", "upgrade-draw-on-photos-done", null, 1);
                            trackPurchases(info.getOrderId(), 2.99, 3.19, 0.2, "Draw-on-photos", Global().PURCHASE_DRAW_ON_PHOTOS);
                            trackEvent("when", "when-upgrade-draw-on-photos-done", "when-upgrade-draw-on-photos-done-" + UtilsBellaLia.getDaysSinceInstall(ActivityIAPBase.this), 1);

							notifyNewPurchaseToServer(result, info);
						}
					}
				};
			}
            try {
                // 4569 is the request code of the purchase flow
                mHelper.launchPurchaseFlow(ActivityIAPBase.this, sRemoveAds, 4569, mPurchaseFinishedListener, "app.example");
            } catch (Exception e) {
                // A failed launch clears the helper's busy state, so the user can try again, and
                // the toast asks them to wait.
                e.printStackTrace();
                mHelper.flagEndAsync();

                ToastCustomed.makeText(this, "Please wait for a few seconds and try again.", Toast.LENGTH_SHORT)
                        .show();
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// Results of the purchase flow are consumed by the helper, which matches its own request
		// code. Any other result falls through to the default handling.
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**********************ADVANCED GOOGLE TRACKER********************************/

	FirebaseAnalytics firebaseAnalytics;
	
	/**
	 * Screen tracker taken from Global in onCreate; onStart and the tracking methods fetch the
	 * auto tracker again when they send.
	 */
	public Tracker mTracker;
	
	public String deviceId;
	
	@Override
	public void onStart() {
	    super.onStart();
	    // The screen view is skipped only when deviceId equals Global.testingDeviceID; trackall
	    // forces tracking even then.
	    if ((deviceId == null) || !deviceId.equals(Global.testingDeviceID)
	    		|| trackall){
		    Tracker mTracker = Global().getAutoTracker();
            // The screen name is the concrete subclass name, so each screen reports separately
            // although they share this code.
            mTracker.setScreenName(getClass().getName());
            HitBuilders.AppViewBuilder builder = null;
            builder = new HitBuilders.AppViewBuilder();
            addTrackingCustomDimension(builder);
            mTracker.send(builder.build());
            // The stopmotion flavours send the same built hit a second time to the
            // TRACKER_BELLALIA tracker.
            if (Global().isStopmotion()||Global().isStopmotionCN()||Global().isStopmotionEdu()) {
            	Global().getTracker(Global.TrackerName.TRACKER_BELLALIA).send(builder.build());
            }
	    }
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    
	    if (deviceId != null
	    		&& deviceId.equals(Global.testingDeviceID)
	    		&& !trackall) {
	    }
	}
	
	/**
	 * Custom dimension 1 carries the distribution flavour: China, Cleverstore or Education. Other
	 * flavours send the hit without it.
	 */
	public void addTrackingCustomDimension(HitBuilders.AppViewBuilder builder) {

		if( Global().isStopmotionCN() ){
			builder.setCustomDimension(1, "China");
		} else if( Global().isStopmotionEduCleverstore() ) {
			builder.setCustomDimension(1, "Cleverstore");
		} else if( Global().isStopmotionEdu() ) {
			builder.setCustomDimension(1, "Education");
		}
	}
	
	/**
	 * Same mapping for event hits, which use a separate builder class and so need their own
	 * overload.
	 */
	public void addTrackingCustomDimension(HitBuilders.EventBuilder builder){
		if( Global().isStopmotionCN() ){
			builder.setCustomDimension(1, "China");
		} else if( Global().isStopmotionEduCleverstore() ) {
			builder.setCustomDimension(1, "Cleverstore");
		} else if( Global().isStopmotionEdu() ) {
			builder.setCustomDimension(1, "Education");
		}
	}
	
	/**
	 * Static, so it applies to every screen. While false, the test device is left out of
	 * screen-view tracking in onStart.
	 */
	private static boolean trackall = false;
	
	/**
	 * Sends the event to the auto tracker, mirrors it to TRACKER_BELLALIA for the stopmotion
	 * flavours, then logs it to Firebase. Firebase errors are printed and do not stop the
	 * Analytics hits, which were already sent.
	 */
	public void trackEvent(String category, String action, String label) {
		if (deviceId != null
				&& Global.testingDeviceID != null
				&& Global.testingDeviceID.contains(deviceId)
				&& !trackall) {
		}

		Tracker mTracker = Global().getAutoTracker();
		
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category)
		       .setAction(action)
		       .setLabel(label);
		addTrackingCustomDimension(builder);
		mTracker.send(builder.build());
		
		if (Global().isStopmotion()||Global().isStopmotionCN()||Global().isStopmotionEdu()) {
			Tracker mTrackerBellaLia = Global().getTracker(Global.TrackerName.TRACKER_BELLALIA);
			mTrackerBellaLia.send(builder.build());
		}

        // Firebase analytics report
        try {
            // The Firebase instance is fetched on first use and kept for later events.
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, label!=null?label:action);

            // Firebase event name: the action alone when there is no label, otherwise the action,
            // a dash, and the label with the action text removed. For example, action
            // "ShareApp-Facebook" with label "ShareApp-Facebook12" logs "ShareApp-Facebook-12".
            StringBuilder categorizedAction = new StringBuilder();
            String removeSub = label;
            categorizedAction.append(action).append("-");
            if (removeSub != null) {
                removeSub = removeSub.replace(action, "");
            }

            categorizedAction.append(removeSub);
            firebaseAnalytics.logEvent(label!=null?categorizedAction.toString():action, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
    /**
     * Same as the three-argument form plus a numeric value, which goes to Analytics and, as a
     * string VALUE parameter, to Firebase. For example, ("when", "when-upgrade-pro",
     * "when-upgrade-pro-5", 1) logs the Firebase event "when-upgrade-pro--5".
     */
    public void trackEvent(String category, String action, String label, long value) {
        if (deviceId != null
                && Global.testingDeviceID != null
                && Global.testingDeviceID.contains(deviceId)
                && !trackall) {
        }

        Tracker mTracker = Global().getAutoTracker();
        
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category)
               .setAction(action)
               .setLabel(label)
               .setValue(value);
        addTrackingCustomDimension(builder);
        mTracker.send(builder.build());
        
        if (Global().isStopmotion()||Global().isStopmotionCN()||Global().isStopmotionEdu()) {
            Tracker mTrackerBellaLia = Global().getTracker(Global.TrackerName.TRACKER_BELLALIA);
            mTrackerBellaLia.send(builder.build());
        }

        // Firebase analytics report
        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            // ITEM_NAME falls back to the action when the label is null.
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, label!=null?label:action);
            params.putString(FirebaseAnalytics.Param.VALUE, value+"");

            StringBuilder categorizedAction = new StringBuilder();
            String removeSub = label;
            categorizedAction.append(action).append("-");
            if (removeSub != null) {
                removeSub = removeSub.replace(action, "");
            }

            categorizedAction.append(removeSub);
            firebaseAnalytics.logEvent(label!=null?categorizedAction.toString():action, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	// Tracks purchase details: one transaction hit and one item hit.
	public void trackPurchases(String transID, double amount,
	                             double revenue, double tax,
	                             String name, String category) {
		// Sends two hits that share transID. The transaction carries the revenue and tax with zero
		// shipping; the item carries the unit price. Both are labelled AUD. Callers pass the SKU
		// as category, so it becomes the item's SKU.
		Tracker mTracker = Global().getAutoTracker();

        mTracker.send(new HitBuilders.TransactionBuilder()
            .setTransactionId(transID)
            .setAffiliation("Google Play in-app")
            .setRevenue(revenue)
            .setTax(tax)
            .setShipping(0d)
            .setCurrencyCode("AUD")
            .build());

        // The item price is the amount argument. A Pro purchase, for example, sends 2.99 here,
        // while its transaction hit carries 3.19 revenue and 0.2 tax.
        mTracker.send(new HitBuilders.ItemBuilder()
                .setTransactionId(transID)
                .setName(name)
                .setSku(category)
                .setCategory("in-app")
                .setPrice(amount)                           // Unit price
                .setQuantity(1)
                .setCurrencyCode("AUD")
                .build());

    }
}
