/*
 * Manages one student's notices and their attachments in two local SQLite tables, notices and
 * noticeAttachments, through a DBHelper. open() sets the shared database handle and must come
 * before every other call; close() releases the helper. Notice rows are written without their
 * body, which updateNoticeData fills in later. Attachments live in their own rows, keyed by notice
 * id and sid. getCurrentNotices and deletePastNotice both compare the stored start and end dates,
 * as yyyy-MM-dd text, against today's date.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.main.Notice;
import com.pelnevan.ioliteschoolerp_studentend.main.Notice.Attachment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoticesDataSource {

	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String studentID;

	public NoticesDataSource(Context context, String studentID) {
		dbHelper = new DBHelper(context);
		this.studentID = studentID;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public boolean insertNotice(Notice notice) {
		ContentValues values = new ContentValues();
		values.put("sid", Integer.parseInt(studentID));
		values.put("id", notice.getNotice_ID());
		values.put("title", notice.getTitle());
		values.put("startdate", notice.getStartDate());
		values.put("enddate", notice.getEndDate());
		// data is left empty on both insert and update; updateNoticeData is the only method here
		// that writes it.
		values.put("data", "");

		long insertid = database.insert("notices", null, values);
		if (insertid != -1) {
			return true;
		}else{
			return false;
		}
	}
	
	public int updateNotice(Notice notice) {
		ContentValues values = new ContentValues();
		values.put("title", notice.getTitle());
		values.put("startdate", notice.getStartDate());
		values.put("enddate", notice.getEndDate());
		values.put("data", "");
		// Returns the number of rows changed. A result of 0 means this student has no notice with
		// that id.
		return database.update("notices", values, "id = ? AND sid = ?",
				new String[] { "" + notice.getNotice_ID(), studentID });
	}

	public void deleteNotice(int noticeID) {
		database.execSQL("DELETE FROM notices WHERE id = " + noticeID + " AND sid = " + studentID);
	}

	/**
	 * Removes rows only from notices. The matching noticeAttachments rows stay until
	 * deleteNoticeAttachments is called for that id.
	 */
	public void deletePastNotice() {
		String query = "SELECT  * FROM notices WHERE sid = " + studentID;
		Cursor cursor = database.rawQuery(query, null);

		Date dateObj = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todaysdate = dateFormat.format(dateObj);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Notice currentNotice = cursorToNotice(cursor);

			// A notice ending today compares as 0 and is kept. Only end dates strictly before
			// today are deleted while the cursor walks the earlier query.
			if (currentNotice.getEndDate().compareTo(todaysdate) < 0) {
				deleteNotice(currentNotice.getNotice_ID());
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	public Set<Integer> getNoticeIDs() {
		Set<Integer> ids = new HashSet<Integer>();
		
		Cursor cursor = database.rawQuery(
				"SELECT id FROM notices WHERE sid = " + studentID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			ids.add(id);
			cursor.moveToNext();
		}
		cursor.close();
		return ids;
	}

	public List<Notice> getCurrentNotices() {
		List<Notice> notices = new ArrayList<Notice>();
		String query = "SELECT  * FROM notices WHERE sid = " + studentID
						+ " ORDER BY startdate DESC";
		Cursor cursor = database.rawQuery(query, null);

		Date dateObj = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todaysdate = dateFormat.format(dateObj);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Notice currentNotice = cursorToNotice(cursor);

			// Both bounds are inclusive, so a notice starting today or ending today is current,
			// while one starting tomorrow is not yet listed. The query's order, newest start date
			// first, is kept.
			if (currentNotice.getStartDate().compareTo(todaysdate) <= 0
					&& currentNotice.getEndDate().compareTo(todaysdate) >= 0) {
				notices.add(currentNotice);
			}
			cursor.moveToNext();
		}
		cursor.close();

		return notices;
	}

	public int updateNoticeData(String data, int noticeID) {
		ContentValues values = new ContentValues();
		values.put("data", data);
		return database.update("notices", values, "id = ? AND sid = ?",
				new String[] { "" + noticeID, studentID });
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
	 * Reads by position, relying on the notices table's column order. Position 0 is not read.
	 */
	private Notice cursorToNotice(Cursor cursor) {
		Notice notice = new Notice();
		notice.setNotice_ID(cursor.getInt(1));
		notice.setTitle(cursor.getString(2));
		notice.setStartDate(cursor.getString(3));
		notice.setEndDate(cursor.getString(4));
		notice.setData(cursor.getString(5));
		return notice;
	}
	
	public void insertNoticeAttachments(List<Attachment> attachments, int noticeID) {
		database.beginTransaction();
		try {
			// One ContentValues is reused. Each pass overwrites the same four keys before
			// inserting, so every row carries the current attachment's values.
			ContentValues values = new ContentValues();
			for (Attachment attach : attachments) {
				values.put("id", noticeID);
				values.put("attachLink", attach.getLink());
				values.put("attachName", attach.getName());
				values.put("sid", studentID);
				database.insert("noticeAttachments", null, values);
			}
			// Success is marked only after the loop, so an exception from any insert makes
			// endTransaction roll back the whole batch. An insert that merely returns -1 does not
			// stop the commit, and an empty list commits nothing.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteNoticeAttachments(int noticeID) {
		String query = "DELETE FROM noticeAttachments WHERE id = " + noticeID
				+ " and sid=" + studentID;
		database.execSQL(query);
	}
	
	public List<Attachment> getAllNoticeAttachments(int noticeID) {
		List<Attachment> attachments = new ArrayList<Attachment>();

		// Selects the name first and then the link, matching the indexes that
		// cursorToNoticeAttachment reads.
		Cursor cursor = database.rawQuery(
				"SELECT  attachName,attachLink FROM noticeAttachments where id="
						+ noticeID + " and sid=" + studentID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Attachment attach = cursorToNoticeAttachment(cursor);
			attachments.add(attach);
			cursor.moveToNext();
		}
		cursor.close();

		return attachments;
	}
	
	private Attachment cursorToNoticeAttachment(Cursor cursor) {
		// Attachment is an inner class of Notice, so a Notice instance has to be created just to
		// construct it.
		Attachment attach = (new Notice()).new Attachment();
		attach.setName(cursor.getString(0));
		attach.setLink(cursor.getString(1));
		return attach;
	}
}
