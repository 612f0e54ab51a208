/*
 * Entry screen for choosing the school server. When launched with "hasURL" it tests the passed URL
 * directly; otherwise it shows ConfigURLFragment so the user can type one. Both paths call the
 * test service. A reply starting with Welcome becomes a map of enabled modules, which
 * configURLCorrect forwards to LoginActivity along with the login type and any notification type
 * and id. Empty, non-welcome or unparsable replies go to configURLInCorrect, which reopens the
 * dialog with an error or shows an offline alert and the retry button. As ConfigDialogListener it
 * also receives both outcomes from the fragment.
 */
package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends AppCompatActivity implements
		ConfigURLFragment.ConfigDialogListener
{
	/**
	 * Hidden whenever the dialog is about to be shown, and made visible only after the offline
	 * alert.
	 */
	Button retrybut;
	ProgressDialog progressDialog;
	String loginType = "";
	String url = "";
	/**
	 * -1 means the extra was absent; both values are forwarded only when both are set.
	 */
	int notType = -1, id = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
	}

	@Override
	protected void onStart() {
		// configURLCorrect does not finish this activity, so onStart runs again when the user
		// returns from LoginActivity and the test or dialog repeats.
		super.onStart();

		retrybut = (Button) findViewById(R.id.retrybutton);

		if (getIntent().hasExtra("hasURL")) {
			// URL was passed in, so test it directly.
			loginType = getIntent().getStringExtra("loginType");
			url = getIntent().getStringExtra("config-url");
			notType = getIntent().getIntExtra("nottype", -1);
			id = getIntent().getIntExtra("id", -1);

			progressDialog = new ProgressDialog(this);
			NetworkCall.networkCall(url + getString(R.string.url_testservice),
					null, this, progressDialog, new Callback() {
						@Override
						public void getJSONData(String data) {
							try {
								// An empty reply is treated as a failed test.
								if (data.equals(""))
									configURLInCorrect();
								else
								{
									JSONObject jobj = new JSONObject(data);
									String msg = (String) jobj.get("msg");
									if (msg.startsWith("Welcome"))
									{
										// Each getBoolean throws JSONException if its key is
										// missing or not a boolean, so a single absent flag sends
										// the whole result to configURLInCorrect.
										HashMap<String, Boolean> modules =
												new HashMap<String, Boolean>();
										modules.put("personaldetails",
												jobj.getBoolean("personaldetails"));
										modules.put("familydetails",
												jobj.getBoolean("familydetails"));
										modules.put("academicdetails",
												jobj.getBoolean("academicdetails"));
										modules.put("achievements",
												jobj.getBoolean("achievements"));
										modules.put("otherdetails",
												jobj.getBoolean("otherdetails"));
										modules.put("timetable",
												jobj.getBoolean("timetable"));
										modules.put("attendance",
												jobj.getBoolean("attendance"));
										modules.put("diary",
												jobj.getBoolean("diary"));
										modules.put("examresult",
												jobj.getBoolean("examresult"));
										modules.put("examschedule",
												jobj.getBoolean("examschedule"));
										modules.put("examseatingarrangement",
												jobj.getBoolean("examseatingarrangement"));
										modules.put("studentperformance",
												jobj.getBoolean("studentperformance"));
										modules.put("studentmeeting",
												jobj.getBoolean("studentmeeting"));
										modules.put("annualperformance",
												jobj.getBoolean("annualperformance"));
										modules.put("monthlyattendance",
												jobj.getBoolean("monthlyattendance"));
										modules.put("noticeboard",
												jobj.getBoolean("noticeboard"));
										modules.put("notification",
												jobj.getBoolean("notification"));
										modules.put("acacalendar",
												jobj.getBoolean("acacalendar"));
										modules.put("observation",
												jobj.getBoolean("observation"));
										modules.put("hw",
												jobj.getBoolean("hw"));
										modules.put("logsheet",
												jobj.getBoolean("logsheet"));
										modules.put("busroutes",
												jobj.getBoolean("busroutes"));
										modules.put("events",
												jobj.getBoolean("events"));
										modules.put("queries",
												jobj.getBoolean("queries"));
										modules.put("feesdetails",
												jobj.getBoolean("feesdetails"));
										modules.put("dailyreport",
												jobj.getBoolean("dailyreport"));
										modules.put("medicalreport",
												jobj.getBoolean("medicalreport"));
										modules.put("menudetails",
												jobj.getBoolean("menudetails"));
										// Only menudetails is saved, and into the shared
										// FILE_CONFIG file rather than a per-student one; the
										// other flags travel only in the intent.
										SharedPreferences appdata = getSharedPreferences(
												getString(R.string.FILE_CONFIG),
												MODE_PRIVATE);
										appdata.edit()
												.putBoolean("menudetails",
														jobj.getBoolean("menudetails")).commit();

										configURLCorrect(url, loginType, modules);
									}
									else
										configURLInCorrect();
								}
							} catch (JSONException e) {

								e.printStackTrace();
								configURLInCorrect();
							}
						}
					});

		} else {
			checkURL();
		}
	}

	public void checkURL()
	{
		retrybut.setVisibility(View.GONE);

		// When checkConnection reports no connection, an alert is shown instead of the dialog.
		if (ConnectionDetector.checkConnection(this))
		{
			Bundle args = new Bundle();
			args.putBoolean("highlight", false);
			ConfigURLFragment configURLFragment = new ConfigURLFragment();
			configURLFragment.setArguments(args);
			// Removes any dialog already shown under the same tag before showing a new one, so
			// only one stays on screen.
			dismissShownConfigDialog();
			configURLFragment.show(getFragmentManager(), "Config URL");
		} else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You are not connected to Internet")
					.setPositiveButton("OK", null);
			builder.create().show();
			retrybut.setVisibility(View.VISIBLE);
		}
	}

	public void configURLCorrect(String url, String loginType, HashMap<String, Boolean> modules)
	{
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("config-url", url);
		i.putExtra("loginType", loginType);
		i.putExtra("modules", modules);
		// Both must be set, because either one alone is ignored.
		if (notType != -1 && id != -1)
		{
			i.putExtra("nottype", notType);
			i.putExtra("id", id);
		}
		startActivity(i);

		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
	}

	public void configURLInCorrect()
	{
		try
		{
			// isDestroyed exists only from API 18, the JELLY_BEAN_MR2 level. A reply that arrives
			// after the activity is destroyed is dropped here rather than trying to show a dialog.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2 && isDestroyed())
				return;
			Bundle args = new Bundle();
			// With highlight set to true, the fragment shows the URL error as soon as it opens.
			args.putBoolean("highlight", true);
			if (ConnectionDetector.checkConnection(this)) {
				ConfigURLFragment configURLFragment = new ConfigURLFragment();
				configURLFragment.setArguments(args);
				dismissShownConfigDialog();
				configURLFragment.show(getFragmentManager(), "Config URL");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("You are not connected to Internet")
						.setPositiveButton("OK", null);
				builder.create().show();
				retrybut.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			// Any exception raised while showing the dialogs is logged and the method returns.
			e.printStackTrace();
		}
	}

	public void retryURL(View v)
	{
		// Handler for the retry button; it repeats the connection check and the dialog.
		checkURL();
	}

	/** A new server-address dialog replaces the one already shown, so they don't pile up. */
	private void dismissShownConfigDialog()
	{
		// Finds the dialog by the same "Config URL" tag that is passed to show.
		ConfigURLFragment shown = (ConfigURLFragment) getFragmentManager().findFragmentByTag("Config URL");
		if (shown != null)
			shown.dismiss();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels a progress dialog still showing from a test that was in flight when the activity
		// was destroyed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
	}
}
