/*
 * Static helpers shared across the app, grouped by section comments. Several build on each other:
 * copyStream sits under every file copy and under the downloads; scaleImageToBitmap decodes for
 * padImage, scaleImageFile and getBitmapFromLibrary; writeBitmap serves the save helpers;
 * parseFraction drives the speed and frame-rate mappings. Many helpers log a failure and return
 * null or nothing. Among the public ones, copyFile, saveBitmapToFile, saveBitmapToPNG and
 * getUsableUrl declare checked exceptions instead. Some helpers recycle bitmaps they are given,
 * saveBitmapToFile among them, so callers must not reuse those bitmaps afterwards.
 */
package tv.bellalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

import tv.bellalia.gallezo.UtilsGalleZo;
import tv.bellalia.view.ToastCustomed;

/**
 * Static helpers: files and folders, bitmaps, preferences, speed mappings and small device checks.
 */
public final class UtilsBellaLia {
	public static final String TAG = "UtilsBellaLia";

	private UtilsBellaLia() {
	}

	/**
	 * Each format carries milliseconds, so two names made in the same second still differ.
	 * Locale.US keeps the digits ASCII whatever the device locale.
	 */
	public static final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
	public static final SimpleDateFormat dateformatLong = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
	public static final SimpleDateFormat dateformatSimple = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	// ---------- filters and sorters

	/** Project folders: no hidden (Global's own) folders, no __MACOSX. */
	public static final FileFilter filterFolder = new FileFilter() {
		@Override
		public boolean accept(File f) {
			// Names starting with '.' are hidden. __MACOSX is the metadata folder some zip
			// archives carry.
			return f.isDirectory() && !f.getName().startsWith(".") && !f.getName().equals("__MACOSX");
		}
	};

	public static final FileFilter filterFolderSimple = new FileFilter() {
		@Override
		public boolean accept(File f) {
			// Same as filterFolder except that __MACOSX is kept.
			return f.isDirectory() && !f.getName().startsWith(".");
		}
	};

