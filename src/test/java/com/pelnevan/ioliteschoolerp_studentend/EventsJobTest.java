/*
 * Drives the student app's Events screens end to end against a seeded test server. Each test
 * starts logged in, opens Events from the drawer, and walks the list, details, registration form,
 * registration details, fee receipt, winners and gallery screens, checking what each one shows.
 * Some tests also read or change the server's state directly, such as removing seeded events or
 * adding a registration. Those writes must come before the screen action that is meant to see
 * them. The helpers at the end find list rows by laying the RecyclerView out at a fixed size and
 * matching one text view. They also format dates relative to today, so the seeded relative dates
 * compare equal on any day.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.events.AlbumImagesActivity;
import com.pelnevan.ioliteschoolerp_studentend.events.OnlineRegFormActivity;
import com.pelnevan.ioliteschoolerp_studentend.events.RegistrationDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.Seed;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 50-56: events from the drawer's Events row. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest extends ServerJobBase {

    /**
     * Runs before every test: configures the app for the server, logs in as the seeded student and
     * settles, so each test begins on the screen that follows login.
     */
    @Before
    public void logIn() {
        app.configure(server);
        app.login("aarav.mehta", "Aarav@2024");
        app.settle();
    }

    /**
     * Seven upcoming events are listed five to a page, which gives "/ 2" and a second page with
     * the last two. A page number beyond the count is refused with a toast, and the field is reset
     * to 1.
     */
    @Test
    public void listPagesThroughUpcomingAndPastEvents() {
        app.choose("Events");
        assertEquals(List.of("Founders' Day Celebration", "Annual Sports Meet", "Science Exhibition",
                "Inter-school Debate", "Music Workshop"), texts(R.id.tv_event_name));
        // The first upcoming event starts tomorrow. Its date uses the "d MMM,yyyy" pattern with no
        // space after the comma.
        assertEquals("Starts at " + day(1, "d MMM,yyyy") + " 09:00 AM", texts(R.id.tv_event_fromdate).get(0));
        assertEquals("/ 2", app.text(R.id.tv_totalpage));
        tap(R.id.btn_nextPage);
        assertEquals(List.of("Art and Craft Fair", "Chess Tournament"), texts(R.id.tv_event_name));
        tap(R.id.btn_previousPage);
        assertEquals("1", app.text(R.id.et_pageno));
        // Only two pages exist, so 3 is out of range: the toast appears and the list stays on page
        // 1.
        app.type(R.id.et_pageno, "3");
        tap(R.id.btn_search);
        assertEquals("Invalid Page Number", ShadowToast.getTextOfLatestToast());
        assertEquals("1", app.text(R.id.et_pageno));
        app.type(R.id.et_pageno, "2");
        tap(R.id.btn_search);
        assertEquals(List.of("Art and Craft Fair", "Chess Tournament"), texts(R.id.tv_event_name));
        tap(R.id.rb_eventlist_past); // the page number is kept: the past events have one page only
        assertEquals("No Past Events Found!", app.text(R.id.tv_no_event_msg));
        // With no past events on the kept page 2, the whole paging bar is hidden, not just the
        // list.
        assertEquals(View.GONE, app.view(R.id.paging_layout).getVisibility());
        tap(R.id.rb_eventlist_upcoming);
        assertEquals(View.VISIBLE, app.view(R.id.paging_layout).getVisibility());
        // The page is set back to 1 before switching, because the kept page number would otherwise
        // select an empty page of past events again.
        app.type(R.id.et_pageno, "1");
        tap(R.id.btn_search);
        tap(R.id.rb_eventlist_past);
        assertEquals(List.of("Inter-house Athletics Championship", "Drawing Competition", "Yoga Day"),
                texts(R.id.tv_event_name));
    }

    @Test
    public void noUpcomingEventsShowTheirText() {
        // Deletes each seeded event whose end date lies after today, leaving no upcoming event.
        // The loop walks from the end so that a removal never shifts an index it has yet to visit.
        JsonArray events = server.state().list("schoolevents");
        for (int i = events.size() - 1; i >= 0; i--)
            if (Seed.timestamp(events.get(i).getAsJsonObject().get("to").getAsString()).toLocalDate().isAfter(LocalDate.now()))
                events.remove(i);
        app.choose("Events");
        assertEquals("No Upcoming Events Found!", app.text(R.id.tv_no_event_msg));
        assertEquals(View.GONE, app.view(R.id.recyclerview).getVisibility());
    }

    @Test
    public void detailsShowChildEventsAndTheButtonsTheFlagsAllow() {
        app.choose("Events");
        // The seeded sports meet has online registration on, two child events, no winners and no
        // gallery, and this student has not registered. The visibility checks below follow those
        // flags.
        open("Annual Sports Meet");
        assertEquals("Sports", app.text(R.id.tv_eventdetail_type));
        assertEquals("School Ground", app.text(R.id.tv_eventdetail_venue));
        assertEquals("200.00", app.text(R.id.tv_eventdetail_fees));
        // Registration for this event opened five days before today.
        assertEquals(day(-5, "dd-MM-yyyy"), app.text(R.id.tv_eventdetail_regfromdate));
        assertEquals("Two days of track and field events for all houses.", app.text(R.id.tv_eventdetail_desc).trim());
        assertTrue(((CheckBox) app.view(R.id.cb_eventdetail_onlinereg)).isChecked());
        assertEquals("( Total Events : 2 )", app.text(R.id.tv_eventdetail_totalevents));
        assertEquals(List.of("100 m Sprint", "Long Jump"), texts(R.id.tv_event_name));
        assertEquals(View.VISIBLE, app.view(R.id.ib_eventdetails_onlinereg).getVisibility());
        assertEquals(View.GONE, app.view(R.id.ib_eventdetails_winner).getVisibility());
        assertEquals(View.GONE, app.view(R.id.ib_eventdetails_gallery).getVisibility());
        // When the student is not registered, the registration-detail and print buttons give the
        // same alert.
        assertEquals("You have not registered for this event yet.", alert(R.id.ib_eventdetails_regdetail));
        assertEquals("You have not registered for this event yet.", alert(R.id.ib_eventdetails_print));

        // A child event opens from the rows on its parent's details screen. It has no children of
        // its own and does not allow online registration.
        open("100 m Sprint");
        assertEquals("100 m Sprint", ((AppCompatActivity) app.current()).getSupportActionBar().getTitle());
        assertEquals("( Total Events : 0 )", app.text(R.id.tv_eventdetail_totalevents));
        assertEquals("No", app.text(R.id.cb_eventdetail_isreg));
        assertEquals("Online Registration is not available for this Event. Please contact Administrator.",
                alert(R.id.ib_eventdetails_onlinereg));
        // Two backs leave the child's and then the parent's details screen, returning to the event
        // list.
        back();
        back();
        open("Music Workshop"); // registration at the school office only
        assertEquals("Online Registration is not available for this Event. Please contact Administrator.",
                alert(R.id.ib_eventdetails_onlinereg));
        back();
        open("Science Exhibition"); // registered already
        assertEquals("Your Registration is completed.If you want to edit or cancel registration contact to Administrator.",
                alert(R.id.ib_eventdetails_onlinereg));
        back();
        // The row is clicked without open(), so nothing settles. The connection is then cut before
        // the details screen loads its data. With nothing loaded, the screen falls back to the
        // not-registered alert.
        row(R.id.tv_event_name, "Annual Sports Meet").findViewById(R.id.ll_event).performClick();
        app.online(false); // the connection drops as the details open: they are not loaded
        app.awaitNext();
        assertEquals("You have not registered for this event yet.", alert(R.id.ib_eventdetails_regdetail));
    }

    @Test
    public void onlineRegistrationIsStoredAndTheDetailsShowTheStudentRegistered() {
        app.choose("Events");
        open("Annual Sports Meet");
        Activity details = app.current();
        // The registration button starts the form screen, which is then checked against the
        // student's profile data.
        app.click(R.id.ib_eventdetails_onlinereg);
        assertTrue(app.awaitNext() instanceof OnlineRegFormActivity);
        app.settle();
        assertEquals("Aarav", app.text(R.id.et_onlineform_firstname));
        assertEquals("Greenfield Public School", app.text(R.id.et_onlineform_schoolname));
        assertEquals("A", app.text(R.id.et_onlineform_division));
        assertEquals("12, Shanti Apartments, Paud Road, Pune", app.text(R.id.et_onlineform_address));
        // The seeded date of birth is exactly 13 years before today, in Seed.DMY form.
        assertEquals(LocalDate.now().minusYears(13).format(Seed.DMY), app.text(R.id.tv_onlineform_dob));
        assertTrue(((RadioButton) app.view(R.id.rb_male)).isChecked());
        app.click(R.id.tv_onlineform_dob);
        DatePickerDialog picker = (DatePickerDialog) app.dialog();
        // DatePicker months are zero-based, so month 4 is May, and the field shows 09-05-2011.
        picker.updateDate(2011, 4, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(0);
        assertEquals("09-05-2011", app.text(R.id.tv_onlineform_dob));
        app.type(R.id.et_onlineform_division, "B");
        app.click(R.id.btn_onlineform_submit);
        // A successful submit finishes the form. The test waits for that before it reads the
        // toast.
        app.waitFor(() -> app.current().isFinishing());
        assertEquals("You successfully registered for the event.", ShadowToast.getTextOfLatestToast());

        // The single stored registration carries event id "1" (the sports meet), plus the date of
        // birth and division edited above rather than the pre-filled ones.
        JsonObject stored = server.state().stored("eventregistrations").get(0);
        assertEquals("1", stored.get("eventid").getAsString());
        assertEquals("09-05-2011", stored.get("dob").getAsString());
        assertEquals("B", stored.get("division").getAsString());
        Activity form = app.current();
        // Passes the finished form's request intent, result code and result data to the details
        // screen, as the platform would on return. Only after this, and the back step, does the
        // details screen report the registration as completed.
        shadowOf(details).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        app.back();
        app.settle();
        assertEquals("Your Registration is completed.If you want to edit or cancel registration contact to Administrator.",
                alert(R.id.ib_eventdetails_onlinereg));
        app.click(R.id.ib_eventdetails_regdetail);
        assertTrue(app.awaitNext() instanceof RegistrationDetailActivity);
        app.settle();
        assertEquals("Aarav Sunil Mehta", app.text(R.id.tv_regdetails_name));
        assertEquals("B", app.text(R.id.tv_regdetails_div));
        assertEquals("09-05-2011", app.text(R.id.tv_regdetails_dob));
        // The registration is dated today, and its fees are not yet paid.
        assertEquals(LocalDate.now().format(Seed.DMY), app.text(R.id.tv_regdetails_regdate));
        assertEquals("Not Paid", app.text(R.id.tv_regdetails_feestatus));
    }

    @Test
    public void theFormChecksEachFieldInOrderAndReportsARefusal() {
        app.choose("Events");
        open("Annual Sports Meet");
        app.click(R.id.ib_eventdetails_onlinereg);
        app.awaitNext();
        app.settle();
        // Each row gives a field, a bad value for it and the toast expected. Only that one field
        // is spoiled while the rest keep their valid pre-filled values, so the toast must name it.
        // "982201111" has nine digits, so it passes the empty check and fails the length check.
        Object[][] checks = {
                {R.id.et_onlineform_firstname, "", "Enter First Name"},
                {R.id.et_onlineform_middlename, "", "Enter Middle Name"},
                {R.id.et_onlineform_surname, "", "Enter Surname"},
                {R.id.et_onlineform_schoolname, "", "Enter School Name"},
                {R.id.et_onlineform_medium, "", "Enter Medium"},
                {R.id.et_onlineform_standard, "", "Enter Standard"},
                {R.id.et_onlineform_stream, "", "Enter Stream"},
                {R.id.et_onlineform_mobileno, "", "Enter Mobile Number"},
                {R.id.et_onlineform_mobileno, "982201111", "Mobile No must be 10 digits long"},
                {R.id.et_onlineform_email, "sunil.mehta@", "Enter Valid Email address"},
                {R.id.tv_onlineform_dob, "", "Enter Date of Birth"}};
        for (Object[] check : checks) {
            TextView field = app.view((Integer) check[0]);
            String kept = field.getText().toString();
            field.setText((String) check[1]);
            app.click(R.id.btn_onlineform_submit);
            assertEquals(check[2], ShadowToast.getTextOfLatestToast());
            // Restoring the field keeps the form valid for the next row, so each row tests exactly
            // one failure.
            field.setText(kept);
        }
        // None of the refused submits reached the server.
        assertTrue(server.state().stored("eventregistrations").isEmpty());
        // registered meanwhile on another device: the server refuses a second registration
        JsonObject other = new JsonObject();
        // Adds a registration for event "1" and student "101" straight into the server's store,
        // without going through the form.
        other.addProperty("eventid", "1");
        other.addProperty("studentid", "101");
        server.state().stored("eventregistrations").add(other);
        app.type(R.id.et_onlineform_email, ""); // optional, as are the board and the address
        app.type(R.id.et_onlineform_boardname, "");
        // The form itself is valid, but the server refuses the duplicate. The form stays open, and
        // the store still holds only the injected entry.
        tap(R.id.btn_onlineform_submit);
        assertEquals("Registration failed !", ShadowToast.getTextOfLatestToast());
        assertFalse(app.current().isFinishing());
        assertEquals(1, server.state().stored("eventregistrations").size());
    }

    @Test
    public void registrationDetailsOfARegisteredEventAndTheTextsWhenNotRegistered() {
        app.choose("Events");
        // This seeded event already has a confirmed, paid registration for the student, made four
        // days ago.
        open("Science Exhibition");
        app.click(R.id.ib_eventdetails_regdetail);
        assertTrue(app.awaitNext() instanceof RegistrationDetailActivity);
        app.settle();
        assertEquals("Aarav Sunil Mehta", app.text(R.id.tv_regdetails_name));
        assertEquals("A", app.text(R.id.tv_regdetails_div));
        assertEquals("Male", app.text(R.id.tv_regdetails_gender));
        assertEquals(day(-4, "dd-MM-yyyy"), app.text(R.id.tv_regdetails_regdate));
        assertEquals("Confirmed", app.text(R.id.tv_regdetails_regstatus));
        assertEquals("Paid", app.text(R.id.tv_regdetails_feestatus));
        back();
        back();
        tap(R.id.rb_eventlist_past);
        open("Drawing Competition");
        assertEquals("You have not registered for this event yet.", alert(R.id.ib_eventdetails_regdetail));
        back();
        // The alert text differs by event: an event that took registrations says "have not
        // registered ... yet", while one that took none says "did not register".
        open("Yoga Day"); // took no registrations
        assertEquals("You did not register for this event.", alert(R.id.ib_eventdetails_regdetail));
        assertEquals("You did not register for this event.", alert(R.id.ib_eventdetails_print));
    }

    @Test
    public void feeReceiptPageOfAPaidRegistration() throws IOException {
        app.choose("Events");
        open("Science Exhibition");
        // For a paid registration, print opens a WebView screen. The session token sits in the URL
        // path, with the registration number and event id 2 in the query.
        app.click(R.id.ib_eventdetails_print);
        app.awaitNext();
        String url = shadowOf((WebView) app.view(R.id.wv_fee_receipt)).getLastLoadedUrl();
        assertEquals(base() + "/eventfeereceipt/" + token() + "/receipt?regno=EVR-0001&eventid=2", url);
        // The page is fetched with no extra headers, since the token already travels in the path.
        String page = get(url, Map.of());
        assertTrue(page, page.contains("Science Exhibition") && page.contains("EVR-0001") && page.contains("150.00"));
        back();
        back();
        open("Inter-school Debate"); // registered, fees not paid
        assertEquals("You have not paid Fees.", alert(R.id.ib_eventdetails_print));
    }

    @Test
    public void winnersOfAPastEventAndTheTextWhenNoneAreDeclared() {
        app.choose("Events");
        tap(R.id.rb_eventlist_past);
        open("Inter-house Athletics Championship");
        // On a past event, the online-registration button is hidden.
        assertEquals(View.GONE, app.view(R.id.ib_eventdetails_onlinereg).getVisibility());
        app.click(R.id.ib_eventdetails_winner);
        app.awaitNext();
        app.settle();
        // The first winner belongs to the parent event itself, and the other two to its child
        // events, in the order given on the next line.
        assertEquals(List.of("Ishaan Patil", "Aarav Mehta", "Rohan Kulkarni"), texts(R.id.tv_winner_winnername));
        assertEquals(List.of("Inter-house Athletics Championship", "200 m Relay", "High Jump"), texts(R.id.tv_winner_eventname));
        assertEquals("Gold Medal", texts(R.id.tv_winner_prizename).get(1));
        back();
        back();
        open("Drawing Competition");
        app.click(R.id.ib_eventdetails_winner);
        app.awaitNext();
        app.settle();
        assertEquals("Winners have not been declared for this event yet.", app.text(R.id.tv_no_data_available));
    }

    @Test
    public void galleryShowsTheAlbumsTheirCoverAndTheirImages() throws IOException {
        app.choose("Events");
        tap(R.id.rb_eventlist_past);
        open("Inter-house Athletics Championship");
        app.click(R.id.ib_eventdetails_gallery);
        app.awaitNext();
        app.settle();
        assertEquals(List.of("Track Events", "Prize Distribution"), texts(R.id.tv_albumlist_albumname));
        row(R.id.tv_albumlist_albumname, "Track Events").performClick();
        app.awaitNext();
        assertEquals("The sprints and relays of the first day.", app.text(R.id.tv_albumdesc_desc));
        assertEquals("Inter-house Athletics Championship", app.text(R.id.tv_albumdesc_eventname));
        // The cover image loads asynchronously. The test waits until its progress view is gone
        // before checking that a drawable was set.
        app.waitFor(() -> app.view(R.id.coverimg_progress).getVisibility() == View.GONE);
        assertNotNull(((ImageView) app.view(R.id.iv_albumdesc_coverimg)).getDrawable());
        app.press("View Album");
        assertTrue(app.awaitNext() instanceof AlbumImagesActivity);
        SliderLayout slider = app.view(R.id.image_slider);
        slider.stopAutoCycle(); // the slider turns by itself as time passes; the test turns it instead
        List<String> slides = new ArrayList<>();
        // Reads the current slide's URL three times, moving one slide after each read. The results
        // are compared as a set because the starting slide is not fixed.
        for (int i = 0; i < 3; i++, slider.moveNextPosition(false))
            slides.add(slider.getCurrentSlider().getUrl());
        String files = base() + "/files/" + token() + "/";
        assertEquals(Set.of(files + "athletics_1.png", files + "athletics_2.png", files + "athletics_3.png"), new HashSet<>(slides));
        // The fetched file must begin with the PNG signature byte followed by "PNG".
        assertTrue(get(slides.get(2), Map.of()).startsWith("\u0089PNG"));
        // After leaving for the home screen and coming back, three steps must return to the same
        // slide. So the slider still holds exactly three slides, with none added twice.
        app.home();
        int first = slider.getCurrentPosition();
        for (int i = 0; i < 3; i++)
            slider.moveNextPosition(false);
        assertEquals(first, slider.getCurrentPosition()); // still three slides after a return to the screen
        // Four backs leave the image slider, the album, the album list and the details screen,
        // returning to the past events list.
        back();
        back();
        back();
        back();
        open("Yoga Day");
        app.click(R.id.ib_eventdetails_gallery);
        app.awaitNext();
        app.settle();
        assertEquals(View.VISIBLE, app.view(R.id.tv_no_images).getVisibility());
    }

    // --- helpers

    private void tap(int id) {
        // Clicks, then settles, so the next assertion sees the screen's state after any loading
        // has finished.
        app.click(id);
        app.settle();
    }

    private void back() {
        // Calls onBackPressed on the current activity, then lets app.back and settle carry the
        // test onto the screen beneath.
        app.current().onBackPressed();
        app.back();
        app.settle();
    }

    /** The message of the alert that pressing the button shows. */
    private String alert(int button) {
        // Reads the latest alert dialog, not necessarily one from this click. A button that shows
        // no alert would therefore return an earlier alert's message.
        app.click(button);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void open(String title) {
        // The click goes to the row's ll_event view, which holds the click listener, rather than
        // to the row itself.
        row(R.id.tv_event_name, title).findViewById(R.id.ll_event).performClick();
        app.awaitNext();
        app.settle();
    }

    private List<View> rows() {
        RecyclerView rv = app.view(R.id.recyclerview);
        // Measures and lays the list out at 1080 by 10000 pixels. The RecyclerView creates its
        // child rows during layout, and the large height lets a whole page of rows be created at
        // once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            rows.add(rv.getChildAt(i));
        return rows;
    }

    private View row(int textId, String text) {
        // Returns the first row whose text view equals the text exactly. If no row matches, it
        // fails the test with an AssertionError naming that text.
        for (View row : rows())
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text))
                return row;
        throw new AssertionError("no row " + text);
    }

    private List<String> texts(int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows())
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        return texts;
    }

    private static String day(int days, String pattern) {
        // The English locale keeps month abbreviations such as "May" independent of the machine's
        // default locale.
        return LocalDate.now().plusDays(days).format(java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.ENGLISH));
    }
}
