/*
 * Holds server endpoints and in-app product ids as constants, and wraps shared preferences in
 * remember/get pairs for purchase flags, login state, the last user id and a running
 * purchased-coin total. Each setter goes through UtilsBellaLia.setPreference, and each getter
 * reads its key back from the default shared preferences with a false, null or 0 default. The coin
 * helpers read the balance from UtilsGalleZo, report it in a ToastForCoins message, and check or
 * apply a negative amount against it.
 */
package tv.bellalia;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonObject;

import tv.bellalia.gallezo.ToastForCoins;
import tv.bellalia.gallezo.UtilsGalleZo;

public class GlobalGalleZo {


	public static final int TYPEID_DEMO_PROJECTS = 10001;
	public static final String URL_USER_LOGIN = "http://10.1.1.8:7979/api/user/login"; 
	public static final String URL_STORE_TABS = "http://10.1.1.8:7979/api/store/tabs"; 
	public static final String URL_STORE_LATEST = "http://10.1.1.8:7979/api/store/latest";
	public static final String URL_UPLOAD_OBJECT = "http://10.1.1.8:7979/api/object/upload";

	/**
	 * Product ids double as preference keys, since the remember and get methods below store the
	 * owned flag under the same string.
	 */
	public static final String IAP_DOUBLE_COINS = "com.gallezo.doublecoins";
	public static final String IAP_COMMERCIAL_LICENSE = "com.gallezo.commercial_license";
	
	public static final String IAP_500_COINS = "com.gallezo.500coins";
	public static final String IAP_1000_COINS = "com.gallezo.1000coins";
	public static final String IAP_5000_COINS = "com.gallezo.5000coins";

	// coins
	public static void rememberDoubleCoins(Context c, boolean v) {
		UtilsBellaLia.setPreference(c,IAP_DOUBLE_COINS, v);
	}
	public static boolean getRememberedDoubleCoins(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(IAP_DOUBLE_COINS, false);
	}
	// license
	public static void rememberCommercialLicense(Context c, boolean v) {
		UtilsBellaLia.setPreference(c, IAP_COMMERCIAL_LICENSE, v);
	}
	public static boolean getRememberedCommercialLicense(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(IAP_COMMERCIAL_LICENSE, false);
	}
	// login	
	public static void rememberFirstLogin(Context c) {
		// The setter and getter use this key literally, so both strings must stay identical.
		UtilsBellaLia.setPreference(c, "slfsdjvsfasf892skdf", true);	
	}
	public static boolean getRememberedFirstLogin(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("slfsdjvsfasf892skdf", false);
	}
	public static void rememberLoginAnonymously(Context c) {
		UtilsBellaLia.setPreference(c,"wrfllsfser",  true);	
	}
	public static boolean getRememberedLoginAnonymously(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("wrfllsfser",  false);
	}
	public static void rememberLastUid(Context c, String uid) {
		UtilsBellaLia.setPreference(c, "last_uid", uid);	
	}
	public static String getRememberedLastUid(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("last_uid", null);
	}
	
	public static void rememberAddPurchasedCoins(Context c, int v) {
		// Read, add, then write: e.g. 500 stored plus v of 1000 stores 1500.
		UtilsBellaLia.setPreference(c, "purchased_coins", getRememberedPurchasedCoins(c) + v);
	}
	public static int getRememberedPurchasedCoins(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getInt("purchased_coins", 0);
	}

	public static boolean checkServerResult(JsonObject jo) {
		// True only for a non-null object whose result member reads as the string ok; a missing
		// member gives false rather than an exception.
		return jo != null && jo.has("result") && "ok".equals(jo.get("result").getAsString());
	}
	
	
	/************* FOR IAP ****************/
	
	public static boolean showCoinsInToast(ActivityIAPBase act) {
		// The balance is cast to int for the toast, and the return value tells whether any coins
		// remain.
		int userCoins = (int) UtilsGalleZo.getCoins(act);
		
		ToastForCoins.makeText(act, "You have " + userCoins,  Toast.LENGTH_SHORT).show();

		return userCoins > 0;
	}
	
	/**
	 * Checks whether the user has enough coins to redeem the given non-positive amount.
	 */
	public static boolean checkCoins(ActivityIAPBase act, long units) { 

		boolean done = false;

		// Positive amounts return false without a toast; e.g. a balance of 30 with units of -50
		// sums to -20, so the toast shows and false is returned.
		if (units <= 0) { // redemption
			int userCoins = (int) UtilsGalleZo.getCoins(act);

			if (userCoins + units >= 0) { // redeemed
				done = true;
			} else {
				ToastForCoins.makeText(act, "Sorry, No", Toast.LENGTH_LONG).show();

				// Not enough coins
			}
		}
		return done;
	}

	/**
	 * Adds the given negative amount to the user's coins; true if the balance went down.
	 */
	public static boolean consumeCoins(ActivityIAPBase act, long units) {
		boolean consumed = false;

		// Success is judged by comparing the balance before and after addCoins, e.g. 100 then 80
		// gives true, while zero or positive units return false untouched.
		if (units < 0) {
			int oldUserCoins = (int) UtilsGalleZo.getCoins(act);

			int newUserCoins = (int) UtilsGalleZo.addCoins(act, units);

			if (newUserCoins < oldUserCoins)
				consumed = true;
		}
		return consumed;
	}


}
