/*
 * Robolectric tests that start each screen through Host.start, after Host.install has run in the
 * @Before method. Each test then drives the screen through its public handlers or preference
 * listeners and checks what the shadows recorded: started intents, dialogs, toasts and shared
 * preferences. They cover the settings fragment, the web page screen, the community screen opened
 * from a push, the video player's start failure, and the billing, upgrade and navigation handlers
 * seen from ActivityCreateProject. Tests that change Global() flags set them on the started
 * activity before triggering the code that reads them.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings, the web page, community, the YouTube player and the purchase base of every screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensAndPurchasesTest {

    @Before
    public void installed() {
        // Runs before every test, so each test starts from Host.install's setup in the fresh
        // application Robolectric gives it.
        Host.install();
    }

    private static FragmentSettings settingsOf(ActivitySettings activity) {
        // The fragment is looked up by its container id; the cast throws if another fragment type
        // sits there.
        return (FragmentSettings) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void settingsOpenPagesAndStoreTheNotificationChoice() {
        ActivitySettings activity = Host.start(ActivitySettings.class, new Intent());
        FragmentSettings settings = settingsOf(activity);
        Preference help = settings.findPreference("help");
        // The click listener is called directly rather than through the preference list, so no
        // list layout or touch is needed.
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
        assertNotNull(page.getStringExtra("url"));

        CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("receive_notification");
        // setChecked stores the value through the preference's own persistence, and UtilsBellaLia
        // is expected to read the same key back as false.
        notifications.setChecked(false);
        assertFalse(UtilsBellaLia.getPreferenceReceiveNotifiactions(activity));
    }

    @Test
    public void rateWithoutAStoreAppLeavesTheScreenAsItWas() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as on a device with no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivitySettings activity = Host.start(ActivitySettings.class, new Intent());
        Preference rate = settingsOf(activity).findPreference("rate");
        assertTrue(rate.getOnPreferenceClickListener().onPreferenceClick(rate));

        activity.popDialogToRateAfterVideoCreated();
        // The positive button is expected to record the app as rated even though the store intent
        // cannot start, and the screen must not finish because of the failure.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(UtilsBellaLia.getAlreadyRated(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ownEndingLogoNeedsPro() {
        ActivitySettings activity = Host.start(ActivitySettings.class, new Intent());
        String key = activity.getString(R.string.ending_logo_title);
        // With hasPro false, choosing the own logo is expected to put the default value back, show
        // the pro upgrade dialog (found by its price view) and start no picker.
        activity.Global().hasPro = false;
        // The assertions right after rely on the activity reacting to this preference change
        // within the commit call.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(key, activity.getString(R.string.ending_logo_own)).commit();
        assertEquals(activity.getString(R.string.ending_logo_default),
                PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textview_price_pro));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        activity.Global().hasPro = true;
        // With hasPro true, the same choice is expected to start a chooser whose wrapped intent is
        // ACTION_PICK.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(key, activity.getString(R.string.ending_logo_own)).commit();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void webPageLoadsItsUrlAndFinishesWithoutOne() {
        ActivityWebView page = Host.start(ActivityWebView.class,
                new Intent().putExtra("url", "https://bellalia.example/help"));
        WebView web = page.findViewById(R.id.webview);
        assertEquals("https://bellalia.example/help", shadowOf(web).getLastLoadedUrl());

        // Started without a url extra, the screen is expected to finish itself during start.
        assertTrue(Host.start(ActivityWebView.class, new Intent()).isFinishing());
    }

    @Test
    public void communityOpensThePushedVideo() {
        ActivityCommunity community = Host.start(ActivityCommunity.class,
                new Intent().putExtra("notify", true).putExtra("notifyvideoid", "abc123"));
        Intent player = shadowOf(community).getNextStartedActivity();
        assertEquals(ActivityYoutubeVideo.class.getName(), player.getComponent().getClassName());
        assertEquals("abc123", player.getStringExtra("youtube-video-id"));

        ActivityCommunity plain = Host.start(ActivityCommunity.class, new Intent());
        // A start without those extras is expected to launch nothing.
        assertEquals(null, shadowOf(plain).getNextStartedActivity());
    }

    @Test
    public void playerThatCannotStartShowsWhy() {
        // In the host the player cannot start, and the expected toast names the reason code. The
        // toast text is read from the R.id.text view inside the toast's custom view.
        Host.start(ActivityYoutubeVideo.class, new Intent().putExtra("youtube-video-id", "abc123"));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("The video player could not start (SERVICE_MISSING).", toast.getText().toString());
    }

    @Test
    public void billingAnswersUnpaidAndTheEduRuleStands() {
        ActivityCreateProject home = Host.start(ActivityCreateProject.class, new Intent());
        // Edu includes pro once the store's inventory has been read (ActivityIAPBase's flavour rule).
        assertTrue(home.Global().hasPro);

        // The host's billing answers this purchase request as unpaid, so the flag is expected to
        // stay false once the looper has run the callbacks.
        home.iapPurchase(home.Global().PURCHASE_DRAW_ON_PHOTOS);
        ShadowLooper.idleMainLooper();
        assertFalse(home.Global().hasDrawOnPhotos);
    }

    @Test
    public void upgradeDialogShowsThePrices() {
        ActivityCreateProject home = Host.start(ActivityCreateProject.class, new Intent());
        // proPrice is set before the dialog is shown, because the price view is filled when the
        // dialog is built.
        home.Global().proPrice = "1.99";
        home.popDialogForUpgrade(null);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals("1.99", ((TextView) upgrade.findViewById(R.id.textview_price_pro)).getText().toString());
    }

    @Test
    public void baseHandlersOpenTheirScreens() {
        ActivityCreateProject home = Host.start(ActivityCreateProject.class, new Intent());
        home.onSettingsClick(null);
        assertEquals(ActivitySettings.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The permission is granted before the click, and with it held the test expects
        // ActivityProjects to open.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.onPreviousProjectsClick(null);
        assertEquals(ActivityProjects.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The logo click is expected to go back to the launcher screen and finish the current one.
        home.onLogoClick(null);
        assertEquals(ActivityAtStart.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
