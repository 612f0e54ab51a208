/*
 * Stores and reads one student's daily reports and their attachment strings in a local SQLite
 * database, with every query and write filtered by the student id given to the constructor. open
 * must run before any other method, since each one uses the database handle it sets, and close
 * releases the helper. Reports are first inserted with empty assignment data and remarks, which
 * updateDailyReportData fills in later. Rows are turned back into DailyReport objects by column
 * position in cursorToDailyReport. The current and past lists split the same rows by comparing
 * each submission date with today as text.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.dailyreport.DailyReport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DailyReportDataSource {
    private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String studentID;
	
	/**
	 * The id is kept as a string and concatenated into the SQL text, but the insert and update
	 * methods parse it with Integer.parseInt, so a non-numeric id makes those throw
	 * NumberFormatException.
	 */
	public DailyReportDataSource(Context context,String studentID) {
		dbHelper = new DBHelper(context);
		this.studentID = studentID;
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	} 
	
	/**
	 * Returns false when SQLiteDatabase.insert reports -1, for example on a constraint failure;
	 * assignmentdata and remarks start empty until updateDailyReportData sets them.
	 */
	public boolean insertDailyReport(DailyReport o) {	
		ContentValues values = new ContentValues();
		values.put("sid", Integer.parseInt(studentID));
		values.put("dailyreportID", o.getDailyReportID());
		values.put("chapter", o.getChapter());
		values.put("startdate", o.getStartDate());
		values.put("enddate", o.getSubmissionDate());
		values.put("assignmentdata", "");
		values.put("subject", o.getSubject());
		values.put("topic", o.getTopic());
		values.put("remarks", "");
		long id = database.insert("dailyreport", null, values);
		if(id!=-1) return true;
		else return false;
	}
	
	/**
	 * Adds one attachment row per call, so a report with several attachments gets several rows,
	 * and getDailyReportAttachments returns all of them.
	 */
	public boolean insertDailyReportAttachments(int dailyReportID,String attachments) {	
		ContentValues values = new ContentValues();
		values.put("sid", Integer.parseInt(studentID));
		values.put("dailyreportID", dailyReportID);
		values.put("attachments", attachments);
		long id = database.insert("dailyreport_attachment", null, values);
		if(id!=-1) return true;
		else return false;
	}
	
	public void deleteDailyReportAttachments(int dailyReportID) {	
		database.execSQL("DELETE FROM dailyreport_attachment WHERE dailyreportID = "+dailyReportID+" AND sid = "+studentID);
	
	}
	
	public List<String> getDailyReportAttachments(int dailyReportID) {		
		List<String> list = new ArrayList<String>();
		Cursor cursor = database.rawQuery(
				"SELECT attachments FROM dailyreport_attachment WHERE sid = "+studentID+" and dailyreportID="+dailyReportID, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String attachment = cursor.getString(0);
			list.add(attachment);
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Matches the row on both report id and student id and returns the number of rows changed, 0
	 * when none match. Unlike insert, it also writes an empty topic alongside the empty
	 * assignmentdata and remarks, so all three stay blank until updateDailyReportData sets them
	 * again.
	 */
	public int updateDailyReport(DailyReport o) {
		ContentValues values = new ContentValues();
        values.put("sid", Integer.parseInt(studentID));
		values.put("dailyreportID", o.getDailyReportID());
		values.put("chapter", o.getChapter());
		values.put("startdate", o.getStartDate());
		values.put("enddate", o.getSubmissionDate());
		values.put("assignmentdata", "");
		values.put("subject", o.getSubject());
		values.put("topic", "");
		values.put("remarks", "");
		String arr[] = { o.getDailyReportID()+"",studentID };
		return database.update("dailyreport", values, 
				"dailyreportID = ? AND sid = ?", arr);
	}
	
	
 
	/**
	 * Collects the report ids already stored for this student; the HashSet drops any duplicates.
	 */
	public Set<Integer> getdailyreportIDs() {			
		Set<Integer> res = new HashSet<Integer>();
		Cursor cursor = database.rawQuery(
				"SELECT dailyreportID FROM dailyreport WHERE sid = "+studentID, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int i = cursor.getInt(0);
			res.add(i);
			cursor.moveToNext();
		}
		cursor.close();
		return res;
	}
	
	public void deleteDailyReport(int dailyReportID) {
		database.execSQL("DELETE FROM dailyreport WHERE dailyreportID = "+dailyReportID+" AND sid = "+studentID);	
		Log.d("Deleted",dailyReportID + " dailyreport deleted");
	}
	
	
	/**
	 * Sorts on startdate as text, which gives newest first only while all dates share one
	 * zero-padded year-first format.
	 */
	public List<DailyReport> getAllDailyReport() {
		List<DailyReport> dailyReports = new ArrayList<DailyReport>();
		Cursor cursor = database.rawQuery(
				"SELECT  * FROM dailyreport WHERE sid = "+studentID+" order by startdate desc;", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DailyReport dailyReport = cursorToDailyReport(cursor);
			dailyReports.add(dailyReport);
			cursor.moveToNext();
		}
		cursor.close();
		System.out.println("daily report : "+dailyReports.size());
		return dailyReports;
	}
	
	
	public List<DailyReport> getCurrentDailyReport() {
		List<DailyReport> dailyReports = new ArrayList<DailyReport>();
		Cursor cursor = database.rawQuery(
				"SELECT  * FROM dailyreport WHERE sid = "+studentID+" order by enddate,startdate;", null);
	
		// today uses the same pattern as the reformatted end dates, so the string comparison below
		// orders them by day: with equal years, month 03 sorts before 10 because both have two
		// digits.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
 		String today = sdf.format(date);
  
  		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// stays empty when there is no valid submission date
 			String enddate = "";
			DailyReport dailyReport = cursorToDailyReport(cursor);

			try {
				// Parsing and reformatting brings the stored date into yyyy-MM-dd form;
				// DateFormat.parse reads only a leading date, so any text after it is dropped. On
				// ParseException enddate stays empty.
				if(!dailyReport.getSubmissionDate().equals("N/A") && !dailyReport.getSubmissionDate().equals("")) enddate = sdf.format(sdf.parse(dailyReport.getSubmissionDate()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 Log.d("END DATE",dailyReport.getSubmissionDate()  );
			 
 			 Log.d("COMPARE", dailyReport.getSubmissionDate() .compareTo(today)+"" );

		 
 			  // compareTo is 0 or more when the end date is today or later. An empty enddate sorts
 			  // below any non-empty today, so reports with N/A, empty or unparseable dates never
 			  // land here but go to getPastDailyReport.
 			  if(enddate.compareTo(today)>=0) {
  				dailyReports.add(dailyReport);
 			}
			 
			cursor.moveToNext();
		}
		cursor.close();
		return dailyReports;
	}
	
	public List<DailyReport> getPastDailyReport() {
		List<DailyReport> dailyReports = new ArrayList<DailyReport>();
		Cursor cursor = database.rawQuery(
				"SELECT  * FROM dailyreport WHERE sid = "+studentID+" order by enddate,startdate;", null);
	
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
 		String today = sdf.format(date);
  
  		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// stays empty when there is no valid submission date
 			String enddate = "";
			DailyReport dailyReport = cursorToDailyReport(cursor);

			try {
				if(!dailyReport.getSubmissionDate().equals("N/A") && !dailyReport.getSubmissionDate().equals("")) enddate = sdf.format(sdf.parse(dailyReport.getSubmissionDate()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 Log.d("END DATE",dailyReport.getSubmissionDate()  );
			 
 			 Log.d("COMPARE", dailyReport.getSubmissionDate() .compareTo(today)+"" );

		 
 			  // This is the exact complement of the test in getCurrentDailyReport, so each row
 			  // ends up in exactly one of the two lists, and empty end dates always pass here.
 			  if(enddate.compareTo(today)<0) {
  				dailyReports.add(dailyReport);
 			}
			 
			cursor.moveToNext();
		}
		cursor.close();
		return dailyReports;
	}
	
	
	/**
	 * Expects the row to exist: with no match, moveToFirst returns false and reading a column
	 * throws CursorIndexOutOfBoundsException.
	 */
	public DailyReport getDailyReport(int dailyReportID){
		Cursor cursor = database.rawQuery(
				"SELECT  * FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID, null);
		cursor.moveToFirst();
		DailyReport dailyReport = cursorToDailyReport(cursor);
		cursor.close();
		return dailyReport;
	}
 
	
	/**
	 * As in getDailyReport, a matching row must exist before getString(0) is read.
	 */
	public String getDailyReportData(int dailyReportID){
		Log.d("query :","SELECT  assignmentdata FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID);
	
		Cursor cursor = database.rawQuery(
				"SELECT  assignmentdata FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID, null);
		cursor.moveToFirst();
 		Log.d("database",cursor.getCount()+"");
		 
		String data = cursor.getString(0);
		cursor.close();
		return data;
	}
	
 
	
	
	public String getTopic(int dailyReportID){
		Log.d("query :","SELECT  topic FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID);
	
		Cursor cursor = database.rawQuery(
				"SELECT  topic FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID, null);
		cursor.moveToFirst();
 		Log.d("database",cursor.getCount()+"");
		 
		String data = cursor.getString(0);
		cursor.close();
		return data;
	}
	
	
	public String getRemarks(int dailyReportID){
		Log.d("query :","SELECT  remarks FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID);
	
		Cursor cursor = database.rawQuery(
				"SELECT  remarks FROM dailyreport WHERE sid = "+studentID+" and dailyreportID = "+dailyReportID, null);
		cursor.moveToFirst();
 		Log.d("database",cursor.getCount()+"");
		 
		String data = cursor.getString(0);
		cursor.close();
		return data;
	}
	
	/**
	 * Sets only the three text fields that insert leaves empty, leaving chapter, dates and subject
	 * untouched, and returns the count of changed rows.
	 */
	public int updateDailyReportData(String data,int dailyReportID,String remarks,String topic) {
		ContentValues values = new ContentValues();
		values.put("assignmentdata", data);
		values.put("remarks", remarks);
		values.put("topic", topic);
		String arr[] = { dailyReportID+"",studentID };
		return database.update("dailyreport", values, "dailyreportID = ? AND sid = ?", arr);
	}
	
	
 
	public void getInfo(){
		Cursor c = database.rawQuery("PRAGMA table_info(notices)", null);

		if (c.moveToFirst()) {
		    do {
		        Log.d("COLUMN",c.getString(1));
		    } while (c.moveToNext());
		}
	}

	/**
	 * Reads by position, so the dailyreport column order must be: 1 report id, 2 chapter, 3 start
	 * date, 4 submission date stored as enddate, 5 subject, 6 topic, 7 assignment data, 8 remarks;
	 * column 0 is not read.
	 */
	private DailyReport cursorToDailyReport(Cursor cursor) {
		DailyReport n = new DailyReport();
		n.setDailyReportID(cursor.getInt(1));
		n.setChapter(cursor.getString(2));
		n.setStartDate(cursor.getString(3));
		n.setSubmissionDate(cursor.getString(4));
		n.setSubject(cursor.getString(5));
		n.setTopic(cursor.getString(6));
		n.setAssignmentData(cursor.getString(7));
		n.setRemarks(cursor.getString(8));
		return n;
	}

}
