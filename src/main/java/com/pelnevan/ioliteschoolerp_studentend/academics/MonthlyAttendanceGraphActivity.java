/*
 * Shows a server-rendered monthly attendance graph for one academic year inside a WebView.
 * onCreate reads the year id from the launching intent and the current student id from the users
 * preferences. It then switches sp to that student's config preferences and builds the full URL
 * from config-url, a string resource path and the query from buildUrlParameters. onStart calls
 * loadData until a page has finished once, and MyWebViewClient shares the progress dialog and the
 * loaded flag with the activity.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.NoInternetConnectionFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MonthlyAttendanceGraphActivity extends AppCompatActivity {

    SharedPreferences sp;
    WebView wvGraph;
    Bundle bundle;

    ProgressDialog pd;

    HashMap<String,String> requestParams;
    String urlParameters;
    String studentID;
    boolean loaded = false;

    String yearId;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_attendance_graph);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Attendance Graph");

        yearId = getIntent().getStringExtra("yearId");
        sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentID = sp.getString("currentStudentID", "");
        // sp is reassigned here, so from now on it reads the per-student config file, whose name
        // is FILE_CONFIG with the student id appended.
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, MODE_PRIVATE);
        wvGraph = findViewById(R.id.wv_performance_graph);

        requestParams = new HashMap<>();
        requestParams.put("yearId", yearId);

        buildUrlParameters(requestParams);

        pd = new ProgressDialog(this);

        // The URL is fixed once in onCreate, so a later change to config-url is not seen until the
        // activity is created again.
        url = sp.getString("config-url", "") + getString(R.string.studentAttendanceGraphURL)+urlParameters;

    }

    @Override
    public void onStart() {
        super.onStart();
        // loaded becomes true only in onPageFinished, so a failed connection check, or a stop
        // before the page finishes, makes the next onStart load again.
        if(!loaded){
            loadData();
        }

    }

    /**
     * The dialog is shown first and cannot be cancelled. MyWebViewClient.onPageFinished dismisses
     * it, or onDestroy when the screen closes first.
     */
    public void loadData(){
        if(ConnectionDetector.checkConnection(this)){
            pd.show();
            pd.setMessage("Loading...");
            pd.setCancelable(false);

            wvGraph.getSettings().setJavaScriptEnabled(true);
            wvGraph.getSettings().setSupportZoom(true);
            wvGraph.getSettings().setDisplayZoomControls(true);
            wvGraph.getSettings().setBuiltInZoomControls(true);
            wvGraph.getSettings().setLoadsImagesAutomatically(true);

            // The token is sent as the Authorization header of this load.
            String base64EncodedCredentials = Utilities.getAuthToken(this, null);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", base64EncodedCredentials);

            wvGraph.setWebViewClient(new MyWebViewClient());
            wvGraph.loadUrl(url, headers);
        }
        else {
            // Without a connection a dialog fragment is shown instead, and the WebView stays
            // empty.
            new NoInternetConnectionFragment().show(getSupportFragmentManager(), "No Internet");
        }

    }

    /**
     * Writes each entry as key=value with the value URL-encoded as UTF-8, joins the entries with
     * '&' and drops the trailing '&', so {yearId=7} gives "?yearId=7". Key order follows HashMap
     * iteration. Any exception, such as an empty map making substring(0, -1) throw, is only
     * printed and leaves urlParameters unchanged.
     */
    public void buildUrlParameters(HashMap<String, String> params) {
        if (params != null) {
            try {
                Set<String> keys = params.keySet();
                Iterator<String> iterator = keys.iterator();
                StringBuilder param = new StringBuilder();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    param.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&");
                }
                urlParameters = "?" + param.substring(0, param.length() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Replaces the default exit animation for this close.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving its window when the screen closes
        // mid-load.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Keeps every navigation inside this WebView and ties the shared dialog to page loads.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Followed links load in this same view, and returning true tells the WebView the app
            // has handled the navigation itself.
            view.loadUrl(url);
            if(!pd.isShowing()){
                pd.show();
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(pd != null){
                if(pd.isShowing()){
                    pd.dismiss();
                }
            }
            // Once any page has finished, onStart no longer reloads.
            loaded = true;
        }

    }

}
