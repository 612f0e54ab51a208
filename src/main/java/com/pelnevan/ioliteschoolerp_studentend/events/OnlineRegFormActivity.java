/*
 * Shows a registration form for one event, prefilled from the server and submitted back to it.
 * onCreate opens the current student's config preferences, reads the event id from the intent and
 * binds the form views. onStart fetches the student's registration details, until a reply is
 * handled, and getFormDetails copies them into the fields. On submit, validation stops at the
 * first failing check, or, if all pass, writes every field into regParams, the same map that
 * carries "eventid" and "type". The submit request is then sent, and getMsg toasts the outcome,
 * returning result code 200 and finishing on "Success".
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OnlineRegFormActivity extends AppCompatActivity {

    EditText etFirstName,etMiddleName,etSurname;
    EditText etSchoolName,etMedium,etStream,etBoardName,etStd,etDiv;
    EditText etMobileNo,etEmail,etAddress;
    TextView tvDob;
    RadioButton rbMale,rbFemale;
    Button btnSubmit;
    /**
     * Assigned in onStart after the click listener is set; the listener reads this field only at
     * click time, so the picker always gets the current instance.
     */
    DatePickerDialog.OnDateSetListener dpbirthdate;
    HashMap<String,String> formDetails;
    /**
     * Set in getFormDetails' finally block, so any response, even one that fails to parse, stops
     * onStart from fetching the details again.
     */
    boolean loaded=false;
    String[] gender;
    String configurl,studentID;
    String eventid;
    HashMap<String,String> regParams;
    SharedPreferences sp;
    ProgressDialog progressDialog;
    final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
    Calendar birthdateCal, regdateCal;
    /**
     * Start empty so getMsg's finally block can compare msg and show displayMsg even when parsing
     * fails before either is assigned.
     */
    String msg = "", displayMsg ="";
    /**
     * Formats the picked birth date day first; 5 March 2010 becomes "05-03-2010".
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    final String PARAMETER_FIRSTNAME = "firstname";
    final String PARAMETER_MIDDLENAME = "middlename";
    final String PARAMETER_LASTNAME = "lastname";
    final String PARAMETER_DOB = "dob";
    final String PARAMETER_GENDER = "gender";
    final String PARAMETER_SCHOOLNAME = "schoolname";
    final String PARAMETER_MEDIUM = "medium";
    final String PARAMETER_STREAM = "stream";
    final String PARAMETER_BOARDNAME = "boardname";
    final String PARAMETER_STANDARD = "standard";
    final String PARAMETER_DIVISION = "division";
    final String PARAMETER_CONTACTNO = "contactno";
    final String PARAMETER_EMAIL = "email";
    final String PARAMETER_ADDRESS = "address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_reg_form);

        studentID = getSharedPreferences(getString(R.string.FILE_USERS),MODE_PRIVATE).getString("currentStudentID","");
        // The config file name is the FILE_CONFIG string resource followed by the student ID, the
        // same naming as the winners screen uses.
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,MODE_PRIVATE);
        configurl = sp.getString("config-url","");
        eventid = getIntent().getStringExtra("eventid");

        etFirstName = (EditText) findViewById(R.id.et_onlineform_firstname);
        etMiddleName = (EditText) findViewById(R.id.et_onlineform_middlename);
        etSurname = (EditText) findViewById(R.id.et_onlineform_surname);
        etSchoolName = (EditText) findViewById(R.id.et_onlineform_schoolname);
        etBoardName = (EditText) findViewById(R.id.et_onlineform_boardname);
        etMedium = (EditText) findViewById(R.id.et_onlineform_medium);
        etStream = (EditText) findViewById(R.id.et_onlineform_stream);
        etStd = (EditText) findViewById(R.id.et_onlineform_standard);
        etDiv = (EditText) findViewById(R.id.et_onlineform_division);
        etMobileNo = (EditText) findViewById(R.id.et_onlineform_mobileno);
        etEmail = (EditText) findViewById(R.id.et_onlineform_email);
        etAddress = (EditText) findViewById(R.id.et_onlineform_address);
        tvDob = (TextView) findViewById(R.id.tv_onlineform_dob);
        rbMale = (RadioButton) findViewById(R.id.rb_male);
        rbFemale = (RadioButton) findViewById(R.id.rb_female);
        btnSubmit = (Button) findViewById(R.id.btn_onlineform_submit);
        formDetails = new HashMap<>();
        regParams = new HashMap<>();
        gender = getResources().getStringArray(R.array.gender);
        // Starts at the current date, so the picker opens on today until a date is picked; a date
        // of birth prefilled from the server does not move it.
        birthdateCal = Calendar.getInstance();
        regdateCal = Calendar.getInstance();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Online Registration Form");
    }

    @Override
    public void onStart(){
        super.onStart();
        if(!loaded) {
            // Clearing first leaves only "eventid" before the details request; the form fields are
            // added to this map later by validation.
            regParams.clear();
            regParams.put("eventid",eventid);
            progressDialog = new ProgressDialog(this);
            NetworkCall.networkCall(configurl + getResources().getString(R.string.studentregdetailURL), regParams, this, progressDialog, new Callback() {
                @Override
                public void getJSONData(String jsonData) {
                    getFormDetails(jsonData);
                }
            });
        }

        // Reopens the same per-student preferences file as onCreate; the submit listener below
        // reads its base URL from here.
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,MODE_PRIVATE);

        tvDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(OnlineRegFormActivity.this, dpbirthdate, birthdateCal
                        .get(Calendar.YEAR), birthdateCal.get(Calendar.MONTH),
                        birthdateCal.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // DatePicker months are zero-based like Calendar.MONTH, so the picked values are stored
        // unchanged, then the label shows the formatted date.
        dpbirthdate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                birthdateCal.set(Calendar.YEAR, year);
                birthdateCal.set(Calendar.MONTH, monthOfYear);
                birthdateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                tvDob.setText(sdf.format(birthdateCal.getTime()));
            }
        };


        // Put on every start under the same key, so the submit request carries "type" as
        // "upcoming" together with "eventid".
        regParams.put("type","upcoming");

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validation fills regParams only when it returns true, so the request is built
                // only from a form that passed every check.
                if(validation()){
                    progressDialog = new ProgressDialog(OnlineRegFormActivity.this);
                    // The URL is the stored "config-url" base plus the onlineregURL resource path;
                    // the reply goes to getMsg.
                    NetworkCall.networkCall(sp.getString("config-url", "") + getResources().getString(R.string.onlineregURL), regParams, OnlineRegFormActivity.this, progressDialog, new Callback() {
                        @Override
                        public void getJSONData(String jsonData) {
                            getMsg(jsonData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each getString throws if its key is missing, which stops filling at that field and leaves
     * the remaining fields as they were.
     */
    public void getFormDetails(String jsonData){
        try {
            JSONObject jo = new JSONObject(jsonData);
            JSONObject sd = jo.getJSONObject("studentdata");
            etFirstName.setText(sd.getString("firstname"));
            etMiddleName.setText(sd.getString("middlename"));
            etSurname.setText(sd.getString("lastname"));
            etSchoolName.setText(sd.getString("schoolname"));
            etBoardName.setText(sd.getString("boardname"));
            etMedium.setText(sd.getString("medium"));
            etStream.setText(sd.getString("stream"));
            etStd.setText(sd.getString("standard"));
            etDiv.setText(sd.getString("division"));
            etMobileNo.setText(sd.getString("contactno"));
            etEmail.setText(sd.getString("email"));
            etAddress.setText(sd.getString("address"));
            tvDob.setText(sd.getString("dob"));
            String gender = sd.getString("gender");
            // Any value other than exactly "M", including an empty string, checks the female
            // button.
            if(gender.equals("M"))
                rbMale.setChecked(true);
            else
                rbFemale.setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            loaded = true;
        }
    }

    /**
     * Checks run in a fixed order: first name, middle name, surname, school, medium, standard,
     * stream, mobile, email, then birth date. The first failure toasts, focuses that field where
     * it can and returns false.
     */
    public boolean validation(){
        String firstname = etFirstName.getText().toString();
        String middlename = etMiddleName.getText().toString();
        String surname = etSurname.getText().toString();
        String schoolname = etSchoolName.getText().toString();
        String medium = etMedium.getText().toString();
        String standard = etStd.getText().toString();
        String stream = etStream.getText().toString();
        String contactno = etMobileNo.getText().toString();
        String email = etEmail.getText().toString();
        String dob = tvDob.getText().toString();
        String gender = rbMale.isChecked()?"M":"F";

        if(firstname.equals("")){
            Toast.makeText(this, "Enter First Name", Toast.LENGTH_SHORT).show();
            // Focus is requested through post, so it runs on the view's message queue after the
            // current click handling returns.
            etFirstName.post(new Runnable() {
                @Override
                public void run() {
                    etFirstName.requestFocus();
                }
            });
            return false;
        }

        if(middlename.equals("")){
            Toast.makeText(this, "Enter Middle Name", Toast.LENGTH_SHORT).show();
            etMiddleName.post(new Runnable() {
                @Override
                public void run() {
                    etMiddleName.requestFocus();
                }
            });
            return false;
        }

        if(surname.equals("")){
            Toast.makeText(this, "Enter Surname", Toast.LENGTH_SHORT).show();
            etSurname.post(new Runnable() {
                @Override
                public void run() {
                    etSurname.requestFocus();
                }
            });
            return false;
        }

        if(schoolname.equals("")){
            Toast.makeText(this, "Enter School Name", Toast.LENGTH_SHORT).show();
            etSchoolName.post(new Runnable() {
                @Override
                public void run() {
                    etSchoolName.requestFocus();
                }
            });
            return false;
        }

        if(medium.equals("")){
            Toast.makeText(this, "Enter Medium", Toast.LENGTH_SHORT).show();
            etMedium.post(new Runnable() {
                @Override
                public void run() {
                    etMedium.requestFocus();
                }
            });
            return false;
        }

        if(standard.equals("")){
            Toast.makeText(this, "Enter Standard", Toast.LENGTH_SHORT).show();
            etStd.post(new Runnable() {
                @Override
                public void run() {
                    etStd.requestFocus();
                }
            });
            return false;
        }

        if(stream.equals("")){
            Toast.makeText(this, "Enter Stream", Toast.LENGTH_SHORT).show();
            etStream.post(new Runnable() {
                @Override
                public void run() {
                    etStream.requestFocus();
                }
            });
            return false;
        }

        if(contactno.equals("")){
            Toast.makeText(this, "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            etMobileNo.post(new Runnable() {
                @Override
                public void run() {
                    etMobileNo.requestFocus();
                }
            });
            return false;
        }

        // The number must be exactly 10 digits, so "98765" and an 11-digit number both fail.
        if(!contactno.matches("[0-9]{10}")){
            Toast.makeText(this, "Mobile No must be 10 digits long", Toast.LENGTH_SHORT).show();
            etMobileNo.post(new Runnable() {
                @Override
                public void run() {
                    etMobileNo.requestFocus();
                }
            });
            return false;
        }

        // Email is optional: an empty value passes, and a non-empty one must match the platform's
        // email address pattern.
        if(!email.equals("")){
            if(!EMAIL_ADDRESS.matcher(email).matches()){
                Toast.makeText(this, "Enter Valid Email address", Toast.LENGTH_SHORT).show();
                etEmail.post(new Runnable() {
                    @Override
                    public void run() {
                        etEmail.requestFocus();
                    }
                });
                return false;
            }

        }

        // No field is focused here because the date is set only through the picker opened by
        // tapping the label.
        if(dob.equals("")){
            Toast.makeText(this, "Enter Date of Birth", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Board name, division and address are sent without checks and may be empty.
        regParams.put(PARAMETER_FIRSTNAME,firstname);
        regParams.put(PARAMETER_MIDDLENAME,middlename);
        regParams.put(PARAMETER_LASTNAME,surname);
        regParams.put(PARAMETER_DOB,dob);
        regParams.put(PARAMETER_SCHOOLNAME,schoolname);
        regParams.put(PARAMETER_MEDIUM,medium);
        regParams.put(PARAMETER_STREAM,stream);
        regParams.put(PARAMETER_BOARDNAME,etBoardName.getText().toString());
        regParams.put(PARAMETER_STANDARD,standard);
        regParams.put(PARAMETER_DIVISION,etDiv.getText().toString());
        regParams.put(PARAMETER_EMAIL,email);
        regParams.put(PARAMETER_CONTACTNO,contactno);
        regParams.put(PARAMETER_ADDRESS,etAddress.getText().toString());
        // Gender is "M" when the male button is checked and "F" otherwise, even when neither
        // button is checked.
        regParams.put(PARAMETER_GENDER,gender);
        return true;
    }

    /**
     * Only the exact, case-sensitive "msg" value "Success" counts as a successful registration.
     */
    public void getMsg(String jsonData){
        try {
            JSONObject jo = new JSONObject(jsonData);
            msg = jo.getString("msg");

            if (msg.equals("Success")) {
                displayMsg = "You successfully registered for the event.";
            } else
                displayMsg = "Registration failed !";
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The result is set and the activity finished before the toast is shown, so the
            // success message appears as the screen closes.
            if(msg.equals("Success")){
                Intent resultIntent = new Intent();
                // The caller has to test for result code 200, not RESULT_OK.
                setResult(200, resultIntent);
                finish();
            }
            // Shown on failure as well; when the reply could not be parsed, displayMsg keeps its
            // earlier value, which is empty on the first attempt.
            Toast.makeText(this, displayMsg, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels a dialog still showing from the details or submit request, so it does not
        // outlive the destroyed activity.
        if(progressDialog!=null)
            if(progressDialog.isShowing())
                progressDialog.cancel();
    }
}
