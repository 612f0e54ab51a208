/*
 * Shows one daily report's details, read from a local data source. When the stored topic is still
 * empty, it first fetches the full details and attachment names from the server, saves them
 * locally and then fills the views. Tapping an attachment row opens that file from an IOLITE
 * folder on external storage. If the file is absent, the activity asks for write permission when
 * needed, downloads the file in a background task with a progress bar, and then runs the same
 * opening path again. The pending attachment name and report id are kept in fields across the
 * permission request, the download and the reopen.
 */
package com.pelnevan.ioliteschoolerp_studentend.dailyreport;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.DailyReportDataSource;
import com.pelnevan.ioliteschoolerp_studentend.main.NoInternetConnectionFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyReportDetailsActivity extends AppCompatActivity {

    /**
     * Shared by the details request and the download task; onDestroy cancels whichever dialog is
     * still showing.
     */
    ProgressDialog progressDialog;

    /**
     * Size in bytes of each chunk read from the connection and written to the file.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Set in openAttachment just before a download, then read by the download task and by the
     * reopen once it completes.
     */
    int dailyReportID;
    DailyReport dailyReport;
    String studentID;
    DailyReportDataSource dataSource;
    /**
     * Set once loadView has filled the attachment table. onStart runs again when the activity
     * returns to the foreground, and this check keeps the branch for already-fetched reports from
     * adding the rows a second time.
     */
    boolean loaded = false;
    /**
     * Base server address from the per-student config; request paths taken from string resources
     * are appended to it.
     */
    String url;
    /**
     * attachment_name carries the pending file across the permission dialog and the download;
     * directory_path is assigned only after a download finishes copying.
     */
    String attachment_name, directory_path;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this app's storage
     * request.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_report_details);

        // Defaults to an empty string when no student is stored; the id names the config
        // preferences file and scopes the data source.
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        studentID = sp.getString("currentStudentID", "");

    }

    @Override
    protected void onStart() {
        super.onStart();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Daily Report");

        Intent i = getIntent();
        // Falls back to 0 when the intent carries no id extra.
        int id = i.getIntExtra("id", 0);

        // Each student has a config file named by FILE_CONFIG plus the student id; the address is
        // null when no config-url is stored.
        SharedPreferences sp2 = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        url = sp2.getString("config-url", null);

        dataSource = new DailyReportDataSource(getBaseContext(), studentID);
        // Opened on every onStart and closed only in finish.
        dataSource.open();

        dailyReport = dataSource.getDailyReport(id);

        // An empty topic marks a report whose details have not been fetched yet; any report with a
        // topic is shown straight from local data.
        if (dailyReport.getTopic().equals("")) {
            loadDetails();
        } else {
            if (!loaded)
                loadView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the report id as dailyworkId to the details endpoint through NetworkCall, which drives
     * the progress dialog. The reply must hold a dailyworkdata object with assignment, remarks and
     * topic strings, plus an attachmentarray of names. A missing key throws into the catch, which
     * only prints the trace, so the views stay unfilled.
     */
    void loadDetails() {

        // Final so the anonymous callback can read it.
        final int id = dailyReport.getDailyReportID();

        HashMap<String, String> params = new HashMap<>();
        params.put("dailyworkId", String.valueOf(id));

        progressDialog = new ProgressDialog(this);

        String url_dailyreportdetails = url + getResources().getString(R.string.url_dailyreportdetails);

        NetworkCall.networkCall(url_dailyreportdetails, params, this, progressDialog, new Callback() {
            @Override
            public void getJSONData(String jsonData) {
                try {

                    JSONObject responseDetail = new JSONObject(jsonData);

                    JSONObject responseData = responseDetail.getJSONObject("dailyworkdata");

                    // Saving the topic means the next opening of this report goes straight to
                    // loadView, provided the server sent a non-empty topic.
                    dataSource.updateDailyReportData(
                            responseData.getString("assignment"),
                            id,
                            responseData.getString("remarks"),
                            responseData.getString("topic")
                    );

                    dailyReport.setAssignmentData(responseData.getString("assignment"));
                    dailyReport.setRemarks(responseData.getString("remarks"));
                    dailyReport.setTopic(responseData.getString("topic"));

                    JSONArray responseAttachmentsArray = responseDetail.getJSONArray("attachmentarray");

                    // Each name is stored as its own row; loadView reads the list back from the
                    // data source, not from this array.
                    for (int i = 0; i < responseAttachmentsArray.length(); i++) {
                        String attachment = responseAttachmentsArray.getString(i);
                        dataSource.insertDailyReportAttachments(id, attachment);
                    }
                    loadView();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies the report fields into the text views and adds one tappable row per stored attachment
     * name.
     */
    void loadView() {
        TextView tv_subject = (TextView) findViewById(R.id.tv_dr_subject);
        TextView tv_chapter = (TextView) findViewById(R.id.tv_dr_chapter);
        TextView tv_remarks = (TextView) findViewById(R.id.tv_dr_remarks);
        TextView tv_topic = (TextView) findViewById(R.id.tv_dr_topic);
        TextView tv_start_date = (TextView) findViewById(R.id.tv_dr_start_date);
        TextView tv_end_date = (TextView) findViewById(R.id.tv_dr_end_date);
        TextView tv_assignment_data = (TextView) findViewById(R.id.tv_assignment_data);

        // An empty assignment is shown as "--" rather than a blank line; remarks below get the
        // same treatment.
        if (!dailyReport.getAssignmentData().equals("")) {
            tv_assignment_data.setText(dailyReport.getAssignmentData());
        } else {
            tv_assignment_data.setText("--");
        }

        tv_subject.setText("Subject : " + dailyReport.getSubject());
        tv_start_date.setText("Start Date : " + dailyReport.getStartDate());
        // The end date row is hidden entirely when the value is "N/A" or empty.
        if (dailyReport.getSubmissionDate().equals("N/A") || dailyReport.getSubmissionDate().equals(""))
            tv_end_date.setVisibility(View.GONE);
        else
            tv_end_date.setText("End Date : " + dailyReport.getSubmissionDate());
        tv_chapter.setText(dailyReport.getChapter());
        tv_topic.setText(dailyReport.getTopic());
        if (!dailyReport.getRemarks().equals("")) {
            tv_remarks.setText(dailyReport.getRemarks());
        } else {
            tv_remarks.setText("--");
        }

        List<String> attachments = dataSource.getDailyReportAttachments(dailyReport.getDailyReportID());

        TableLayout table = (TableLayout) findViewById(R.id.attachment_table);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < attachments.size(); i++) {
            Log.d(i + "", attachments.get(i));

            // Inflated with no parent; the row is attached to the table by addView at the end of
            // the loop.
            final TableRow row = (TableRow) inflater.inflate(R.layout.row_attachment, null);
            TextView tv_attachment = (TextView) row.findViewById(R.id.tv_attachment_name);
            tv_attachment.setText(attachments.get(i));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read back from the row's own text view, so the click does not
                    // depend on the loop index.
                    TextView tv_attachment_name = (TextView) row.findViewById(R.id.tv_attachment_name);
                    String name = tv_attachment_name.getText().toString();
                    openAttachment(name, dailyReport.getDailyReportID());
                }
            });
            table.addView(row);
        }
        loaded = true;
    }

    /**
     * Resolves the name against the IOLITE folder on external storage, opens the file when it
     * exists, and otherwise starts the permission-then-download path.
     */
    void openAttachment(String name, int dailyReportId) {

        String path = Environment.getExternalStorageDirectory().toString();

        File appDirectory = new File(path + "/IOLITE");
        File file = new File(appDirectory, name);

        // A name that resolves outside the folder, such as "../x.pdf", is refused with a toast
        // before any open or download.
        if (!isInsideDirectory(appDirectory, file)) {
            Toast.makeText(getBaseContext(),
                    "Can not open this document",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only passed along as an extra on the viewer intent.
        String filePath = directory_path + name;

        if (file.exists()) {
            // The MIME type comes from the extension; for example, "notes.pdf" gives "pdf" and
            // then "application/pdf", while an unknown extension leaves the type null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Uri fileUri = Uri.fromFile(file);

            try {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("PATH", filePath);
                intent.putExtra("MIMETYPE", mimeType);
                intent.setType(mimeType);
                // From Android N onward, file URIs handed to other apps are refused. A content URI
                // from the FileProvider with authority package name plus ".provider" is used
                // instead, with read permission granted. Older versions receive the plain file
                // URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(
                            DailyReportDetailsActivity.this,
                            getApplicationContext().getPackageName()+".provider",
                            file), mimeType);
                } else {
                    intent.setDataAndType(fileUri, mimeType);
                }
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getBaseContext(),
                        "No application found to open this document",
                        Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                Toast.makeText(getBaseContext(),
                        "Can not open this document",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Kept in fields because neither the permission callback nor the download task
            // receives them as arguments.
            this.attachment_name = name;
            this.dailyReportID = dailyReportId;
            // With permission already granted, the download starts at once; otherwise the result
            // arrives later in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(DailyReportDetailsActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadAttachment();
            } else {
                ActivityCompat.requestPermissions(DailyReportDetailsActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty result array, as when the request is interrupted, counts as a denial; a
                // denial is only logged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");
                    downloadAttachment();
                } else {
                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
                break;
        }
    }

    /**
     * Without a connection, only the no-internet dialog is shown. Otherwise an AsyncTask shows a 0
     * to 100 progress dialog, copies the attachment to disk on a background thread, and reports
     * the result back on the main thread.
     */
    void downloadAttachment() {
        if (ConnectionDetector.checkConnection(getBaseContext())) {
            new AsyncTask<Void, String, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(DailyReportDetailsActivity.this);
                    progressDialog.setTitle("Downloading...");
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(100);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(true);
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    File file = null;
                    try {
                        // Query built from the stored report id and the URL-encoded attachment
                        // name; for example, "a b.pdf" is sent as "a+b.pdf".
                        URL url_t = new URL(url + getResources().getString(R.string.url_dailyworkattachment) + "?dailyworkId=" + dailyReportID + "&attachmentName=" + URLEncoder.encode(attachment_name, "UTF-8"));

                        // The token is sent as the Authorization header of this request.
                        String auth_token = Utilities.getAuthToken(DailyReportDetailsActivity.this, progressDialog);

                        HttpURLConnection connection = (HttpURLConnection) url_t.openConnection();
                        connection.setRequestProperty("Authorization", auth_token);
                        connection.setDoInput(true);
                        connection.connect();
                        // The reported content length is the divisor for the percentage shown.
                        int length = connection.getContentLength();
                        InputStream input = connection.getInputStream();

                        long total = 0;
                        byte[] data = new byte[BUFFER_SIZE];
                        int count;

                        File sd = Environment.getExternalStorageDirectory();
                        File appDirectory = new File(sd.getAbsolutePath() + "/IOLITE");

                        // The boolean result is not checked; mkdirs also returns false when the
                        // folder already exists.
                        appDirectory.mkdirs();
                        file = new File(appDirectory, attachment_name);

                        // The same containment check as in openAttachment; returning null makes
                        // onPostExecute show the failure toast.
                        if (!isInsideDirectory(appDirectory, file)) {
                            input.close();
                            return null;
                        }

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            Log.d("File", "Not found");
                        }

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Example: for a 10000-byte file, after the first 4096-byte chunk the
                            // value is 100 * 4096 / 10000 = 40. total is a long, so 100 * total
                            // does not overflow for large files.
                            int progress = (int) (100 * total / length);
                            publishProgress(String.valueOf(progress));
                            out.write(data, 0, count);
                        }
                        // Recorded only after the whole body has been copied.
                        directory_path = appDirectory.getAbsolutePath();

                        out.flush();
                        out.close();
                        input.close();
                        // onPostExecute only tests this result against null; the path itself is
                        // not used.
                        return file.getAbsolutePath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed or broken copy leaves no partial file to be opened later as if
                        // it were complete.
                        if (file != null)
                            file.delete();
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    // The dialog is cancelable, so a user may close it mid-download; later updates
                    // are then ignored, while the copy keeps running.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(Integer.parseInt(values[0]));
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The method reopens through openAttachment rather than starting a viewer
                    // here, so the existence and directory checks run again on the downloaded
                    // file. A failed download is only reported, so it is not started again.
                    if (s != null)
                        openAttachment(attachment_name, dailyReportID);
                    else
                        Toast.makeText(getBaseContext(), "Can not download this document", Toast.LENGTH_LONG).show();
                }
            }.execute();
        } else {
            new NoInternetConnectionFragment().show(getSupportFragmentManager(), "No Internet");
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The trailing
     * separator stops a sibling such as ".../IOLITE2/x" from matching the prefix ".../IOLITE". A
     * resolution failure counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the data source opened in onStart, then finishes with a slide transition; the home
     * button reaches this through onOptionsItemSelected.
     */
    @Override
    public void finish() {
        dataSource.close();
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /**
     * Dismisses a dialog still showing so it does not outlive the activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
