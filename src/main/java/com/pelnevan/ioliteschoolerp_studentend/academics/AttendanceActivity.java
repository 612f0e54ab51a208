/*
 * Shows the student's attendance on a Caldroid month calendar, colouring days from a local
 * AttendanceDataSource store that is topped up from the server. onStart creates a new calendar for
 * the current month, bounded by the stored academic start and end dates, then calls
 * loadAttendance. loadAttendance requests the days from the last synced date (or the academic
 * start) to today, stores them, and records today as the new sync point. It then attaches the
 * calendar and calls loadMissedAttendance. That method sends the store's missed dates in one
 * request and updates those rows before redrawing. The refresh menu item reruns the same chain on
 * the existing calendar.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.AttendanceDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;
import com.pelnevan.ioliteschoolerp_studentend.utility.Utilities;
import com.roomorama.caldroid.CaldroidFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AttendanceActivity extends AppCompatActivity {
	
	CaldroidFragment caldroidFragment;
	
	AttendanceDataSource datasource;
	
	ProgressDialog progressDialog;

	String studentID;
	
	/**
	 * Both are "yyyy-MM-dd" strings, kept in fields so the network callback can read them after
	 * loadAttendance returns.
	 */
	String fromDate,toDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		
		getSupportActionBar().setTitle("Attendance");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE);
		studentID = sp.getString("currentStudentID", "");
		
		caldroidFragment = new CaldroidFragment();
		
		Bundle bundle = new Bundle();

	    Calendar cal = Calendar.getInstance();

	    // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 month number Caldroid takes.
	    bundle.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
	    bundle.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
	    
	    caldroidFragment.setArguments(bundle);
	    
	    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, MODE_PRIVATE);
	    String startDate = sharedPreferences.getString("aca_s_date", "");
	    String endDate = sharedPreferences.getString("aca_e_date", "");
	    
	    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
	    
	    // If either stored date is empty or can't be parsed, parse throws and the exception is
	    // ignored. A bad start date leaves the calendar without bounds; a bad end date leaves only
	    // the minimum set.
	    try{
	    	Date min = fmt.parse(startDate);
	    	caldroidFragment.setMinDate(min);
	    	
	    	Date max = fmt.parse(endDate);
	    	caldroidFragment.setMaxDate(max);
	    }catch(Exception e){
	    	
	    }
	    
	    loadAttendance();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_refresh:
				loadAttendance();
				return true;
		
			case android.R.id.home:
				finish();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void loadAttendance(){
		// This local shadows the field and is captured by the callback. The field is assigned only
		// in loadMissedAttendance, so onDestroy closes only that store.
		final AttendanceDataSource datasource = new AttendanceDataSource(studentID, AttendanceActivity.this);
	    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, MODE_PRIVATE);
		String url = sharedPreferences.getString("config-url", null);
	    // att_end_date is written only after a sync that returned data, so it is where the next
	    // request starts.
	    fromDate = sharedPreferences.getString("att_end_date", null);
	    if(fromDate == null)
	    	fromDate = sharedPreferences.getString("aca_s_date", null);
	    
	    final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
	    toDate = fmt.format(new Date());
		
	    // On the network branch the store stays open until the callback closes it; the other
	    // branch closes it at once.
	    datasource.open();
	    
	    // When fromDate is already today, no request is sent and the calendar shows the stored days.
	    if(!fromDate.equals(toDate)){
		    HashMap<String,String> params = new HashMap<String,String>();
		    params.put("fromDate", fromDate);
		    params.put("toDate", toDate);
		    progressDialog = new ProgressDialog(AttendanceActivity.this);
		    NetworkCall.networkCall(url+getResources().getString(R.string.attendanceurl), params, AttendanceActivity.this, progressDialog, new Callback() {
				
				@Override
				public void getJSONData(String jsonData) {
					try{
						JSONObject jo = new JSONObject(jsonData);
						JSONArray arr = (JSONArray) jo.get("attendance");
						// When the server returns no days, nothing is stored and att_end_date is
						// unchanged, so the next load asks again from the same fromDate.
						if(arr.length()>0){
							String[] dates = new String[arr.length()];
							for(int i=0;i<arr.length();i++){
								dates[i] = arr.getString(i);
							}
							datasource.insertAttendance(fromDate, dates);
							// commit writes the new sync point synchronously before the calendar
							// is drawn.
							sharedPreferences.edit().putString("att_end_date", toDate).commit();
						}
						
						// Reads the whole store while it is still open, then closes it before
						// drawing.
						HashMap<Date,Integer> attendance = datasource.getAttendance();
						datasource.close();

						Log.d("DATES", attendance.toString());
						caldroidFragment.setBackgroundDrawableForDates(Utilities.getColorDrawables(AttendanceActivity.this, attendance));
						
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						// The calendar is attached only after its day colours are set, replacing
						// any calendar already in the container.
						fragmentTransaction.replace(R.id.attendanceCalendar, caldroidFragment);
						fragmentTransaction.commit();
						// Runs only after the main sync, so missed dates are checked against the
						// freshly stored rows.
						loadMissedAttendance();
						
					}catch(Exception e){
						e.printStackTrace();
						datasource.close();
					}
				}
			});
	    } else {
	    	caldroidFragment.setBackgroundDrawableForDates(Utilities.getColorDrawables(AttendanceActivity.this, datasource.getAttendance()));
	    	datasource.close();
	    	getSupportFragmentManager().beginTransaction().replace(R.id.attendanceCalendar, caldroidFragment).commit();
	    	loadMissedAttendance();
	    }
	}
	
	public void loadMissedAttendance(){
		// Stored in the field so onDestroy can close it. When getMissedDates returns null, no
		// request is sent and the store stays open until then.
		datasource = new AttendanceDataSource(studentID, AttendanceActivity.this);
	    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, MODE_PRIVATE);
		String url = sharedPreferences.getString("config-url", null);
	    
		datasource.open();
		
		final String dates = datasource.getMissedDates();
	    
		if(dates!=null){
		    HashMap<String,String> params = new HashMap<String,String>();
		    params.put("date", dates);
		    progressDialog = new ProgressDialog(AttendanceActivity.this);
		    
		    NetworkCall.networkCall(url+getResources().getString(R.string.attendanceurl), params, AttendanceActivity.this, progressDialog, new Callback() {
				
				@Override
				public void getJSONData(String jsonData) {
					try{
						JSONObject jo = new JSONObject(jsonData);
						JSONArray arr = (JSONArray) jo.get("attendance");
						if(arr.length()>0){
							String[] attendance = new String[arr.length()];
							for(int i=0;i<arr.length();i++){
								attendance[i] = arr.getString(i);
							}
							// The sent string is a comma-separated list of quoted dates, e.g.
							// "'d1','d2'" becomes ["d1","d2"], which is paired by index with the
							// returned attendance values.
							String[] missedDates = dates.replaceAll("'", "").split(",");
							datasource.updateAttendance(missedDates, attendance);
						}
						
						caldroidFragment.setBackgroundDrawableForDates(Utilities.getColorDrawables(AttendanceActivity.this, datasource.getAttendance()));
						// The calendar is already on screen, so it must be redrawn to show the
						// updated colours.
						caldroidFragment.refreshView();
						
						datasource.close();
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
	    }
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a dialog left showing if the activity is destroyed before its network call
		// returns.
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.cancel();
		}
		if(datasource!=null){
			datasource.close();
		}
	}
	
}
