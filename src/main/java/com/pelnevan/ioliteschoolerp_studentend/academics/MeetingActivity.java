/*
 * Shows the current student's meetings. The first start syncs changes from the server into a local
 * store, and later starts only re-read that store. loadDetails sends the saved last-sync stamp,
 * then updates or inserts each returned meeting by id, deletes the removed ids, saves a new stamp,
 * and finally reloads every stored meeting and binds them to the list through MeetingAdapter.
 * Tapping a row opens a details screen with all meeting fields as extras. A meeting id given at
 * launch is clicked automatically after a non-empty load. The loaded flag, the meetings list and
 * id are shared between the lifecycle callbacks and the network callback.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.MeetingDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingActivity extends AppCompatActivity {

    /**
     * Meeting id to open automatically after loading, taken from the launch intent's "id" extra.
     * -1 means none, and it is reset to -1 after the first non-empty load so the auto-open happens
     * only once.
     */
    int id;
    ListView lv;
    /**
     * Shared by the background reload, the network callback and the row click listener; the
     * listener reads whichever list was assigned here last.
     */
    List<Meeting> meetings;
    /**
     * Set true at the end of each network callback, whether or not the reply parsed; once true,
     * onStart reads the local store instead of calling the server.
     */
    boolean loaded = false;
    /**
     * Kept as a field so onDestroy can cancel it if it is still showing.
     */
    ProgressDialog progressDialog;
    String studentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting);
        String FILE_USERS = getString(R.string.FILE_USERS);
        SharedPreferences spUsers = getSharedPreferences(FILE_USERS, MODE_PRIVATE);
        // Empty string when no student is stored; the id also scopes the config preferences file
        // and the local meeting store.
        studentID = spUsers.getString("currentStudentID", "");
        Intent in = getIntent();
        id = in.getIntExtra("id", -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden up front; only an empty result makes it visible again.
        findViewById(R.id.txtnomeeting).setVisibility(View.GONE);
        // Until a network callback has run, each start syncs from the server; afterwards, such as
        // when returning from the details screen, only the local store is re-read.
        if (!loaded)
            loadDetails();
        else {
            // The store is read off the main thread, and onPostExecute then runs on the main
            // thread, where views may be changed.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    MeetingDataSource meetingDataSource = new MeetingDataSource(getBaseContext(), studentID);
                    meetingDataSource.open();
                    meetings = meetingDataSource.getAllMeetings();
                    meetingDataSource.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Only the empty case changes the views here; when meetings remain, the
                    // adapter set by the last sync stays on the list.
                    if (meetings.size() == 0) {
                        findViewById(R.id.meetinglist).setVisibility(View.GONE);
                        findViewById(R.id.txtnomeeting).setVisibility(View.VISIBLE);
                    }
                }
            }.execute();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Student Meeting");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeActivity();
        }
        // Refresh syncs again even when already loaded, sending the saved last-sync stamp again.
        if (id == R.id.action_refresh) {
            refreshDetails();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Default back handling runs first; closeActivity then applies the slide-out animation.
     */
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

    public void refreshDetails() {
        loadDetails();
    }

    /**
     * Only prepares the request here; all store access and view updates happen in the callback
     * handed to NetworkCall.
     */
    public void loadDetails() throws SQLException {

        // Opened and closed inside the callback, not here.
        final MeetingDataSource datasource = new MeetingDataSource(getBaseContext(), studentID);

        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        // Empty before the first successful sync; in that case the parameter map stays null and no
        // lastDate is sent.
        final String lastnmeetingsyncdate = sp.getString("lastnmeetingsyncdate", "");
        String url = sp.getString("config-url", null);
        // Captured before the request, so the saved stamp reflects when the sync began rather than
        // when the reply arrived.
        final Date date = new Date();
        HashMap<String, String> parameterMap = null;
        if (!lastnmeetingsyncdate.equals("")) {
            parameterMap = new HashMap<>();
            parameterMap.put("lastDate", lastnmeetingsyncdate);
        }

        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url + getResources().getString(R.string.meetinglisturl), parameterMap,
                this, progressDialog, new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        try {
                            Meeting meeting = null;
                            JSONObject jsonobject = new JSONObject(data);
                            JSONArray meetingList = (JSONArray) jsonobject.get("meetinglist");
                            datasource.open();
                            // Ids already stored, read once before the loop; membership decides
                            // update versus insert and also gates the deletions below.
                            Set<Integer> uniquemeetingidSet = datasource.getMeetingIDs();

                            for (int i = 0; i < meetingList.length(); i++) {

                                JSONObject meetingObject = meetingList.getJSONObject(i);
                                // The id arrives as a JSON string and is parsed to int.
                                int meetingid = Integer.parseInt(meetingObject.getString("meetingid"));

                                meeting = new Meeting(meetingid,
                                        meetingObject.getString("title"), meetingObject.getString("meetingdate"),
                                        meetingObject.getString("meetingtime"),
                                        meetingObject.getString("meetingroom"), meetingObject.getString("meetingdescription"),
                                        meetingObject.getString("staffname"));

                                if (uniquemeetingidSet.contains(meetingid)) {
                                    //update
                                    datasource.updateMeeting(meeting);
                                } else {
                                    //insert
                                    datasource.insertMeeting(meeting);

                                }
                            }

                            // Removals come in a separate array; an id is deleted only if it was
                            // in the store before this sync.
                            JSONArray deletedList = (JSONArray) jsonobject.get("deletedschedulemeeting");
                            for (int i = 0; i < deletedList.length(); i++) {
                                JSONObject deletedMeeting = deletedList.getJSONObject(i);
                                int meetingid = Integer.parseInt(deletedMeeting.getString("id"));
                                if (uniquemeetingidSet.contains(meetingid)) {
                                    datasource.deleteMeeting(meetingid);
                                }
                            }

                            //last sync date saving to the prefernece
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The stamp is the start time minus five minutes (5 × 60000 ms). A
                            // sync started at 10:00:00 saves 09:55:00, so the next request's
                            // lastDate overlaps the previous sync by five minutes.
                            Date d = new Date(date.getTime() - 5 * 60000);
                            // commit writes synchronously, so the stamp is saved before the list
                            // is rebuilt.
                            sp.edit()
                                    .putString("lastnmeetingsyncdate", sdf.format(d))
                                    .commit();
                            Log.d("lastnmeetingsyncdate", "" + sdf.format(d));

                            // get all meetings date of a student
                            meetings = datasource.getAllMeetings();
                            datasource.close();
                            // An empty store swaps the list out for the no-meetings text.
                            if (meetings.size() == 0) {
                                findViewById(R.id.txtnomeeting).setVisibility(View.VISIBLE);
                                findViewById(R.id.meetinglist).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.txtnomeeting).setVisibility(View.GONE);
                                findViewById(R.id.meetinglist).setVisibility(View.VISIBLE);
                                lv = (ListView) findViewById(R.id.meetinglist);
                                // A new adapter is built on each sync over the same list object
                                // that the click listener reads through the meetings field.
                                MeetingAdapter adapter = new MeetingAdapter(getBaseContext(), meetings);
                                lv.setAdapter(adapter);
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                                        // Opened through an implicit intent by action string. The
                                        // extras carry every displayed field, so the details
                                        // screen does not look the meeting up.
                                        Intent in = new Intent("com.pelnevan.ioliteschoolerp_studentend.MEETING_VIEW_ACTIVITY");
                                        in.putExtra("meetingtitle", meetings.get(position).getMeetingTitle());
                                        in.putExtra("meetingid", meetings.get(position).getMeetingId());
                                        in.putExtra("meetingdate", meetings.get(position).getMeetingDate());
                                        in.putExtra("meetingtime", meetings.get(position).getMeetingTime());
                                        in.putExtra("meetingroom", meetings.get(position).getMeetingRoom());
                                        in.putExtra("meetingdescription", meetings.get(position).getMeetingDescription());
                                        in.putExtra("meetingstaffname", meetings.get(position).getStaffName());

                                        startActivity(in);
                                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

                                    }
                                });
                                // Finds the row whose meeting id matches the launch id; if several
                                // match, the last one wins.
                                int pos = -1;
                                for (int i = 0; i < meetings.size(); i++) {
                                    if (id == meetings.get(i).getMeetingId())
                                        pos = i;
                                }
                                if (pos != -1)
                                    lv.performItemClick(lv.getChildAt(pos), pos, lv.getAdapter().getItemId(pos));
                                // Cleared so later syncs and refreshes do not reopen the same
                                // meeting.
                                id = -1;
                            }
                        } catch (JSONException e) {
                            // On a malformed reply, rows written before the failure stay in the
                            // store, the sync stamp is not advanced, and the list is not rebuilt.
                            e.printStackTrace();
                            datasource.close();
                        }
                        // Set even after a parse failure, so the next onStart reads the store
                        // instead of calling the server again.
                        loaded = true;
                    }

                });
    }

    // Adapter Class -----------------------------------
    class MeetingAdapter extends ArrayAdapter<Meeting> {

        /**
         * The same list the activity holds; getView reads rows from it by position.
         */
        private final List<Meeting> meetingList;

        public MeetingAdapter(Context context, List<Meeting> meetingList) {
            super(context, R.layout.drawer_list_item, meetingList);
            this.meetingList = meetingList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh row on every call without reusing convertView: a title above a
            // right-aligned date.
            LinearLayout linearParent = new LinearLayout(getBaseContext());
            linearParent.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearParent.setOrientation(LinearLayout.VERTICAL);

            TextView textDate = new TextView(getBaseContext());
            SimpleDateFormat sdfNew = null;
            Date dateNew = null;
            try {
                // A stored yyyy-MM-dd value is reshown as dd-MM-yyyy, with day and year swapped;
                // text that does not parse is shown unchanged.
                sdfNew = new SimpleDateFormat("yyyy-MM-dd");  //2014-12-02
                dateNew = sdfNew.parse(meetingList.get(position).getMeetingDate());
                sdfNew = new SimpleDateFormat("dd-MM-yyyy");
                textDate.setText(sdfNew.format(dateNew));
            } catch (ParseException e) {
                textDate.setText(meetingList.get(position).getMeetingDate());
            }
            textDate.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams linParent = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linParent.gravity = Gravity.RIGHT;
            textDate.setLayoutParams(linParent);

            TextView textTitle = new TextView(getBaseContext());
            textTitle.setText(meetingList.get(position).getMeetingTitle());
            textTitle.setTextAppearance(getBaseContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
            textTitle.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not dp: 10 left, 10 right and 10 below the title.
            layoutparams.setMargins(10, 0, 10, 10);
            textTitle.setLayoutParams(layoutparams);

            linearParent.addView(textTitle);
            linearParent.addView(textDate);
            return linearParent;
        }
    }
    // Adapter Class -----------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the activity is destroyed mid-request, so it does
        // not outlive its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

}
