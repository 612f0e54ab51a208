/*
 * Stores one student's notifications and their attachments in the notifications and
 * notificationAttachments tables through a DBHelper. open() must run before any other method
 * because it assigns the database handle they share, and close() releases the helper. Unlike the
 * other data sources alongside it, this class writes sid as the student ID string rather than as a
 * parsed int. cursorToNotification maps notification rows and cursorToNotificationAttachment maps
 * attachment rows, each reading columns by position.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevan.ioliteschoolerp_studentend.main.Notification;
import com.pelnevan.ioliteschoolerp_studentend.main.Notification.Attachment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationsDataSource {

	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String studentID;

	public NotificationsDataSource(Context context, String studentID) {
		dbHelper = new DBHelper(context);
		this.studentID = studentID;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public boolean insertNotification(Notification notification) {
		ContentValues values = new ContentValues();
		values.put("sid", studentID);
		values.put("id", notification.getNotification_ID());
		values.put("date", notification.getDate());
		values.put("teacher", notification.getTeacherName());
		values.put("subject", notification.getSubject());
		values.put("priority", notification.getPriority());
		values.put("data", notification.getData());

		// A return of -1 from insert signals that the row was not written, and the method returns
		// false.
		long insertid = database.insert("notifications", null, values);
		if (insertid != -1) {
			return true;
		}else{
			return false;
		}
	}
	
	public int updateNotification(Notification notification) {
		ContentValues values = new ContentValues();
		values.put("date", notification.getDate());
		values.put("teacher", notification.getTeacherName());
		values.put("subject", notification.getSubject());
		values.put("priority", notification.getPriority());
		values.put("data", notification.getData());
		// Returns the number of rows changed; the id and sid pair selects the row.
		return database.update("notifications", values, "id = ? AND sid = ?",
				new String[] { "" + notification.getNotification_ID(), studentID });
	}

	public Set<Integer> getNotificationIDs() {
		// Duplicate ids collapse, so the set holds each stored notification id once.
		Set<Integer> ids = new HashSet<Integer>();
		
		Cursor cursor = database.rawQuery(
				"SELECT id FROM notifications WHERE sid = " + studentID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			ids.add(id);
			cursor.moveToNext();
		}
		cursor.close();
		return ids;
	}

	/**
	 * Removes only the row matching both this id and this student's sid. Attachment rows are left
	 * for deleteNotificationAttachments.
	 */
	public void deleteNotification(int notificationID) {
		database.delete("notifications", "id = " + notificationID + " AND sid = " + studentID,	null);
	}

	/**
	 * Performs the same deletion as the int overload, taking the id from the Notification, and
	 * also prints that id to standard output.
	 */
	public void deleteNotification(Notification notification) {
		long id = notification.getNotification_ID();
		System.out.println("Comment deleted with id: " + id);
		database.delete("notifications", "id = " + id + " AND sid = " + studentID,	null);
	}

	public List<Notification> getAllNotifications() {
		List<Notification> notifications = new ArrayList<Notification>();

		// Orders by newest date first, and among notifications on the same date, by higher
		// priority first: priorities 3 and 1 on one day come out as 3, then 1. Date order follows
		// the text order of the stored strings.
		Cursor cursor = database.rawQuery("SELECT  * FROM notifications WHERE sid = " + studentID
				+ " ORDER BY date DESC, priority DESC", null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Notification currentNotification = cursorToNotification(cursor);

			notifications.add(currentNotification);
			cursor.moveToNext();
		}
		cursor.close();

		return notifications;
	}

	/**
	 * Positions 1 to 6 map to id, date, teacher, subject, priority and data, so this method
	 * depends on the table's column order.
	 */
	private Notification cursorToNotification(Cursor cursor) {
		Notification notification = new Notification();
		notification.setNotification_ID(cursor.getInt(1));
		notification.setDate(cursor.getString(2));
		notification.setTeacher_name(cursor.getString(3));
		notification.setSubject(cursor.getString(4));
		notification.setPriority(cursor.getInt(5));
		notification.setData(cursor.getString(6));
		return notification;
	}
	
	public void insertNotificationAttachments(List<Attachment> attachments, int notificationID) {
		database.beginTransaction();
		try {
			// One ContentValues is reused, and each pass overwrites all four keys before
			// inserting, so each row carries only the current attachment.
			ContentValues values = new ContentValues();
			for (Attachment attach : attachments) {
				values.put("id", notificationID);
				values.put("attachLink", attach.getLink());
				values.put("attachName", attach.getName());
				values.put("sid", studentID);
				database.insert("notificationAttachments", null, values);
			}
			// The batch commits only if the loop finishes without an exception; otherwise
			// endTransaction in the finally block rolls back every attachment inserted so far. An
			// empty list commits nothing.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteNotificationAttachments(int notificationID) {
		database.execSQL("DELETE FROM notificationAttachments WHERE id = " + notificationID + " and sid=" + studentID);
	}

	public List<Attachment> getAllNotificationAttachments(int notificationID) {
		List<Attachment> attachments = new ArrayList<Attachment>();

		// Selects the name first and then the link, which is the order that
		// cursorToNotificationAttachment reads them.
		Cursor cursor = database.rawQuery(
				"SELECT  attachName,attachLink FROM notificationAttachments where id="
						+ notificationID + " and sid=" + studentID, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Attachment attach = cursorToNotificationAttachment(cursor);
			attachments.add(attach);
			cursor.moveToNext();
		}
		cursor.close();

		return attachments;
	}
	
	private Attachment cursorToNotificationAttachment(Cursor cursor) {
		// Attachment is an inner class, so it needs an enclosing Notification instance, which is
		// created here only for that purpose.
		Attachment attach = (new Notification()).new Attachment();
		attach.setName(cursor.getString(0));
		attach.setLink(cursor.getString(1));
		return attach;
	}
}
