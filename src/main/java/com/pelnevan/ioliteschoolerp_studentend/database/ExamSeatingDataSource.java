/*
 * Saves and reads one student's exam room assignments in the examseating table, each row holding
 * the subject, date and time, and room name for one exam. The student id is fixed at construction
 * and the exam id is given per call. open must run before the other methods.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevan.ioliteschoolerp_studentend.academics.ExamSeating;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamSeatingDataSource {
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	String studentID;
	public ExamSeatingDataSource(String studentID,Context context) {
		this.studentID=studentID;
		dbHelper = new DBHelper(context);
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Each JSON object needs subject, datetime and roomname; a JSONException stops the loop but
	 * keeps the rows already inserted. Unlike the other data sources, sid is stored as the given
	 * string rather than parsed to an int.
	 */
	public void insertExamSeating(int examid,JSONArray examSchedule) {
		try {
			for (int i = 0; i < examSchedule.length(); i++) {
				JSONObject e = examSchedule.getJSONObject(i);
				ContentValues values = new ContentValues();	
				values.put("sid", studentID);
				values.put("examid", examid);
				values.put("subject", e.getString("subject"));
				values.put("datetime",e.getString("datetime"));
				values.put("roomname",e.getString("roomname")); 
 				database.insert("examseating", null, values);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void deleteExamSeating(int examid) {
		database.execSQL("DELETE FROM examseating WHERE examid="+examid+" AND sid = "+studentID);
	}

	/**
	 * Returns null, not an empty list, when the exam has no rows, so callers must check for null.
	 */
	public List<ExamSeating> getExamSeating(int examid) {
		List<ExamSeating> examSeatings = null;
		String query = "SELECT * FROM examseating WHERE examid = "+examid+" AND sid = "+studentID+" ORDER BY datetime";
		Cursor cursor = database.rawQuery(query,null);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			examSeatings = new ArrayList<ExamSeating>();
			while (!cursor.isAfterLast()) {
				ExamSeating examSeating = cursorToExamSeating(cursor);
				examSeatings.add(examSeating);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return examSeatings;
	}
 
	/**
	 * Reads columns 1 to 4 by position; column 0 is not passed on.
	 */
	private ExamSeating cursorToExamSeating(Cursor cursor) {
		ExamSeating n = new ExamSeating(cursor.getInt(1),cursor.getString(2),cursor.getString(3),cursor.getString(4));
		return n;
	}
}
