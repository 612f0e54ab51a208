/*
 * Shows one meeting's details from the extras set by the list screen, then asks the server for
 * this student's feedback on that meeting. Each start refills the fields and calls loadDetails,
 * which posts the meeting id to the details URL. The callback reveals the feedback section only
 * when both the feedback title and description are present and are not the text "null". Refresh
 * repeats the request.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MeetingDetailsActivity extends AppCompatActivity {

    /**
     * Read from the intent on every start and sent as the meetingId parameter; -1 when the extra
     * is absent.
     */
    int meetingID;
    ProgressDialog progressDialog;
    String studentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_details);
        String FILE_USERS = getString(R.string.FILE_USERS);
        SharedPreferences spUsers = getSharedPreferences(FILE_USERS, MODE_PRIVATE);
        studentID = spUsers.getString("currentStudentID", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hidden on each start; only a callback with usable feedback shows it again.
        findViewById(R.id.feedback_layout).setVisibility(View.GONE);
        Intent i = getIntent();
        meetingID =  i.getIntExtra("meetingid", -1);
        // Date and time are joined and parsed as "yyyy-MM-dd HH:mm:ss", then reformatted in
        // 12-hour form, so a time of 14:30:00 shows as 02:30:00 PM. If either extra is missing,
        // the joined text contains "null" and fails to parse, and the raw joined string is shown
        // instead.
        String date = i.getStringExtra("meetingdate") + " " + i.getStringExtra("meetingtime");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = sdf.parse(date);
            sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
            ((TextView) findViewById(R.id.meeting_date)).setText(sdf.format(d));
        } catch (Exception e) {
            e.printStackTrace();
            ((TextView) findViewById(R.id.meeting_date)).setText(date);
        }
        ((TextView) findViewById(R.id.meeting_title)).setText(i.getStringExtra("meetingtitle"));
        ((TextView) findViewById(R.id.meeting_room)).setText(i.getStringExtra("meetingroom"));
        ((TextView) findViewById(R.id.meeting_desc)).setText(i.getStringExtra("meetingdescription"));
        ((TextView) findViewById(R.id.meeting_staff)).setText("Staff Name : " + i.getStringExtra("meetingstaffname"));

        // Runs on every start, so returning to this screen fetches the feedback again.
        loadDetails();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Meeting Details");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeActivity();
        }
        else if(id == R.id.action_refresh) {
            refreshDetails();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    void refreshDetails() {
        loadDetails();
    }

    void loadDetails() {
        SharedPreferences spConfig = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        String url = spConfig.getString("config-url", null);
        HashMap<String, String> parameterMap = new HashMap<>();
        // The meeting id is sent as a string parameter.
        parameterMap.put("meetingId", String.valueOf(meetingID));

        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url + getResources().getString(R.string.meetingdetailsurl), parameterMap, this,
                progressDialog, new Callback() {

                    @Override
                    public void getJSONData(String jsondata) {
                        try {
                            JSONObject jobj = new JSONObject(jsondata);
                            String feedTitle = jobj.getString("studenttitle");
                            String feedDesc = jobj.getString("studentdescription");
                            // Both fields must be non-empty and must not equal the text "null" in
                            // any letter case; otherwise the feedback section stays hidden.
                            if (!feedDesc.equals("") && !feedTitle.equals("") && !feedDesc.equalsIgnoreCase("null") && !feedTitle.equalsIgnoreCase("null")) {
                                findViewById(R.id.feedback_layout).setVisibility(View.VISIBLE);
                                TextView txtFeedTitle = (TextView) findViewById(R.id.meeting_feed_title);
                                txtFeedTitle.setText(feedTitle);
                                WebView wvFeedDesc = (WebView) findViewById(R.id.meeting_feed_desc);
                                // The description is rendered as HTML rather than plain text.
                                wvFeedDesc.loadData(feedDesc, "text/html", "utf-8");
                                // A fully transparent background lets the layout behind the
                                // WebView show through.
                                wvFeedDesc.setBackgroundColor(Color.argb(0, 255, 255, 255));
                                wvFeedDesc.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                            }
                        } catch (Exception e) {
                            // A parse error or a missing key leaves the feedback section hidden.
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
