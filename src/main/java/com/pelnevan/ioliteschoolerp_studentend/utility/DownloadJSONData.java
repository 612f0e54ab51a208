/*
 * Runs one POST request off the main thread and hands the response text to a Callback.
 * onPreExecute shows the supplied progress dialog, doInBackground sends the auth token and
 * form-encoded parameters and reads the body, and onPostExecute passes the text to the callback if
 * the host activity is not finishing, then hides the dialog. The context must be an
 * AppCompatActivity, since it is cast for the finishing check and for the no-connection dialog.
 * Each instance can be executed once, as AsyncTask allows.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadJSONData extends AsyncTask<Void, Void, String> {
    String URL;
    String message = "Please Wait...";
    Context context;
    Callback callback;
    ProgressDialog pd;
    /**
     * Opened and used only within doInBackground.
     */
    HttpURLConnection urlConnection;
    HashMap<String, String> parameter_map;

    /**
     * pd is used unconditionally in onPreExecute. message is the text shown in the progress
     * dialog while waiting.
     */
    public DownloadJSONData(String url, HashMap<String, String> parameter_map, Callback callback, Context context, ProgressDialog pd, String message) {
        this.callback = callback;
        this.URL = url;
        this.parameter_map = parameter_map;
        this.context = context;
        this.pd = pd;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd.setMessage(message);
        pd.setCancelable(false);
        pd.show();

    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d("URL", URL);
        String result = "";
        // Fetched before the connection opens; the progress dialog is passed along with the
        // context.
        String authToken = Utilities.getAuthToken(context, pd);
        try {
            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            urlConnection.setRequestProperty("Authorization", authToken);
            urlConnection.setDoOutput(true);
            // A null or empty map sends the POST with no body.
            if (this.parameter_map != null && this.parameter_map.size() != 0) {
                Iterator itr = parameter_map.keySet().iterator();
                StringBuilder parameterBuilder = new StringBuilder();
                for (; itr.hasNext(); ) {
                    String next = (String) itr.next();
                    // Only values are URL-encoded; keys go in as given. For {id=5, q="a b"} the
                    // builder holds "id=5&q=a+b&", in the map's iteration order.
                    parameterBuilder.append(next + "=" + URLEncoder.encode(parameter_map.get(next), "UTF-8") + "&");
                }
                // Drops the trailing "&", giving "id=5&q=a+b".
                String parameters = parameterBuilder.substring(0, parameterBuilder.length() - 1);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(parameters); // Send parameters
                wr.flush();
                wr.close();
            }
            // Any status other than 200 leaves result as the empty string, and no error reaches
            // the callback.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder responseBuilder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // readLine strips line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                in.close();
                result = responseBuilder.toString();
            }
        } catch (final UnknownHostException e) {
            // An unknown host means the server could not be reached, so the dialog is hidden and
            // the no-connection dialog is shown; a failure there, such as a context that is not an
            // AppCompatActivity, is only logged.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            e.printStackTrace();
            try {
                new NoConnectionDialog().show(((AppCompatActivity) context).getFragmentManager(), "no internet");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            // Other failures also hand the empty string on to onPostExecute.
            e.printStackTrace();
            pd.dismiss();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("RESPONSE :", result);
        try {
            // A finishing activity gets no callback, so callers cannot count on one; exceptions
            // thrown by the callback are logged and swallowed.
            if (!((AppCompatActivity) context).isFinishing()) {
                callback.getJSONData(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Hiding the dialog in finally closes it even when the callback throws.
            if (pd != null && pd.isShowing() && !((AppCompatActivity) context).isFinishing()) {
                pd.dismiss();
            }
        }
    }
}
