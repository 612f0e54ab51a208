/*
 * Signs a student in against a server whose base address arrives in the "config-url" extra, then
 * routes to the navigation screen or to a password change screen. On start it opens the current
 * student's config preferences file, named by a resource prefix plus the student ID. A stored auth
 * token there skips the form; otherwise saved credentials are filled in and submitted
 * automatically. A successful response first clears the student's old data if the academic start
 * date has changed. It then stores credentials, dates, token and module flags in that file and
 * records the student in the shared users file, and notification extras received at start are
 * forwarded to the navigation screen.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.DBHelper;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText etUsername, etPassword;
    String url, studentID;
    String loginType;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    /**
     * Default for the notification extras; while nottype keeps this value, no extras are forwarded
     * to the next screen.
     */
    final int NOT_NOTIFICATION = -1;
    int notType;
    int id;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.loginmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent initialIntent = getIntent();
        notType = initialIntent.getIntExtra("nottype", NOT_NOTIFICATION);
        id = initialIntent.getIntExtra("id", NOT_NOTIFICATION);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    ((EditText) v).setError(null);
            }
        };
        etUsername.setOnFocusChangeListener(listener);
        etPassword.setOnFocusChangeListener(listener);
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        // With no current student stored, the ID defaults to empty and the config file name below
        // is just the prefix.
        studentID = sp.getString("currentStudentID", "");
        url = getIntent().getStringExtra("config-url");
        loginType = getIntent().getStringExtra("loginType");
        modulesList = (HashMap<String, Boolean>) getIntent().getSerializableExtra("modules");
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        // A stored token means this student is already signed in, so the form is skipped and the
        // navigation screen starts directly. This activity is not finished and stays beneath it.
        if(sp.getString("authToken",null) != null){
            Intent in = new Intent(this,NavActivity.class);
            if (notType != NOT_NOTIFICATION) {
                in.putExtra("nottype", notType);
                in.putExtra("id", id);
            }
            startActivity(in);
        }else {
            // Saved credentials are trimmed and shown in the fields, and when both are non-empty
            // they are submitted straight away without waiting for the user.
            String username = sp.getString("username", "").trim();
            String password = sp.getString("password", "").trim();
            etUsername.setText(username);
            etPassword.setText(password);
            if (!username.equals("") && !password.equals(""))
                submitLoginDetails(username, password);
        }
    }

    /**
     * Button handler that rejects an empty field first, then requires a connection before
     * submitting. Fields are not trimmed here, so a value made only of spaces passes the empty
     * check.
     */
    public void login(View v) {
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        if (!username.equals("") && !password.equals("")) {
            if (!ConnectionDetector.checkConnection(this)) {
                Toast.makeText(this, "Please connect to Internet", Toast.LENGTH_SHORT).show();
            } else
                submitLoginDetails(username, password);
        } else {
            Toast.makeText(this, "Enter valid details", Toast.LENGTH_SHORT).show();
        }
    }

    HashMap<String, Boolean> modulesList;

    /**
     * Clears field errors and passes the same base address on, since the forgot-password screen
     * builds its URL from it.
     */
    public void forgotPassword(View view) {
        etUsername.setError(null);
        etPassword.setError(null);
        Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        i.putExtra("config-url", url);
        startActivity(i);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    public void submitLoginDetails(final String username, final String password) {
        HashMap<String, String> dataToPost = new HashMap<String, String>();
        dataToPost.put("txtUsername", username);
        dataToPost.put("txtPassword", password);
        progressDialog = new ProgressDialog(this);
        // The request goes to the base address plus the login path resource; NetworkCall is given
        // the dialog and hands the response body to getJSONData.
        NetworkCall.networkCall(url + getResources().getString(R.string.login), dataToPost, this, progressDialog,new Callback() {
            @Override
            public void getJSONData(String s){
                try {
                    JSONObject jobj = new JSONObject(s);

                    // Both version bounds are read before the login result, so a response lacking
                    // either throws and lands in the catch block even when the login succeeded.
                    int minAndroid = jobj.getInt("minandroid");
                    int maxAndroid = jobj.getInt("maxandroid");
                    String result = (String) jobj.get("login");
                    // Only success, inactive and failure are handled, ignoring case; any other
                    // value leaves the screen unchanged.
                    if (result.equalsIgnoreCase("success")) {
                        String studentID = "";
                        studentID = (String) jobj.get("studentid");
                        String academicStartDate = (String) jobj.get("schoolstartdate");
                        String academicEndDate = (String) jobj.get("schoolenddate");
                        String token = jobj.getString("token");
                        // This must run before the editor below writes aca_s_date, because it
                        // compares the date already stored with the new one; once the new date is
                        // saved the two would always match. Its clear of the config file also
                        // commits before the new values are written, so those values survive.
                        checkChangeInAcademicYear(academicStartDate, studentID);    // If academic year has changed then delete student data

                        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE).edit();
                        editor.putString("config-url", url);
                        editor.putString("loginType", loginType);
                        editor.putString("username", username);
                        editor.putString("password", password);
                        editor.putString("sid", studentID);
                        editor.putString("aca_s_date", academicStartDate);
                        editor.putString("aca_e_date", academicEndDate);
                        editor.putString("authToken",token);

                        // Each module flag from the intent extra is stored under its own key in
                        // the same config file.
                        for (String key : modulesList.keySet())
                            editor.putBoolean(key, modulesList.get(key));
                        editor.commit();
                        Intent intent;
                        // A password equal to this fixed value sends the student to the
                        // change-password screen instead of the navigation screen, flagged as
                        // coming from login and carrying the student ID.
                        if (password.equals("123456789")) {
                            intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                            intent.putExtra("afterlogin", true);
                            intent.putExtra("studentID", studentID);
                        } else {
                            intent = new Intent(LoginActivity.this, NavActivity.class);
                            if (notType != NOT_NOTIFICATION) {
                                intent.putExtra("nottype", notType);
                                intent.putExtra("id", id);
                            }
                        }
                        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
                        // Copy, since the set returned by getStringSet must not be modified
                        Set<String> studentIDs = new HashSet<String>(sp.getStringSet("studentIDs", new HashSet<String>()));
                        // A set ignores duplicates, so signing in again as the same student leaves
                        // the stored list unchanged.
                        studentIDs.add(studentID);
                        sp.edit().putStringSet("studentIDs", studentIDs).commit();
                        sp.edit().putString("currentStudentID", studentID).commit();


                        // The chosen next screen is handed over together with the server's version
                        // bounds instead of being started here.
                        Utilities.checkBuildVersion(intent,minAndroid,maxAndroid,LoginActivity.this);

                    } else if (result.equalsIgnoreCase("inactive")) {
                        etUsername.setText("");
                        // The inactive notice is written into the password field as its text
                        // rather than set as a field error.
                        etPassword.setText("Inactive User");

                        Toast.makeText(LoginActivity.this, "Your account had been deactivated. Please contact school administrator", Toast.LENGTH_LONG).show();

                        // No next screen is passed in the inactive and failure cases; only the
                        // version bounds are given.
                        Utilities.checkBuildVersion(null,minAndroid,maxAndroid,LoginActivity.this);

                    } else if (result.equalsIgnoreCase("failure")) {
                        etUsername.setError("Wrong Credentials");
                        etPassword.setError("Wrong Credentials");
                        // Only the password is cleared, so the username stays for correction or
                        // reuse.
                        etPassword.setText("");
                        Toast.makeText(LoginActivity.this, "Incorrect Username or Password", Toast.LENGTH_SHORT).show();

                        Utilities.checkBuildVersion(null,minAndroid,maxAndroid,LoginActivity.this);
                    }
                } catch (JSONException e) {
                    etUsername.setError("Wrong Credentials");
                    etPassword.setError("Wrong Credentials");
                    Toast.makeText(LoginActivity.this, "Incorrect Username or Password", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Acts only when the ID is already in the recorded student set, that is, when this student has
     * signed in on this device before; a first login deletes nothing. For example, if stored start
     * date X and new date Y differ, deleteStudentData runs. The comparison ignores case, and a
     * missing stored date reads as empty, so it differs from any non-empty new date.
     */
    public void checkChangeInAcademicYear(String studentAcaStartDate, String studentID) {
        SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        // The set is only read here, so unlike the write path in the login callback it needs no
        // copy.
        Set<String> students = sp.getStringSet("studentIDs", new HashSet<String>());
        for (String stID : students) {
            if (stID.equals(studentID)) {
                sp = getSharedPreferences(getString(R.string.FILE_CONFIG) + stID, MODE_PRIVATE);
                if (!(studentAcaStartDate.equalsIgnoreCase(sp.getString("aca_s_date", "")))) {
                    deleteStudentData(stID);
                }
            }
        }
    }

    /**
     * Clears the config file synchronously on the calling thread. It then clears the per-student
     * preference files and deletes the student's rows from the local database on a background
     * thread.
     */
    public void deleteStudentData(final String studentID) {
        final String ALL_FILES[] = new String[]{
                "PersonalDetails",
                "ExamList",
                "timetable",
                "FeesDetails",
                "AcademicDetails",
                "FamilyDetails",
                "OtherDetails",
                "RouteDetails",
        };
        SharedPreferences sp1 = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        // Committed before the AsyncTask starts so the caller can write fresh config values right
        // after this method returns.
        sp1.edit().clear().commit();
        new AsyncTask<Integer, Void, Void>() {
            private ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(LoginActivity.this);
                pDialog.setMessage("Deleting old Data...");
                pDialog.setIndeterminate(false);
                // The user cannot dismiss this dialog; only onPostExecute closes it, after every
                // deletion has run.
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected Void doInBackground(Integer... params) {
                for (int i = 0; i < ALL_FILES.length; i++) {
                    // Each file name is a base name with the student ID appended, the same way the
                    // config file is named.
                    SharedPreferences sp = getSharedPreferences(ALL_FILES[i] + studentID, MODE_PRIVATE);
                    sp.edit().clear().commit();
                }

                DBHelper mydb = new DBHelper(getBaseContext());
                SQLiteDatabase db = mydb.getWritableDatabase();
                // Every table is filtered on its sid column, so only this student's rows are
                // removed and other students' data is kept.
                String[] whereArgs = new String[]{studentID};
                db.delete("achievement", "sid" + "=?", whereArgs);
                db.delete("attendance", "sid" + "=?", whereArgs);
                db.delete("calendar", "sid" + "=?", whereArgs);
                db.delete("diary", "sid" + "=?", whereArgs);
                db.delete("examschedule", "sid" + "=?", whereArgs);
                db.delete("examseating", "sid" + "=?", whereArgs);
                db.delete("homework", "sid" + "=?", whereArgs);
                db.delete("homeworkAttachments", "sid" + "=?", whereArgs);
                db.delete("notices", "sid" + "=?", whereArgs);
                db.delete("notifications", "sid" + "=?", whereArgs);
                db.delete("observation", "sid" + "=?", whereArgs);
                db.delete("timetable", "sid" + "=?", whereArgs);
                db.delete("meeting", "sid" + "=?", whereArgs);
                db.delete("noticeAttachments", "sid" + "=?", whereArgs);
                db.delete("notificationAttachments", "sid" + "=?", whereArgs);
                db.delete("dailyreport", "sid" + "=?", whereArgs);
                db.delete("dailyreport_attachment", "sid" + "=?", whereArgs);

                mydb.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                pDialog.dismiss();
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a login dialog that is still showing so it is not left attached to a destroyed
        // activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
