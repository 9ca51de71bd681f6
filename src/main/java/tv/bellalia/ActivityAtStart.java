/*
 * Start screen of the app. Before the layout is built, it checks the launching intent for a
 * notification payload that may forward the user to ActivityCommunity or ActivityCreateProject. It
 * then plays a looping intro video from a raw resource, and for users with at least one created
 * video who have no pro and are not on the CN build, it loads a native ad that replaces the video.
 * Three views (intro_video_container, ad_container_real, ad_hide) are switched between the video
 * state and the ad state by onHideFacebookNativeAd and the ad listener. pauseVideoIfPro is the
 * shared rule that decides whether the video plays or waits paused with its controls shown.
 */
package tv.bellalia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.facebook.ads.MediaView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAtStart extends ActivityIAPBase {

    final static String TAG = "ActivityAtStart";

    VideoView videoView = null;
    View intro_video_container = null;
    View ad_container_real = null;
    View ad_hide = null;

    MediaController controller = null;
    private NativeAd nativeAd;
    Uri video = null;

    /**
     * Reads the "firebase_data" extra as JSON. "vid" wins: it opens ActivityCommunity only when
     * the checked package is installed, and otherwise does nothing. Without "vid", both "nt" and
     * "nm" are required to open ActivityCreateProject, with "link", "p" and "v" copied only if
     * present. Any other payload goes to onGoToHome. Malformed JSON is printed and startup
     * continues. finish() does not end onCreate, so the rest of its setup still runs.
     */
    public void handleFirebaseNotification() {

        Intent intent = getIntent();
        String firebase_data = null;

        if (intent != null && intent.getExtras() != null) {
            firebase_data = intent.getExtras().getString("firebase_data");
            if (firebase_data != null) {
                try {
                    JSONObject firebase_data_JSON = new JSONObject(firebase_data);
                    if (firebase_data_JSON.has("vid")) {
                        if (UtilsBellaLia.isAppInstalled("com.google.android.youtube", this)) {
                            Intent activity_YouTube_start = new Intent(this, ActivityCommunity.class);
                            activity_YouTube_start.setPackage(this.getPackageName());
                            activity_YouTube_start.setClass(this, ActivityCommunity.class);
                            activity_YouTube_start.putExtra("notify", true);
                            activity_YouTube_start.putExtra("notifyvideoid", firebase_data_JSON.getString("vid"));
                            // addFlags(0) leaves the intent's flags unchanged.
                            activity_YouTube_start.addFlags(0);
                            startActivity(activity_YouTube_start);
                            finish();
                        }
                    } else if (firebase_data_JSON.has("nt") && firebase_data_JSON.has("nm")) {
                        Intent activity_CreateProject = new Intent(this, ActivityCreateProject.class);
                        activity_CreateProject.setPackage(this.getPackageName());
                        activity_CreateProject.setClass(this, ActivityCreateProject.class);
                        activity_CreateProject.putExtra("notify", true);
                        activity_CreateProject.putExtra("notify_title", firebase_data_JSON.getString("nt"));
                        activity_CreateProject.putExtra("notify_text", firebase_data_JSON.getString("nm"));
                        if (firebase_data_JSON.has("link")) {
                            activity_CreateProject.putExtra("notify_link", firebase_data_JSON.getString("link"));
                        }
                        if (firebase_data_JSON.has("p")) {
                            activity_CreateProject.putExtra("notify_package", firebase_data_JSON.getString("p"));
                        }
                        if (firebase_data_JSON.has("v")) {
                            activity_CreateProject.putExtra("notify_version", firebase_data_JSON.getString("v"));
                        }
                        activity_CreateProject.addFlags(0);
                        startActivity(activity_CreateProject);
                        finish();
                    } else {
                        // default handling == no notification
                        onGoToHome(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // This is needed for reactions on Firebase notifications
        handleFirebaseNotification();

        // The layout is inflated after notification handling, so it is set up even when that
        // handling has already started another activity.
        setContentView(R.layout.activity_at_start);

        trackEvent("start", "start-startup", null, 1l);

        try {
            // Logs a Base64 SHA digest of each signing certificate as the key hash. A missing
            // package or algorithm is silently ignored.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, getPackageName() + " KeyHash (for Facebook):" + android.util.Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        intro_video_container = findViewById(R.id.intro_video_container);
        ad_container_real = findViewById(R.id.ad_container_real);
        ad_hide = findViewById(R.id.ad_hide);
        // Initial state: the video is visible and both ad views are gone, until the ad decision
        // below.
        intro_video_container.setVisibility(View.VISIBLE);
        ad_container_real.setVisibility(View.GONE);
        ad_hide.setVisibility(View.GONE);

        videoView = (VideoView) findViewById(R.id.intro_video);
        // Passing false creates the controller without fast-forward and rewind buttons.
        controller = new MediaController(this, false);
        videoView.setMediaController(controller);
        controller.setMediaPlayer(videoView);
        controller.setAnchorView(videoView);
        videoView.requestFocus();

        // raw resource of the intro video
        video = Uri.parse("android.resource://" + this.getPackageName() + "/2131230721");

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                trackEvent("start", "start-end-start-video", null, 1l);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping keeps the intro repeating while it is playing. pauseVideoIfPro then
                // decides whether playback actually starts, each time the player is prepared.
                mp.setLooping(true);
                pauseVideoIfPro();
                trackEvent("start", "start-play-start-video", null, 1l);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int i, int i1) {
                Log.d(TAG, "OnErrorListener: " + i + ", " + i1);
                // Returning false reports the error as unhandled, so VideoView goes on with its
                // default error handling.
                return false;
            }
        });

        videoView.setVideoURI(video);

        // Example: a user with 0 created videos never sees the ad. A user with 3 videos, no pro
        // and not on the CN build gets showNativeFacebookAd.
        if (UtilsBellaLia.getNumberOfVideosCreated(this) < 1
            || Global().isStopmotionCN()
            || Global().hasPro
            ) {
            // Called with null because this is also the layout's click handler. Here it sets the
            // video state and rewinds before the video is prepared.
            onHideFacebookNativeAd(null);
        } else {
            showNativeFacebookAd();
        }

        // The CN build hides both the share container and the social link.
        if (Global().isStopmotionCN()) {
            findViewById(R.id.start_share_container).setVisibility(View.GONE);
            findViewById(R.id.start_goto_facebook).setVisibility(View.GONE);
        }

        if (Global().isBestBit()) {
            findViewById(R.id.start_goto_facebook).setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        if (videoView != null) {
            if (videoView.isPlaying()) {
                Log.i(TAG, "onPause stopPlayback");
            }
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        if (videoView != null) {
            if (videoView.isPlaying()) {
                // already playing, nothing to do
            } else {
                // BestBit builds are not auto-started on resume; they stay paused until the user
                // uses the controller.
                if (!Global().isBestBit()) {
                    videoView.start();
                }
            }
        }
    }

    /**
     * overridePendingTransition applies to the transition started just before it, so it has to
     * stay after onCreateProjectClick.
     */
    public void onGoToHome(View v) {
        this.onCreateProjectClick(v);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    /**
     * Restores the video state from either the ad's hide button, an ad error or an ad click,
     * rewinds to the start, and leaves play or pause to pauseVideoIfPro.
     */
    public void onHideFacebookNativeAd(View v) {
        intro_video_container.setVisibility(View.VISIBLE);
        ad_container_real.setVisibility(View.GONE);
        ad_hide.setVisibility(View.GONE);
        videoView.seekTo(0);
        pauseVideoIfPro();
    }

    /**
     * Pro or BestBit: pause only if the player allows it, and show the controller so playback can
     * be started by hand; if canPause is false nothing changes. Everyone else gets playback
     * started.
     */
    public void pauseVideoIfPro() {
        if (videoView != null) {
            if (Global().hasPro || Global().isBestBit()) {
                if (videoView.canPause()) {
                    videoView.pause();
                    controller.show();
                }
            } else {
                videoView.start();
            }
        }
    }

    private void showNativeFacebookAd() {

        // The video is paused and all three containers hidden while the ad loads, so nothing shows
        // until onAdLoaded or onError switches state.
        videoView.pause();

        // Devices registered here receive test ads instead of live ones.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_1");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_2");
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH_3");

        intro_video_container.setVisibility(View.GONE);
        ad_container_real.setVisibility(View.GONE);
        ad_hide.setVisibility(View.GONE);

        // The placement is chosen by build: Stopmotion and StopmotionCN share one, all others use
        // the other.
        if (Global().isStopmotion() || Global().isStopmotionCN()) {
            nativeAd = new NativeAd(this, "YOUR_FACEBOOK_PLACEMENT_ID_STOPMOTION");
        } else {
            // bellalia
            nativeAd = new NativeAd(this, "YOUR_FACEBOOK_PLACEMENT_ID_BELLALIA");
        }
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                Log.i(TAG, "showNativeFacebookAd error: " + error.getErrorMessage());
                // A failed load falls back to the intro video state.
                onHideFacebookNativeAd(null);
                trackEvent("Advertisement", "Start-Facebook-native", "onError", 1l);
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Callbacks from any ad object other than the one currently held in nativeAd are
                // ignored, for example a load that is later replaced.
                if (ad == nativeAd) {
                    Log.i(TAG, "showNativeFacebookAd ok");
                    String titleForUI = nativeAd.getAdTitle();
                    NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                    NativeAd.Image icon = nativeAd.getAdIcon();
                    nativeAd.getAdSubtitle();
                    String callToAction = nativeAd.getAdCallToAction();
                    nativeAd.getAdBody();
                    nativeAd.getAdSocialContext();

                    RelativeLayout ad_container = (RelativeLayout) findViewById(R.id.ad_container);
                    ImageView ad_cover_image = (ImageView) ad_container.findViewById(R.id.ad_cover_image);
                    ImageView ad_icon = (ImageView) ad_container.findViewById(R.id.ad_icon);
                    TextView ad_title = (TextView) ad_container.findViewById(R.id.ad_title);
                    TextView ad_call_to_action = (TextView) ad_container.findViewById(R.id.ad_call_to_action);

                    MediaView cover_media = (MediaView) ad_container_real.findViewById(R.id.ad_cover_media);
                    cover_media.setNativeAd(nativeAd);
                    cover_media.setAutoplay(true);

                    // nativeAd.getAdCallToAction() == CTA
                    try {
                        // Any failure loading the cover image is only printed; the rest of the ad
                        // is still shown.
                        Picasso.with(ActivityAtStart.this).load(coverImage.getUrl()).into(ad_cover_image);
                        // The cover image is dimmed to half opacity.
                        ad_cover_image.setAlpha(0.5f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The ad and its hide button become visible, while the intro video stays gone
                    // until onHideFacebookNativeAd.
                    ad_container_real.setVisibility(View.VISIBLE);
                    ad_hide.setVisibility(View.VISIBLE);
                    ad_title.setText(titleForUI);
                    ad_call_to_action.setText(callToAction);
                    NativeAd.downloadAndDisplayImage(icon, ad_icon);

                    View viewsToRegister = ad_container.findViewById(R.id.ad_views_to_register);
                    // Taps on this view are then handled by the ad SDK and reported through
                    // onAdClicked.
                    nativeAd.registerViewForInteraction(viewsToRegister);

                    // Create AdChoices
                    FrameLayout adChoicesContainer = (FrameLayout) findViewById(R.id.adchoice_container);
                    // The AdChoices view is added only when the layout provides a container for
                    // it.
                    if (adChoicesContainer != null) {
                        com.facebook.ads.AdChoicesView adChoices = new com.facebook.ads.AdChoicesView(ActivityAtStart.this, nativeAd);
                        adChoicesContainer.addView(adChoices);
                    }
                    trackEvent("Advertisement", "Start-Facebook-native", "onAdLoaded", 1l);
                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // After a click the screen returns to the intro video state.
                onHideFacebookNativeAd(null);
                trackEvent("Advertisement", "Start-Facebook-native", "onAdClicked", 1l);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                trackEvent("Advertisement", "Start-Facebook-native", "onLoggingImpression", 1l);
            }
        });
        // Loading is asynchronous; every outcome arrives through the listener set above.
        nativeAd.loadAd();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

}
