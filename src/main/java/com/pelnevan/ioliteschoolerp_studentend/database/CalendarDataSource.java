/*
 * Keeps one student's school calendar in the shared SQLite table and turns it into a map from day
 * to colour for display. Holidays and vacations arrive as JSON arrays and become rows tagged type
 * 1 or 2, while the weekly non-working day names go into the student's own preferences file.
 * getColorCode then layers three sources into one map: non-working weekdays across the academic
 * year, then every vacation day, then every holiday. getEventOnDate names the entry for a single
 * day. open() must be called before any other method, because they all use the database it sets.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelnevan.ioliteschoolerp_studentend.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarDataSource {

    /**
     * Base name only: the constructor appends the student id, so each student gets a separate
     * preferences file, the same name DBHelper.onUpgrade rebuilds when it clears sync dates.
     */
    String FILE_CONFIG = "ConfigPreferences";
    /**
     * Null until open() runs; every insert, query and delete goes through it.
     */
    private SQLiteDatabase database;
    private DBHelper dbHelper;
    private Context context;
    private String studentID;
    SharedPreferences sp;
    /**
     * Used both to parse stored dates and to format the lookup key in getEventOnDate. Parsing
     * yields local midnight, so the same day parsed from any source gives equal Date keys in the
     * colour map.
     */
    SimpleDateFormat sdf;

    public CalendarDataSource(Context context, String studentID){
        this.context = context;
        this.studentID = studentID;
        dbHelper = new DBHelper(this.context);
        FILE_CONFIG += studentID;
        sp = this.context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        sdf = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * getWritableDatabase may create or upgrade school.db through DBHelper's onCreate or onUpgrade
     * before it returns.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }





    /**
     * Each element needs "date" and "name"; a holiday is stored as a one-day range with fromDate
     * equal to toDate and type 1. A bad element ends the loop, and rows inserted before it stay,
     * since no transaction wraps the inserts.
     */
    public void insertHolidays(JSONArray holidays){
        try {

            for(int i = 0; i < holidays.length() ; i++){
                ContentValues values = new ContentValues();
                JSONObject obj = holidays.getJSONObject(i);
                values.put(DBHelper.COLUMN_STUDENTID, Integer.parseInt(studentID));
                values.put(DBHelper.COLUMN_CALENDAR_FROMDATE, obj.getString("date"));
                values.put(DBHelper.COLUMN_CALENDAR_TODATE, obj.getString("date"));
                values.put(DBHelper.COLUMN_CALENDAR_NAME, obj.getString("name"));
                values.put(DBHelper.COLUMN_CALENDAR_TYPE, 1);
                database.insert(DBHelper.TABLE_CALENDAR, null, values);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each element needs "from", "to" and "name", stored as an inclusive range with type 2; a bad
     * element stops the loop the same way as for holidays.
     */
    public void insertVacations(JSONArray vacations){
        try {

            for(int i = 0; i < vacations.length() ; i++){
                ContentValues values = new ContentValues();
                JSONObject obj = vacations.getJSONObject(i);
                values.put(DBHelper.COLUMN_STUDENTID, studentID);
                values.put(DBHelper.COLUMN_CALENDAR_FROMDATE, obj.getString("from"));
                values.put(DBHelper.COLUMN_CALENDAR_TODATE, obj.getString("to"));
                values.put(DBHelper.COLUMN_CALENDAR_NAME, obj.getString("name"));
                values.put(DBHelper.COLUMN_CALENDAR_TYPE, 2);
                database.insert(DBHelper.TABLE_CALENDAR, null, values);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole stored set rather than adding to it. The entries are day names such as
     * "monday", or "2ndsaturday" and "4thsaturday", as read by addColorCodesForNonWorkingDays.
     * commit() writes before returning.
     */
    public void insertNonWorkingDays(JSONArray nonworkingdays){
        try {
            Set<String> nonWorkingDays = new HashSet<>();
            for(int i = 0; i < nonworkingdays.length(); i++){
                nonWorkingDays.add(nonworkingdays.getString(i));
            }
            sp.edit().putStringSet("nonworkingdayslist", nonWorkingDays).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Later puts overwrite earlier ones for the same Date key, so a holiday wins over a vacation,
     * and a vacation wins over a non-working weekday. Returns null if any step below throws, for
     * example on an unparseable stored date.
     */
    public HashMap<Date, Integer> getColorCode(){
        try {

            // Creating Color map
            HashMap<Date, Integer> colorCoding = new HashMap<>();
            Set<String> nonWorkingDays = sp.getStringSet("nonworkingdayslist", null);

            addColorCodesForNonWorkingDays(nonWorkingDays, colorCoding);

            // Adding Colors for Vacations
            String selectQuery = "SELECT fromDate, toDate FROM "+DBHelper.TABLE_CALENDAR+" WHERE type = 2 AND sid = " + studentID;
            Cursor cursor = database.rawQuery(selectQuery, null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Date from = sdf.parse(cursor.getString(0));
                Date to = sdf.parse(cursor.getString(1));

                while(!from.equals(to)){
                    colorCoding.put(from, R.color.VACATION);
                    // One calendar day on, which stays on local midnight where a daylight-saving
                    // change makes the day 23 or 25 hours long. Both ends are inclusive: a vacation
                    // from day 10 to day 12 colours days 10, 11 and 12.
                    Calendar next = Calendar.getInstance();
                    next.setTime(from);
                    next.add(Calendar.DATE, 1);
                    from = next.getTime();
                }

                // The inner loop stops once from equals to, so this put colours the last day; for
                // a one-day vacation it is the only put.
                colorCoding.put(from, R.color.VACATION);

                cursor.moveToNext();
            }

            cursor.close();

            // Adding Colors for Holidays

            selectQuery = "SELECT fromDate FROM "+DBHelper.TABLE_CALENDAR+" WHERE type = 1 AND sid = " + studentID;
            cursor = database.rawQuery(selectQuery, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Only fromDate is read, because insertHolidays stores the same day in both
                // columns.
                Date date = sdf.parse(cursor.getString(0));
                colorCoding.put(date, R.color.HOLIDAY);
                cursor.moveToNext();
            }

            cursor.close();

            return colorCoding;

        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The academic year bounds come from the preferences keys "aca_s_date" and "aca_e_date", in
     * yyyy-MM-dd form. Names the switch does not match, such as "2ndsaturday", add no weekday and
     * are handled by the later blocks. Exceptions are caught here, so getColorCode goes on to add
     * vacations and holidays.
     */
    public void addColorCodesForNonWorkingDays(Set<String> nonWorkingDays, HashMap<Date, Integer> colorCoding){

        try {
            Calendar calendar = Calendar.getInstance();
            Set<Integer> weekdays = new HashSet<>();

            Date start = sdf.parse(sp.getString("aca_s_date", ""));
            Date end = sdf.parse(sp.getString("aca_e_date", ""));

            for (String day : nonWorkingDays) {
                switch (day) {
                    case "sunday":
                        weekdays.add(Calendar.SUNDAY);
                        break;
                    case "monday":
                        weekdays.add(Calendar.MONDAY);
                        break;
                    case "tuesday":
                        weekdays.add(Calendar.TUESDAY);
                        break;
                    case "wednesday":
                        weekdays.add(Calendar.WEDNESDAY);
                        break;
                    case "thursday":
                        weekdays.add(Calendar.THURSDAY);
                        break;
                    case "friday":
                        weekdays.add(Calendar.FRIDAY);
                        break;
                    case "saturday":
                        weekdays.add(Calendar.SATURDAY);
                        break;
                }
            }

            // Steps one day at a time and stops on reaching end, so the end day itself is never
            // tested. For example, with start on a Sunday, end on the next Sunday and {"sunday"},
            // only the first Sunday is marked.
            calendar.setTime(start);
            while (!calendar.getTime().equals(end)) {
                if (weekdays.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                    colorCoding.put(calendar.getTime(), R.color.NONWORKING);
                }
                calendar.add(Calendar.DATE, 1);
            }
            // For each month from the start, sets the Saturday of week 2 as Calendar numbers
            // weeks, which depends on the locale's first day of the week. It marks that day, then
            // moves on one month.
            if(nonWorkingDays.contains("2ndsaturday")){
                calendar.setTime(start);
                while (calendar.getTime().compareTo(end) < 0) {
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    calendar.set(Calendar.WEEK_OF_MONTH, 2);
                    colorCoding.put(calendar.getTime(), R.color.NONWORKING);
                    calendar.add(Calendar.MONTH, 1);
                }
            }
            // Same monthly walk as above, for the Saturday of week 4.
            if(nonWorkingDays.contains("4thsaturday")){
                calendar.setTime(start);
                while (calendar.getTime().compareTo(end) < 0) {
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    calendar.set(Calendar.WEEK_OF_MONTH, 4);
                    colorCoding.put(calendar.getTime(), R.color.NONWORKING);
                    calendar.add(Calendar.MONTH, 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * First looks for an entry that ends exactly on the day, which covers every holiday and the
     * last day of a vacation. Failing that, it looks for a range that contains the day. The text
     * comparisons work because zero-padded yyyy-MM-dd strings sort in day order. Returns the first
     * matching name, or null.
     */
    public String getEventOnDate(Date date){
        String selectDate = sdf.format(date);
        String selectQuery = "SELECT name FROM "+DBHelper.TABLE_CALENDAR+" WHERE toDate = '"+selectDate+"' AND sid = " + studentID;
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            String name = cursor.getString(0);
            cursor.close();
            return name;
        }
        cursor.close();
        selectQuery = "SELECT name FROM "+DBHelper.TABLE_CALENDAR+" WHERE toDate >= '"+selectDate+
                "' AND FROMDATE <= '"+selectDate+"' AND sid = " + studentID;
        cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()){
            String name = cursor.getString(0);
            cursor.close();
            return name;
        }
        cursor.close();

        return null;
    }



    /**
     * Removes only this student's calendar rows; the non-working day set in preferences is left as
     * it is.
     */
    public void clearTable() {
        database.execSQL("DELETE FROM "+DBHelper.TABLE_CALENDAR+" WHERE sid = "+ studentID);
    }

}
