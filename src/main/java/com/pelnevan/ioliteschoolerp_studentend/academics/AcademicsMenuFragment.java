/*
 * Builds a two-column grid of academic module tiles and starts the activity that matches a tapped
 * tile. A tile is shown only when the current student's config file sets its flag to true, and a
 * missing flag counts as enabled. The current student id is read from the users preferences file
 * and appended to the config file name, so each student has separate module flags. When the
 * fragment's arguments carry notification type 2 or 5, it first starts the diary or meeting
 * activity with that type and id, then still builds and returns the grid. The options menu is
 * cleared and replaced with the main menu.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.MenuAdapter;
import com.pelnevan.ioliteschoolerp_studentend.utility.MenuButtonListener;
import com.pelnevan.ioliteschoolerp_studentend.utility.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class AcademicsMenuFragment extends Fragment {

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_student_menu, null);
		
		RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		// The second argument is the span count, so tiles fill two per row.
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
   
		// The items to populate the RecyclerView with
		final List<MenuItem> items = new ArrayList<MenuItem>();
		
		Bundle args = getArguments();
		// -1 means "no notification": it matches neither 2 nor 5, so the grid is shown without
		// starting another activity.
		int notType = -1;
		int id = -1;
		if(args!=null){
			notType = args.getInt("nottype",-1);
			id = args.getInt("id",-1);
			// The notification opens its screen once; a view rebuilt later shows the grid only.
			args.remove("nottype");
		}
		
		// Notifications of type 2 open the diary, type 5 the meetings
		if(notType == 2){
			// The activity starts while this fragment is still building its view, so going back
			// from the diary lands on the finished grid.
			Intent opdiaryActivity = new Intent(getActivity(),DiaryActivity.class);
			opdiaryActivity.putExtra("nottype", notType);
			opdiaryActivity.putExtra("id", id);
			getActivity().startActivity(opdiaryActivity);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		} else if(notType == 5){
			Intent opmeetingActivity = new Intent(getActivity(),MeetingActivity.class);
			opmeetingActivity.putExtra("nottype", notType);
			opmeetingActivity.putExtra("id", id);
			getActivity().startActivity(opmeetingActivity);
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
		
		SharedPreferences spLogin = getActivity().getSharedPreferences(getActivity().getString(R.string.FILE_USERS),Context.MODE_PRIVATE);
		// With no stored student the id is "", and the config file name below is just the
		// FILE_CONFIG string.
		String studentId = spLogin.getString("currentStudentID", "");
		
		SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getString(R.string.FILE_CONFIG)+studentId, Context.MODE_PRIVATE);
		
		// Filling the items variable with the enabled modules and the respective drawable
		if(sp.getBoolean("timetable", true))
			items.add(new MenuItem("Time Table", R.drawable.timetable_icon));
		
		// Tiles are added in this fixed order, and a tile's grid position is its index in items;
		// the click listener depends on that index.
		if(sp.getBoolean("attendance", true))
			items.add(new MenuItem("Attendance", R.drawable.attendance_icon));
		
		if(sp.getBoolean("diary", true))
			items.add(new MenuItem("Student Diary", R.drawable.studentdiary_icon));
		
		if(sp.getBoolean("examresult", true))
			items.add(new MenuItem("Exam Result", R.drawable.examresult_icon));
		
		if(sp.getBoolean("examschedule", true))
			items.add(new MenuItem("Exam Schedule", R.drawable.examschedule_icon));
		
		if(sp.getBoolean("examseatingarrangement", true))
			items.add(new MenuItem("Exam Seating Arrangement", R.drawable.examseat_icon));
		
		if(sp.getBoolean("studentperformance", true))
			items.add(new MenuItem("Student Performance", R.drawable.performance_icon));
		
		if(sp.getBoolean("studentmeeting", true))
			items.add(new MenuItem("Student Meeting", R.drawable.meeting_icon));
		
		if(sp.getBoolean("annualperformance", true))
			items.add(new MenuItem("Annual Performance", R.drawable.ic_annual_performance));
		
		if(sp.getBoolean("monthlyattendance", true))
			items.add(new MenuItem("Monthly Attendance", R.drawable.ic_monthly_attendance));
		
		// Defining callback to be used in the view holder class
		 MenuButtonListener menuButtonListener = new MenuButtonListener() {
			
			@Override
			public void onMenuButtonClick(int position) {
				// The tapped position indexes the same items list, and its title picks the
				// activity. Each case label must match a title added above exactly; a title with
				// no case leaves intent null, and nothing starts.
				String section = items.get(position).getTitle();
				Intent intent = null;
				Log.d("Module", section);
				switch (section) {
				case "Time Table":
					intent = new Intent(getActivity(), TimeTableActivity.class);
					break;
				
				case "Attendance":
					intent = new Intent(getActivity(), AttendanceActivity.class);
					break;
				
				case "Student Diary":
					intent = new Intent(getActivity(), DiaryActivity.class);
					break;
				
				case "Exam Result":
					intent = new Intent(getActivity(), StudentResultListActivity.class);
					break;
				
				case "Exam Schedule":
					intent = new Intent(getActivity(), ExamListActivity.class);
					// Exam Schedule and Exam Seating Arrangement open the same activity and differ
					// only by this "type" extra.
					intent.putExtra("type", "schedule"); 
					break;
					
				case "Exam Seating Arrangement":
					intent = new Intent(getActivity(), ExamListActivity.class);
					intent.putExtra("type", "seating"); 
					break;
					
				case "Student Performance":
					intent = new Intent(getActivity(), StudentPerformanceListActivity.class);
					break;
					
				case "Monthly Attendance":
					intent = new Intent(getActivity(), MonthlyAttendanceActivity.class);
					break;
					
				case "Annual Performance":
					intent = new Intent(getActivity(), AnnualPerformanceActivity.class);
					break;
					
				case "Student Meeting":
					intent = new Intent(getActivity(), MeetingActivity.class);
					break;
				}
				if(intent!=null){
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}
		};
		
		// The adapter holds the same items list the listener reads, so positions from clicks line
		// up with titles.
		MenuAdapter adapter = new MenuAdapter(items,getActivity(),menuButtonListener);
	    
		mRecyclerView.setAdapter(adapter);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu below is never invoked for this fragment.
		setHasOptionsMenu(true);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items already added to the menu before the main menu is inflated, so they don't
		// appear twice.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

}
