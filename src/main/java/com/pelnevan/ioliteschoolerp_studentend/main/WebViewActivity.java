/*
 * Displays a web page whose title and URL arrive as intent extras. It adds an Authorization header
 * only when the page is on the configured school server. onCreate sets up the WebView with a
 * client that shows a progress bar while pages load and swaps in short HTML messages when offline
 * or after a timeout. onStart calls loadWebPage, which fetches the auth token off the main thread
 * and loads the URL in onPostExecute. After that the loaded flag stops later starts from loading
 * again.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.util.HashMap;

public class WebViewActivity extends AppCompatActivity {
    private WebView wv;
    private ProgressBar progress;
    String url;
    String title;
    /**
     * Set even when the url extra is missing, so a page is requested at most once per activity
     * instance.
     */
    boolean loaded = false;

    final String offlineMessageHtml = "<html><body>Please check your connection</body></html>";
    final String timeoutMessageHtml ="<html><body>Please try again after sometime</body></html>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        title = getIntent().getStringExtra("title");
        setTitle(title);
        url = getIntent().getStringExtra("url");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progress = (ProgressBar) findViewById(R.id.webprogressBar);
        wv = (WebView) findViewById(R.id.webView);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAppCacheEnabled(true);
        // Cached copies are used whenever present, even if expired, and the network only when
        // nothing is cached.
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wv.setInitialScale(100);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.setNetworkAvailable(true);

        //handles missing connection, timeouts and the loading progress.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow the link itself; without a connection
                // the link is not followed and the offline message is shown instead.
                if(ConnectionDetector.checkConnection(WebViewActivity.this))
                    return false;
                view.loadData(offlineMessageHtml, "text/html", "utf-8");
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only timeouts are replaced with a message; other error codes are left as they
                // are.
                if(errorCode == WebViewClient.ERROR_TIMEOUT) {
                    view.stopLoading();
                    view.loadData(timeoutMessageHtml, "text/html", "utf-8");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
                // The WebView is invisible and unclickable until onPageFinished restores it, so a
                // half-loaded page is neither shown nor tapped.
                wv.setAlpha((float) 0.0);
                wv.setClickable(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                wv.setAlpha((float) 1.0);
                wv.setClickable(true);

            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!loaded){
            loadWebPage();
        }
    }

    private void loadWebPage(){
        new AsyncTask<Void, Void, Void>(){
            String authToken;
            @Override
            protected Void doInBackground(Void... voids) {
                // Fetched in doInBackground so the call stays off the UI thread; the value is read
                // in onPostExecute, which runs on the UI thread.
                authToken = Utilities.getAuthToken(WebViewActivity.this, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(url != null) {
                    HashMap<String, String> extraHeaders = new HashMap<>();
                    // The header is added only for the configured server; other pages load with no
                    // extra headers.
                    if(isConfiguredServer(url))
                        extraHeaders.put("Authorization", authToken);
                    wv.loadUrl(url, extraHeaders);
                }
                loaded = true;
            }
        }.execute();
    }

    //checks whether the page is served by the configured school server.
    private boolean isConfiguredServer(String pageUrl) {
        SharedPreferences spUsers = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        String studentID = spUsers.getString("currentStudentID", "");
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        // An empty or unparsable config-url has no host or scheme, so the check below returns
        // false and no header is added.
        Uri server = Uri.parse(sp.getString("config-url", ""));
        Uri page = Uri.parse(pageUrl);
        // Host and scheme are compared ignoring case and ports exactly; Uri.getPort gives -1 when
        // no port is written, so a server saved without a port does not match a page URL that
        // states one.
        return server.getHost() != null && server.getScheme() != null
                && server.getHost().equalsIgnoreCase(page.getHost())
                && server.getScheme().equalsIgnoreCase(page.getScheme())
                && server.getPort() == page.getPort();
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide on any call to finish, including the one from the home button.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
