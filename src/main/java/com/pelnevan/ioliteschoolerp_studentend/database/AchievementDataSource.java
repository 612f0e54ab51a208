/*
 * Stores and reads achievements for one student in the local SQLite achievement table, using the
 * sid column to keep students apart. open must be called before any other method and close
 * afterwards; every query and write is limited to the studentID given to the constructor. The
 * three list methods return all, others' or own achievements, newest date first, each built by
 * cursorToAchievement.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.student.Achievement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AchievementDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DBHelper dbHelper;
    String studentID;

    public AchievementDataSource(Context context, String sid) {
        dbHelper = new DBHelper(context);
        studentID = sid;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns false when SQLite's insert returns -1; studentID must be numeric or parseInt throws
     * NumberFormatException.
     */
    public boolean insertAchievement(Achievement a) {
        ContentValues values = new ContentValues();
        values.put("sid", Integer.parseInt(studentID));
        values.put("id", a.getId());
        values.put("date", a.getDate());
        values.put("title", a.getTitle());
        values.put("description", a.getDescription());
        values.put("student", a.getStudentName());

        long insertId = database.insert("achievement", null, values);
        if(insertId == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Matches on both the achievement ID and the student, and returns how many rows changed, 0
     * when no such row exists.
     */
    public int updateAchievement(Achievement achievement) {
        ContentValues values = new ContentValues();
        values.put("date", achievement.getDate());
        values.put("title", achievement.getTitle());
        values.put("description", achievement.getDescription());
        values.put("student", achievement.getStudentName());

        String[] args={""+achievement.getId(),studentID};
        int noOfRowsUpdated = database.update("achievement", values, "id = ? AND sid = ?", args);

        return noOfRowsUpdated;
    }

    public void deleteAchievement(int id) {
        // Both IDs are written into the SQL text, so studentID must be a plain number for the
        // statement to parse.
        String query="DELETE FROM achievement WHERE id = "+id+" AND sid = "+studentID;
        database.execSQL(query);

    }

    /**
     * Collects the stored IDs for this student into a set; no rows gives an empty set.
     */
    public Set<Integer> getAchievementIDs(){
        Set<Integer> ids = new HashSet<>();
        Cursor cursor = database.rawQuery("SELECT id FROM achievement WHERE sid = "+studentID, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

    public List<Achievement> getAllAchievements() {
        List<Achievement> achievements = new ArrayList<>();

        // Dates sort as text, so descending order is newest first only while they are stored in a
        // fixed-width, year-first form.
        Cursor cursor = database.rawQuery("SELECT  * FROM achievement WHERE sid = "+studentID+" ORDER BY date DESC", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Achievement achievement = cursorToAchievement(cursor);
            achievements.add(achievement);
            cursor.moveToNext();
        }
        cursor.close();
        return achievements;
    }

    public List<Achievement> getOtherAchievements() {
        List<Achievement> achievements = new ArrayList<>();

        // Achievements with a student name filled in; getMyAchievements takes the complementary
        // rows whose name is empty or null.
        Cursor cursor = database.rawQuery("SELECT  * FROM achievement WHERE sid = "+studentID+" and student <> '' AND student IS NOT NULL  ORDER BY date DESC", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Achievement achievement = cursorToAchievement(cursor);
            achievements.add(achievement);
            cursor.moveToNext();
        }
        cursor.close();
        return achievements;
    }
    public List<Achievement> getMyAchievements() {
        List<Achievement> achievements = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT  * FROM achievement WHERE sid = "+studentID+" and (student='' or student Is Null) ORDER BY date DESC", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Achievement achievement = cursorToAchievement(cursor);
            achievements.add(achievement);
            cursor.moveToNext();
        }
        cursor.close();
        return achievements;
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
     * Skips column 0 and reads columns 1 to 5 by position, so the table's columns after the first
     * must stay in the order id, date, title, description, student.
     */
    private Achievement cursorToAchievement(Cursor cursor) {
        Achievement achievement = new Achievement();
        achievement.setId(cursor.getInt(1));
        achievement.setDate(cursor.getString(2));
        achievement.setTitle(cursor.getString(3));
        achievement.setDescription(cursor.getString(4));
        achievement.setStudentName(cursor.getString(5));
        return achievement;
    }
}
