/*
 * Shows the current student's academic calendar, colouring holiday, vacation and non-working dates
 * and limiting it to the session start and end dates. onStart builds a fresh CaldroidFragment for
 * the current month. It then draws from the local CalendarDataSource when the "calendarloaded"
 * flag is set, or fetches the three lists with this fragment as the network Callback. getJSONData
 * stores the lists and draws them; loadDetailsInView sets the flag, and refreshDetails clears the
 * data and flag before fetching again.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.CalendarDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Academic Calendar
 */
public class AcademicCalendarFragment extends Fragment implements Callback {

  View v;
  /**
   * Set once loadDetailsInView has run, so a restart with cached data does not draw the calendar
   * again.
   */
  boolean viewLoaded = false;
  CaldroidFragment caldroidFragment;
  ProgressDialog progressDialog;
  String studentID;

  /**
   * Default Constructor
   */
  public AcademicCalendarFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    v = inflater.inflate(R.layout.fragment_calendar, null);
    //Shared Preference
    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
    // Empty when no student is selected; the ID suffixes every config preferences file name and is
    // passed to each CalendarDataSource.
    studentID = sp.getString("currentStudentID", "");
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    //Calendar
    caldroidFragment = new CaldroidFragment();
    Bundle args = new Bundle();
    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH counts from zero, so adding one gives 1 to 12 numbering, e.g. a value of 2
    // becomes 3.
    args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
    args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
    caldroidFragment.setArguments(args);

    //Restricting dates
    SharedPreferences shDateSession = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    String sessionStDate = shDateSession.getString("aca_s_date", "");
    String sessionEdDate = shDateSession.getString("aca_e_date", "");
    SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");
    // A missing date is read as an empty string, which fails to parse and is only logged; if the
    // start parses but the end does not, only the minimum date is set.
    try {
      Date minDate = sdformat.parse(sessionStDate); // session date
      caldroidFragment.setMinDate(minDate);
      Date maxDate = sdformat.parse(sessionEdDate); // session date
      caldroidFragment.setMaxDate(maxDate);
    } catch (Exception e) {
      e.printStackTrace();
    }

    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    // The flag is written only after a draw, so the network is used until data has been stored
    // once or after refreshDetails resets it.
    if (sp.getBoolean("calendarloaded", false)) {
      if (!viewLoaded)
        loadDetailsInView();
    } else {
      loadDetailsFromNet();
    }
  }

  /**
   * load calendar details from URL (Web service call)
   */
  public void loadDetailsFromNet() {
    SharedPreferences spConfig = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    String url = spConfig.getString("config-url", null) + getString(R.string.calendarurl);
    HashMap<String, String> postDataParams = new HashMap<>();
    progressDialog = new ProgressDialog(getActivity());
    NetworkCall.networkCall(url, postDataParams, getActivity(), progressDialog, this);
  }

  @Override
  public void getJSONData(String res) {
    // Declared outside the try so the catch can close the database when it was opened before a
    // failure.
    CalendarDataSource ds = null;
    try {
      JSONObject je = new JSONObject(res);
      ds = new CalendarDataSource(getActivity(), studentID);
      ds.open();
      // getJSONArray throws on a missing key, which skips the later inserts and the draw; the flag
      // stays unset, so the next onStart fetches again.
      ds.insertHolidays(je.getJSONArray("holidaylist"));
      ds.insertVacations(je.getJSONArray("vacationlist"));
      ds.insertNonWorkingDays(je.getJSONArray("nonworkingdayslist"));
      ds.close();

      loadDetailsInView();
    } catch (Exception e) {
      e.printStackTrace();
      if (ds != null) ds.close();
    } finally {
      // Runs after success and failure alike, so the dialog closes once a response is handled.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }
  }

  /**
   * load the calendar details in view from local database
   */
  public void loadDetailsInView() {
    CalendarDataSource ds = new CalendarDataSource(getActivity(), studentID);
    ds.open();
    // Maps each stored date to a colour value; the drawables are set before the fragment is
    // committed.
    HashMap<Date, Integer> colorCode = ds.getColorCode();
    caldroidFragment.setBackgroundDrawableForDates(Utilities.getColorDrawables(getActivity(), colorCode));
    FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
    t.replace(R.id.academicCalendar, caldroidFragment);
    t.commit();
    caldroidFragment.refreshView();
    ds.close();

    // Tapping a date looks up its stored event text and shows it as a toast; dates without an
    // event show nothing.
    final CaldroidListener listener = new CaldroidListener() {
      @Override
      public void onSelectDate(Date date, View view) {
        CalendarDataSource ds = new CalendarDataSource(getActivity(), studentID);
        ds.open();
        String reason = ds.getEventOnDate(date);
        ds.close();
        if (reason != null)
          Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
      }
    };
    caldroidFragment.setCaldroidListener(listener);

    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    sp.edit().putBoolean("calendarloaded", true).commit();
    viewLoaded = true;
  }

  /**
   * refresh the calendar details
   */
  public void refreshDetails() {
    CalendarDataSource ds = new CalendarDataSource(getActivity(), studentID);
    ds.open();
    // Rows are cleared and the flag reset before the fetch, so a failed fetch leaves the next
    // onStart fetching again.
    ds.clearTable();
    ds.close();
    //mark as not loaded in shared preference and load the details from server
    SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);
    sp.edit().putBoolean("calendarloaded", false).commit();
    loadDetailsFromNet();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.cancel();
  }

}
