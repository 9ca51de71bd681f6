/*
 * Shows the page named by the intent's "url" extra in a JavaScript-enabled WebView. A progress bar
 * appears while a page loads and hides at 100%. Without the extra, the activity finishes at once
 * and no view is set up, which is why the pause and resume handlers check myWebView for null.
 */
package tv.bellalia;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class ActivityWebView extends ActivityIAPBase {
    static final String TAG = "ActivityWebView";
    ProgressBar progressBar;

    WebView myWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if( intent.getStringExtra("url") != null ) {
            setContentView(R.layout.activity_webview);
            myWebView = (WebView)findViewById(R.id.webview);
            
            // With a WebViewClient set, links the user follows load inside this WebView instead of
            // being handed to another app.
            myWebView.setWebViewClient(new WebViewClient());
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            progressBar = (ProgressBar)findViewById(R.id.loading_progress);
            myWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The progress bar is hidden again when we reach 100%
                    if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                    
                    if( Build.VERSION.SDK_INT >= 11 ) {
                        // On API 11 and up, the bar animates linearly to the new value over 100 ms
                        // instead of jumping to it.
                        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                        animation.setDuration(100); // 0.1 second
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                        
                    } else
                        progressBar.setProgress(progress);
                        
                    // The bar hides at exactly 100.
                    if (progress == 100) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }       
                }
            });
            myWebView.loadUrl(intent.getStringExtra("url"));
        } else finish();
    }
    
    /**
     * Takes a View so it can serve as a click handler, and behaves like the system back key.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if( myWebView != null ) myWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if( myWebView != null ) myWebView.onPause();
    }
}
