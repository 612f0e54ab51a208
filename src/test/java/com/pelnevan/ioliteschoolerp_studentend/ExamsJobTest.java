/*
 * Checks the Academics exam screens: schedule, seating, result, student performance and annual
 * performance. Each test opens a screen, chooses an exam or year in its list and presses the view
 * button. It then inspects the screen that opens. For WebView screens, it also fetches the
 * requested page with the same headers. Dates and academic-year labels are computed from today, so
 * they match data seeded relative to the current day.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.pelnevan.ioliteschoolerp_studentend.academics.ExamScheduleViewActivity;
import com.pelnevan.ioliteschoolerp_studentend.academics.ExamSeatingViewActivity;
import com.pelnevan.ioliteschoolerp_studentend.academics.PerformanceGraphActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamsJobTest extends AcademicsJobBase {

    private static String dmy(int days) {
        // Today shifted by the given days in dd-MM-yyyy format. For example, dmy(-38) is the date
        // 38 days ago.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    private static String year(int back) {
        // Builds the academic-year label "start-end", taking the start year from 150 days ago and
        // the end year from 215 days ahead. Both shifts cross a year boundary near the same day of
        // the year, so on most days the two years differ by one. Subtracting back moves both
        // years, so year(2) is the label two academic years earlier.
        return (LocalDate.now().minusDays(150).getYear() - back) + "-" + (LocalDate.now().plusDays(215).getYear() - back);
    }

    /** On the exam list: chooses the exam and presses the view button; returns the screen it opens. */
    private Activity view(String exam, String button) {
        choose(R.id.examslist, exam);
        app.press(button);
        return next();
    }

    /** Each subject of the schedule shown: its date and its detail lines. */
    private Map<String, List<String>> schedule(Activity screen) {
        assertTrue(screen instanceof ExamScheduleViewActivity);
        ExpandableListView list = screen.findViewById(R.id.examScheduleList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, List<String>> subjects = new HashMap<>();
        // A missing adapter yields an empty map instead of a failure.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            View group = adapter.getGroupView(i, false, null, list);
            // Slot 0 holds the group's date and the remaining slots hold its child lines. For
            // example, three children give four lines.
            String[] lines = new String[adapter.getChildrenCount(i) + 1];
            lines[0] = ((TextView) group.findViewById(R.id.examdate)).getText().toString();
            for (int j = 1; j < lines.length; j++)
                lines[j] = (String) adapter.getChild(i, j - 1);
            // Results are keyed by subject name, so a repeated subject would overwrite the earlier
            // one.
            subjects.put(((TextView) group.findViewById(R.id.examsubject)).getText().toString(), Arrays.asList(lines));
        }
        return subjects;
    }

    @Test
    public void examScheduleShowsEachSubjectAndIsShownFromTheCacheOffline() {
        academics();
        open("Exam Schedule");
        Map<String, List<String>> shown = schedule(view("Half Yearly Examination", "View Exam Schedule"));
        // The half-yearly exam has four subjects. The next line checks the full detail list for
        // one of them.
        assertEquals(4, shown.size());
        assertEquals(Arrays.asList(dmy(-38), "Date & Time: " + dmy(-38) + " 10:00:00 AM", "Min Marks: 28", "Max Marks: 80",
                "Duration(Minutes): 180", "Exam Type: Written", "Grading Type:Marks"), shown.get("Mathematics"));
        assertEquals("Date & Time: " + dmy(-36) + " 02:00:00 PM", shown.get("Computer Science").get(1));
        app.back();
        // The annual exam has no schedule, so its screen shows the "no schedule" view.
        Activity none = view("Annual Examination", "View Exam Schedule");
        assertEquals(View.VISIBLE, none.findViewById(R.id.noschedulefound).getVisibility());
        app.back();
        app.back();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline. Reopening the schedule must
        // then give the same map as the online run, taken from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        open("Exam Schedule");
        assertEquals(shown, schedule(view("Half Yearly Examination", "View Exam Schedule")));
    }

    @Test
    public void examSeatingShowsSubjectDateAndRoom() {
        academics();
        open("Exam Seating Arrangement");
        Activity seating = view("Unit Test 2", "View Exam Seating");
        assertTrue(seating instanceof ExamSeatingViewActivity);
        ListView list = seating.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        // getView with a null convert view builds the third row afresh for inspection.
        View science = list.getAdapter().getView(2, null, list);
        assertEquals("Science", ((TextView) science.findViewById(R.id.examSeatingSubject)).getText());
        assertEquals(dmy(12) + " 11:30", ((TextView) science.findViewById(R.id.examSeatingTime)).getText());
        assertEquals("Science Lab", ((TextView) science.findViewById(R.id.examSeatingRoom)).getText());
        app.back();
        view("Annual Examination", "View Exam Seating");
        assertEquals("Seating Arrangement Not Available", app.text(R.id.txtnoitems));
    }

    /** The page the WebView was asked to load, fetched with the headers it was given; checks the URL and the token. */
    private String page(Activity screen, int webView, String url) throws Exception {
        WebView web = screen.findViewById(webView);
        // The WebView loads its URL asynchronously, so the test waits for one to be recorded. It
        // then checks both the URL and that the Authorization header carries the session token.
        app.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(base() + url, shadowOf(web).getLastLoadedUrl());
        assertEquals(token(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        return get(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
    }

    @Test
    public void examResultViewOpensTheResultPageOfTheChosenExam() throws Exception {
        academics();
        Activity results = open("Exam Result");
        // Choosing a year reloads the exam list for that year, so the screen is settled before the
        // exam is chosen.
        choose(R.id.yearlist, year(0));
        app.settle();
        choose(R.id.examresultlist, "Half Yearly Examination");
        app.press("View Result");
        Activity page = app.awaitNext();
        assertTrue(page instanceof WebViewActivity);
        String html = page(page, R.id.webView, "/examresult?examId=502");
        assertTrue(html.contains("Half Yearly Examination - Result"));
        assertTrue(html.contains("<td>Computer Science</td><td>20</td><td>7</td><td>18</td><td>Pass</td>"));
        assertTrue(html.contains("Total: 213 / 260 (81.9%)"));

        app.back();
        // Two years back there are no results. The screen shows a toast and disables the view
        // button.
        choose(R.id.yearlist, year(2));
        app.settle();
        assertEquals("Results are not available", ShadowToast.getTextOfLatestToast());
        assertFalse(results.findViewById(R.id.viewresultbutton).isEnabled());
    }

    @Test
    public void studentPerformanceViewOpensThePerformancePageOfTheChosenExam() throws Exception {
        academics();
        Activity list = open("Student Performance");
        choose(R.id.examperformancelist, "Unit Test 1");
        app.press("View Performance");
        String html = page(app.awaitNext(), R.id.webView, "/studentperformance?examId=501");
        assertTrue(html.contains("Unit Test 1 - Performance"));
        assertTrue(html.contains("<td>Science</td><td>25</td><td>19</td><td>20.0</td><td>23</td>"));

        app.back();
        choose(R.id.yearlist, year(2));
        app.settle();
        assertEquals("No performance found", ShadowToast.getTextOfLatestToast());
        assertFalse(list.findViewById(R.id.viewperformancebutton).isEnabled());
    }

    @Test
    public void annualPerformanceGoOpensTheGraphOfTheChosenYear() throws Exception {
        // Removes the years from the seed before the screen opens, so the spinner is empty and Go
        // starts no activity. The years are then put back, and the screen reopened.
        JsonArray years = seed().remove("years").getAsJsonArray();
        academics();
        open("Annual Performance");
        app.press("Go"); // no year to choose yet: Go opens nothing
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        app.back();
        seed().add("years", years);
        open("Annual Performance");
        choose(R.id.sp_year, year(1));
        app.press("Go");
        Activity graph = app.awaitNext();
        assertTrue(graph instanceof PerformanceGraphActivity);
        // The year one back maps to yearId 7 in the seeded data.
        String html = page(graph, R.id.wv_performance_graph, "/studentAnnualPerformanceURL?yearId=7");
        assertTrue(html.contains("Annual Performance " + year(1)));
        assertTrue(html.contains("<td>Annual Examination</td><td>131 / 160</td><td>81.9%</td>"));
    }
}
