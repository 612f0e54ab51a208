/*
 * Lets the student pick an academic year from a spinner and opens PerformanceGraphActivity with
 * that year's id. The year list is fetched through NetworkCall from the config-url plus the
 * year-list path, and the activity is its own Callback. getJSONData stores each year as id to name
 * in a bimap and fills the spinner with the names. btnGoClick maps the chosen name back to its id
 * through the bimap's inverse view. The loaded flag stops onStart from fetching again after the
 * first response, whether or not it parsed.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnualPerformanceActivity extends AppCompatActivity implements Callback {

	ProgressDialog progressDialog;
	
	Spinner spYear;
	
	SharedPreferences sp;
	
	/**
	 * Maps year id to display name; a BiMap also requires names to be unique, which lets a name be
	 * turned back into its id.
	 */
	BiMap<String, String> yearMap;
	
	String studentID;
	
	/**
	 * Set in getJSONData's finally block, so a failed parse also counts as loaded, and later
	 * restarts don't fetch again.
	 */
	boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_annual_performance);
		
		spYear = (Spinner) findViewById(R.id.sp_year);
		yearMap = HashBiMap.create();
		
		studentID = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE).getString("currentStudentID", "");
		sp = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, MODE_PRIVATE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Student Annual Performance");
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(!loaded){
			// A new dialog is made for each fetch and kept in the field so onDestroy can cancel it
			// if it is still showing.
			progressDialog = new ProgressDialog(this);
			String url = sp.getString("config-url", "");
			NetworkCall.networkCall(url+getResources().getString(R.string.academicyearlisturl), null, this,progressDialog,this);
		}
	}
	
	public void btnGoClick(View view){
		
		// Needs the year list to be loaded; with an empty spinner getSelectedItem returns null
		// and Go does nothing.
		if(spYear.getSelectedItem()==null)
			return;
		String yearDesc = spYear.getSelectedItem().toString();
		// The inverse view turns the shown name back into its id, e.g. an entry with id "7" and
		// name "Year A" sends yearId "7".
		String yearId = yearMap.inverse().get(yearDesc);
		Intent intent = new Intent(AnnualPerformanceActivity.this, PerformanceGraphActivity.class);
		intent.putExtra("yearId", yearId);
		startActivity(intent);
		
	}
	
	@Override
	public void getJSONData(String jsonData) {
		try{
			JSONObject jo = new JSONObject(jsonData);
			JSONArray arr = jo.getJSONArray("academicyear");
			// An empty array leaves the spinner without an adapter, so btnGoClick returns early.
			if(arr.length()>0){
				for(int i=0;i<arr.length();i++){
					JSONObject yearObject = arr.getJSONObject(i);
					// Guava's BiMap.put throws if the same name comes under a second id; the catch
					// below swallows it, and the spinner is never filled.
					yearMap.put(yearObject.getString("id"), yearObject.getString("name"));
				}
				ArrayList<String> years = new ArrayList<String>(yearMap.values());
				ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, years);
				spYear.setAdapter(yearAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			loaded = true;
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}

	@Override
	public void onBackPressed() {
		// The overridden finish() below adds the slide-out animation before the default back
		// handling runs.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.cancel();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
}
