/*
 * Lets the signed-in student pick a security question from a spinner, type an answer and send both
 * to the server. The student ID read in onCreate names the config preferences file, which supplies
 * the server base address at submit time. The spinner listener keeps the chosen question number in
 * a field that the update button reads. A success reply shows a toast and closes the screen; any
 * other reply shows a failure toast.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.HashMap;

import org.json.JSONObject;

public class SetSecuritySettingsActivity extends AppCompatActivity {
    /**
     * Question number as a string, starting at "1" so that a submit before any selection callback
     * sends the first question.
     */
    String que = "1",studentId;
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_settings);

        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        studentId=sp.getString("currentStudentID", "");

    }

    @Override
    protected void onStart() {
        super.onStart();

        Spinner spinner = (Spinner) findViewById(R.id.ques);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions start at zero and question numbers at one, so position 2, for
                // example, is sent as "3".
                que = String.valueOf(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("Change Security Settings");
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no return or break here, so after closing, control falls through to the
            // superclass call and its result is returned.
            case android.R.id.home:
                closeActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling runs first, then closeActivity applies the slide-out
        // animation.
        closeActivity();
    }

    public void closeActivity(){
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public void onUpdateClick(View view) {
        EditText editText=(EditText) findViewById(R.id.answer);
        // The answer is sent exactly as typed, with no trimming and no empty check.
        String ans=editText.getText().toString();
        submitData(que, ans);
    }

    void submitData(String que,String ans)
    {
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentId, MODE_PRIVATE);
        // Base address stored by the login screen for this student, read fresh on every submit.
        String url=sp.getString("config-url", null);
        HashMap<String,String> dataToPost=new HashMap<String,String>();
        dataToPost.put("securityQ",que);
        dataToPost.put("securityA",ans);
        progressDialog = new ProgressDialog(this);
        NetworkCall.networkCall(url + getResources().getString(R.string.securityQueURL), dataToPost, this, progressDialog, new Callback() {
            @Override
            public void getJSONData(String s) {
                try {
                    JSONObject jobj = new JSONObject(s);
                    String result = jobj.getString("login");
                    // Compared against the "login" key of the reply, ignoring case. Success closes
                    // through finish directly, so the slide animation from closeActivity is not
                    // applied.
                    if (result.equalsIgnoreCase("Success")) {
                        Toast.makeText(getBaseContext(),"Security settings has been changed!",Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else
                        Toast.makeText(getBaseContext(),"Security settings update failed! Try again!",Toast.LENGTH_LONG).show();
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request dialog that is still showing so it is not left attached to a destroyed
        // activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

}
