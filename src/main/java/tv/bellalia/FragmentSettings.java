/*
 * Builds the settings screen from a preference XML resource and gives each entry a click handler;
 * most handlers log an analytics event through the hosting activity, then open mail, a store page,
 * a web view, a dialog or an in-app purchase. The host activity, cast to ActivityIAPBase, supplies
 * the shared Global object. Its flavour flags pick store ids and feedback addresses, and its pro
 * flag decides which entries stay on screen. While resumed, the fragment listens for preference
 * changes. Choosing an own ending logo launches an image picker, whose result returns through
 * onActivityResult under PICK_LOGO and is saved as a logo path preference.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParseInstallation;

import tv.bellalia.view.ToastCustomed;

public class FragmentSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Assigned only in newInstance, so an instance built any other way starts with it null, yet
	 * onCreate and the click handlers dereference it.
	 */
	ActivitySettings act; 										// The hosting activity

	public static final String TAG = "FragmentSettings";    // for Log.i

	/**
	 * Filled in onCreate and read when a feedback subject is built; it stays null if the package
	 * lookup throws.
	 */
	public PackageInfo pInfo = null;

	/**
	 * Passed with the image chooser and matched in onActivityResult to recognise the logo pick.
	 */
	public static final int PICK_LOGO = 4567; 		// requestCode

	/**
	 * Factory that stores the host activity, which the handlers use for tracking, purchases and as
	 * the Context for intents.
	 */
	public static final FragmentSettings newInstance(ActivitySettings act){
		FragmentSettings f = new FragmentSettings();
		f.act = act;
		return f;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		try {
			// Flags 0 asks only for basic package info, which is enough for versionName and
			// versionCode.
			pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}catch(NullPointerException e2){
			e2.printStackTrace();
		}


		// Entries must be inflated before any findPreference call below, and most lookups are
		// dereferenced without a null check, so those keys must exist in this XML.
		addPreferencesFromResource(R.xml.settings);

		// Kept to hide entries later by flavour and by pro status.
		PreferenceScreen root = getPreferenceScreen();

		Preference feedback = findPreference("emailfeedback");
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-emailFeedback", null, 1);
				Intent mail = null;
				try{
					// The two flavour checks are separate ifs, so each one that holds opens its
					// own mail chooser.
					if(act.Global().isStopmotionInGeneral()) {  
						mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto", "contact@studio.example", null));
						// The subject carries version name, version code and SDK level, e.g.
						// versionName 2.0, versionCode 20 and SDK 19 give "Feedback - BellaLia
						// v2.0(20) - Android[19]".
						mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback - BellaLia v"
								+ pInfo.versionName + "(" + pInfo.versionCode
								+ ") - " + "Android[" + Build.VERSION.SDK_INT
								+ "]");
						startActivity(Intent.createChooser(mail, "Send Feedback ..."));
					}
					if(act.Global().isBestBit()){
						mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								"mailto", "feedback@otherstudio.example", null));
						mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback - BellaLia v"
								+ pInfo.versionName + "(" + pInfo.versionCode
								+ ") - " + "Android[" + Build.VERSION.SDK_INT
								+ "]");
						startActivity(Intent.createChooser(mail, "Send Feedback ..."));
					}
				}catch (ActivityNotFoundException e) {
				}

				// The click counts as handled even when no mail app was found and the exception
				// above was swallowed.
				return true; // -> Intent called
			}
		});


		Preference rate = findPreference("rate");
		rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				@SuppressWarnings("unused")
				ActivitySettings currentAct = act;
				act.trackEvent("settings", "settings-googlePlayRating", null, 1);
				Intent rate = new Intent(Intent.ACTION_VIEW);

				// Within the first group the checks are independent ifs, so when several flags
				// hold the last matching one sets the URI; e.g. if both isStopmotion and
				// isStopmotionCN hold, the CN id wins.
				if(Global().isStopmotionInGeneral()){
					if(Global().isStopmotion()){
						rate.setData(Uri.parse("market://details?id=tv.bellalia"));
					}
					if(Global().isStopmotionEduCleverstore()){
						rate.setData(Uri.parse("market://details?id=tv.bellalia.edu.cleverstore"));
					}
					if(Global().isStopmotionEdu()){
						rate.setData(Uri.parse("market://details?id=tv.bellalia.edu"));
					}
					if(Global().isStopmotionCN()){
						rate.setData(Uri.parse("market://details?id=tv.bellalia.cn"));
					}
				}else if(Global().isBestBit()){
					rate.setData(Uri.parse("market://details?id=com.animatives.bestbit"));
				}else if(Global().isGalleZo()){
					rate.setData(Uri.parse("market://details?id=com.gallezo"));
				}

				// Opens the store page, and a missing store app is caught inside checkGooglePlay
				// instead of crashing the click.
				checkGooglePlay(rate);

				@SuppressWarnings("unused")
				ActivitySettings settAct = act;

				return true;
			}
		});


		Preference facebook = findPreference("facebook");
		facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				UtilsBellaLia.likeOnFacebook(getActivity());

				return true;
			}
		});

		Preference twitter = findPreference("twitter");
		twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				UtilsBellaLia.followOnTwitter(getActivity());

				return true;
			}
		});


		Preference pro = (Preference)findPreference("pro");
		pro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-upgradeProClick", null, 1);

				// Hands the pro product id held in Global to the activity's purchase method.
				act.iapPurchase(act.Global().PURCHASE_PRO);

				return true;
			}
		});
		
		String price = ((ActivityIAPBase)getActivity()).Global().proPrice;
		// Once pro is owned, the upgrade handler set above is replaced, so a click only shows a
		// toast with the purchased title.
		if(hasPro()){
			pro.setTitle(R.string.settings_pro_title_purchased);
			if(price!=null){
				pro.setTitle(getActivity().getResources().getString(R.string.settings_pro_title_purchased));
			}
			pro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					ToastCustomed.makeText(getActivity(), getActivity().getResources().getString(R.string.settings_pro_title_purchased), Toast.LENGTH_SHORT).show();

					return true;
				}
			});
		}
		Preference consume =(Preference)findPreference("consume");
		// Unlike most entries here, this one is null-checked, so the XML may leave it out.
		if(consume!=null){
			consume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {


					act.trackEvent("settings", "settings-cunsume", null, 1);
					act.iapConsume();



					return true;
				}
			});
		}


		Preference help = findPreference("help");
		help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-help", null, 1);

				// ActivityWebView receives the page to load in the url extra; tips, terms, about
				// and third-party libraries follow the same pattern.
				Intent help = new Intent(act, ActivityWebView.class);

				help.putExtra("url", "http://blog.studio.example/help");
				startActivity(help);

				return true;
			}
		});

		Preference tips = findPreference("tips");
		tips.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-tips", null, 1);

				Intent help = new Intent(act, ActivityWebView.class);

				help.putExtra("url", "http://blog.studio.example/tips");
				startActivity(help);

				return true;
			}
		});


		Preference terms = findPreference("terms");
		terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-terms", null, 1);
				Intent rate = new Intent(act,ActivityWebView.class);

				rate.putExtra("url", "http://studio.example/terms");
				startActivity(rate);

				return true;
			}
		});

		Preference privacy = findPreference("privacy");
		privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-privacy", null, 1);
				// The policy text comes from resources, and the OK button only dismisses the
				// dialog.
				new AlertDialog.Builder(act)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(
						getResources().getString(R.string.privacy_policy))
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								// do nothing
							}
						})

						.show();


				return true;
			}
		});

		Preference about = findPreference("about");
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-about", null, 1);
				Intent rate = new Intent(act,ActivityWebView.class);

				rate.putExtra("url", "http://studio.example/about");
				startActivity(rate);

				return true;
			}
		});


		Preference blog = findPreference("blog");
		blog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-blog", null, 1);
				// Unlike the other pages, the blog opens in an external viewer through ACTION_VIEW
				// instead of ActivityWebView.
				Intent rate = new Intent(Intent.ACTION_VIEW,Uri.parse("http://blog.studio.example"));

				startActivity(rate);

				return true;
			}
		});
		
		Preference thirdPartThirdLibraries = findPreference("third_parth_libraries");
		thirdPartThirdLibraries.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				act.trackEvent("settings", "settings-third_parth_libraries", null, 1);
				Intent help = new Intent(act, ActivityWebView.class);

				help.putExtra("url", "http://studio.example/third-party-libraries");
				startActivity(help);

				return true;
			}
		});

		Preference promo =(Preference)findPreference("promo");
		// Without pro, the promo entry redeems a code; with pro, both the promo and free entries
		// are taken off the screen.
		if(!hasPro()){
			promo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					act.trackEvent("settings", "settings-promo", null, 1);

					UtilsBellaLia.usePromoCode(((ActivityIAPBase)getActivity()));

					return true;
				}
			});
		}else{
			root.removePreference(promo);
			Preference free =(Preference)findPreference("free");
			root.removePreference(free);
		}

		if(((ActivityIAPBase)getActivity()).Global().isStopmotionCN()){
			// The ending logo list is keyed by a string resource rather than a literal, so its
			// lookup goes through getResources.
			root.removePreference(findPreference(getActivity().getResources().getString(R.string.ending_logo_title)));
			root.removePreference(findPreference("pro"));
			root.removePreference(findPreference("settings"));
			root.removePreference(findPreference("community_default"));
			root.removePreference(findPreference("show_demo_video"));
			root.removePreference(findPreference("rate"));
			root.removePreference(findPreference("facebook"));
			root.removePreference(findPreference("twitter"));
			root.removePreference(findPreference("help"));
			root.removePreference(findPreference("tips"));
			root.removePreference(findPreference("terms"));
			root.removePreference(findPreference("privacy"));
			root.removePreference(findPreference("about"));
			root.removePreference(findPreference("blog"));
			root.removePreference(findPreference("third_parth_libraries"));
			root.removePreference(findPreference("empty3"));
		}


		// A smaller set of entries is hidden for this flavour; pro, rate, terms and the
		// third-party page stay.
		if(((ActivityIAPBase)getActivity()).Global().isBestBit()){
			root.removePreference(findPreference("community_default"));
			root.removePreference(findPreference("facebook"));
			root.removePreference(findPreference("twitter"));
			root.removePreference(findPreference("help"));
			root.removePreference(findPreference("tips"));
			root.removePreference(findPreference("privacy"));
			root.removePreference(findPreference("about"));
			root.removePreference(findPreference("blog"));
			root.removePreference(findPreference("empty3"));
		}

	}

	/**
	 * Reads the pro flag from Global through the host activity, so the fragment must be attached.
	 */
	public boolean hasPro(){
		return ((ActivityIAPBase)getActivity()).Global().hasPro;
	}
	/**
	 * Returns false only when no activity can handle the intent, and true once it was started.
	 */
	public boolean checkGooglePlay(Intent view){
		boolean remove_deleted = true;
		try{

			FragmentSettings.this.startActivity(view);
		} catch(ActivityNotFoundException activityNotFoundException){
			remove_deleted = false;
		}
		return remove_deleted;
	}

	/**
	 * Shortcut to the host activity's Global, used by the rate handler.
	 */
	public Global Global(){
		return ((ActivityIAPBase)getActivity()).Global();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening only while resumed; the matching unregister in onPause keeps changes made
		// while paused from reaching this fragment.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// The value is logged and tracked. When isBestBit is false and Global enables Parse
		// notifications, it is also written to the current Parse installation and saved in the
		// background.
		if(key.equals("receive_notification")){   			
			
			// Defaults to true if the key has no stored value.
			boolean b = sharedPreferences.getBoolean(key, true);
			
			Log.i(TAG, key +" (change): " + b);
			
			act.trackEvent("receive_notification_cnahge",  "receive_notification_cnahge-"+b,null);
			
			if(!((ActivityIAPBase)getActivity()).Global().isBestBit()){
				if(((ActivityIAPBase)getActivity()).Global().useParseNotification){
					
					ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					installation.put("receive_notification", b);
					
					installation.saveInBackground();
				}
			}
		}

		if(key.equals("community_default")){   
			// With a null default, a missing value shows up as "null" in the log and in the
			// tracked label, e.g. "community_default-change2null".
			Log.i(TAG, key +" (change): " + sharedPreferences.getString(key, null));


				act.trackEvent("community_default", "community_default-change2" + sharedPreferences.getString(key, null),null);
			
		}
		
		// The stored value is compared with three resource strings: default, own and remove.
		if(key.equals(getActivity().getResources().getString(R.string.ending_logo_title))){
			String s= sharedPreferences.getString(key, null);

			Log.i(TAG, key +" (change): " + s);

			String default_logo = getActivity().getResources().getString(R.string.ending_logo_default);
			String own_logo = getActivity().getResources().getString(R.string.ending_logo_own);
			String remove_logo = getActivity().getResources().getString(R.string.ending_logo_remove);

			// own or removed logo requires pro: otherwise reset to default and offer the upgrade
			if(!hasPro() && (s.equals(own_logo) || s.equals(remove_logo))){

				// commit writes the reset value to storage right away, before the list widget is
				// updated.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(key, default_logo);
				editor.commit();

				// The list widget is refreshed as well, so its value and summary show the reset.
				ListPreference lp = ((ListPreference)findPreference(getActivity().getResources().getString(R.string.ending_logo_title)));
				lp.setValue(default_logo);
				lp.setSummary(default_logo);

				((ActivityIAPBase)getActivity()).popDialogForUpgrade();


			}else if(s.equals(own_logo) && hasPro()){ 

				//allow user to select a logo image
				Intent i = new Intent(
						Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Restricted to image MIME types, and EXTRA_LOCAL_ONLY asks for content on the
				// device; the chosen URI comes back in onActivityResult under PICK_LOGO.
				i.setType("image/*");

				i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(Intent.createChooser(i, "Choose a photo from:"), PICK_LOGO);
			} else if(s.equals(remove_logo) && hasPro()){ 

				// Only the widget is refreshed here, since the stored value already holds the
				// remove string.
				ListPreference lp = ((ListPreference)findPreference(getActivity().getResources().getString(R.string.ending_logo_title)));
				lp.setValue(remove_logo);
				lp.setSummary(remove_logo);

			}else{

				// Any other value, such as the default itself, resets the choice to default and
				// clears the saved logo path so no custom image remains.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(key, default_logo);
				editor.commit();

				ListPreference lp = ((ListPreference)findPreference(getActivity().getResources().getString(R.string.ending_logo_title)));
				lp.setValue(default_logo);
				lp.setSummary(default_logo);

				UtilsBellaLia.setPreference(getActivity(), "PREFERENCE_LOGO_PATH", null);

			}

		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imgReturnIntent) {

		if (requestCode == PICK_LOGO) {
			
			// Only an OK result that carries a data URI counts; a cancelled or empty result falls
			// into the reset branch below.
			if(imgReturnIntent != null && imgReturnIntent.getData() != null && resultCode == ActivitySettings.RESULT_OK){

				Uri selectedImage = imgReturnIntent.getData();
				Log.i(TAG, "PICK_LOGO selectedImage: "+ selectedImage.getPath());

				// Turns the content URI into a file path through ActivityMain before it is stored.
				String cameraFilePath = ActivityMain.getRealPathFromURI((ActivityIAPBase)getActivity(), selectedImage);
				Log.i(TAG, "PICK_LOGO: "+ cameraFilePath);

				
				UtilsBellaLia.setPreference(getActivity(), "PREFERENCE_LOGO_PATH", cameraFilePath);

				ListPreference lp = ((ListPreference)findPreference(getActivity().getResources().getString(R.string.ending_logo_title)));
				String ownlogo = getActivity().getResources().getString(R.string.ending_logo_own);
				// The list is set to own only after the path is saved, matching the choice that
				// launched the picker.
				lp.setValue(ownlogo);
				lp.setSummary(ownlogo);

			}else{

				// The reset goes through the default shared preferences and is mirrored on the
				// list widget, followed by a toast.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
				SharedPreferences.Editor editor = prefs.edit();
				
				String default_logo = getActivity().getResources().getString(R.string.ending_logo_default);
				editor.putString(
						getActivity().getResources().getString(R.string.ending_logo_title),
						default_logo);
				editor.commit();

				ListPreference lp = ((ListPreference)findPreference(getActivity().getResources().getString(R.string.ending_logo_title)));
				lp.setValue(default_logo);
				lp.setSummary(default_logo);

				ToastCustomed.makeText(act, "No logo set, use the BellaLia logo", Toast.LENGTH_SHORT).show();
			}
		}
	}



}
