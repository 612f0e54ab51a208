/*
 * Robolectric tests that drive the Academics module against the local school server. Each test
 * reaches the grid through academics() and often edits the server's seed state before or between
 * screen visits. Each then compares what the screens show with values read back from views, shared
 * preferences, or the server's own responses. Helpers open the screen that the app starts next and
 * wait until its requests are answered, so assertions run on loaded data.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pelnevan.ioliteschoolerp_studentend.academics.AttendanceActivity;
import com.pelnevan.ioliteschoolerp_studentend.academics.DiaryItem;
import com.pelnevan.ioliteschoolerp_studentend.academics.Meeting;
import com.pelnevan.ioliteschoolerp_studentend.academics.MeetingDetailsActivity;
import com.pelnevan.ioliteschoolerp_studentend.academics.MonthlyAttendanceGraphActivity;
import com.pelnevan.ioliteschoolerp_studentend.academics.TimeTableActivity;
import com.pelnevan.ioliteschoolerp_studentend.academics.ViewTimeTableActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NotificationViewActivity;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schoolserver.State;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcademicsJobTest extends AcademicsJobBase {

    @Test
    public void gridShowsOneButtonPerModuleFlagThatIsOn() {
        // With the diary and exam result flags off, those two buttons must not appear, and the
        // remaining eight keep their order.
        server.state().object("modules").addProperty("diary", false);
        server.state().object("modules").addProperty("examresult", false);
        academics();
        assertEquals(Arrays.asList("Time Table", "Attendance", "Exam Schedule", "Exam Seating Arrangement",
                "Student Performance", "Student Meeting", "Annual Performance", "Monthly Attendance"), grid());
    }

    @Test
    public void timetableWeekOpensOnTodayWithPeriodsAndRefreshReloads() {
        academics();
        assertTrue(open("Time Table") instanceof TimeTableActivity);
        choose(R.id.timetablelistspinner, "VIII A - Regular");
        app.press("View Timetable");
        Activity week = next();
        assertTrue(week instanceof ViewTimeTableActivity);
        ViewPager pager = week.findViewById(R.id.view_pager);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and the pager starts on Monday, so (d+5)%7
        // gives Monday 2→0, Saturday 7→5 and Sunday 1→6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(today, pager.getCurrentItem());
        // The subject text has the teacher on a second line, while periods without a teacher, such
        // as Assembly or Recess, have only one line.
        assertEquals(Arrays.asList("08:00 - 08:20 Assembly", "08:20 - 09:00 Mathematics\nMrs. R. Kulkarni",
                "09:00 - 09:40 English\nMr. A. D'Souza", "09:40 - 10:00 Recess"), day(pager, 0).subList(0, 4));
        // Page 6 is Sunday, which shows only the holiday text and no period rows.
        assertEquals(Arrays.asList("holiday"), day(pager, 6));

        // The edit changes Monday's second period of the second timetable, which is the one chosen
        // in the spinner. The expected row also names a different teacher, so the teacher must
        // follow the new subject.
        seed().getAsJsonArray("timetables").get(1).getAsJsonObject().getAsJsonObject("days")
                .getAsJsonArray("MONDAY").set(1, new JsonPrimitive("Computer Science"));
        // The refresh reuses the same pager, so day() reads the reloaded pages without reopening
        // the screen.
        app.menu(R.id.action_refresh);
        app.settle();
        assertEquals("08:20 - 09:00 Computer Science\nMr. K. Rao", day(pager, 0).get(1));
    }

    /** The rows of a day's page as "time subject", or "holiday" for its holiday text. */
    private List<String> day(ViewPager pager, int day) {
        // Makes the day current so its fragment exists and has a view before it is read.
        pager.setCurrentItem(day);
        app.idle(100);
        // instantiateItem returns the fragment the adapter already holds for that position, so its
        // view can be inspected.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, day)).getView();
        List<String> rows = new ArrayList<>();
        if (page.findViewById(R.id.holiday_text).getVisibility() == View.VISIBLE)
            rows.add("holiday");
        TableLayout table = page.findViewById(R.id.table);
        // Only TableRows that contain a time view count, which skips header rows and any other
        // children of the table.
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow && table.getChildAt(i).findViewById(R.id.time) != null)
                rows.add(((TextView) table.getChildAt(i).findViewById(R.id.time)).getText() + " "
                        + ((TextView) table.getChildAt(i).findViewById(R.id.subject)).getText());
        return rows;
    }

    @Test
    public void attendanceCalendarColoursDaysByTheServersCodes() throws Exception {
        academics();
        Map<String, String> codes = codes();
        // Requires each of the four codes so that every colour in the mapping is checked at least
        // once.
        assertTrue(codes.containsValue("A") && codes.containsValue("L") && codes.containsValue("Z") && codes.containsValue("P"));
        assertEquals(expectedColours(codes), calendar(open("Attendance")));
        app.back();
        // A second visit after going back must colour the days exactly as the first one did.
        assertEquals(expectedColours(codes), calendar(open("Attendance")));
    }

    /** The server's code of each day of the year so far. */
    private Map<String, String> codes() throws Exception {
        // The year start that the app stored for student 101 becomes the first day of the range.
        String from = RuntimeEnvironment.getApplication().getSharedPreferences("ConfigPreferences101", 0).getString("aca_s_date", "");
        String url = base() + "/attendanceurl?fromDate=" + from + "&toDate=" + LocalDate.now();
        JsonArray list = JsonParser.parseString(get(url, Map.of("Authorization", token()))).getAsJsonObject().getAsJsonArray("attendance");
        Map<String, String> codes = new HashMap<>();
        // The list has one code per day from the start, so entry 0 is the start date and entry 3
        // is three days later.
        for (int i = 0; i < list.size(); i++)
            codes.put(LocalDate.parse(from).plusDays(i).toString(), list.get(i).getAsString());
        return codes;
    }

    private Map<String, Integer> expectedColours(Map<String, String> codes) {
        // Keyed by first character, so a code such as "N/A" takes the 'N' colour, white.
        Map<Character, Integer> colour = Map.of('P', R.color.green, 'A', R.color.red, 'L', R.color.leaveColor,
                'Z', R.color.sky_blue, 'N', R.color.white);
        Map<String, Integer> expected = new HashMap<>();
        codes.forEach((day, code) -> expected.put(day, ContextCompat.getColor(RuntimeEnvironment.getApplication(), colour.get(code.charAt(0)))));
        return expected;
    }

    /** The colour of each day on the attendance screen's calendar. */
    private Map<String, Integer> calendar(Activity screen) {
        assertTrue(screen instanceof AttendanceActivity);
        // The Caldroid fragment is attached only after the screen's data arrives, so the test
        // waits for it.
        app.waitFor(() -> ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.attendanceCalendar) != null);
        CaldroidFragment calendar = (CaldroidFragment) ((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.attendanceCalendar);
        Map<String, Integer> colours = new HashMap<>();
        // Caldroid keys are date4j DateTimes, whose "YYYY-MM-DD" format yields the same text as
        // LocalDate.toString, so these keys match codes(). The cast holds because the screen's
        // drawables come from Utilities.getColorDrawables.
        calendar.getBackgroundForDateTimeMap().forEach((day, drawable) -> colours.put(day.format("YYYY-MM-DD"), ((ColorDrawable) drawable).getColor()));
        return colours;
    }

    @Test
    public void attendanceDaysNotMarkedYetAreAskedAgainOnALaterVisit() throws Exception {
        academics();
        // The first visit lets the app store the days it saw, including the ones not yet marked.
        calendar(open("Attendance"));
        app.back();
        List<String> unmarked = new ArrayList<>();
        codes().forEach((day, code) -> {
            if (code.equals("N/A"))
                unmarked.add(day);
        });
        // Without at least one "N/A" day, the later check would prove nothing.
        assertFalse(unmarked.isEmpty());
        // Moving the unmarked days into the absent list makes the server now report them as
        // absent.
        JsonObject record = seed().getAsJsonArray("attendance").get(0).getAsJsonObject();
        record.add("unmarked", new JsonArray());
        unmarked.forEach(day -> record.getAsJsonArray("absent").add(day));
        Map<String, String> codes = codes();
        // A later visit must show the new codes for those days, not the "N/A" colours from the
        // first visit.
        Map<String, Integer> shown = calendar(open("Attendance"));
        app.settle();
        assertEquals(expectedColours(codes), shown);
    }

    @Test
    public void onTheFirstDayOfTheYearTheCalendarIsShown() {
        // When the year starts today, the screen must still show the calendar, even though no day
        // gets a colour.
        server.state().object("academicyear").addProperty("start", LocalDate.now().toString());
        academics();
        assertTrue(calendar(open("Attendance")).isEmpty());
    }

    @Test
    public void monthlyAttendanceGoOpensTheGraphOfTheChosenYear() throws Exception {
        // The years are kept aside so they can be restored for the second visit.
        JsonArray years = seed().remove("years").getAsJsonArray();
        academics();
        open("Monthly Attendance");
        app.press("Go"); // no year to choose yet: Go opens nothing
        // A null here means pressing Go with an empty spinner started no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        app.back();
        seed().add("years", years);
        open("Monthly Attendance");
        // The label joins the calendar years of the day 150 days back and the day 215 days ahead.
        // Those two years can be the same.
        String year = LocalDate.now().minusDays(150).getYear() + "-" + LocalDate.now().plusDays(215).getYear();
        choose(R.id.sp_year, year);
        app.press("Go");
        Activity graph = app.awaitNext();
        assertTrue(graph instanceof MonthlyAttendanceGraphActivity);
        WebView web = graph.findViewById(R.id.wv_performance_graph);
        String url = shadowOf(web).getLastLoadedUrl();
        // yearId=8 is the id that the chosen year carries in the seeded years list.
        assertEquals(base() + "/studentAttendanceGraphURL?yearId=8", url);
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(token(), headers.get("Authorization"));
        // Fetching the same URL with the same headers shows the page that the WebView would
        // render.
        String page = get(url, headers);
        assertTrue(page.contains("Monthly Attendance " + year));
        // The month is formatted in Locale.US so its short name does not depend on the test
        // machine's locale.
        assertTrue(page.contains(LocalDate.now().format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US))));
    }

    @Test
    public void diaryListsTopicsATapShowsTheEntryAndAPushOpensIt() {
        academics();
        Activity diary = open("Student Diary");
        ListView list = diary.findViewById(R.id.list);
        assertEquals("Mathematics: revise chapter 5", ((DiaryItem) list.getItemAtPosition(0)).getTopic());
        assertEquals("Science project: the solar system", ((DiaryItem) list.getItemAtPosition(1)).getTopic());
        assertEquals(2, list.getCount());
        // Clicking position 1 must open the second topic; the title gets a "Subject: " prefix.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity entry = app.awaitNext();
        assertTrue(entry instanceof NotificationViewActivity);
        assertEquals("Subject: Science project: the solar system", app.text(R.id.tv_detailviewtitle));
        assertEquals("Bring chart paper and clay on Friday.\nWork in groups of four.", app.text(R.id.tv_detailviewcontent));

        // Push type 2 with id 302 must open the diary entry for the first topic, not the one
        // opened by the earlier tap.
        push(2, 302);
        assertTrue(app.awaitNext() instanceof NotificationViewActivity);
        assertEquals("Subject: Mathematics: revise chapter 5", app.text(R.id.tv_detailviewtitle));

        app.back();
        app.back();
        app.rotate(); // the grid the push opened is rebuilt
        app.idle(100);
        // After the rotation no activity is started, so recreating the screen does not replay the
        // push navigation.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void diaryRefreshBringsTheChangesAndDeletionsSinceTheLastSync() {
        JsonArray entries = seed().getAsJsonArray("diary");
        JsonObject changed = entries.get(1).getAsJsonObject(), gone = entries.get(0).getAsJsonObject();
        // Entry 306 is loaded on the first visit and later renamed without a change date, so the
        // refresh leaves its old topic.
        JsonObject unsynced = changed.deepCopy();
        unsynced.addProperty("id", "306");
        unsynced.addProperty("topic", "Library books due");
        entries.add(unsynced);
        academics();
        Activity diary = open("Student Diary");
        // Renamed without a change date, so an incremental sync does not bring it.
        unsynced.addProperty("topic", "Not synced");
        changed.addProperty("topic", "Mathematics: revise chapters 5 and 6");
        // touch gives the entry a change date and markDeleted flags the other one, so an
        // incremental sync brings both.
        State.touch(changed);
        State.markDeleted(gone);
        JsonObject added = changed.deepCopy();
        added.addProperty("id", "305");
        added.addProperty("topic", "Sports day practice");
        entries.add(added);
        app.menu(R.id.action_refresh);
        app.settle();
        ListView list = diary.findViewById(R.id.list);
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            topics.add(((DiaryItem) list.getItemAtPosition(i)).getTopic());
        // The order is sorted because only the set of topics is checked. Entry 0 is removed, entry
        // 1 is renamed, 305 is new and 306 is unchanged.
        topics.sort(null);
        assertEquals(Arrays.asList("Library books due", "Mathematics: revise chapters 5 and 6", "Sports day practice"), topics);
    }

    @Test
    public void meetingsListATapShowsTheTeachersFeedbackAndAPushOpensIt() {
        academics();
        Activity meetings = open("Student Meeting");
        ListView list = meetings.findViewById(R.id.meetinglist);
        assertEquals(2, list.getCount());
        // The meeting is found by id 401, so the test does not depend on the order of the list.
        int ptm = ((Meeting) list.getItemAtPosition(0)).getMeetingId() == 401 ? 0 : 1;
        list.performItemClick(list.getChildAt(ptm), ptm, ptm);
        Activity details = next();
        assertTrue(details instanceof MeetingDetailsActivity);
        assertEquals("Parent-teacher meeting, term 1", app.text(R.id.meeting_title));
        assertEquals("Room 12", app.text(R.id.meeting_room));
        assertEquals(View.VISIBLE, details.findViewById(R.id.feedback_layout).getVisibility());
        assertEquals("Steady progress", app.text(R.id.meeting_feed_title));
        // The feedback description is loaded into the WebView as data, not as a URL.
        assertTrue(shadowOf((WebView) details.findViewById(R.id.meeting_feed_desc)).getLastLoadData().data.contains("geometry"));

        // Push type 5 with id 402 opens the meeting that has no feedback, so its layout is hidden.
        push(5, 402);
        Activity other = next();
        assertEquals("Science exhibition planning", app.text(R.id.meeting_title));
        assertEquals(View.GONE, other.findViewById(R.id.feedback_layout).getVisibility());
    }

    @Test
    public void aTimetableTheServerNoLongerListsIsForgotten() {
        academics();
        Activity list = open("Time Table");
        app.press("View Timetable");
        next();
        // Both files end in 101, the current student's id. Both keys end in 12, tied to the
        // timetable just viewed, which is the spinner's default first entry.
        SharedPreferences workingDays = RuntimeEnvironment.getApplication().getSharedPreferences("timetable101", 0);
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("ConfigPreferences101", 0);
        assertTrue(workingDays.contains("workingDays12") && config.contains("ttflag12"));
        app.back();
        // Removing the first timetable on the server must make a refresh drop both stored keys and
        // leave one spinner entry.
        seed().getAsJsonArray("timetables").remove(0);
        app.menu(R.id.action_refresh);
        app.settle();
        assertFalse(workingDays.contains("workingDays12") || config.contains("ttflag12"));
        assertEquals(1, ((Spinner) list.findViewById(R.id.timetablelistspinner)).getCount());
    }
}
