/*
 * Reads and writes one student's rows in the observation table of the local SQLite database opened
 * through DBHelper. The student ID given at construction is written as sid on insert and filters
 * the reads, the update and the delete. open() must run before the other methods, since each uses
 * the database handle it sets, and close() releases the helper. Rows come back as Observation
 * objects built by cursorToObservation from column positions.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnevan.ioliteschoolerp_studentend.main.Observation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObservationDataSource
{
    private SQLiteDatabase database;
    private DBHelper dbHelper;
    /**
     * Kept as a string so it can be passed as a bound query argument; insertObservation parses it,
     * so a non-numeric value throws NumberFormatException there.
     */
    String studentID;

    public ObservationDataSource(Context context, String studentID)
    {
        dbHelper = new DBHelper(context);
        this.studentID = studentID;
    }

    public void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        dbHelper.close();
    }

    public boolean insertObservation(Observation observation)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("sid", Integer.parseInt(studentID));
        contentValues.put("id", observation.getObservationID());
        contentValues.put("date", observation.getDate());
        contentValues.put("description", observation.getDescription());
        // insert returns the new row ID, or -1 on failure, which becomes false.
        long l = database.insert("observation", null, contentValues);
        return l != -1;
    }

    public int updateObservation(Observation observation)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", observation.getDate());
        contentValues.put("description", observation.getDescription());

        String where = "id = ? AND sid = ?";
        String[] whereArgs = {observation.getObservationID() + "", studentID};
        // Returns the number of rows changed, so 0 means no row had this id for the current
        // student.
        return database.update("observation", contentValues, where, whereArgs);

    }

    public void deleteObservation(int observationId)
    {
        String sql = "DELETE FROM observation WHERE id = ? AND sid = ?";
        // execSQL returns nothing, so a caller cannot tell whether a row matched; an unknown id
        // simply deletes nothing.
        database.execSQL(sql, new Object[]{observationId, studentID});
    }

    public Set<Integer> getObservationIDs()
    {
        Set<Integer> observationIDs = new HashSet<Integer>();

        Cursor cursor = database.rawQuery("SELECT id FROM observation WHERE sid = ?", new String[]{studentID});

        cursor.moveToFirst();

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty set is returned.
        while (!cursor.isAfterLast())
        {
            observationIDs.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();
        return observationIDs;
    }

    public List<Observation> getAllObservations()
    {
        List<Observation> observations = new ArrayList<Observation>();

        Cursor cursor = database.rawQuery("SELECT  * FROM observation WHERE sid = ? ORDER BY date DESC", new String[]{studentID});

        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            Observation observation = cursorToObservation(cursor);
            observations.add(observation);
            cursor.moveToNext();
        }

        cursor.close();
        return observations;
    }

    public void getInfo()
    {
        Cursor cursor = database.rawQuery("PRAGMA table_info(notices)", null);
        if (cursor.moveToFirst())
        {
            do
            {
                Log.d("COLUMN", cursor.getString(1));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    private Observation cursorToObservation(Cursor cursor)
    {
        Observation observation = new Observation();
        // Columns are read by position from SELECT *, skipping index 0 and taking id, date and
        // description from 1 to 3, so this depends on the table's column order.
        observation.setObservationID(cursor.getInt(1));
        observation.setDate(cursor.getString(2));
        observation.setDescription(cursor.getString(3));

        return observation;
    }

}
