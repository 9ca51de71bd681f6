/*
 * Shows the Instagram authorize page in a WebView inside a dialog and turns the redirect to
 * OAUTHCALLBACK_URI into a listener callback. OAuthWebViewClient watches every URL: once one
 * starts with the callback prefix it rewrites the fragment into a query, parses the parameters
 * into a Bundle, calls onComplete with them or onCancel on an access-denied error, and dismisses
 * the dialog. A load error dismisses the dialog without calling the listener. The progress bar is
 * shown when a page starts loading and hidden when it finishes.
 */
package tv.bellalia.instagram;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;

public class InstagramOAuthDialog extends Dialog {
  
  private static final String TAG = InstagramOAuthDialog.class.getSimpleName();
  
  /**
   * InstagramClient sends this as redirect_uri; the client here stops treating pages as normal
   * once a URL begins with it.
   */
  public static final String OAUTHCALLBACK_URI = "http://oauth-callback.example/redirect-instagram";

  private ProgressBar progressbar;

  private Context mContext;
  
  private String mUrl;
  
  private GenericDialogListener mListener;
  
  private WebView mWebView;

  public InstagramOAuthDialog(Context context, String url, GenericDialogListener listener) {
      super(context);
      this.mContext = context;
      this.mUrl = url;
      this.mListener = listener;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_instagram);
    // Cancelling by back or outside touch only closes the dialog; no cancel listener is set here,
    // so mListener is not told.
    setCanceledOnTouchOutside(true);
    setCancelable(true);
    
    mWebView = (WebView) findViewById(R.id.webview);
    mWebView.setVerticalScrollBarEnabled(true);
    mWebView.setHorizontalScrollBarEnabled(true);
    
    mWebView.setWebViewClient(new OAuthWebViewClient());
    mWebView.getSettings().setJavaScriptEnabled(true);
    
    mWebView.loadUrl(mUrl);
    
    progressbar = (ProgressBar) findViewById(R.id.loading);
  }

  
  private class OAuthWebViewClient extends WebViewClient {
      
	  /**
	   * Set on the first successful callback so later callback pages do not report completion
	   * again.
	   */
	  String urldone = null;
      
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          super.onReceivedError(view, errorCode, description, failingUrl);
          // Closes the dialog without calling any listener method, so the caller gets no outcome.
          dismiss();
      }
      
      @Override
      public void onPageStarted(WebView webView, String url, Bitmap favicon) {
          // The callback URL carries the access token, so only its prefix is logged
          Log.d(TAG, "onPageStarted->Webview loading URL: " + (url.startsWith(OAUTHCALLBACK_URI) ? OAUTHCALLBACK_URI : url));
          // Sends the callback URL to onPageFinished as soon as loading starts, so the token is
          // read without waiting for the page at that address.
          if (url.startsWith(OAUTHCALLBACK_URI)) {
              onPageFinished(webView, url);
          } else {
              super.onPageStarted(webView, url, favicon);
              progressbar.setVisibility(View.VISIBLE);
          }
      }
      
      public void onPageFinished(WebView view, String url) {
    	  
    	  
          Log.d(TAG, "onPageFinished->Webview URL: " + (url.startsWith(OAUTHCALLBACK_URI) ? OAUTHCALLBACK_URI : url));
          super.onPageFinished(view, url);
          try {
            progressbar.setVisibility(View.GONE);
          } catch (Exception e) {
            Log.w(TAG, "wtf exception onPageFinished! " + e.toString());
          }
          if (url.startsWith(OAUTHCALLBACK_URI)) {
              // Turns the fragment into a query string, so
              // ".../redirect-instagram#access_token=XYZ" becomes
              // ".../redirect-instagram?access_token=XYZ" and parseUrl can read the parameters.
              url = url.replace("#", "?");
              Bundle values = UtilsBellaLia.parseUrl(url);
              String error = null;
              if (values.containsKey("error")) {
                  error = values.getString("error");
              }
              // "error" is preferred; "error_description" is used only when no "error" key exists.
              if (error == null) {
                  if (values.containsKey("error_description")) {
                      error = values.getString("error_description");
                  } 
              }
              if (error != null) {
                  // Only these two values map to onCancel; any other error dismisses the dialog
                  // with no callback.
                  if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                      mListener.onCancel();
                  }
              } else {
            	  // the callback can arrive twice; report completion only once
            	  if(urldone==null) {
            		  urldone = url;
	                  mListener.onComplete(values);
            	  }
              }
              // Runs for every callback URL, whether it succeeded, was denied or failed.
              dismiss();
          }
      }
      
  }
  
}
