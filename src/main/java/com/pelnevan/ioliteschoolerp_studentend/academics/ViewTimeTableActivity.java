/*
 * Shows one student's timetable as a seven-page swipeable pager, one page per weekday from Monday
 * to Sunday, with the weekday name shown above it. On start it reads the timetable id from the
 * intent and the current student id from preferences, then checks a per-timetable flag in that
 * student's config preferences. If the flag is unset, loadTimetableDetails fetches the timetable
 * from the server, stores each working day's periods through TimeTableDataSource, saves the
 * working-day flags and sets the flag. If the flag is set, the saved flags are used directly. Both
 * paths end with setWorkingDays filling the shared workingDays array and then loadView attaching
 * the adapter, which hands each day's flag to its fragment.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.TimeTableDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewTimeTableActivity extends AppCompatActivity {
    /**
     * The timetable file name is suffixed with the student id, so each student keeps separate
     * working-day flags.
     */
    final String FILE_USERS = "Users", FILE_TIMETABLE = "timetable";
    /**
     * Replaced in onStart by a per-student name, for example "ConfigPreferences12" for student id
     * 12. loadTimetableDetails reads this name, so it must run after onStart.
     */
    String FILE_CONFIG = "ConfigPreferences";
    ProgressDialog progressDialog;
    TextView tvDay;
    ViewPager mViewPager;
    ImageButton ibLeftArrow, ibRightArrow;
    String studentID, timetableID;
    TimeTableAdapter adapter;
    /**
     * Index 0 is Monday, so pager positions, this array and the day arithmetic in loadView all
     * share the range 0 to 6.
     */
    String[] weekdays = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
    /**
     * All false until setWorkingDays fills it from preferences. The adapter reads it when it
     * creates each page.
     */
    boolean[] workingDays = new boolean[7];
    /**
     * Set by loadView, so a later onStart on the same instance does not fetch or rebuild the pages
     * again.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_timetable);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Time Table");
        Intent timetableIntent = getIntent();
        timetableID = timetableIntent.getStringExtra("timetableID");
        SharedPreferences preferences = getSharedPreferences(FILE_USERS, MODE_PRIVATE);
        studentID = preferences.getString("currentStudentID", null);
        FILE_CONFIG = "ConfigPreferences" + studentID;
        SharedPreferences configPreferences = getSharedPreferences(FILE_CONFIG, MODE_PRIVATE);
        // This flag becomes true only after a successful download and save, so false means no
        // stored copy exists yet.
        boolean ttFlag = configPreferences.getBoolean("ttflag" + timetableID, false);
        tvDay = (TextView) findViewById(R.id.etDay);

        ibLeftArrow = (ImageButton) findViewById(R.id.tt_left_arrow);
        ibLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one weekday back. mViewPager is assigned further down, but it is only read
                // when the button is clicked.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
            }
        });
        ibRightArrow = (ImageButton) findViewById(R.id.tt_right_arrow);
        ibRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        adapter = new TimeTableAdapter(getSupportFragmentManager());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position indexes weekdays directly, because the adapter always has exactly
                // seven pages.
                tvDay.setText(weekdays[position]);
                Log.d("Selected", String.valueOf(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Chooses between fetching from the server and reusing the stored timetable. Either way,
        // loadView runs only after workingDays is filled.
        if(!loaded) {
            if (!ttFlag) {
                loadTimetableDetails();
            } else {
                setWorkingDays();
                loadView();
            }
        }
    }

    /**
     * Builds each weekday page lazily. Because it reads workingDays at creation time, the array
     * must be filled before the adapter is attached.
     */
    public class TimeTableAdapter extends FragmentStatePagerAdapter {
        TimeTableAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TimeTableViewPagerFragment.createDayFragment(position, workingDays[position], studentID, timetableID);
        }

        @Override
        public int getCount() {
            // Fixed at seven pages, one for each entry in weekdays, whether or not the day is a
            // working day.
            return 7;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }
        if (id == R.id.action_refresh) {
            refreshDetails();
        }
        // Falls through to the superclass even after handling home or refresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Deletes the stored rows for this student and timetable, then downloads again. A failed
     * delete, such as a non-numeric id, is only logged, and the fetch still runs. The ttflag is
     * not cleared here, and a successful fetch sets it again.
     */
    public void refreshDetails() {
        try {
            TimeTableDataSource timeTableDataSource = new TimeTableDataSource(this);
            timeTableDataSource.open();
            timeTableDataSource.deleteTimeTableData(Integer.parseInt(studentID), Integer.parseInt(timetableID));
            timeTableDataSource.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadTimetableDetails();
    }

    void loadTimetableDetails() {
        try {
            SharedPreferences configPreferences = getSharedPreferences(FILE_CONFIG, MODE_PRIVATE);
            String configUrl = configPreferences.getString("config-url", null),
                    configUsername = configPreferences.getString("username", null);
            String configPassword = configPreferences.getString("password", null);
            final String studentId = configPreferences.getString("sid", null);
            // The student id used for inserted rows comes from "sid" in the config file. If it is
            // null or non-numeric, parseInt throws, the exception is caught and no request is
            // made.
            final int id = Integer.parseInt(studentId);

            HashMap params = new HashMap();
            params.put("timetableId", timetableID);
            progressDialog = new ProgressDialog(ViewTimeTableActivity.this);
            NetworkCall.networkCall(configUrl+getString(R.string.timetableviewurl), params, ViewTimeTableActivity.this, progressDialog,
                    new Callback() {
                @Override
                public void getJSONData(String jsonData) {
                    try {
                        TimeTableDataSource timeTableDataSource = new TimeTableDataSource(getBaseContext());
                        timeTableDataSource.open();
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // The response is expected to hold a "timetable" array of day objects.
                        // Each object has "dayno" and "working", and working days also carry the
                        // parallel arrays hours, isrecess, isassembly, isattendance, teacher and
                        // subject, indexed by period.
                        JSONArray jsonTimetableArray = jsonObject.getJSONArray("timetable");
                        SharedPreferences timetableSharedPreferences = getSharedPreferences(FILE_TIMETABLE + studentID, MODE_PRIVATE);
                        SharedPreferences.Editor editor = timetableSharedPreferences.edit();
                        int timetableID = Integer.parseInt(ViewTimeTableActivity.this.timetableID);

                        // This local array shadows the field. It is saved to preferences and read
                        // back into the field by setWorkingDays.
                        boolean workingDays[] = new boolean[7];

                        for (int i = 0;i < jsonTimetableArray.length(); i++){
                            JSONObject jsonDayObject = jsonTimetableArray.getJSONObject(i);
                            int dayno = jsonDayObject.getInt("dayno");
                            // The flag is stored by array position, not by dayno, so the server
                            // must list days Monday first. An eighth entry would throw, and
                            // because of the catch the ttflag would then never be set.
                            workingDays[i] = jsonDayObject.getBoolean("working");
                            if(workingDays[i]) {
                                JSONArray jsonHoursArray = jsonDayObject.getJSONArray("hours");
                                JSONArray jsonIsRecessArray = jsonDayObject.getJSONArray("isrecess");
                                JSONArray jsonIsAssemblyArray = jsonDayObject.getJSONArray("isassembly");
                                JSONArray jsonIsAttendanceArray = jsonDayObject.getJSONArray("isattendance");
                                JSONArray jsonTeacherArray = jsonDayObject.getJSONArray("teacher");
                                JSONArray jsonSubjectArray = jsonDayObject.getJSONArray("subject");
                                // Loops over the hours array. Each other array must be at least as
                                // long, and j is saved as the period's order within the day.
                                for (int j = 0; j < jsonHoursArray.length(); j++) {
                                    timeTableDataSource.insertTimeTableEntry(id, dayno, jsonHoursArray.getString(j), jsonTeacherArray.getString(j),
                                            jsonSubjectArray.getString(j), jsonIsRecessArray.getInt(j), jsonIsAssemblyArray.getInt(j),jsonIsAttendanceArray.getInt(j),
                                            j, timetableID);
                                }
                            }
                        }
                        // Arrays.toString gives a value such as "[true, false, true, ...]", which
                        // setWorkingDays later splits on commas.
                        editor.putString("workingDays" + ViewTimeTableActivity.this.timetableID, Arrays.toString(workingDays));
                        editor.commit();

                        timeTableDataSource.close();
                        SharedPreferences configPreferences = getSharedPreferences(FILE_CONFIG, MODE_PRIVATE);
                        SharedPreferences.Editor configEditor = configPreferences.edit();
                        // Set only after every insert has succeeded. If anything throws first, the
                        // flag stays false and the next start fetches again.
                        configEditor.putBoolean("ttflag" + ViewTimeTableActivity.this.timetableID, true);
                        configEditor.commit();

                        setWorkingDays();
                        loadView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadView() {
        mViewPager.setAdapter(adapter);
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Adding 5 and taking mod 7 maps Monday (2)
        // to 0, Saturday (7) to 5 and Sunday (1) to 6, matching the order of weekdays.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK)+5)%7;
        tvDay.setText(weekdays[dayOfWeek]);
        mViewPager.setCurrentItem(dayOfWeek);

        loaded = true;
    }

    private void setWorkingDays() {
        SharedPreferences timetableSharedPreferences = getSharedPreferences(FILE_TIMETABLE + studentID, MODE_PRIVATE);
        String workingDaysString = timetableSharedPreferences.getString("workingDays" + timetableID, null);
        if(workingDaysString != null) {
            String arr[] = workingDaysString.split(",");
            Log.d("Array", Arrays.toString(arr));
            for (int i = 0; i < arr.length; i++) {
                // Using contains rather than equals allows for the brackets and spaces, for
                // example "[true" and " false]". If no string was stored, the array is left
                // unchanged.
                if(arr[i].contains("true"))
                    workingDays[i] = true;
                else
                    workingDays[i] = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that is still showing when the activity is destroyed during a request.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
