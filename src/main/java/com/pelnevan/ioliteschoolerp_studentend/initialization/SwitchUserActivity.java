/*
 * Lists the saved student accounts as table rows and lets the user switch to one, add one or
 * remove one. onStart builds a row for each ID in the users file's "studentIDs" set, showing the
 * stored photo and first name. Tapping a row makes that student current and opens ConfigActivity
 * with the student's saved config. The toggle shows or hides each row's delete button. A delete
 * drops the ID from the set and removes the row, while deleteStudentData asks the server to drop
 * the push registration and wipes the student's files, preferences and database rows in the
 * background. studentIDs, deleteBut and loaded are shared by row building, the toggle and the
 * click handlers.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.DBHelper;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.QuitFragment;
import com.pelnevan.ioliteschoolerp_studentend.utility.NoConnectionDialog;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class SwitchUserActivity extends AppCompatActivity {

    /**
     * Working copy of the saved IDs, written back on delete; the toggle loops over its size to
     * index deleteBut, so the two must stay the same length.
     */
    Set studentIDs;
    /**
     * One delete button per built row, in build order.
     */
    ArrayList<ImageButton> deleteBut = new ArrayList<>();
    /**
     * Set after the rows are built and reset by AddAccountClick so the next onStart rebuilds them.
     */
    boolean loaded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchuser);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Button addAccountBut=(Button) findViewById(R.id.butAddAccount);
        ToggleButton tgBut=(ToggleButton) findViewById(R.id.tgRemoveAccount);
        // On shows every delete button and hides the add button; off reverses it. INVISIBLE keeps
        // the buttons' space so rows do not shift.
        tgBut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    for(int i=0; i<studentIDs.size(); i++){
                        deleteBut.get(i).setVisibility(View.VISIBLE);
                    }
                    addAccountBut.setVisibility(View.GONE);
                }
                else{
                    for(int i=0; i<studentIDs.size(); i++){
                        deleteBut.get(i).setVisibility(View.INVISIBLE);
                    }
                    addAccountBut.setVisibility(View.VISIBLE);
                }
            }
        });

        final TableLayout userTable=(TableLayout) findViewById(R.id.userTable);
        final SharedPreferences sp=getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);

        // Copied because the set returned by getStringSet must not be modified in place; removals
        // go to this copy, which is then written back.
        studentIDs=new HashSet<>(sp.getStringSet("studentIDs", new HashSet<String>()));
        Iterator it=studentIDs.iterator();
        // onStart runs again on every return to this screen, so rows are built only once per
        // activity instance to avoid duplicates, and again after an account was added.
        if(!loaded){
            userTable.removeAllViews();
            deleteBut.clear();
            while(it.hasNext()){
                String userid=(String)it.next();
                // Each ID must be a numeric string, since parseInt throws otherwise. The int
                // becomes the view ID of both the row and its delete button, which is how the
                // click handlers recover the student.
                int id=Integer.parseInt(userid);
                final TableRow tableRow = (TableRow)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.switch_user_row, null);
                tableRow.setId(id);
                SharedPreferences spa=getSharedPreferences(getString(R.string.FILE_CONFIG)+userid,MODE_PRIVATE);

                try {
                    // An empty path means no photo is stored, so the row keeps what the inflated
                    // layout shows.
                    String photoFilePath=spa.getString("photofile",""); //path of photofile
                    if(!photoFilePath.equals("")) {
                        FileInputStream fileInputStream = openFileInput(photoFilePath);

                        Bitmap bitmapPhoto = BitmapFactory.decodeStream(fileInputStream);
                        fileInputStream.close();

                        ImageView studentPic = (ImageView) tableRow.findViewById(R.id.studentPic);
                        studentPic.setImageBitmap(bitmapPhoto);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                ImageButton removeButton     = (ImageButton)tableRow.findViewById(R.id.deleteButton);
                removeButton.setId(id);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final int id=view.getId();

                        // The background wipe is started first, then the ID is removed from the
                        // set and the set is saved synchronously with commit.
                        deleteStudentData(id);
                        studentIDs.remove(String.valueOf(id));
                        sp.edit().putStringSet("studentIDs",studentIDs).commit();

                        // Removes the row carrying the deleted student's ID.
                        userTable.removeView(findViewById(id));
                        // Keeps deleteBut the same length as studentIDs so the toggle's index
                        // loops stay in range.
                        deleteBut.remove(view);

                    }
                });

                deleteBut.add(removeButton);

                TextView name=(TextView) tableRow.findViewById(R.id.studentName);
                try{
                    // First name comes from the "personal-details" JSON in the student's personal
                    // file. If it is absent, the empty string fails to parse, the error is logged
                    // and the name view keeps its layout text.
                    SharedPreferences sp2=getSharedPreferences(getString(R.string.FILE_PERSONAL)+id,MODE_PRIVATE);
                    JSONObject personalDetails=new JSONObject(sp2.getString("personal-details", ""));
                    name.setText(personalDetails.getString("firstname"));
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                tableRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked view is the row, whose ID was set to the student ID.
                        String studentID=String.valueOf(view.getId());
                        SharedPreferences sp1=getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID,MODE_PRIVATE);
                        sp.edit().putString("currentStudentID",studentID).commit();
                        Intent newintent = new Intent(SwitchUserActivity.this, ConfigActivity.class);
                        // Unlike StartActivity, missing config values are passed as empty strings,
                        // not null.
                        newintent.putExtra("config-url", sp1.getString("config-url", ""));
                        newintent.putExtra("loginType", sp1.getString("loginType", ""));
                        newintent.putExtra("hasURL", true);
                        startActivity(newintent);
                    }
                });
                userTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));


            }
            loaded=true;
        }
    }

    /**
     * Removes one student's server registration and local data on a background task. The task's
     * fields are initialised when it is created on the calling thread, reading the student's login
     * type ("-1" if unset), push registration ID and endpoint URL before execute runs. The server
     * call's outcome does not stop the local cleanup that follows it.
     */
    public void deleteStudentData(int id){

        final String ID=String.valueOf(id);
        new AsyncTask<Integer,Void,Void>() {

            private ProgressDialog pDialog;

            SharedPreferences sp=getSharedPreferences(getString(R.string.FILE_CONFIG)+ID,MODE_PRIVATE);
            String loginType=sp.getString("loginType","-1");
            SharedPreferences gcmprefs = getSharedPreferences(NavActivity.class.getSimpleName(), MODE_PRIVATE);

            // Registration IDs are stored per student under "registration_id" + ID in the
            // preferences file named after NavActivity.
            String PROPERTY_REG_ID="registration_id"+ID;
            String registrationId = gcmprefs.getString(PROPERTY_REG_ID, "");
            // Endpoint is the student's base config URL with the deleteRegIDURl path appended;
            // with no base stored, new URL fails and the generic catch dismisses the dialog.
            String url = sp.getString("config-url", "") + getResources().getString(R.string.deleteRegIDURl);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A non-cancelable dialog holds the screen until onPostExecute or a catch block
                // dismisses it.
                pDialog = new ProgressDialog(SwitchUserActivity.this);
                pDialog.setMessage("Removing...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

            }

            @Override
            protected Void doInBackground(Integer... params) {

                URL requestUrl;
                try {

                    // Form-encoded body "type=<loginType>&regid=<registrationId>", with each value
                    // UTF-8 URL-encoded.
                    String url_parameters = "type=" + URLEncoder.encode(loginType, "UTF-8") + "&";
                    url_parameters += "regid=" + URLEncoder.encode(registrationId, "UTF-8");

                    String auth_token=Utilities.getAuthToken(SwitchUserActivity.this,pDialog);
                    requestUrl = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
                    //add request header
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Authorization",auth_token);
                    con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                    // Send post request
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(url_parameters);
                    wr.flush();
                    wr.close();

                    try {

                        int responseCode = con.getResponseCode();
                        System.out.println("GET Response Code :: " + responseCode);

                        // Only a 200 response has its body read; any other code is just logged.
                        if (responseCode == HttpURLConnection.HTTP_OK) { // success

                            InputStream   in = new BufferedInputStream(con.getInputStream());
                            StringBuilder response = new StringBuilder();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

                            String temp;
                            while ((temp = bufferedReader.readLine()) != null) {
                                response.append(temp);
                            }
                            in.close();

                        } else {
                            Log.d("Error","Print not ok");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {

                        con.disconnect();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    NoConnectionDialog noConnectionDialog = new NoConnectionDialog();
                    noConnectionDialog.show(getFragmentManager(), "nointernet");
                    pDialog.dismiss();
                } catch (Exception e){
                    e.printStackTrace();
                    pDialog.dismiss();
                }

                // Local deletion runs whatever happened with the server request.
                SharedPreferences spf=getSharedPreferences(getString(R.string.FILE_CONFIG)+ID,MODE_PRIVATE);
                //Delete student photo
                String path=spf.getString("photofile","");
                // Context.deleteFile returns false rather than throwing when the file does not
                // exist, so an empty or stale path is harmless here.
                deleteFile(path);
                //Delete parent photos
                SharedPreferences sp2=getSharedPreferences(getString(R.string.FILE_FAMILY)+ID,MODE_PRIVATE);
                try{
                    // Parent photos are stored as "father_" plus the last path segment of
                    // photourl, e.g. ".../img/p12.jpg" gives "father_p12.jpg". "N/A" means no
                    // photo, and missing or malformed JSON is skipped silently.
                    JSONObject fdetails=new JSONObject(sp2.getString("family-details","")).getJSONObject("fdetails");
                    String photoPath=fdetails.getString("photourl");
                    if(!photoPath.equals("N/A")){
                        String[] photoPaths=photoPath.split("/");
                        String fileName="father_"+photoPaths[photoPaths.length-1];
                        deleteFile(fileName);
                    }
                }
                catch (Exception e){

                }
                try{
                    // Same naming rule for the mother's photo, with prefix "mother_".
                    JSONObject mdetails=new JSONObject(sp2.getString("family-details","")).getJSONObject("mdetails");
                    String photoPath=mdetails.getString("photourl");
                    if(!photoPath.equals("N/A")){
                        String[] photoPaths=photoPath.split("/");
                        String fileName="mother_"+photoPaths[photoPaths.length-1];
                        deleteFile(fileName);
                    }
                }
                catch (Exception e){

                }



                // Each name in ALL_FILES plus the ID names one of this student's preference files;
                // they are emptied, not removed.
                String fileNames[] = getResources().getStringArray(R.array.ALL_FILES);
                int length = fileNames.length;

                int i;
                for(i = 0; i < length; i++) {
                    getSharedPreferences(fileNames[i] + ID, MODE_PRIVATE).edit().clear().commit();
                }

                // Only this student's push registration is removed; the others' stay.
                gcmprefs.edit().remove(PROPERTY_REG_ID).commit();

                DBHelper mDbHelper=new DBHelper(getBaseContext());
                SQLiteDatabase db = mDbHelper.getWritableDatabase();

                // Every listed table is keyed by sid. ID comes from an int, so the where clause is
                // plain digits.
                db.delete("achievement","sid="+ID,null);
                db.delete("attendance","sid="+ID,null);
                db.delete("calendar","sid="+ID,null);
                db.delete("diary","sid="+ID,null);
                db.delete("examschedule","sid="+ID,null);
                db.delete("examseating","sid="+ID,null);
                db.delete("homework","sid="+ID,null);
                db.delete("homeworkAttachments","sid="+ID,null);
                db.delete("notices","sid="+ID,null);
                db.delete("notifications","sid="+ID,null);
                db.delete("observation","sid="+ID,null);
                db.delete("timetable","sid="+ID,null);
                db.delete("meeting","sid="+ID,null);
                db.delete("noticeAttachments","sid="+ID,null);
                db.delete("notificationAttachments","sid="+ID,null);
                db.delete("dailyreport","sid="+ID,null);
                db.delete("dailyreport_attachment","sid="+ID,null);

                mDbHelper.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A catch block may already have dismissed the dialog, hence the isShowing check.
                if(pDialog!=null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        }.execute();

    }

    /**
     * Clears the current student so ConfigActivity starts a fresh account; no hasURL extra is
     * sent. Resetting loaded makes onStart rebuild the rows on return, picking up the new account.
     */
    public void AddAccountClick(View view){
        SharedPreferences sp=getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
        sp.edit().remove("currentStudentID").commit();
        loaded=false;
        Intent i=new Intent(this, ConfigActivity.class);
        startActivity(i);

    }

    @Override
    public void onBackPressed() {
        new QuitFragment().show(getSupportFragmentManager(), "Quit Dialog");
    }
}
