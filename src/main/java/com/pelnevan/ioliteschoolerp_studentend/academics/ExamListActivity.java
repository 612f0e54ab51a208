/*
 * Lets a student pick an exam from a spinner and open either its schedule or its seating
 * arrangement: the "type" extra value "schedule" selects the schedule screen, and any other value
 * selects seating. The exam list JSON is cached per student in preferences; onStart parses the
 * cached copy when one exists and fetches from the home server only when none does, while the
 * refresh item always fetches, overwrites the cache and renders again. loadDetailsInView turns the
 * "exam" array into Exam objects for the spinner, and the view button uses the index last reported
 * by onItemSelected to pick the exam name and id it passes on.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamListActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    ProgressDialog progressDialog;
    String studentID;

    String examType;
    /**
     * Index of the current spinner choice, kept up to date by onItemSelected; it starts at 0, the
     * spinner's initial selection.
     */
    int pos;

    /**
     * Set at the end of loadDetailsInView even when parsing fails, so onStart does not parse or
     * fetch again for this instance.
     */
    boolean loaded=false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examlist);
        Intent intent=getIntent();
        // The "type" extra is required: if it is absent examType is null and this equals call
        // throws.
        examType=intent.getStringExtra("type");
        if(examType.equals("schedule"))
            getSupportActionBar().setTitle("Exam Schedule");
        else
            getSupportActionBar().setTitle("Exam Seating Arrangement");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences users=getSharedPreferences(getString(R.string.FILE_USERS),Context.MODE_PRIVATE);
        studentID=users.getString("currentStudentID","");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.refresh_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_refresh:loadDetailsFromNet();
                break;
            case android.R.id.home:finish();
                break;
            default:return super.onOptionsItemSelected(item);
        }

      return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(examType.equals("schedule"))
            ((Button)findViewById(R.id.viewbutton)).setText("View Exam Schedule");
        else
            ((Button)findViewById(R.id.viewbutton)).setText("View Exam Seating");
        // The cache file is FILE_EXAMLIST plus the student id, so each student has a separate
        // cached list that only a refresh replaces.
        SharedPreferences examlistPref = getSharedPreferences(getString(R.string.FILE_EXAMLIST)+studentID, Context.MODE_PRIVATE);
        String examlist=examlistPref.getString("exam-list",null);
        if(!loaded) {
            if (examlist == null)
                loadDetailsFromNet();
            else
                //We have a cached exam list in preferences so load it from there.
                loadDetailsInView(examlist);
        }
    }
    public void loadDetailsFromNet() throws SQLException {

                SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
                String homeserver = sp.getString("config-url", null);
                progressDialog = new ProgressDialog(this);
                // Passes null parameters, so the request asks for the whole exam list every time.
                NetworkCall.networkCall(homeserver + getResources().getString(R.string.examlisturl), null, this, progressDialog, new Callback() {
                    @Override
                    public void getJSONData(String response) {
                        SharedPreferences examlistPref = getSharedPreferences(getString(R.string.FILE_EXAMLIST)+studentID, Context.MODE_PRIVATE);
                        // The raw response is cached as received, before parsing, and a later
                        // onStart in a new instance parses this same string.
                        examlistPref.edit().putString("exam-list",response).commit();
                        loadDetailsInView(response);
                    }
                });
            }

    /**
     * Any exception while parsing or building the views, such as a missing "exam" key or a
     * non-numeric examid, is caught and printed, leaving the views as they were.
     */
    public void loadDetailsInView(String jsonString){
    try {
        JSONObject result;

        result = new JSONObject(jsonString);
        JSONArray examArray = (JSONArray) result.get("exam");
        final List<Exam> examlist= new ArrayList<>();
        for (int i = 0; i < examArray.length(); i++) {
            JSONObject sd = examArray.getJSONObject(i);
            // The exam id arrives as a string and is parsed to an int here.
            Exam e= new Exam(Integer.parseInt(sd.getString("examid")),sd.getString("examname"));
            examlist.add(e);
        }
        Spinner exams=(Spinner) findViewById(R.id.examslist);
        Button viewButton = (Button)findViewById(R.id.viewbutton);
        // With no exams, both the spinner and the button are hidden and the "no exams" text is
        // shown.
        if(examlist.size()==0){
            exams.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);
            findViewById(R.id.txtNoExams).setVisibility(View.VISIBLE);
        }
        else{
            exams.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.VISIBLE);
            // Registering the activity as the listener keeps pos in step with the spinner.
            exams.setOnItemSelectedListener(this);
            ExamListSpinnerAdapter examListSpinnerAdapter = new ExamListSpinnerAdapter(this,
                    android.R.layout.simple_spinner_item,examlist);

            examListSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


            exams.setAdapter(examListSpinnerAdapter);
            // The click handler captures the examlist built in this same call, so pos indexes the
            // list the spinner is showing.
            findViewById(R.id.viewbutton).setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent intent;
                    // Both branches pass the same examname and examid extras; only the target
                    // activity differs.
                    if(examType.equals("schedule")) {
                        intent = new Intent(ExamListActivity.this, ExamScheduleViewActivity.class);

                        intent.putExtra("examname", examlist.get(pos).getExamName());
                        intent.putExtra("examid", examlist.get(pos).getExamID());

                    }
                    else {
                        intent= new Intent(ExamListActivity.this, ExamSeatingViewActivity.class);
                        Log.d("EXAM", examlist.get(pos).getExamName());
                        Log.d("ID", examlist.get(pos).getExamID()+"");
                        intent.putExtra("examname", examlist.get(pos).getExamName());
                        intent.putExtra("examid", examlist.get(pos).getExamID());

                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);


                }
            });
        }



    } catch (Exception e) {
        e.printStackTrace();
    }
        loaded=true;

    }
 @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        pos=position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }


    /**
     * Spinner adapter whose item ids come from a map of exam name to list index, built once in the
     * constructor.
     */
    public class ExamListSpinnerAdapter extends ArrayAdapter<Exam> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public ExamListSpinnerAdapter(Context context, int textviewid, List<Exam> examslist) {
            super(context, textviewid, examslist);
            for (int i = 0; i < examslist.size(); ++i) {
                // Duplicate names overwrite earlier entries: for names Mid, Final, Mid the map
                // holds Mid→2 and Final→1, so getItemId(0) returns 2.
                mIdMap.put(examslist.get(i).getExamName().toString(), i);
            }
        }


        @Override
        public long getItemId(int position) {
            String item = getItem(position).getExamName();
            // The name is looked up in the map built from the same list, so every exam name shown
            // has an entry.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels a dialog still showing from an unfinished fetch, so it is not left on screen
        // after the activity is destroyed.
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
