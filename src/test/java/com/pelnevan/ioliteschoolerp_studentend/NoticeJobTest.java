/*
 * Robolectric tests that drive the student app, logged in as Aarav, against the school server that
 * ServerJobBase starts for each test, covering the notice board, teacher notifications and
 * attachment downloads. Each test reaches its screen through choose() or push(), waits with list()
 * until the list has an adapter, and compares rows() or texts() with the seeded items. The seeded
 * dates are relative to today, so the expected texts are rebuilt with day(). Several tests edit
 * the server's live state through seedItem() and State, then refresh or download again to see the
 * app follow the change. download() joins an attachment tap to the DownloadManager service, run by
 * hand, and to the notification that service posts.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NoticeViewActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NotificationViewActivity;
import com.pelnevan.ioliteschoolerp_studentend.utility.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;
import schoolserver.State;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 35-37: the notice board, teacher notifications and their attachment downloads. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobTest extends ServerJobBase {
    /**
     * The Robolectric application; its shadow gives the started services, the granted permissions
     * and the notification manager that the download checks read.
     */
    private final Application android = RuntimeEnvironment.getApplication();

    /** Logs in as Aarav the first time, chooses the drawer row with this title; returns NavActivity. */
    static Activity choose(AppDriver app, SchoolServer server, Activity nav, String row) {
        // A null nav means nothing is set up yet, so the app is pointed at this server and logged
        // in first; otherwise the given NavActivity is kept and only its drawer row is chosen.
        if (nav == null) {
            app.configure(server);
            nav = app.login("aarav.mehta", "Aarav@2024");
        }
        app.choose(row);
        return nav;
    }

    /** Chooses the row and waits for its list. */
    private ListView open(String row, int listId) {
        // Passes null, so each call logs in afresh; each test calls it once, at its start.
        return list(app, choose(app, server, null, row), listId);
    }

    static ListView list(AppDriver app, Activity nav, int listId) {
        // Both halves are needed: the list view exists before its data has come, and rows() would
        // fail on a null adapter.
        app.waitFor(() -> nav.findViewById(listId) != null && ((ListView) nav.findViewById(listId)).getAdapter() != null);
        return nav.findViewById(listId);
    }

    /** The tap on a push notification for Aarav: StartActivity with its extras, then on to NavActivity. */
    static Activity push(AppDriver app, int type, int id) {
        // The "notsid" extra is the same "101" under which the server seeds Aarav's record;
        // "nottype" picks the module and "id" the item within it.
        app.launch(new Intent().putExtra("notsid", "101").putExtra("nottype", type).putExtra("id", id));
        app.idle(2000);
        // As in PushJobTest.restart, the screen follow() returns and the one the first awaitNext()
        // returns are passed over; only the third screen, the NavActivity, is returned.
        app.follow();
        app.awaitNext();
        return app.awaitNext();
    }

    /**
     * Builds expected dates the same way the seed does, relative to the day the test runs: day(-2,
     * "dd-MM-yyyy") gives the date two days back in that form, which matches a row of the board.
     */
    static String day(int days, String pattern) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The texts of the list's rows (each row's TextViews joined by " | "). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows come from the adapter's getView with no view to reuse, so rows scrolled out of
        // sight are read too, not only the list's laid-out children.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(texts(adapter.getView(i, null, list)));
        return rows;
    }

    /**
     * The tests edit the returned object in place and expect the server to serve the edit; a kind
     * and id not in the seed end the test with an AssertionError naming both.
     */
    private JsonObject seedItem(String kind, String idKey, int id) {
        for (JsonElement e : server.state().list(kind))
            if (e.getAsJsonObject().get(idKey).getAsInt() == id)
                return e.getAsJsonObject();
        throw new AssertionError(kind + " " + id);
    }

    /** Taps the attachment row and runs the download service it starts, as Android would; returns the notification text. */
    private String download(Activity screen, int row) {
        TableLayout table = screen.findViewById(R.id.tb_attachment);
        table.getChildAt(row).performClick();
        // The toast shows the tap reached the download; without the storage permission the same
        // tap asks for it instead, as the last test shows.
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(android).getNextStartedService();
        assertEquals(DownloadManager.class.getName(), service.getComponent().getClassName());
        // Robolectric records a started service but does not run it, so the service is built from
        // that intent here and its onCreate and onStartCommand run with flags 0 and start id 1.
        DownloadManager downloader = Robolectric.buildService(DownloadManager.class, service).create().startCommand(0, 1).get();
        // Polls until the service has stopped itself; get(0) then reads the newest notification,
        // which notifications() puts first.
        app.waitFor(() -> shadowOf(downloader).isStoppedBySelf());
        return notifications().get(0);
    }

    /** "title: text" of the posted notifications, newest first. */
    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) android.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each text goes in at index 0, so the last notification the shadow returns ends up first,
        // and download() reads that one.
        for (Notification n : shadowOf(manager).getAllNotifications())
            texts.add(0, n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        return texts;
    }

    private static File downloaded(String name) {
        // The public Downloads directory, where the tests look for the files the service saves.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    @Test
    public void noticeBoardListsTheCurrentNoticesAndOpensOne() {
        ListView list = open("Notice Board", R.id.noticelist);
        // current ones only (start <= today <= end), newest first; not the past, upcoming, deleted or class V notices
        assertEquals(Arrays.asList(day(0, "dd-MM-yyyy") + " | Science Exhibition for Class VIII",
                day(-2, "dd-MM-yyyy") + " | Annual Day Celebrations", day(-10, "dd-MM-yyyy") + " | Term 3 Fees Due"), rows(list));

        // Position 1 is the second row, Annual Day Celebrations, which has an attachment.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity notice = app.follow();
        assertTrue(notice instanceof NoticeViewActivity);
        // The detail text fills in after the screen opens, so the title and text are read only
        // once it is there.
        app.waitFor(() -> app.text(R.id.tv_noticeDetail).length() > 0);
        assertEquals("Annual Day Celebrations", app.text(R.id.noticeTitle));
        assertTrue(app.text(R.id.tv_noticeDetail).startsWith("The Annual Day will be held"));
        assertEquals("Annual Day Programme", texts(notice.findViewById(R.id.tb_attachment)));

        // the server out of reach: the board chosen again stays empty, but shows the stored
        // notices once the user comes back to it from another screen
        Activity nav = app.back();
        // With the server stopped before the row is chosen, the board gets no adapter at all, not
        // even one built from the stored notices.
        server.stop();
        app.choose("Notice Board");
        assertEquals(null, ((ListView) nav.findViewById(R.id.noticelist)).getAdapter());
        app.menu(R.id.action_change_password);
        app.follow();
        app.back();
        // Three rows: the same current notices as at the start, with no server to give them.
        assertEquals(3, rows(list(app, nav, R.id.noticelist)).size());
    }

    @Test
    public void pushOfType0OpensThatNotice() {
        open("Notice Board", R.id.noticelist);
        // Notice 12 is Term 3 Fees Due; the push first lands on NavActivity, which then opens the
        // notice itself.
        assertTrue(push(app, 0, 12) instanceof NavActivity);
        assertTrue(app.awaitNext() instanceof NoticeViewActivity);
        app.waitFor(() -> app.text(R.id.tv_noticeDetail).length() > 0);
        assertEquals("Term 3 Fees Due", app.text(R.id.noticeTitle));
        // That notice has no attachment, so the whole attachments block is hidden.
        assertEquals(View.GONE, app.view(R.id.ll_attachments).getVisibility());
    }

    @Test
    public void refreshTakesTheNoticesChangedAndDeletedSinceTheLastSync() {
        ListView list = open("Notice Board", R.id.noticelist);
        // Kept so that its Refresh menu item can be clicked through the shadow below.
        Activity nav = app.current();
        JsonObject exhibition = seedItem("notices", "noticeid", 13);
        exhibition.addProperty("title", "Science Exhibition moved to the hall");
        // Without touch() the rename would not come with the sync, as notice 15's changed start
        // date shows.
        State.touch(exhibition);
        State.markDeleted(seedItem("notices", "noticeid", 11));
        seedItem("notices", "noticeid", 15).addProperty("startdate", LocalDate.now().toString());

        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        // Three rows before, minus deleted notice 11, gives two; had notice 15 been synced as
        // current, there would be three.
        app.waitFor(() -> list.getAdapter().getCount() == 2);
        // the start date moved without a change of its time stamp, so this sync does not bring it
        assertEquals(Arrays.asList(day(0, "dd-MM-yyyy") + " | Science Exhibition moved to the hall",
                day(-10, "dd-MM-yyyy") + " | Term 3 Fees Due"), rows(list));
    }

    @Test
    public void notificationsAreListedAndOpenWithTheirTeacher() {
        ListView list = open("Notifications", R.id.list);
        assertEquals(Arrays.asList("Library book overdue", "Mathematics test on Monday", "Well done in the quiz"), rows(list));

        // Position 2 is the third row, Well done in the quiz.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(app.follow() instanceof NotificationViewActivity);
        assertEquals("Subject: Well done in the quiz", app.text(R.id.tv_detailviewtitle));
        // The notification date, six days back, is shown as dd-MMM-yyyy, unlike the board's
        // dd-MM-yyyy.
        assertEquals(day(-6, "dd-MMM-yyyy"), app.text(R.id.tv_detailviewdate));
        assertEquals("Aarav answered every question in the class quiz.", app.text(R.id.tv_detailviewcontent).trim());
        assertEquals("- Mrs. Kavita Joshi", app.text(R.id.tv_staffname));
        assertEquals(View.GONE, app.view(R.id.ll_attachments).getVisibility());
    }

    @Test
    public void pushOfType1OpensThatNotificationWhoseAttachmentDownloads() throws Exception {
        open("Notifications", R.id.list);
        // Notification 21 is the Mathematics test; push() returns the drawer, and the notification
        // screen opens next.
        push(app, 1, 21);
        Activity screen = app.awaitNext();
        assertTrue(screen instanceof NotificationViewActivity);
        assertEquals("Subject: Mathematics test on Monday", app.text(R.id.tv_detailviewtitle));
        assertEquals("Revision Sheet", texts(screen.findViewById(R.id.tb_attachment)));

        // Granted before the tap, so download() goes straight to the service without a permission
        // request.
        shadowOf(android).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("fractions_revision.pdf: Download Complete", download(screen, 0));
        // The saved file must match byte for byte the file in the server's files directory.
        byte[] pdf = Files.readAllBytes(server.dir().resolve("files/fractions_revision.pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(downloaded("fractions_revision.pdf").toPath()));

        // a school server that asks for the token on the file too, and streams it without its length
        server.routeDownload("/notification/attachment/", req -> {
            // Any request without that exact token, HEAD included, gets 401 before anything else
            // is looked at.
            if (!token().equals(req.exchange.getRequestHeaders().getFirst("Authorization")))
                return SchoolServer.Response.status(401);
            if (req.method.equals("HEAD"))
                return SchoolServer.Response.file(pdf, "application/pdf", "fractions_revision.pdf");
            // A length of 0 makes HttpExchange send the body chunked, with no Content-Length, so
            // the app has to read to the end of the stream.
            req.exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = req.exchange.getResponseBody()) {
                out.write(pdf);
            }
            throw new IOException("answered");
        });
        // The first file is still there, so this one is saved as fractions_revision(1).pdf.
        assertEquals("fractions_revision(1).pdf: Download Complete", download(screen, 0));
        assertArrayEquals(pdf, Files.readAllBytes(downloaded("fractions_revision(1).pdf").toPath()));
    }

    @Test
    public void noticeAttachmentDownloadsUnderTheServersNameOnceAllowed() throws Exception {
        ListView list = open("Notice Board", R.id.noticelist);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity notice = app.follow();
        app.waitFor(() -> app.text(R.id.tv_noticeDetail).length() > 0);

        // the user denies the storage permission: nothing is downloaded and the screen says so
        ((TableLayout) notice.findViewById(R.id.tb_attachment)).getChildAt(0).performClick();
        // The tap asks for the storage permission instead of downloading; the request is read back
        // so it can be answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(notice).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Taking it off the started-activity queue keeps it from being read as a later screen.
        shadowOf(notice).getNextStartedActivity(); // the system's permission screen
        // Answers the request as the system would after a denial, with the same code and
        // permission the app asked with.
        notice.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant permission to download file", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded("annual_day_programme.pdf").exists());

        // Once granted, the same tap goes straight to the service, and the file keeps the name the
        // server gives it.
        shadowOf(android).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("annual_day_programme.pdf: Download Complete", download(notice, 0));
        byte[] pdf = Files.readAllBytes(server.dir().resolve("files/annual_day_programme.pdf"));
        assertArrayEquals(pdf, Files.readAllBytes(downloaded("annual_day_programme.pdf").toPath()));
        // a second download of the same name is numbered
        assertEquals("annual_day_programme(1).pdf: Download Complete", download(notice, 0));
        assertArrayEquals(pdf, Files.readAllBytes(downloaded("annual_day_programme(1).pdf").toPath()));

        // once the school withdraws the notice, its attachment is no longer served
        State.markDeleted(seedItem("notices", "noticeid", 11));
        // Only the status after the colon is checked.
        assertTrue(download(notice, 0).endsWith(": Download Failed"));
    }
}
