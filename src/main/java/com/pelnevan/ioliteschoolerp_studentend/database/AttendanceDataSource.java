/*
 * Stores each student's daily attendance codes in the local attendance table and turns them into
 * calendar colours. insertAttendance writes one row per day from a start date, updateAttendance
 * overwrites codes for given dates, and getAttendance maps each stored date to a colour resource.
 * open must be called before any of these and close afterwards, and every query is filtered by the
 * studentID given at construction.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.academics.Attendance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AttendanceDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DBHelper dbHelper;
    private String studentID;
    private Context context;

    public AttendanceDataSource(String studentID, Context context) {
        this.studentID = studentID;
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Writes att[0] for the start date, att[1] for the next day and so on: three codes from day d
     * fill d, d+1 and d+2, with Calendar carrying over month and year ends. Any exception stops
     * the loop, leaving earlier rows inserted, and the method returns true regardless.
     */
    public boolean insertAttendance(String startDateString, String[] att){
        Date start;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            start = sdf.parse(startDateString);

            Calendar c = Calendar.getInstance();
            for(int i = 0; i < att.length; i+=1) {
                ContentValues values = new ContentValues();
                values.put("sid", Integer.parseInt(studentID));
                values.put("date", sdf.format(start));

                values.put("att", att[i]);

                database.insert("attendance", null, values);
                c.setTime(start);
                c.add(Calendar.DATE, 1);
                start = c.getTime();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Keys each date to a colour resource by the first character of its code; codes other than A,
     * N, P, L and Z are left out, and a later row for the same date overwrites an earlier one.
     */
    public HashMap<Date, Integer> getAttendance() {
        HashMap<Date, Integer> att = new HashMap<>();
        Cursor cursor = database.rawQuery("SELECT  * FROM attendance where "+" sid = "+studentID, null);

        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(today);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Attendance a = cursorToAttendance(cursor);
            char c = a.getAtt();
            switch (c) {
                case 'A':
                    //absent
                    att.put(a.getDate(), R.color.red);
                    break;
                case 'N':
                    //na
                    att.put(a.getDate(), R.color.white);
                    break;
                case 'P':
                    //present
                    att.put(a.getDate(), R.color.green);
                    break;
                case 'L':
                    //leave
                    att.put(a.getDate(), R.color.leaveColor);
                    break;
                case 'Z':
                    //holiday
                    att.put(a.getDate(), R.color.sky_blue);
                    break;
            }

            cursor.moveToNext();
        }
        cursor.close();
        return att;
    }

    public String getMissedDates() {
        // LIKE with no wildcard matches N/A exactly, apart from ASCII case.
        Cursor cursor = database.rawQuery("SELECT date FROM attendance WHERE att LIKE 'N/A' AND sid = "+studentID, null);

        cursor.moveToFirst();
        if(cursor.getCount() > 0) {
            StringBuilder dates = new StringBuilder("");
            while (!cursor.isAfterLast()) {
                dates.append("'" + cursor.getString(0)+"',");

                cursor.moveToNext();
            }
            // Each date is quoted and followed by a comma, and the last comma is dropped, so two
            // dates give 'x','y'; with no rows the method returns null rather than an empty
            // string.
            return dates.substring(0, dates.length()-1);
        }
        else {
            return null;
        }
    }

    /**
     * date and att are parallel arrays of the same length; codes starting with N are skipped so
     * they never overwrite a stored code, and an empty code throws
     * StringIndexOutOfBoundsException.
     */
    public void updateAttendance(String[] date, String[] att){
        for(int i = 0; i < date.length; i+=1) {
            if(att[i].charAt(0) == 'N') {
                continue;
            }

            String query = "UPDATE attendance SET att=?" +
                    " WHERE date = ? AND sid = " + studentID;
            // The code and date are bound as parameters; only the student ID is concatenated into
            // the SQL.
            database.execSQL(query, new Object[]{att[i], date[i]});
            Log.d("UPDATE", query);
        }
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
     * Reads the date from column 1 and the code from column 2; if the date doesn't parse, the
     * exception also skips setAtt, leaving both unset.
     */
    private Attendance cursorToAttendance(Cursor cursor) {
        Attendance a = new Attendance();

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            a.setDate(sdf.parse(cursor.getString(1)));
            a.setAtt(cursor.getString(2).charAt(0));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return a;
    }
}
