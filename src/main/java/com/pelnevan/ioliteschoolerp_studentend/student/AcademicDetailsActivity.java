/*
 * Shows one student's academic record: admission details, class, dates and numbered compulsory and
 * optional subject lists. onStart picks the current student from the users preference file and
 * looks for a cached JSON response in that student's academic preference file. If there is none,
 * or the user taps refresh, loadDetailsFromNet requests it from the student's configured server
 * and caches the reply. Both paths end in loadDetailsInView, which parses the JSON and fills the
 * text views. Dates arrive as year-month-day and are shown day-month-year.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcademicDetailsActivity extends AppCompatActivity {

	ProgressDialog progressDialog;

	/**
	 * Set in onStart and used to key the per-student cache and config preference files, so it must
	 * be set before loadDetailsFromNet or loadDetailsInView runs; refresh can only be tapped after
	 * onStart, which keeps that order.
	 */
	String studentID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_academic);
		getSupportActionBar().setTitle("Academic Details");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With no stored student the ID is the empty string, so the cache and config files fall
		// back to the bare file names.
		studentID = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE).getString("currentStudentID", "");
		String details = getSharedPreferences(getString(R.string.FILE_ACADEMIC) + studentID, MODE_PRIVATE).getString("academic-details", null);

		// A cached response is rendered without any network request; only the refresh action or an
		// empty cache goes to the server.
		if (details == null) {
			loadDetailsFromNet();
		} else {
			loadDetailsInView(details);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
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
		// The request URL is this per-student base URL followed by the url_academicdetails path.
		String configUrl = getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, MODE_PRIVATE).getString("config-url", null);

		// A new dialog is made on every call and handed to NetworkCall together with the callback.
		progressDialog = new ProgressDialog(this);

		NetworkCall.networkCall(
				configUrl+getString(R.string.url_academicdetails),
				null,
				this,
				progressDialog,
				new Callback() {
					@Override
					public void getJSONData(String json) {
						// The response is written with commit before rendering, so the next
						// onStart finds it and skips the network; refresh overwrites this same
						// key.
						getSharedPreferences(getString(R.string.FILE_ACADEMIC)+studentID, MODE_PRIVATE).edit().putString("academic-details", json).commit();
						loadDetailsInView(json);
					}
				}
		);
	}

	/**
	 * Expects an object whose "academic-details" member holds string fields, three date fields and
	 * two string arrays of subjects; each value is cast to String or JSONArray as it is read.
	 */
	public void loadDetailsInView(String jsonString) {
		try {
			JSONObject details = new JSONObject(jsonString);
			JSONObject acadetails = (JSONObject) details.get("academic-details");

			((TextView) findViewById(R.id.txtacastuId)).setText(studentID);
			((TextView) findViewById(R.id.txtacagrno)).setText((String) acadetails.get("grno"));
			((TextView) findViewById(R.id.txtacastd)).setText((String) acadetails.get("standard"));
			((TextView) findViewById(R.id.txtacadiv)).setText((String) acadetails.get("div"));
			((TextView) findViewById(R.id.txtacaroll)).setText((String) acadetails.get("rollno"));
			String admDate = (String) acadetails.get("admdate");
			// "N/A" is shown unchanged; any other value is split on "-" and reversed, so
			// "2015-06-12" is shown as "12-06-2015".
			if (admDate.equals("N/A")) {
				((TextView) findViewById(R.id.txtacaadmdate)).setText(admDate);
			} else {
				String[] admDateArray = admDate.split("-");
				String newAdmDate = admDateArray[2] + "-" + admDateArray[1] + "-" + admDateArray[0];
				((TextView) findViewById(R.id.txtacaadmdate)).setText(newAdmDate);
			}
			((TextView) findViewById(R.id.txtacaschool)).setText((String) acadetails.get("school"));
			((TextView) findViewById(R.id.txtacayear)).setText((String) acadetails.get("year"));
			((TextView) findViewById(R.id.txtacaboard)).setText((String) acadetails.get("board"));
			((TextView) findViewById(R.id.txtacamed)).setText((String) acadetails.get("medium"));
			((TextView) findViewById(R.id.txtacastream)).setText((String) acadetails.get("stream"));
			((TextView) findViewById(R.id.txtacastatus)).setText((String) acadetails.get("status"));
			((TextView) findViewById(R.id.txtacalunch)).setText((String) acadetails.get("lunch"));
			((TextView) findViewById(R.id.txtacadayboarding)).setText((String) acadetails.get("dayboarding"));
			String levDate = (String) acadetails.get("leavingdate");
			if (levDate.equals("N/A")) {
				((TextView) findViewById(R.id.txtacaleavedate)).setText(levDate);
			} else {
				String[] levDateArray = levDate.split("-");
				String newLevDate = levDateArray[2] + "-" + levDateArray[1] + "-" + levDateArray[0];
				((TextView) findViewById(R.id.txtacaleavedate)).setText(newLevDate);
			}
			String confDate = (String) acadetails.get("confirmationdate");
			if (confDate.equals("N/A")) {
				((TextView) findViewById(R.id.txtacaconfdate)).setText(confDate);
			} else {
				String[] confDateArray = confDate.split("-");
				String newConfDate = confDateArray[2] + "-" + confDateArray[1] + "-" + confDateArray[0];
				((TextView) findViewById(R.id.txtacaconfdate)).setText(newConfDate);
			}
			((TextView) findViewById(R.id.txtacanewadm)).setText((String) acadetails.get("isnewadmission"));
			((TextView) findViewById(R.id.txtacaadmno)).setText((String) acadetails.get("admissionno"));
			((TextView) findViewById(R.id.txtacaadmclass)).setText((String) acadetails.get("admissionclass"));
			// Both subject arrays are read before either is rendered, so a missing key fails
			// before the subject views are touched.
			JSONArray compulsorySubs = (JSONArray) acadetails.get("compulsory-subjects");
			JSONArray optionalSubs = (JSONArray) acadetails.get("optional-subjects");
			if (compulsorySubs.length() == 0) {
				((TextView) findViewById(R.id.txtacacompsubs)).setText("No subjects enrolled");
			} else {
				// Subjects are numbered from 1, one per line: ["Maths","Science"] becomes
				// "1.Maths" and "2.Science" on two lines; an empty array shows "No subjects
				// enrolled".
				StringBuilder compSubs = new StringBuilder("1." + compulsorySubs.get(0));
				for (int i = 1; i < compulsorySubs.length(); i++) {
					compSubs.append("\n" + (i + 1) + "." + compulsorySubs.get(i));
				}
				((TextView) findViewById(R.id.txtacacompsubs)).setText(compSubs.toString());
			}
			if (optionalSubs.length() == 0) {
				((TextView) findViewById(R.id.txtacaoptsubs)).setText("No subjects enrolled");
			} else {
				StringBuilder optSubs = new StringBuilder("1." + optionalSubs.get(0));
				for (int i = 1; i < optionalSubs.length(); i++) {
					optSubs.append("\n" + (i + 1) + "." + optionalSubs.get(i));
				}
				((TextView) findViewById(R.id.txtacaoptsubs)).setText(optSubs.toString());
			}
		} catch (JSONException e) {
			// On a JSON error the views already set keep their new text and the rest keep whatever
			// they showed before.
			e.printStackTrace();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Both the up button and back use this exit animation, because the up button calls finish.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
}
