/*
 * Lists the student's own achievements and other students' achievements, kept in a local database
 * that is synced incrementally from the server. loadDetails sends the last sync time, inserts,
 * updates or deletes rows by achievement ID from the reply, stores a new sync time, then reloads
 * both lists and builds the list view. The list has a header row before each section, and the
 * adapter and click handler share that position mapping. A row click opens
 * AchievementDialogFragment; an "id" intent extra opens that achievement once after the first
 * load. After a load, onStart rereads the lists from the database instead of calling the server.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.AchievementDataSource;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementActivity extends AppCompatActivity {

	ListView lv;
	/**
	 * Filled from the local database after every sync and on a later onStart; the adapter and
	 * click listener read the current sizes from these two lists.
	 */
	List<Achievement> myAchievements;
	List<Achievement> otherAchievements;

	ProgressDialog progressDialog;

	String studentID;
	/**
	 * Achievement to open automatically, or -1 for none; reset to -1 after the first attempt so
	 * refreshes do not reopen it.
	 */
	int id;

	/**
	 * Set true once a sync callback has run, even if parsing failed, so onStart then reads from
	 * the database instead of the network.
	 */
	boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		getSupportActionBar().setTitle("Student Achievements");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		studentID = getSharedPreferences(getString(R.string.FILE_USERS), MODE_PRIVATE).getString("currentStudentID", "");
		id = getIntent().getIntExtra("id", -1);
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
				refreshDetails();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		findViewById(R.id.txtnoitems).setVisibility(View.GONE);
		if(!loaded)
			loadDetails();
		else {
			// Reloads both lists off the main thread and only reassigns the fields; the adapter
			// already on the list keeps reading them by size and index.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					AchievementDataSource datasource = new AchievementDataSource(AchievementActivity.this, studentID);

					datasource.open();

					myAchievements = datasource.getMyAchievements();
					otherAchievements = datasource.getOtherAchievements();

					datasource.close();

					return null;
				}
			}.execute();
		}
	}

	public void refreshDetails() {
		loadDetails();
	}

	/**
	 * An empty lastachievementsyncdate sends no lastDate parameter; otherwise only changes since
	 * that time are requested. Refresh calls this same method, so it is incremental as well.
	 */
	public void loadDetails() throws SQLException {
		final AchievementDataSource datasource =  new AchievementDataSource( this, studentID);

		final SharedPreferences sp=getSharedPreferences(getString(R.string.FILE_CONFIG)+ studentID, MODE_PRIVATE);
		String lastSyncDate=sp.getString("lastachievementsyncdate","");
		String configUrl = sp.getString("config-url", null);
		final Date now=new Date();

		HashMap<String,String> params=new HashMap<>();

		if(!lastSyncDate.equals(""))
			params.put("lastDate",lastSyncDate);
		progressDialog = new ProgressDialog(this);

		NetworkCall.networkCall(
				configUrl + getResources().getString(R.string.achievementurl),
				params,
				this,
				progressDialog,
				new Callback() {
					@Override
					public void getJSONData(String json) {
						try {
							JSONObject details = new JSONObject(json);
							JSONArray myachievements = ((JSONObject)details.get("ach-details")).getJSONArray("my-ach");
							JSONArray otherachievements = details.getJSONObject("ach-details").getJSONArray("other-ach");

							datasource.open();
							// The existing IDs are read once before the loops, and every insert,
							// update or delete decision checks that snapshot.
							Set<Integer> achievementIds=datasource.getAchievementIDs();
							for(int i=0;i<myachievements.length();i++)
							{
								JSONObject achievObj=myachievements.getJSONObject(i);

								int id=Integer.parseInt(achievObj.getString("id"));

								// Own achievements are stored with an empty student name; other
								// achievements carry the "student" field.
								Achievement achievement=new Achievement(
										id,
										achievObj.getString("date"),
										achievObj.getString("title"),
										achievObj.getString("description"),
										""
								);

								// An ID already stored is updated instead of inserted, so records
								// sent again by an overlapping sync window do not make duplicate
								// rows.
								if(achievementIds.contains(id))
									datasource.updateAchievement(achievement);
								else
									datasource.insertAchievement(achievement);
							}

							for(int i=0;i<otherachievements.length();i++)
							{
								JSONObject achievObj=otherachievements.getJSONObject(i);

								int id=Integer.parseInt(achievObj.getString("id"));

								Achievement achievement=new Achievement(
										id,
										achievObj.getString("date"),
										achievObj.getString("title"),
										achievObj.getString("description"),
										achievObj.getString("student")
								);

								if(achievementIds.contains(id))
									datasource.updateAchievement(achievement);
								else
									datasource.insertAchievement(achievement);
							}

							// Deletions are applied only for IDs present in the local snapshot;
							// unknown IDs are ignored.
							JSONArray deletedachievements=(JSONArray)details.get("deletedachievement");
							for(int i=0;i<deletedachievements.length();i++)
							{
								JSONObject achObj=deletedachievements.getJSONObject(i);
								int id=Integer.parseInt(achObj.getString("id"));

								if(achievementIds.contains(id))
									datasource.deleteAchievement(id);
							}

							//set the last sync time here.
							//take the time of the request, subtract 5 minutes from it
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// 60*5000 ms is 300000 ms, five minutes before the request was made. A
							// request at 10:30:00 stores 10:25:00, so the next sync's window
							// overlaps this one and the ID check absorbs the repeats.
							Date minusFiveMin=new Date(now.getTime()-(60*5000));
							sp.edit().putString("lastachievementsyncdate",""+sdf.format(minusFiveMin)).commit();
							Log.d("lastachievementsyncdate", "" + sdf.format(minusFiveMin));

							myAchievements = datasource.getMyAchievements();
							otherAchievements = datasource.getOtherAchievements();

							datasource.close();

							// With both lists empty the list view is hidden and the "no items"
							// text is shown instead.
							if(myAchievements.size() == 0 && otherAchievements.size() == 0) {
								findViewById(R.id.txtnoitems).setVisibility(View.VISIBLE);
								findViewById(R.id.list).setVisibility(View.GONE);
							}
							else {
								findViewById(R.id.txtnoitems).setVisibility(View.GONE);
								findViewById(R.id.list).setVisibility(View.VISIBLE);

								lv = (ListView) findViewById(R.id.list);
								lv.setAdapter(new AchievementAdapter(AchievementActivity.this));
								lv.setOnItemClickListener(
										new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												// Position 0 and position size+1 of the own list are
												// section headers and open nothing.
												if(position == 0 || position == myAchievements.size()+1)
													return;

												Achievement achievement;
												if(position <= myAchievements.size()) {
													achievement = myAchievements.get(position-1);
												}
												else
													achievement = otherAchievements.get(position - 2 - myAchievements.size());

												if( achievement != null)
												{
													AchievementDialogFragment achievementDialogFragment = new AchievementDialogFragment();
													Bundle args = new Bundle();
													args.putString("title", achievement.getTitle());
													args.putString("description", achievement.getDescription());
													args.putString("date", achievement.getDate());
													args.putString("student", achievement.getStudentName());
													achievementDialogFragment.setArguments(args);
													achievementDialogFragment.show(getFragmentManager(), "Achievemnt Dialog Fragment");
												}
											}
										}
								);

								// Here id is the activity field; the loop-local id variables above
								// are out of scope.
								if (id != -1) {
									int scrollLocID = -1;
									// The loop does not stop early, so if an ID repeats the last
									// match wins; other achievements are searched only when no own
									// achievement matched.
									for (int i = 0; i < myAchievements.size(); i++)
										if (id == myAchievements.get(i).getId())
											scrollLocID = i + 1;

									if (scrollLocID == -1) {
										for (int i = 0; i < otherAchievements.size(); i++)
											if (id == otherAchievements.get(i).getId())
												scrollLocID = myAchievements.size() + 2 + i;
									}

									// Opens the dialog as if the row were tapped, using the same
									// position mapping as the click listener.
									if(scrollLocID != -1)
										lv.performItemClick(
												lv.getChildAt(scrollLocID),
												scrollLocID,
												lv.getAdapter().getItemId(scrollLocID));

									id = -1;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						loaded = true;
					}
				}
		);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}


	/**
	 * Backed by an array of nulls that only sets the base size; getCount and getView compute every
	 * row from the two lists and the two header positions.
	 */
	class AchievementAdapter extends ArrayAdapter<String> {

		private final Context context;

		public AchievementAdapter(Context context) {
			super(context, R.layout.drawer_list_item, new String[myAchievements.size()+otherAchievements.size()+2]);

			this.context = context;
		}

		@Override
		public int getCount() {
			// Both lists plus two header rows: 2 own and 3 other achievements give 7 rows.
			return myAchievements.size()+otherAchievements.size()+2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every call inflates a new row; convertView is not reused.
			if(position == 0)
			{
				LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.row_achievement_header, parent, false);
				TextView header = (TextView) rowView.findViewById(R.id.tv_header_title);
				header.setText("My Achievements");
				return rowView;
			}
			else if(position == myAchievements.size()+1) {
				LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.row_achievement_header, parent, false);
				TextView header = (TextView) rowView.findViewById(R.id.tv_header_title);
				header.setText("Other's Achievements");
				return rowView;
			} else if(position <= myAchievements.size()) {
				View rowView = inflater.inflate(R.layout.row_achievement, parent, false);
				TextView title = (TextView) rowView.findViewById(R.id.tv_title);
				title.setText(myAchievements.get(position -1).getTitle());
				TextView studentName = (TextView) rowView.findViewById(R.id.tv_student_name);
				studentName.setText(myAchievements.get(position - 1).getStudentName());

				return rowView;
			}
			else {
				// Turns the list position into an index in the other list by skipping both headers
				// and the own rows, as in the click listener.
				position = position-myAchievements.size()-2;
				View rowView = inflater.inflate(R.layout.row_achievement, parent, false);

				TextView title = (TextView) rowView.findViewById(R.id.tv_title);
				title.setText(otherAchievements.get(position).getTitle());
				TextView studentName = (TextView) rowView.findViewById(R.id.tv_student_name);
				studentName.setText(otherAchievements.get(position).getStudentName());

				return rowView;
			}
		}

	}
}
