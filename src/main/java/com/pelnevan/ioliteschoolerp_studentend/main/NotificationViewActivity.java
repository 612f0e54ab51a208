/*
 * Shows one entry passed entirely through intent extras, which may be a notification, a student
 * diary entry or a student observation. The "activitytitle" extra selects the mode: "Notification"
 * loads that ID's attachments from the local database and builds rows that download when tapped,
 * while the other modes hide the attachment section and staff name. onStart fills in the subject,
 * reformats the date and renders the HTML body. A tapped attachment's name and URL are kept in
 * fields so the download can resume after the storage permission prompt.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.NotificationsDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.DownloadFile;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Activity to view the Content of NotificationsFragment
 */

public class NotificationViewActivity extends AppCompatActivity {

    TextView tvTitle, tvDate, tvStaffName, tvContent;
    String title;
    String date;
    String data;
    TableLayout tbAttachments;
    LinearLayout llAttachments;
    List<Notification.Attachment> attachmentList;
    String studentID;
    String docURL = "";
    String docName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_detail);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        studentID = prefs.getString("currentStudentID", "");

        tvTitle =(TextView)findViewById(R.id.tv_detailviewtitle);
        tvDate = (TextView)findViewById(R.id.tv_detailviewdate);
        tvContent = (TextView)findViewById(R.id.tv_detailviewcontent);
        tvStaffName = (TextView)findViewById(R.id.tv_staffname);
        tbAttachments = (TableLayout)findViewById(R.id.tb_attachment);
        llAttachments = (LinearLayout)findViewById(R.id.ll_attachments);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        date = intent.getStringExtra("date");
        data = intent.getStringExtra("data");
        // -1 means no ID was passed; attachments are then not loaded and the attachment section
        // stays as the layout defines it.
        int id = intent.getIntExtra("id", -1);

        // The mode is chosen by exact string match on the activitytitle extra.
        if (intent.getStringExtra("activitytitle").equals("Notification")) {
            getSupportActionBar().setTitle("Notification");

            if (id != -1)
                setUpViewForNotification(id);
        } else if (intent.getStringExtra("activitytitle").equals("Student Diary")) {
            llAttachments.setVisibility(View.GONE);
            tvStaffName.setVisibility(View.GONE);
            getSupportActionBar().setTitle("Student Diary");
        } else {
            llAttachments.setVisibility(View.GONE);
            tvStaffName.setVisibility(View.GONE);
            getSupportActionBar().setTitle("Student Observation");
        }
        // The staff name gets a "- " prefix, so "X" shows as "- X"; in the modes above where the
        // view is hidden, it stays hidden.
        if (intent.hasExtra("staff")) {
            String staffName = intent.getStringExtra("staff");
            tvStaffName.setText("- " +staffName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A missing title hides the subject line instead of showing "Subject: null".
        if (this.title == null) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText("Subject: " + title);
        }
        try {
            // Expects year-month-day dates and re-renders them as two-digit day, abbreviated month
            // name and year, in the default locale.
            SimpleDateFormat sdfActual = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdfActual.parse(date);

            // Reuses the same formatter with the output pattern after parsing.
            sdfActual.applyPattern("dd-MMM-yyyy");

            tvDate.setText(sdfActual.format(d));
        } catch (ParseException e) {
            // A date that does not match the input pattern is shown unchanged.
            tvDate.setText(date);
        }
        tvContent.setText( Utilities.fromHtml(data));

    }

    private void setUpViewForNotification(int id) {
        // Opened and closed around a single read, so this activity holds no open data source
        // afterward.
        NotificationsDataSource dataSource = new NotificationsDataSource(getBaseContext(), studentID);
        dataSource.open();

        this.attachmentList = dataSource.getAllNotificationAttachments(id);

        dataSource.close();

        SharedPreferences prefs = getSharedPreferences(this.getString(R.string.FILE_CONFIG)+ this.studentID, Context.MODE_PRIVATE);
        final String baseURL = prefs.getString("config-url", "");
        // An empty list hides the section; otherwise one row is added per attachment.
        if (attachmentList.size() == 0) {
            llAttachments.setVisibility(View.GONE);
        } else {
            llAttachments.setVisibility(View.VISIBLE);
            for( final Notification.Attachment att : this.attachmentList) {
                TableRow row = (TableRow)this.getLayoutInflater().inflate(R.layout.row_attachment, null);
                TextView tvAttachmentName  = (TextView)row.findViewById(R.id.tv_attachment_name);
                SpannableString content = new SpannableString(att.getName());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                tvAttachmentName.setText(content);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        docName = att.getName();
                        // Attachment links are relative to the student's configured base URL: "B/"
                        // plus "x.pdf" gives "B/x.pdf".
                        docURL = baseURL + att.getLink();
                        // If permission is missing, a request is made with code 100 and the
                        // download continues in onRequestPermissionsResult; otherwise it starts at
                        // once.
                        if (ContextCompat.checkSelfPermission(getBaseContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(NotificationViewActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    100);
                        } else {
                            DownloadFile.downloadFile(getBaseContext(), docURL, new HashMap<String, String>(), docName);
                        }

                    }
                });
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
                // Leaves a 2-pixel margin on each side of every attachment row.
                params.setMargins(2,2,2,2);
                row.setLayoutParams(params);
                tbAttachments.addView(row);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Uses the attachment tapped last; the request code is not checked, and nothing
            // happens when permission is denied.
            DownloadFile.downloadFile(getBaseContext(), docURL, new HashMap<String, String>(), docName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            //respond to menu item selection
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void finish() {
        super.finish();
        // Plays the slide-out animation whenever the activity closes, including through the up
        // button.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
