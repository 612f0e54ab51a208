/*
 * Lists the student's timetables from the server and opens the chosen one. loadDetails fetches the
 * list and compares it with the timetable ids stored in the local database. Stored ids that the
 * server no longer returns are deleted, together with their workingDays and ttflag preference
 * keys. It then fills the spinner with names and sets the view button to open
 * ViewTimeTableActivity with the id at the selected position. The refresh menu item repeats the
 * whole load.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.TimeTableDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTableActivity extends AppCompatActivity {
    String studentId;
    /**
     * Set once the callback finishes, whatever the parse outcome, so only the first onStart loads
     * automatically.
     */
    boolean loaded = false;
    /**
     * Spinner position, used as an index into the id list, which runs parallel to the name list
     * the spinner shows.
     */
    int pos = 0;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Time Table");
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentId = prefs.getString("currentStudentID",null);
        if(!loaded){
            // Hides the empty-state text while the first load runs.
            findViewById(R.id.txtnotimetable).setVisibility(View.GONE);
            loadDetails();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            case R.id.action_refresh:
                // Refresh refetches the list, reconciles stored data and rebinds the spinner and
                // button.
                loadDetails();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; closeActivity then applies the reverse slide
        // animation.
        super.onBackPressed();
        closeActivity();
    }

    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public void loadDetails(){
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentId,MODE_PRIVATE);
        // sid comes from the config preferences, not from the users file. It is parsed as an int
        // for database deletes and used as the suffix of the timetable and config preference
        // names.
        final String sid = prefs.getString("sid",null);
        String url = prefs.getString("config-url",null);

        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url+getResources().getString(R.string.timetable_list_url), null, this, progressDialog, new Callback() {
            @Override
            public void getJSONData(String result) {


                try{
                    JSONObject resultobject = new JSONObject(result);
                    // Expects {"timetablelist":[{"timetablename":...,"timetableid":...}, ...]}; an
                    // entry that lacks a field throws JSONException, caught at the outer catch.
                    final JSONArray timetableArray = (JSONArray) resultobject.get("timetablelist");
                    List<String> timeTableNameList = new ArrayList<>();
                    // Filled at the same index as timeTableNameList, so a spinner position maps
                    // straight to an id.
                    final List<String> timeTableIdList = new ArrayList<>();
                    for(int i=0;i<timetableArray.length();i++){
                        JSONObject timetableobject = timetableArray.getJSONObject(i);
                        timeTableNameList.add(timetableobject.getString("timetablename"));
                        timeTableIdList.add(timetableobject.getString("timetableid"));
                    }
                    // Drop locally stored timetables that the server no longer lists
                    TimeTableDataSource dataSource = new TimeTableDataSource(getBaseContext());
                    try{
                        dataSource.open();
                        List<String> ids = new ArrayList<>();
                        ids = dataSource.getTimeTableIDs();
                        // Stored ids minus server ids. Stored [1,2,3] and server [2,3,4] leave
                        // [1], so only timetable 1 has its rows and its preference keys removed.
                        List<String> staleIds = new ArrayList<>();
                        staleIds.addAll(ids);
                        staleIds.removeAll(timeTableIdList);
                        for(String timetableId : staleIds){
                            // A non-numeric sid or id throws here, and the inner catch ends the
                            // loop, so the remaining stale ids stay stored.
                            dataSource.deleteTimeTableData(Integer.parseInt(sid),Integer.parseInt(timetableId));
                            SharedPreferences timetablePrefs = getSharedPreferences(getString(R.string.FILE_TIMETABLE)+sid,MODE_PRIVATE);
                            timetablePrefs.edit().remove("workingDays"+timetableId).commit();
                            SharedPreferences confprefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+sid,MODE_PRIVATE);
                            confprefs.edit().remove("ttflag"+timetableId).commit();

                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    finally {
                        // The database is closed even when the cleanup fails partway.
                        dataSource.close();
                    }
                    final Spinner timetablelist = (Spinner)findViewById(R.id.timetablelistspinner);
                    timetablelist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            pos = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    // Shows the timetable layout only when the server returned at least one
                    // timetable, otherwise the empty-state text.
                    if(timeTableNameList.size()>0) {

                        findViewById(R.id.timetable_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.txtnotimetable).setVisibility(View.GONE);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(TimeTableActivity.this, android.R.layout.simple_spinner_item, timeTableNameList);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        timetablelist.setAdapter(arrayAdapter);
                    }
                    else{
                        findViewById(R.id.timetable_layout).setVisibility(View.GONE);
                        findViewById(R.id.txtnotimetable).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.viewtimetablebutton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TimeTableActivity.this, ViewTimeTableActivity.class);
                            // pos defaults to 0 and follows the spinner, so the id matches the
                            // name on screen.
                            intent.putExtra("timetableID", timeTableIdList.get(pos));
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                        }
                    });


                }
                catch (JSONException e){
                    e.printStackTrace();
                }
                loaded = true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }
}
