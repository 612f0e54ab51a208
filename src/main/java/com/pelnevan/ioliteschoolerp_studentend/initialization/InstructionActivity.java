/*
 * Shows an instructions page from a fixed resource URL in a WebView. When the user taps next, it
 * records that the first run is over and opens the configuration screen. A flag limits the page to
 * one load per activity instance, and the offline message is loaded instead if there is no
 * connection at that moment. The WebView client shows a progress bar during loads. It replaces a
 * link with the offline message when navigation happens without a connection, and replaces a page
 * with a retry message when loading times out.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;

public class InstructionActivity extends AppCompatActivity {

    private WebView webView;
    Context context;
    String url;
    /**
     * Guards the first load so that onStart running again, for example when the user returns from
     * the configuration screen, does not reload the page.
     */
    private boolean loaded = false ;
    final String offlineMessageHtml = "<html><body>Please check your connection</body></html>";
    final String timeoutMessageHtml =  "<html><body>Please try again after sometime</body></html>";
    private ProgressBar progress;
    Button nextBut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        url = getResources().getString(R.string.instructionurl);

    }

    @Override
    protected void onStart() {
        super.onStart();
        nextBut = (Button)findViewById(R.id.nextButton);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Captured here for the WebView client below, which checks connectivity on every link the
        // user follows.
        context = this;
        if(!loaded) {
            if (url != null) {
                // Connectivity is checked before the first load so that, when offline, the short
                // message is shown instead of an attempt at the URL.
                if (ConnectionDetector.checkConnection(getBaseContext())) {
                    webView.loadUrl(url);
                }
                else {
                    webView.loadData(offlineMessageHtml,"text/html","utf-8");
                }
                // Set in both branches, so a first start while offline also counts as loaded and a
                // later onStart will not retry the URL.
                loaded=true;
            }
        }

        webView.setNetworkAvailable(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!ConnectionDetector.checkConnection(context)) {
                    view.loadData(offlineMessageHtml, "text/html", "utf-8");
                    return true;
                } else return false;
            }
            // This request-based overload is marked for API 23 and up, while the int-based
            // overload below covers the older callback; both react only to timeouts.
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if(error.getErrorCode() == ERROR_TIMEOUT) {
                    view.stopLoading();
                    view.loadData(timeoutMessageHtml, "text/html", "utf-8");
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(errorCode == ERROR_TIMEOUT) {
                    view.stopLoading();
                    view.loadData(timeoutMessageHtml, "text/html", "utf-8");
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
                webView.setAlpha(0);
                webView.setClickable(false);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                webView.setAlpha(1);
                webView.setClickable(true);
            }
        });
    }

    /**
     * commit writes synchronously, so the firstTime flag is stored before the configuration screen
     * starts. This activity is not finished and stays on the back stack beneath it.
     */
    public void InstructionNextClick(View view) {
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        sp.edit().putBoolean("firstTime",false).commit();

        startActivity(new Intent(this,ConfigActivity.class));

    }


}
