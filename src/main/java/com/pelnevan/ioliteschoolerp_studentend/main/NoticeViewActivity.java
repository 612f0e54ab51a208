/*
 * Shows one notice's title, HTML body and attachment links for the current student. When the
 * intent passes a non-empty body, attachments are read from the local notices database; when the
 * body is empty, the detail is fetched from the server, and getJSONData saves the body and
 * attachments locally before displaying them. onCreate reads the intent extras and the student ID
 * and opens the data source, and onStart chooses between the local and network paths until setView
 * has run once. A tapped attachment's name and URL are kept in fields so the download can resume
 * after the storage permission prompt.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.NoticesDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.DownloadFile;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notice view Activity
 */

public class NoticeViewActivity extends AppCompatActivity implements Callback {
    TextView tvNoticeTitle;
    TableLayout tbAttachment;
    LinearLayout llAttachment;
    TextView tvNoticeDetail;
    NoticesDataSource noticeBoardDataSource;

    String noticetitle;
    int noticeId;
    String noticedata;
    String studentID;
    /**
     * Hold the most recently tapped attachment, because onRequestPermissionsResult gets no row and
     * must rebuild the same download from these fields.
     */
    String docURL = "";
    String docName = "";
    ProgressDialog progressDialog;
    /**
     * Set only at the end of setView, so a failed network load leaves it false and the next
     * onStart tries again; once set, onStart does not rebuild the view, so attachment rows are not
     * added to the table a second time.
     */
    boolean loaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        Intent intent = getIntent();
        this.noticetitle = intent.getStringExtra("noticetitle");
        // Falls back to 0 when the extra is absent, and that value is then used as the key for
        // both the database and the request.
        this.noticeId = intent.getIntExtra("noticeid", 0);
        this.noticedata = intent.getStringExtra("noticedata");

        tvNoticeTitle = (TextView)findViewById(R.id.noticeTitle);
        tbAttachment = (TableLayout) findViewById(R.id.tb_attachment);
        llAttachment = (LinearLayout)findViewById(R.id.ll_attachments);
        tvNoticeDetail = (TextView)findViewById(R.id.tv_noticeDetail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("View Notice");

        tvNoticeTitle.setText(this.noticetitle);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        this.studentID = prefs.getString("currentStudentID", "");

        // Stays open for the activity's lifetime and is closed in finish(), or in onDestroy when
        // the activity goes without finish().
        this.noticeBoardDataSource = new NoticesDataSource(NoticeViewActivity.this, studentID);
        this.noticeBoardDataSource.open();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //respond to menu item selection
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        if (!loaded) {
            // An empty body means the notice detail has not been cached yet, so it has to come
            // from the server; otherwise the cached attachments are looked up by noticeId.
            if (this.noticedata.equals("")) {
                loadDataFromNet();
            } else {
                List<Notice.Attachment> attachmentList = this.noticeBoardDataSource.getAllNoticeAttachments(this.noticeId);
                setView(attachmentList);
            }
        }

    }

    public void loadDataFromNet() {
        // Config preferences are stored per student, in a file named by the FILE_CONFIG resource
        // plus the student ID read in onCreate.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Context.MODE_PRIVATE);
        // Replaces studentID with the stored "sid" value, or null if there is none; setView later
        // builds the same preferences file name from this new value.
        this.studentID = prefs.getString("sid", null);

        String url = prefs.getString("config-url", null);

        HashMap<String, String> data = new HashMap<>();
        data.put("noticeId", String.valueOf(noticeId));

        // Request address is the configured base URL followed by the noticedetailurl resource; the
        // only parameter posted is the notice ID.
        String url1 = url+getResources( ).getString( R.string.noticedetailurl);
        progressDialog = new ProgressDialog(this);
        // Passes this activity as the callback, so the response arrives in getJSONData; the dialog
        // is kept in a field so onDestroy can cancel it.
        NetworkCall.networkCall(url1, data, this, progressDialog, this);
    }

    @Override
    public void getJSONData(String data) {
        // The body is saved before the attachment array is parsed, so a malformed array leaves the
        // new body stored but no attachments saved and the view unchanged; any exception is only
        // printed.
        try {
            JSONObject jsonObject = new JSONObject(data);
            this.noticedata = jsonObject.getString("noticedetail");
            this.noticeBoardDataSource.updateNoticeData(this.noticedata, this.noticeId);

            JSONArray jsonArray = jsonObject.getJSONArray("attachmentarray");
            List<Notice.Attachment> attachmentList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject att = jsonArray.getJSONObject(i);
                // Attachment is an inner class, so each entry needs an enclosing Notice instance
                // to be created.
                Notice.Attachment attachment = ( new Notice()).new Attachment();
                attachment.setLink(att.getString("link"));
                attachment.setName(att.getString("name"));
                attachmentList.add(attachment);
            }
            this.noticeBoardDataSource.insertNoticeAttachments(attachmentList, this.noticeId);

            setView(attachmentList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setView(List<Notice.Attachment> attachmentList) {
        tvNoticeDetail.setText( Utilities.fromHtml(this.noticedata));

        SharedPreferences prefs = getSharedPreferences(this.getString(R.string.FILE_CONFIG)+ this.studentID, Context.MODE_PRIVATE);
        // Attachment links are relative and get this prefix when tapped: a base of "B/" and a link
        // of "x.pdf" give "B/x.pdf". A missing key yields "", which leaves the link as it is.
        final String baseURL = prefs.getString("config-url", "");

        if (attachmentList.size() == 0) {
            llAttachment.setVisibility(View.GONE);
        } else {
            llAttachment.setVisibility(View.VISIBLE);
            for( int i = 0; i < attachmentList.size(); i++) {
                final Notice.Attachment att = attachmentList.get(i);
                TableRow row = (TableRow)this.getLayoutInflater().inflate(R.layout.row_attachment, null);
                TextView tvAttachmentName  = (TextView)row.findViewById(R.id.tv_attachment_name);
                tvAttachmentName.setTextColor(Color.WHITE);
                SpannableString content = new SpannableString(att.getName());
                // Underlines the whole name, from 0 to its length, so the row reads as a link.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                tvAttachmentName.setText(content);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        docName = att.getName();
                        docURL = baseURL + att.getLink();
                        // Permission is checked on every tap. If it is missing, a request is made
                        // with code 100 and the download continues in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(getBaseContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(NoticeViewActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    100);
                        } else {
                            DownloadFile.downloadFile(getBaseContext(), docURL, new HashMap<String, String>(), docName);
                        }

                    }
                });
                tbAttachment.addView(row);
            }
        }
        loaded = true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The request code is not checked; the download uses whichever attachment was tapped
            // last.
            DownloadFile.downloadFile(getBaseContext(), docURL, new HashMap<String, String>(), docName);
        } else {
            Toast.makeText(getBaseContext(), "Please grant permission to download file", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closes the data source that onCreate opened when the activity leaves through back or up.
        this.noticeBoardDataSource.close();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isFinishing())
            this.noticeBoardDataSource.close();

        // Cancels a dialog that is still showing when the activity is destroyed while a request is
        // pending.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
