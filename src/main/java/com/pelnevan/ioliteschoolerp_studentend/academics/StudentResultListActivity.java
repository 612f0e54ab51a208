/*
 * Shows a student's exam results by academic year and opens the chosen result. onStart reads the
 * current student id. That id names the per-student config preferences, which hold the server base
 * URL. loadAcademicYearIds fetches the years and fills the year spinner, then loads the exam
 * results for the first year. Picking another year calls loadExamResults again, which refills the
 * exam spinner and keeps the examresult and resulturl fields in step with the selection. The
 * view-result button joins configurl, which only the year load sets, with resulturl and starts an
 * implicit intent.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentResultListActivity extends AppCompatActivity {

    /**
     * Read again on every onStart from the users preferences (empty string when absent) and
     * appended to the config preferences file name by both loaders.
     */
    String studentID;
    /**
     * Relative result path of the selected exam, appended to configurl when the button is clicked.
     */
    String resulturl;
    /**
     * Alias of the selected exam, sent to the result screen as its title.
     */
    String examresult;
    /**
     * Base URL kept from loadAcademicYearIds; loadExamResults reads its own copy from preferences,
     * so the click handler relies on the year load having set this field.
     */
    String configurl;
    /**
     * Replaced by each network call, so onDestroy can only cancel the most recent dialog.
     */
    ProgressDialog progressDialog;

    int pos;
    /**
     * Set as soon as the year response arrives, before parsing, so later onStart calls skip the
     * fetch even if that response failed to parse.
     */
    boolean loaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studentresult);
        getSupportActionBar().setTitle("Student Result");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_refresh :
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences userprefs = getSharedPreferences(getString(R.string.FILE_USERS),MODE_PRIVATE);
        studentID = userprefs.getString("currentStudentID","");


        // Only the first start fetches; returning from the result screen keeps the current
        // spinners.
        if(!loaded){
            loadAcademicYearIds();
        }
    }

    public void loadAcademicYearIds(){

        // The student id is appended to the FILE_CONFIG name, so each student gets a separate
        // preferences file; an id of 42 selects that name followed by "42".
        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,MODE_PRIVATE);
        String url = prefs.getString("config-url",null);
        configurl=url;
        HashMap<String,String> params = new HashMap<>();
        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url+getResources().getString(R.string.academicyearlisturl), params, this, progressDialog, new Callback() {
            @Override
            public void getJSONData(String result) {
                loaded=true;
                final List<AcademicYear> academicYearList = new ArrayList<>();
                try{
                    JSONObject resultobject = new JSONObject(result);
                    // Expects {"academicyear":[{"name":...,"id":...}, ...]}; a missing key or
                    // field throws, which the catch below only logs, leaving the spinners as they
                    // were.
                    JSONArray yearlist = resultobject.getJSONArray("academicyear");
                    for(int i=0;i<yearlist.length();i++){
                        JSONObject yearobject = yearlist.getJSONObject(i);
                        AcademicYear academicYear = new AcademicYear(yearobject.getString("name"),yearobject.getString("id"));
                        academicYearList.add(academicYear);
                    }
                    // With at least one year, the spinner is bound and the first year's exams are
                    // loaded.
                    if(academicYearList.size() > 0) {
                        Spinner listspinner = (Spinner) findViewById(R.id.yearlist);
                        AcademicYearSpinnerAdapter academicYearSpinnerAdapter = new AcademicYearSpinnerAdapter(StudentResultListActivity.this
                                , android.R.layout.simple_spinner_item
                                , academicYearList);
                        academicYearSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        listspinner.setAdapter(academicYearSpinnerAdapter);
                        listspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // The position indexes academicYearList because the adapter was
                                // built from that same list.
                                String academicYearId = academicYearList.get(position).getYearId();
                                loadExamResults(academicYearId);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // Loads exams for the first year straight away, so the exam spinner is
                        // filled without waiting for a selection.
                        loadExamResults(academicYearList.get(0).getYearId());
                    }
                    else{
                        // With no years, the exam spinner is cleared and the view button disabled,
                        // so nothing stale can be opened.
                        Spinner listspinner = (Spinner) findViewById(R.id.examresultlist);
                        listspinner.setAdapter(null);
                        findViewById(R.id.viewresultbutton).setEnabled(false);

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Posts academicyearId to the exam list URL and rebuilds the exam spinner from the reply; it
     * runs once per year selection.
     */
    public void loadExamResults(String academicYearId){

        SharedPreferences prefs = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,MODE_PRIVATE);
        String url = prefs.getString("config-url",null);
        HashMap<String,String> params = new HashMap<>();
        params.put("academicyearId",academicYearId);
        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url+getResources().getString(R.string.examresultlisturl), params, this, progressDialog, new Callback() {
            @Override
            public void getJSONData(String result) {

                final List<ExamResult> examResultList = new ArrayList<>();
                try{
                    JSONObject resultobject = new JSONObject(result);
                    // Expects {"examresultlist":[{"alias":...,"printresulturl":...}, ...]}, where
                    // alias becomes the shown name and printresulturl the relative result path.
                    JSONArray examResultArray = resultobject.getJSONArray("examresultlist");
                    for(int i=0;i<examResultArray.length();i++){
                        JSONObject examResultObject = examResultArray.getJSONObject(i);
                        ExamResult examResult = new ExamResult(examResultObject.getString("alias"),examResultObject.getString("printresulturl"));
                        examResultList.add(examResult);
                    }
                    if(examResultList.size() > 0) {
                        resulturl = examResultList.get(0).getUrl();
                        Spinner listspinner = (Spinner) findViewById(R.id.examresultlist);
                        ExamResultSpinnerAdapter examResultSpinnerAdapter = new ExamResultSpinnerAdapter(StudentResultListActivity.this
                                , android.R.layout.simple_spinner_item
                                , examResultList);
                        examResultSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        listspinner.setAdapter(examResultSpinnerAdapter);
                        // Updates examresult and resulturl from the same list the adapter shows,
                        // so both fields always describe the visible selection.
                        listspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                examresult = examResultList.get(position).getExamName();
                                resulturl = examResultList.get(position).getUrl();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // The first exam is the default, so the button is usable before the user
                        // touches the spinner.
                        findViewById(R.id.viewresultbutton).setEnabled(true);
                        examresult = examResultList.get(0).getExamName();
                        resulturl = examResultList.get(0).getUrl();
                    }
                    else{
                        // An empty list clears the spinner, disables the button and tells the user
                        // that no results exist for that year.
                        Spinner listspinner = (Spinner) findViewById(R.id.examresultlist);
                        listspinner.setAdapter(null);
                        findViewById(R.id.viewresultbutton).setEnabled(false);
                        Toast.makeText(getBaseContext(),"Results are not available",Toast.LENGTH_SHORT).show();

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    // On a parse failure the button is disabled, while the spinner keeps whatever
                    // it showed before.
                    findViewById(R.id.viewresultbutton).setEnabled(false);
                }

                // Set after every response, replacing the earlier listener. On click, configurl
                // "base/" and resulturl "print?id=7" give the extra url "base/print?id=7".
                findViewById(R.id.viewresultbutton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Implicit intent matched by action string, so some activity must declare
                        // this action or startActivity throws.
                        Intent resultintent = new Intent("com.pelnevan.ioliteschoolerp_studentend.VIEWEXAMRESULT");
                        resultintent.putExtra("title",examresult);
                        resultintent.putExtra("url",configurl+resulturl);
                        startActivity(resultintent);
                        overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
                    }
                });
            }
        });
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
    }

    @SuppressWarnings("unchecked")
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
            AcademicYear academicYear = getItem(position);
            int itemId = mIdMap.get(academicYear.getYearName());
            return itemId;
        }

        @Override
        public boolean hasStableIds() {
            // Tells the spinner that an item's id stays the same while the data is unchanged.
            return true;
        }

    }
    @SuppressWarnings("unchecked")
    public class ExamResultSpinnerAdapter extends ArrayAdapter<ExamResult> {
        /**
         * Same id scheme as the year adapter, keyed by toString() and looked up by exam name.
         */
        HashMap<String, Integer> mIdMap = new HashMap<>();

        public ExamResultSpinnerAdapter(Context context, int textViewResourceId,
                                        List<ExamResult> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i).toString(), i);
            }
        }

        @Override
        public long getItemId(int position) {
            ExamResult examResult = getItem(position);
            int itemId = mIdMap.get(examResult.getExamName());
            return itemId;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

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
