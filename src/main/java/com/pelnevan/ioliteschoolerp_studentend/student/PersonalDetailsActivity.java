/*
 * Shows the current student's personal details and photo, cached per student so the server is
 * asked only when no copy is stored or the user refreshes. onStart renders the cached JSON or
 * calls loadDetailsFromNet. loadDetailsFromNet saves the reply's "personal-details" object and
 * renders it with loadDetailsInView. The photo is kept as a private file named after the last
 * segment of its URL; loadPhoto reads that file and downloads it in an AsyncTask only when it is
 * absent. refreshDetails deletes that file before fetching, so the photo is downloaded again along
 * with the details.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalDetailsActivity extends AppCompatActivity {
    ProgressDialog progressDialog;
    /**
     * Set in onStart and read by loadDetailsFromNet and refreshDetails for per-student file names,
     * so neither should run before onStart.
     */
    String studentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_details);

        getSupportActionBar().setTitle("Personal Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences userFile = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentID = userFile.getString("currentStudentID", "");
        // The per-student cache is FILE_PERSONAL followed by the ID, and it holds the inner
        // details object rather than the whole reply.
        SharedPreferences personalDetailsFile = getSharedPreferences(getString(R.string.FILE_PERSONAL) + studentID, MODE_PRIVATE);
        String personalDetailsData = personalDetailsFile.getString("personal-details", null);

        if (personalDetailsData == null) {
            // No cached copy means a first visit for this student, so the details are fetched.
            loadDetailsFromNet();
        } else {

            try {
                // The cached text was written by loadDetailsFromNet, so it already has the shape
                // loadDetailsInView expects.
                loadDetailsInView(personalDetailsData, studentID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_refresh:

                refreshDetails();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    public void loadDetailsFromNet() {

        SharedPreferences configFile = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        String configUrl = configFile.getString("config-url", null);

        progressDialog = new ProgressDialog(this);
        // The address is the stored base URL plus this screen's path; the anonymous Callback
        // receives the reply.
        NetworkCall.networkCall(configUrl + getResources().getString(R.string.personal_url), null,
                this, progressDialog, new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        try {
                            // Only the "personal-details" object is kept, so cached and fresh data
                            // reach loadDetailsInView in the same form; a reply without that key
                            // throws, and nothing is saved or shown.
                            String pdJson = (new JSONObject(data)).get("personal-details").toString();
                            SharedPreferences personalDetailsFile = getSharedPreferences(getString(R.string.FILE_PERSONAL) + studentID, MODE_PRIVATE);
                            // Written with commit before rendering so the next onStart finds it.
                            personalDetailsFile.edit().putString("personal-details", pdJson).commit();

                            loadDetailsInView(pdJson, studentID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void refreshDetails() {
        try {

            SharedPreferences personalDetailsFile = getSharedPreferences(getString(R.string.FILE_PERSONAL) + studentID, MODE_PRIVATE);
            String personalDetailsData = personalDetailsFile.getString("personal-details", null);
            // Nothing cached yet, so there is no old photo to delete
            if (personalDetailsData == null) {
                loadDetailsFromNet();
                return;
            }
            JSONObject j = new JSONObject(personalDetailsData);
            // The photo URL comes from the old cached copy, since the file on disk is named after
            // it.
            String photoUrl = (String) j.get("photourl");

            if (!photoUrl.equals("N/A")) {
                // The file name is the text after the last slash; for example
                // "uploads/photos/s12.jpg" gives "s12.jpg", the same name loadPhoto saves under.
                String[] temp = photoUrl.split("/");
                String filename = temp[temp.length - 1];
                if (filename != null) {
                    // Deleting the file makes loadPhoto's openFileInput fail once the new details
                    // arrive, which forces a fresh download.
                    deleteFile(filename);
                }
            }
            loadDetailsFromNet();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadDetailsInView(String data, String studentId) throws JSONException {
        JSONObject j = new JSONObject(data);

        // The three name parts are shown on separate lines in one view.
        String fullname = j.getString("firstname") + "\n" + j.getString("middlename") + "\n" + j.getString("lastname");
        ((TextView) findViewById(R.id.txtfullname)).setText("" + fullname);
        ((TextView) findViewById(R.id.txtphnno)).setText(j.getString("phone"));

        String dob = j.getString("dob");
        // "N/A" is shown unchanged; any other value is expected as three dash-separated parts.
        if (dob.equals("N/A")) {
            ((TextView) findViewById(R.id.txtdob)).setText(dob);
        } else {
            // The parts are reversed, so "2010-05-21" splits into 2010, 05 and 21 and is shown as
            // "21-05-2010".
            String[] temp = dob.split("-");
            String date = temp[2] + "-" + temp[1] + "-" + temp[0];
            ((TextView) findViewById(R.id.txtdob)).setText(date);
        }
        ((TextView) findViewById(R.id.txtgender)).setText(j.getString("gender"));
        ((TextView) findViewById(R.id.txtemail)).setText(j.getString("email"));

        // The number is read under whichever of the two key spellings the reply has, preferring
        // "aadharno".
        if (j.has("aadharno")) {
            ((TextView) findViewById(R.id.txtaadharno)).setText(j.getString("aadharno"));
        } else {
            ((TextView) findViewById(R.id.txtaadharno)).setText(j.getString("adhaarno"));
        }

        ((TextView) findViewById(R.id.txtcuradd)).setText(j.getString("currentaddress"));
        ((TextView) findViewById(R.id.txtcurcity)).setText(j.getString("currentcity"));
        ((TextView) findViewById(R.id.txtcurstate)).setText(j.getString("currentstate"));
        ((TextView) findViewById(R.id.txtcurzip)).setText(j.getString("currentzip"));

        ((TextView) findViewById(R.id.txtperadd)).setText(j.getString("permanentaddress"));
        ((TextView) findViewById(R.id.txtpercity)).setText(j.getString("permanentcity"));
        ((TextView) findViewById(R.id.txtperstate)).setText(j.getString("permanentstate"));
        ((TextView) findViewById(R.id.txtperzip)).setText(j.getString("permanentzip"));

        String photoUrl = j.getString("photourl");
        // "N/A" means there is no photo: the placeholder image is shown and the stored photofile
        // entry is set to empty.
        if (!photoUrl.equals("N/A")) {
            loadPhoto(photoUrl, studentId);
        } else {
            ((ImageView) findViewById(R.id.student_photo)).setImageResource(R.drawable.no_image);
            SharedPreferences configFile = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentId, MODE_PRIVATE);
            configFile.edit().putString("photofile", "").commit();
        }

    }

    public void loadPhoto(final String photoUrl, final String studentID) {

        // Uses the same last-segment rule as refreshDetails, so the two agree on the file name.
        String[] temp = photoUrl.split("/");
        final String filename = temp[temp.length - 1];

        try {
            // A cached file is decoded and shown straight away, with no network use.
            FileInputStream fis = openFileInput(filename);
            Bitmap b = BitmapFactory.decodeStream(fis);
            fis.close();
            ((ImageView) findViewById(R.id.student_photo)).setImageBitmap(b);
        } catch (FileNotFoundException e) {
            // Photo not cached locally: download it when a connection is available
            if (ConnectionDetector.checkConnection(this)) {
                // With no connection nothing is loaded, and the image view stays as it was.
                new AsyncTask<Void, Void, Void>() {
                    private ProgressDialog pDialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pDialog = new ProgressDialog(PersonalDetailsActivity.this);
                        // Kept in the field too, so onDestroy closes it if the screen goes first.
                        progressDialog = pDialog;
                        pDialog.setMessage("Loading Image\nPlease wait...");
                        pDialog.setIndeterminate(false);
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {

                            SharedPreferences configFile = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
                            String configUrl = configFile.getString("config-url", "");

                            // The photo URL is relative to the stored base URL, so the two are
                            // joined before opening the connection.
                            URL url = new URL(configUrl + photoUrl);
                            URLConnection connection = url.openConnection();
                            InputStream inputStream = connection.getInputStream();
                            FileOutputStream fileOutputStream = openFileOutput(filename, Context.MODE_PRIVATE);

                            BufferedInputStream buffinput = new BufferedInputStream(inputStream);
                            BufferedOutputStream buffout = new BufferedOutputStream(fileOutputStream);

                            int temp;
                            // Copies the download byte by byte into the app's private file; the
                            // buffered wrappers batch the actual reads and writes.
                            while ((temp = buffinput.read()) != -1) {
                                buffout.write(temp);
                            }

                            // Closing the buffered output flushes its last bytes into the file
                            // before onPostExecute reads it.
                            buffinput.close();
                            buffout.close();
                            inputStream.close();
                            fileOutputStream.close();
                        } catch (MalformedURLException e1) {
                            // Failures are only logged, and onPostExecute still runs afterwards.
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        try {
                            // This runs on the main thread, so it can update the view; if the
                            // download left no file, openFileInput throws and no photo is shown.
                            FileInputStream fis = openFileInput(filename);
                            Bitmap b = BitmapFactory.decodeStream(fis);
                            fis.close();

                            ((ImageView) findViewById(R.id.student_photo)).setImageBitmap(b);

                            SharedPreferences configFile = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
                            // Records the saved file name in the per-student config once the photo
                            // is on screen.
                            configFile.edit().putString("photofile", filename).commit();

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // Placed outside the try so the dialog closes whether or not the photo
                        // could be shown.
                        pDialog.dismiss();
                    }
                }.execute();
            }
        } catch (IOException e) {
            // Reached when closing the cached file fails; FileNotFoundException is a subclass of
            // IOException, so it has to be caught first, above.
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default closing transition, right after super.finish.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field holds whichever dialog was made last, for the fetch or for the photo; if it is
        // still showing it is cancelled so it does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
