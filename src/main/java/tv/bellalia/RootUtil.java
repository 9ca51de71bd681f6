/*
 * Reports root when any of three checks succeeds, tried in order and stopping at the first hit:
 * the build tag string, a fixed list of su locations, and a which lookup run as a child process.
 * Any error in the process check is logged and counts as not rooted.
 */
package tv.bellalia;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Best-effort root detection: a test-keys build, an su binary in the usual places, or su on the
 * PATH.
 */
public class RootUtil {
	public static final String TAG = "RootUtil";

	private static final String[] SU_PATHS = {
			"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
			"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

	public static boolean isDeviceRooted() {
		return checkBuildTags() || checkSuPaths() || checkWhichSu();
	}

	private static boolean checkBuildTags() {
		String buildTags = Build.TAGS;
		// Build.TAGS can be null; this check then reports false.
		return buildTags != null && buildTags.contains("test-keys");
	}

	private static boolean checkSuPaths() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	private static boolean checkWhichSu() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Any line of output means which found su. No output, or an exec failure when the
			// which binary is missing, gives false.
			return in.readLine() != null;
		} catch (Throwable t) {
			Log.d(TAG, "which su: " + t.getMessage());
			return false;
		} finally {
			if (process != null) {
				// Ends the child process whether or not its output was read.
				process.destroy();
			}
		}
	}
}
