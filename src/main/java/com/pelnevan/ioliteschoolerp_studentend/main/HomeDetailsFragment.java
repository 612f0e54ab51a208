/*
 * Fills the home screen with the current student's name, ID and photo, the thought of the day,
 * today's birthdays and, when enabled, the lunch menu. onStart reads the student ID and, until
 * loaded is set, shows personal details cached in the personal preferences file or fetches and
 * caches them, then loads the thought and birthday data. That data is fetched at most once per
 * day, keyed by the stored loadDate, and is otherwise read back from the cached "thoughtbday"
 * string. The photo is cached in internal storage under the last segment of its path and
 * downloaded by an AsyncTask on a miss; refreshDetails deletes that file and fetches everything
 * again.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home details fragment
 * show details like student info , thought of the day, birthdays etc
 */
public class HomeDetailsFragment extends Fragment {
  View view;
  /**
   * Holds the most recently created dialog; each load replaces it, so onDestroy cancels only the
   * latest one.
   */
  ProgressDialog progressDialog;
  /**
   * Set only at the end of loadBirthdayAndThoughtDetailsInView, so every onStart repeats the
   * personal and thought loads until that method has run.
   */
  boolean loaded = false;
  LinearLayout llMenuLayout;
  TextView tvMenu;
  String studentID;
  // shared preferences for menu details
  SharedPreferences spMenuList;
  /**
   * Lunch menu strings from the latest thought and birthday payload; as a HashSet it drops
   * duplicates and keeps no order.
   */
  Set menuList;

