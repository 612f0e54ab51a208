/*
 * Defines the schema of the local SQLite file school.db and keeps it at version 4. The public
 * constants give table and column names to the data-source classes, such as CalendarDataSource,
 * which build their SQL from them. The private create statements are run together by onCreate for
 * a new file. For an existing file, onUpgrade runs only the version steps it lacks, in ascending
 * order. Every table has an sid column, so several students' rows share each table, and queries
 * filter by student on it.
 */
package com.pelnevan.ioliteschoolerp_studentend.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * File name under the app's database directory; every DBHelper instance opens this same file.
     */
    private static final String DATABASE_NAME = "school.db";
    /**
     * Raising this makes the framework call onUpgrade with the stored version. A new step needs
     * its own oldVersion block there, and the same change in onCreate so fresh installs match
     * upgraded ones.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Kept only so onUpgrade can reach SharedPreferences; the framework passes it the database but
     * no Context.
     */
    Context context;


    // Comman column
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DAY = "dayNo";
    public static final String COLUMN_HOUR = "hours";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_STARTDATE = "startdate";
    public static final String COLUMN_ENDDATE = "enddate";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_SUBJECT = "subject";
    /**
     * Present in every table created here, so rows for several students can share one table; reads
     * and deletes select one student's rows with it.
     */
    public static final String COLUMN_STUDENTID = "sid";
    public static final String COLUMN_TEACHER = "teacher";
    public static final String COLUMN_RECESS = "recess";
    public static final String COLUMN_ASSEMBLY = "assembly";
    public static final String COLUMN_ATTENDANCE = "attendance";
    public static final String COLUMN_TIMETABLEID = "timetableID";
    public static final String COLUMN_SLOT = "slot";
    public static final String COLUMN_MARKS = "marks";



    // Common attachments
    public static final String ATTACH_ID = "attachId";
    public static final String ATTACH_LINK = "attachLink";
    public static final String ATTACH_NAME = "attachName";

    // Notification columns
    public static final String COLUMN_DATA = "data";
    public static final String TABLE_NOTIFICATIONS = "notifications";


    /**
     * No primary key or unique constraint, so inserting the same notification id twice leaves two
     * rows. priority is the only column that may be null.
     */
    private static final String DATABASE_CREATE_NOTIFICATIONS = "create table "+ TABLE_NOTIFICATIONS
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_ID + " integer not null,"
            + COLUMN_DATE + " text not null,"
            + COLUMN_TEACHER + " text not null,"
            + COLUMN_SUBJECT + " text not null,"
            + COLUMN_PRIORITY + " integer,"
            + COLUMN_DATA + " text not null);";

    // Notice Colums
    public static final String TABLE_NOTICE = "notices";

    /**
     * Keyed by nothing; the data column may be null while title and both dates are required.
     * Attachments live in noticeAttachments, linked by id and sid.
     */
    private static final String DATABASE_CREATE_NOTICES = "create table "+ TABLE_NOTICE
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_ID + " integer not null,"
            + COLUMN_TITLE + " text not null,"
            + COLUMN_STARTDATE + " text not null,"
            + COLUMN_ENDDATE + " text not null,"
            + COLUMN_DATA + " text);";

    // Attendance Colums
    public static final String TABLE_ATTENDANCE = "attendance";
    /**
     * Several constants share a string, such as this one, COLUMN_DATE and COLUMN_DIARY_DATE, all
     * "date"; they name the same kind of column in different tables.
     */
    public static final String COLUMN_ATTENDANCE_DATE = "date";
    public static final String COLUMN_ATTENDANCE_ATT = "att";

    /**
     * The composite key allows one attendance row per student per date. A plain insert of a second
     * row for the same pair fails with a constraint error, and SQLiteDatabase.insert returns -1
     * for it.
     */
    private static final String DATABASE_CREATE_ATTENDANCE = "create table "+ TABLE_ATTENDANCE
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_ATTENDANCE_DATE + " text,"
            + COLUMN_ATTENDANCE_ATT + " text,"
            + "CONSTRAINT pk_ATTENDANCE PRIMARY KEY (" + COLUMN_STUDENTID + "," +COLUMN_ATTENDANCE_DATE + "));";


    // Diary Colums
    public static final String TABLE_DIARY = "diary";
    public static final String COLUMN_DIARY_DATE = "date";
    public static final String COLUMN_DIARY_TOPIC = "topic";
    public static final String COLUMN_DIARY_CONTENT = "content";

    /**
     * One row per diary entry, with id and date required and topic and content optional; there is
     * no key, so duplicates are kept.
     */
    private static final String DATABASE_CREATE_DIARY = "create table "+ TABLE_DIARY
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_ID + " integer not null,"
            + COLUMN_DIARY_DATE + " text not null,"
            + COLUMN_DIARY_TOPIC + " text,"
            + COLUMN_DIARY_CONTENT + " text);";


    // Observation Colums
    public static final String TABLE_OBSERVATION = "observation";
    public static final String COLUMN_OBSERVATION_DATE = "date";
    public static final String COLUMN_OBSERVATION_DESCRIPTION = "description";

    /**
     * Same layout as the diary table, with a single description text column.
     */
    private static final String DATABASE_CREATE_OBSERVATION = "create table "+ TABLE_OBSERVATION
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_ID + " integer not null,"
            + COLUMN_OBSERVATION_DATE + " text not null,"
            + COLUMN_OBSERVATION_DESCRIPTION + " text);";



    // Calendar Colums
    public static final String TABLE_CALENDAR = "calendar";
    public static final String COLUMN_CALENDAR_FROMDATE = "fromDate";
    public static final String COLUMN_CALENDAR_TODATE = "toDate";
    public static final String COLUMN_CALENDAR_NAME = "name";
    public static final String COLUMN_CALENDAR_TYPE = "type";

    /**
     * CalendarDataSource writes type 1 for holidays, with fromDate equal to toDate, and type 2 for
     * vacation ranges. It stores both dates as yyyy-MM-dd text, so range checks can compare them
     * as strings.
     */
    private static final String DATABASE_CREATE_CALENDAR = "create table "+ TABLE_CALENDAR
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_CALENDAR_FROMDATE + " text not null,"
            + COLUMN_CALENDAR_TODATE + " text not null,"
            + COLUMN_CALENDAR_NAME + " text,"
            + COLUMN_CALENDAR_TYPE + " integer);";


    // Exam Schedule Colums
    public static final String TABLE_EXAMSCHEDULE = "examschedule";
    public static final String COLUMN_EXAMSCHEDULE_EXAMID = "examid";
    public static final String COLUMN_EXAMSCHEDULE_SUBJECT = "subject";
    public static final String COLUMN_EXAMSCHEDULE_DATETIME = "datetime";
    public static final String COLUMN_EXAMSCHEDULE_MINMARKS = "minmarks";
    public static final String COLUMN_EXAMSCHEDULE_MAXMARKS = "maxmarks";
    public static final String COLUMN_EXAMSCHEDULE_DURATION = "duration";
    public static final String COLUMN_EXAMSCHEDULE_EXAMTYPE = "examtype";
    public static final String COLUMN_EXAMSCHEDULE_GRADINGTYPE = "gradingtype";

    /**
     * Every column is not null, so an insert missing any of them fails. Marks, duration and the
     * type fields are stored as text, not numbers.
     */
    private static final String DATABASE_CREATE_EXAMSCHEDULE = "create table "+ TABLE_EXAMSCHEDULE
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_EXAMSCHEDULE_EXAMID + " integer not null,"
            + COLUMN_EXAMSCHEDULE_SUBJECT + " text not null,"
            + COLUMN_EXAMSCHEDULE_DATETIME + " text not null,"
            + COLUMN_EXAMSCHEDULE_MINMARKS + " text not null,"
            + COLUMN_EXAMSCHEDULE_MAXMARKS + " text not null,"
            + COLUMN_EXAMSCHEDULE_DURATION + " text not null,"
            + COLUMN_EXAMSCHEDULE_EXAMTYPE + " text not null,"
            + COLUMN_EXAMSCHEDULE_GRADINGTYPE + " text not null)";


    // Exam Seating Colums
    public static final String TABLE_EXAMSEATING = "examseating";
    public static final String COLUMN_EXAMSEATING_EXAMID = "examid";
    public static final String COLUMN_EXAMSEATING_SUBJECT = "subject";
    public static final String COLUMN_EXAMSEATING_DATETIME = "datetime";
    public static final String COLUMN_EXAMSEATING_ROOMNAME = "roomname";

    /**
     * Seating rows repeat examid, subject and datetime from the schedule and add the room; nothing
     * links the two tables but those values.
     */
    private static final String DATABASE_CREATE_EXAMSEATING = "create table "+ TABLE_EXAMSEATING
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_EXAMSEATING_EXAMID + " integer not null,"
            + COLUMN_EXAMSEATING_SUBJECT + " text not null,"
            + COLUMN_EXAMSEATING_DATETIME + " text not null,"
            + COLUMN_EXAMSEATING_ROOMNAME + " text not null)";



    // TimeTable
    public static final String TABLE_TIMETABLE = "timetable";
    public static final String COLUMN_TIMETABLE_SUBJECT = "subject";
    public static final String COLUMN_TIMETABLE_TEACHER = "teacher";

    /**
     * slot is the only column allowed to be null besides the flags, teacher and subject. recess,
     * assembly and attendance are integer columns, and dayNo and hours are required text.
     */
    private static final String DATABASE_CREATE_TIMETABLE = "create table "+ TABLE_TIMETABLE
            + "("+ COLUMN_SLOT +" integer,"
            + COLUMN_TIMETABLEID +" integer not null,"
            + COLUMN_STUDENTID +" integer not null,"
            + COLUMN_DAY +" text not null,"
            + COLUMN_HOUR +" text not null,"
            + COLUMN_RECESS +" integer,"
            + COLUMN_ASSEMBLY +" integer,"
            + COLUMN_ATTENDANCE +" integer,"
            + COLUMN_TIMETABLE_TEACHER +" text,"
            + COLUMN_TIMETABLE_SUBJECT +" text);";

    // Meeting
    public static final String TABLE_MEETING = "meeting";

    public static final String COLUMN_MEETING_ID = "meetingID";
    public static final String COLUMN_MEETING_TITLE = "title";
    public static final String COLUMN_MEETING_DATE = "date";
    public static final String COLUMN_MEETING_TIME = "time";
    public static final String COLUMN_MEETING_STAFFNAME = "staffname";
    public static final String COLUMN_MEETING_ROOM = "room";
    public static final String COLUMN_MEETING_DESCRIPTION = "description";


    /**
     * title and staffname are required; date, time, room and description may be null.
     */
    private static final String DATABASE_CREATE_MEETING = "create table "+ TABLE_MEETING
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_MEETING_ID +" integer not null,"
            + COLUMN_MEETING_TITLE +" text not null,"
            + COLUMN_MEETING_DATE +" text,"
            + COLUMN_MEETING_TIME +" text,"
            + COLUMN_MEETING_ROOM +" text,"
            + COLUMN_MEETING_DESCRIPTION +" text,"
            + COLUMN_MEETING_STAFFNAME +" text not null)";


    // Homework
    public static final String TABLE_HOMEWORK = "homework";

    // Common columns
    public static final String COLUMN_HW_ID = "homeworkID";
    public static final String COLUMN_HW_TITLE = "title";
    public static final String COLUMN_HW_SDATE = "startdate";
    public static final String COLUMN_HW_EDATE = "enddate";
    public static final String COLUMN_HW_SUBJECT = "subject";
    public static final String COLUMN_HW_TYPE = "type";
    public static final String COLUMN_HW_DATA = "homeworkData";

    // Completed Home Work
    public static final String COLUMN_HW_CDATE = "completiondate";
    public static final String COLUMN_HW_OBMARKS = "obtainedmarks";
    public static final String COLUMN_HW_STATUS = "status";
    public static final String COLUMN_HW_REMARKS = "remarks";

    /**
     * Holds both assigned and completed homework in one row per homework id. The completion fields
     * stay null until filled, and obtainedmarks is text up to ten characters. The version-2 step
     * drops and rebuilds this table.
     */
    private static final String DATABASE_CREATE_HOMEWORK = "create table "+ TABLE_HOMEWORK
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_HW_ID +" integer not null,"
            + COLUMN_HW_TITLE +" text,"
            + COLUMN_HW_SDATE +" text,"
            + COLUMN_HW_EDATE +" text,"
            + COLUMN_HW_SUBJECT +" text,"
            + COLUMN_MARKS +" integer,"
            + COLUMN_HW_TYPE +" integer,"
            + COLUMN_HW_DATA + " text,"
            + COLUMN_HW_CDATE + " text,"
            + COLUMN_HW_OBMARKS + " varchar(10),"
            + COLUMN_HW_STATUS + " integer,"
            + COLUMN_HW_REMARKS + " text);";


    public static final String TABLE_HOMEWORK_ATTACHMENTS = "homeworkAttachments";
    public static final String COLUMN_HW_ATTACHMENTS = "homeworkAttachmentNames";

    /**
     * The three-column key allows many attachment names per homework, but the same name only once
     * for a given student and homework.
     */
    private static final String DATABASE_CREATE_HOMEWORK_ATTACHMENT = "create table "+ TABLE_HOMEWORK_ATTACHMENTS
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_HW_ID +" integer not null,"
            + COLUMN_HW_ATTACHMENTS +" text,"
            + "CONSTRAINT pk_ATTACHMENT PRIMARY KEY ("+ COLUMN_STUDENTID +"," +COLUMN_HW_ID+ "," + COLUMN_HW_ATTACHMENTS + "))";


    public static final String TABLE_ACHIEVEMENT = "achievement";
    public static final String COLUMN_ACHIEVEMENT_DATE = "date";
    public static final String COLUMN_ACHIEVEMENT_TITLE = "title";
    public static final String COLUMN_ACHIEVEMENT_DESCRIPTION = "description";
    public static final String COLUMN_ACHIEVEMENT_STUDENT = "student";

    /**
     * The student column was added in version 3; onCreate includes it, and older files gain it
     * through the ALTER in onUpgrade.
     */
    private static final String DATABASE_CREATE_ACHIEVEMENT = "create table " + TABLE_ACHIEVEMENT
            + " ( "+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_ID +" integer not null," +
            COLUMN_ACHIEVEMENT_DATE + " text not null," +
            COLUMN_ACHIEVEMENT_TITLE + " text not null," +
            COLUMN_ACHIEVEMENT_DESCRIPTION + " text not null," +
            COLUMN_ACHIEVEMENT_STUDENT + " varchar(100))";


    public static final String TABLE_NOTICE_ATTACHMENTS = "noticeAttachments";

    /**
     * attachId is assigned by SQLite on insert. Rows are tied to a notice only by id and sid;
     * there is no foreign key, so deleting a notice leaves this table unchanged.
     */
    private static final String DATABASE_CREATE_NOTICE_ATTACHMENTS = "create table "+ TABLE_NOTICE_ATTACHMENTS
            + "("+ ATTACH_ID + " integer primary key autoincrement,"
            + COLUMN_ID + " integer not null,"
            + COLUMN_STUDENTID +" integer not null,"
            + ATTACH_NAME +" varchar(100),"
            + ATTACH_LINK +" varchar(255))";

    public static final String TABLE_NOTIFICATION_ATTACHMENTS = "notificationAttachments";

    /**
     * Same layout as noticeAttachments, keyed to a notification by id and sid.
     */
    private static final String DATABASE_CREATE_NOTFICATION_ATTACHMENT = "create table "+ TABLE_NOTIFICATION_ATTACHMENTS
            + "("+ ATTACH_ID + " integer primary key autoincrement,"
            + COLUMN_ID + " integer not null,"
            + COLUMN_STUDENTID +" integer not null,"
            + ATTACH_NAME +" varchar(100),"
            + ATTACH_LINK +" varchar(255))";



    public static final String TABLE_DAILYREPORT = "dailyreport";

    // Common columns
    public static final String COLUMN_DR_ID = "dailyreportID";
    public static final String COLUMN_DR_SDATE = "startdate";
    public static final String COLUMN_DR_EDATE = "enddate";
    public static final String COLUMN_DR_CHAPTER = "chapter";
    public static final String COLUMN_DR_SUBJECT = "subject";
    public static final String COLUMN_DR_TOPIC = "topic";
    public static final String COLUMN_DR_ASSIGNMENT = "assignmentdata";
    public static final String COLUMN_DR_REMARKS = "remarks";
    public static final String COLUMN_DR_ATTACHMENTS = "attachments";

    /**
     * startdate and enddate are text. The version-4 step rewrote older values to year-first order
     * so they compare as text in day order.
     */
    private static final String DATABASE_CREATE_DAILYREPORT = "create table "+ TABLE_DAILYREPORT
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_DR_ID +" integer not null,"
            + COLUMN_DR_CHAPTER +" varchar(255),"
            + COLUMN_DR_SDATE +" varchar(20),"
            + COLUMN_DR_EDATE +" varchar(20),"
            + COLUMN_DR_SUBJECT +" varchar(50),"
            + COLUMN_DR_TOPIC + " text,"
            + COLUMN_DR_ASSIGNMENT + " text,"
            + COLUMN_DR_REMARKS + " text);";
    public static final String TABLE_DAILYREPORT_ATTACHMENTS = "dailyreport_attachment";
    /**
     * Same keying rule as homework attachments: each file name appears once per student and
     * report.
     */
    private static final String DATABASE_CREATE_DAILYREPORT_ATTACHMENT = "create table "+ TABLE_DAILYREPORT_ATTACHMENTS
            + "("+ COLUMN_STUDENTID +" integer not null,"
            + COLUMN_DR_ID +" integer not null,"
            + COLUMN_DR_ATTACHMENTS +" text,"
            + "CONSTRAINT pk_DR_ATTACHMENT PRIMARY KEY ("+ COLUMN_STUDENTID +"," +COLUMN_DR_ID+ "," + COLUMN_DR_ATTACHMENTS + "))";


    /**
     * The database is not opened here. The first getWritableDatabase or getReadableDatabase call
     * opens it and runs onCreate or onUpgrade as needed.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs once, when school.db does not yet exist, and builds every table at the current schema.
     * No statement declares a foreign key, so their order does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d("DATABASE", "CREATING DATABASE");
        // Common Tables
        database.execSQL(DATABASE_CREATE_NOTIFICATIONS);
        database.execSQL(DATABASE_CREATE_NOTICES);
        database.execSQL(DATABASE_CREATE_ATTENDANCE);
        database.execSQL(DATABASE_CREATE_DIARY);
        database.execSQL(DATABASE_CREATE_OBSERVATION);
        database.execSQL(DATABASE_CREATE_CALENDAR);
        database.execSQL(DATABASE_CREATE_EXAMSCHEDULE);
        database.execSQL(DATABASE_CREATE_EXAMSEATING);

        // TimeTable
        database.execSQL(DATABASE_CREATE_TIMETABLE);

        // Exta tables
        database.execSQL(DATABASE_CREATE_MEETING);

        // Homework
        database.execSQL(DATABASE_CREATE_HOMEWORK);
        database.execSQL(DATABASE_CREATE_HOMEWORK_ATTACHMENT);

        // Achievements
        database.execSQL(DATABASE_CREATE_ACHIEVEMENT);

        // Notification Attachments
        database.execSQL(DATABASE_CREATE_NOTICE_ATTACHMENTS);
        database.execSQL(DATABASE_CREATE_NOTFICATION_ATTACHMENT);

        // Daily Report
        database.execSQL(DATABASE_CREATE_DAILYREPORT);
        database.execSQL(DATABASE_CREATE_DAILYREPORT_ATTACHMENT);

    }

    /**
     * Each block runs when the stored version is below its number, so steps add up. A file at
     * version 1 runs all three in order, while one at version 3 runs only the last. Blocks that
     * rebuild tables discard their rows; the others keep data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(DBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");


        if (oldVersion < 2) {
            // Clear each student's last homework sync date so homework is fetched from the server again
            SharedPreferences accounts = context.getSharedPreferences("Users", Context.MODE_PRIVATE);
            // Student ids come from the "Users" preferences under "studentIDs"; a missing set
            // yields an empty one, so the loop does nothing.
            Set<String> studentIDs = new HashSet<>(accounts.getStringSet("studentIDs", new HashSet<String>()));
            for (String studentID : studentIDs) {
                // Same per-student file name that CalendarDataSource builds from its FILE_CONFIG
                // field.
                SharedPreferences sp = context.getSharedPreferences("ConfigPreferences" + studentID, Context.MODE_PRIVATE);
                sp.edit().remove("lasthomeworksyncdate").commit();
            }

            // Dropping both homework tables before recreating them loses their rows. Together with
            // the cleared sync date, this lets the next sync fetch all homework again.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_HOMEWORK);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_HOMEWORK_ATTACHMENTS);
            database.execSQL(DATABASE_CREATE_HOMEWORK);
            database.execSQL(DATABASE_CREATE_HOMEWORK_ATTACHMENT);

        }

        // Creates the tables that appeared in version 3. Files older than that never had them,
        // because onCreate ran with the earlier schema.
        if (oldVersion < 3) {
            database.execSQL(DATABASE_CREATE_NOTICE_ATTACHMENTS);
            database.execSQL(DATABASE_CREATE_NOTFICATION_ATTACHMENT);
            database.execSQL(DATABASE_CREATE_DAILYREPORT);
            database.execSQL(DATABASE_CREATE_DAILYREPORT_ATTACHMENT);
            // Files made by version-3-or-later onCreate already have this column; the ALTER runs
            // only for files older than version 3, which lack it.
            database.execSQL("ALTER TABLE " + TABLE_ACHIEVEMENT + " ADD COLUMN " + COLUMN_ACHIEVEMENT_STUDENT + " varchar(100);");
        }

        // Reorders day-month-year text into year-month-day. substr from position 7 takes the year,
        // positions 4 and 5 the month, and positions 1 and 2 the day. So a value shaped DD-MM-YYYY
        // becomes YYYY-MM-DD. The LIKE filter limits the update to values containing two hyphens,
        // and null dates are left as they are.
        if (oldVersion < 4) {
            database.execSQL("UPDATE " + TABLE_DAILYREPORT + " SET " + COLUMN_DR_SDATE + " = " +
                    "substr(" + COLUMN_DR_SDATE + ", 7) || '-' || substr(" + COLUMN_DR_SDATE + ", 4, 2) || '-' || substr(" + COLUMN_DR_SDATE + ", 1, 2) WHERE " + COLUMN_DR_SDATE + " LIKE '%-%-%';");
            database.execSQL("UPDATE " + TABLE_DAILYREPORT + " SET " + COLUMN_DR_EDATE + " = " +
                    "substr(" + COLUMN_DR_EDATE + ", 7) || '-' || substr(" + COLUMN_DR_EDATE + ", 4, 2) || '-' || substr(" + COLUMN_DR_EDATE + ", 1, 2) WHERE " + COLUMN_DR_EDATE + " LIKE '%-%-%';");
            Log.d("Query", "Exected......................................................................");
        }
    }


}
