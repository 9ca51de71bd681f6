/*
 * An application subclass that makes the working folders at start and holds state shared by
 * screens and tasks: static video settings, per-process project and purchase fields, lazily
 * created analytics trackers and a video cache proxy. It builds unique project folder names that
 * carry a size and a frame rate in brackets, and it builds and parses online music file names
 * whose title, artist and URL are Base64-encoded between tilde separators. Fields are plain public
 * members that other classes read and write; only the tracker, proxy and typeface caches are
 * synchronized.
 */
package tv.bellalia;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;

/**
 * The application: flavour, working folders, project settings shared by the screens and tasks,
 * and the app's analytics trackers.
 */
public class Global extends Application {
	public static final String TAG = "Global";

	public enum TrackerName {
		TRACKER_BELLALIA
	}

	public enum SlideShowAnimation {
		zoomy, slidy, slidyup, slidyrandom, zoomy2, slidy2, slidyup2, slidyrandom2,
		swingy, shaky, shiny, shinyzoom, darky, random
	}

	// ---------- shared across screens (static)
	public static int duration_video; // ms
	public static int duration_audio; // ms
	public static String framerate_extract; // ffmpeg rate "N" or "1/N"; null = 2
	public static String video_title_font; // file name under assets/fonts
	public static final Boolean trueObject = Boolean.TRUE;
	public static final Boolean falseObject = Boolean.FALSE;
	public static String testingDeviceID;
	public static String socialCurrent = "";
	public static final String[] INSTAGRAM_PERMISSIONS = {"basic"};

	// ---------- working folders
	public File tempFolder;
	public File tempProjectFolder;
	public File tempSelectedFolder;
	public File tempLibraryFolder;

	// ---------- current project / video settings
	public String video_title, video_subtitle;
	public String framerate_video;
	public String sizeVideo = "1234 x 360";
	public String sizeExtract;
	public String secString = "sec", secsString = "secs";
	/**
	 * Built from secsString once at construction; changing secsString later does not change this
	 * text.
	 */
	public String timelapse_interval = "5 " + secsString;
	public int timelapse_size_position, timelapse_interval_position;
	public Camera.Size timelapse_size;
	public boolean usingAnimationInSlideshow, toMakeGif;
	public int animation_len = 3;
	public int video_width, video_height;
	/**
	 * clearSnapLibrary recycles these bitmaps, so none may be drawn after it runs.
	 */
	public HashMap<String, Bitmap> snapLibrary;

	// ---------- purchases (set by ActivityIAPBase from billing)
	public final String PURCHASE_PRO = "tv.bellalia.pro";
	public final String PURCHASE_DRAW_ON_PHOTOS = "tv.bellalia.draw_on_photos";
	public final String PURCHASE_BESTBIT_STYLE_PACK_2 = "tv.bellalia.bestbit_style_pack_2";
	/**
	 * False until billing sets them; useWatermark reads hasPro.
	 */
	public boolean hasPro, hasDrawOnPhotos, hasBestBitStylePack2;
	public String proPrice, drawOnPhotosPrice, priceBestBitStylePack2;

	// ---------- state and settings
	public boolean hasPopStorageWarning;
	public boolean serverHealthy;
	public boolean useParseNotification = true;
	public String deviceId;
	public String LANGUAGE;
	public String YOUTUBE_API_KEY = ""; // no key in the project
	public String YOUTUBE_DEMO_VIDEO_ID = ""; // no demo video in the project
	public String HASHTAG = "#bellalia";
	public String[] YOUTUBE_TAGS = {"bellalia", "stopmotion", "timelapse"};
	public String PROJECT_DEFAULT_TITLE = "Untitled";
	public final String MARK_INTENT_PAINT_PHOTO = "MARK_INTENT_PAINT_PHOTO";
	public final String MARK_INTENT_PAINT_PHOTO_OVERWRITE = "MARK_INTENT_PAINT_PHOTO_OVERWRITE";

	public AppEventsLogger FBLogger;

	@Override
	public void onCreate() {
		super.onCreate();
		tempFolder = new File(Environment.getExternalStorageDirectory(), "BellaLia");
		tempSelectedFolder = new File(tempFolder, ".selected");
		tempLibraryFolder = new File(tempFolder, ".library");
		// The subfolders live inside tempFolder; tempProjectFolder is not set here but by screens
		// that open a project.
		createFolders();

		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Only the CN flavour forces a language; every other flavour leaves LANGUAGE null.
		LANGUAGE = isStopmotionCN() ? "zh" : null;
		FBLogger = AppEventsLogger.newLogger(this);
	}

