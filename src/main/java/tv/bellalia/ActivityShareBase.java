/*
 * Base activity for the share screen of a finished video or GIF. It measures the screen, counts
 * created videos, runs a chain of interstitial and native ads, saves the output to the public DCIM
 * folder and hands it to other apps through ACTION_SEND intents. The file being shared lives in
 * shareVideoUri; saving and the YouTube path may replace it with the media scanner's URI, and
 * every later share then uses that URI. Ads start from popupSupportDialogOrShowAd, which either
 * shows a rate prompt or calls loadAd. After a delay loadAd tries MoPub; a MoPub failure falls
 * back to a Facebook native ad, and a Facebook error falls back to an AdMob interstitial. It also
 * writes bitmaps as JPEG and stacks several images into one bitmap with an optional text line.
 */
package tv.bellalia;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.facebook.ads.MediaView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.parse.ParseInstallation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.bellalia.gallezo.ActivityStartGalleZo;
import tv.bellalia.view.ToastCustomed;

/**
 * Subclasses supply the layout. The ad code looks up views by id (share_ad_hint_remove_ad,
 * ad_container_real and its children, adchoice_container), so those views must exist whenever an
 * ad path reaches them.
 */
public abstract class ActivityShareBase extends ActivityIAPBase implements MoPubInterstitial.InterstitialAdListener {
	/**
	 * View shown while an ad is loading and hidden again by every ad callback. It may be null, and
	 * each use checks for that.
	 */
	public View ad_hint;
	/**
	 * Display size in pixels, set in onCreate and shared through static fields by every instance
	 * and by any code that reads them. Both stay 0 until the first onCreate has run.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	// Admob ads
	private InterstitialAd interstitialAd;

	// Mopub ads
	private String MOPUB_INTERSTITIAL_AD_UNIT_ID;
	/**
	 * A new instance is created on each load call, and onDestroy releases whichever one is
	 * current.
	 */
	private MoPubInterstitial moPubInterstitial;

	// Facebook ads
	private NativeAd nativeFacebookAd;

	/**
	 * Hidden while a Facebook native ad covers the player and shown again by
	 * onHideFacebookNativeAd.
	 */
	public MediaController videoController;
	public boolean usePreviewData = false;
	/**
	 * drawUrl, imageGap and textsize control the layout in combineImages: the optional text line,
	 * the pixel gap between rows, and the text size, which also sets the height of the text band.
	 */
	public boolean drawUrl = true;
	public int imageGap = 3;
	public int textsize = 25;
	/**
	 * The URI that every share button sends. Each share handler returns early while this is null.
	 */
	public Uri shareVideoUri = null;
	public Uri uriNoUrl = null;
	/**
	 * Set only after a save's media scan completes. It blocks repeat saves and tells
	 * onShareYoutubeClick that no new scan is needed.
	 */
	public boolean hasSave = false;

