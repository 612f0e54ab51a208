/*
 * Lets the signed-in student change their password. onCreate reads the current student id, which
 * names the per-student config preferences file that onStart, submit and sendData all open. submit
 * checks the form one rule at a time, comparing the old password with the stored one and the new
 * one with a strength pattern. sendData then posts the username, old and new passwords to the
 * configured server path. On a Success reply the stored password is replaced and, when this screen
 * was opened right after login, the navigation screen is started before this one closes.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity
{

    /**
     * Bound in onStart and read by submit, so submit relies on onStart having run first.
     */
    EditText etUsername, etOldPassword, etNewPassword, etConfirmNewPassword;
    /**
     * Taken from the launching intent in onStart; it decides whether a successful change opens
     * NavActivity.
     */
    boolean afterlogin = false;
    ProgressDialog progressDialog;
    String studentID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences config = getSharedPreferences(getString(R.string.FILE_USERS),
                MODE_PRIVATE);
        // Read in onCreate, which runs before onStart, so the per-student file name is ready
        // there. If no id was stored, the name is just FILE_CONFIG followed by an empty string.
        studentID = config.getString("currentStudentID", "");
        setContentView(R.layout.activity_changepassword);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the username field is refilled
        // from preferences after every return to this screen.
        afterlogin = getIntent().getBooleanExtra("afterlogin", false);

        SharedPreferences config = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID,
                MODE_PRIVATE);

        etUsername = (EditText) findViewById(R.id.etCPUsername);
        etUsername.setText(config.getString("username", ""));
        etOldPassword = (EditText) findViewById(R.id.etCPOldPassword);
        etNewPassword = (EditText) findViewById(R.id.etCPNewPassword);
        etConfirmNewPassword = (EditText) findViewById(R.id.etCPConfirmNewPassword);

        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme provides an action bar; getSupportActionBar returns null otherwise.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Change Password");
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The up arrow closes the screen with the same slide transition as back.
            case android.R.id.home:
                closeActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        closeActivity();
    }

    public void closeActivity()
    {
        this.finish();
        // Calling overridePendingTransition right after finish sets the exit animation for this
        // close.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    public void submit(View v)
    {
        SharedPreferences config = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID,
                MODE_PRIVATE);
        final String password = config.getString("password", "");
        String username = etUsername.getText().toString().trim();
        String oldpassword = etOldPassword.getText().toString().trim();
        String newpassword = etNewPassword.getText().toString().trim();
        String confirmnewpassword = etConfirmNewPassword.getText().toString().trim();

        // Only the first failing check sets an error, so the user fixes one field at a time and
        // sendData runs only when every check passes.
        if (oldpassword.trim().equals(""))
            etOldPassword.setError("Enter Old Password");
        else if (!oldpassword.equals(password))
            etOldPassword.setError("Enter Correct Password");
        else if (newpassword.trim().equals(""))
            etNewPassword.setError("Enter New Password");
        else if (!validatePassword(newpassword))
            etNewPassword.setError("Password should be 8 characters long " +
                    "and must contain atleast one uppercase letter, " +
                    "one lower case letter, one number and one special character");
        else if (confirmnewpassword.trim().equals(""))
            etConfirmNewPassword.setError("Enter Confirm password");
        else if (!newpassword.equals(confirmnewpassword))
        {
            etNewPassword.setError("Passwords do not match");
            etConfirmNewPassword.setError("Passwords do not match");
        }
        else {
            sendData(username, oldpassword, newpassword);
        }
    }

    public boolean validatePassword(String password)
    {
        boolean passwordValid = false;

        // (?=\S+$) also rejects whitespace anywhere. Only the seven listed symbols count as
        // special, so "Abcdefg1!" fails while "Abcdefg1@" passes.
        final String PASSWORD_PATTERN =
                "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$";
        /*
         * At least one digit [0-9]
         * At least one lowercase character [a-z]
         * At least one uppercase character [A-Z]
         * At least one special symbol [@#$%^&+=]
         * At least 8 characters in length
         * */

        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher;

        matcher = pattern.matcher(password);

        // The pattern is anchored with ^ and $, so find matches only when the whole string fits.
        if (matcher.find())
            passwordValid = true;

        return passwordValid;

    }

    public void sendData(final String username, final String oldpassword, final String newpassword)
    {
        final SharedPreferences config = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID,
                MODE_PRIVATE);
        String configURL = config.getString("config-url", null);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txtUsername", username);
        params.put("txtNewPassword", newpassword);
        params.put("txtOldPassword", oldpassword);

        progressDialog =  new ProgressDialog(this);
        NetworkCall.networkCall(configURL+getResources().getString(R.string.change_password), params,
                this, progressDialog, new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        try {
                            JSONObject jobj = new JSONObject(data);
                            // The outcome is read from the "login" key. Any value other than
                            // Success shows the failure toast, and a missing key throws
                            // JSONException, which is only logged, so the user sees no message.
                            String success = jobj.getString("login");
                            if (success.equals("Success"))
                            {
                                SharedPreferences.Editor editor = config.edit();
                                // Storing the new password means the next old-password check in
                                // submit compares against it.
                                editor.putString("password", newpassword);
                                editor.commit();

                                Toast.makeText(getBaseContext(), "Password Changed..!",
                                        Toast.LENGTH_LONG).show();

                                if (afterlogin) {
                                    Intent i = new Intent(ChangePasswordActivity.this,
                                            NavActivity.class);
                                    // The menu list is forwarded from this screen's own intent so
                                    // NavActivity gets the same menu it would after login.
                                    i.putExtra("menulist",
                                            getIntent().getParcelableArrayListExtra("menulist"));
                                    startActivity(i);
                                }

                                ChangePasswordActivity.this.finish();
                            } else {
                                Toast.makeText(getBaseContext(),
                                        "Password couldn't be changed. Enter correct old Password",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels a dialog that is still showing when the activity is destroyed in the middle of a
        // request, which avoids a leaked window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

}
