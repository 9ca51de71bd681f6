/*
 * Runs the shared account, purchase, reward-ad and library-grid behaviour for the GalleZo screens,
 * driven by the activity lifecycle. onCreate creates bp with this activity as its callback target,
 * onStart registers the Firebase auth listener and tries an anonymous sign-in, and onStop removes
 * the listener again. onActivityResult routes results by request code (90 Google sign-in, 332
 * crop, 360 paint, 991 reward video) and then offers every result to bp. Coin changes from the
 * first-login bonus, coin purchases and finished reward videos all go through
 * updateTotalCoinsText, which touches the screen only after the reward panel's views have been
 * looked up. The library list is shared between the activity and its inner adapter, with three
 * header entries with no filename at positions 0 to 2.
 */
package tv.bellalia.gallezo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.anjlab.android.iab.v3.c;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.fyber.ads.b_2;
import com.fyber.h.d;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.gson.JsonObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.ActivityPaint;
import tv.bellalia.Global;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.R;
import tv.bellalia.RootUtil;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;

/**
 * This is the shared base for the GalleZo screens: Firebase login, in-app purchases, reward ads,
 * coin display, the library grid and bottom navigation.
 */
public class ActivityGalleZoBase extends ActivityIAPBase implements c.a_2, com.fyber.h.c {
    public static final String TAG = "ActivityGalleZoBase";

    //library
    public RecyclerView mRecyclerView;
    /**
     * Must be assigned before reloadLibrary runs, because reloadLibrary calls notifyDataSetChanged
     * on it without a null check.
     */
    public ImageGridAdapter mAdapter;
    /**
     * Holds the three header entries at positions 0 to 2, followed by the entries read by
     * UtilsGalleZo.readLibrary. The adapter, the click handlers and highlightObjectInLibrary all
     * index into this same list.
     */
    public List<LibraryObject> library;
    /**
     * Counts selected library items. onItemClick adds 1 when an item becomes selected and
     * subtracts 1 when it is deselected, then calls onTotalSelectedChange.
     */
    public int totalSelected = 0;
    //download upload
    ProgressBar downloadUploadProgressbar = null;
    View downloadUploadContainer = null;
    ImageView downloadUploadIcon = null;

    /**
     * Set once in onCreate from c.a(this). purchaseIAP and restoreAllPurchases do nothing while it
     * is false.
     */
    boolean GooglePlayStoreIsAvailable = false;

    GoogleApiClient mGoogleApiClient = null;
    CallbackManager fabebookCallbackManager = null;

    /**
     * Records the product id of the last purchase attempt so that onBillingError can name it in
     * its analytics event. The value stays "xx" until purchaseIAP has run with this flag set.
     */
    public String lastIAP = "xx";

    c bp;

    /**
     * Keeps an ad intent that has arrived but has not been shown yet. showRewardAd launches it and
     * sets the field back to null, so each intent starts at most once.
     */
    Intent fyberAdIntent = null;

    /**
     * Stays null until showLoadRewardVideoAdContainer finds the panel. Most reward and coin
     * methods test this field before they touch coins_total_textview, loading_ad_textview or
     * loading_ad_progressbar, because all of these are looked up together with it.
     */
    View loadRewardVideoAdContainer = null;
    TextView coins_total_textview = null;

    TextView loading_ad_textview = null;
    View loading_ad_progressbar = null;
    View giftIcon = null;

    public ObjectAnimator downloadingFlashAnimator;
    /**
     * Each of these animators is kept so that a new run can first detach the old run's listeners
     * and cancel it. This stops two animations from writing the same TextView at once.
     */
    ValueAnimator coins_total_textview_animator = null;
    ValueAnimator loading_ad_textview_animator = null;

    //------IAP prices--------------
    private TextView iap_price_500_coins;
    private TextView iap_price_1000_coins;
    private TextView iap_price_5000_coins;
    private TextView iap_price_commercial_license;
    private TextView iap_price_double_coins;

    //-------- firebase --------
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Written by setupFirebaseAuth and by the auth listener, and cleared in checkFirebaseUser on a
     * non-network reload failure. A null value means no user; an email of null marks an anonymous
     * user.
     */
    public FirebaseUser firebaseUser;

