/*
 * Shows the current student's extra profile fields, taken from a per-student cache or fetched from
 * the server when nothing is cached. onStart picks the source: a cached reply is rendered at once;
 * otherwise loadDetailsFromNet asks the server, stores the raw reply and then renders it. The
 * refresh item always fetches. Both paths hand loadDetailsInView the same whole reply, which holds
 * the fields under an "other-details" object.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherDetailsActivity extends AppCompatActivity {

    ProgressDialog progressDialog;
    /**
     * Set in onStart and used by loadDetailsFromNet and its callback to name the per-student
     * config and cache files, so a fetch relies on onStart having run first.
     */
    String studentID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_details);

        getSupportActionBar().setTitle("Other Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences userFile = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentID = userFile.getString("currentStudentID", "");
        // The cache file name is FILE_OTHER followed by the student ID, so each student on the
        // device keeps a separate copy.
        SharedPreferences otherDetailsFile = getSharedPreferences(getString(R.string.FILE_OTHER) + studentID, MODE_PRIVATE);
        String otherDetailsData = otherDetailsFile.getString("other-details", null);

        // Only a missing key triggers the download; any stored text, even an old one, is rendered
        // as it is.
        if (otherDetailsData == null) {
            loadDetailsFromNet();
        } else {
            loadDetailsInView(otherDetailsData);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_refresh:
                loadDetailsFromNet();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadDetailsFromNet() {

        SharedPreferences configFile = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        String configUrl = configFile.getString("config-url", null);

        progressDialog = new ProgressDialog(this);
        // The base URL from the config file is joined with this screen's path, and the reply
        // arrives in the anonymous Callback below.
        NetworkCall.networkCall(configUrl + getResources().getString(R.string.other_details_url), null,
                this, progressDialog, new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        try {
                            SharedPreferences otherDetailsFile = getSharedPreferences(getString(R.string.FILE_OTHER) + studentID, MODE_PRIVATE);
                            // The whole reply is stored rather than the inner object, because
                            // loadDetailsInView unwraps "other-details" itself; commit writes at
                            // once, so a later onStart finds it.
                            otherDetailsFile.edit().putString("other-details", data).commit();

                            loadDetailsInView(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public void loadDetailsInView(String data) {
        try {

            JSONObject j = new JSONObject(data);
            // The fields sit one level down. A missing key throws JSONException, which leaves that
            // view and every later view unchanged.
            JSONObject detailsObj = (JSONObject) j.get("other-details");
            ((TextView) findViewById(R.id.txtBloodGroup)).setText((String) detailsObj.get("bloodgroup"));
            ((TextView) findViewById(R.id.txtNationality)).setText((String) detailsObj.get("nationality"));
            ((TextView) findViewById(R.id.txtReligion)).setText((String) detailsObj.get("religion"));
            ((TextView) findViewById(R.id.txtCaste)).setText((String) detailsObj.get("caste"));

            ((TextView) findViewById(R.id.txtSubCaste)).setText((String) detailsObj.get("subcaste"));
            ((TextView) findViewById(R.id.txtBirthPlace)).setText((String) detailsObj.get("placeofbirth"));
            ((TextView) findViewById(R.id.txtBirthState)).setText((String) detailsObj.get("birthstate"));
            ((TextView) findViewById(R.id.txtHomeTown)).setText((String) detailsObj.get("hometown"));
            ((TextView) findViewById(R.id.txtTaluka)).setText((String) detailsObj.get("taluka"));

            ((TextView) findViewById(R.id.txtDistrict)).setText((String) detailsObj.get("district"));
            ((TextView) findViewById(R.id.txtMotherLanguage)).setText((String) detailsObj.get("mothertongue"));
            ((TextView) findViewById(R.id.txtCategory)).setText((String) detailsObj.get("category"));
            ((TextView) findViewById(R.id.txtMinority)).setText((String) detailsObj.get("minority"));
            ((TextView) findViewById(R.id.txtIsRTE)).setText((String) detailsObj.get("isrte"));

            ((TextView) findViewById(R.id.txtDoctorName)).setText((String) detailsObj.get("familydoctorname"));
            ((TextView) findViewById(R.id.txtDoctorContact)).setText((String) detailsObj.get("familydoctorcontact"));
            ((TextView) findViewById(R.id.txtDisease)).setText((String) detailsObj.get("disease"));


            // Unlike the casts above, getString returns the value as text even when the server
            // sends a number.
            TextView tv_cate=(TextView) findViewById(R.id.tv_cate);
            tv_cate.setText(detailsObj.getString("CATE"));

            TextView tvCharRemarks=(TextView) findViewById(R.id.tv_char_remarks);
            tvCharRemarks.setText(detailsObj.getString("characterremarks"));

            TextView tvReportRemarks=(TextView) findViewById(R.id.tv_report_remarks);
            tvReportRemarks.setText(detailsObj.getString("reportremarks"));

            TextView tvTransRemarks=(TextView) findViewById(R.id.tv_transfer_remarks);
            tvTransRemarks.setText(detailsObj.getString("transferremarks"));



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default closing transition with the push-left-in and push-right-out pair,
        // right after super.finish.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any request dialog still showing so it does not outlive the destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
