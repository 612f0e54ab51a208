package com.pelnevan.ioliteschoolerp_studentend.initialization;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigURLFragment extends DialogFragment
{
	EditText etConfigURL;
	Spinner spLoginType;
	/**
	 * Holds the spinner position as a string, for example "2" for the third entry of login_type;
	 * it stays null until the spinner reports a selection.
	 */
	String loginType;
	ProgressDialog progressDialog;
	/**
	 * Set in onAttach; every test outcome is routed through it.
	 */
	ConfigDialogListener mListener;

	/**
	 * If the host doesn't implement ConfigDialogListener, this fails with a ClassCastException
	 * whose message is the host's toString.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (ConfigDialogListener) getActivity();
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString());
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			mListener = (ConfigDialogListener) getActivity();
		} catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString());
		}
	}

	public void displayError()
	{
		etConfigURL.setError("Please enter valid URL");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_configurl, null);

		etConfigURL = (EditText) view.findViewById(R.id.etConfigURL);
		spLoginType = (Spinner) view.findViewById(R.id.loginType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, getResources().getStringArray(
				R.array.login_type));
		spLoginType.setAdapter(adapter);
		spLoginType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id)
					{
						// The position is kept rather than the label, so changing the order of the
						// login_type array changes the value sent.
						loginType = String.valueOf(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

		Bundle bundle = getArguments();

		// getArguments is used without a null check, so every caller must set arguments; both
		// ConfigActivity paths do.
		boolean highlight = bundle.getBoolean("highlight", false);

		// Set when the dialog is reopened after a failed test, so the error shows as soon as it
		// opens.
		if (highlight) {
			displayError();
		}

		etConfigURL
				.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event)
					{
						boolean handled = false;

						// Only the send action is handled and consumed; returning false for other
						// actions leaves them to default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND)
						{
							checkConfig(
									"http://" + etConfigURL.getText().toString(), true);
							handled = true;
						}
						return handled;
					}
				});

		builder.setView(view)
				.setTitle("Configuration Settings")
				.setCancelable(false)
				.setPositiveButton("Send",
						null);

		Dialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// getButton returns the button only once the dialog is shown, which is why the
				// listener is attached inside OnShowListener.
				Button button = ((AlertDialog) dialog)
						.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (!etConfigURL.getText().toString().equals("")) {
							checkConfig(
									"http://" + etConfigURL.getText().toString(), true);
						} else {
							// An empty field skips the network call; in ConfigActivity this
							// replaces the dialog with one showing the error.
							mListener.configURLInCorrect();
						}
					}
				});
			}
		});

		// Touches outside the dialog are ignored, so the address must be sent or the dialog
		// cancelled.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;

	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Cancelling leaves the configuration flow by finishing the host activity.
		getActivity().finish();
	}

	public void checkConfig(final String url, boolean err)
	{
		progressDialog = new ProgressDialog(getActivity());
		HashMap<String, String> params = new HashMap<String, String>();
		NetworkCall.networkCall(url + getString(R.string.url_testservice),
				params, getActivity(), progressDialog, "Checking URL...", new Callback() {
					@Override
					public void getJSONData(String data) {
						try {
							// An empty reply counts as a failed test, the same as in
							// ConfigActivity.
							if (data.equals("")) {
								mListener.configURLInCorrect();
							} else {
								JSONObject jobj = new JSONObject(data);
								String msg = (String) jobj.get("msg");
								if (msg.startsWith("Welcome")) {
									// Each getBoolean throws JSONException for a missing or
									// non-boolean flag, and the catch below then reports a
									// failure.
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
									// Only menudetails is saved, into the shared FILE_CONFIG file;
									// the other flags go only to the listener.
									SharedPreferences appdata = getActivity()
											.getSharedPreferences(
													getString(R.string.FILE_CONFIG),
													Context.MODE_PRIVATE);
									appdata.edit()
											.putBoolean("menudetails",
													jobj.getBoolean("menudetails")).commit();

									mListener.configURLCorrect(url, loginType, modules);
								} else
									mListener.configURLInCorrect();
							}
						} catch (JSONException e) {

							e.printStackTrace();
							mListener.configURLInCorrect();
						}
					}
				});
	}

	@Override
	public void onDestroy()
	{
		// Cancels the progress dialog before the fragment is torn down, in case a test is still
		// running.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
		super.onDestroy();
	}

	/**
	 * configURLCorrect is called after a test that passed; configURLInCorrect is called for empty
	 * input or any failed test.
	 */
	public interface ConfigDialogListener
	{
		public void configURLCorrect(String url, String loginType, HashMap<String, Boolean> modules);

		public void configURLInCorrect();
	}

}