  /**
   * Default Constructor
   */
  public HomeDetailsFragment() {
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_home, null);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Recreated on each start so menu items from an earlier payload are not kept.
    menuList = new HashSet();
    SharedPreferences spStudent = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
    studentID = spStudent.getString("currentStudentID", "");
    // Config preferences for this student, read later for the "menudetails" switch.
    spMenuList = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    llMenuLayout = (LinearLayout) view.findViewById(R.id.lltodaymenu);
    tvMenu = (TextView) view.findViewById(R.id.tvtodaymenu);
    if (!loaded) {
      SharedPreferences sp = getActivity()
          .getSharedPreferences(getString(R.string.FILE_PERSONAL) + studentID, Context.MODE_PRIVATE);
      String pd = sp.getString("personal-details", null);
      if (pd == null) {
        // Nothing cached yet, so the details come from the server and are cached there before
        // being shown.
        loadDetailsFromNet(view);
      } else {
        loadDetailsInView(view, pd, studentID);
      }
      loadThoughtBdayDetails();
    }
  }

  /**
   * load the student details from Net (Web service call)
   * @param view view
   */
  public void loadDetailsFromNet(final View view) {
    SharedPreferences spConfig = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    String url = spConfig.getString("config-url", null) + getResources().getString(R.string.personal_url);
    HashMap<String, String> postDataParams = new HashMap<>();
    progressDialog = new ProgressDialog(getActivity());
    NetworkCall.networkCall(url, postDataParams, getActivity(), progressDialog, new Callback() {
      @Override
      public void getJSONData(String res) {
        try {
          JSONObject jsonObject = new JSONObject(res);
          // The "personal-details" value is stored as its JSON text under the student's personal
          // preferences file, which onStart reads on later starts instead of calling the server.
          String pd = jsonObject.get("personal-details").toString();
          getActivity().getSharedPreferences(getString(R.string.FILE_PERSONAL) + studentID, Context.MODE_PRIVATE).edit().putString("personal-details", pd).commit();
          loadDetailsInView(view, pd, studentID);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * load the birthday/thought from Net (Web service call)
   */
  public void loadThoughtBdayDetails() {
    final SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    String loadDate = sp.getString("loadDate", "");
    final Date today = new Date();
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // Compares the stored day with today's yyyy-MM-dd string; an empty loadDate on first run never
    // matches, so a fetch happens.
    if (!loadDate.equals(dateFormat.format(today))) {
      String url = sp.getString("config-url", null) + getResources().getString(R.string.thought_bday_url);
      progressDialog = new ProgressDialog(getActivity());
      // This request passes null parameters, unlike the personal details request which passes an
      // empty map.
      NetworkCall.networkCall(url, null, getActivity(), progressDialog, new Callback() {
        @Override
        public void getJSONData(String res) {
          SharedPreferences.Editor ed = sp.edit();
          ed.putString("thoughtbday", res);
          // Stores the day captured when the request was made, not when the response arrived.
          ed.putString("loadDate", dateFormat.format(today));
          ed.commit();
          loadBirthdayAndThoughtDetailsInView(res);
          loadMenuDetails(res);
        }
      });
    } else {
      // When nothing was cached this passes an empty string, which fails JSON parsing; both
      // loaders catch and log that.
      loadBirthdayAndThoughtDetailsInView(sp.getString("thoughtbday", ""));
      loadMenuDetails(sp.getString("thoughtbday", ""));
    }
  }

  /**
   * method to show menu card
   *
   * @param json data
   */
  void loadMenuDetails(String json) {
    // to add the menu list
    try {
      JSONObject object = new JSONObject(json);
      JSONArray menu = object.getJSONArray("menudetails");
      // Each entry contributes its "lunchmenu" string; duplicate strings collapse into one set
      // element.
      for (int j = 0; j < menu.length(); j++) {
        JSONObject jsonObject = menu.getJSONObject(j);
        menuList.add(jsonObject.getString("lunchmenu"));
      }
      // The menu box is shown only when the "menudetails" switch in the config preferences is
      // true; otherwise it keeps its layout visibility.
      if (spMenuList.getBoolean("menudetails", false)) {
        loadTodayMenuDetails();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * method to load the menu details in view
   */
  public void loadTodayMenuDetails() {
    llMenuLayout.setVisibility(View.VISIBLE);
    // to check the list empty
    if (menuList.size() == 0) {
      tvMenu.setText("No menu available");
    } else {
      for (Iterator it = menuList.iterator(); it.hasNext(); ) {
        tvMenu.setText((CharSequence) it.next());
      }
    }
  }

  /**
   * load the birthday details in view
   *
   * @param res data
   */
  void loadBirthdayAndThoughtDetailsInView(String res) {
    try {
      JSONObject jres = new JSONObject(res);
      JSONObject detailsOb = (JSONObject) jres.get("details");
      // isNull covers both a missing key and a JSON null, so either case, or an empty string,
      // shows the fallback text.
      if (!detailsOb.isNull("thought") && !detailsOb.getString("thought").equals("")) {
        ((TextView) view.findViewById(R.id.txtthought)).setText(detailsOb.getString("thought"));
      } else {
        ((TextView) view.findViewById(R.id.txtthought)).setText("No thought available");
      }
      TableLayout table = ((TableLayout) view.findViewById(R.id.bdaytable));
      // Clears old rows so re-rendering after a refresh does not append the birthday list twice.
      table.removeAllViews();
      JSONArray birthdays = (JSONArray) detailsOb.get("bday");
      TableRow tRow;
      TextView tv;
      for (int i = 0; i < birthdays.length(); i++) {
        JSONObject b = birthdays.getJSONObject(i);
        tRow = new TableRow(getActivity());
        tv = new TextView(getActivity());
        // Each row shows the name and standard separated by one space.
        tv.setText(b.getString("name") + " " + b.getString("standard"));
        Log.d("BDAY", b.getString("name") + " " + b.getString("standard"));
        tRow.addView(tv);
        table.addView(tRow);
      }
      // With no birthdays the table gets a single placeholder row.
      if (birthdays.length() == 0) {
        tRow = new TableRow(getActivity());
        tv = new TextView(getActivity());
        tv.setText("No birthdays' today");
        tRow.addView(tv);
        table.addView(tRow);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Set even when parsing failed, so a bad payload still stops onStart from reloading.
    loaded = true;
  }

  /**
   * refresh the details in home page
   */
  public void refreshDetails() {
    try {
      SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_PERSONAL) + studentID, Context.MODE_PRIVATE);
      String photoURLRelative = null;
      // The photo path comes from the cached personal details; when none are cached no file is
      // deleted.
      if (sp.getString("personal-details", null) != null) {
        JSONObject jres = new JSONObject(sp.getString("personal-details", null));
        // getString throws if "photourl" is absent, which skips both reloads below.
        photoURLRelative = jres.getString("photourl");
      }
      if (photoURLRelative != null) {
        // "N/A" marks a student without a photo, so there is no cached file to delete.
        if (!photoURLRelative.equals("N/A")) {
          String[] split = photoURLRelative.split("/");
          // The cached file name is the last path segment, e.g. "images/s1.jpg" gives "s1.jpg";
          // deleting it makes loadPhoto download again.
          String filename = split[split.length - 1];
          if (filename != null) {
            boolean deleted = getActivity().deleteFile(filename);
            Log.d("DELETE", "" + deleted);
          }
        }
      }
      loadDetailsFromNet(view);
      // Both reloads create a dialog, so the second replaces the first in progressDialog.
      loadThoughtBdayDetails();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * load the details in the home view
   *
   * @param view    view
   * @param details details
   */
  public void loadDetailsInView(final View view, String details, final String studentID) {
    try {
      JSONObject detailsOb = new JSONObject(details);
      // First, middle and last names go on separate lines; any missing key throws and leaves the
      // view unchanged.
      String name = detailsOb.getString("firstname") + "\n" + detailsOb.getString("middlename") + "\n" + detailsOb.getString("lastname");
      String admno = "\nID : " + studentID;
      ((TextView) view.findViewById(R.id.txtfullname)).setText(name + admno);
      final String photoURLRelative = detailsOb.getString("photourl");
      // Without a photo the placeholder image is shown and the stored "photofile" name is cleared
      // to an empty string.
      if (!photoURLRelative.equals("N/A")) {
        loadPhoto(view, photoURLRelative, studentID);
      } else {
        ((ImageView) view.findViewById(R.id.student_photo)).setImageResource(R.drawable.no_image);
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
        sp.edit().putString("photofile", "").commit();
        Log.d("Photo", "Photo Not Available");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * load the photo
   *
   * @param view      view
   * @param photoPath photoPath
   */
  public void loadPhoto(final View view, final String photoPath, final String studentID) {
    // Uses the last path segment as the internal-storage file name, matching the name
    // refreshDetails deletes.
    String[] split = photoPath.split("/");
    final String filename = split[split.length - 1];
    Bitmap resBit;
    try {
      // A cached file is decoded directly; only a missing file leads to a download.
      FileInputStream fis = getActivity().openFileInput(filename);
      resBit = BitmapFactory.decodeStream(fis);
      ((ImageView) view.findViewById(R.id.student_photo)).setImageBitmap(resBit);
      fis.close();
    } catch (FileNotFoundException e) {
      //download and load pic
      if (ConnectionDetector.checkConnection(getActivity())) {
        // onPreExecute shows a non-cancelable dialog, doInBackground copies the image from the
        // stored base URL plus the photo path into the internal file, and onPostExecute decodes it
        // and dismisses the dialog.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading Image\nPlease wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
          }

          @Override
          protected Void doInBackground(Void... voids) {
            try {
              // Reads the fragment's studentID field rather than the method parameter of the same
              // name.
              SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + HomeDetailsFragment.this.studentID, Context.MODE_PRIVATE);
              String baseURL = sp.getString("config-url", "");
              URL contentUrl = new URL(baseURL + photoPath);
              URLConnection ucon = contentUrl.openConnection();
              InputStream is = ucon.getInputStream();
              FileOutputStream fos = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
              BufferedInputStream bis = new BufferedInputStream(is);
              BufferedOutputStream baf = new BufferedOutputStream(fos);
              int inByte;
              // read returns -1 at end of stream, which ends the byte-by-byte copy into the file.
              while ((inByte = bis.read()) != -1)
                baf.write(inByte);
              bis.close();
              baf.close();
              is.close();
              fos.close();
            } catch (MalformedURLException e2) {
              e2.printStackTrace();
            } catch (IOException e2) {
              e2.printStackTrace();
            }
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Bitmap resBit;
            try {
              FileInputStream fis = getActivity().openFileInput(filename);
              resBit = BitmapFactory.decodeStream(fis);
              ((ImageView) view.findViewById(R.id.student_photo)).setImageBitmap(resBit);
              SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + HomeDetailsFragment.this.studentID, Context.MODE_PRIVATE);
              // Records the cached file name only after the image has been decoded and shown.
              sp.edit().putString("photofile", filename).commit();
              fis.close();
            } catch (FileNotFoundException e1) {
              e1.printStackTrace();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
            // Dismisses the dialog whether or not the image could be read.
            if (progressDialog != null && progressDialog.isShowing())
              progressDialog.dismiss();
          }
        }.execute();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.cancel();
  }
}
