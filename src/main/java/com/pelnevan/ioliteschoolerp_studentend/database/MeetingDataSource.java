/*
 * Keeps one student's meetings in the local SQLite meeting table through a DBHelper. open() must
 * be called first because it sets the database handle that every other method uses, and close()
 * releases the helper. Inserts, updates, deletes and reads all work on rows whose sid equals the
 * student ID given to the constructor. cursorToMeeting turns each row into a Meeting.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.academics.Meeting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeetingDataSource {

	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String studentID;

	public MeetingDataSource(Context context, String studentID) {
		dbHelper = new DBHelper(context);
		this.studentID = studentID;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public boolean insertMeeting(Meeting meeting) {
		ContentValues values = new ContentValues();
		// parseInt throws NumberFormatException if the stored student ID is not numeric.
		values.put("sid", Integer.parseInt(studentID));
		values.put("meetingID", meeting.getMeetingId());
		values.put("title", meeting.getMeetingTitle());
		values.put("date", meeting.getMeetingDate());
		values.put("time", meeting.getMeetingTime());
		values.put("room", meeting.getMeetingRoom());
		values.put("description", meeting.getMeetingDescription());
		values.put("staffname", meeting.getStaffName());

		// insert returns -1 when SQLite rejects the row, and this becomes false.
		long insertid = database.insert("meeting", null, values);
		if (insertid != -1) {
			return true;
		}else{
			return false;
		}
	}
	
	public int updateMeeting(Meeting meeting) {
		ContentValues values = new ContentValues();
		values.put("title", meeting.getMeetingTitle());
		values.put("date", meeting.getMeetingDate());
		values.put("time", meeting.getMeetingTime());
		values.put("room", meeting.getMeetingRoom());
		values.put("description", meeting.getMeetingDescription());
		values.put("staffname", meeting.getStaffName());

		// Returns the count of rows changed. meetingID and sid together select the row, so 0 means
		// this student has no such meeting stored.
		return database.update("meeting", values, "meetingID = ? AND sid = ?",
				new String[] { "" + meeting.getMeetingId(), studentID });
	}

	public void deleteMeeting(int meetingID) {
		String query = "DELETE FROM meeting WHERE meetingID = " + meetingID + " AND sid = " + studentID;
		database.execSQL(query);
	}
	
	public List<Meeting> getAllMeetings() {
		List<Meeting> meetings = new ArrayList<Meeting>();

		// The date column is sorted as text, so newest-first holds only when dates are stored in a
		// fixed-width, year-first form.
		Cursor cursor = database.rawQuery(
				"SELECT  * FROM meeting WHERE sid = " + studentID
						+ " ORDER BY date DESC", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Meeting meeting = cursorToMeeting(cursor);

			meetings.add(meeting);
			cursor.moveToNext();
		}
		cursor.close();

		return meetings;
	}
	
	public Set<Integer> getMeetingIDs() {
		// Duplicate meetingIDs collapse in the set, so each ID appears once.
		Set<Integer> ids = new HashSet<Integer>();
		
		Cursor cursor = database.rawQuery(
				"SELECT meetingID FROM meeting WHERE sid = " + studentID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			ids.add(id);
			cursor.moveToNext();
		}
		cursor.close();
		return ids;
	}


	public void getInfo() {
		Cursor cursor = database.rawQuery("PRAGMA table_info(meeting)", null);
		if (cursor.moveToFirst()) {
			do {
				Log.d("COLUMN", cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Reads by position, so it relies on the meeting table's column order. Positions 1 to 7 are
	 * read and position 0 is not.
	 */
	private Meeting cursorToMeeting(Cursor cursor) {
		Meeting meeting = new Meeting();
		meeting.setMeetingId(cursor.getInt(1));
		meeting.setMeetingTitle(cursor.getString(2));
		meeting.setMeetingDate(cursor.getString(3));
		meeting.setMeetingTime(cursor.getString(4));
		meeting.setMeetingRoom(cursor.getString(5));
		meeting.setMeetingDescription(cursor.getString(6));
		meeting.setStaffName(cursor.getString(7));
		
		return meeting;
	}

}
