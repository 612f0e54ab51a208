/*
 * Lets the student pick an academic year and opens the monthly attendance graph for that year. On
 * the first start the year list is fetched, and the activity itself receives the reply as the
 * Callback. getJSONData stores id-to-name pairs in a BiMap and fills the spinner with the names.
 * btnGoClick maps the chosen name back to its id through the inverse map and passes it as the
 * yearId extra.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyAttendanceActivity extends AppCompatActivity implements Callback {

    Spinner spYear;
    HashMap<String, String> parameterMap;
    ProgressDialog progressDialog;
    SharedPreferences sp;
    /**
     * FILE_CONFIG gets the student id appended in onCreate, giving each student a separate config
     * file.
     */
    String FILE_USERS = "Users", FILE_CONFIG = "ConfigPreferences";
    /**
     * Maps year id to name. A BiMap keeps names unique so the inverse lookup from spinner text
     * back to an id is exact; putting a second id with an existing name throws
     * IllegalArgumentException, which the catch in getJSONData swallows.
     */
    BiMap<String, String> yearMap;
    String studentID;
    /**
     * Set in getJSONData's finally whether or not parsing worked, so the year list is requested
     * only once per instance.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_attendance);
        spYear = (Spinner) findViewById(R.id.sp_year);

        parameterMap = new HashMap<>();
        yearMap = HashBiMap.create();

        SharedPreferences spUsers = getSharedPreferences(FILE_USERS, MODE_PRIVATE);
        studentID = spUsers.getString("currentStudentID", "");
        FILE_CONFIG = FILE_CONFIG + studentID;
        sp = getSharedPreferences(FILE_CONFIG, MODE_PRIVATE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Monthly Attendance");

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!loaded) {
            progressDialog = new ProgressDialog(this);
            // A missing config URL leaves the prefix empty; parameterMap is never filled, so the
            // request carries no parameters.
            NetworkCall.networkCall(sp.getString("config-url", "") +
                            getResources().getString(R.string.academicyearlisturl),
                    parameterMap,
                    this,
                    progressDialog,
                    this);
        }
    }

    public void btnGoClick(View view) {
        // Nothing to open until the year list has filled the spinner.
        if (spYear.getSelectedItem() == null)
            return;
        // The inverse map turns the displayed name back into the year id.
        String yearID = yearMap.inverse().get(spYear.getSelectedItem().toString());
        Intent i = new Intent(this, MonthlyAttendanceGraphActivity.class);
        i.putExtra("yearId", yearID);
        startActivity(i);
    }

    public void getJSONData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray yearArray = jsonObject.getJSONArray("academicyear");
            // An empty array leaves the spinner without an adapter, so btnGoClick returns early.
            if (yearArray.length() > 0) {
                for (int i = 0; i < yearArray.length(); i++) {
                    JSONObject yearObject = yearArray.getJSONObject(i);
                    yearMap.put(yearObject.getString("id"), yearObject.getString("name"));
                }

                ArrayList<String> arrListYears = new ArrayList<>(yearMap.values());
                ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item,
                        arrListYears);

                spYear.setAdapter(yearAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loaded = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * finish is called first so its transition override runs, then the default back handling
     * follows.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Back and Up both reach this override, so each exit gets the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the activity is destroyed mid-request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
