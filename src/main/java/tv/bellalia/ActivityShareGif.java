/*
 * Shows the shared GIF in a WebView by loading a small HTML page whose img element points at the
 * file path of shareVideoUri. The URI comes from the intent's "uri" extra only when the inherited
 * shareVideoUri is still null.
 */
package tv.bellalia;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ActivityShareGif extends ActivityShareBase
{
	public static final String TAG = "ActivityShareGif";
	
	WebView gifwebview = null;
	
	public void onBackClick(
			View v)
	{
		this.onBackPressed();
	}
	
	@Override
	public void onCreate(
			Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Global().isGalleZo()) {
		    setContentView(R.layout.activity_share_gif_gallezo);
		} else {
		    setContentView(R.layout.activity_share_gif);
		}
		gifwebview = (WebView) findViewById(R.id.gifwebview);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final Uri videoUri =
			(Uri) this.getIntent().getParcelableExtra("uri");
		if (shareVideoUri==null)
		{
			shareVideoUri = videoUri;
		}

		gifwebview.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = gifwebview.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		
		Log.d(TAG, "shareVideoUri.getPath(): " + shareVideoUri.getPath());
		gifwebview.clearCache(true);
		
		// The path is HTML-escaped so quotes or ampersands in it cannot break the src attribute.
		// The max-width, max-height and auto margins scale the image to fit and center it
		// horizontally.
		String html = "<html><head></head><body style=\"margin: 0px;padding:0px;\">" +
				"<img style=\"max-width:100%;max-height:100%;display: block;margin: 0 auto;\" " +
				"src=\"file://" + TextUtils.htmlEncode(shareVideoUri.getPath()) + "\" /></body></html>";
		gifwebview.loadDataWithBaseURL("", html, "text/html", "utf-8","");
		Log.d(TAG, "shareVideoUri html: " + html);
		
		ad_hint = findViewById(R.id.share_ad_hint);
		popupSupportDialogOrShowAd();
	}
}
