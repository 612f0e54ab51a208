/*
 * Stores and reads timetable rows in the local SQLite database through DBHelper, one row per slot
 * of a day, keyed by student, timetable ID and day number. open() must run first to set the
 * database handle the other methods use. getTimeTable returns one day's rows sorted by slot and
 * maps each through cursorToTimeTable by column position, while getTimeTableIDs lists the
 * timetable IDs found in the stored rows.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.academics.TimeTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TimeTableDataSource
{
    private SQLiteDatabase database;
    private DBHelper dbHelper;
    /**
     * Row ID of the most recent insert, or -1 if that insert failed; each call overwrites it.
     */
    long insertId;

    private String[] allColumns = {"slot", "timetableID", "sid", "dayNo", "hours", "recess", "assembly", "attendance", "subject", "teacher"};

    public TimeTableDataSource(Context context)
    {
        dbHelper = new DBHelper(context);
    }

    public void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();

    }

    public void close()
    {
        dbHelper.close();
    }

    public void insertTimeTableEntry(int studentID, int dayNo, String timeSlot, String teacher, String subject, int recess, int assembly, int attendance, int slot, int timetableID)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sid", studentID);
        contentValues.put("timetableID", timetableID);
        contentValues.put("dayNo", dayNo);
        contentValues.put("hours", timeSlot);
        contentValues.put("subject", subject);
        contentValues.put("teacher", teacher);
        contentValues.put("recess", recess);
        contentValues.put("assembly", assembly);
        contentValues.put("attendance", attendance);
        contentValues.put("slot", slot);

        insertId = database.insert("timetable",null,contentValues);
    }

    public void deleteTimeTableData(int studentID, int timetableID)
    {
        String table = "timetable";
        // Removes the slots of one timetable for one student across all days; the int arguments
        // are written straight into the where clause rather than bound.
        database.delete(table,"sid="+studentID + " and timetableID="+timetableID,null);
        Log.d("TABLE DELETED","Table "+String.valueOf(timetableID)+" deleted");
    }

    public List<TimeTable> getTimeTable(int dayNo,int studentID,int timetableID)
    {
        List<TimeTable> timeTables = new ArrayList<TimeTable>();

        // order by slot returns the rows in slot order, so stored slots 3, 1, 2 come back as 1, 2,
        // 3.
        String query = "select * from timetable where dayNo="+dayNo+" and sid="+studentID+" and timetableID="+timetableID+" order by slot;";
        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();
        // An empty result leaves the cursor after the last row at once, so an empty list is
        // returned.
        while (!cursor.isAfterLast())
        {
            TimeTable timeTable = cursorToTimeTable(cursor);
            timeTables.add(timeTable);
            cursor.moveToNext();
        }
        cursor.close();
        return timeTables;
    }

    public List<String> getTimeTableIDs()
    {
        List<String> timeTableIDs = new ArrayList<>();

        // distinct collapses the many rows of one timetable into a single ID, and with no sid
        // filter the IDs of every stored student are listed, converted to strings.
        String query = "select distinct timetableID from timetable;";
        Cursor cursor = database.rawQuery(query,null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            timeTableIDs.add(String.valueOf(cursor.getInt(0)));
            cursor.moveToNext();
        }
        cursor.close();
        return timeTableIDs;
    }

    private TimeTable cursorToTimeTable(Cursor cursor)
    {
        TimeTable timeTable = new TimeTable();
        // Positions assume the table's column order matches the SELECT * result, starting with
        // slot at index 0.
        timeTable.setSlot(cursor.getInt(0));
        timeTable.setTimetableID(cursor.getInt(1));
        timeTable.setStudentID(cursor.getInt(2));
        timeTable.setDay(cursor.getInt(3));
        timeTable.setHours(cursor.getString(4));
        timeTable.setRecess(cursor.getInt(5));
        timeTable.setAssembly(cursor.getInt(6));
        timeTable.setAttendance(cursor.getInt(7));
        timeTable.setTeacher(cursor.getString(8));
        timeTable.setSubject(cursor.getString(9));

        return timeTable;

    }
}
