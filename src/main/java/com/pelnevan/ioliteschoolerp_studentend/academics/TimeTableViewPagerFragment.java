/*
 * Renders one day of a timetable as a page of table rows. createDayFragment stores the day, a
 * working flag and the numeric student and timetable ids as arguments. On a working day
 * onCreateView reads that day's entries from the local database and adds one row per entry;
 * otherwise it shows holiday text on a tinted background.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.database.TimeTableDataSource;

import java.util.List;

public class TimeTableViewPagerFragment extends Fragment {
    TableLayout tableLayout;
    TextView tvHolidayText;
    TimeTableDataSource dataSource;
    public TimeTableViewPagerFragment() {
        // Required empty public constructor
    }


    View view;
    /**
     * Ids arrive as strings and are parsed here, so a non-numeric id throws before any fragment is
     * returned.
     */
    public static TimeTableViewPagerFragment createDayFragment(int day, boolean working, String studentId, String timetableId) {


        TimeTableViewPagerFragment myFragment = new TimeTableViewPagerFragment();

        Bundle args = new Bundle();
        args.putInt("dayID", day);
        args.putBoolean("working", working);
        args.putInt("studentID",Integer.parseInt(studentId));
        args.putInt("timetableID",Integer.parseInt(timetableId));

        myFragment.setArguments(args);

        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.timetable_tablelayout,null);
        tableLayout = (TableLayout)view.findViewById(R.id.table);
        tvHolidayText = (TextView)view.findViewById(R.id.holiday_text);
        Bundle b = getArguments();
        // Arguments are read on every view creation, so a recreated fragment rebuilds the same
        // day.
        if(b.getBoolean("working")==true){
            loadview(b.getInt("dayID"),b.getInt("studentID"),b.getInt("timetableID"));
            tableLayout.setVisibility(View.VISIBLE);
            tvHolidayText.setVisibility(View.GONE);
        }
        else{
            tableLayout.setVisibility(View.GONE);
            view.setBackgroundColor(Color.parseColor("#bbdefb"));
            tvHolidayText.setVisibility(View.VISIBLE);
        }
        return view;
    }
    List<TimeTable> list;
    /**
     * Reads the day's entries for this student and timetable, closing the data source in every
     * case, and appends one styled row per entry.
     */
    void loadview(int day,int studentid,int timetableid){
        try{
            dataSource = new TimeTableDataSource(getActivity());
            dataSource.open();
            list = dataSource.getTimeTable(day,studentid,timetableid);
        }
        catch (Exception e){
            e.printStackTrace();
            // No rows to show: the page stays an empty table.
            return;
        }
        finally {
            dataSource.close();
        }
        tvHolidayText.setVisibility(View.GONE);
        tableLayout.setVisibility(View.VISIBLE);
        for(int i=0;i<list.size();i++){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableRow tableRow = (TableRow) inflater.inflate(R.layout.timetable_row,null);
            // Even rows get the light blue tint and odd rows white, so row 0 is blue, row 1 white,
            // row 2 blue.
            switch (i%2){
                case 0 :
                    tableRow.setBackgroundColor(Color.parseColor("#bbdefb"));
                    break;
                case 1 :
                    tableRow.setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
            }
            ((TextView)tableRow.findViewById(R.id.time)).setText(list.get(i).getHours());
            // Flags are checked in order: an entry with both recess and assembly set shows
            // "Recess", and subject plus teacher appear only when no flag is 1.
            if(list.get(i).getRecess() == 1 ){
                ((TextView)tableRow.findViewById(R.id.subject)).setText("Recess");
            }
            else if(list.get(i).getAssembly() == 1){
                ((TextView)tableRow.findViewById(R.id.subject)).setText("Assembly");
            }
            else if(list.get(i).getAttendance() == 1){
                ((TextView)tableRow.findViewById(R.id.subject)).setText("Attendance");
            }
            else{
                ((TextView)tableRow.findViewById(R.id.subject)).setText(list.get(i).getSubject()+"\n"+list.get(i).getTeacher());
            }
            TableRow.LayoutParams p = new TableRow.LayoutParams();
            // Adds 5 pixels above and below each row.
            p.setMargins(0,5,0,5);
            tableRow.setLayoutParams(p);
            tableLayout.addView(tableRow);
        }
    }
}