	/** Creates the working folders, each with a .nomedia. Safe to call again. */
	void createFolders() {
		for (File f : new File[] {tempFolder, tempSelectedFolder, tempLibraryFolder}) {
			// An existing folder or a successful mkdirs gets a .nomedia; a failed mkdirs is
			// skipped silently, which is what lets this run again harmlessly.
			if (f != null && (f.isDirectory() || f.mkdirs())) {
				UtilsBellaLia.createNoMedia(f);
			}
		}
	}

	// ---------- flavour (by application id)
	public boolean isStopmotion() {
		// Each flavour check compares the build's application id exactly, and the ids differ, so
		// at most one of these is true in a build.
		return "tv.bellalia".equals(BuildConfig.APPLICATION_ID);
	}

	public boolean isStopmotionEdu() {
		return "tv.bellalia.edu".equals(BuildConfig.APPLICATION_ID);
	}

	public boolean isStopmotionEduCleverstore() {
		return "tv.bellalia.edu.cleverstore".equals(BuildConfig.APPLICATION_ID);
	}

	public boolean isStopmotionCN() {
		return "tv.bellalia.cn".equals(BuildConfig.APPLICATION_ID);
	}

	public boolean isBestBit() {
		return "com.animatives.bestbit".equals(BuildConfig.APPLICATION_ID);
	}

	public boolean isGalleZo() {
		return "com.gallezo".equals(BuildConfig.APPLICATION_ID);
	}

	public boolean isStopmotionInGeneral() {
		return isStopmotion() || isStopmotionEdu() || isStopmotionEduCleverstore() || isStopmotionCN();
	}

	public boolean useWatermark() {
		if (isGalleZo()) {
			// For GalleZo only the remembered commercial licence counts; hasPro is not consulted.
			return !GlobalGalleZo.getRememberedCommercialLicense(this);
		}
		return !hasPro;
	}

	// ---------- analytics
	private Tracker autoTracker;
	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getAutoTracker() {
		if (autoTracker == null) {
			// Created on first use and then reused; synchronized stops two threads from each
			// creating a tracker.
			autoTracker = GoogleAnalytics.getInstance(this).newTracker("auto");
		}
		return autoTracker;
	}

	public synchronized Tracker getTracker(TrackerName name) {
		Tracker t = trackers.get(name);
		if (t == null) {
			// The tracker is named after the enum constant, e.g. TRACKER_BELLALIA, and cached per
			// constant.
			t = GoogleAnalytics.getInstance(this).newTracker(name.name());
			trackers.put(name, t);
		}
		return t;
	}

	private HttpProxyCacheServer proxy;

	/** The video cache proxy: getProxy().getProxyUrl(url) gives the URL to play. */
	public synchronized HttpProxyCacheServer getProxy() {
		if (proxy == null) {
			// One proxy per process, made on first request.
			proxy = new HttpProxyCacheServer(this);
		}
		return proxy;
	}

	/** The Play licence key: none is in the project, so no licence check can pass with it. */
	public String getPublicKey() {
		return "";
	}

	// ---------- helpers
	public static int adjustProgress(int progress) {
		// Clamps to 0..100, e.g. -5 gives 0 and 140 gives 100.
		return Math.max(0, Math.min(100, progress));
	}

	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	/** A font from assets/fonts, cached by name; Typeface.DEFAULT when the asset is missing. */
	public static Typeface getTypeface(Context c, String fontFile) {
		synchronized (typefaces) {
			Typeface t = typefaces.get(fontFile);
			if (t == null) {
				try {
					// Opening and closing the asset first turns a missing font into an exception
					// caught below, which yields the default face.
					c.getAssets().open("fonts/" + fontFile).close();
					t = Typeface.createFromAsset(c.getAssets(), "fonts/" + fontFile);
				} catch (Exception e) {
					Log.w(TAG, "font not found: " + fontFile);
					t = Typeface.DEFAULT;
				}
				// The fallback is cached too, so a missing font is looked up and logged only once
				// per name.
				typefaces.put(fontFile, t);
			}
			return t;
		}
	}

	public static Typeface getTypefaceGlogal(Context c) {
		return getTypeface(c, "Oswald-Regular.ttf");
	}

	// ---------- project folders: "<date>-<rand>[<size>][<framerate>]" (first [] = size, last [] = rate)
	private String newFolderName(String middle, String size, String rate) {
		String name;
		do {
			// A null size or rate falls back to the defaults written here; e.g. middle
			// "-TimeLapse", size "1280 x 720" and rate "5 secs" give "<date>-<rand>-TimeLapse[1280
			// x 720][5 secs]".
			name = UtilsBellaLia.dateformat.format(new Date()) + "-" + UtilsBellaLia.getRandomString(6) + middle
					+ "[" + (size != null ? size : "1234 x 720") + "]"
					+ "[" + (rate != null ? rate : "2") + "]";
		} while (tempFolder != null && new File(tempFolder, name).exists());
		return name;
	}

