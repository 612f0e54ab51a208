/*
 * Shows one logsheet fetched from the server and lets the user open its attachments, downloading
 * each to external storage first when no local copy exists. onCreate reads the current student's
 * saved server address, and onStart asks for the details until one reply has been parsed.
 * getJSONData fills the text and adds one table row per attachment. Tapping a row stores that
 * attachment's name and server path in fields, then openAttachment either hands the local file to
 * a viewer or gets storage permission and calls downloadAttachment, whose task saves the file and
 * calls openAttachment again when it succeeds.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsheetDetailActivity extends AppCompatActivity implements Callback {

    /**
     * Size in bytes of each read from the download stream.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Taken from the launching intent's "id" extra; it is sent to the server and appended to saved
     * attachment file names.
     */
    String logsheetid;
    TextView tvDate, tvTitle, tvDescription;
    /**
     * The attachment fields are set by a row tap and read by both openAttachment and the download
     * task, so a row must be tapped before either runs.
     */
    String attachmentUrl;
    String attachmentname;
    /**
     * Assigned only inside the download task, after a file has been fully written.
     */
    String directory_path;
    LinearLayout llAttachment, llLogsheet;
    TableLayout tableLayout;
    String studentID;
    String username;
    String password;
    String url;
    /**
     * Shared by the detail load and the download, so getJSONData, onPostExecute and onDestroy act
     * on whichever dialog was created last.
     */
    ProgressDialog progressDialog;
    /**
     * Set once a reply has been parsed; onStart runs again each time the screen returns, and this
     * stops a second fetch that would add every attachment row twice.
     */
    boolean loaded = false;

    /**
     * Request code that onRequestPermissionsResult matches to start the pending download.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 201;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logsheet_detail);
        // The current student's id picks the config preferences file; an empty string is used when
        // none is stored.
        studentID = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE).getString("currentStudentID", "");

        // Each student has a config file named with their id appended, holding the username,
        // password and server base address; any missing key reads as null.
        SharedPreferences spConfig = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        username = spConfig.getString("username", null);
        password = spConfig.getString("password", null);
        url = spConfig.getString("config-url", null);
        llAttachment = (LinearLayout) findViewById(R.id.ll_attachment);
        llLogsheet = (LinearLayout) findViewById(R.id.ll_logsheet_detail);
        // Both sections stay hidden until getJSONData receives a reply.
        llAttachment.setVisibility(View.GONE);
        llLogsheet.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logsheetid = getIntent().getStringExtra("id");
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title from the intent shows while loading; getJSONData replaces it with the name the
        // server returns.
        getSupportActionBar().setTitle(title);
        tvDate = (TextView) findViewById(R.id.tv_logsheet_date);
        tvDescription = (TextView) findViewById(R.id.tv_logsheet_desc);
        tvTitle = (TextView) findViewById(R.id.tv_logsheet_title);
        tableLayout = (TableLayout) findViewById(R.id.attachment_table);
        if (!loaded) loadLogsheetDetails(logsheetid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts logsheetId to the detail endpoint under the saved server address; this activity is
     * passed as the Callback, so the reply arrives in getJSONData, which closes the dialog stored
     * here.
     */
    void loadLogsheetDetails(String logsheetid) {
        HashMap<String, String> details = new HashMap<>();
        details.put("logsheetId", logsheetid);
        progressDialog = new ProgressDialog(LogsheetDetailActivity.this);
        NetworkCall.networkCall(url + getString(R.string.logsheetDetailURL), details, this, progressDialog, this);
    }

    /**
     * The local file name splits the stored attachment name at dots, appends the logsheet id to
     * the first piece and keeps the second as the extension: "report.pdf" in logsheet 12 gives
     * "report_12.pdf", "a.b.c" gives "a_12.b" and "notes" gives "notes_12". The id keeps
     * same-named attachments of different logsheets apart.
     */
    void openAttachment(String attachmentname, String logsheetid) {
        String rootPath = Environment.getExternalStorageDirectory().toString();
        File f = new File(rootPath + "/IOLITE");
        // Uses the field set by the row tap, the same value the download task splits, so the
        // existence check finds the file the task wrote.
        String fileNames[] = this.attachmentname.split("\\.");
        fileNames[0] += "_" + this.logsheetid;
        String fileName = fileNames[0] + (fileNames.length > 1 ? "." + fileNames[1] : "");
        File file = new File(f, fileName);

        String path = directory_path + attachmentname + this.logsheetid;

        if (file.exists()) {
            //If file already exists
            String extension = MimeTypeMap.getFileExtensionFromUrl(attachmentname);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Uri path_uri = Uri.fromFile(file);

            try {
                Intent i = new Intent(Intent.ACTION_VIEW);

                i.putExtra("PATH", path);
                i.putExtra("MIMETYPE", type);
                i.setType(type);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    path_uri = FileProvider.getUriForFile(LogsheetDetailActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                    i.setDataAndType(path_uri, type);
                } else {
                    i.setDataAndType(path_uri, type);
                }

                startActivity(i);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "No application found to open this document", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Can not open this document.." + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            //If file is not downloaded download it
            Log.d("logsheet detail view", "file not found..downloading file...");

            // Saving to external storage needs WRITE_EXTERNAL_STORAGE; when it is not yet granted
            // the download starts from onRequestPermissionsResult instead.
            if (ContextCompat.checkSelfPermission(LogsheetDetailActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                downloadAttachment();
            } else {
                //Otherwise request permission
                ActivityCompat.requestPermissions(LogsheetDetailActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");

                    downloadAttachment();

                } else {

                    // On denial nothing further happens; the user has to tap the row again to be
                    // asked again.
                    Log.d("AFTER PERMISSION", "Permission Denied");

                }
                return;
            }
        }

    }

    /**
     * Without a connection a NoInternetConnectionFragment dialog is shown and no task starts.
     */
    void downloadAttachment() {
        if (ConnectionDetector.checkConnection(LogsheetDetailActivity.this)) {
            AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    //Create a new progress dialog
                    progressDialog = new ProgressDialog(LogsheetDetailActivity.this);

                    //Set the progress dialog to display a horizontal progress bar
                    progressDialog.setTitle("Downloading...");
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Cancelling only closes the dialog; the task keeps writing the file and still
                    // opens it when done.
                    progressDialog.setCancelable(true);

                    //Display the progress dialog
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {

                    File f = null;
                    try {
                        // The download address is the saved server base plus the relative path
                        // from the tapped row.
                        URL url = new URL(LogsheetDetailActivity.this.url + attachmentUrl);
                        Log.v("URL", "" + url);
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setDoInput(true);
                        c.connect();
                        // The length is used only to turn bytes read into a percentage.
                        int lenghtOfFile = c.getContentLength();
                        Log.v("LengthOfFile", "" + lenghtOfFile);
                        InputStream input = c.getInputStream();

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bufferLength = 0;
                        long total = 0;

                        File root = Environment.getExternalStorageDirectory();
                        File dir = new File(root.getAbsolutePath() + "/IOLITE");

                        // Creates the IOLITE folder when missing; when it already exists the call
                        // does nothing.
                        dir.mkdirs();

                        FileOutputStream stream = null;
                        Log.d("attachment", attachmentUrl);

                        // Same naming rule as openAttachment, so its later existence check finds
                        // this file.
                        String[] fileNames = attachmentname.split("\\.");
                        fileNames[0] += "_" + logsheetid;
                        String fileName = fileNames[0] + (fileNames.length > 1 ? "." + fileNames[1] : "");
                        f = new File(dir, fileName);
                        try {
                            stream = new FileOutputStream(f);
                        } catch (FileNotFoundException fe) {
                            Log.d("File", "Not found");
                        }

                        while ((bufferLength = input.read(buffer)) != -1) {
                            total += bufferLength;
                            // Percent of bytes read so far: after 8192 of 20480 bytes this
                            // publishes "40", which onProgressUpdate parses back to an int.
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            stream.write(buffer, 0, bufferLength);
                        }

                        directory_path = dir.getAbsolutePath();
                        stream.flush();
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed download leaves no partial file, and the message is shown in
                        // place of opening it.
                        if (f != null) f.delete();
                        return "Can not download this document";
                    }

                    // Null tells onPostExecute the download succeeded; any other value is the
                    // message to show.
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    progressDialog.setProgress(Integer.parseInt(values[0]));
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // On success openAttachment runs again, now finds the saved file and launches
                    // a viewer.
                    if (result == null)
                        openAttachment(attachmentname, logsheetid);
                    else
                        Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
                }
            };

            task.execute();

        } else {
            NoInternetConnectionFragment noInternetConnectionFragment = new NoInternetConnectionFragment();
            noInternetConnectionFragment.show(getSupportFragmentManager(), "No Internet");
        }
    }

    /**
     * Receives the detail reply from NetworkCall: a JSON object with logsheetdate, logsheetname,
     * HTML content and two arrays matched by index, attachment names in attachmentarray and their
     * server paths in urlarray.
     */
    @Override
    public void getJSONData(String result) {
        llLogsheet.setVisibility(View.VISIBLE);

        try {
            JSONObject logsheetdetail = new JSONObject(result);
            String date = logsheetdetail.getString("logsheetdate");
            tvDate.setText("Date : " + date);
            String title = logsheetdetail.getString("logsheetname");
            tvTitle.setText(title);
            String description = logsheetdetail.getString("content");
            // The description arrives as HTML and is rendered with its formatting.
            tvDescription.setText(Html.fromHtml(description));
            getSupportActionBar().setTitle(logsheetdetail.getString("logsheetname"));


            JSONArray attachments_array = logsheetdetail.getJSONArray("attachmentarray");
            JSONArray urls_array = logsheetdetail.getJSONArray("urlarray");

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (attachments_array.length() == 0) {
                llAttachment.setVisibility(View.GONE);
            } else {
                llAttachment.setVisibility(View.VISIBLE);

                for (int i = 0; i < attachments_array.length(); i++) {
                    // Inflated without a parent; the row gets its layout parameters below before
                    // being added.
                    final TableRow row = (TableRow) inflater.inflate(R.layout.row_attachment, null);
                    final String strAttName = attachments_array.getString(i);
                    ((TextView) row.findViewById(R.id.tv_attachment_name)).setText(strAttName);
                    // Each row's listener captures its own name and path, so every row opens its
                    // own attachment.
                    final String strURL = urls_array.getString(i);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Copied into the fields because openAttachment's file name and the
                            // download task read the fields rather than the arguments.
                            attachmentUrl = strURL;
                            attachmentname = strAttName;
                            String attachmentname = ((TextView) row.findViewById(R.id.tv_attachment_name)).getText().toString();
                            openAttachment(attachmentname, logsheetid);
                        }
                    });
                    // Each row fills the table's width with a two-pixel margin on every side.
                    TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
                    int leftMargin = 2, topMargin = 2, rightMargin = 2, bottomMargin = 2;
                    tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    row.setLayoutParams(tableRowParams);
                    tableLayout.addView(row);
                }
            }
            // Reached only when the whole reply parsed; any exception leaves loaded false, so the
            // next onStart asks again.
            loaded = true;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The loading dialog closes whether or not parsing succeeded.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing is cancelled so it does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
