/*
 * Exercises the daily-report screens end to end against the test school server. Each test
 * configures the app, logs in and opens the Daily Report drawer row, then reads cards, opens
 * details, downloads attachments or refreshes. Between steps the tests edit the server's state
 * through report(), State.touch and State.markDeleted, then press Refresh and poll with
 * app.waitFor until the screen shows the sync. The helpers must run in order: openDetails needs
 * the list that openDailyReports has loaded, and download needs write permission granted first.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.dailyreport.DailyReportDetailsActivity;
import com.pelnevan.ioliteschoolerp_studentend.database.DailyReportDataSource;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 40 and 41: the daily reports from the drawer, their details and their attachments. */
@RunWith(RobolectricTestRunner.class)
public class DailyReportJobTest extends ServerJobBase {
    /**
     * D is the date format the list cards show and YMD the one the details screen shows; day()
     * formats an offset from today with either, so the expected strings follow the current date.
     */
    private static final String D = "dd-MM-yyyy", YMD = "yyyy-MM-dd";

    @Test
    public void listOpensDetailsAndSyncs() {
        NavActivity nav = openDailyReports();
        RecyclerView list = nav.findViewById(R.id.recyclerview);
        // Three cards are expected, with start dates 1, 3 and 8 days back, newest first. A card
        // with an end date shows both dates; the Geography card has none and shows only its start.
        assertEquals(Arrays.asList(
                "Mathematics | Linear equations | " + day(-1, D) + " | " + day(2, D),
                "Geography | Rivers of India | " + day(-3, D),
                "Science | Cell structure | " + day(-8, D) + " | " + day(-6, D)), rows(list));

        // Position 1 is the Geography card. Its details have no assignment or remarks, so both
        // show as --, and there is no End Date line.
        Activity details = openDetails(list, 1);
        assertTrue(details instanceof DailyReportDetailsActivity);
        assertEquals("Subject : Geography | Start Date : " + day(-3, YMD) + " | Chapter | Rivers of India | Topic | "
                + "Himalayan rivers | Assignment | -- | Remarks | -- | Attachments | map_practice.png",
                texts(details.findViewById(android.R.id.content)));
        // back() destroys the details screen and resumes the list activity, so the same
        // RecyclerView reference stays usable for the next tap.
        app.back();
        details = openDetails(list, 0);
        assertEquals("Subject : Mathematics | Start Date : " + day(-1, YMD) + " | End Date : " + day(2, YMD)
                + " | Chapter | Linear equations | Topic | Solving equations in one variable | Assignment | "
                + "Exercise 2.1, sums 1 to 10 | Remarks | Revise the solved examples | Attachments | algebra_examples.txt",
                texts(details.findViewById(android.R.id.content)));
        app.back();

        // The school renames one chapter and withdraws another report; Refresh syncs only those.
        report(21).addProperty("chaptername", "Equations in one variable");
        // Report 21 is the Mathematics card and 23 the Science one. touch marks 21 as changed
        // after its rename, and markDeleted withdraws 23, so one sync should update a row and drop
        // another.
        State.touch(report(21));
        State.markDeleted(report(23));
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        // Each poll calls rows(), which idles the looper for 100 ms, so the adapter can rebind
        // before the cards are counted again.
        app.waitFor(() -> rows(list).size() == 2);
        assertEquals("Mathematics | Equations in one variable | " + day(-1, D) + " | " + day(2, D), rows(list).get(0));
        assertEquals("Geography | Rivers of India | " + day(-3, D), rows(list).get(1));
    }

