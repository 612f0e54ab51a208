/*
 * Saves and reads exam timetables in the examschedule table, keyed by a student id and an exam id
 * that each caller passes in. insertExamSchedule turns each JSON object of an array into one row,
 * deleteExams clears one exam's rows for one student, and getExamSchedule returns them sorted by
 * datetime. open must be called first.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevan.ioliteschoolerp_studentend.academics.ExamSchedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamScheduleDataSource {
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	
	public ExamScheduleDataSource(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Every listed key must be present in each object; a missing key raises a JSONException that
	 * ends the loop, and rows inserted before it stay because no transaction wraps them.
	 */
	public void insertExamSchedule(int sid,int examid,JSONArray examSchedule) {
		try {
			for (int i = 0; i < examSchedule.length(); i++) {
				JSONObject e = examSchedule.getJSONObject(i);
				ContentValues values = new ContentValues();	
				values.put("sid", sid);
				values.put("examid", examid);
				values.put("subject", e.getString("subject"));
				values.put("datetime",e.getString("datetime"));
				values.put("minmarks",e.getString("minmarks"));
				values.put("maxmarks",e.getString("maxmarks"));
				values.put("duration", e.getString("duration")); 
				values.put("examtype",e.getString("examtype"));
				values.put("gradingtype",e.getString("gradingtype"));
 				database.insert("examschedule", null, values);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void deleteExams(String sid,int examid) {
		database.execSQL("DELETE FROM examschedule WHERE examid="+examid+" AND sid = "+sid);
	}

	/**
	 * Orders by the datetime text; with no matching rows it returns an empty list, not null.
	 */
	public List<ExamSchedule> getExamSchedule(String sid,int examid) {
		List<ExamSchedule> examSchedules = new ArrayList<ExamSchedule>();
		String query = "SELECT * FROM examschedule WHERE examid = "+examid+" AND sid = "+sid+" ORDER BY datetime";
		Cursor cursor = database.rawQuery(query,null);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ExamSchedule examSchedule = cursorToExamSchedule(cursor);
				examSchedules.add(examSchedule);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return examSchedules;
	}
 
	/**
	 * Passes columns 1 to 8 in table order, so the constructor's parameter order must follow the
	 * table's column order.
	 */
	private ExamSchedule cursorToExamSchedule(Cursor cursor) {
		ExamSchedule n = new ExamSchedule(cursor.getInt(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8));
		return n;
	}
}
