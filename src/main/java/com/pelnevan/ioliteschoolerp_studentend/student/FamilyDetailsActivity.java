/*
 * Shows a student's family details (father, mother, siblings and an optional guardian) from a JSON
 * document cached per student in SharedPreferences. onCreate reads the current student ID and any
 * cached JSON. onStart then either renders that cache or, when none exists, fetches the document
 * through NetworkCall, whose callback stores the response and renders it. loadDetailsInView fills
 * the views and hands each photo path to loadPhoto, which reads a saved image file or falls back
 * to loadImageFromServer to download and save it on a background thread. The refresh menu item
 * reruns the fetch and forces photos to be downloaded again.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyDetailsActivity extends AppCompatActivity {

    /**
     * siblingList is the container for sibling rows; llSiblingDetails is reused as a scratch
     * reference and after rendering holds only the last row inflated.
     */
    LinearLayout llSiblingDetails, siblingList;
    String studentID;
    /**
     * Raw family JSON; null means nothing is cached for this student yet, which makes onStart
     * fetch from the network. It is replaced after each successful fetch.
     */
    String details;
    ImageView ivFather, ivMother;
    TextView tvGuardianName, tvGuardianAdd, tvGuardianPhone, tvGuardianEmail,
            tvGuardianOcc, tvGuardianQua;
    /**
     * Kept as a field so onDestroy can dismiss a dialog still showing from the last fetch.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);
        getSupportActionBar().setTitle("Family Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        siblingList = (LinearLayout) findViewById(R.id.ll_sibling_details);
        ivFather = (ImageView) findViewById(R.id.father_photo);
        ivMother = (ImageView) findViewById(R.id.mother_photo);

        tvGuardianName = (TextView) findViewById(R.id.txtfam_gname);
        tvGuardianQua = (TextView) findViewById(R.id.txtfam_gqualification);
        tvGuardianOcc = (TextView) findViewById(R.id.txtfam_goccupation);
        tvGuardianPhone = (TextView) findViewById(R.id.txtfam_gphone);
        tvGuardianEmail = (TextView) findViewById(R.id.txtfam_gemail);
        tvGuardianAdd = (TextView) findViewById(R.id.txtfam_gaddress);

        // The student ID is read first because the family cache file name is built from it, which
        // keeps each student's details in a separate preferences file.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        studentID = preferences.getString("currentStudentID", "");

        preferences = getSharedPreferences(getString(R.string.FILE_FAMILY) + studentID, Context.MODE_PRIVATE);
        details = preferences.getString("family-details" , null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (details == null) {
            loadDetailsFromNet();
        }else {
            try {
                loadDetailsInView(details, false);
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_refresh:
                loadDetailsFromNet();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the endpoint from the per-student configured base URL plus the family path resource
     * and sends an empty parameter map. NetworkCall receives the dialog, and the field keeps a
     * reference to it for onDestroy.
     */
    public void loadDetailsFromNet(){
        SharedPreferences configSP = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
        String url = configSP.getString("config-url", null);

        HashMap<String, String> params = new HashMap<>();

        progressDialog = new ProgressDialog(FamilyDetailsActivity.this);

        NetworkCall.networkCall(url + getResources().getString(R.string.family_url)
                , params, FamilyDetailsActivity.this, progressDialog, new Callback() {
                    @Override
                    public void getJSONData(String data) {
                        // The response is saved before rendering so the next launch can show it
                        // without the network, and details is updated so onStart reuses it.
                        // Passing true makes loadPhoto download photos afresh instead of using
                        // saved files.
                        try {
                            SharedPreferences preferences = getSharedPreferences(getString(R.string.FILE_FAMILY)+studentID, Context.MODE_PRIVATE);
                            preferences.edit().putString("family-details", data).apply();
                            details = data;

                            loadDetailsInView(data, true);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
    }

    /**
     * Renders the JSON in a fixed order: father, mother, siblings, guardian. Any JSONException,
     * such as a missing key read with get or getString, ends the method in the catch, so later
     * sections keep whatever they showed before. loadFromNet only controls whether photos are read
     * from saved files first.
     */
    public void loadDetailsInView(String data, boolean loadFromNet){

        try{
            JSONObject details = new JSONObject(data);
            JSONObject fDetails = details.getJSONObject("fdetails");
            ((TextView)findViewById(R.id.txtfamfname)).setText((String)fDetails.get("name"));
            ((TextView)findViewById(R.id.txtfamfqua)).setText((String)fDetails.get("qualification"));
            ((TextView)findViewById(R.id.txtfamfocc)).setText((String)fDetails.get("occupation"));
            ((TextView)findViewById(R.id.txtfamfofcadd)).setText((String)fDetails.get("ofcaddress"));
            ((TextView)findViewById(R.id.txtfamfofccon)).setText((String)fDetails.get("ofccontact"));
            ((TextView)findViewById(R.id.txtfamfcity)).setText((String)fDetails.get("city"));
            ((TextView)findViewById(R.id.txtfamfstate)).setText((String)fDetails.get("state"));
            ((TextView)findViewById(R.id.txtfamfpin)).setText((String)fDetails.get("pincode"));
            ((TextView)findViewById(R.id.txtfamfemail)).setText((String)fDetails.get("email"));
            ((TextView)findViewById(R.id.txtfamfcou)).setText((String)fDetails.get("country"));
            ((TextView)findViewById(R.id.txtfamfmob)).setText((String)fDetails.get("mobile"));
            ((TextView)findViewById(R.id.txtfamfinc)).setText((String)fDetails.get("income"));
            ((TextView)findViewById(R.id.txtfamforg)).setText((String)fDetails.get("orgname"));
            ((TextView)findViewById(R.id.txtfamfdes)).setText((String)fDetails.get("designation"));
            ((TextView)findViewById(R.id.txtfamfdept)).setText((String)fDetails.get("department"));
            ((TextView)findViewById(R.id.txtfamfhob)).setText((String)fDetails.get("hobby"));

            // Birthdates other than N/A are treated as hyphen-separated year-month-day and
            // reversed; for example, 2001-05-17 becomes 17-05-2001.
            String dob = (String) fDetails.get("birthdate");
            if(dob.equals("N/A")){
                ((TextView)findViewById(R.id.txtfamfdob)).setText(dob);
            }else {
                String d[] = dob.split("-");
                dob = (d[2] + "-" + d[1] + "-" + d[0]);
                ((TextView) findViewById(R.id.txtfamfdob)).setText(dob);
            }

            // The father's photo key is optional; a missing key or the N/A marker leaves the image
            // view untouched.
            if (fDetails.has("photourl")){
                String url = fDetails.getString("photourl");
                if (!url.equals("N/A")){
                    loadPhoto(url, "father", ivFather, loadFromNet);
                }
            }

            JSONObject mDetails = (JSONObject)details.get("mdetails");
            ((TextView)findViewById(R.id.txtfammname)).setText((String)mDetails.get("name"));
            ((TextView)findViewById(R.id.txtfammqua)).setText((String)mDetails.get("qualification"));
            ((TextView)findViewById(R.id.txtfammocc)).setText((String)mDetails.get("occupation"));
            ((TextView)findViewById(R.id.txtfammofcadd)).setText((String)mDetails.get("ofcaddress"));
            ((TextView)findViewById(R.id.txtfammofccon)).setText((String)mDetails.get("ofccontact"));
            ((TextView)findViewById(R.id.txtfammcity)).setText((String)mDetails.get("city"));
            ((TextView)findViewById(R.id.txtfammstate)).setText((String)mDetails.get("state"));
            ((TextView)findViewById(R.id.txtfammpin)).setText((String)mDetails.get("pincode"));
            ((TextView)findViewById(R.id.txtfammemail)).setText((String)mDetails.get("email"));
            ((TextView)findViewById(R.id.txtfammcou)).setText((String)mDetails.get("country"));
            ((TextView)findViewById(R.id.txtfammmob)).setText((String)mDetails.get("mobile"));
            ((TextView)findViewById(R.id.txtfamminc)).setText((String)mDetails.get("income"));
            ((TextView)findViewById(R.id.txtfammorg)).setText((String)mDetails.get("orgname"));
            ((TextView)findViewById(R.id.txtfammdes)).setText((String)mDetails.get("designation"));
            ((TextView)findViewById(R.id.txtfammdept)).setText((String)mDetails.get("department"));
            ((TextView)findViewById(R.id.txtfammhob)).setText((String)mDetails.get("hobby"));

            String mdob = (String) mDetails.get("birthdate");
            if(mdob.equals("N/A")){
                ((TextView)findViewById(R.id.txtfammdob)).setText(mdob);
            }else{
                String md[] = mdob.split("-");
                mdob = (md[2] + "-" + md[1] + "-" + md[0]);
                ((TextView)findViewById(R.id.txtfammdob)).setText(mdob);
            }
            // The mother's photourl is read without a has check, so an absent key throws here and
            // skips the sibling and guardian sections.
            String url = mDetails.getString("photourl");
            if (!url.equals("N/A")){
                loadPhoto(url, "mother", ivMother, loadFromNet);
            }

            JSONArray sibdetails = (JSONArray)details.get("sibdetails");
            // Old rows are removed before new ones are added because this method runs on every
            // start and every refresh; otherwise rows would pile up. An empty array hides the
            // whole container.
            if (sibdetails.length() > 0){
                siblingList.setVisibility(View.VISIBLE);
                siblingList.removeAllViews();
                for (int i = 0; i < sibdetails.length(); i++){
                    JSONObject sibling = sibdetails.getJSONObject(i);
                    // Each row is inflated without a parent and then attached by addView below.
                    llSiblingDetails = (LinearLayout) getLayoutInflater().inflate(R.layout.row_sibling_detail, null);
                    ((TextView) llSiblingDetails.findViewById(R.id.txt_sib_name)).setText((String) sibling.get("name"));
                    ((TextView) llSiblingDetails.findViewById(R.id.txt_sib_occ)).setText((String) sibling.get("occ"));
                    ((TextView) llSiblingDetails.findViewById(R.id.txt_sib_age)).setText((String) sibling.get("age"));
                    ((TextView) llSiblingDetails.findViewById(R.id.txt_sib_rel)).setText((String) sibling.get("relation"));
                    ((TextView) llSiblingDetails.findViewById(R.id.txt_sib_std)).setText((String) sibling.get("siblingstandard"));
                    ((TextView) llSiblingDetails.findViewById(R.id.txt_sib_schoolname)).setText((String) sibling.get("siblingschoolname"));
                    siblingList.addView(llSiblingDetails);
                }
            }else {
                siblingList.setVisibility(View.GONE);
            }

            // getBoolean throws if the flag is absent. When the flag is false, the guardian block
            // is hidden and guardiandetails is never read.
            boolean isGuardianDetail = details.getBoolean("guardiandetailsavailable");
            if (isGuardianDetail){
                JSONObject guardianDetail = (JSONObject)details.get("guardiandetails");
                findViewById(R.id.ll_guardian_detail).setVisibility(View.VISIBLE);

                tvGuardianName.setText((String)guardianDetail.get("name"));
                tvGuardianAdd.setText((String)guardianDetail.get("offaddress"));
                tvGuardianEmail.setText((String)guardianDetail.get("email"));
                tvGuardianPhone.setText((String)guardianDetail.get("phone"));
                tvGuardianOcc.setText((String)guardianDetail.get("occupation"));
                tvGuardianQua.setText((String)guardianDetail.get("qualification"));
            }else {
                findViewById(R.id.ll_guardian_detail).setVisibility(View.GONE);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The saved file name is the prefix plus the last path segment of the URL; for example, prefix
     * father and uploads/img/p12.jpg give father_p12.jpg. The prefix keeps the father and mother
     * files apart when both URLs end in the same name. With loadFromNet false, a saved file is
     * decoded on the main thread and only a missing file triggers a download; other read errors
     * are just logged.
     */
    public void loadPhoto(String url, String prefix, ImageView imageView, boolean loadFromNet){
        String[] tempUrl = url.split("/");
        String fileName = prefix + "_" + tempUrl[tempUrl.length - 1];
        Log.d("FILE NAME", fileName);
        if(!loadFromNet) {
            try {
                FileInputStream fis = openFileInput(fileName);
                Bitmap bmp = BitmapFactory.decodeStream(fis);
                fis.close();
                imageView.setImageBitmap(bmp);
            } catch (FileNotFoundException e1) {
                loadImageFromServer(url, imageView, fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else loadImageFromServer(url, imageView, fileName);
    }

    /**
     * Downloads on a background thread and shows the result on the main thread. The image URL is
     * the configured base URL followed by the photo path from the JSON. Bytes are copied one at a
     * time through buffered streams into a private app file, replacing any earlier file of that
     * name.
     */
    void loadImageFromServer(final String url, final ImageView imageView, final String filename){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    SharedPreferences configSP = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
                    String publicUrl = configSP.getString("config-url", "");
                    URL imageUrl = new URL(publicUrl + url);
                    URLConnection ucon = imageUrl.openConnection();
                    InputStream is = ucon.getInputStream();
                    FileOutputStream outStream = openFileOutput(filename, MODE_PRIVATE);
                    BufferedInputStream bis = new BufferedInputStream(is);
                    BufferedOutputStream bos = new BufferedOutputStream(outStream);
                    int read;
                    while((read = bis.read()) != -1){
                        bos.write(read);
                    }
                    bis.close();
                    bos.close();
                    is.close();
                    outStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    FileInputStream fis = openFileInput(filename);
                    Bitmap bmp = BitmapFactory.decodeStream(fis);
                    fis.close();
                    imageView.setImageBitmap(bmp);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }.execute();
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_left_in ,R.anim.push_right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }
}