    @Test
    public void pushNotificationOfType8OpensThatReport() {
        // The app is first configured and logged in, then launched again with a notification's
        // extras: "101", type 8 and report id 23.
        app.configure(server);
        app.login("aarav.mehta", "Aarav@2024");
        app.launch(new Intent().putExtra("notsid", "101").putExtra("nottype", 8).putExtra("id", 23));
        // idle(2000) lets the splash delay pass and follow opens what it started. Each awaitNext
        // then opens the next screen the app starts, through NavActivity to the report details.
        app.idle(2000);
        app.follow();
        app.awaitNext();
        assertTrue(app.awaitNext() instanceof NavActivity);
        Activity details = app.awaitNext();
        assertTrue(details instanceof DailyReportDetailsActivity);
        // The details fill in from a background load, so the topic is polled until it is non-empty
        // before it is compared.
        app.waitFor(() -> ((TextView) details.findViewById(R.id.tv_dr_topic)).getText().length() > 0);
        assertEquals("Plant and animal cells", ((TextView) details.findViewById(R.id.tv_dr_topic)).getText().toString());
    }

    @Test
    public void attachmentIsDownloadedOnceThenOpenedFromStorage() throws Exception {
        // A second attachment, with a space in its name, is added before the app loads the report,
        // so the details table gets a second row.
        report(21).getAsJsonArray("attachments").add("class answers.txt");
        Activity details = openDetails(openDailyReports().findViewById(R.id.recyclerview), 0);
        File file = new File(Environment.getExternalStorageDirectory(), "IOLITE/algebra_examples.txt");
        // The file must not exist yet, so the later byte comparison shows that this tap downloaded
        // it.
        assertFalse(file.exists());
        View row = attachmentRow(details);
        row.performClick();
        // The first tap only asks for storage permission. The download starts once the result
        // reaches the activity, as it would after the user allows it.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(details).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.onRequestPermissionsResult(shadowOf(details).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // opened() waits for an ACTION_VIEW intent. Its content URI points into the IOLITE folder
        // of external storage, and the stored bytes must equal the server's copy.
        Intent view = app.opened();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://com.pelnevan.ioliteschoolerp_studentend.provider/external_files/IOLITE/algebra_examples.txt",
                view.getDataString());
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("files/algebra_examples.txt")), Files.readAllBytes(file.toPath()));

        // A later tap opens the stored file at once, with no download.
        row.performClick();
        // getNextStartedActivity is read at once, with no waiting, so the tap on a stored file
        // must start the viewer straight away.
        assertEquals(view.getDataString(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A name with a space is asked for as it is listed.
        ((TableLayout) details.findViewById(R.id.attachment_table)).getChildAt(1).performClick();
        // The URI encodes the space as %20, while the file is stored and fetched under its listed
        // name with the space.
        assertTrue(app.opened().getDataString().endsWith("/IOLITE/class%20answers.txt"));
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("files/class answers.txt")),
                Files.readAllBytes(new File(file.getParentFile(), "class answers.txt").toPath()));
    }

    @Test
    public void aFailedDownloadIsReportedOnceAndNothingIsKept() {
        // The school lists a file it does not have, so the download answers with an error.
        report(21).getAsJsonArray("attachments").add("answers.txt");
        // Permission is granted beforehand, so the tap starts the download with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity details = openDetails(openDailyReports().findViewById(R.id.recyclerview), 0);
        ((TableLayout) details.findViewById(R.id.attachment_table)).getChildAt(1).performClick();
        // Polls until the latest dialog, the download's progress, has closed. Then it checks the
        // error toast, that no viewer was started and that no file was left.
        app.waitFor(() -> !app.dialog().isShowing());
        assertEquals("Can not download this document", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "IOLITE/answers.txt").exists());
    }

    @Test
    public void syncRemovesTheAttachmentsOfAChangedOrDeletedReport() {
        NavActivity nav = openDailyReports();
        RecyclerView list = nav.findViewById(R.id.recyclerview);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both attachments are downloaded first, so the sync has stored files to remove.
        File examples = download(list, 0, "algebra_examples.txt");
        File map = download(list, 1, "map_practice.png");

        // The school changes the map report (its file keeps its name) and deletes the algebra report.
        State.touch(report(22));
        // Report 22 is touched even though its file keeps its name, and 21 is deleted. After the
        // refresh both stored files must be gone, and the local store must hold no attachments for
        // 21.
        State.markDeleted(report(21));
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        app.waitFor(() -> rows(list).size() == 2);
        assertFalse(map.exists());
        assertFalse(examples.exists());
        // Opens the app's local store directly to read what the sync left, and closes it after the
        // query.
        DailyReportDataSource stored = new DailyReportDataSource(nav, "101");
        stored.open();
        assertEquals(0, stored.getDailyReportAttachments(21).size());
        stored.close();

        // With every report deleted on the server, the refresh must hide the list and show the
        // placeholder text.
        for (JsonElement e : server.state().list("dailyreports"))
            State.markDeleted(e.getAsJsonObject());
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        app.waitFor(() -> nav.findViewById(R.id.tv_no_data_available).getVisibility() == View.VISIBLE);
        assertEquals("No data available.", ((TextView) nav.findViewById(R.id.tv_no_data_available)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        // Back from another screen, the placeholder still shows.
        shadowOf(nav).clickMenuItem(R.id.action_change_password);
        // Opening the change-password screen and coming back pauses, stops, restarts and resumes
        // the activity. The placeholder must still show after that cycle.
        app.follow();
        app.back();
        assertEquals(View.VISIBLE, nav.findViewById(R.id.tv_no_data_available).getVisibility());
    }

    /** Opens the report at this list position, downloads its attachment and goes back. */
    private File download(RecyclerView list, int position, String name) {
        // opened() waits for the viewer intent, which shows the download has ended, before back()
        // returns to the list.
        openDetails(list, position);
        attachmentRow(app.current()).performClick();
        app.opened();
        app.back();
        File file = new File(Environment.getExternalStorageDirectory(), "IOLITE/" + name);
        assertTrue(file.exists());
        return file;
    }

    /**
     * Returns the object held in the server's state, so edits made through it change what the
     * server serves next. An unknown id fails the test.
     */
    private JsonObject report(int id) {
        for (JsonElement e : server.state().list("dailyreports"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        throw new AssertionError(id);
    }

    private static String day(int offset, String pattern) {
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** Configure, log in as aarav and choose the Daily Report row of the drawer; waits for the list. */
    private NavActivity openDailyReports() {
        app.configure(server);
        // The photofile key marks the photo as stored. Waiting for it and for the dialog to close
        // keeps the drawer tap from landing under a modal dialog.
        NavActivity nav = (NavActivity) app.login("aarav.mehta", "Aarav@2024");
        // The home page shows modal progress dialogs until its photo has loaded.
        app.waitFor(() -> nav.getSharedPreferences("ConfigPreferences101", 0).contains("photofile")
                && !app.dialog().isShowing());
        // Finds the row titled Daily Report and clicks it as a tap would, then waits until the
        // list has its first card.
        ListView drawer = nav.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((NavItem) drawer.getAdapter().getItem(i)).getTitle().equals("Daily Report"))
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getAdapter().getItemId(i));
        app.waitFor(() -> ((RecyclerView) nav.findViewById(R.id.recyclerview)).getChildCount() > 0);
        return nav;
    }

    /** Taps the card at this position and waits for the details with their attachments. */
    private Activity openDetails(RecyclerView list, int position) {
        // getChildAt indexes the cards laid out on screen, so position counts visible cards. The
        // wait is for attachment rows, which load after the screen opens.
        list.getChildAt(position).performClick();
        Activity details = app.follow();
        app.waitFor(() -> ((TableLayout) details.findViewById(R.id.attachment_table)).getChildCount() > 0);
        return details;
    }

    /**
     * Row 0 belongs to the report's first listed attachment.
     */
    private static View attachmentRow(Activity details) {
        return ((TableLayout) details.findViewById(R.id.attachment_table)).getChildAt(0);
    }

    /** The texts of each card of the list, joined with " | ". */
    private List<String> rows(RecyclerView list) {
        // Idling first lets pending layout and adapter work run, so the children show the latest
        // data before their texts are joined.
        app.idle(100);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }
}
