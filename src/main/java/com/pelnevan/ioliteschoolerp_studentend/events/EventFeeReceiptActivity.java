/*
 * Loads an event fee receipt page into a WebView. onCreate builds the address from the student's
 * config-url, the receiptlink from the actiondatabundle extra and an encoded eventid parameter.
 * onStart calls loaddata until a page has finished loading, and MyWebViewClient keeps links inside
 * the view and dismisses the progress dialog when a page completes.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.NoInternetConnectionFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class EventFeeReceiptActivity extends AppCompatActivity {

    WebView wvFeeReceipt;
    /**
     * FILE_CONFIG gets the student id appended in onCreate, which runs once per instance, so the
     * name is extended only once.
     */
    String url, urlParameters, eventid, studentID, FILE_CONFIG = "ConfigPreferences", FILE_USERS = "Users";
    SharedPreferences sp;
    Bundle bundle;
    HashMap<String, String> params;
    ProgressDialog pd;
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_receipt);

        /* Read Shared Preference */

        studentID = getSharedPreferences(FILE_USERS, Context.MODE_PRIVATE).getString("currentStudentID", "");
        FILE_CONFIG = FILE_CONFIG + studentID;
        sp = getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);

        wvFeeReceipt = (WebView) findViewById(R.id.wv_fee_receipt);

        /**
         * Retrieve data from intent Bundle
         */

        bundle = getIntent().getBundleExtra("actiondatabundle");
        String title = bundle.getString("title");
        eventid = bundle.getString("eventid");
        params = new HashMap<>();
        params.put("eventid", eventid);
        buildUrl(params);
        // buildUrl output starts with &, so the receipt link must already carry a query string;
        // for example, eventid 12 adds &eventid=12.
        url = sp.getString("config-url", "") + bundle.getString("receiptlink") + urlParameters;
        pd = new ProgressDialog(this);

        /** set Toolbar title*/

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);

    }

    @Override
    public void onStart() {

        super.onStart();

        // loaded turns true only in onPageFinished, so returning to this screen after a page has
        // finished skips reloading, while an offline attempt is tried again.
        if (!loaded) {

            loaddata();

        }

    }

    public void loaddata() {

        if (ConnectionDetector.checkConnection(this)) {

            // The dialog is shown before loading and dismissed by onPageFinished; it cannot be
            // cancelled by the user while it shows.
            pd.show();
            pd.setMessage("Loading...");
            pd.setCancelable(false);

            wvFeeReceipt.getSettings().setJavaScriptEnabled(true);
            wvFeeReceipt.getSettings().setSupportZoom(true);
            wvFeeReceipt.getSettings().setBuiltInZoomControls(true);
            wvFeeReceipt.getSettings().setDisplayZoomControls(true);
            wvFeeReceipt.getSettings().setLoadsImagesAutomatically(true);

            wvFeeReceipt.setWebViewClient(new MyWebViewClient());
            wvFeeReceipt.loadUrl(url);

        } else {

            NoInternetConnectionFragment noNet = new NoInternetConnectionFragment();
            noNet.show(getSupportFragmentManager(), "No Internet");

        }

    }

    /**
     * Each value is UTF-8 encoded and the pairs are joined with &, then the trailing & is cut and
     * one & is put in front. A null map gives an empty string, and so does an empty map, because
     * substring(0, -1) throws and the catch leaves urlParameters empty.
     */
    public void buildUrl(HashMap<String, String> parameterMap) {

        urlParameters = "";

        if (parameterMap != null) {
            try {

                Iterator<String> iterator = parameterMap.keySet().iterator();

                StringBuilder encodedParams = new StringBuilder();

                while (iterator.hasNext()) {

                    String key = iterator.next();

                    encodedParams.append(key + "=" + URLEncoder.encode(parameterMap.get(key), "UTF-8") + "&");

                }

                urlParameters = "&" + encodedParams.substring(0, encodedParams.length() - 1);

            } catch (Exception e) {

                e.printStackTrace();

            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Every link followed in the page loads in this WebView, and the dialog is shown again
         * until that page finishes.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);

            if (!pd.isShowing()) {

                pd.show();

            }

            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            if (pd.isShowing()) {

                pd.dismiss();

            }

            loaded = true;

        }

    }

}
