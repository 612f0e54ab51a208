/*
 * Shows the forgot-password web page in a WebView, with a progress bar covering each page load.
 * onCreate builds the address once from the "config-url" extra plus a string resource. onStart
 * then sets up the WebView, starts loading and installs a client. That client swaps in a short
 * HTML message when navigation happens offline or a load times out. Leaving by the home button
 * goes through finish, which adds a slide-out animation.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;

public class ForgotPasswordActivity extends AppCompatActivity {

    final String FILE_CONFIG = "ConfigPreferences";
    final String offlineMessageHtml = "<html><body>Please check your connection</body></html>";
    final String timeoutMessageHtml =  "<html><body>Please try again after sometime</body></html>";

    private WebView wv;
    private ProgressBar progress;
    String url;
    String title;
    Context context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle("Forgot Password?");
        // The resource path is appended as is, with nothing between the two parts, so the extra
        // must already end exactly where that path begins.
        url = this.getIntent().getStringExtra("config-url")+ getResources().getString(R.string.forgot_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        Log.d("Forgot Password URL", url);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStart() {
        super.onStart();
        progress = (ProgressBar) findViewById(R.id.webprogressBar);
        wv = (WebView) findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setInitialScale(100);
        wv.getSettings().setBuiltInZoomControls(true);
        if (url != null)
            wv.loadUrl(url);
        wv.setNetworkAvailable(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from following the link and leaves the offline
                // message loaded here on screen. Returning false lets the WebView load the link
                // itself.
                if (!ConnectionDetector.checkConnection(context)) {
                    view.loadData(offlineMessageHtml, "text/html", "utf-8");
                    return true;
                } else return false;
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only timeouts are handled; any other load error leaves whatever the WebView is
                // already showing.
                if (errorCode == ERROR_TIMEOUT) {
                    view.stopLoading();
                    view.loadData(timeoutMessageHtml, "text/html", "utf-8");
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // While a page loads, the WebView is made invisible and unclickable so a
                // half-drawn page can't be tapped; onPageFinished reverses both.
                progress.setVisibility(View.VISIBLE);
                wv.setAlpha(0);
                wv.setClickable(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                wv.setAlpha(1);
                wv.setClickable(true);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Because finish itself is overridden, every exit gets this slide animation, including the
        // home button handled above.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

    }
}
