/*
 * Robolectric tests of the log sheet pages, student observations, the query form and the academic
 * calendar, run against the test server whose data they change through server.state(). Screens are
 * reached through NoticeJobTest helpers: open picks a drawer row and push simulates a
 * notification, and both keep the resulting activity in nav. The card, calendar and menu helpers
 * then look up their views in nav. Log sheet cards are read by binding each adapter position into
 * a new view holder, so the whole page is seen whatever is laid out. Calendar checks read the
 * Caldroid fragment's background map and click its date grid, and all dates are relative to today.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;

import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.main.LogsheetDetailActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NotificationViewActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 42-46: log sheets and their attachments, observations, queries and the academic calendar. */
@RunWith(RobolectricTestRunner.class)
public class LogsheetJobTest extends ServerJobBase {
    /**
     * The screen last reached; each open and push replaces it, so later helpers look up views in
     * the current screen.
     */
    private Activity nav;

    private void open(String row) {
        nav = NoticeJobTest.choose(app, server, nav, row);
    }

    private void push(int type, int id) {
        nav = NoticeJobTest.push(app, type, id);
    }

    private static String day(int days, String pattern) {
        return NoticeJobTest.day(days, pattern);
    }

    // --- log sheets

    /** The log sheet cards on screen: "title | date". */
    @SuppressWarnings("unchecked")
    private List<String> cards() {
        // Binds each position into a fresh holder of view type 0 rather than reading on-screen
        // views, so cards lists every card of the page; this relies on the adapter having one view
        // type.
        RecyclerView list = nav.findViewById(R.id.recyclerview);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            cards.add(texts(holder.itemView));
        }
        return cards;
    }

    private String title(int card) {
        // The title is the text before the first " | ".
        return cards().get(card).split(" \\| ")[0];
    }

    /** Presses a paging or filter button and waits for the new page. */
    private void pressAndWait(int button) {
        // Snapshot of the cards plus the page number; the wait ends once either differs, so a
        // press that reloads an identical page never meets it.
        String before = String.join(",", cards()) + app.text(R.id.et_pageno);
        app.click(button);
        app.waitFor(() -> !(String.join(",", cards()) + app.text(R.id.et_pageno)).equals(before));
    }

    /** Picks a date in the picker that the date button opens. */
    private void pick(int button, int daysFromToday) {
        // DatePickerDialog months are zero-based, hence getMonthValue() - 1; the positive button
        // hands the date to the app, and idle(0) runs what that posts.
        app.click(button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate d = LocalDate.now().plusDays(daysFromToday);
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        app.idle(0);
    }

    @Test
    public void logsheetsArePagedFilteredByDateAndOpen() {
        open("Log Sheet");
        app.waitFor(() -> !cards().isEmpty());
        // Five cards a page, newest first; "/ 3" is the page count for all log sheets.
        assertEquals(Arrays.asList("Mathematics: Fractions and Decimals | " + day(-1, "dd-MM-yyyy"),
                "Science: Cell Structure | " + day(-2, "dd-MM-yyyy"), "English: Letter Writing | " + day(-3, "dd-MM-yyyy"),
                "Hindi: Kavita Path | " + day(-6, "dd-MM-yyyy"), "Social Science: The Mughal Empire | " + day(-8, "dd-MM-yyyy")), cards());
        assertEquals("/ 3", app.text(R.id.tv_totalpage));

        pressAndWait(R.id.btn_nextPage);
        assertEquals("2", app.text(R.id.et_pageno));
        assertEquals("Mathematics: Linear Equations", title(0));
        // Typing 3 and pressing search jumps straight to the last page, which holds two cards.
        app.type(R.id.et_pageno, "3");
        pressAndWait(R.id.btn_search);
        assertEquals(Arrays.asList("Science: Crop Production | " + day(-34, "dd-MM-yyyy"),
                "Social Science: Resources | " + day(-41, "dd-MM-yyyy")), cards());
        // Next on the last page keeps 3, so no wait is needed as nothing reloads.
        app.click(R.id.btn_nextPage);
        assertEquals("3", app.text(R.id.et_pageno));

        // the log sheets from 15 to 2 days ago, from the first page on
        pick(R.id.btn_fromdate, -15);
        pick(R.id.btn_todate, -2);
        // The date button shows the picked day unpadded, in d-M-yyyy, unlike the cards.
        assertEquals(day(-15, "d-M-yyyy"), app.text(R.id.btn_fromdate));
        // A new filter restarts at page 1; the range from 15 to 2 days back spans two pages.
        pressAndWait(R.id.btn_get_logsheet);
        assertEquals("1", app.text(R.id.et_pageno));
        assertEquals("/ 2", app.text(R.id.tv_totalpage));
        assertEquals("Science: Cell Structure", title(0));
        pressAndWait(R.id.btn_nextPage);
        assertEquals(Arrays.asList("Science: Force and Pressure", "Computer Science: Spreadsheets"),
                Arrays.asList(title(0), title(1)));

        RecyclerView list = nav.findViewById(R.id.recyclerview);
        // The idle lets the RecyclerView lay out the second page, so a view holder exists for
        // position 1.
        app.idle(100);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(app.follow() instanceof LogsheetDetailActivity);
        app.waitFor(() -> app.text(R.id.tv_logsheet_title).length() > 0);
        assertEquals("Computer Science: Spreadsheets", app.text(R.id.tv_logsheet_title));
        // The opened card is dated 15 days back, the range's first day, so the from bound is
        // inclusive.
        assertEquals("Date : " + day(-15, "dd-MM-yyyy"), app.text(R.id.tv_logsheet_date));
        assertEquals("Formulas and cell references.", app.text(R.id.tv_logsheet_desc).trim());
        // A log sheet without attachments hides the attachment section.
        assertEquals(View.GONE, app.view(R.id.ll_attachment).getVisibility());
    }

    @Test
    public void logsheetFilterAndPageNumberErrors() {
        open("Log Sheet");
        app.waitFor(() -> !cards().isEmpty());
        app.click(R.id.btn_get_logsheet);
        // The checks run in order: from date, then to date, then their order; from -3 and to -4
        // fails because to is earlier.
        assertEquals("Please select from date", ShadowToast.getTextOfLatestToast());
        pick(R.id.btn_fromdate, -3);
        app.click(R.id.btn_get_logsheet);
        assertEquals("Please select to date", ShadowToast.getTextOfLatestToast());
        pick(R.id.btn_todate, -4);
        app.click(R.id.btn_get_logsheet);
        assertEquals("To Date should be equal to or greater than selected From Date", ShadowToast.getTextOfLatestToast());

        // 4 is past the three pages, 0 is below one and empty is no number; each is refused and
        // the field is reset to 1.
        for (String page : new String[]{"4", "0", ""}) {
            // Reset so each round reads its own toast, not the previous round's.
            ShadowToast.reset();
            app.type(R.id.et_pageno, page);
            app.click(R.id.btn_search);
            assertEquals("Invalid Page Number", ShadowToast.getTextOfLatestToast());
            assertEquals("1", app.text(R.id.et_pageno));
        }

        // a range with no log sheet: the message, and no paging bar
        pick(R.id.btn_fromdate, -5);
        // No log sheet falls between 5 and 4 days back.
        pick(R.id.btn_todate, -4);
        app.click(R.id.btn_get_logsheet);
        app.waitFor(() -> cards().isEmpty());
        assertEquals(View.VISIBLE, app.view(R.id.tv_no_logsheet_msg).getVisibility());
        assertEquals(View.GONE, app.view(R.id.paging_layout).getVisibility());

        // the server out of reach: the page asked for fails, and the screen says so
        pick(R.id.btn_fromdate, -15);
        // pressAndWait loads the filtered page first, so the search after the stop must fetch from
        // a server that is down.
        pressAndWait(R.id.btn_get_logsheet);
        server.stop();
        app.click(R.id.btn_search);
        app.waitFor(() -> "Log sheets could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushOfType7OpensThatLogsheetWhoseAttachmentDownloadsIntoIoliteAndOpens() throws Exception {
        // Adds an attachment with no extension to the first stored log sheet; the sheet opened
        // below lists it second.
        server.state().list("logsheets").get(0).getAsJsonObject().getAsJsonArray("attachments").add("fractions_answers");
        open("Log Sheet");
        // Type 7 with id 41 opens that log sheet on top of the log sheet screen.
        push(7, 41);
        Activity sheet = app.awaitNext();
        assertTrue(sheet instanceof LogsheetDetailActivity);
        app.waitFor(() -> app.text(R.id.tv_logsheet_title).length() > 0);
        assertEquals("Mathematics: Fractions and Decimals", ((AppCompatActivity) sheet).getSupportActionBar().getTitle());
        TableLayout table = sheet.findViewById(R.id.attachment_table);
        assertEquals("fractions_worksheet.pdf | fractions_answers", texts(table));

        // asked for the storage permission, the user allows it
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        table.getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(sheet).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(sheet).getNextStartedActivity(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported by hand with the request code that was asked for, which starts the
        // download.
        sheet.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        app.waitFor(() -> shadowOf(sheet).peekNextStartedActivity() != null);

        // The saved name puts the log sheet id before the extension: fractions_worksheet.pdf
        // becomes fractions_worksheet_41.pdf.
        File saved = new File(Environment.getExternalStorageDirectory(), "IOLITE/fractions_worksheet_41.pdf");
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("files/fractions_worksheet.pdf")), Files.readAllBytes(saved.toPath()));
        Intent view = shadowOf(sheet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.pelnevan.ioliteschoolerp_studentend.provider/external_files/IOLITE/fractions_worksheet_41.pdf",
                view.getData().toString());

        // a name without an extension is saved under the same name and opened too
        table.getChildAt(1).performClick();
        // With no extension, _41 is appended at the end of the name.
        assertTrue(app.opened().getData().toString().endsWith("/IOLITE/fractions_answers_41"));
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("files/fractions_answers")),
                Files.readAllBytes(new File(saved.getParentFile(), "fractions_answers_41").toPath()));

        // the second tap opens the saved file without fetching it again
        server.stop();
        table.getChildAt(0).performClick();
        assertEquals(view.getData(), shadowOf(sheet).getNextStartedActivity().getData());

        // a file not saved, with the server out of reach: one try, which says so, and no file
        assertTrue(saved.delete());
        table.getChildAt(0).performClick();
        app.waitFor(() -> "Can not download this document".equals(ShadowToast.getTextOfLatestToast()));
        // Settles all pending work, so the checks below see the final state after the single
        // attempt.
        app.settle();
        assertFalse(saved.exists());
        assertNull(shadowOf(sheet).getNextStartedActivity());
    }

    // --- observations

    @Test
    public void observationsAreListedByDateAndOpenAlsoFromAPush() {
        open("Student Observation");
        ListView list = NoticeJobTest.list(app, nav, R.id.list);
        // Rows show only the date, newest first.
        assertEquals(Arrays.asList(day(-4, "dd-MM-yyyy"), day(-12, "dd-MM-yyyy")), NoticeJobTest.rows(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity seen = app.follow();
        assertTrue(seen instanceof NotificationViewActivity);
        assertEquals("Student Observation", ((AppCompatActivity) seen).getSupportActionBar().getTitle());
        // The detail shows the date with a text month, dd-MMM-yyyy, unlike the list.
        assertEquals(day(-4, "dd-MMM-yyyy"), app.text(R.id.tv_detailviewdate));
        assertEquals("Aarav took part eagerly in the group discussion.\nHe helped his team summarise the points.",
                app.text(R.id.tv_detailviewcontent).trim());

        // Type 4 with id 32 opens the other observation directly.
        push(4, 32);
        assertTrue(app.awaitNext() instanceof NotificationViewActivity);
        assertEquals("Handwriting needs more care in the science notebook.", app.text(R.id.tv_detailviewcontent).trim());
    }

    // --- queries

    @Test
    public void queriesGoToTheClassTeacherOrTheAdministrator() {
        open("Queries");
        // Empty fields are refused on the screen before any request, so nothing is stored.
        app.press("Submit");
        assertEquals("Enter Query Subject!", ShadowToast.getTextOfLatestToast());
        app.type(R.id.et_query_subject, "Bus timing");
        app.press("Submit");
        assertEquals("Enter Query Content!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.state().stored("queries").isEmpty());

        app.type(R.id.et_query_text, "When does the bus leave after the annual day?");
        // The checkbox picks the recipient: checked sends to the class teacher, which the toast
        // confirms.
        app.click(R.id.cb_send_query_to_CT);
        assertEquals(" Your query will be submitted to class teacher", ShadowToast.getTextOfLatestToast());
        assertEquals("Your query has been successfully submitted to Class Teacher", send());
        // After a successful send, both fields are cleared.
        assertEquals("", app.text(R.id.et_query_subject));
        assertEquals("", app.text(R.id.et_query_text));

        // Unchecking sends the next query to the administrator.
        app.click(R.id.cb_send_query_to_CT);
        app.type(R.id.et_query_subject, "Fee receipt");
        app.type(R.id.et_query_text, "Please send the term 2 receipt again.");
        assertEquals("Your query has been successfully submitted to Administrator", send());

        // only blanks: the server refuses it, and the form keeps the text
        app.type(R.id.et_query_subject, "  ");
        app.type(R.id.et_query_text, "Is there school on Saturday?");
        // A blank subject passes the screen's check but the server refuses it; the final list of
        // two confirms it was not stored.
        assertEquals("Please enter the subject and the content of the query", send());
        assertEquals("Is there school on Saturday?", app.text(R.id.et_query_text));

        List<String> stored = new ArrayList<>();
        for (JsonObject q : server.state().stored("queries"))
            stored.add(q.get("studentid").getAsString() + " to " + q.get("to").getAsString() + ": " + q.get("subject").getAsString());
        assertEquals(Arrays.asList("101 to Class Teacher: Bus timing", "101 to Administrator: Fee receipt"), stored);
    }

    /** Presses Submit and returns the message the dialog shows, closing it. */
    private String send() {
        // Keeps the dialog shown before, so the wait accepts only a newer one; ProgressDialog
        // extends AlertDialog, so it is excluded to pass over the sending spinner.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        app.press("Submit");
        app.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() && !(d instanceof android.app.ProgressDialog);
        });
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(shown).getMessage().toString();
        // OK closes the message dialog, leaving the form ready for the next send.
        app.press("OK");
        app.idle(0);
        return message;
    }

    // --- academic calendar

    /** The month view once it shows its colours (a new one, not previous). */
    private CaldroidFragment calendar(CaldroidFragment previous) {
        // Waits for a fragment that differs from previous, is resumed and has colours set, so a
        // reopened screen is not mistaken for the old one.
        app.waitFor(() -> {
            CaldroidFragment c = (CaldroidFragment) ((AppCompatActivity) nav).getSupportFragmentManager().findFragmentById(R.id.academicCalendar);
            return c != null && c != previous && c.isResumed() && !c.getBackgroundForDateTimeMap().isEmpty();
        });
        return (CaldroidFragment) ((AppCompatActivity) nav).getSupportFragmentManager().findFragmentById(R.id.academicCalendar);
    }

    /** The colour resource a day is shown in, or null. */
    private Integer colour(CaldroidFragment c, LocalDate d) {
        // Days are looked up by a date4j DateTime with every time field zero; a day with no entry
        // gives null.
        ColorDrawable drawable = (ColorDrawable) c.getBackgroundForDateTimeMap()
                .get(new DateTime(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 0, 0, 0, 0));
        if (drawable == null)
            return null;
        // Compares the drawable's colour with the three calendar colours; -1 means the day is
        // coloured but with none of them.
        for (int res : new int[]{R.color.HOLIDAY, R.color.VACATION, R.color.NONWORKING})
            if (ContextCompat.getColor(nav, res) == drawable.getColor())
                return res;
        return -1;
    }

    /** Taps the day in the month shown, and returns the toast it raises (null for none). */
    private String tap(CaldroidFragment c, LocalDate d) {
        // Reset so a day that raises no toast returns null, not an earlier toast.
        ShadowToast.reset();
        // Caldroid keeps several grid pages; the page whose cell 15 lies in the shown month is the
        // one on screen, as a month grid's middle cell falls inside that month.
        for (DateGridFragment page : c.getFragments()) {
            CaldroidGridAdapter adapter = page.getGridAdapter();
            DateTime middle = adapter.getDatetimeList().get(15);
            if (middle.getMonth() != c.getMonth() || middle.getYear() != c.getYear())
                continue;
            GridView grid = page.getGridView();
            for (int position = 0; position < adapter.getCount(); position++) {
                DateTime day = adapter.getDatetimeList().get(position);
                // grid.getChildAt(position) assumes every cell is laid out, so that child index
                // equals position.
                if (day.getYear() == d.getYear() && day.getMonth() == d.getMonthValue() && day.getDay() == d.getDayOfMonth())
                    grid.performItemClick(grid.getChildAt(position), position, position);
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void academicCalendarColoursItsDaysNamesHolidaysAndWorksOffline() {
        open("Academic Calendar");
        CaldroidFragment c = calendar(null);
        LocalDate today = LocalDate.now();
        // Sunday and Wednesday are the first on or after two days ahead; both Saturdays fall in
        // the month three months on.
        LocalDate sunday = today.plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        LocalDate wednesday = today.plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));
        LocalDate secondSaturday = today.plusMonths(3).with(TemporalAdjusters.dayOfWeekInMonth(2, DayOfWeek.SATURDAY));
        LocalDate fourthSaturday = today.plusMonths(3).with(TemporalAdjusters.dayOfWeekInMonth(4, DayOfWeek.SATURDAY));
        // Tomorrow is a holiday; +10, +16 and -57 days fall in vacations; Sunday and the second
        // and fourth Saturdays are non-working; the Wednesday and the third Saturday have no
        // colour.
        assertEquals(Arrays.asList(R.color.HOLIDAY, R.color.VACATION, R.color.VACATION, R.color.VACATION, R.color.NONWORKING,
                R.color.NONWORKING, R.color.NONWORKING, null, null), Arrays.asList(colour(c, today.plusDays(1)),
                colour(c, today.plusDays(10)), colour(c, today.plusDays(16)), colour(c, today.minusDays(57)), colour(c, sunday),
                colour(c, secondSaturday), colour(c, fourthSaturday), colour(c, wednesday), colour(c, secondSaturday.plusWeeks(1))));
        // Tapping a holiday toasts its name; an ordinary day raises none.
        assertEquals("Founders' Day", tap(c, today.plusDays(1)));
        assertNull(tap(c, wednesday));

        // offline, the calendar is shown again from what was stored
        ConnectivityManager cm = (ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the old value is kept so it can
        // be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        open("Academic Calendar");
        // calendar(c) waits for a new fragment, not the one shown before.
        c = calendar(c);
        assertEquals(Integer.valueOf(R.color.HOLIDAY), colour(c, today.plusDays(1)));
        assertEquals("Founders' Day", tap(c, today.plusDays(1)));

        // back online, Refresh fetches the calendar again
        shadowOf(cm).setActiveNetworkInfo(online);
        JsonObject sportsDay = new JsonObject();
        sportsDay.addProperty("date", wednesday.toString());
        sportsDay.addProperty("name", "Sports Day");
        // Makes the chosen Wednesday a holiday on the server, so only a fresh fetch can colour it.
        server.state().object("calendar").getAsJsonArray("holidays").add(sportsDay);
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        // An effectively final copy for the lambda; the refresh is expected to recolour this same
        // fragment in place.
        CaldroidFragment refreshed = c;
        app.waitFor(() -> colour(refreshed, wednesday) != null);
        assertEquals(Integer.valueOf(R.color.HOLIDAY), colour(c, wednesday));
        assertEquals("Sports Day", tap(c, wednesday));
    }

    @Test
    public void academicCalendarColoursAVacationAcrossAClockChange() {
        // A device in New York, and a vacation around the change of its clocks that lies in this school year.
        TimeZone zone = TimeZone.getDefault();
        // Changes the JVM default zone; the finally block restores it so later tests keep the old
        // default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ZoneRules rules = ZoneId.of("America/New_York").getRules();
            // Takes the next clock change, or the previous one if the next is more than 200 days
            // away, so the vacation lies near today.
            ZoneOffsetTransition change = rules.nextTransition(Instant.now());
            if (change.getInstant().isAfter(Instant.now().plus(Duration.ofDays(200))))
                change = rules.previousTransition(Instant.now());
            // The local date just before the change; the vacation runs two days either side, five
            // days in all.
            LocalDate day = change.getDateTimeBefore().toLocalDate();
            JsonObject vacation = new JsonObject();
            vacation.addProperty("from", day.minusDays(2).toString());
            vacation.addProperty("to", day.plusDays(2).toString());
            vacation.addProperty("name", "Short Break");
            server.state().object("calendar").getAsJsonArray("vacations").add(vacation);
            open("Academic Calendar");
            CaldroidFragment c = calendar(null);
            // Each of the five days must be coloured, including the change day itself, which is 23
            // or 25 hours long in New York.
            for (int i = -2; i <= 2; i++)
                assertEquals(Integer.valueOf(R.color.VACATION), colour(c, day.plusDays(i)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
