/*
 * Manages the app's image library and project files on local storage, and keeps small counters in
 * the default SharedPreferences. readLibrary returns library objects from Realm. On first use it
 * instead scans the global library folder for png files, saves each one to Realm and filters group
 * members through isLeftOutOfGroup. Library images are copied into a project's own library folder
 * and refreshed there when the global copy is newer or differs in size, and decoded bitmaps are
 * cached in global.snapLibrary. downloadProject fetches a zip with Ion, unpacks it through
 * ZipUtils in an AsyncTask and renames the result to a new project folder. The coin balance is
 * stored encrypted with keys that getSecretKeys creates on first need, while gift times and object
 * counts are stored as plain values.
 */
package tv.bellalia.gallezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.realm.RealmResults;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tv.bellalia.AesCbcWithIntegrity;
import tv.bellalia.Global;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryGroup;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.model.StoreItem;

/**
 * Holds no state of its own; its methods read and write fields of the passed Global, Realm objects
 * and the default SharedPreferences.
 */
public class UtilsGalleZo {
	public static final String TAG = "UtilsGalleZo";
	
	/**
	 * Reads library objects from Realm; if there are none, builds them from the png files
	 * of the global library folder, leaving out files that belong to a group but are not its root.
	 */
	public static List<LibraryObject> readLibrary(final Global global) {
		// Groups are loaded once and applied to every object in whichever branch runs.
		RealmResults<LibraryObject> r_library = LibraryObject.getAllFromRealm();
		List<LibraryObject> r_result;
		final List<LibraryGroup> l_groups = LibraryGroup.getAll();
		// A null or empty Realm result triggers the folder scan; a nonempty one is used as is and
		// the folder is not scanned, so files added to the folder later are not picked up here.
		if (r_library != null && r_library.size() > 0) {
			r_result = new ArrayList<>();
			for (final LibraryObject o : r_library) {
				// Stored groups apply as in the folder scan below.
				if (!isLeftOutOfGroup(o, o.getFilename(), l_groups)) {
					r_result.add(o);
				}
			}
		} else {
			r_result = new ArrayList<>();
			File[] files = global.tempLibraryFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Only names ending in .png pass the filter.
					return !pathname.getName().startsWith("build/intermediates/exploded-aar/io.fabric.sdk.android/fabric/1.3.10/res")
							&& pathname.getName().endsWith(".png");
				}
			});
			// Sorting by name fixes the order, so each file's position, i + 1, is the same on
			// every scan of the same folder contents.
			Arrays.sort(files, UtilsBellaLia.fileSorterNameAscending);

			for (int i = 0; i < files.length; i ++) {
				File f = files[i];
				LibraryObject o;
				// Either branch gives the object its 1-based position in the sorted list, so the
				// third file gets 3.
				if(i%2==0)
					o = new LibraryObject(f.getName(), i + 1);
				else
					o = new LibraryObject(f.getName(), i+1);
				// Every scanned file is saved, including group members left out of the returned
				// list, so the next call takes the Realm branch with all of them and filters them
				// again.
				o.saveOrUpdateToRealm();
				Log.i(TAG, "Saved - " + o.toString());
				if (!isLeftOutOfGroup(o, f.getName(), l_groups)) {
					r_result.add(o);
				}
			}
		}
		return r_result;
	}

	/**
	 * The first matching group decides and later groups are not checked. A root file takes that
	 * group; a member that is not the root is dropped (true).
	 */
	private static boolean isLeftOutOfGroup(LibraryObject o, String filename, List<LibraryGroup> l_groups) {
		// A null group list means no grouping: the object is kept and gets no group.
		if (l_groups != null) {
			for (LibraryGroup group : l_groups) {
				if (group.isRoot(filename)) {
					o.group = group;
					break;
				} else if (group.containsButNotRoot(filename)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The name is the formatted current time plus six random characters, so two files made within
	 * the same time unit still get different names unless the random parts collide.
	 */
	public static File getNewObjectFile(Global global) {
		return new File(global.tempLibraryFolder, UtilsBellaLia.dateformat.format(new Date()) + "-" + UtilsBellaLia.getRandomString(6) + ".png");
	}
	
	/**
	 * The zip goes into tempFolder, not the library folder, and is named like getNewObjectFile's
	 * files with a Project prefix.
	 */
	public static File getNewProjectZipFile(Global global) {
		return new File(global.tempFolder, "Project" + "-" + UtilsBellaLia.dateformat.format(new Date()) + "-" + UtilsBellaLia.getRandomString(6) + ".zip");
	}
	
	/**
	 * Copies only when the source exists and the target does not, so an existing project copy is
	 * never overwritten here; checkIfLocalLibraryNeedToUpdate does the refreshing.
	 */
	public static void copyImageFromGlobalLibraryToProjectLibrary(Global global, String filename) {
		File file = new File(global.tempLibraryFolder, filename);
		if (file.exists()) {
			File fo = new File(global.tempProjectFolder, "library");
			if (!fo.exists()) {
				fo.mkdirs();
				// The no-media marker is only added when the folder is newly created.
				UtilsBellaLia.createNoMedia(fo);
			}
			// Checked again because mkdirs can fail.
			if (fo.exists()) {
				File f = new File(fo, filename);
				if (!f.exists()) {
					try {
						UtilsBellaLia.copyFile(file, f);
					} catch (IOException e) {
						// A failed copy is only logged, and the caller is not told.
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public static void checkIfLocalLibraryNeedToUpdate(Global global) {
		if (global.tempLibraryFolder != null && global.tempLibraryFolder.exists()) {
			File fo = new File(global.tempProjectFolder, "library");
			if (fo.exists()) {
				// Only images present in both the project library and the global library are
				// considered.
				for (final File f : fo.listFiles(UtilsBellaLia.filterImageJpgOrPng)) {
					final File glf = new File(global.tempLibraryFolder, f.getName());
					if (glf.exists()) {
						// if global library copy is more recent, reload
						if (glf.lastModified() > f.lastModified() || glf.length() != f.length()) {
							try {
								UtilsBellaLia.copyFile(glf, f);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The cache is checked first, and an entry whose bitmap was recycled counts as missing and is
	 * decoded again.
	 */
	public static Bitmap getBitmapFromLibrary(Global global, String filename) {
		Bitmap b = null;
		if (global.snapLibrary == null) {
			global.snapLibrary = new HashMap<String, Bitmap>();
		}
		if (!global.snapLibrary.containsKey(filename) || global.snapLibrary.get(filename).isRecycled()) {
			File glf = new File(global.tempLibraryFolder, filename);
			if (glf.exists()) {
				// The limit passed on is 900 * 2000 = 1,800,000, and the same limit is used for
				// the project library path below.
				int MAX_IMAGE_SIZE = 900 * 2000;
				b = UtilsBellaLia.scaleImageToBitmap(glf, MAX_IMAGE_SIZE);
			} else {
				// image not in global library, but maybe in project library...
				File pf = new File(global.tempProjectFolder, "library");
				File pfi = new File(pf, filename);
				if (pfi.exists()) {
					int MAX_IMAGE_SIZE = 900 * 2000;
					b = UtilsBellaLia.scaleImageToBitmap(pfi, MAX_IMAGE_SIZE);
				}
			}
			// A failed load is not cached, so a later call tries again, and null is returned this
			// time.
			if (b != null) {
				global.snapLibrary.put(filename, b);
			}
		} else {
			b = global.snapLibrary.get(filename);
		}
		return b;
	}
	
	/**
	 * Downloads the project zip, unzips it on a background thread and renames the unpacked folder.
	 * The listener gets the target folder on the UI thread, or null after a failed download.
	 */
	public static void downloadProject(final Global global, final StoreItem item, ProgressBar pbar, final ProjectDownloadListener projectDownloadListener) {
		// Each call gets its own zip name, so two downloads never write the same file.
		final File zipFile = getNewProjectZipFile(global);
		Log.i(TAG, "downloadProject: " + item.getProject() + " ==> " + zipFile.getPath());
		String projectUrl = item.getProject();
		try {
			// If the URL cannot be converted, the item's raw project value is used.
			projectUrl = UtilsBellaLia.getUsableUrl(projectUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Ion.with(global).load(projectUrl).progressBar(pbar).write(zipFile).setCallback(new FutureCallback<File>() {
			@Override
			public void onCompleted(Exception e, final File result) {
				if (e != null || result == null || !result.exists()) {
					if (e != null)
						e.printStackTrace();
					if (projectDownloadListener != null)
						projectDownloadListener.onProjectDownloaded(null);
				} else {
					new AsyncTask<Void, Void, File>() {
						@Override
						protected File doInBackground(Void... params) {
							// The target folder is chosen before unzipping and is returned even
							// when the unzip throws, so the listener gets a non-null folder in
							// that case too.
							File fo = new File(global.tempFolder, global.getEmptyProjectFolderName());
							try {
								ZipUtils.unzipInto(result, global.tempFolder);
								// Removes the metadata folder that zips made on macOS can carry.
								UtilsBellaLia.deleteDirectory(new File(global.tempFolder, "__MACOSX"));
								// The unpacked folder is expected to be named after the project
								// path without the projects/ prefix and the .zip suffix; for
								// example, projects/Demo.zip unpacks to Demo, which is then
								// renamed to the target folder.
								File fi = new File(global.tempFolder, item.project.replace("projects/", "").replace(".zip", ""));
								if (fi.exists()) {
									fi.renameTo(fo);
								}
								// The zip is deleted only after a successful unzip; on IOException
								// it stays in tempFolder.
								result.delete();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return fo;
						}
						
						@Override
						protected void onPostExecute(File result) {
							if (projectDownloadListener != null) {
								projectDownloadListener.onProjectDownloaded(result);
							}
						}
					}.execute();
				}
			}
		});
	}
	
	// <editor-fold defaultstate="collapsed" desc="Money stuff">
	public static String getSecretKeys(Context context) {
		// Returns the stored key string, or creates and saves new keys on the first call, so every
		// later encrypt and decrypt uses the same keys.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String secretKeys = prefs.getString("bbslgwre", null);
		if (secretKeys == null) {
			// no keys stored yet, generate them
			AesCbcWithIntegrity.SecretKeys keys = null;
			try {
				keys = AesCbcWithIntegrity.generateKey();
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor edit = prefs.edit();
			if (keys == null)
				edit.putString("bbslgwre", null);
			else
				edit.putString("bbslgwre", keys.toString());
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// value for the next read.
			edit.apply();
			
			secretKeys = keys.toString();
		}
		return secretKeys;
	}
	
	/**
	 * A negative amount spends coins and a positive one adds them; the new balance is returned.
	 */
	public static long addCoins(Context context, long coins_to_add) {
		long result = getCoins(context);
		// Doubling only applies to additions. For example, with double coins remembered, adding 5
		// to a balance of 20 gives 30, while spending 5 gives 15.
		if (GlobalGalleZo.getRememberedDoubleCoins(context)) {
			if (coins_to_add > 0) {
				coins_to_add *= 2;
			}
		}
		result = result + coins_to_add;
		if (result < 0) {
			// not enough coins, keep the old balance
			ToastForCoins.makeText(context, "Failed - No", Toast.LENGTH_LONG).show();
			// Undoing the addition restores the old balance, and nothing is saved. For example, a
			// balance of 3 with -5 added gives -2, which goes back to 3.
			result -= coins_to_add;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String secretKeys = getSecretKeys(context);
			String encrypted = null;
			if (secretKeys != null) {
				try {
					// The balance is stored as the encrypted decimal string of the new total.
					AesCbcWithIntegrity.CipherTextIvMac encrypt = AesCbcWithIntegrity.encrypt("" + result, AesCbcWithIntegrity.keys(secretKeys));
					encrypted = encrypt.toString();
				} catch (UnsupportedEncodingException | GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
			if (encrypted != null) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("appwpplrxbs", encrypted);
				edit.apply();
				// show the change of coins
				if (coins_to_add != 0) {
					String toast = "";
					if (coins_to_add > 0)
						toast = "+ " + coins_to_add;
					else
						toast = "- " + (-coins_to_add);
					ToastForCoins.makeText(context, toast, Toast.LENGTH_LONG).show();
				}
			} else {
				// If encryption failed, nothing is stored and the old balance is returned.
				result -= coins_to_add;
			}
		}
		return result;
	}
	
	/**
	 * Returns 30 when no balance is stored yet, 10 when a stored value cannot be decrypted or
	 * parsed, and otherwise the decrypted number.
	 */
	public static long getCoins(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String encrypted = prefs.getString("appwpplrxbs", null);
		String decrypted = null;
		long result = 30;
		if (encrypted != null) {
			AesCbcWithIntegrity.CipherTextIvMac decrypt = new AesCbcWithIntegrity.CipherTextIvMac(encrypted);
			String secretKeys = getSecretKeys(context);
			if (secretKeys != null) {
				try {
					decrypted = AesCbcWithIntegrity.decryptString(decrypt, AesCbcWithIntegrity.keys(secretKeys));
				} catch (UnsupportedEncodingException | GeneralSecurityException e) {
					e.printStackTrace();
				}
			}
			try {
				if (decrypted == null)
					result = 10;
				else {
					result = Long.parseLong(decrypted);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = 10;
			}
		}
		return result;
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Time between gift">
	public static long getLastGiftTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getLong("SP_GIFT_LAST_TIME", 0);
		if (result == 0) {
			// first call: remember now, but still report no previous gift
			final Date now = new Date();
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("SP_GIFT_LAST_TIME", now.getTime());
			edit.apply();
		}
		return result;
	}
	
	/**
	 * The value is read back by getLastGiftTime, which itself stores milliseconds since the epoch.
	 */
	public static void setLastGiftTime(Context context, long time) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("SP_GIFT_LAST_TIME", time);
		edit.apply();
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Object count">
	public static long getDownloadedObjectCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getInt("SP_DOWNLOAD_OBJECT_COUNT", 0);
		return result;
	}
	
	public static void addDownloadedObjectCount(Context context, int count_to_add) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getInt("SP_DOWNLOAD_OBJECT_COUNT", 0);
		// The sum is done in long and then cast to int for storage, so a total beyond the int
		// range wraps when saved.
		result = result + count_to_add;
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("SP_DOWNLOAD_OBJECT_COUNT", (int) result);
		edit.apply();
	}
	
	public static long getCropObjectCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getInt("SP_CROP_OBJECT_COUNT", 0);
		return result;
	}
	
	/**
	 * Same read, add and write pattern as addDownloadedObjectCount, using its own key.
	 */
	public static void addCropObjectCount(Context context, int count_to_add) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getInt("SP_CROP_OBJECT_COUNT", 0);
		result = result + count_to_add;
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("SP_CROP_OBJECT_COUNT", (int) result);
		edit.apply();
	}
	
	public static long getDrawObjectCount(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getInt("SP_DRAW_OBJECT_COUNT", 0);
		return result;
	}
	
	/**
	 * Same read, add and write pattern as addDownloadedObjectCount, using its own key.
	 */
	public static void addDrawObjectCount(Context context, int count_to_add) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long result = prefs.getInt("SP_DRAW_OBJECT_COUNT", 0);
		result = result + count_to_add;
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("SP_DRAW_OBJECT_COUNT", (int) result);
		edit.apply();
	}
	// </editor-fold>
}
