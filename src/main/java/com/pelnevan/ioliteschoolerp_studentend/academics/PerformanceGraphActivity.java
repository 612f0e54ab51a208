/*
 * Shows a server-rendered annual performance graph for one academic year inside a WebView.
 * onCreate takes the year id from the intent, finds the current student in the Users preferences,
 * switches sp to that student's config file and builds the query string with buildUrl. onStart
 * assembles the URL from config-url and a resource path on every start. It calls loaddata until
 * MyWebViewClient reports a finished page through the shared loaded flag.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

public class PerformanceGraphActivity extends AppCompatActivity {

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
    /**
     * Preference file names are fixed strings here, and FILE_CONFIG is extended with the student
     * id in onCreate, so afterwards it holds the per-student name.
     */
    String FILE_CONFIG = "ConfigPreferences";
    String FILE_USERS = "Users";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance_graph);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Performance Graph");

        yearId = getIntent().getStringExtra( "yearId");
        Log.d("YEAR ID",yearId);
        sp = getSharedPreferences(FILE_USERS, MODE_PRIVATE);
        studentID = sp.getString("currentStudentID", "");
        // Example: student id 42 gives the file name ConfigPreferences42.
        FILE_CONFIG = FILE_CONFIG+studentID;
        sp = getSharedPreferences(FILE_CONFIG, MODE_PRIVATE);
        wvGraph = findViewById(R.id.wv_performance_graph);

        requestParams = new HashMap<>();
        requestParams.put("yearId", yearId);

        buildUrl(requestParams);

        pd= new ProgressDialog(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on each start, so a changed config-url is picked up when the screen comes back
        // before a page has finished.
        url = sp.getString("config-url", "")+getResources().getString(R.string.studentAnnualPerformanceURL)+urlParameters;
        Log.d("URL",url);
        if(!loaded){
            loaddata();
        }
    }

    public void loaddata(){
        if(ConnectionDetector.checkConnection(this)){
            pd.show();
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            wvGraph.getSettings().setJavaScriptEnabled(true);
            wvGraph.getSettings().setSupportZoom(true);

            wvGraph.getSettings().setBuiltInZoomControls(true);
            wvGraph.getSettings().setDisplayZoomControls(true);
            wvGraph.getSettings().setLoadsImagesAutomatically(true);
            // The progress dialog is passed along with the context when the token is fetched.
            String base64EncodedCredentials = Utilities.getAuthToken(this, pd);
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", base64EncodedCredentials);

            wvGraph.setWebViewClient(new MyWebViewClient());
            // The dialog shown above cannot be cancelled, so it stays up until onPageFinished
            // dismisses it.
            wvGraph.loadUrl(url, headers);
        }
        else {
            new NoInternetConnectionFragment().show(getSupportFragmentManager(), "No Internet");
        }

    }

    public void buildUrl(HashMap<String, String> params){
        // Reset first, so if encoding or the substring throws, for example on an empty map, the
        // URL gets no query part instead of the text "null". Example: {yearId=3} gives
        // "?yearId=3".
        urlParameters = "";
        if(params != null){
            try {
                Set<String> keys = params.keySet();
                Iterator<String> iterator = keys.iterator();
                StringBuilder param = new StringBuilder();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    param.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&");

                }
                urlParameters = "?" + param.substring(0, param.length()-1);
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
        super.onBackPressed();
    }

    /**
     * Loads each followed link in this WebView and shows the dialog again for it. Once a page
     * finishes, it dismisses the dialog and sets loaded.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            if(!pd.isShowing()){
                pd.show();
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(pd != null && pd.isShowing()){
                pd.dismiss();
            }
            loaded = true;
        }

    }

}
