/*
 * Shows one homework or assignment passed in the launching intent and lets the student open its
 * attachments. onStart looks up the stored HTML body for the item. When none is cached,
 * loadDetails fetches it with the attachment names, saves both through HomeworkDataSource and then
 * calls loadView; otherwise loadView runs straight from the local copy. Tapping an attachment row
 * calls openAttachment. It opens a file already in the IOLITE folder of external storage, or it
 * downloads the file on a background task once the write permission is granted and calls
 * openAttachment again when the copy is complete. The attachment name and homework ID are kept in
 * fields between these steps because the permission answer arrives in a separate callback.
 */
package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.HomeworkDataSource;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkDetailsActivity extends AppCompatActivity  {

    /**
     * Number of bytes read from the connection on each pass of the loop that saves an attachment.
     */
    private static final int BUFFER_SIZE = 4096;
    Homework homework;
    String url;
    /**
     * Absolute path of the download folder, set only after a download finishes and then passed
     * along as part of the PATH extra.
     */
    String directory_path;
    HomeworkDataSource dataSource;
    /**
     * Set by loadView so that a later onStart does not add the attachment rows to the table a
     * second time.
     */
    boolean loaded = false;
    /**
     * ID of the active student, read from the users preferences; it selects the per-student config
     * file and database.
     */
    String studentID;
    /**
     * Name of the attachment waiting to be downloaded. openAttachment saves it so
     * downloadAttachment can still read it when it runs from the permission callback.
     */
    String attachment_name;
    ProgressDialog progressDialog;
    /**
     * Homework ID paired with attachment_name for the pending download.
     */
    int homeworkID;
    /**
     * Request code that links the storage permission answer in onRequestPermissionsResult to this
     * request.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homeworkdetails);
        // An empty ID is used when no student has been stored.
        studentID = getSharedPreferences(getString(R.string.FILE_USERS),Context.MODE_PRIVATE).getString("currentStudentID","");
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("HW / Assignment");

        // Every step below reads from this object, so the intent must carry it.
        homework = getIntent().getParcelableExtra("homework");
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,Context.MODE_PRIVATE);
        // Base server address; endpoint paths from string resources are appended to it.
        url = sp.getString("config-url",null);

        // The database is opened only for this lookup and closed again, the same pattern used
        // wherever this class touches it.
        dataSource = new HomeworkDataSource(getBaseContext(),studentID);
        dataSource.open();
        String homeworkData = dataSource.getHomeworkData(homework.getHomeworkID());
        dataSource.close();

        // An empty body means the details have not been fetched yet. Fetching goes to the server,
        // and loadView then runs from its callback.
        if(homeworkData.equals("")) {
            loadDetails();
        } else {
            // The loaded flag stops a return to this screen from rebuilding the view and
            // duplicating the attachment rows.
            if(!loaded)
                loadView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen through finish, which adds the slide animation.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the full body and the attachment list for this homework, caches them, then draws
     * the screen.
     */
    void loadDetails() {
        final int homeworkID = homework.getHomeworkID();
        HashMap<String, String> params = new HashMap<>();
        params.put("assignmentId", String.valueOf(homeworkID));

        // Kept in a field so onDestroy can cancel it if the activity closes while the request is
        // running.
        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url + getResources().getString(R.string.homework_details), params, this, progressDialog, new Callback() {
            @Override
            public void getJSONData(String result) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // The body is written to the database and also to the in-memory homework,
                    // because loadView reads the body from the object, not from the database.
                    String data = resultObj.getString("assignmentdata");
                    dataSource.open();
                    dataSource.updateHomeworkData(data, homeworkID);
                    homework.setHomeworkData(data);
                    JSONArray attachments = resultObj.getJSONArray("attachmentarray");
                    for(int i = 0; i < attachments.length(); i++) {
                        // Each attachment name returned is stored as a row for this homework;
                        // loadView reads them back from the database.
                        dataSource.insertHomeworkAttachments(homeworkID, attachments.getString(i));
                    }
                    dataSource.close();
                    loadView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills every field from the homework object and adds one table row for each stored attachment
     * name.
     */
    void loadView() {
        TextView type = (TextView) findViewById(R.id.tv_hw_type);
        TextView status = (TextView) findViewById(R.id.tv_hw_status);
        TextView remarks = (TextView) findViewById(R.id.tv_hw_remarks);
        TextView subject = (TextView) findViewById(R.id.tv_hw_subject);
        TextView startDate = (TextView) findViewById(R.id.tv_hw_start_date);
        TextView submissionDate = (TextView) findViewById(R.id.tv_hw_end_date);
        TextView tvMarks = (TextView) findViewById(R.id.tv_hw_marks);
        WebView htmlTags = (WebView) findViewById(R.id.data);
        // Alpha 0 makes the web view see-through so the layout background shows behind the HTML,
        // and the software layer keeps that transparency drawn.
        htmlTags.setBackgroundColor(Color.argb(0, 255, 255, 255));
        htmlTags.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        TextView header = (TextView) findViewById(R.id.tv_hw_title);

        String sd = homework.getStartDate();
        String ed = homework.getSubmissionDate();
        String cd = homework.getCompletionDate();

        String text = "Subject : " + homework.getSubject();
        subject.setText(text);
        text = "Remarks : " + homework.getRemarks();
        remarks.setText(text);

        // Dates arrive as year-month-day and are shown as day-month-year. A value that does not
        // parse, including a missing one, is shown as it came.
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(sd);
            sd = new SimpleDateFormat("dd-MM-yyyy").format(date);
        } catch (Exception e) {}
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(ed);
            ed = new SimpleDateFormat("dd-MM-yyyy").format(date);
        } catch (Exception e) {}
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(cd);
            cd = new SimpleDateFormat("dd-MM-yyyy").format(date);
        } catch (Exception e) {}
        startDate.setText(sd);
        submissionDate.setText(ed);
        // Status 1 means completed, as set when the list was synced; only then is the completion
        // date shown.
        if (homework.getStatus() == 1) {
            status.setBackgroundResource(R.drawable.rounded_cornered_box_green);
            status.setText("Completed On " + cd);
        }
        header.setText(homework.getTitle());
        // The cached HTML body is rendered as UTF-8 text.
        htmlTags.loadData(homework.getHomeworkData(), "text/html", "utf-8");

        // Type 1 is an assignment, which carries marks. A completed one shows obtained over total,
        // such as Marks : 18/20, while an open one shows only the total.
        if (homework.getType() == 1) {
            type.setText("Assignment");
            tvMarks.setVisibility(View.VISIBLE);
            if (homework.getStatus() == 1)
                tvMarks.setText("Marks : " + homework.getObtainedMarks() + "/" + homework.getMarks());
            else
                tvMarks.setText("Marks : " + homework.getMarks());
        } else {
            type.setText("Homework");
            tvMarks.setVisibility(View.GONE);
        }

        dataSource.open();
        List<String> attachments = dataSource.getHomeworkAttachments(homework.getHomeworkID());
        dataSource.close();

        TableLayout tl = (TableLayout) findViewById(R.id.attachment_table);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each row is inflated with no parent, so its layout parameters, with 2-pixel margins, are
        // set here before it is added to the table.
        for(int i = 0; i < attachments.size(); i++) {
            Log.d("" + i, attachments.get(i));
            final TableRow tr = (TableRow) inflater.inflate(R.layout.row_attachment, null);
            TextView attachment = (TextView) tr.findViewById(R.id.tv_attachment_name);
            attachment.setText(attachments.get(i));
            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read back from the row's own text view, so each listener opens
                    // the file shown in its row.
                    String attachment_name = ((TextView) tr.findViewById(R.id.tv_attachment_name)).getText().toString();
                    openAttachment(attachment_name, homework.getHomeworkID());
                }
            });

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(2, 2, 2, 2);

            tr.setLayoutParams(params);
            tl.addView(tr);
        }

        loaded = true;
    }

    /**
     * Opens the named attachment of a homework from the IOLITE folder, or starts fetching it when
     * no local copy exists.
     */
    void openAttachment(String attachment_name, int homeworkID) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/IOLITE");
        File attachment = new File(myDir, attachment_name);
        String attachmentPath = directory_path+attachment_name;

        // Names that resolve outside the IOLITE folder, such as one starting with ../, are refused
        // before any file is opened or written.
        if (!isWithinDirectory(myDir, attachment)) {
            Toast.makeText(getBaseContext(), "Can not open this document",Toast.LENGTH_LONG).show();
            return;
        }

        if (attachment.exists()) {
            // The MIME type comes from the file extension, so the viewer the system picks depends
            // on the name's suffix.
            String extension = MimeTypeMap.getFileExtensionFromUrl(attachment_name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Uri uri = Uri.fromFile(attachment);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("PATH", attachmentPath);
                intent.putExtra("MIMETYPE", mimeType);
                intent.setType(mimeType);

                // From Android 7, passing a file URI to another app raises an exception, so the
                // file is shared through the app's FileProvider with a temporary read grant
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //using Content provider
                    intent.setDataAndType(FileProvider.getUriForFile(HomeworkDetailsActivity.this, getApplicationContext().getPackageName() + ".provider", attachment), mimeType);
                } else {
                    intent.setDataAndType(uri, mimeType);
                }
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getBaseContext(), "No application found to open this document",Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), "Can not open this document",Toast.LENGTH_LONG).show();
            }
        } else {
            // The name and ID are stored before the permission check because the download may
            // start later from the permission callback.
            this.attachment_name = attachment_name;
            this.homeworkID = homeworkID;
            // Writing to shared external storage needs this permission. If it is already granted,
            // the download starts at once; otherwise the answer arrives in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadAttachment();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty result array means the request was interrupted, so it is treated like a
                // denial, which only logs and leaves the attachment unopened.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION","PERMISSION GRANTED");
                    downloadAttachment();
                } else {
                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
                break;
        }
    }

    /**
     * Fetches the pending attachment on a background thread into the IOLITE folder, shows
     * percentage progress, and opens the file on success.
     */
    void downloadAttachment() {
        // Without a connection, a no-internet dialog is shown and nothing is fetched.
        if (ConnectionDetector.checkConnection(getBaseContext())) {
            new AsyncTask<Void, String, String>() {
                ProgressDialog pDialog;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pDialog = new ProgressDialog(HomeworkDetailsActivity.this);
                    pDialog.setTitle("Downloading...");
                    pDialog.setMessage("Please wait...");
                    pDialog.setIndeterminate(false);
                    // The bar runs from 0 to 100 to match the percentages published from
                    // doInBackground.
                    pDialog.setMax(100);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.setCancelable(true);
                    pDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    int count;
                    File file = null;
                    try {
                        // The attachment name is URL-encoded so that spaces and other reserved
                        // characters survive as a query value.
                        URL url = new URL(HomeworkDetailsActivity.this.url + getResources().getString(R.string.homework_attachment) + "?assignmentId="+homeworkID+"&attachmentName="+URLEncoder.encode(attachment_name, "UTF-8"));
                        String authToken = Utilities.getAuthToken(HomeworkDetailsActivity.this, pDialog);
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestProperty("Authorization", authToken);
                        c.setDoInput(true);
                        c.connect();
                        // Expected size from the response headers; progress is computed against
                        // it.
                        int lenghtOfFile = c.getContentLength();
                        InputStream is = c.getInputStream();

                        long total = 0;
                        byte data[] = new byte[BUFFER_SIZE];

                        File rootDirectory = Environment.getExternalStorageDirectory();
                        File myDir = new File(rootDirectory.getAbsolutePath() + "/IOLITE");
                        // Creates the folder on first use and leaves an existing folder as it is.
                        myDir.mkdirs();
                        file = new File(myDir, attachment_name);
                        // The same folder check as in openAttachment, repeated on the path
                        // actually written. On refusal the connection is closed and null is
                        // returned, which onPostExecute reports as a failed download.
                        if (!isWithinDirectory(myDir, file)) {
                            is.close();
                            c.disconnect();
                            return null;
                        }
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            Log.d("File", "Not found");
                        }
                        while ((count = is.read(data)) != -1) {
                            total += count;
                            // total is a long, so total * 100 does not overflow for large files;
                            // for example, 2048 of 8192 bytes gives 25.
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                            fos.write(data, 0, count);
                        }
                        // Recorded for the PATH extra once all bytes are written.
                        directory_path = myDir.getAbsolutePath();
                        fos.flush();
                        fos.close();
                        is.close();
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

                protected void onProgressUpdate(String... values) {
                    // Runs on the UI thread with the percentage string published from the read
                    // loop.
                    pDialog.setProgress(Integer.parseInt(values[0]));
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    pDialog.dismiss();
                    // Runs on the UI thread after the task ends. Only a finished copy is opened; a
                    // failed one is reported, so it is not downloaded again and again.
                    if (s != null)
                        openAttachment(attachment_name, homeworkID);
                    else
                        Toast.makeText(getBaseContext(), "Can not download this document", Toast.LENGTH_LONG).show();
                }
            }.execute();
        } else {
            new NoInternetConnectionFragment().show(getSupportFragmentManager(), "No Internet");
        }
    }

    /**
     * Canonical paths resolve .. parts and links first. The trailing separator keeps a sibling
     * such as /IOLITE2 from passing as inside /IOLITE, and any IO error counts as outside.
     */
    private static boolean isWithinDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every call to finish, including the one from the up arrow, plays the slide-out animation.
     */
    @Override
    public void finish() {

        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
    /**
     * Cancels the details request dialog if it is still showing, so it does not outlive the
     * activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();

    }
}
