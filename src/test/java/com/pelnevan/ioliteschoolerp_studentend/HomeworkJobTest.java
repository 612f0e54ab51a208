/*
 * Robolectric tests that drive the student app against a test school server, reading and changing
 * its homework records through server.state(). Each test logs in through openHomework, which waits
 * for the home page to settle and then clicks the drawer row titled "HW / Assignment". It reaches
 * a homework's details through openDetails, which taps a list row with real touch events and waits
 * for the attachment table to fill. Expected texts are built by day() relative to today, so they
 * hold on any run date. Attachment checks look for files under IOLITE on external storage and
 * compare their bytes with the server's files directory.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.homework.HomeworkDetailsActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NavItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.State;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 38 and 39: the homework list and details from the drawer, and their attachments. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkJobTest extends ServerJobBase {
    /**
     * D is the day-first form that list dates and detail dates use; YMD is the ISO form the list
     * shows after "Completed on".
     */
    private static final String D = "dd-MM-yyyy", YMD = "yyyy-MM-dd";

    /**
     * Returns the server's own record object, so changes made to it reach the app on its next
     * request; an id missing from the list fails the test with an AssertionError.
     */
    private JsonObject homework(int id) {
        for (JsonElement e : server.state().list("homework"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        throw new AssertionError(id);
    }

    /**
     * Formats today plus offset days; for example, offset -5 gives the date five days back, and
     * offset 0 gives today.
     */
    private static String day(int offset, String pattern) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
    }

    @Test
    public void listShowsCurrentAndPastAndOpensDetailsAndSyncs() {
        NavActivity nav = openHomework();
        ListView list = nav.findViewById(R.id.homework_list);
        // The Current and Past headers are rows too, so positions count them: Current is 0, its
        // homework 1 and 2, Past 3, and the past homework 4 and 5.
        assertEquals(Arrays.asList("Current",
                "Plant cell model | subject :Science | " + day(-5, D) + " to " + day(0, D) + " | Pending",
                "Fractions practice | subject :Mathematics | " + day(-1, D) + " to " + day(3, D) + " | Pending",
                "Past",
                "Hindi poem | subject :Hindi | " + day(-14, D) + " to " + day(-10, D) + " | Completed on " + day(-11, YMD),
                "Essay: My village | subject :English | " + day(-12, D) + " to " + day(-4, D) + " | Completed on " + day(-6, YMD)),
                NoticeJobTest.rows(list));

        // A tap on the Past header must start nothing; peekNextStartedActivity checks this without
        // taking an intent off the queue.
        tap(list, 3);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Activity details = openDetails(nav, 5);
        assertTrue(details instanceof HomeworkDetailsActivity);
        // The replaceAll drops the label texts Start date, Submission date and Attachments, so
        // only values and the other labels are compared.
        assertEquals("Essay: My village | Assignment | Completed On " + day(-6, D) + " | Subject : English | "
                + day(-12, D) + " | " + day(-4, D) + " | Marks : 17/20 | Remarks : Well written | essay_rubric.pdf",
                texts(details.findViewById(android.R.id.content)).replaceAll(" \\| (Start date|Submission date|Attachments)", ""));
        // The description is loaded into a WebView as HTML, so it is read back from the shadow's
        // last loaded data.
        assertEquals("<p>Write an essay of 300 words about a village you know.</p>",
                shadowOf((WebView) details.findViewById(R.id.data)).getLastLoadData().data);
        app.back();

        // The school changes one homework and withdraws another; Refresh syncs only those.
        JsonObject fractions = homework(11), plantCell = homework(12);
        fractions.addProperty("title", "Fractions and decimals");
        State.touch(fractions);
        State.markDeleted(plantCell);
        // The wait for five rows stands for the sync having run, since the withdrawn homework
        // leaves six rows five.
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        app.waitFor(() -> NoticeJobTest.rows(list).size() == 5);
        // Row 1 now shows the renamed homework, because Current holds only it; the Past header
        // moves to 2 and Hindi poem to 3.
        assertEquals("Fractions and decimals", NoticeJobTest.rows(list).get(1).split(" \\| ")[0]);
        assertEquals("Hindi poem", NoticeJobTest.rows(list).get(3).split(" \\| ")[0]);
    }

    @Test
    public void pushNotificationOfType3OpensThatHomework() {
        app.configure(server);
        app.login("aarav.mehta", "Aarav@2024");
        // Type 3 with id 13 points at the essay homework; the student id 101 is the same one used
        // in the ConfigPreferences101 name.
        app.launch(new Intent().putExtra("notsid", "101").putExtra("nottype", 3).putExtra("id", 13));
        app.idle(2000);
        // Follows the chain the launch starts: the first awaited activity is passed over, then
        // NavActivity, then the details it opens for the pushed id.
        app.follow();
        app.awaitNext();
        assertTrue(app.awaitNext() instanceof NavActivity);
        Activity details = app.awaitNext();
        assertTrue(details instanceof HomeworkDetailsActivity);
        assertEquals("Essay: My village", ((TextView) details.findViewById(R.id.tv_hw_title)).getText().toString());
    }

    @Test
    public void attachmentIsDownloadedOnceThenOpenedFromStorage() throws Exception {
        Activity details = openDetails(openHomework(), 2);
        File file = new File(Environment.getExternalStorageDirectory(), "IOLITE/fractions_worksheet.pdf");
        // The file must not exist yet, so the click below takes the download path rather than
        // opening a stored copy.
        assertFalse(file.exists());
        View row = attachmentRow(details, 0);
        assertEquals("fractions_worksheet.pdf", texts(row));
        // The first click only asks for the storage permission; the test grants it and reports the
        // result itself, which starts the download.
        row.performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(details).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.onRequestPermissionsResult(shadowOf(details).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent view = app.opened();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries a content URI under the app's provider authority, not a raw file
        // path.
        assertEquals("content://com.pelnevan.ioliteschoolerp_studentend.provider/external_files/IOLITE/fractions_worksheet.pdf",
                view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("files/fractions_worksheet.pdf")), Files.readAllBytes(file.toPath()));

        // A later tap opens the stored file at once, with no download.
        row.performClick();
        // app.opened took the first intent, so the next started activity is the one from the
        // second click, with the same URI.
        assertEquals(view.getDataString(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedDownloadIsReportedOnceAndNothingIsKept() {
        // The school lists a file it does not have, so the download answers with an error.
        homework(14).getAsJsonArray("attachments").add("answers.pdf");
        // Granted before the click, so no permission request comes between the click and the
        // download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attachmentRow(openDetails(openHomework(), 4), 0).performClick();
        // The progress dialog closing marks the end of the failed download.
        app.waitFor(() -> !app.dialog().isShowing());
        assertEquals("Can not download this document", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "IOLITE/answers.pdf").exists());
    }

    @Test
    public void syncRemovesTheStoredFilesOfAChangedOrWithdrawnHomework() throws Exception {
        // Gives homework 14 (list position 4 below) a first attachment whose name holds a space.
        homework(14).getAsJsonArray("attachments").add("class answers.txt");
        NavActivity nav = openHomework();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File worksheet = download(nav, 2, "fractions_worksheet.pdf");
        File rubric = download(nav, 5, "essay_rubric.pdf");
        // A name with a space is asked for as it is listed.
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("files/class answers.txt")),
                Files.readAllBytes(download(nav, 4, "class answers.txt").toPath()));

        // The school changes the worksheet homework (its file keeps its name) and withdraws the essay.
        State.touch(homework(11));
        State.markDeleted(homework(13));
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        ListView list = nav.findViewById(R.id.homework_list);
        // Five rows are left: six minus the withdrawn essay.
        app.waitFor(() -> list.getAdapter().getCount() == 5);
        // Both stored files are removed, the changed homework's one even though its file name is
        // unchanged.
        assertFalse(worksheet.exists());
        assertFalse(rubric.exists());
        // Its details come again, with the attachment listed once.
        Activity details = openDetails(nav, 2);
        // One row only: loading the details again must not append the same attachment a second
        // time.
        assertEquals(1, ((TableLayout) details.findViewById(R.id.attachment_table)).getChildCount());
        app.back();

        // Withdrawing every homework empties the list, which the screen shows by hiding the
        // ListView and showing txtNoHomework.
        for (JsonElement e : server.state().list("homework"))
            State.markDeleted(e.getAsJsonObject());
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        app.waitFor(() -> nav.findViewById(R.id.txtNoHomework).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Opens the homework at this list position, downloads its first attachment and goes back. */
    private File download(NavActivity nav, int position, String name) {
        // Expects the storage permission to be granted already; app.opened waits for the view
        // intent, after which the file must exist.
        Activity details = openDetails(nav, position);
        attachmentRow(details, 0).performClick();
        app.opened();
        app.back();
        File file = new File(Environment.getExternalStorageDirectory(), "IOLITE/" + name);
        assertTrue(file.exists());
        return file;
    }

    private Activity openDetails(NavActivity nav, int position) {
        tap(nav.findViewById(R.id.homework_list), position);
        Activity details = app.follow();
        // Waits for at least one attachment row, so only homework that lists an attachment can be
        // opened this way.
        app.waitFor(() -> ((TableLayout) details.findViewById(R.id.attachment_table)).getChildCount() > 0);
        return details;
    }

    /**
     * Returns null when the table has fewer than i + 1 rows.
     */
    private static View attachmentRow(Activity details, int i) {
        return ((TableLayout) details.findViewById(R.id.attachment_table)).getChildAt(i);
    }

    /** Configure, log in as aarav and choose the Homework row of the drawer; waits for the list. */
    private NavActivity openHomework() {
        app.configure(server);
        NavActivity nav = (NavActivity) app.login("aarav.mehta", "Aarav@2024");
        // The home page shows modal progress dialogs until its photo has loaded.
        app.waitFor(() -> nav.getSharedPreferences("ConfigPreferences101", 0).contains("photofile")
                && !app.dialog().isShowing());
        ListView drawer = nav.findViewById(R.id.left_drawer);
        // The row is found by title, but getChildAt(i) takes it as child i, which holds only while
        // the drawer is unscrolled from its top.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((NavItem) drawer.getAdapter().getItem(i)).getTitle().equals("HW / Assignment"))
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getAdapter().getItemId(i));
        // A set adapter marks the homework list as loaded.
        app.waitFor(() -> ((ListView) nav.findViewById(R.id.homework_list)).getAdapter() != null);
        return nav;
    }

    /** Taps the row at this position of the list, as a finger would. */
    private void tap(ListView list, int position) {
        // setSelection scrolls the row into view; the idle lets layout run, so the child is found
        // by subtracting the first visible position.
        list.setSelection(position);
        app.idle(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The row's centre in the list's coordinates, where the touch events are aimed.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN then UP 50 ms later at the same point is a tap, which the ListView turns into an
        // item click; the last idle lets the click and any activity it starts run.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle(500);
    }
}
