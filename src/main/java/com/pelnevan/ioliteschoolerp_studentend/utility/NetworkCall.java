/*
 * Entry point for JSON requests: each overload checks connectivity first and either starts a
 * DownloadJSONData task or shows the no-connection dialog. The context must be an
 * AppCompatActivity, and pd must be non-null, since the task shows it before running.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.HashMap;

public class NetworkCall {
    /**
     * Shows the default dialog text "Please Wait...".
     */
    public static void networkCall(String url, HashMap<String, String> param_map, Context context, ProgressDialog pd, Callback callback) {
        if (ConnectionDetector.checkConnection(context)) {
            if (pd != null) {
                Log.d("PROGRESS2", "NOT NULL");
            }
            new DownloadJSONData(url, param_map, callback, context, pd, "Please Wait...").execute();
        } else {
            new NoConnectionDialog().show(((AppCompatActivity) context).getFragmentManager(), "No Internet");
        }
    }

    /**
     * Same as above, with a caller-chosen dialog message.
     */
    public static void networkCall(String url, HashMap<String, String> param_map, Context context, ProgressDialog pd, String Message, Callback callback) {
        if (ConnectionDetector.checkConnection(context)) {
            Log.v("url in connection", "" + url);
            new DownloadJSONData(url, param_map, callback, context, pd, Message).execute();
        } else {
            new NoConnectionDialog().show(((AppCompatActivity) context).getFragmentManager(), "No Internet");
        }
    }
}
