/*
 * Lets the student pick an academic year and then one exam of that year, and opens the chosen
 * exam's performance page in WebViewActivity. onStart requests the year list once, and its
 * callback fills the year spinner and requests the exams for the first year. Each later year
 * selection requests that year's exams. The exam callback fills the second spinner, and its
 * selection sets performancename and performanceurl, which the view button passes on as intent
 * extras. The code enables that button only when a non-empty exam list arrives, and disables it
 * when either list is empty or the exam response fails to parse.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.WebViewActivity;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentPerformanceListActivity extends AppCompatActivity {


    /**
     * Read once in onCreate, it selects the per-student config preferences in both network
     * methods.
     */
    String studentID;
    /**
     * Set by loadAcademicYearIds and reused by the exam selection listener to build
     * performanceurl, while loadExamPerformances reads its own local copy for the list request.
     */
    String configUrl;
    /**
     * performanceurl and performancename hold the current exam selection; both stay null until an
     * exam is selected, and the button passes them on as they are.
     */
    String performanceurl;
    String performancename;
    /**
     * Replaced by each network call, so onDestroy can cancel only the most recent dialog.
     */
    ProgressDialog progressDialog;

    /**
     * Set once the year response has been handled, even if parsing failed, so onStart does not
     * request the years again for this instance.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studentperformance);
        getSupportActionBar().setTitle("Student Performance");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentID = sp.getString("currentStudentID", "");


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                return true;

            case android.R.id.home:
                // finish is overridden below to add the exit animation, so the up button gets it
                // too.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        if (!loaded) {
            loadAcademicYearIds();
        }
    }

    public void loadAcademicYearIds(){
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+ studentID, MODE_PRIVATE);
        configUrl = prefs.getString("config-url", null);

        progressDialog = new ProgressDialog(this);
        // The year list is requested with no parameters. The response must be a JSON object with
        // an academicyear array whose items carry name and id. A missing key throws and is caught
        // below before any spinner is touched.
        NetworkCall.networkCall(configUrl + getResources().getString(R.string.academicyearlisturl), null, this, progressDialog,
                new Callback() {
                    @Override
                    public void getJSONData(String result) {
                        final List<AcademicYear> yearList = new ArrayList<>();
                        JSONObject resultObject = null;
                        try {
                            resultObject = new JSONObject(result);
                            JSONArray yearArray = resultObject.getJSONArray("academicyear");
                            for(int i=0;i<yearArray.length();i++){
                                JSONObject yearobj = yearArray.getJSONObject(i);
                                yearList.add(new AcademicYear(yearobj.getString("name"), yearobj.getString("id")));
                            }

                            if(yearList.size()>0){
                                Spinner yearlistspinner = (Spinner)findViewById(R.id.yearlist);
                                AcademicYearSpinnerAdapter adapter= new AcademicYearSpinnerAdapter(StudentPerformanceListActivity.this, android.R.layout.simple_spinner_item, yearList);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                yearlistspinner.setAdapter(adapter);
                                // Selecting a year reloads the exam spinner for that year,
                                // replacing its adapter and listener.
                                yearlistspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        loadExamPerformances(yearList.get(position).getYearId());
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });

                                // Requests the first year's exams right away instead of waiting
                                // for a selection event.
                                loadExamPerformances(yearList.get(0).getYearId());

                            }
                            else{
                                // With no years there can be no exams, so the exam spinner is
                                // emptied and the button disabled.
                                Spinner examspinner = (Spinner)findViewById(R.id.examperformancelist);
                                examspinner.setAdapter(null);

                                findViewById(R.id.viewperformancebutton).setEnabled(false);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        // Reached alike after success, an empty list or a caught exception.
                        loaded = true;
                    }
                });

        // Set again on every call, replacing the previous listener. It reads the fields at click
        // time, so it sends whatever selection was made last.
        findViewById(R.id.viewperformancebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StudentPerformanceListActivity.this, WebViewActivity.class);
                intent.putExtra("title", performancename);
                intent.putExtra("url", performanceurl);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out );

            }
        });
    }


    public void loadExamPerformances(String yearid) {
        // Reads config-url again instead of using the configUrl field; both come from the same
        // preference key.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+ studentID, MODE_PRIVATE);
        String configurl = prefs.getString("config-url", null);

        HashMap<String, String> params = new HashMap<>();
        params.put("yearId", yearid);

        progressDialog = new ProgressDialog(this);
        // The request carries yearId as its only parameter, and the response must hold an
        // examdetails array of objects with examid and name.
        NetworkCall.networkCall(configurl + getResources().getString(R.string.performancelisturl), params, this, progressDialog,
                new Callback() {
                    @Override
                    public void getJSONData(String result) {

                        final List<ExamPerformance> examperformanceList = new ArrayList<>();
                        JSONObject resultObject = null;
                        try {
                            resultObject = new JSONObject(result);
                            JSONArray examArray = resultObject.getJSONArray("examdetails");
                            for (int i = 0; i < examArray.length(); i++) {
                                JSONObject examobj = examArray.getJSONObject(i);
                                // ExamPerformance takes the id first and the name second, the
                                // reverse of the argument order used for AcademicYear.
                                examperformanceList.add(new ExamPerformance(examobj.getString("examid"), examobj.getString("name")));
                            }

                            if(examperformanceList.size()>0){
                                Spinner examlistspinner = (Spinner)findViewById(R.id.examperformancelist);
                                ExamPerformanceSpinnerAdapter adapter = new ExamPerformanceSpinnerAdapter(StudentPerformanceListActivity.this, android.R.layout.simple_spinner_item, examperformanceList);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                examlistspinner.setAdapter(adapter);
                                examlistspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        performancename = examperformanceList.get(position).getExamName();
                                        // Example: exam id 12 gives configUrl, then the
                                        // studentperformance resource path, then "?examId=12". The
                                        // id is appended without URL encoding.
                                        performanceurl = configUrl + getResources().getString(R.string.studentperformance)+"?examId=" +examperformanceList.get(position).getExamId();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {}

                                });

                                // The button is enabled only here, after a non-empty list has been
                                // bound.
                                findViewById(R.id.viewperformancebutton).setEnabled(true);
                            }
                            else{
                                // An empty list clears the spinner and disables the button, but
                                // performancename and performanceurl keep the last selection from
                                // an earlier year.
                                Toast.makeText(StudentPerformanceListActivity.this,"No performance found", Toast.LENGTH_SHORT).show();
                                Spinner examlistspinner = (Spinner)findViewById(R.id.examperformancelist);
                                examlistspinner.setAdapter(null);

                                findViewById(R.id.viewperformancebutton).setEnabled(false);
                            }
                        }
                        catch (Exception e){
                            // A parse failure disables the button but leaves the previous adapter
                            // and selection in place.
                            findViewById(R.id.viewperformancebutton).setEnabled(false);
                            e.printStackTrace();
                        }
                    }
                });


    }


    @Override
    public void finish() {
        super.finish();
        // Every close that goes through finish, the up button included, gets this transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a showing dialog dismisses it, so it does not stay attached once the activity
        // is destroyed.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
    }


    /**
     * Gives the year spinner stable ids. The constructor maps each year's toString() to its list
     * position, and getItemId looks up getYearName() in that map. A position reports its own index
     * only when those two strings match, and with duplicate strings the later index wins. A name
     * that is not a key makes the unboxing of null throw NullPointerException.
     */
    public class AcademicYearSpinnerAdapter extends ArrayAdapter<AcademicYear> {

        HashMap<String, Integer> mIdMap = new HashMap<>();

        public AcademicYearSpinnerAdapter(Context context, int textViewResourceId,
                                  List<AcademicYear> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i).toString(), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position).getYearName();
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Uses the same id scheme for exams: the map is keyed by toString() in the constructor and
     * looked up by getExamName().
     */
    public class ExamPerformanceSpinnerAdapter extends ArrayAdapter<ExamPerformance> {

        HashMap<String, Integer> mIdMap = new HashMap<>();

        public ExamPerformanceSpinnerAdapter(Context context, int textViewResourceId,
                                  List<ExamPerformance> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i).toString(), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position).getExamName();
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

}