    public void setupFirebaseAuth() {
        // The listener is created only while mAuth is null, so at most once per activity instance;
        // it is registered on each start, as onStop removes it.
        if(mAuth == null) {
            View user_logout_button = findViewById(R.id.user_logout_button);
            if(user_logout_button != null) {
                user_logout_button.setVisibility(View.GONE);
            }
            showHideUserLoading(false);

            firebaseUser = null;
            mAuth = FirebaseAuth.getInstance();
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    // The current user is read fresh on each auth event, and three cases follow:
                    // anonymous (no email), signed in with an email, or signed out.
                    firebaseUser = firebaseAuth.getCurrentUser();
                    if (firebaseUser != null && firebaseUser.getEmail() == null) {
                        Log.d(TAG, "Firebase onAuthStateChanged:signed_in anonymously:" + firebaseUser.getUid() + "  " + firebaseUser.getEmail() );
                        hideUserProfile();
                    }else if (firebaseUser != null && firebaseUser.getEmail() != null) {
                        Log.d(TAG, "Firebase onAuthStateChanged:signed_in:" + firebaseUser.getUid() + "  " + firebaseUser.getEmail() + "  " + firebaseUser.getPhotoUrl() + "  " + firebaseUser.getDisplayName());
                        showUserProfile();

                        String lastUid = GlobalGalleZo.getRememberedLastUid(ActivityGalleZoBase.this);
                        // The login is posted to the server only when this uid differs from the
                        // last one remembered. saveLoginToServer remembers the uid only after the
                        // server accepts it, so a failed post is tried again on the next auth
                        // event.
                        if(lastUid == null || !lastUid.equals(firebaseUser.getUid())) {
                            saveLoginToServer();
                        }
                    } else {
                        Log.d(TAG, "Firebase onAuthStateChanged:signed_out");
                        hideUserProfile();
                    }
                }
            };
        }
        mAuth.addAuthStateListener(mAuthListener);
    }

    public void checkFirebaseUser() {
        if(firebaseUser != null) {
            firebaseUser.reload()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Firebase user reload error: ", task.getException());
                            Toast.makeText(ActivityGalleZoBase.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            // Only a FirebaseException that is no network error clears the local
                            // user and signs out. Other reload failures just show the message.
                            if (task.getException() instanceof FirebaseException && !(task.getException() instanceof FirebaseNetworkException)) {
                                firebaseUser = null;
                                mAuth.signOut();
                                hideUserProfile();
                            }
                        }
                    }
                });
        }
    }

    /**
     * Posts the current user's uid, display name, provider id, photo URL and email as body
     * parameters. firebaseUser must be non-null when this is called. Concatenating the photo Uri
     * with "" turns it into a string, and a null Uri becomes the text "null".
     */
    public void saveLoginToServer() {
        Ion.with(ActivityGalleZoBase.this)
                .load(UtilsBellaLia.serverUrl(this, "https://10.1.1.8:7979/api/user/login"))
                .setBodyParameter("uid",firebaseUser.getUid())
                .setBodyParameter("displayName",firebaseUser.getDisplayName())
                .setBodyParameter("providerId",firebaseUser.getProviderId())
                .setBodyParameter("photoUrl",firebaseUser.getPhotoUrl()+"")
                .setBodyParameter("email",firebaseUser.getEmail())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A transport error arrives in e. A response that came back but is
                        // rejected by GlobalGalleZo.checkServerResult is logged as a failure in
                        // the same way, and the uid is left unremembered.
                        if(e == null) {
                            if (GlobalGalleZo.checkServerResult(result)) {
                                Log.i(TAG, "+++++ saveLoginToServer OK" );
                                GlobalGalleZo.rememberLastUid(ActivityGalleZoBase.this,firebaseUser.getUid());
                            } else {
                                Log.i(TAG, "----- saveLoginToServer FAILED" );
                            }
                        } else{
                            e.printStackTrace();
                            Log.i(TAG, "----- saveLoginToServer FAILED" );
                        }
                    }
                });


    }

    public void showHideUserLoading(boolean show) {
        View user_loading_progressbar = findViewById(R.id.user_loading_progressbar);
        if(user_loading_progressbar != null) {
            if(show) {
                user_loading_progressbar.setVisibility(View.VISIBLE);
            } else {
                user_loading_progressbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads firebaseUser without a null check, so it is only called from the auth listener's
     * branch for a signed-in user with an email. The photo is loaded into the round icon only when
     * the user has a photo URL.
     */
    public void showUserProfile() {
        TextView user_login_bonus_textview = findViewById(R.id.user_login_bonus_textview);
        if(user_login_bonus_textview != null) {
            user_login_bonus_textview.setVisibility(View.GONE);
        }
        CircleImageView user_icon = findViewById(R.id.user_icon);
        if(user_icon != null) {
            if(firebaseUser.getPhotoUrl() != null) {
                user_icon.setDisableCircularTransformation(false);
                Picasso.with(ActivityGalleZoBase.this)
                        .load(firebaseUser.getPhotoUrl())
                        .noFade()
                        .fit()
                        .into(user_icon);
            }
        }
        View user_logout_button = findViewById(R.id.user_logout_button);
        if(user_logout_button != null) {
            user_logout_button.setVisibility(View.GONE);
        }

        View login_google_button = findViewById(R.id.login_google_button);
        View login_facebook_button = findViewById(R.id.login_facebook_button);
        TextView user_displayname_textview = (TextView) findViewById(R.id.user_displayname_textview);
        if (user_displayname_textview != null) {
            user_displayname_textview.setVisibility(View.VISIBLE);
        }

        // Only provider entries whose id contains "google" or "facebook" (case-insensitive) change
        // the screen. They set the display name, or a fallback label when the name is null, and
        // hide both login buttons. When several providers match, the last one wins the label.
        for (UserInfo profile : firebaseUser.getProviderData()) {
            String providerId = profile.getProviderId();
            Log.d(TAG, "Firebase login providers: " + providerId);
            if(providerId.toLowerCase().contains("google")) {
                if(user_displayname_textview != null) {
                    if(firebaseUser.getDisplayName() != null) {
                        user_displayname_textview.setText(firebaseUser.getDisplayName());
                    } else {
                        user_displayname_textview.setText("Google user");
                    }
                }
            } else if(providerId.toLowerCase().contains("facebook")) {
                if(user_displayname_textview != null) {
                    if(firebaseUser.getDisplayName() != null) {
                        user_displayname_textview.setText(firebaseUser.getDisplayName());
                    } else {
                        user_displayname_textview.setText("Facebook user");
                    }
                }
            }

            if(providerId.toLowerCase().contains("google") || providerId.toLowerCase().contains("facebook")) {
                if(login_google_button != null) {
                    login_google_button.setVisibility(View.GONE);
                }
                if(login_facebook_button != null) {
                    login_facebook_button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Restores the signed-out look with the default icon, visible login buttons and a hidden name.
     * The login-bonus hint is shown only while no first login has been remembered.
     */
    public void hideUserProfile() {
        TextView user_login_bonus_textview = findViewById(R.id.user_login_bonus_textview);
        boolean logined = GlobalGalleZo.getRememberedFirstLogin(ActivityGalleZoBase.this);
        if(user_login_bonus_textview != null) {
            if(logined) {
                user_login_bonus_textview.setVisibility(View.GONE);
            } else {
                user_login_bonus_textview.setVisibility(View.VISIBLE);
            }
        }
        CircleImageView user_icon = findViewById(R.id.user_icon);
        if(user_icon != null) {
            user_icon.setDisableCircularTransformation(true);
            user_icon.setImageResource(R.drawable.user);
        }
        View user_logout_button = findViewById(R.id.user_logout_button);
        if(user_logout_button != null) {
            user_logout_button.setVisibility(View.GONE);
        }

        View login_google_button = findViewById(R.id.login_google_button);
        View login_facebook_button = findViewById(R.id.login_facebook_button);
        if(login_google_button != null) {
            login_google_button.setVisibility(View.VISIBLE);
        }
        if(login_facebook_button != null) {
            login_facebook_button.setVisibility(View.VISIBLE);
        }

        TextView user_displayname_textview = (TextView) findViewById(R.id.user_displayname_textview);
        if (user_displayname_textview != null) {
            user_displayname_textview.setVisibility(View.GONE);
        }
    }

    /**
     * Grants the 50-coin login bonus once per install. After the first successful Google or
     * Facebook login, rememberFirstLogin makes every later call a no-op. Java evaluates getCoins
     * before addCoins, so the animation starts from the balance before the bonus.
     */
    public void addCoinsAfterLogin() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivityGalleZoBase.this);
        boolean logined = GlobalGalleZo.getRememberedFirstLogin(ActivityGalleZoBase.this);
        if (!logined) {
            updateTotalCoinsText((int) UtilsGalleZo.getCoins(ActivityGalleZoBase.this), (int) UtilsGalleZo.addCoins(ActivityGalleZoBase.this, 50));
            GlobalGalleZo.rememberFirstLogin(ActivityGalleZoBase.this);
        }
    }

    /**
     * Signs out of Firebase and also out of the Facebook SDK. The Facebook call is wrapped in
     * try/catch so a failure there cannot stop the Firebase sign-out that has already run. Nothing
     * happens when there is no user.
     */
    public void firebaseLogout(View b) {
        if(firebaseUser == null) {
        } else {
            mAuth.signOut();
            try {
                LoginManager.getInstance().logOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener gets the task for whichever call ran, either linkWithCredential or
     * signInWithCredential. If linkWithCredential throws synchronously, the exception is only
     * printed and the listener is never called.
     */
    public void firebaseUseCredential(AuthCredential credential, OnCompleteListener listener) {
        if(firebaseUser != null && firebaseUser.getEmail() == null  ) {
            //if already login anonymously, need to target the user
            try {
                firebaseUser.linkWithCredential(credential)
                    .addOnCompleteListener(ActivityGalleZoBase.this, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(firebaseUser != null && firebaseUser.getEmail() != null ) {
            //already logged in, update exist user
            try {
                firebaseUser.linkWithCredential(credential)
                        .addOnCompleteListener(ActivityGalleZoBase.this, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //login new user
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(ActivityGalleZoBase.this, listener);
        }
    }

    /**
     * Tries an anonymous sign-in only when there is no user, mAuth exists and no earlier anonymous
     * sign-in has succeeded. The flag is remembered only on success, so a failed attempt is tried
     * again on the next onStart.
     */
    public void firebaseLoginAnonymously() {
        if(firebaseUser == null && mAuth != null) {
            boolean loginindAnonymously = GlobalGalleZo.getRememberedLoginAnonymously(ActivityGalleZoBase.this);
            if(!loginindAnonymously) {
                mAuth.signInAnonymously()
                        .addOnCompleteListener(ActivityGalleZoBase.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
                                if (!task.isSuccessful()) {
                                    Log.d(TAG, "signInAnonymously", task.getException());
                                } else {
                                    GlobalGalleZo.rememberLoginAnonymously(ActivityGalleZoBase.this);
                                }
                            }
                        });
            }
        }
    }

    /**
     * The GoogleApiClient is built once and reused on later taps. Request code 90 must match the
     * check in onActivityResult, which passes the returned account to firebaseAuthWithGoogle.
     */
    public void firebaseLoginGoogle(View b) {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.gallezo_google_login_client_id))
                .requestEmail()
                .build();
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Toast.makeText(ActivityGalleZoBase.this, "Failed to connect to Google...", Toast.LENGTH_SHORT).show();
                            showHideUserLoading(false);
                        }
                    } /* OnConnectionFailedListener */)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // The spinner shown here is hidden again by the connection-failure callback or by
        // firebaseAuthWithGoogle's completion listener.
        showHideUserLoading(true);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, 90);
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "Firebase AuthWithGoogle:" + acct.getId() + " || email:" + acct.getEmail());

        // Firebase takes the account's ID token here. The ID token is available because
        // requestIdToken was set in firebaseLoginGoogle.
        final AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseUseCredential(credential,new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "Firebase Google signInWithCredential:onComplete:" + task.isSuccessful());
                        showHideUserLoading(false);

                        // A failed link or sign-in goes to the collision handler with the same
                        // credential. A success grants the one-time login coins.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Firebase Google signInWithCredential", task.getException());
                            handleFirebaseAuthUserCollisionException(task,credential);
                        } else {
                            addCoinsAfterLogin();
                        }
                    }
                });
    }

    /**
     * Creates a new CallbackManager on each tap and registers it with LoginManager.
     * onActivityResult forwards every result to this manager so the Facebook SDK can deliver
     * onSuccess, onCancel or onError.
     */
    public void firebaseLoginFacebook(View b) {
        fabebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(fabebookCallbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                Log.d(TAG, "Firebase facebook:onSuccess:" + loginResult);
                handleFacebookAccessToken(loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                Log.d(TAG, "Firebase facebook:onCancel");
                showHideUserLoading(false);
            }
            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "Firebase facebook:onError", exception);
                showHideUserLoading(false);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(ActivityGalleZoBase.this, Arrays.asList("email", "public_profile"));
        showHideUserLoading(true);
    }
    /**
     * Wraps the Facebook access token in a Firebase credential and follows the same path as
     * Google. Both the failure handling and the login bonus are the same.
     */
    private void handleFacebookAccessToken(final AccessToken token) {
        Log.d(TAG, "Firebase handleFacebookAccessToken:" + token);
        final AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseUseCredential(credential,new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "Firebase facebook signInWithCredential:onComplete:" + task.isSuccessful());
                        showHideUserLoading(false);

                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Firebase facebook signInWithCredential", task.getException());
                            handleFirebaseAuthUserCollisionException(task,credential);
                        } else {
                            addCoinsAfterLogin();
                        }
                    }
                });
    }

    /**
     * Tells collisions apart by the exception's text. If the credential belongs to a different
     * account, it signs in with that credential directly, and the auth listener then shows the new
     * user. If the email is taken, only the message is shown.
     */
    public void handleFirebaseAuthUserCollisionException(Task<AuthResult> task,AuthCredential credential) {
        if (task.getException() instanceof FirebaseAuthUserCollisionException &&
                task.getException().toString().contains("already associated with a different user account")) {
            mAuth.signInWithCredential(credential);
        }

        if (task.getException() instanceof FirebaseAuthUserCollisionException &&
                task.getException().toString().contains("The email address is already in use by another account")) {
            Toast.makeText(this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    //----- firebase end --------


    @Override
    public void onStart() {
        // setupFirebaseAuth must run first because firebaseLoginAnonymously skips when mAuth is
        // null. On the first start, setup also sets firebaseUser to null, so the anonymous attempt
        // then depends only on the remembered flag.
        super.onStart();
        setupFirebaseAuth();
        firebaseLoginAnonymously();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener that onStart added, so it is never registered more than once across
        // restarts.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        // Releases the auto-managed Google client only while it is connected.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        if (bp != null)
            bp.c();

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the availability flag before bp is built. Both are set here and used by every
        // purchase path.
        GooglePlayStoreIsAvailable = c.a(this);
        // Passes this activity as the last argument; it implements c.a_2, and this class overrides
        // onBillingInitialized, onProductPurchased, onBillingError and onPurchaseHistoryRestored.
        bp = new c(this, Global().getPublicKey(), this);
    }

    //--------------------

    public void showIAPDetails() {
        Log.i(TAG, "showIAPDetails");

        // All five labels are looked up together, so a null 1000-coin label is used to mean none
        // have been looked up yet. Labels missing from the current layout stay null and are
        // skipped.
        if(iap_price_1000_coins == null) {
            iap_price_500_coins = (TextView) findViewById(R.id.iap_price_500_coins);
            iap_price_1000_coins = (TextView) findViewById(R.id.iap_price_1000_coins);
            iap_price_5000_coins = (TextView) findViewById(R.id.iap_price_5000_coins);
            iap_price_double_coins = (TextView) findViewById(R.id.iap_price_double_coins);
            iap_price_commercial_license = (TextView) findViewById(R.id.iap_price_commercial_license);
        }
        SkuDetails sku = bp.d("com.gallezo.500coins");
        if(sku != null) {
            Log.i(TAG, "IAP - " + sku.a);
            Log.i(TAG, "-- Price:" + sku.h);
            if(iap_price_500_coins != null) {
                iap_price_500_coins.setText(sku.h);
            }
        } else {
            Log.i(TAG, "NO IAP - com.gallezo.500coins");
        }
        sku = bp.d("com.gallezo.1000coins");
        if(sku != null) {
            Log.i(TAG, "IAP - " + sku.a);
            Log.i(TAG, "-- Price:" + sku.h);
            if(iap_price_1000_coins != null) {
                iap_price_1000_coins.setText(sku.h);
            }
        } else {
            Log.i(TAG, "NO IAP - com.gallezo.1000coins");
        }
        sku = bp.d("com.gallezo.5000coins");
        if(sku != null) {
            Log.i(TAG, "IAP - " + sku.a);
            Log.i(TAG, "-- Price:" + sku.h);
            if(iap_price_5000_coins != null) {
                iap_price_5000_coins.setText(sku.h);
            }
        } else {
            Log.i(TAG, "NO IAP - com.gallezo.5000coins");
        }
        sku = bp.d("com.gallezo.doublecoins");
        if(sku != null) {
            Log.i(TAG, "IAP - " + sku.a);
            Log.i(TAG, "-- Price:" + sku.h);
            if(iap_price_double_coins != null) {
                iap_price_double_coins.setText(sku.h);
                // For a one-time product that has already been bought, a check mark replaces the
                // price text.
                if (GlobalGalleZo.getRememberedDoubleCoins(ActivityGalleZoBase.this)) {
                    iap_price_double_coins.setText("✔");
                }
            }
        } else {
            Log.i(TAG, "NO IAP - com.gallezo.doublecoins");
        }
        sku = bp.d("com.gallezo.commercial_license");
        if(sku != null) {
            Log.i(TAG, "IAP - " + sku.a);
            Log.i(TAG, "-- Price:" + sku.h);
            if(iap_price_commercial_license != null) {
                iap_price_commercial_license.setText(sku.h);
                if(GlobalGalleZo.getRememberedCommercialLicense(ActivityGalleZoBase.this)) {
                    iap_price_commercial_license.setText("✔");
                }
            }
        } else {
            Log.i(TAG, "NO IAP - com.gallezo.commercial_license");
        }
    }

    /**
     * Asks bp to restore purchases when the store flag is set. The outcome arrives in
     * onPurchaseHistoryRestored.
     */
    public void restoreAllPurchases() {
        Log.i(TAG, "restoreAllPurchases");

        if (GooglePlayStoreIsAvailable) {
            bp.e();
        }
    }


    /**
     * Sends the purchase report from an AsyncTask so the network call stays off the main thread.
     * The report is one GET request whose query carries the device id, price, root check, app
     * version (or a fixed label when the package info is missing), the product id and the
     * transaction details. Errors are only printed.
     */
    public void notifyNewPurchaseToServer(final String productID, final TransactionDetails details) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                HttpClient client = new DefaultHttpClient();
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                List<NameValuePair> qparams = new LinkedList<NameValuePair>();
                if (pInfo != null)
                    qparams.add(new BasicNameValuePair("purchase", Global().deviceId + "|price:" + Global().proPrice + "[Rooted-" + RootUtil.isDeviceRooted() + "][" + pInfo.versionName + "] " + productID + " ||||| " + details.toString()));
                else
                    qparams.add(new BasicNameValuePair("purchase", Global().deviceId + "|price:" + Global().proPrice + "[Rooted-" + RootUtil.isDeviceRooted() + "][known-version] " + productID + " ||||| " + details.toString()));
                qparams.add(new BasicNameValuePair("app_name", "GalleZo"));

                String query = URLEncodedUtils.format(qparams, "utf-8");

                String url = "https://api.service.example/notify/purchase" + "?" + query;

                HttpGet get = new HttpGet(url);
                get.setHeader("timestop", "true");
                if (Global().isBestBit())
                    get.setHeader("bestbit", "true");

                try {
                    client.execute(get);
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
        }.execute();
    }

    /**
     * Starts a purchase through bp only when the store flag is set, and records the product id in
     * lastIAP for error reporting.
     */
    public void purchaseIAP(String productId) {
        Log.i(TAG, "purchase IAP: " + productId);
        if (GooglePlayStoreIsAvailable) {
            Log.i(TAG, "purchase IAP DOOOO: " + productId);
            bp.a(this, productId);
            lastIAP = productId;
        }
    }

    //-------------------
    @Override
    public void onBillingInitialized() {
        Log.i(TAG, "onBillingInitialized");
        showIAPDetails();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.i(TAG, "onProductPurchased: " + productId);

        // When bp.a(details) returns false, the method returns before any analytics, server report
        // or coin credit.
        if (bp.a(details)) {
            Log.i(TAG, "onProductPurchased: ++++ " + productId);
        } else {
            Log.i(TAG, "onProductPurchased: ---- " + productId);
            return;
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("IAP")
                .setAction("success-" + productId)
                .build()
        );

        //EnhancedEcommerce Purchase event
        Product enhancedEcommerceProduct = new Product()
                .setName(productId)
                .setQuantity(1);
        // Sends the purchase as an ecommerce screen hit with quantity 1, using details.b as the
        // transaction id.
        ProductAction enhancedEcommerceProductAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(details.b);
        HitBuilders.ScreenViewBuilder enhancedEcommerceHitBuilder = new HitBuilders.ScreenViewBuilder()
                .addProduct(enhancedEcommerceProduct)
                .setProductAction(enhancedEcommerceProductAction);
        mTracker.setScreenName("Transaction");
        mTracker.send(enhancedEcommerceHitBuilder.build());


        //send purchases to server
        notifyNewPurchaseToServer(productId, details);

        // Coin packs are credited only when bp.c(productId) returns true. The switch maps each id
        // to its amount; for example, com.gallezo.1000coins gives w = 1000, and the total animates
        // from the old balance to the value addCoins returns.
        if (productId.equals("com.gallezo.500coins") || productId.equals("com.gallezo.1000coins") || productId.equals("com.gallezo.5000coins")) {
            if (bp.c(productId)) {
                int w = 0;
                switch (productId) {
                    case "com.gallezo.500coins":
                        w = 500;
                        break;
                    case "com.gallezo.1000coins":
                        w = 1000;
                        break;
                    case "com.gallezo.5000coins":
                        w = 5000;
                        break;
                }

                updateTotalCoinsText((int) UtilsGalleZo.getCoins(this), (int) UtilsGalleZo.addCoins(this, w));
                GlobalGalleZo.rememberAddPurchasedCoins(this, w);
            }
        }
        // The double-coins and commercial-license flags are stored straight away, without the bp.c
        // check that gates the coin packs.
        if (productId.equals("com.gallezo.doublecoins")) {
            GlobalGalleZo.rememberDoubleCoins(this, true);
        }
        if (productId.equals("com.gallezo.commercial_license")) {
            GlobalGalleZo.rememberCommercialLicense(this, true);
        }
    }


    /**
     * Logs the error code and sends an analytics event named after lastIAP, which is the product
     * id of the most recent purchaseIAP call.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Log.i(TAG, "onBillingError: " + errorCode);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("IAP")
                .setAction("error-" + lastIAP)
                .build()
        );
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.i(TAG, "onPurchaseHistoryRestored");

        if (bp.a("com.gallezo.commercial_license")) {
            GlobalGalleZo.rememberCommercialLicense(this, true);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("IAP")
                    .setAction("restore-" + "com.gallezo.commercial_license")
                    .build()
            );
        }
        if (bp.a("com.gallezo.doublecoins")) {
            GlobalGalleZo.rememberDoubleCoins(this, true);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("IAP")
                    .setAction("restore-" + "com.gallezo.doublecoins")
                    .build()
            );
        }
    }
    //-------------------------------

    //------- FYBER --------

    private ObjectAnimator loadRewardAdAnimator = null;

    @Override
    public void onRequestError(d requestError) {
        Log.d(TAG, "Fyber - Something went wrong with the request: " + requestError.a());
        hideLoadingAdAndShowMessage("Gift loading failed");
    }
    @Override
    public void onAdAvailable(Intent intent) {
        Log.d(TAG, "Fyber - Ad is available");
        this.fyberAdIntent = intent;
        showRewardAd();
        UtilsGalleZo.setLastGiftTime(ActivityGalleZoBase.this, new Date().getTime());
        hideLoadingAdAndShowMessage("");
    }
    @Override
    public void onAdNotAvailable(b_2 adFormat) {
        Log.d(TAG, "Fyber - No ad available");
        hideLoadingAdAndShowMessage("No gift available to you at the moment. \nTry again later ^_^");
    }

    public void loadVideoRewardAd(View view) {
        loadVideoRewardAd();
    }
    /**
     * Requests an ad only when at least 100000 ms (100 s) have passed since the last gift time.
     * Otherwise it shows a countdown for the rest; for example, 40000 ms after the last gift, it
     * counts down 60000 ms.
     */
    public void loadVideoRewardAd() {
        long pass = checkGiftInterval();
        if(pass >= 1000*100) {
            if(loadRewardVideoAdContainer != null) {
                // loading_ad_progressbar and loading_ad_textview are looked up in the same step as
                // the container, so the container's null check covers them too.
                loading_ad_progressbar.setVisibility(View.VISIBLE);
                loading_ad_textview.setVisibility(View.GONE);
            }
            animateGiftIcon();
            com.fyber.h.f.a((com.fyber.h.c) this).a((Context) ActivityGalleZoBase.this);
        } else {
            if(loadRewardVideoAdContainer != null) {
                loading_ad_progressbar.setVisibility(View.INVISIBLE);
                loading_ad_textview.setVisibility(View.VISIBLE);
                countDownAdTextView(1000*100 - pass);
            }
        }
    }
    /**
     * Launches the stored ad only while the panel is visible, or when the panel has never been
     * looked up. The result comes back under request code 991 and is handled in handleFyberResult.
     */
    public void showRewardAd() {
        if(fyberAdIntent != null && (loadRewardVideoAdContainer == null || loadRewardVideoAdContainer.getVisibility() == View.VISIBLE)) {
            startActivityForResult(fyberAdIntent, 991);
            fyberAdIntent = null;
            UtilsGalleZo.setLastGiftTime(ActivityGalleZoBase.this, new Date().getTime());
        }
    }

    /**
     * Opening the panel also reloads the Firebase user. It looks up the panel's views, shows the
     * current balance without animation (from equals to), and shows any ad that arrived while the
     * panel was closed.
     */
    public void showLoadRewardVideoAdContainer(View view) {
        checkFirebaseUser();
        loadRewardVideoAdContainer = findViewById(R.id.loadRewardVideoAdContainer);
        if (loadRewardVideoAdContainer != null) {
            loadRewardVideoAdContainer.setVisibility(View.VISIBLE);
            giftIcon = loadRewardVideoAdContainer.findViewById(R.id.loading_reward_ad_icon);
            resetGifIcon();

            coins_total_textview = (TextView) loadRewardVideoAdContainer.findViewById(R.id.coins_total_textview);
            int coins = (int) UtilsGalleZo.getCoins(ActivityGalleZoBase.this);
            updateTotalCoinsText(coins,coins);

            loading_ad_progressbar = loadRewardVideoAdContainer.findViewById(R.id.loading_ad_progressbar);
            loading_ad_textview = (TextView) loadRewardVideoAdContainer.findViewById(R.id.loading_ad_textview);
            loading_ad_progressbar.setVisibility(View.INVISIBLE);
            loading_ad_textview.setVisibility(View.GONE);


            if(fyberAdIntent != null) {
                showRewardAd();
            } else if(firebaseUser != null && firebaseUser.getEmail() != null) {
            }

        }
    }

    /**
     * Returns true only when it actually hid the panel. onBackPressed uses this so that the first
     * back press closes the panel instead of leaving the screen.
     */
    public boolean hideLoadRewardVideoAdContainer() {
        if (loadRewardVideoAdContainer != null && loadRewardVideoAdContainer.getVisibility() == View.VISIBLE) {
            loadRewardVideoAdContainer.setVisibility(View.GONE);
            resetGifIcon();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Pulses the gift icon between its normal size and 1.5 times that size, every 250 ms, until
     * resetGifIcon cancels it. Calling resetGifIcon first stops any earlier pulse before a new one
     * starts.
     */
    public void animateGiftIcon() {
        if(loadRewardVideoAdContainer != null) {
            resetGifIcon();
            PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.5F);
            PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.5F);
            loadRewardAdAnimator = ObjectAnimator.ofPropertyValuesHolder(giftIcon, xHolder, yHolder);
            loadRewardAdAnimator.setRepeatCount(ValueAnimator.INFINITE);
            loadRewardAdAnimator.setRepeatMode(ValueAnimator.REVERSE);
            loadRewardAdAnimator.setDuration(250);
            loadRewardAdAnimator.start();
        }
    }
    /**
     * giftIcon is looked up together with the container, so the container check is enough to guard
     * it.
     */
    public void resetGifIcon() {
        if(loadRewardVideoAdContainer != null) {
            if (loadRewardAdAnimator != null) {
                loadRewardAdAnimator.cancel();
            }
            giftIcon.setScaleX(1);
            giftIcon.setScaleY(1);
        }
    }
    /**
     * Returns the milliseconds since the remembered gift time. This becomes the pass value that
     * loadVideoRewardAd compares with 100000.
     */
    public long checkGiftInterval() {
        return (new Date().getTime() - UtilsGalleZo.getLastGiftTime(ActivityGalleZoBase.this));
    }

    /**
     * Animates the coin label linearly from from to to over 3000 ms. When from equals to, it sets
     * the text directly. Nothing happens until the reward panel has been opened.
     */
    public void updateTotalCoinsText(int from, int to) {
        if(loadRewardVideoAdContainer != null) {
            if (from != to) {
                // The old animator's update listeners are removed before it is cancelled, so it
                // cannot write a stale number over the new run.
                if (coins_total_textview_animator != null) {
                    coins_total_textview_animator.removeAllListeners();
                    coins_total_textview_animator.removeAllUpdateListeners();
                    coins_total_textview_animator.cancel();
                }
                coins_total_textview_animator = ValueAnimator.ofInt(from, to);
                coins_total_textview_animator.setInterpolator(new LinearInterpolator());
                coins_total_textview_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        coins_total_textview.setText("" + animation.getAnimatedValue());
                    }
                });
                coins_total_textview_animator.setDuration(3000);
                coins_total_textview_animator.start();
            } else {
                coins_total_textview.setText("" + from);
            }
        }
    }


    /**
     * Cancels the gift pulse and shows msg in place of the spinner. An empty string clears the
     * text.
     */
    public void hideLoadingAdAndShowMessage(String msg) {
        resetGifIcon();
        if(loadRewardVideoAdContainer != null) {
            loading_ad_progressbar.setVisibility(View.INVISIBLE);
            loading_ad_textview.setVisibility(View.VISIBLE);
            loading_ad_textview.setText(msg);
        }
    }

    /**
     * Counts whole seconds down to 0 over millisInFuture ms. For 60000 ms, the cast to int happens
     * before the division, giving a start value of 60 + 1 = 61, which first shows as "01:01 till
     * next gift".
     */
    public void countDownAdTextView(long millisInFuture) {
        if(loadRewardVideoAdContainer != null) {
            loading_ad_progressbar.setVisibility(View.INVISIBLE);
            loading_ad_textview.setVisibility(View.VISIBLE);
            resetGifIcon();

            // Listeners are removed before cancel(), because cancel() also fires onAnimationEnd,
            // which would otherwise trigger an early loadVideoRewardAd.
            if(loading_ad_textview_animator != null) {
                loading_ad_textview_animator.removeAllListeners();
                loading_ad_textview_animator.removeAllUpdateListeners();
                loading_ad_textview_animator.cancel();
            }
            loading_ad_textview_animator = ValueAnimator.ofInt((int)millisInFuture/1000+1, 0);
            loading_ad_textview_animator.setInterpolator(new LinearInterpolator());
            loading_ad_textview_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int v = (int) animation.getAnimatedValue();
                    loading_ad_textview.setText(String.format("%02d:%02d till next gift",v/60, v%60));
                }
            });
            loading_ad_textview_animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the countdown ends with the panel still open, the ad request is
                    // retried. By then the 100-second gap has passed, so loadVideoRewardAd goes on
                    // to request an ad.
                    if (loadRewardVideoAdContainer.getVisibility() == View.VISIBLE) {
                        loadVideoRewardAd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            loading_ad_textview_animator.setDuration(millisInFuture);
            loading_ad_textview_animator.start();

        }
    }

    @Override
    public void onBackPressed() {
        if(!hideLoadRewardVideoAdContainer()) {
            super.onBackPressed();
        }
    }

    /**
     * Matches the view's tag by prefix. "1000" and "5000" are tested before "500" because
     * "5000".startsWith("500") is also true. A tag with none of these prefixes does nothing.
     */
    public void buyCoinsClick(View view) {
        String buy = (String) view.getTag();
        if(buy.startsWith("1000")) {
            purchaseIAP("com.gallezo.1000coins");
        } else if(buy.startsWith("5000")) {
            purchaseIAP("com.gallezo.5000coins");
        } else if(buy.startsWith("500")) {
            purchaseIAP("com.gallezo.500coins");
        }
    }

    /**
     * The remembered flag blocks buying a one-time product twice. The same pattern is used for the
     * commercial license below.
     */
    public void buyDoubleCoinsClick(View view) {
        if (GlobalGalleZo.getRememberedDoubleCoins(ActivityGalleZoBase.this)) {
            Toast.makeText(ActivityGalleZoBase.this, "Already purchased it ^_^", Toast.LENGTH_LONG).show();
        } else {
            purchaseIAP("com.gallezo.doublecoins");
        }
    }

    public void buyCommercialLicenseClick(View view) {
        if (GlobalGalleZo.getRememberedCommercialLicense(ActivityGalleZoBase.this)) {
            Toast.makeText(ActivityGalleZoBase.this, "Already purchased it ^_^", Toast.LENGTH_LONG).show();
        } else {
            purchaseIAP("com.gallezo.commercial_license");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only these two screens reload the library on resume, because reloadLibrary needs
        // mAdapter to exist.
        if(ActivityGalleZoBase.this instanceof ActivityComicLibrary || ActivityGalleZoBase.this instanceof ActivityAnimate) {
            reloadLibrary();
        }
        if(Global().isGalleZo()) {
            com.fyber.a_2.a("YOUR_FYBER_APP_ID",ActivityGalleZoBase.this).b().a(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 332 and 360 come from the crop and paint screens. After painting, the image
        // loader's memory cache is cleared before the reload, so edited images are read again from
        // their files.
        if (requestCode == 332 && resultCode == RESULT_OK) {
            reloadLibrary();
        }
        if (requestCode == 360 && resultCode == RESULT_OK) {
            imageLoader.clearMemoryCache();
            reloadLibrary();
        }
        // data is read without a null check here. The status string is matched against
        // CLOSE_FINISHED and CLOSE_ABORTED in handleFyberResult.
        if (resultCode == RESULT_OK && requestCode == 991) {
            String status = data.getStringExtra("ENGAGEMENT_STATUS");
            handleFyberResult(status);
        }
        if (requestCode == 90) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            }
        }
        if(fabebookCallbackManager != null) {
            fabebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Every result, including those handled above, is offered to bp. The superclass sees it
        // only when bp.a returns false.
        if (!bp.a(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only CLOSE_FINISHED grants the 20-coin reward. Any other value, including null, gets an
     * abort or error message and no coins.
     */
    public void handleFyberResult(String fyberResult) {
        if("CLOSE_FINISHED".equals(fyberResult)) {
            updateTotalCoinsText((int) UtilsGalleZo.getCoins(ActivityGalleZoBase.this), (int) UtilsGalleZo.addCoins(this, 20));
            hideLoadingAdAndShowMessage("+ 20 coins ^_^");
            Log.d(TAG, "Fyber - Your watched the whole video, Yay!");

        } else if("CLOSE_ABORTED".equals(fyberResult)) {
            Log.d(TAG, "Fyber - Your aborted the video, Em...");
            hideLoadingAdAndShowMessage("You cancelled the reward.");

        } else {
            Log.d(TAG, "Fyber - Sorry, The video was interrupted or failed to play due to an error");
            hideLoadingAdAndShowMessage("The video was interrupted or failed to play due to an error.");
        }
    }

    public void onComicStoreClick(View view) {
        startActivity(new Intent(ActivityGalleZoBase.this, ActivityComicStore.class));
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    /**
     * Request codes 332 here and 360 in onDrawCharacterClick are the codes that make
     * onActivityResult reload the library.
     */
    public void onCropCharacterClick(View view) {
        startActivityForResult(new Intent(ActivityGalleZoBase.this, ActivityAnimateCrop.class), 332);
        overridePendingTransition(R.anim.push_up_in, 0);
    }
    public void onDrawCharacterClick(View view) {
        startActivityForResult(new Intent(ActivityGalleZoBase.this, ActivityPaint.class), 360);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    //------- LibraryView------------
    public int getIndexFromLibrary(LibraryObject obj) {
        if(library != null && library.size()>0) {
            for(int i=0;i<library.size();i++) {
                if(obj.getFilename().equals(library.get(i).getFilename())) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }
    /**
     * Replaces the list with a fresh read and inserts the three header entries at positions 0, 1
     * and 2 ahead of the stored items. Their click actions in onItemClick and their icons in
     * onBindViewHolder depend on those positions.
     */
    public void reloadLibrary() {
        if(library != null) {library.clear();}
        library = UtilsGalleZo.readLibrary(Global());
        library.add(0,new LibraryObject(null,0));
        library.add(1,new LibraryObject(null,0));
        library.add(2,new LibraryObject(null,1));
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Marks every entry whose filename equals filename and clears the flag on all other entries.
     * Only holders currently on screen have their mask changed directly; the rest pick up the flag
     * in onBindViewHolder. When several entries match, only the last one gets its mask shown here.
     */
    public void highlightObjectInLibrary(String filename) {
        int highlighted = -1;
        for(int i=0;i<library.size();i++) {
            library.get(i).highlighted = false;
            if(library.get(i).realmGet$filename() != null) {
                if(library.get(i).realmGet$filename().equals(filename)) {
                    library.get(i).highlighted = true;
                    highlighted = i;
                }
                ImageGridAdapter.ViewHolder holder = (ImageGridAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holder.highlighted_mask.setVisibility(View.GONE);
                }
            }

        }
        if(highlighted>=0) {
            ImageGridAdapter.ViewHolder holder = (ImageGridAdapter.ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(highlighted);
            if (holder != null) {
                holder.highlighted_mask.setVisibility(View.VISIBLE);
            }
        }
    }


    //-------------------------------
    public interface OnItemClickListener {
        void onItemClick(View view, LibraryObject viewModel);
        void onItemEditClick(View view, LibraryObject viewModel);
    }
    /**
     * The adapter implements OnItemClickListener itself, but clicks reach only the listener given
     * to setOnItemClickListener. onTotalSelectedChange is an empty hook that runs after each
     * change to the selection.
     */
    public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> implements OnItemClickListener {
        private OnItemClickListener mOnItemClickListener;
        public void onTotalSelectedChange() {}

        @Override
        public void onItemClick(View view, LibraryObject clickedPhoto) {
            if (clickedPhoto.getFilename() != null) {
                clickedPhoto.selected = !clickedPhoto.selected;
                totalSelected += (clickedPhoto.selected ? 1 : -1);
                onTotalSelectedChange();

                int index = getIndexFromLibrary(clickedPhoto);
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            } else {
                try {
                    int index = (int) view.getTag();
                    if(index == 0) {
                        onComicStoreClick(view);
                    } else if(index == 1) {
                        onCropCharacterClick(view);
                    } else if(index == 2) {
                        onDrawCharacterClick(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onItemEditClick(View view, LibraryObject clickedPhoto) {
            if (clickedPhoto.getFilename() != null) {
                Intent intent = new Intent(ActivityGalleZoBase.this, ActivityPaint.class);
                intent.putExtra(Global().MARK_INTENT_PAINT_PHOTO, clickedPhoto.getFilename());
                startActivityForResult(intent, 360);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        }

        public ImageGridAdapter() {

        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_object_in_library, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            String title = library.get(position).getFilename();
            if (title != null) {
                File f = UtilsBellaLia.getImageFileFromLibrary((Global)getApplicationContext(), title);
                imageLoader.displayImage("file://"+f.getAbsolutePath(), holder.imageView, imageloaderOptions);
            }
            holder.toolbg.setVisibility(View.GONE);
            holder.objectbg.setVisibility(View.VISIBLE);
            holder.object_edit_button.setVisibility(View.VISIBLE);
            // Positions below LibraryObject.NUMBER_HEADER_BUTTONS get inset, faded images; later
            // items fill the cell at full opacity.
            if(position < LibraryObject.NUMBER_HEADER_BUTTONS) {
                holder.imageView.setPadding(30,30,30,30);
                holder.imageView.setAlpha(0.6f);
            } else {
                holder.imageView.setPadding(0,0,0,0);
                holder.imageView.setAlpha(1f);
            }
            if(position == 0) {
                holder.imageView.setImageResource(R.drawable.download_black);
                holder.toolbg.setVisibility(View.VISIBLE);
                holder.objectbg.setVisibility(View.GONE);
                holder.object_edit_button.setVisibility(View.GONE);
            } else if(position == 1) {
                holder.imageView.setImageResource(R.drawable.scissors_cut_black);
                holder.toolbg.setVisibility(View.VISIBLE);
                holder.objectbg.setVisibility(View.GONE);
                holder.object_edit_button.setVisibility(View.GONE);
            } else if(position == 2) {
                holder.imageView.setImageResource(R.drawable.draw_black);
                holder.toolbg.setVisibility(View.VISIBLE);
                holder.objectbg.setVisibility(View.GONE);
                holder.object_edit_button.setVisibility(View.GONE);
            }
            holder.imageView.setTag(position);
            holder.object_edit_button.setTag(position);

            if (library.get(position).selected) {
                holder.selected_mask.setVisibility(View.VISIBLE);
            } else {
                holder.selected_mask.setVisibility(View.GONE);
            }
            if (library.get(position).highlighted) {
                holder.highlighted_mask.setVisibility(View.VISIBLE);
            } else {
                holder.highlighted_mask.setVisibility(View.GONE);
            }
            holder.text.setVisibility(View.GONE);
            holder.video_mask.setVisibility(View.GONE);
            // bind must run on every bind, so the click listeners report the item now at this
            // position rather than the one the holder showed before.
            holder.bind(library.get(position));
            // Entries with a group show that group's count over the image.
            if (library.get(position).group != null) {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(""+library.get(position).group.count());
            }
        }

        @Override
        public int getItemCount() {
            return (library == null ? 0 : library.size());
        }


        public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
            this.mOnItemClickListener = mOnItemClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View container, selected_mask = null;
            View highlighted_mask = null;
            ImageView imageView;
            TextView text;
            private LibraryObject clickedPhoto;
            View video_mask = null;
            View toolbg = null;
            View objectbg = null;
            View object_edit_button = null;

            /**
             * The click listeners are attached once per holder. They read clickedPhoto when a
             * click happens, so they always act on whatever bind stored last.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                imageView = (ImageView) itemView.findViewById(R.id.image);
                selected_mask = itemView.findViewById(R.id.selected_mask);
                highlighted_mask = itemView.findViewById(R.id.highlighted_mask);
                text = (TextView) itemView.findViewById(R.id.text);
                video_mask = itemView.findViewById(R.id.video_mask);
                toolbg = itemView.findViewById(R.id.toolbg);
                objectbg = itemView.findViewById(R.id.objectbg);
                object_edit_button = itemView.findViewById(R.id.object_edit_button);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(view, clickedPhoto);
                        }
                    }
                });

                object_edit_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemEditClick(view, clickedPhoto);
                        }
                    }
                });
            }

            public void bind(LibraryObject photo) {
                clickedPhoto = photo;
            }
        }
    }
    //------- LibraryView end--------

    //-------activity navigation
    public enum GalleZoBottomButton {Library, Projects, User}

    /**
     * Starts the projects screen and finishes this one with no transition, so switching tabs does
     * not pile up activities. Nothing happens when this is already the projects screen.
     */
    public void onBottomProjectsClick(View view) {
        if(!(ActivityGalleZoBase.this instanceof ActivityStartGalleZo)) {
            startActivity(new Intent(ActivityGalleZoBase.this, ActivityStartGalleZo.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }
    public void onBottomLibraryClick(View v) {
        if(!(ActivityGalleZoBase.this instanceof ActivityComicLibrary)) {
            startActivity(new Intent(ActivityGalleZoBase.this, ActivityComicLibrary.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }


    /**
     * Dims all three bottom buttons to 25% alpha and brings the chosen one back to full opacity.
     */
    public void highlightBottomButton(GalleZoBottomButton button) {
        View bottom_button_library = findViewById(R.id.gallezo_bottom_button_library);
        View bottom_button_projects = findViewById(R.id.gallezo_bottom_button_projects);
        View bottom_button_user = findViewById(R.id.gallezo_bottom_button_user);
        if(bottom_button_library != null) {
            bottom_button_library.setAlpha(0.25f);
            bottom_button_projects.setAlpha(0.25f);
            bottom_button_user.setAlpha(0.25f);
        }
        switch (button) {
            case Library:
                bottom_button_library.setAlpha(1f);
                break;
            case Projects:
                bottom_button_projects.setAlpha(1f);
                break;
            case User:
                bottom_button_user.setAlpha(1f);
                break;
        }
    }
    //------------------------

    public void showUploadDownload() {
        downloadUploadContainer.setVisibility(View.VISIBLE);
        if (downloadingFlashAnimator != null) {
            downloadingFlashAnimator.cancel();
        }
        downloadingFlashAnimator = ObjectAnimator.ofFloat(downloadUploadIcon, "alpha", 1f, 0.4f);
        downloadingFlashAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        downloadingFlashAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        downloadingFlashAnimator.setDuration(200);
        downloadingFlashAnimator.start();
        downloadUploadIcon.setVisibility(View.VISIBLE);
    }

    public void hideUploadDownload() {
        // The views are looked up on the first call only, and the progress bar is made invisible
        // at that time. Later calls just hide the container, stop the flash and hide the icon.
        if(downloadUploadProgressbar == null) {
            downloadUploadProgressbar = (ProgressBar) findViewById(R.id.downloadUploadProgressbar);
            downloadUploadProgressbar.setVisibility(View.INVISIBLE);
            downloadUploadContainer = findViewById(R.id.downloadUploadContainer);
            downloadUploadIcon = (ImageView) findViewById(R.id.downloadUploadIcon);
        }
        downloadUploadContainer.setVisibility(View.GONE);
        if (downloadingFlashAnimator != null) {
            downloadingFlashAnimator.cancel();
            downloadingFlashAnimator = null;
        }
        downloadUploadIcon.setVisibility(View.INVISIBLE);
    }
}
