/*
 * Stores and reads one student's homework records and homework attachment names in the local
 * SQLite database through a DBHelper. open() must run before any other call because it sets the
 * database handle that every method shares, and close() releases the helper. Each row read, update
 * and delete filters on the sid passed to the constructor, so several students' rows can share the
 * same tables. cursorToHomework maps rows to Homework objects. The current and past lists split
 * one date-ordered query by comparing each submission date with today's date.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.homework.Homework;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeworkDataSource {

	private SQLiteDatabase database;
	private DBHelper dbHelper;
	/**
	 * Kept as the string passed in. The insert methods parse it to an int for the sid column, so a
	 * non-numeric value throws NumberFormatException there, while the queries splice it into the
	 * SQL text as given.
	 */
	private String studentID;

	public HomeworkDataSource(Context context, String studentID) {
		dbHelper = new DBHelper(context);
		this.studentID = studentID;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	public boolean insertHomework(Homework homework) {
		
		ContentValues values = new ContentValues();
		values.put("sid", Integer.parseInt(studentID));
		values.put("homeworkID", homework.getHomeworkID());
		values.put("title", homework.getTitle());
		values.put("startdate", homework.getStartDate());
		values.put("enddate", homework.getSubmissionDate());
		// homeworkData starts empty here; updateHomeworkData fills it in later for the same
		// homeworkID and sid.
		values.put("homeworkData", "");
		values.put("marks", homework.getMarks());
		values.put("type", homework.getType());
		values.put("subject", homework.getSubject());
		values.put("completiondate", homework.getCompletionDate());
		values.put("status", homework.getStatus());
		values.put("obtainedmarks", homework.getObtainedMarks());
		values.put("remarks", homework.getRemarks());
		
		// SQLiteDatabase.insert returns -1 when the row could not be written, for example on a
		// constraint failure, and the method reports that as false.
		long insertid = database.insert("homework", null, values);
		if (insertid != -1) {
			return true;
		}else{
			return false;
		}
	}

	public boolean insertHomeworkAttachments(int homeworkID, String links) {
		
		ContentValues values = new ContentValues();
		values.put("sid", Integer.parseInt(studentID));
		values.put("homeworkID", homeworkID);
		values.put("homeworkAttachmentNames", links);
		long insertid = database.insert("homeworkAttachments", null, values);
		if (insertid != -1) {
			return true;
		}else{
			return false;
		}
	}

	public int updateHomework(Homework homework) {
		ContentValues values = new ContentValues();
		values.put("marks", homework.getMarks());
		values.put("type", homework.getType());
		values.put("subject", homework.getSubject());

		values.put("title", homework.getTitle());
		values.put("startdate", homework.getStartDate());
		values.put("enddate", homework.getSubmissionDate());
		// Resets homeworkData to empty on every update, so any body saved earlier by
		// updateHomeworkData has to be written again afterwards.
		values.put("homeworkData", "");

		values.put("completiondate", homework.getCompletionDate());
		values.put("status", homework.getStatus());
		values.put("obtainedmarks", homework.getObtainedMarks());
		values.put("remarks", homework.getRemarks());
		// Returns the number of rows changed. A result of 0 means no stored row matched this
		// homeworkID and student.
		return database.update("homework", values, "homeworkID = ? AND sid = ?",
				new String[] { "" + homework.getHomeworkID(), studentID });
	}

	public void deleteHomework(int homeworkID) {
		database.execSQL("DELETE FROM homework WHERE homeworkID = " + homeworkID
				+ " AND sid = " + studentID);
		Log.d("Deleted", homeworkID + " homework deleted");
	}
	
	public void deleteHomeworkAttachments(int homeworkID) {
		database.execSQL("DELETE FROM homeworkAttachments WHERE homeworkID = " + homeworkID+" AND sid = " + studentID);
	}
	
	public List<String> getHomeworkAttachments(int homeworkID){
		List<String> attachmentNames = new ArrayList<String>();

		// Each attachment name is its own row, so a homework with three attachment rows yields a
		// list of three strings.
		Cursor cursor = database.rawQuery("SELECT homeworkAttachmentNames FROM homeworkAttachments WHERE sid = "
				+ studentID + " and homeworkID=" + homeworkID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String name = cursor.getString(0);
			attachmentNames.add(name);
			cursor.moveToNext();
		}
		cursor.close();
		return attachmentNames;
	}
	
	public Homework getHomework(int homeworkID) {

		Cursor cursor = database.rawQuery(
				"SELECT * from homework WHERE sid = " + studentID + " and homeworkID="
						+ homeworkID, null);

		// Expects the homework to exist. With no matching row, moveToFirst leaves the cursor with
		// no current row and the reads in cursorToHomework throw.
		cursor.moveToFirst();
		return cursorToHomework(cursor);
	}
	
	public Set<Integer> getHomeworkIDs() {
		// A HashSet collapses duplicate rows, so its size is the count of distinct homework IDs
		// stored for this student.
		Set<Integer> ids = new HashSet<Integer>();
		
		Cursor cursor = database.rawQuery(
				"SELECT homeworkID FROM homework WHERE sid = " + studentID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			ids.add(id);
			cursor.moveToNext();
		}
		cursor.close();
		return ids;
	}

	public List<Homework> getCurrentHomeWork() {
		List<Homework> homeworks = new ArrayList<Homework>();

		Cursor cursor = database.rawQuery(
				"SELECT  * FROM homework WHERE sid = " + studentID
						+ " order by enddate,startdate;", null);

		Date dateObj = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting today as yyyy-MM-dd lets plain string comparison stand in for date
		// comparison, as long as stored end dates use the same zero-padded form. For example,
		// month 09 sorts before month 10 because both have two digits.
		String todaysdate = dateFormat.format(dateObj);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Homework currentHomework = cursorToHomework(cursor);

			Log.d("END DATE", currentHomework.getSubmissionDate());
			Log.d("COMPARE", ""
					+ currentHomework.getSubmissionDate().compareTo(todaysdate));

			// An end date equal to today compares as 0 and counts as current, so work due today
			// appears here and not in getPastHomeWork. The list keeps the query's order of
			// earliest due first.
			if (currentHomework.getSubmissionDate().compareTo(todaysdate) >= 0) {
				homeworks.add(currentHomework);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return homeworks;
	}

	public List<Homework> getPastHomeWork() {

		List<Homework> homeworks = new ArrayList<Homework>();

		Cursor cursor = database.rawQuery(
				"SELECT  * FROM homework WHERE sid = " + studentID
						+ " order by enddate,startdate;", null);

		Date dateObj = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todaysdate = dateFormat.format(dateObj);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Homework currentHomework = cursorToHomework(cursor);

			Log.d("END DATE", currentHomework.getSubmissionDate());
			Log.d("COMPARE", ""
					+ currentHomework.getSubmissionDate().compareTo(todaysdate));

			// Only end dates strictly before today are kept. Together with the >= 0 test in
			// getCurrentHomeWork, each row with a submission date falls into exactly one of the
			// two lists.
			if (currentHomework.getSubmissionDate().compareTo(todaysdate) < 0) {
				homeworks.add(currentHomework);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return homeworks;
	}

	public String getHomeworkData(int homeworkID) {
		Cursor cursor = database.rawQuery(
				"SELECT  homeworkData FROM homework WHERE sid = " + studentID
						+ " and homeworkID = " + homeworkID, null);
		cursor.moveToFirst();
		// Returns the single homeworkData column of the matching row and, like getHomework,
		// expects that row to exist.
		return cursor.getString(0);
	}

	/**
	 * Only homeworkData changes, so the fields written by insertHomework or updateHomework stay as
	 * they are.
	 */
	public int updateHomeworkData(String homeworkData, int homeworkID) {
		ContentValues values = new ContentValues();
		values.put("homeworkData", homeworkData);
		return database.update("homework", values, "homeworkID = ? AND sid = ?",
				new String[] { "" + homeworkID, studentID });
	}

	public void getInfo() {
		Cursor cursor = database.rawQuery("PRAGMA table_info(notices)", null);
		if (cursor.moveToFirst()) {
			do {
				Log.d("COLUMN", cursor.getString(1));
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Reads by column position, not by name, so it depends on the homework table's column order.
	 * Position 0 is skipped, completion date is at 9, obtained marks at 10 and status at 11.
	 */
	private Homework cursorToHomework(Cursor cursor) {
		Homework homework = new Homework();
		homework.setHomeworkID(cursor.getInt(1));
		homework.setTitle(cursor.getString(2));
		homework.setStartDate(cursor.getString(3));
		homework.setSubmissionDate(cursor.getString(4));
		homework.setSubject(cursor.getString(5));
		homework.setMarks(cursor.getInt(6));
		homework.setType(cursor.getInt(7));
		homework.setHomeworkData(cursor.getString(8));

		homework.setCompletionDate(cursor.getString(9));
		homework.setStatus(cursor.getInt(11));
		homework.setObtainedMarks(cursor.getString(10));
		homework.setRemarks(cursor.getString(12));
		return homework;
	}

}
