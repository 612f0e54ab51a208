/*
 * Keeps one student's diary entries in the local SQLite diary table, filtered by the student id
 * given to the constructor. open must run before the other methods, which use the database handle
 * it sets; entries come back sorted by date, newest first, and are rebuilt from rows by column
 * position.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.academics.DiaryItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiaryDataSource {

	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String studentID;

	public DiaryDataSource(Context context, String studentID) {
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
	 * Returns false when insert reports -1; sid is parsed from the stored id, so a non-numeric id
	 * throws NumberFormatException.
	 */
	public boolean insertDiaryItem(DiaryItem item) {
		ContentValues values = new ContentValues();
		values.put("sid", Integer.parseInt(studentID));
		values.put("id", item.getDiaryID());
		values.put("date", item.getDate());
		values.put("topic", item.getTopic());
		values.put("content", item.getContent());
		
		long id = database.insert("diary", null, values);
		if (id != -1)
			return true;
		else
			return false;

	}
	
	/**
	 * Leaves id and sid unchanged and matches on both; returns the number of rows changed, 0 if
	 * the entry is absent.
	 */
	public int updateDiaryItem(DiaryItem item) {
		ContentValues values = new ContentValues();
		values.put("date", item.getDate());
		values.put("topic", item.getTopic());
		values.put("content", item.getContent());
		 
		String arr[] = { item.getDiaryID()+"", studentID };
		
		return database.update("diary", values, "id = ? AND sid = ?",
				arr);

	}

	public void deleteDiaryItem(int id) {
		database.delete("diary", "id = " + id+" AND sid = "+studentID,
				null);
	}

 
	public Set<Integer> getDiaryIDs() {
		Set<Integer> res = new HashSet<Integer>();
		Cursor cursor = database
				.rawQuery(
						"SELECT id FROM diary WHERE sid = " + studentID,
						null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int i = cursor.getInt(0);
			res.add(i);
			cursor.moveToNext();
		}
		cursor.close();
		return res;
	}
	
	/**
	 * ORDER BY date DESC compares the stored strings, so it gives newest first only for a
	 * fixed-width, year-first date format.
	 */
	public List<DiaryItem> getAllDiaryItems() {
		List<DiaryItem> items = new ArrayList<DiaryItem>();
		Cursor cursor = database.rawQuery(
				"SELECT  * FROM diary WHERE sid = " + studentID + " ORDER BY date DESC",
				null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DiaryItem item = cursorToDiaryItem(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}

	
	public void getInfo() {
		Cursor c = database.rawQuery("PRAGMA table_info(notices)", null);
		if (c.moveToFirst()) {
			do {
				Log.d("COLUMN", c.getString(1));
			} while (c.moveToNext());
		}
	}
	 	
	
	/**
	 * Column order must be 1 diary id, 2 date, 3 topic, 4 content; column 0 is skipped.
	 */
	private DiaryItem cursorToDiaryItem(Cursor cursor) {
		DiaryItem item = new DiaryItem();

		item.setDiaryID(cursor.getInt(1));
		item.setDate(cursor.getString(2));
		item.setTopic(cursor.getString(3));
		item.setContent(cursor.getString(4)); 
 
		return item;
	}


}
