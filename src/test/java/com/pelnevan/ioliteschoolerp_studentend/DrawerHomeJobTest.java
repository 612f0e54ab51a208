/*
 * Checks the navigation drawer and the home screen after login, with the server's state edited
 * beforehand to vary the modules, thought, lunch menu and the student's birthday and details. The
 * tests poll with app.waitFor until background loads have filled the birthday table or stored the
 * photo, and only then read the views. shown() tells which fragment fills the content frame, so a
 * drawer choice is checked by the fragment's type and the action bar title.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.main.HomeDetailsFragment;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NavItem;
import com.pelnevan.ioliteschoolerp_studentend.student.StudentDetailsMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerHomeJobTest extends ServerJobBase {
    private NavActivity loginAsAarav() {
        app.configure(server);
        return (NavActivity) app.login("aarav.mehta", "Aarav@2024");
    }

    /** The titles of the drawer's rows. */
    private static List<String> rows(NavActivity nav) {
        ListView drawer = nav.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++)
            titles.add(((NavItem) drawer.getItemAtPosition(i)).getTitle());
        return titles;
    }

    private static List<String> birthdays(NavActivity nav) {
        TableLayout table = nav.findViewById(R.id.bdaytable);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
            rows.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString());
        return rows;
    }

    static Fragment shown(NavActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void drawerListsTheRowsOfTheModulesSwitchedOn() {
        // With the fees and menu modules off, the lunch block must be hidden and the drawer must
        // list exactly these thirteen rows in this order.
        server.state().object("modules").addProperty("feesdetails", false);
        server.state().object("modules").addProperty("menudetails", false);
        NavActivity nav = loginAsAarav();
        // A filled birthday table shows that home has loaded before the drawer and fragment are
        // read.
        app.waitFor(() -> !birthdays(nav).isEmpty());
        assertEquals(View.GONE, nav.findViewById(R.id.lltodaymenu).getVisibility());
        assertEquals(Arrays.asList("Home", "Student Details", "Academics", "Notice Board", "Notifications",
                "Academic Calendar", "Student Observation", "HW / Assignment", "Log Sheet", "Daily Report",
                "Bus Routes", "Events", "Queries"), rows(nav));
        assertTrue(shown(nav) instanceof HomeDetailsFragment);
        // choose() settles progress dialogs, taps the row and settles again, but the fragment swap
        // is still polled because it may land later.
        app.choose("Student Details");
        app.waitFor(() -> shown(nav) instanceof StudentDetailsMenuFragment);
        assertEquals("Student Details", nav.getSupportActionBar().getTitle());
        app.choose("Home");
        app.waitFor(() -> shown(nav) instanceof HomeDetailsFragment);
        assertEquals("Home", nav.getSupportActionBar().getTitle());
    }

    @Test
    public void homeShowsTheStudentTheThoughtBirthdaysAndLunchOfToday() {
        // Thought, lunch and birthday all fall on today: the thought is dated today, the menu is
        // keyed by the upper-case weekday name, such as MONDAY, and the birth date is exactly
        // twelve years back.
        LocalDate today = LocalDate.now();
        String weekday = today.getDayOfWeek().name();
        JsonObject thought = new JsonObject();
        thought.addProperty("date", today.toString());
        thought.addProperty("thought", "Well begun is half done.");
        server.state().list("thoughts").add(thought);
        server.state().object("lunchmenu").addProperty(weekday, "Idli, sambar and chutney");
        server.state().student("101").data.addProperty("dob", today.minusYears(12).toString());
        NavActivity nav = loginAsAarav();
        // Waits until the photo file is stored and is drawn as a bitmap; the full name then shows
        // as three lines followed by the ID.
        app.waitFor(() -> nav.getFileStreamPath("student_101.png").exists()
                && ((ImageView) nav.findViewById(R.id.student_photo)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Aarav\nSunil\nMehta\nID : 101", app.text(R.id.txtfullname));
        assertEquals("Well begun is half done.", app.text(R.id.txtthought));
        // The only birthday row is student 101, whose birth date was set to today.
        assertEquals(Arrays.asList("Aarav Mehta VIII A"), birthdays(nav));
        assertEquals(View.VISIBLE, nav.findViewById(R.id.lltodaymenu).getVisibility());
        assertEquals("Idli, sambar and chutney", app.text(R.id.tvtodaymenu));
    }

    @Test
    public void homeSaysSoWhenTodayHasNoThoughtBirthdayOrMenu() {
        // Removing the thoughts, emptying the lunch menu and moving the birthday three days ahead
        // leave nothing for today, so each block shows its placeholder text.
        server.state().seed().remove("thoughts");
        server.state().seed().add("lunchmenu", new JsonObject());
        server.state().student("101").data.addProperty("dob", LocalDate.now().minusYears(12).plusDays(3).toString());
        NavActivity nav = loginAsAarav();
        app.waitFor(() -> !birthdays(nav).isEmpty());
        assertEquals("No thought available", app.text(R.id.txtthought));
        assertEquals(Arrays.asList("No birthdays' today"), birthdays(nav));
        assertEquals("No menu available", app.text(R.id.tvtodaymenu));
    }

    @Test
    public void refreshFromTheMenuReloadsHomeButTheThoughtOnlyOnceADay() {
        NavActivity nav = loginAsAarav();
        app.waitFor(() -> nav.getFileStreamPath("student_101.png").exists() && !birthdays(nav).isEmpty());
        // The thought shown now is kept. The server then changes the first name, sets the photo to
        // N/A and removes all thoughts before the refresh.
        String thought = app.text(R.id.txtthought);
        server.state().student("101").data.addProperty("firstname", "Aaru");
        server.state().student("101").data.addProperty("photo", "N/A");
        server.state().seed().remove("thoughts");
        app.menu(R.id.action_nav_refresh);
        // After the refresh the new name and the placeholder image show and the stored photo file
        // is deleted. The thought stays as it was, since it is loaded only once a day.
        app.waitFor(() -> app.text(R.id.txtfullname).startsWith("Aaru\n"));
        ImageView photo = nav.findViewById(R.id.student_photo);
        // getCreatedFromResId tells which drawable resource the photo view was given, here the
        // no-image placeholder.
        assertEquals(R.drawable.no_image, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertFalse(nav.getFileStreamPath("student_101.png").exists());
        assertEquals(thought, app.text(R.id.txtthought));
    }
}