	/**
	 * Name of the subfolder that saveImage uses when asked for a temporary location.
	 */
	public static final String TEMP_FOLDER = "temp";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Devices below API 13 use the older getWidth and getHeight calls; newer ones fill a Point
		// through getSize.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
	}

	/**
	 * Returns to the flavor's start activity. CLEAR_TOP removes the activities above it on the
	 * back stack, and finish() then closes this screen with a slide-left animation.
	 */
	public void onHomeClick(View v) {
		trackEvent("share", "share-backHome", null, 1);
		System.gc();
		if (!Global().isGalleZo()) {
			Intent i = new Intent(this, ActivityCreateProject.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ActivityStartGalleZo.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		finish();
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	// Mopub ads
	public void loadMoPobInterstitialAd() {
		// The ad unit depends on the flavor. A new MoPubInterstitial is built on every call, with
		// this activity as its listener, so the callbacks below handle every load.
		if (Global().isBestBit())
			MOPUB_INTERSTITIAL_AD_UNIT_ID = "YOUR_MOPUB_BESTBIT_INTERSTITIAL_AD_UNIT_ID";
		else
			MOPUB_INTERSTITIAL_AD_UNIT_ID = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
		moPubInterstitial = new MoPubInterstitial(this, MOPUB_INTERSTITIAL_AD_UNIT_ID);
		moPubInterstitial.setInterstitialAdListener(this);
		moPubInterstitial.load();
	}

	@Override
	public void onDestroy() {
		// The current MoPub interstitial is released before the activity is torn down.
		if (moPubInterstitial != null)
			moPubInterstitial.destroy();
		super.onDestroy();
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial i) {
		hideAdHint();
		trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "dismissed", 1L);
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial i, MoPubErrorCode errorCode) {
		// A MoPub failure moves on to the Facebook native ad, the next step of the chain.
		showNativeFacebookAd();
		trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "failed", 1L);
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial i) {
		// A load that is not ready to show is handled like a failure and falls back to Facebook.
		if (i.isReady()) {
			i.show();
			trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "loaded", 1L);
		} else {
			showNativeFacebookAd();
			trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "failed", 1L);
		}
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial i) {
		hideAdHint();
		trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "shown", 1L);
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial i) {
		hideAdHint();
		trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "clicked", 1L);
	}

	/**
	 * Closes the screen with the slide-right animation, the reverse of the home transition.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
	}

	/**
	 * Runs once per created video: it hides the ad hint, increments the stored count, reports the
	 * count to Parse, then picks the rate prompt or an ad.
	 */
	public void popupSupportDialogOrShowAd() {
		if (ad_hint != null)
			ad_hint.setVisibility(View.GONE);

		UtilsBellaLia.incrementNumberOfVideosCreated(this);
		int numOfVideoCreated = UtilsBellaLia.getNumberOfVideosCreated(this);

		// Stores the running count as "videos_created" on the object from ParseInstallation.getCurrentInstallation() before deciding
		// what to show.
		ParseInstallation pCus = ParseInstallation.getCurrentInstallation();
		// saveInBackground does not block. The rate-or-ad decision below does not wait for the
		// save.
		pCus.put("videos_created", numOfVideoCreated);
		pCus.saveInBackground();

		// The rate prompt appears on every fifth video until the user has rated. For example,
		// counts 5, 10 and 15 open the dialog, while 11 loads an ad. A count of 0 fails the >= 5
		// check even though 0 % 5 is 0.
		if (numOfVideoCreated >= 5 && numOfVideoCreated % 5 == 0 && !UtilsBellaLia.getAlreadyRated(this)) {
			popDialogToRateAfterVideoCreated();
		} else {
			loadAd();
		}
	}

	/**
	 * Ad callbacks may arrive off the main thread, so the view change is posted to the UI thread.
	 */
	public void hideAdHint() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ad_hint != null)
					ad_hint.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Ads are skipped with no network, in GalleZo, and for pro users of the stopmotion or
	 * BestBit flavors.
	 */
	public void loadAd() {
		// Each early return leaves ad_hint hidden, because the calling method has already hidden
		// it.
		if (!UtilsBellaLia.isNetworkAvailable(this))
			return;

		if (Global().isGalleZo()) {
			return;
		}

		// Pro users of the stopmotion, stopmotion-edu and BestBit flavors get no ads. Pro users of
		// any other flavor still fall through to the ads.
		if (Global().hasPro && (Global().isStopmotion() || Global().isStopmotionEdu())
				|| Global().hasPro && Global().isBestBit()) {
			return;
		}

		if (ad_hint != null) {
			ad_hint.setVisibility(View.VISIBLE);
			// The CN flavor hides the remove-ads hint.
			if (Global().isStopmotionCN())
				findViewById(R.id.share_ad_hint_remove_ad).setVisibility(View.GONE);
		}
		// The first few videos wait 2000 ms before the ad request; once more than 3 videos exist,
		// the wait drops to 300 ms. For example, at count 3 the wait is 2000 ms, and at count 4 it
		// is 300 ms.
		long timeDelay = 2000;
		if (UtilsBellaLia.getNumberOfVideosCreated(this) > 3)
			timeDelay = 300;

		// The Handler is created here on the calling thread, so the delayed runnable runs on that
		// thread's looper. The CN flavor goes straight to AdMob; every other flavor starts the
		// chain with MoPub.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Global().isStopmotionCN())
					loadAdMobInterstitialAd();
				else
					loadMoPobInterstitialAd();
			}
		}, timeDelay);
	}

	/**
	 * Hides the native ad container and brings the video controller back. The view argument is not
	 * read, which is why internal callers pass null.
	 */
	public void onHideFacebookNativeAd(View view) {
		((RelativeLayout) findViewById(R.id.ad_container_real)).setVisibility(View.GONE);
		if (videoController != null) {
			videoController.setVisibility(View.VISIBLE);
		}
	}

	private void showNativeFacebookAd() {
		// Each registered hash makes the Facebook SDK serve test ads to the matching device.
		AdSettings.addTestDevice("YOUR_FACEBOOK_TEST_DEVICE_HASH_1");
		AdSettings.addTestDevice("YOUR_FACEBOOK_TEST_DEVICE_HASH_2");
		AdSettings.addTestDevice("YOUR_FACEBOOK_TEST_DEVICE_HASH_3");

		// Stopmotion and stopmotion-CN use one placement; every other flavor uses the second. The
		// field is replaced on each call.
		if (Global().isStopmotion() || Global().isStopmotionCN())
			nativeFacebookAd = new NativeAd(ActivityShareBase.this, "YOUR_FACEBOOK_STOPMOTION_PLACEMENT_ID");
		else
			nativeFacebookAd = new NativeAd(ActivityShareBase.this, "YOUR_FACEBOOK_PLACEMENT_ID");
		nativeFacebookAd.setAdListener(new com.facebook.ads.AdListener() {
			@Override
			public void onError(com.facebook.ads.Ad ad, AdError error) {
				// On error the native ad container is hidden, and the chain moves on to an AdMob
				// interstitial as its last step.
				onHideFacebookNativeAd(null);
				loadAdMobInterstitialAd();
				trackEvent("Advertisement", "Share-Facebook-native", "onError", 1L);
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				// Ignores a load that belongs to an earlier NativeAd, because the field may have
				// been reassigned since that request began.
				if (ad != nativeFacebookAd)
					return;

				// The video controller is hidden so it does not sit over the ad container that is
				// about to become visible.
				if (videoController != null) {
					videoController.setVisibility(View.GONE);
				}
				hideAdHint();

				String title = nativeFacebookAd.getAdTitle();
				NativeAd.Image coverImage = nativeFacebookAd.getAdCoverImage();
				NativeAd.Image icon = nativeFacebookAd.getAdIcon();
				nativeFacebookAd.getAdSubtitle();
				String adCallToAction = nativeFacebookAd.getAdCallToAction();
				nativeFacebookAd.getAdBody();
				nativeFacebookAd.getAdSocialContext();

				RelativeLayout root_ad_container = (RelativeLayout) findViewById(R.id.ad_container_real);
				ImageView cover_image = (ImageView) root_ad_container.findViewById(R.id.ad_cover_image);

				/** Native video Start **/
				MediaView cover_mediaView = (MediaView) root_ad_container.findViewById(R.id.ad_cover_media);
				cover_mediaView.setNativeAd(nativeFacebookAd);
				cover_mediaView.setAutoplay(true);
				/** Native video End **/

				ImageView ad_icon_image = (ImageView) root_ad_container.findViewById(R.id.ad_icon);
				TextView ad_title = (TextView) root_ad_container.findViewById(R.id.ad_title);
				TextView ad_callToAction = (TextView) root_ad_container.findViewById(R.id.ad_call_to_action);

				root_ad_container.setVisibility(View.VISIBLE);
				ad_title.setText(title);
				ad_callToAction.setText(adCallToAction);
				// getAdCoverImage may return null, which makes getUrl throw. The catch stops a
				// failed cover image from aborting the rest of the ad setup. The cover is dimmed
				// to half opacity.
				try {
					Picasso.with(ActivityShareBase.this).load(coverImage.getUrl()).into(cover_image);
					cover_image.setAlpha(0.5F);
				} catch (Exception e) {
					e.printStackTrace();
				}

				NativeAd.downloadAndDisplayImage(icon, ad_icon_image);
				// Registering the view lets the SDK handle taps on that view group as ad clicks.
				View viewsToRegister = root_ad_container.findViewById(R.id.ad_views_to_register);
				nativeFacebookAd.registerViewForInteraction(viewsToRegister);

				FrameLayout adChoicesContainer = (FrameLayout) findViewById(R.id.adchoice_container);
				// The AdChoices badge is added only when the layout has a container for it.
				if (adChoicesContainer != null) {
					adChoicesContainer.addView(new com.facebook.ads.AdChoicesView(ActivityShareBase.this, nativeFacebookAd));
				}
				trackEvent("Advertisement", "Share-Facebook-native", "onAdLoaded", 1L);
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
				// A click hides both the loading hint and the ad, and restores the video
				// controller.
				hideAdHint();
				onHideFacebookNativeAd(null);
				trackEvent("Advertisement", "Share-Facebook-native", "onAdClicked", 1L);
			}

			@Override
			public void onLoggingImpression(com.facebook.ads.Ad ad) {
				trackEvent("Advertisement", "Share-Facebook-native", "onLoggingImpression", 1L);
			}
		});
		nativeFacebookAd.loadAd();
	}

	/**
	 * Builds a new AdMob interstitial on each call and picks the ad unit string by flavor. The ad
	 * is shown as soon as it loads, and every outcome hides the ad hint.
	 */
	public void loadAdMobInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		if (Global().isBestBit())
			interstitialAd.setAdUnitId(getResources().getString(R.string.admob_bestbit_share_interstitial));
		else
			interstitialAd.setAdUnitId(getResources().getString(R.string.admob_bellalia_share_interstitial));

		final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		String testDeviceId = "YOUR_ADMOB_TEST_DEVICE_ID";
		adRequestBuilder.addTestDevice(testDeviceId);

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The isLoaded check guards against showing an ad that is not ready when the
				// loaded callback fires.
				if (interstitialAd.isLoaded()) {
					interstitialAd.show();
				}
				hideAdHint();
				trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdLoaded", 1L);
			}

			@Override
			public void onAdOpened() {
				hideAdHint();
				trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdOpened", 1L);
			}

			@Override
			public void onAdClosed() {
				hideAdHint();
				trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdClosed", 1L);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				hideAdHint();
				trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdFailedToLoad", 1L);
			}

			@Override
			public void onAdLeftApplication() {
				hideAdHint();
				trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdLeftApplication", 1L);
			}
		});
		// The load is posted to the UI thread because this method is also reached from the
		// Facebook error callback, and the request should start on the main thread whichever
		// thread calls it.
		ActivityShareBase.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				interstitialAd.loadAd(adRequestBuilder.build());
			}
		});
	}

	/**
	 * Overridden with an empty body, so the settings click does nothing on share screens.
	 */
	@Override
	public void onSettingsClick(View v) {
	}

	/**
	 * Looks up the file path for a content URI from the MediaStore DATA column of the first row of
	 * the result. When the resolver returns no cursor, the path part of the URI is returned
	 * instead. The share handlers check the extension of this result to choose a MIME type.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

		if (cursor == null) {
			res = contentUri.getPath();
		} else {
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			res = cursor.getString(column_index);
			cursor.close();
		}
		return res;
	}

	// button = share->save
	public void onSaveClick(View v) {
		// The null check and the hasSave flag make the button do nothing when there is no output
		// yet or when the current output was already saved.
		if (this.shareVideoUri == null || hasSave)
			return;
		trackEvent("share", "share-save", null, 1);
		trackEvent("when", "when-save-video", "when-save-video-" + UtilsBellaLia.getDaysSinceInstall(this), 1);
		// Copy from current folder to target folder
		final File tempFile = new File(this.getRealPathFromURI(shareVideoUri));
		File targetDir = null;
		// The target is DCIM/<flavor app name>, taken from the app-name string resource of the
		// stopmotion, BestBit or GalleZo flavor.
		if (Global().isStopmotion() || Global().isStopmotionEdu() || Global().isStopmotionCN()) {
			targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					getResources().getString(R.string.app_name));
		} else if (Global().isBestBit()) {
			targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					getResources().getString(R.string.app_name_bestbit));
		} else if (Global().isGalleZo()) {
			targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					getResources().getString(R.string.app_name_gallezo));
		}

		// The saved copy gets a timestamped name that keeps the source extension. Only .mp4 and
		// .gif are mapped.
		String resultFilename = tempFile.getPath().endsWith(".mp4")
				? UtilsBellaLia.dateformat.format(new Date()) + ".mp4" : null;
		if (tempFile.getPath().endsWith(".gif")) {
			resultFilename = UtilsBellaLia.dateformat.format(new Date()) + ".gif";
		}
		// mkdirs creates the folder and any missing parents, and returns false when the folder
		// already exists.
		targetDir.mkdirs();
		final File newFile = new File(targetDir, resultFilename);

		// run() is called directly, so the copy happens on the calling thread before this method
		// returns. Called from the UI thread, runOnUiThread then runs the toast at once.
		new Runnable() {
			@Override
			public void run() {
				try {
					UtilsBellaLia.copyFile(tempFile, newFile);
					MediaScannerConnection.scanFile(ActivityShareBase.this, new String[] { newFile.toString() }, null,
							new MediaScannerConnection.MediaScannerConnectionClient() {
								public void onMediaScannerConnected() {
								}

								// After scanning, shareVideoUri is replaced by the URI the media
								// scanner returns for the saved copy. Later shares then point at
								// that copy, by its file when a failed scan returns no URI.
								public void onScanCompleted(String path, Uri uri) {
									// hasSave is set only when the scan finishes, not when the
									// copy finishes.
									hasSave = true;
									shareVideoUri = uri != null ? uri : Uri.fromFile(newFile);
								}
							});
					// The success toast shows the absolute path of the saved copy.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastCustomed
									.makeText(ActivityShareBase.this,
											getResources().getString(R.string.save_success) + "\n"
													+ newFile.getAbsolutePath(),
											Toast.LENGTH_LONG)
									.show();
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastCustomed
									.makeText(ActivityShareBase.this,
											getResources().getString(R.string.save_fail), Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}
		}.run();
	}

	/**
	 * Sends the output to the Facebook app with an explicit component, so no chooser appears. The
	 * caption is a GalleZo tag or a line naming the app.
	 */
	public void onShareFacebookClick(View view) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-facebook", null, 1);
		trackEvent("when", "when-share-facebook", "when-share-facebook-" + UtilsBellaLia.getDaysSinceInstall(this), 1);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		if (Global().isGalleZo()) {
			intent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
			intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, " -- by " + this.getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + this.getResources().getString(R.string.app_name));
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);

		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// Lists every activity that accepts this ACTION_SEND intent. The first one whose
		// lowercased package name starts with the Facebook package prefix is chosen.
		List<ResolveInfo> resInfo = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
		ActivityInfo facebookInfo = null;

		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
				facebookInfo = info.activityInfo;
				break;
			}
		}

		if (facebookInfo != null) {
			// Setting the component sends the intent straight to the chosen activity.
			ComponentName comp = new ComponentName(facebookInfo.applicationInfo.packageName, facebookInfo.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			view.getContext().startActivity(intent);
		} else {
			// The toast also appears when the Facebook app is installed but has no activity that
			// accepts this MIME type.
			ToastCustomed.makeText(ActivityShareBase.this, "The Facebook app has not been installed",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as the Facebook share: caption, stream, MIME type from the extension, then the
	 * first matching activity. Here the match is on a package-name prefix.
	 */
	public void onShare9GAGClick(View view) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-9gag", null, 1L);
		trackEvent("when", "when-share-9gag", "when-share-9gag-" + UtilsBellaLia.getDaysSinceInstall(this), 1);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		if (Global().isGalleZo()) {
			intent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
			intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, " -- by " + this.getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + this.getResources().getString(R.string.app_name));
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);

		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		List<ResolveInfo> resInfo = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
		ActivityInfo foundInfo = null;
		for (ResolveInfo info : resInfo) {
			// Matching is by package prefix on the lowercased package name.
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.ninegag")) {
				foundInfo = info.activityInfo;
				break;
			}
		}
		if (foundInfo != null) {
			ComponentName comp = new ComponentName(foundInfo.applicationInfo.packageName, foundInfo.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);

			view.getContext().startActivity(intent);
		} else {
			ToastCustomed.makeText(ActivityShareBase.this, "The 9GAG app has not been installed",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same send-and-match flow as the other direct shares, but the match here tests the activity
	 * class name, not the package.
	 */
	public void onShareTwitterClick(View v) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-twitter", null, 1);
		trackEvent("when", "when-share-twitter", "when-share-twitter-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		if (Global().isGalleZo()) {
			intent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
			intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, " -- by " + this.getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + this.getResources().getString(R.string.app_name));
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);

		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		List<ResolveInfo> resInfo = v.getContext().getPackageManager().queryIntentActivities(intent, 0);
		ActivityInfo matchedActivityInfo = null;

		for (ResolveInfo info : resInfo) {
			// contains is case-sensitive, so only an activity class name with the lowercase
			// substring matches.
			if (info.activityInfo.name.contains("twitter")) {
				matchedActivityInfo = info.activityInfo;
				break;
			}
		}

		if (matchedActivityInfo != null) {
			ComponentName comp = new ComponentName(matchedActivityInfo.applicationInfo.packageName,
					matchedActivityInfo.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			v.getContext().startActivity(intent);
		} else {
			ToastCustomed
					.makeText(ActivityShareBase.this,
							"The Twitter app has not been installed, or it does not support sharing videos...",
							Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Same flow as the other direct shares. The match is a substring of the activity class name.
	 */
	public void onShareTumblrClick(View v) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-tumblr", null, 1);
		trackEvent("when", "when-share-tumblr", "when-share-tumblr-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		if (Global().isGalleZo()) {
			intent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
			intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, " -- by " + this.getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + this.getResources().getString(R.string.app_name));
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);

		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		List<ResolveInfo> resInfo = v.getContext().getPackageManager().queryIntentActivities(intent, 0);
		ActivityInfo matchedActivityInfo = null;

		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.name.contains("com.tumblr")) {
				matchedActivityInfo = info.activityInfo;
				break;
			}
		}

		if (matchedActivityInfo != null) {
			ComponentName comp = new ComponentName(matchedActivityInfo.applicationInfo.packageName,
					matchedActivityInfo.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			v.getContext().startActivity(intent);
		} else {
			ToastCustomed
					.makeText(ActivityShareBase.this,
							"The Tumblr app has not been installed, or it does not support sharing videos...",
							Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Unlike the other shares, the caption is the project title, when one exists, followed by
	 * flavor hashtags, and no subject is set.
	 */
	public void onShareInstagramClick(View v) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-instagram", null, 1);
		trackEvent("when", "when-share-instagram", "when-share-instagram-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		String projectTitle = UtilsBellaLia.getProjectTitle(Global());
		String tags = " #bellalia";
		// The first matching flavor check wins. For example, a stopmotion build gets " #bellalia
		// #stopmotion", and a flavor matching none of the checks keeps " #bellalia".
		if (Global().isStopmotionInGeneral())
			tags = " #bellalia #stopmotion";
		else if (Global().isBestBit())
			tags = " #bestbit";
		else if (Global().isGalleZo())
			tags = " #gallezo";

		if (projectTitle != null) {
			intent.putExtra(Intent.EXTRA_TEXT, projectTitle + tags);
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, tags);
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);

		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");

		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		List<ResolveInfo> resInfo = v.getContext().getPackageManager().queryIntentActivities(intent, 0);
		ActivityInfo matchedActivityInfo = null;

		// Matching is by a substring of the activity class name, as in the Twitter and Tumblr
		// shares.
		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.name.contains("instagram")) {
				matchedActivityInfo = info.activityInfo;
				break;
			}
		}

		if (matchedActivityInfo != null) {
			ComponentName comp = new ComponentName(matchedActivityInfo.applicationInfo.packageName,
					matchedActivityInfo.name);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			v.getContext().startActivity(intent);
		} else {
			ToastCustomed.makeText(ActivityShareBase.this, "The Instagram app has not been installed",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Before the first save, the output file is scanned first, so the share can use the URI the
	 * media scanner returns. After a save, that URI is already in shareVideoUri.
	 */
	public void onShareYoutubeClick(View v) {
		if (this.shareVideoUri == null)
			return;
		if (!hasSave) {
			MediaScannerConnection.scanFile(ActivityShareBase.this, new String[] { getRealPathFromURI(shareVideoUri) },
					null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							Log.d("ActivityIAPBase", "onScanCompleted uri " + uri);
							// A scan that returns no URI keeps the current shareVideoUri, and the
							// share goes ahead anyway.
							if (uri != null)
								shareVideoUri = uri;
							// The scan callback may run off the main thread, so startActivity is
							// posted back to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									shareToYoutube();
								}
							});
						}
					});
		} else {
			shareToYoutube();
		}
	}

	public void shareToYoutube() {
		trackEvent("share", "share-youtube", null, 1);
		trackEvent("when", "when-share-youtube", "when-share-youtube-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

		Intent intent = null;
		intent = ShareCompat.IntentBuilder.from(this)
				.setText(" -- by " + this.getResources().getString(R.string.app_name))
				.setType("video/*").setStream(shareVideoUri).getIntent().setPackage("com.google.android.youtube");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastCustomed
					.makeText(ActivityShareBase.this,
							"The Youtube app has not been installed, or it does not support sharing videos...",
							Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void onShareGoogleplusClick(View v) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-google+", null, 1);
		trackEvent("when", "when-share-google+", "when-share-google+-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

		Intent intent = null;
		// The intent is limited to the Google+ package. When that package has no matching
		// activity, startActivity throws, and the catch shows a toast.
		intent = ShareCompat.IntentBuilder.from(this)
				.setText(" -- by the " + this.getResources().getString(R.string.app_name) + " app").setStream(shareVideoUri).getIntent()
				.setPackage("com.google.android.apps.plus");

		// The type is set after the builder has run, so the extension-based type replaces whatever
		// the builder set.
		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastCustomed.makeText(ActivityShareBase.this, "The Google Plus app has not been installed",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The message/rfc822 type and the chooser limit the choice to apps that handle email-style
	 * messages. The caption is sent as body text only, with no subject.
	 */
	public void onShareEmailClick(View v) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-email", null, 1);
		trackEvent("when", "when-share-email", "when-share-email-" + UtilsBellaLia.getDaysSinceInstall(this), 1);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		if (Global().isGalleZo()) {
			intent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, " -- by " + this.getResources().getString(R.string.app_name));
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);
		intent.setType("message/rfc822");

		try {
			startActivity(Intent.createChooser(intent, "Email my video"));
		} catch (ActivityNotFoundException e) {
			ToastCustomed.makeText(ActivityShareBase.this, "No email app has not been installed",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Offers every app that accepts the intent through the system chooser, with the same caption,
	 * stream and MIME rules as the direct shares.
	 */
	public void onShareMoreClick(View v) {
		if (this.shareVideoUri == null)
			return;
		trackEvent("share", "share-more", null, 1);
		trackEvent("when", "when-share-more", "when-share-more-" + UtilsBellaLia.getDaysSinceInstall(this), 1);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);

		if (Global().isGalleZo()) {
			intent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
			intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, " -- by " + this.getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + this.getResources().getString(R.string.app_name));
		}

		intent.putExtra(Intent.EXTRA_STREAM, this.shareVideoUri);

		if (getRealPathFromURI(shareVideoUri).endsWith(".mp4"))
			intent.setType("video/*");
		if (getRealPathFromURI(shareVideoUri).endsWith(".gif"))
			intent.setType("image/gif");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		startActivity(Intent.createChooser(intent, "Share it to"));
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 under DCIM/<app name>, or under its temp
	 * subfolder, with a timestamped name. It returns a file URI, or null when the file cannot be
	 * opened or written.
	 */
	public Uri saveImage(Bitmap finalBitmap, boolean isTempFolder) {
		File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				getResources().getString(R.string.app_name));
		if (isTempFolder)
			myDir = new File(myDir, TEMP_FOLDER);

		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		String fname = UtilsBellaLia.dateformat.format(new Date()) + ".jpg";
		File file = new File(myDir, fname);
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Uri.fromFile(file);
	}

	/**
	 * Decodes each non-null URI path into a bitmap, then stacks the results with combineImages. A
	 * missing file throws FileNotFoundException before combineImages runs, so the whole call
	 * returns null.
	 */
	public Bitmap combineImagesUris(ArrayList<Uri> listMap) {
		if (listMap == null || listMap.size() == 0)
			return null;
		Bitmap scaledBitmaps = null;
		try {
			ArrayList<Bitmap> combined = new ArrayList<Bitmap>();
			for (Uri u : listMap) {
				if (u == null)
					continue;
				combined.add(BitmapFactory.decodeStream(new FileInputStream(new File(u.getPath()))));
			}
			scaledBitmaps = combineImages(combined);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return scaledBitmaps;
	}

	/**
	 * Stacks the bitmaps in a single column, because COL stays 1, and sizes every cell by the
	 * first bitmap. Each source bitmap is recycled and the list is cleared, so the caller must not
	 * use them after this call.
	 */
	public Bitmap combineImages(ArrayList<Bitmap> listMap) {
		if (listMap == null || listMap.size() == 0)
			return null;

		Bitmap c = null;
		int ROW = 1;
		int COL = 1;
		Bitmap bmp0 = listMap.get(0);
		int width = 0, height = 0;

		width = bmp0.getWidth();
		height = bmp0.getHeight();

		// ROW grows until ROW * COL covers every image. With COL at 1, ROW equals the list size.
		while (ROW * COL < listMap.size())
			ROW++;

		// The app_url string is the text drawn under the images when drawUrl is true.
		String watermark = getResources().getString(R.string.app_url);

		Bitmap src = null;
		Bitmap dest = null;
		Canvas cs = null;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.BLUE);
		paint.setTextSize(textsize);
		float width_text = paint.measureText(watermark);

		int destWidth = width * COL;
		// Each row adds its height plus one gap, with one extra gap at the top. For example, three
		// 100x80 bitmaps with imageGap 3 give 80*3 + 3*4 = 252. With drawUrl, textsize 25 adds 50,
		// so the result is 100x302.
		int destHeight = height * ROW + imageGap * (ROW + 1);
		if (drawUrl) {
			destHeight += textsize * 2;
		}

		try {
			// When the 4-byte ARGB_8888 allocation runs out of memory, the code retries with
			// RGB_565 at 2 bytes per pixel. For 100x302 that drops the size from 120,800 to 60,400
			// bytes.
			dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			dest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);
		}

		cs = new Canvas(dest);
		// The value "white" gives a white background with black text; any other value gives black
		// with white text. This overrides the blue set on the paint earlier.
		if (currentColor.equals("white")) {
			cs.drawARGB(255, 255, 255, 255);
			paint.setColor(Color.BLACK);
		} else {
			cs.drawARGB(255, 0, 0, 0);
			paint.setColor(Color.WHITE);
		}

		for (int i = 0; i < listMap.size(); i++) {
			src = listMap.get(i);
			int xx = i % COL;
			int yy = i / COL;
			// Cell i sits at column i % COL and row i / COL. For example, with a height of 80 and
			// a gap of 3, the tops are 3, 86 and 169.
			float left = 0 + xx * (imageGap + width);
			float top = 0 + imageGap + yy * (imageGap + height);
			cs.drawBitmap(src, left, top, null);
			src.recycle();
		}
		listMap.clear();

		if (drawUrl) {
			// The text is centred horizontally, with its baseline one text size above the bottom
			// edge. For example, 302 - 25 = 277.
			cs.drawText(watermark, destWidth / 2 - width_text / 2, destHeight - textsize, paint);
		}
		c = dest;

		return c;
	}

	/**
	 * The background choice read by combineImages. Any value other than "white" gives a black
	 * background.
	 */
	String currentColor = "white";
}
