/*
 * Shows the registration details one student entered for one event. onCreate finds the current
 * student's ID in the "Users" preferences, opens that student's config preferences, reads the
 * event ID from the launching intent and binds the text views. onStart then posts the event ID to
 * the configured server through NetworkCall. The callback hands the JSON reply to getFormDetails,
 * which fills the views and sets loaded, so later onStart calls send no new request.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.HashMap;

import org.json.JSONObject;

public class RegistrationDetailActivity extends AppCompatActivity
{
    /**
     * Request parameters for the detail call; onStart puts only the "eventid" entry.
     */
    HashMap<String,String> eventParams;
    ProgressDialog progressDialog;
    /**
     * Becomes true only inside getFormDetails, once a reply has arrived, whether or not it could
     * be parsed.
     */
    boolean loaded = false;
    String eventid;
    SharedPreferences sp;
    /**
     * FILE_CONFIG starts as a base name and onCreate appends the student ID, giving each student a
     * separate file; student "42" reads "ConfigPreferences42".
     */
    String FILE_CONFIG = "ConfigPreferences", FILE_USERS = "Users", studentID;
    TextView tvName,tvDob,tvGender,tvSchoolName,tvMedium,tvStream,tvStandard,tvDivision,tvBoardName,
            tvContactNo,tvEmail,tvAddress,tvRegDate,tvFeeStatus,tvRegStatus;

    /**
     * Keys read from the "studentregistrationdetails" object of the server reply.
     */
    final String PARAMETER_NAME = "studentname";
    final String PARAMETER_DOB = "dob";
    final String PARAMETER_GENDER = "gender";
    final String PARAMETER_SCHOOLNAME = "schoolname";
    final String PARAMETER_MEDIUM="medium";
    final String PARAMETER_STREAM="stream";
    final String PARAMETER_BOARDNAME="boardname";
    final String PARAMETER_STANDARD="standard";
    final String PARAMETER_DIVISION="division";
    final String PARAMETER_CONTACTNO="contactno";
    final String PARAMETER_EMAIL="email";
    final String PARAMETER_ADDRESS="address";
    final String PARAMETER_REGDATE="registrationdate";
    final String PARAMETER_FEESTATUS="feesstatus";
    final String PARAMETER_REGSTATUS="registrationstatus";




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration_detail);


        // With no stored student the ID is "", and the config file name stays "ConfigPreferences".
        studentID = getSharedPreferences(FILE_USERS,MODE_PRIVATE).getString("currentStudentID","");
        FILE_CONFIG = FILE_CONFIG + studentID;
        sp = getSharedPreferences(FILE_CONFIG,MODE_PRIVATE);


        // Null when the intent carries no "eventid" extra; it is still put into the request as is.
        eventid = getIntent().getStringExtra("eventid");

        tvName=(TextView)findViewById(R.id.tv_regdetails_name);
        tvDob=(TextView)findViewById(R.id.tv_regdetails_dob);
        tvGender=(TextView)findViewById(R.id.tv_regdetails_gender);
        tvSchoolName=(TextView)findViewById(R.id.tv_regdetails_school);
        tvMedium=(TextView)findViewById(R.id.tv_regdetails_medium);
        tvStream=(TextView)findViewById(R.id.tv_regdetails_stream);
        tvStandard=(TextView)findViewById(R.id.tv_regdetails_std);
        tvDivision=(TextView)findViewById(R.id.tv_regdetails_div);
        tvBoardName=(TextView)findViewById(R.id.tv_regdetails_boardname);
        tvContactNo=(TextView)findViewById(R.id.tv_regdetails_contact);
        tvEmail=(TextView)findViewById(R.id.tv_regdetails_email);
        tvAddress=(TextView)findViewById(R.id.tv_regdetails_address);
        tvRegDate=(TextView)findViewById(R.id.tv_regdetails_regdate);
        tvFeeStatus=(TextView)findViewById(R.id.tv_regdetails_feestatus);
        tvRegStatus=(TextView)findViewById(R.id.tv_regdetails_regstatus);

        eventParams = new HashMap<>();

        // Requires a theme that supplies a support action bar, because getSupportActionBar is used
        // without a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Registration Detail");

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs on every return to the screen, so this check stops the details being
        // fetched again once a reply has been handled.
        if(!loaded) {

            eventParams.put("eventid", eventid);
            progressDialog = new ProgressDialog(this);

            // The server base comes from config preferences and the endpoint path from resources;
            // with no stored base the URL is just the path.
            String url = sp.getString("config-url", "") + getResources().getString(R.string.eventregdetailURL);

            // The same dialog is kept in a field so onDestroy can cancel it if the activity closes
            // mid-request.
            NetworkCall.networkCall(url, eventParams, RegistrationDetailActivity.this, progressDialog, new Callback() {
                @Override
                public void getJSONData(String jsonAsString) {
                    getFormDetails(jsonAsString);
                }
            });



        }
    }

    public void getFormDetails(String jsonAsString)
    {
        // getString throws JSONException on a missing key, so views set before the failing key
        // keep their new text and the rest keep their layout text.
        try
        {
            JSONObject jsonObject = new JSONObject(jsonAsString);
            jsonObject=jsonObject.getJSONObject("studentregistrationdetails");

            tvName.setText(jsonObject.getString(PARAMETER_NAME));
            tvSchoolName.setText(jsonObject.getString(PARAMETER_SCHOOLNAME));
            tvBoardName.setText(jsonObject.getString(PARAMETER_BOARDNAME));
            tvMedium.setText(jsonObject.getString(PARAMETER_MEDIUM));
            tvStream.setText(jsonObject.getString(PARAMETER_STREAM));
            tvStandard.setText(jsonObject.getString(PARAMETER_STANDARD));
            tvDivision.setText(jsonObject.getString(PARAMETER_DIVISION));
            tvContactNo.setText(jsonObject.getString(PARAMETER_CONTACTNO));
            tvEmail.setText(jsonObject.getString(PARAMETER_EMAIL));
            tvAddress.setText(jsonObject.getString(PARAMETER_ADDRESS));
            tvDob.setText(jsonObject.getString(PARAMETER_DOB));
            tvGender.setText(jsonObject.getString(PARAMETER_GENDER));
            tvRegDate.setText(jsonObject.getString(PARAMETER_REGDATE));
            tvRegStatus.setText(jsonObject.getString(PARAMETER_REGSTATUS));
            tvFeeStatus.setText(jsonObject.getString(PARAMETER_FEESTATUS));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // Set in finally so a reply that fails to parse still counts as loaded and is not
            // requested again.
            loaded=true;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar up arrow behaves exactly like the back key.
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
    public void finish()
    {
        // The slide animation is applied here, so every way of leaving the screen, back key or up
        // arrow, uses it.
        super.finish();
        overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closing a dialog that is still showing avoids leaking its window after the activity is
        // gone.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
