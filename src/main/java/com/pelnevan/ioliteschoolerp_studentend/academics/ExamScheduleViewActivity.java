/*
 * Shows one exam's timetable for the current student as an expandable list. Each subject is a
 * group with six fixed detail rows. Rows come from the local exam schedule store first, and the
 * server is queried only when the store has none for this student and exam. The server's JSON
 * array is inserted into the store and read back before display. Refresh deletes the stored rows
 * on a background thread and then reruns loadDetails, which finds nothing and goes to the network.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.ExamScheduleDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExamScheduleViewActivity extends AppCompatActivity {
	/**
	 * Read from the users preferences with an empty-string default. It keys the store queries, the
	 * config preferences file name, and the parsed integer passed on insert.
	 */
	String studentID;
	private String examname;
	private int examId;
	/**
	 * Set by loadScheduleInView, even for an empty list, so onStart does not reload after a result
	 * has been shown. After a failed network load it stays false, so the next onStart tries again.
	 */
	boolean loaded = false;
	TextView tvNoSheduleFound;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examschedule);
		tvNoSheduleFound =	(TextView) findViewById(R.id.noschedulefound);

		Intent intent = getIntent();
		examname = intent.getStringExtra("examname");
		// Stays -1 when the launching intent carries no "examid" extra.
		examId = intent.getIntExtra("examid", -1);
		getSupportActionBar().setTitle(examname);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences pref = getSharedPreferences(
				getString(R.string.FILE_USERS), MODE_PRIVATE);
		studentID = pref.getString("currentStudentID", "");

		// Kept hidden until loadScheduleInView knows whether any rows exist.
		tvNoSheduleFound.setVisibility(View.GONE);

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
			case R.id.action_refresh:
				refreshDetails();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible again, so without this guard every
		// return would re-query the store.
		if(!loaded) {
			loadDetails();
		}
	}

	public void refreshDetails() {
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(ExamScheduleViewActivity.this);
				pDialog.setMessage("Checking for new details...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				ExamScheduleDataSource examsource = new ExamScheduleDataSource(ExamScheduleViewActivity.this);
				examsource.open();
				// Removing the stored rows is what forces the later loadDetails call to fetch
				// fresh data from the server.
				examsource.deleteExams(studentID, examId);
				examsource.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				pDialog.dismiss();
				// Runs on the UI thread after the delete has finished, so the store read inside
				// loadDetails sees the emptied table.
				loadDetails();
			}
		}.execute();
	}

	public void loadDetails() {

		final ExamScheduleDataSource datasource = new ExamScheduleDataSource(
				this);
		datasource.open();
		List<ExamSchedule> list = datasource.getExamSchedule(studentID, examId);
		datasource.close();
		// A null or empty result both trigger the server request.
		if (list == null || list.size() == 0) {
			// The config file name is FILE_CONFIG with the student ID appended, so each student
			// has their own base URL. The URL is null if it was never saved.
			SharedPreferences pref = getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, MODE_PRIVATE);
			String configURL = pref.getString("config-url", null);
			HashMap<String, String> param = new HashMap<>();
			param.put("examId", String.valueOf(examId));
			// Kept in a field so onDestroy can cancel it if the request is still running.
			progressDialog = new ProgressDialog(this);
			NetworkCall.networkCall(configURL
							+ getResources()
							.getString(R.string.examscheduleurl),
					param, this, progressDialog, new Callback() {
						@Override
						public void getJSONData(String JSON) {
							try {
								JSONObject jobj = new JSONObject(JSON);
								datasource.open();
								// The rows are inserted and then re-read so the view shows exactly
								// what the store holds. Integer.parseInt throws on an empty
								// studentID, which lands in the catch below.
								datasource.insertExamSchedule(
										Integer.parseInt(studentID),
										examId,
										jobj.getJSONArray("examschedule"));
								List<ExamSchedule> storedList = datasource
										.getExamSchedule(studentID, examId);
								datasource.close();
								loadScheduleInView(storedList);
							} catch (Exception e) {
								e.printStackTrace();
								datasource.close();
							}
						}
					});
		} else
			loadScheduleInView(list);

	}

	ProgressDialog progressDialog;

	public void loadScheduleInView(List<ExamSchedule> list) {

		// An empty list here means the server answered with an empty array.
		if(list.size()==0)
		{
			tvNoSheduleFound.setVisibility(View.VISIBLE);
		}
		else{
			ExpandableListView examSheduleListView= (ExpandableListView) findViewById(R.id.examScheduleList);
			ExamScheduleListAdapter examAdapter = new ExamScheduleListAdapter(this, list);
			examSheduleListView.setAdapter(examAdapter);

			tvNoSheduleFound.setVisibility(View.GONE);
		}
		loaded = true;
	}

	/**
	 * Each group is one ExamSchedule entry. Its children are six text rows built on demand from
	 * that entry's fields.
	 */
	class ExamScheduleListAdapter extends BaseExpandableListAdapter {
		private Activity context;
		private List<ExamSchedule> examschedulelist;

		public ExamScheduleListAdapter(Activity context,
		                               List<ExamSchedule> examschedulelist) {
			this.context = context;
			this.examschedulelist = examschedulelist;
		}

		@Override
		public Object getChild(int groupposition, int childposition) {
			ExamSchedule examitem = examschedulelist.get(groupposition);
			String childitem;
			// getChildrenCount returns 6, so positions 0 to 5 each map to one field. The default
			// label only covers any other position.
			switch (childposition) {
				case 0:
					childitem = "Date & Time: " + examitem.getDatetime();
					break;
				case 1:
					childitem = "Min Marks: " + examitem.getMinMarks();
					break;
				case 2:
					childitem = "Max Marks: " + examitem.getMaxMarks();
					break;
				case 3:
					childitem = "Duration(Minutes): " + examitem.getDuration();
					break;
				case 4:
					childitem = "Exam Type: " + examitem.getExamType();
					break;
				case 5:
					childitem = "Grading Type:" + examitem.getGradingType();
					break;
				default:
					childitem = "Exam";
			}

			return childitem;
		}

		@Override
		public long getChildId(int groupposition, int childposition) {
			return childposition;
		}

		@Override
		public View getChildView(int groupposition, int childposition,
		                         boolean isLastChild, View convertView, ViewGroup parent) {
			String childitem = (String) getChild(groupposition, childposition);

			LayoutInflater inflater = context.getLayoutInflater();

			// A recycled row is reused as-is, and only a null convertView is inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.child_item, null);
				Log.d("POSITION ", childposition + "");
				if (groupposition % 2 == 0) {

				} else {

				}
			}
			TextView expandabledetails = (TextView) convertView
					.findViewById(R.id.receiptdetails);
			expandabledetails.setText(childitem);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupposition) {
			// Must stay equal to the number of switch cases in getChild, or extra rows show the
			// default label.
			return 6;
		}

		@Override
		public Object getGroup(int groupposition) {
			return examschedulelist.get(groupposition).getSubject();
		}

		@Override
		public int getGroupCount() {
			return examschedulelist.size();
		}

		@Override
		public long getGroupId(int groupposition) {
			return groupposition;
		}

		@Override
		public View getGroupView(int groupposition, boolean isExpanded, View convertView,
		                         ViewGroup parent) {
			String subjectName = (String) getGroup(groupposition);
			String date = examschedulelist.get(groupposition).getDatetime();
			// The stored value is parsed as day-month-year with a 12-hour time and AM/PM marker,
			// then reformatted with the time dropped. If parsing fails, the raw stored string is
			// shown unchanged.
			SimpleDateFormat dateParser = new SimpleDateFormat(
					"dd-MM-yyyy hh:mm:ss a");
			try {
				Date d = dateParser.parse(date);
				date = new SimpleDateFormat("dd-MM-yyyy").format(d);
			} catch (Exception e) {
			}
			if (convertView == null) {
				LayoutInflater inf = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inf.inflate(R.layout.exam_item, null);
			}
			TextView subject = (TextView) convertView.findViewById(R.id.examsubject);
			subject.setTypeface(null, Typeface.BOLD);
			subject.setText(subjectName);
			TextView examDate = (TextView) convertView.findViewById(R.id.examdate);
			examDate.setTypeface(null, Typeface.BOLD);
			examDate.setText(date);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are the group and child positions, which hold steady only while the adapter's
			// list is unchanged.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupposition, int childposition) {
			return false;
		}

	}

	@Override
	public void finish() {
		super.finish();
		// The custom transition replaces the default exit animation, both for the home button and
		// for any other finish call.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling a dialog still showing after the network call prevents it from outliving the
		// destroyed activity window.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.cancel();
	}
}