	private File createFolder(String name) {
		File f = new File(tempFolder, name);
		f.mkdirs();
		UtilsBellaLia.createNoMedia(f);
		return f;
	}

	public String getEmptyProjectFolderName() {
		return newFolderName("", sizeExtract, framerate_extract);
	}

	public File createEmptyProjectFolder() {
		return createFolder(getEmptyProjectFolderName());
	}

	public File createProjectFolderFromTimeLapse() {
		// Width and height of the chosen camera size fill the size slot, and the interval text,
		// such as "5 secs", fills the rate slot.
		String size = timelapse_size != null ? timelapse_size.width + " x " + timelapse_size.height : null;
		return createFolder(newFolderName("-TimeLapse", size, timelapse_interval));
	}

	public String getVideoExtractProjectFolderName(Uri video) {
		return newFolderName("-Video", sizeExtract, framerate_extract);
	}

	public String getInstagramProjectFolderName() {
		return newFolderName("-Instagram", sizeExtract, framerate_extract);
	}

	public String getFacebookProjectFolderName() {
		return newFolderName("-Facebook", sizeExtract, framerate_extract);
	}

	public void clearSnapLibrary() {
		if (snapLibrary != null) {
			for (Bitmap b : snapLibrary.values()) {
				if (b != null && !b.isRecycled()) {
					// Skips null and already-recycled bitmaps so none is recycled twice; the map
					// is then emptied but kept.
					b.recycle();
				}
			}
			snapLibrary.clear();
		}
	}

	// ---------- online music: "<source>~<b64 title>~<b64 artist>~<b64 url>.<format>"
	private static final String MUSIC_SEP = "~"; // not in the URL-safe Base64 alphabet
	/**
	 * The URL-safe alphabet keeps "/" out of file names, and no padding or wrapping keeps out "="
	 * and line breaks.
	 */
	private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static String b64(String s) {
		return Base64.encodeToString(s.getBytes(UTF8), B64);
	}

	/** The absolute path for a downloaded track; the name keeps the fields and stays within 255 bytes. */
	public String createOnlineMusicFileName(String source, String title, String artist, String url, String format) {
		File folder = new File(tempFolder, ".music");
		folder.mkdirs();
		// Null fields are written as empty strings, which decode back as empty.
		String t = title != null ? title : "", a = artist != null ? artist : "", u = url != null ? url : "";
		String ext = "." + (format != null && !format.isEmpty() ? format : "mp3");
		String name = source + MUSIC_SEP + b64(t) + MUSIC_SEP + b64(a) + MUSIC_SEP + b64(u) + ext;
		// Trims the longer of title and artist one character at a time, title on ties, until the
		// name is at most 255 characters; once both are empty the URL is dropped whole. E.g. a
		// 200-character ASCII title encodes to about 267 characters, so only the title shrinks.
		while (name.length() > 255 && !(t.isEmpty() && a.isEmpty() && u.isEmpty())) {
			if (t.isEmpty() && a.isEmpty()) {
				u = ""; // too long to keep
			} else if (t.length() >= a.length()) {
				t = t.substring(0, t.length() - 1);
			} else {
				a = a.substring(0, a.length() - 1);
			}
			name = source + MUSIC_SEP + b64(t) + MUSIC_SEP + b64(a) + MUSIC_SEP + b64(u) + ext;
		}
		return new File(folder, name).getAbsolutePath();
	}

	/** The decoded fields {title, artist, url}, or null when the name is not an online music name. */
	private static String[] musicFields(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		// The extension is cut at the last dot unless that dot is first; limit -1 keeps trailing
		// empty fields, so an empty URL still gives four parts, the first being the plain source,
		// which is not returned.
		String[] parts = (dot > 0 ? fileName.substring(0, dot) : fileName).split(MUSIC_SEP, -1);
		if (parts.length != 4) {
			return null;
		}
		try {
			String[] r = new String[3];
			for (int i = 0; i < 3; i++) {
				// A part with characters outside the URL-safe alphabet makes decode throw, which
				// marks the name as not a music name.
				r[i] = new String(Base64.decode(parts[i + 1], B64), UTF8);
			}
			return r;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String getMusicTitleFromFilename(String fileName) {
		String[] f = musicFields(fileName);
		// Falls back to the whole file name, so any file has a title; an empty stored title is
		// returned as empty.
		return f != null ? f[0] : fileName;
	}

	public String getMusicArtistFromFilename(String fileName) {
		String[] f = musicFields(fileName);
		// An empty field, as written for a null or trimmed-away artist, comes back as null.
		return f != null && !f[1].isEmpty() ? f[1] : null;
	}

	public String getMusicUrlFromFilename(String fileName) {
		String[] f = musicFields(fileName);
		return f != null && !f[2].isEmpty() ? f[2] : null;
	}
}