	/** Frame images: files ending in .jpg (so also .mp4.jpg and ^tag^.jpg, but not last.jppppg). */
	public static final FileFilter filterImage = new FileFilter() {
		@Override
		public boolean accept(File f) {
			// Lowercasing with Locale.US also matches .JPG and avoids locale-specific case rules.
			return f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".jpg");
		}
	};

	public static final FileFilter filterImageJpgOrPng = new FileFilter() {
		@Override
		public boolean accept(File f) {
			String n = f.getName().toLowerCase(Locale.US);
			// Unlike filterImage, this filter also accepts .jpeg and .png.
			return f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"));
		}
	};

	public static final Comparator<File> fileSorterNameAscending = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			// Plain String order, case-sensitive and not numeric, so f10.jpg sorts before f2.jpg.
			return a.getName().compareTo(b.getName());
		}
	};

	public static final Comparator<File> fileSorterNewestFirst = new Comparator<File>() {
		@Override
		public int compare(File a, File b) {
			// The arguments are swapped so larger timestamps come first. Long.compare avoids the
			// overflow that subtracting timestamps could cause.
			return Long.compare(b.lastModified(), a.lastModified());
		}
	};

	// ---------- files

	private static void copyStream(InputStream in, File dst) throws IOException {
		copyStream(in, new FileOutputStream(dst));
	}

	/**
	 * Closes both streams whether the copy finishes or fails, so callers hand over ownership of in
	 * and out.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/**
	 * Opening dst creates or truncates it. On failure dst keeps whatever part was already written.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		copyStream(new FileInputStream(src), dst);
	}

	/**
	 * Recursive copy. If src can't be listed (listFiles returns null), nothing is copied and dst
	 * isn't created. A file that fails to copy is logged and the others still go on, so the result
	 * can be partial.
	 */
	public static void copyWholeFolder2Folder(File src, File dst) {
		File[] files = src.listFiles();
		if (files == null) {
			return;
		}
		dst.mkdirs();
		for (File f : files) {
			File to = new File(dst, f.getName());
			if (f.isDirectory()) {
				copyWholeFolder2Folder(f, to);
			} else {
				try {
					copyFile(f, to);
				} catch (IOException e) {
					Log.e(TAG, "copy failed: " + f, e);
				}
			}
		}
	}

	/**
	 * Deletes depth-first because File.delete removes only empty folders. The result is that of
	 * the last delete, on dir itself, so it is false when any child stayed behind. A null or
	 * missing dir gives false.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * createNewFile returns false without throwing when .nomedia already exists, so calling this
	 * again changes nothing. Media scanners skip folders that hold this file.
	 */
	public static void createNoMedia(File dir) {
		if (dir == null) {
			return;
		}
		try {
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "no .nomedia in " + dir);
		}
	}

	/**
	 * Sum of file lengths in bytes, recursing into subfolders. A folder that can't be listed adds
	 * 0.
	 */
	public static long getFolderSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	public static ArrayList<File> fileArray2FileList(File[] files) {
		// Copies into a growable ArrayList, since Arrays.asList alone is fixed-size, and turns a
		// null listFiles result into an empty list.
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/** Copies a frame under a new name that keeps its ^tag^, .mp4.jpg or .jpg ending. */
	public static File duplicateImageInProject(File image, File projectFolder) {
		String name = image.getName();
		// The suffix goes just before the kept ending: "f7^Fade out^.jpg" cuts at 2 and gives
		// "f7-xxxxxx^Fade out^.jpg"; "clip.mp4.jpg" cuts 8 from the end; "a.jpg" cuts at the last
		// dot; a name with no dot gets the suffix at its end.
		int cut = name.indexOf('^');
		if (cut < 0) {
			cut = name.endsWith(".mp4.jpg") ? name.length() - 8 : name.lastIndexOf('.');
		}
		if (cut < 0) {
			cut = name.length();
		}
		File copy;
		// Tries fresh 6-character suffixes until one is free; with 36^6 possible suffixes a retry
		// is rare.
		do {
			copy = new File(projectFolder, name.substring(0, cut) + "-" + getRandomString(6) + name.substring(cut));
		} while (copy.exists());
		try {
			copyFile(image, copy);
			return copy;
		} catch (IOException e) {
			Log.e(TAG, "duplicate failed: " + image, e);
			// Removes a partly written copy so no broken frame stays in the project.
			copy.delete();
			return null;
		}
	}

	/**
	 * Returns the written file, or null after logging when the asset is missing or the write
	 * fails.
	 */
	public static File copyAssetToFile(Context c, String assetPath, File dir, String name) {
		try {
			dir.mkdirs();
			File f = new File(dir, name);
			copyStream(c.getAssets().open(assetPath), f);
			return f;
		} catch (IOException e) {
			Log.e(TAG, "asset copy failed: " + assetPath, e);
			return null;
		}
	}

	public static File copyResourceToFile(Context c, File dir, String subdir, int resId, String name) {
		try {
			// A null subdir writes straight into dir.
			File d = subdir == null ? dir : new File(dir, subdir);
			d.mkdirs();
			File f = new File(d, name);
			copyStream(c.getResources().openRawResource(resId), f);
			return f;
		} catch (IOException | Resources.NotFoundException e) {
			Log.e(TAG, "resource copy failed: " + name, e);
			return null;
		}
	}

	// ---------- network

	/** Blocking GET into target. null on failure. */
	public static File downloadUrl(String url, File target) {
		// Blocking network I/O, so it must run off the main thread, where Android rejects it.
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts in milliseconds: 15 s to connect and 30 s between reads, so a stalled
			// server ends in an IOException instead of blocking forever.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			int code = con.getResponseCode();
			// Any status other than 200 is treated as a failure, including other 2xx codes.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			copyStream(con.getInputStream(), target);
			return target;
		} catch (IOException e) {
			Log.e(TAG, "download failed: " + url, e);
			// Also deletes an earlier file at target, so a null result leaves no stale or partial
			// file there.
			target.delete();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Downloads in the background to filePath and returns that file at once. When the download
	 * has finished, ActivitySearchBellaLiaMusic gets downloadFinish() on the main thread.
	 */
	public static File downloadUsingManager(final Context c, final String url, String filePath, final String title) {
		// The returned File only names the destination. It may not exist yet, and won't exist if
		// the download fails, because the copy runs on a new thread.
		final File file = new File(filePath);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File done = downloadUrl(url, file);
				// The result is posted to the main looper because toasts and the activity callback
				// must run on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (done == null) {
							ToastCustomed.makeText(c, "Download failed: " + title, Toast.LENGTH_LONG).show();
						} else if (c instanceof ActivitySearchBellaLiaMusic) {
							((ActivitySearchBellaLiaMusic) c).downloadFinish();
						}
					}
				});
			}
		}, "download").start();
		return file;
	}

	/** Percent-encodes spaces, controls and non-ASCII characters; keeps the rest of the URL. */
	public static String encondeUrlString(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Works on the UTF-8 bytes: "a b" gives "a%20b" and "é" (C3 A9) gives "%C3%A9". Printable
		// ASCII, including '%', '?' and '&', passes through, so escapes already present are not
		// encoded again.
		for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
			int v = b & 0xff;
			if (v <= 0x20 || v >= 0x7f) {
				sb.append('%').append(String.format(Locale.US, "%02X", v));
			} else {
				sb.append((char) v);
			}
		}
		return sb.toString();
	}

	public static String getUsableUrl(String url) throws MalformedURLException, URISyntaxException {
		URL u = new URL(url);
		// The multi-argument URI constructor quotes characters that are illegal in each component,
		// and toASCIIString then encodes any non-ASCII ones. A port of -1 from getPort means no
		// port. Text that URL can't parse throws.
		return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
	}

	public static Bundle parseUrl(String url) {
		Bundle b = new Bundle();
		if (url == null || url.indexOf('?') < 0) {
			return b;
		}
		// Everything after the first '?' is split on '&': "?k=1&flag&n=%20v" gives k="1", flag=""
		// and n=" v". A repeated key keeps its last value.
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			// Empty pieces, from "&&" or a trailing '&', are skipped.
			if (pair.isEmpty()) {
				continue;
			}
			try {
				b.putString(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				Log.w(TAG, "bad url parameter: " + pair);
			}
		}
		return b;
	}

	/** Where the app's servers are when "server_url" is not set: this machine, the port the code names. */
	private static final String SERVER_URL_DEFAULT = "http://127.0.0.1:7979";

	/**
	 * The app reaches its servers through the preference "server_url" (SERVER_URL_DEFAULT when it
	 * is not set): its scheme, host and port replace those of url. A url without a scheme is
	 * returned unchanged.
	 */
	public static String serverUrl(Context c, String url) {
		// The setting is read on every call, so a change applies to the next request without a
		// restart.
		String server = PreferenceManager.getDefaultSharedPreferences(c).getString("server_url", null);
		if (server == null || server.trim().isEmpty()) {
			server = SERVER_URL_DEFAULT;
		}
		String base = url == null ? "" : urlBase(url);
		// Relative urls come back as given, and null returns null.
		if (base.isEmpty()) {
			return url;
		}
		return urlBase(server.trim()) + url.substring(base.length());
	}

	/** "scheme://host:port" of u, or "" when u has no scheme. */
	private static String urlBase(String u) {
		int s = u.indexOf("://");
		if (s < 0) {
			return "";
		}
		int e = s + 3;
		while (e < u.length() && "/?#".indexOf(u.charAt(e)) < 0) {
			e++;
		}
		return u.substring(0, e);
	}

	// ---------- strings

	private static final Random random = new Random();
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * Letters a to z and digits only, which fits file names. len 0 gives "".
	 */
	public static String getRandomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static int countSubString(String s, String sub) {
		if (s == null || sub == null || sub.isEmpty()) {
			return 0;
		}
		int count = 0;
		// Counts non-overlapping matches: "aaaa" with "aa" gives 2, because each search resumes
		// after a whole match. An empty sub would never advance, hence the early 0 above.
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
			count++;
		}
		return count;
	}

	// ---------- bitmaps

	/** Decodes f with the largest power-of-2 sample that keeps width*height within maxPixels. */
	public static Bitmap scaleImageToBitmap(File f, int maxPixels) {
		BitmapFactory.Options o = getImageProperties(f);
		// When f is not a readable image, the bounds-only decode leaves a non-positive size, and
		// the method returns null here.
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For a 4000x3000 image and maxPixels 1,800,000: sample 1 gives 12,000,000 and sample 2
		// gives 3,000,000, both too big; sample 4 gives 1000x750 = 750,000, which fits. The long
		// cast stops the product overflowing int.
		while ((long) (o.outWidth / sample) * (o.outHeight / sample) > maxPixels) {
			sample *= 2;
		}
		BitmapFactory.Options d = new BitmapFactory.Options();
		d.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), d);
		if (b == null) {
			return null;
		}
		int degrees = 0;
		try {
			// Applies the EXIF rotation after decoding so a sideways-stored photo comes back
			// upright. Missing EXIF, or a mirrored orientation, leaves the image as decoded.
			switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
				default: break;
			}
		} catch (IOException e) {
			Log.w(TAG, "no exif: " + f);
		}
		if (degrees != 0) {
			Bitmap r = rotateBitmap(b, degrees);
			// For 90, 180 or 270 degrees rotateBitmap returns a new bitmap, so the decoded one is
			// recycled and only the rotated one is returned.
			b.recycle();
			b = r;
		}
		return b;
	}

	public static void scaleImageFile(File in, File out) {
		// Caps the result at 1,800,000 pixels by power-of-2 sampling, upright by EXIF. in and out
		// may be the same file, because in is fully decoded before out is written.
		saveOrLog(scaleImageToBitmap(in, 1800000), in, out);
	}

	private static void saveOrLog(Bitmap b, File in, File out) {
		if (b == null) {
			Log.e(TAG, "cannot decode " + in);
			return;
		}
		try {
			saveBitmapToFile(b, out);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + out, e);
		}
	}

	/**
	 * getConfig can be null for bitmaps whose format has no public Config; those copies use
	 * ARGB_8888.
	 */
	private static Bitmap.Config configOf(Bitmap b) {
		return b.getConfig() != null ? b.getConfig() : Bitmap.Config.ARGB_8888;
	}

	/** A new bitmap fitting b into maxW x maxH with its aspect ratio. */
	public static Bitmap scaleBitmap(Bitmap b, int maxW, int maxH) {
		// The smaller ratio wins: 400x300 into 200x200 gives scale 0.5 and 200x150. Smaller images
		// are enlarged too, so 100x50 becomes 200x100.
		float scale = Math.min((float) maxW / b.getWidth(), (float) maxH / b.getHeight());
		int w = Math.max(1, Math.round(b.getWidth() * scale));
		int h = Math.max(1, Math.round(b.getHeight() * scale));
		// Returns a copy even when the size is unchanged, because createScaledBitmap may hand back
		// b itself. The caller can then recycle b and the result separately.
		if (w == b.getWidth() && h == b.getHeight()) {
			return b.copy(configOf(b), true);
		}
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		if (degrees % 360 == 0) {
			// Multiples of 360, including 0 and -360, return a mutable copy rather than b, so the
			// caller may recycle b on either branch.
			return b.copy(configOf(b), true);
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/** A blurred copy of src (box blur, three passes, on a quarter-size copy); null on failure. */
	public static Bitmap blurBitmap(Bitmap src, int radius, Context c) {
		try {
			// Blurring at quarter size cuts the work about 16-fold and widens the blur, since each
			// pixel there covers about 4x4 source pixels. A 10x6 source becomes 2x1; sides smaller
			// than 4 are clamped to 1.
			int w = Math.max(1, src.getWidth() / 4), h = Math.max(1, src.getHeight() / 4);
			Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
			int[] px = new int[w * h];
			small.getPixels(px, 0, w, 0, 0, w, h);
			// When src is already w x h, createScaledBitmap may return src itself, which belongs
			// to the caller and must not be recycled.
			if (small != src) {
				small.recycle();
			}
			int r = Math.max(1, radius);
			int[] tmp = new int[w * h];
			// Three rounds of box passes approximate a Gaussian blur. tmp receives each horizontal
			// pass and px each vertical one, so px holds the final pixels.
			for (int pass = 0; pass < 3; pass++) {
				boxBlur(px, tmp, w, h, r, true);
				boxBlur(tmp, px, w, h, r, false);
			}
			Bitmap blurred = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
			Bitmap out = Bitmap.createScaledBitmap(blurred, src.getWidth(), src.getHeight(), true);
			if (out != blurred) {
				blurred.recycle();
			}
			return out;
		} catch (Exception | OutOfMemoryError e) {
			Log.e(TAG, "blur failed", e);
			return null;
		}
	}

	/** One box-blur pass along rows (horizontal) or columns, from in to out. */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		// Rows use step 1 and start l*w, columns use step w and start l, so start + k*step walks
		// one line in either direction.
		int lines = horizontal ? h : w, len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		for (int l = 0; l < lines; l++) {
			int start = horizontal ? l * w : l;
			for (int i = 0; i < len; i++) {
				int a = 0, rr = 0, gg = 0, bb = 0, n = 0;
				// Near the edges the window is cut and n shrinks: i = 0 with r = 2 averages 3
				// pixels, not 5.
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int p = in[start + k * step];
					// The unsigned shift keeps alpha from sign-extending; masking is enough for
					// the other channels.
					a += p >>> 24;
					rr += (p >> 16) & 0xff;
					gg += (p >> 8) & 0xff;
					bb += p & 0xff;
					n++;
				}
				// Each channel average is at most 255, so the shifted channels don't overlap.
				out[start + i * step] = (a / n) << 24 | (rr / n) << 16 | (gg / n) << 8 | (bb / n);
			}
		}
	}

	/** The image scaled into w x h, centred on black; crop fills the frame instead of fitting. */
	private static Bitmap padImage(File image, int w, int h, boolean crop, int dissolve) {
		// Decodes at most 4*w*h pixels, which is enough detail for the frame while bounding
		// memory. The product is computed in long and clamped to int.
		Bitmap src = scaleImageToBitmap(image, (int) Math.min(Integer.MAX_VALUE, 4L * w * h));
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.BLACK);
		float sx = (float) w / src.getWidth(), sy = (float) h / src.getHeight();
		// For 1000x500 into 500x500, sx is 0.5 and sy is 1. Fitting uses 0.5, giving 500x250 with
		// black bands of 125 above and below. Cropping uses 1, keeping 1000x500 centred with 250
		// cut off each side.
		float s = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		float dw = src.getWidth() * s, dh = src.getHeight() * s;
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		// dissolve 0 is opaque and 100 invisible; 25 gives 255*75/100 = 191 by integer division.
		// Values outside 0..100 are clamped.
		p.setAlpha(255 * (100 - Math.max(0, Math.min(100, dissolve))) / 100); // dissolve: percent faded
		canvas.drawBitmap(src, null, new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2), p);
		// src was decoded here, so it is recycled here; out goes to the caller.
		src.recycle();
		return out;
	}

	/**
	 * Fit mode with no crop: the whole image stays visible, with black bands where the ratios
	 * differ.
	 */
	public static Bitmap addPaddingToImage(Global g, File image, int w, int h, int dissolve) {
		return padImage(image, w, h, false, dissolve);
	}

	/** isSquare: 0 keep ratio, 1 fit into the square, 2 square crop. in and out may be the same. */
	public static void addPaddingToImageFile(Global g, File in, int w, int h, File out, int isSquare) {
		// 0 and 1 both fit, and only 2 crops. The frame is always w x h, so a square result comes
		// from the caller passing w == h.
		saveOrLog(padImage(in, w, h, isSquare == 2, 0), in, out);
	}

	public static BitmapFactory.Options getImageProperties(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
		// pixels, and decodeFile returns null by design.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		return o;
	}

	public static Bitmap getBitmapFromAsset(Context c, String assetName) {
		try {
			InputStream in = c.getAssets().open(assetName);
			try {
				// Returns null when the asset's data can't be decoded. The stream is closed either
				// way.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "no asset " + assetName);
			return null;
		}
	}

	/** A library object by file name (see UtilsGalleZo), or an image by absolute path. */
	public static Bitmap getBitmapFromLibrary(Global g, String fileName) {
		File f = new File(fileName);
		// Only an existing absolute file is read as a path, capped at 1,800,000 pixels. Anything
		// else, including an absolute path to a missing file, goes to the library lookup.
		if (f.isAbsolute() && f.isFile()) {
			return scaleImageToBitmap(f, 900 * 2000);
		}
		return UtilsGalleZo.getBitmapFromLibrary(g, fileName);
	}

	public static File getImageFileFromLibrary(Global g, String fileName) {
		// Only builds the path; the file may not exist.
		return new File(g.tempLibraryFolder, fileName);
	}

	public static Bitmap createViewSnapshot(View v) {
		// A view that has not been laid out yet has size 0, which createBitmap rejects, so such a
		// view gives a 1x1 snapshot.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void writeBitmap(Bitmap b, File f, Bitmap.CompressFormat format, int quality) throws IOException {
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(f);
		try {
			// compress returns false when the bitmap can't be encoded; that becomes an
			// IOException, like a write error.
			if (!b.compress(format, quality, out)) {
				throw new IOException("cannot encode " + f);
			}
		} finally {
			out.close();
		}
	}

	/** Writes b as JPEG (creating the folders), then recycles it. A null b does nothing. */
	public static void saveBitmapToFile(Bitmap b, File f) throws IOException {
		if (b == null) {
			return;
		}
		writeBitmap(b, f, Bitmap.CompressFormat.JPEG, 90);
		// Recycled only after a successful write, and b must not be used afterwards.
		// saveBitmapToFileNoRecycle keeps b usable.
		b.recycle();
	}

	public static void saveBitmapToFileNoRecycle(Bitmap b, File f) {
		if (b == null) {
			return;
		}
		try {
			writeBitmap(b, f, Bitmap.CompressFormat.JPEG, 90);
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + f, e);
		}
	}

	public static void saveBitmapToPNG(Bitmap b, File f) throws IOException {
		if (b == null) {
			return;
		}
		// PNG is lossless, so the encoder ignores the quality 100. b stays usable afterwards.
		writeBitmap(b, f, Bitmap.CompressFormat.PNG, 100);
	}

	/** Copies image into DCIM/<app name>, has it scanned, and toasts the result. */
	public static void saveImageToGallery(Context c, File image) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), c.getString(R.string.app_name));
		// Keeps the file name, so an earlier picture with the same name in that folder is
		// overwritten.
		File dst = new File(dir, image.getName());
		try {
			dir.mkdirs();
			copyFile(image, dst);
			// Scanning makes the copy appear in gallery apps. The null callback means nothing
			// waits for the scan.
			MediaScannerConnection.scanFile(c, new String[] {dst.getAbsolutePath()}, null, null);
			ToastCustomed.makeText(c, "Saved: " + dst.getAbsolutePath(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e(TAG, "cannot save " + image, e);
			ToastCustomed.makeText(c, "Failed to save the picture", Toast.LENGTH_SHORT).show();
		}
	}

	/** Writes the frame at timeUs (or, when timeUs < 0, the last frame) of video to out as JPEG. */
	private static void videoFrame(File video, long timeUs, File out) {
		MediaMetadataRetriever r = new MediaMetadataRetriever();
		try {
			r.setDataSource(video.getAbsolutePath());
			if (timeUs < 0) {
				String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// Duration metadata is in milliseconds and getFrameAtTime takes microseconds,
				// hence the * 1000. Missing metadata falls back to time 0.
				timeUs = d == null ? 0 : Long.parseLong(d) * 1000L;
			}
			Bitmap b = r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
			if (b == null) {
				// When the exact frame can't be decoded (null), the preceding key frame is tried.
				b = r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
			}
			// saveBitmapToFile recycles b. A null b writes nothing and leaves out untouched.
			saveBitmapToFile(b, out);
		} catch (Exception e) {
			Log.e(TAG, "no frame from " + video, e);
		} finally {
			try {
				// Runs in finally, so the native retriever is released on every path; a failure
				// here is only logged.
				r.release();
			} catch (Exception e) {
				Log.w(TAG, "release failed");
			}
		}
	}

	public static void getVideoThumbnailAtTime(Context c, File video, int ms, File out) {
		// Milliseconds to microseconds: 1500 ms becomes 1,500,000.
		videoFrame(video, ms * 1000L, out);
	}

	public static void getVideoThumbnailAtLast(Context c, File video, File out) {
		videoFrame(video, -1, out);
	}

	// ---------- easing (t elapsed, d duration, b start, c change)

	public static double easeInOutQuint(double t, double d, double b, double c) {
		// With d = 0 the end value b + c is returned instead of dividing by zero.
		if (d == 0) {
			return b + c;
		}
		// t becomes progress in half-durations, 0 to 2. The first half rises as t^5, and the
		// second mirrors it with t - 2 in -1..0. At t = d/2, t is 1, so the second branch runs and
		// gives c/2*(-1+2)+b = b + c/2.
		t /= d / 2;
		if (t < 1) {
			return c / 2 * t * t * t * t * t + b;
		}
		t -= 2;
		return c / 2 * (t * t * t * t * t + 2) + b;
	}

	public static double easeLinear(double t, double d, double b, double c) {
		if (d == 0) {
			return b + c;
		}
		// Example: t = 3, d = 4, b = 10, c = 20 gives 20*3/4 + 10 = 25.
		return c * t / d + b;
	}

	// ---------- numbers, times and speeds

	/** "a/b" or a decimal, with an optional trailing unit word; 0 for null or bad input. */
	public static double parseFraction(String s) {
		if (s == null) {
			return 0;
		}
		String v = s.trim();
		// Everything after the first space is dropped, so "1/10 sec" parses as 0.1 and "2 secs" as
		// 2. A zero denominator gives 0 instead of infinity.
		if (v.indexOf(' ') > 0) {
			v = v.substring(0, v.indexOf(' '));
		}
		try {
			int slash = v.indexOf('/');
			if (slash < 0) {
				return Double.parseDouble(v);
			}
			double den = Double.parseDouble(v.substring(slash + 1));
			return den == 0 ? 0 : Double.parseDouble(v.substring(0, slash)) / den;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String milliseconds2SecondString(int ms) {
		// 1500 ms gives "1.500".
		return String.format(Locale.US, "%.3f", ms / 1000.0);
	}

	public static String milliseconds2TimeString(int ms) {
		// Minutes, seconds and truncated tenths: 75,340 ms gives "1:15.3".
		return String.format(Locale.US, "%d:%02d.%d", ms / 60000, (ms / 1000) % 60, (ms % 1000) / 100);
	}

	/** Per-frame durations in seconds for the speed bar (0..100), shortest first. */
	private static final String[] FRAME_DURATIONS = {"1/30", "1/25", "1/20", "1/15", "1/12", "1/10", "1/8", "1/6", "1/5",
			"1/4", "1/3", "1/2", "1", "2", "3", "4", "5"};

	public static String mapVideoSpeedProgressToDuration(Global g, int progress, boolean withUnit, String sec, String secs) {
		int p = Math.max(0, Math.min(100, progress));
		// 17 entries spread over 0..100 by index = round(p*16/100): p = 50 gives index 8, "1/5",
		// and p = 100 gives 16, "5".
		String d = FRAME_DURATIONS[Math.round(p * (FRAME_DURATIONS.length - 1) / 100f)];
		if (!withUnit) {
			return d;
		}
		// Durations up to 1 take the singular unit, so "1 sec" but "2 secs".
		return d + " " + (parseFraction(d) <= 1 ? sec : secs);
	}

	/** "1/10 sec" gives "10"; "2 secs" gives "1/2". */
	public static String mapDurationToFrameRate(String durationWithUnit, String sec, String secs) {
		String d = durationWithUnit == null ? "" : durationWithUnit;
		// secs is removed before sec. When sec is a prefix of secs, removing sec first would leave
		// a stray tail such as "s" that parseFraction can't read.
		if (secs != null) {
			d = d.replace(secs, "");
		}
		if (sec != null) {
			d = d.replace(sec, "");
		}
		double seconds = parseFraction(d.trim());
		if (seconds <= 0) {
			return "1";
		}
		// Durations of 1 s or less become a whole rate, so "1/4 sec" gives "4". Longer ones stay a
		// fraction, so "3 secs" gives "1/3". Empty or bad input gives "1".
		return seconds <= 1 ? number(1 / seconds) : "1/" + number(seconds);
	}

	/** A whole number without decimals, otherwise up to 3 decimals. */
	private static String number(double v) {
		// Values within 1e-6 of a whole number print bare, which absorbs floating-point error in
		// results such as 1/(1/30). Otherwise trailing zeros are cut, so 2.5 prints as "2.5".
		if (Math.abs(v - Math.round(v)) < 1e-6) {
			return Long.toString(Math.round(v));
		}
		return String.format(Locale.US, "%.3f", v).replaceAll("0+$", "");
	}

	public static int mapFrameRateToDuration(String framerate) {
		double f = parseFraction(framerate);
		if (f <= 0) {
			return 1;
		}
		// Seconds per frame, rounded: "1/3" gives 3, "1/2" gives 2 and "2" gives 1, while rates
		// above 2 round to 0. Non-positive or bad input gives 1.
		return (int) Math.round(1 / f);
	}

	/** The smallest speed progress whose frame duration is at least 1 second. */
	public static int getFrameTransitionMinProgress() {
		// Recomputed from the table on each call. With the current table it returns the first p
		// whose index reaches "1" (index 12): round(71*16/100) is 11 and round(72*16/100) is 12,
		// so the result is 72.
		for (int p = 0; p <= 100; p++) {
			if (parseFraction(mapVideoSpeedProgressToDuration(null, p, false, "", "")) >= 1) {
				return p;
			}
		}
		return 100;
	}

	/** Frames per second for extraction, by the extract-speed bar (0..100, 5 per step). */
	private static final String[] EXTRACT_RATES = {"1/5", "1/3", "1/2", "1", "2", "3", "4", "5", "6", "8", "10", "12",
			"15", "20", "24", "25", "30"};

	/** Sets Global.framerate_extract from the bar and returns the hint, e.g. "2 / sec" or "1 / 3 secs". */
	public static String mapExtractSpeedProgressToFramerate(int progress, String sec, String secs) {
		// progress / 5 picks the entry, so 0 to 4 give "1/5" and 15 gives "1". Progress from 80 up
		// clamps to "30", and below -4 it clamps to "1/5".
		String rate = EXTRACT_RATES[Math.max(0, Math.min(EXTRACT_RATES.length - 1, progress / 5))];
		// Side effect: writing the hint also sets the shared static rate.
		Global.framerate_extract = rate;
		if (rate.startsWith("1/")) {
			return "1 / " + rate.substring(2) + " " + secs;
		}
		return rate + " / " + sec;
	}

	private static final String[] CLIP_SPEEDS = {"0.25x", "0.5x", "1x", "2x", "4x"};

	public static String mapChangedVideoSpeedProgressToString(int progress) {
		// Here progress is an index from 0 to 4, not 0 to 100; 2 is "1x".
		return CLIP_SPEEDS[Math.max(0, Math.min(CLIP_SPEEDS.length - 1, progress))];
	}

	public static int getProgressFromVideoSpeedProgress(String speed) {
		int i = Arrays.asList(CLIP_SPEEDS).indexOf(speed);
		// Unknown strings, null included, fall back to 2, the "1x" position.
		return i >= 0 ? i : 2;
	}

	/** "f7^Fade out^.jpg" gives "^Fade out^"; "" when there is no tag. */
	public static String getFrameTransitionTag(String fileName) {
		if (fileName == null) {
			return "";
		}
		int a = fileName.indexOf('^'), b = fileName.lastIndexOf('^');
		// The span runs from the first '^' to the last, so a single '^' gives "" and any carets in
		// between are kept.
		return a >= 0 && b > a ? fileName.substring(a, b + 1) : "";
	}

	/** Moves item from so that it lands before the original index to, in both lists. */
	public static void updatePaste(ArrayList<File> files, ArrayList<Boolean> selects, int from, int to) {
		// Removing at from shifts later items left, hence to - 1 when moving down. In [a,b,c,d,e],
		// from 1 to 4 gives target 3 and [a,c,d,b,e], so b sits before e, which was at 4. Both
		// lists must have the same length, or the indexes go out of range.
		int target = from < to ? to - 1 : to;
		File f = files.remove(from);
		Boolean s = selects.remove(from);
		files.add(target, f);
		selects.add(target, s);
	}

	// ---------- preferences

	private static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static void setPreference(Context c, String key, boolean v) {
		// apply writes to disk in the background; later reads see the new value at once.
		prefs(c).edit().putBoolean(key, v).apply();
	}

	/** A null value removes the key. */
	public static void setPreference(Context c, String key, String v) {
		if (v == null) {
			prefs(c).edit().remove(key).apply();
		} else {
			prefs(c).edit().putString(key, v).apply();
		}
	}

	public static void setPreference(Context c, String key, int v) {
		prefs(c).edit().putInt(key, v).apply();
	}

	public static String getPrefrenceVersionName(Context c) {
		return prefs(c).getString("version-name", null);
	}

	public static boolean getPreferenceReceiveNotifiactions(Context c) {
		// An unset preference counts as true.
		return prefs(c).getBoolean("receive_notification", true);
	}

	public static boolean getPreferenceRemoveEndingLogo(Context c) {
		String v = prefs(c).getString(c.getString(R.string.ending_logo_title), null);
		// The stored value must equal the ending_logo_remove string exactly; an unset preference
		// gives false.
		return c.getString(R.string.ending_logo_remove).equals(v);
	}

	public static String getPreferenceLogoPath(Context c) {
		return prefs(c).getString("PREFERENCE_LOGO_PATH", null);
	}

	public static String getDirectedBy(Context c) {
		return prefs(c).getString("directed_by", null);
	}

	public static void setDirectedBy(Context c, String s) {
		setPreference(c, "directed_by", s);
	}

	/** The title of the current project: its title.txt, else the {title} in its folder name, else null. */
	public static String getProjectTitle(Global g) {
		if (g.tempProjectFolder == null) {
			return null;
		}
		File f = new File(g.tempProjectFolder, "title.txt");
		if (f.isFile()) {
			try {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				copyStream(new FileInputStream(f), data);
				// Read as UTF-8 and trimmed. An empty file returns null right away without trying
				// the folder name, while a read error falls through to it.
				String t = data.toString("UTF-8").trim();
				return t.isEmpty() ? null : t;
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + f, e);
			}
		}
		String name = g.tempProjectFolder.getName();
		int a = name.indexOf('{'), b = name.indexOf('}');
		// Takes the text between the first '{' and the first '}': "x{Trip}y" gives "Trip". "{}",
		// or a '}' before the '{', gives null.
		return a >= 0 && b > a + 1 ? name.substring(a + 1, b) : null;
	}

	/** Stores the title in the project's title.txt (the folder is not renamed); null/empty clears it. */
	public static void saveProjectTitle(Global g, String title) {
		if (g.tempProjectFolder == null) {
			return;
		}
		File f = new File(g.tempProjectFolder, "title.txt");
		// Deleting title.txt makes getProjectTitle fall back to the folder name.
		if (title == null || title.trim().isEmpty()) {
			f.delete();
			return;
		}
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				// Written trimmed and in UTF-8, the same form getProjectTitle reads back.
				out.write(title.trim().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + f, e);
		}
	}

	public static int getNumberOfVideosCreated(Context c) {
		return prefs(c).getInt("number_of_videos_created", 0);
	}

	public static void incrementNumberOfVideosCreated(Context c) {
		setPreference(c, "number_of_videos_created", getNumberOfVideosCreated(c) + 1);
	}

	public static boolean getAlreadyRated(Context c) {
		return prefs(c).getBoolean("already_rated", false);
	}

	public static void setAlreadyRated(Context c) {
		setPreference(c, "already_rated", true);
	}

	private static final String PREFERENCE_PROMO = "promo_code_used";

	public static boolean getPromoOrNot(Context c) {
		return prefs(c).getBoolean(PREFERENCE_PROMO, false);
	}

	/** No promo-code rule (local list or server check) exists in the project, so no code is valid. */
	private static boolean isValidPromoCode(String code) {
		return false;
	}

	/** Asks for a promo code; a valid one gives pro, any other shows a toast. */
	public static void usePromoCode(final ActivityIAPBase act) {
		final EditText input = new EditText(act);
		input.setSingleLine(true);
		new AlertDialog.Builder(act).setTitle("Promo code").setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String code = input.getText().toString().trim();
						if (isValidPromoCode(code)) {
							setPreference(act, PREFERENCE_PROMO, true);
							act.Global().hasPro = true;
							act.showDialogAfterPromoCode(false);
						} else {
							Log.i(TAG, "promo code rejected");
							ToastCustomed.makeText(act, "Invalid promo code", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static boolean getUseAddingForFree(Context c) {
		return prefs(c).getBoolean("use_adding_for_free", false);
	}

	public static int getDaysSinceInstall(Context c) {
		try {
			long installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).firstInstallTime;
			// Whole days, truncated, at 86,400,000 ms per day: 47 hours gives 1.
			return (int) ((System.currentTimeMillis() - installed) / 86400000L);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// ---------- device

	/** Makes sure the application's working folders exist (storage permission may come late). */
	public static void applicationInit(Activity a) {
		try {
			// Acts only when the application object is Global. Errors are logged, so a failure
			// here doesn't stop the calling activity.
			if (a.getApplicationContext() instanceof Global) {
				((Global) a.getApplicationContext()).createFolders();
			}
		} catch (Exception e) {
			Log.e(TAG, "applicationInit", e);
		}
	}

	/** Free MB on the storage holding the working folder. */
	public static long getStorageAvailable() {
		try {
			// Bytes to MiB by integer division. 0 is also returned when the stats can't be read.
			return new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes() / (1024 * 1024);
		} catch (Exception e) {
			Log.e(TAG, "no storage stats", e);
			return 0;
		}
	}

	public static boolean isAppInstalled(String pkg, Context c) {
		try {
			// getPackageInfo throws NameNotFoundException for a package it can't find, which means
			// false here.
			c.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo returns null; isConnected decides
		// otherwise.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isBigScreen(Context c) {
		Configuration conf = c.getResources().getConfiguration();
		// Either a large layout bucket or a smallest width of 600 dp counts. The buckets are
		// ordered, so >= LARGE also covers XLARGE.
		return (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
				|| conf.smallestScreenWidthDp >= 600;
	}

	public static int dpToPx(Resources r, int dp) {
		// 16 dp at density 2.0 gives 32 px; at 1.5 it gives 24.
		return Math.round(dp * r.getDisplayMetrics().density);
	}

	/** Opens appUri, or webUrl when no app handles it. */
	private static void openPage(Activity a, String appUri, String webUrl) {
		try {
			// ActivityNotFoundException means no installed app handles the app link's scheme, so
			// the web address is tried next. If nothing handles that either, the failure is only
			// logged.
			a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
		} catch (ActivityNotFoundException e) {
			try {
				a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
			} catch (ActivityNotFoundException e2) {
				Log.e(TAG, "no app for " + webUrl);
			}
		}
	}

	public static void likeOnFacebook(Activity a) {
		openPage(a, "fb://facewebmodal/f?href=https://www.facebook.com/bellalia", "https://www.facebook.com/bellalia");
	}

	public static void followOnTwitter(Activity a) {
		openPage(a, "twitter://user?screen_name=bellalia", "https://twitter.com/bellalia");
	}
}
