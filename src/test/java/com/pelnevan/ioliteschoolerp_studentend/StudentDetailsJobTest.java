/*
 * Robolectric tests of the Student Details grid and the screens it opens, checked against the
 * server's seed for student "101". openGrid() logs in and waits for the grid's buttons. row(),
 * rows(), text(), texts() and tap() treat a ListView through its adapter and any other list
 * through its children. detailsJob() runs each details screen through three phases: loaded from
 * the server, shown again offline from what was stored, and reloaded by Refresh after the server's
 * data changed. The achievement and medical report tests check incremental sync, an offline
 * refresh and the empty state.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.student.AchievementActivity;
import com.pelnevan.ioliteschoolerp_studentend.student.MedicalReportDetailActivity;
import com.pelnevan.ioliteschoolerp_studentend.student.MedicalReportListActivity;
import com.pelnevan.ioliteschoolerp_studentend.student.StudentDetailsMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import schoolserver.State;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudentDetailsJobTest extends ServerJobBase {
    /**
     * The live part of Aarav's seed record; the Runnables below edit it, and Refresh then fetches
     * the edit.
     */
    private JsonObject aarav(String part) {
        return server.state().student("101").part(part);
    }

    /** Login, then the drawer's Student Details row. */
    private NavActivity openGrid() {
        app.configure(server);
        NavActivity nav = (NavActivity) app.login("aarav.mehta", "Aarav@2024");
        app.choose("Student Details");
        // Waits both for the fragment and for at least one laid-out button, so press() can find
        // the grid's buttons.
        app.waitFor(() -> DrawerHomeJobTest.shown(nav) instanceof StudentDetailsMenuFragment
                && ((ViewGroup) nav.findViewById(R.id.recyclerview)).getChildCount() > 0);
        return nav;
    }

    /** Row i of a list, also one scrolled out of sight. */
    private static View row(ViewGroup list, int i) {
        // A ListView row is built by its adapter with no view to reuse, so rows out of sight
        // count; other lists give only their laid-out children.
        return list instanceof ListView ? ((ListView) list).getAdapter().getView(i, null, list) : list.getChildAt(i);
    }

    /**
     * Counts ListView rows from the adapter, for the same reason.
     */
    private static int rows(ViewGroup list) {
        return list instanceof ListView ? ((ListView) list).getAdapter().getCount() : list.getChildCount();
    }

    /** The row's TextView of this id (0: the row itself), or null. */
    private static String text(View row, int id) {
        // Id 0 is for lists whose rows are TextViews, such as the grid's buttons; a row without
        // this id, such as an achievement header without tv_title, yields null, and texts() skips
        // it.
        TextView t = id == 0 ? (TextView) row : row.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** The texts the rows of a list show in their TextViews of this id. */
    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(list); i++)
            if (text(row(list, i), id) != null)
                texts.add(text(row(list, i), id));
        return texts;
    }

    /** Taps the row of a list that shows this text. */
    private static void tap(ViewGroup list, int id, String text) {
        // A ListView row goes through performItemClick with its position as id; other lists get a
        // click on the child itself. No matching row fails the test.
        for (int i = 0; i < rows(list); i++) {
            if (text.equals(text(row(list, i), id))) {
                if (list instanceof ListView)
                    ((ListView) list).performItemClick(row(list, i), i, i);
                else
                    list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Used between phases of detailsJob to leave the details screen before it is opened again
     * offline.
     */
    private void back() {
        app.settle();
        app.current().onBackPressed();
        app.back();
    }

    /**
     * A details screen from the grid: shown from the server, then from the cache while offline,
     * then, after the server's data changed, reloaded by Refresh.
     */
    private void detailsJob(String button, int changedId, String before, Runnable change, String after,
                            int otherId, String other) {
        openGrid();
        app.press(button);
        app.follow();
        // Waits for the value from the server; the other field is checked once that has come.
        app.waitFor(() -> app.text(changedId).equals(before));
        assertEquals(other, app.text(otherId));
        back();

        // Offline, the screen opened again must show the same values, so they come from what was
        // stored.
        app.online(false);
        app.press(button);
        Activity screen = app.follow();
        assertEquals(before, app.text(changedId));
        assertEquals(other, app.text(otherId));

        app.online(true);
        // The server's data changes only now, after the offline view was checked, so Refresh is
        // what brings the new value.
        change.run();
        app.menu(R.id.action_refresh);
        app.waitFor(() -> app.text(changedId).equals(after));
        // The other field is unchanged, so Refresh keeps the fields that stayed the same.
        assertEquals(other, app.text(otherId));
    }

    @Test
    public void gridShowsAButtonForEachModuleSwitchedOn() {
        // With achievements off, five buttons remain and none is for achievements.
        server.state().object("modules").addProperty("achievements", false);
        NavActivity nav = openGrid();
        assertEquals(Arrays.asList("Personal Details", "Family Details", "Academic Details", "Other Details",
                "Medical Reports"), texts(nav.findViewById(R.id.recyclerview), 0));
    }

    @Test
    public void personalDetails() {
        // The seed stores the birth date in ISO form; the screen shows it as dd-MM-yyyy.
        String dob = LocalDate.parse(server.state().student("101").get("dob")).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        detailsJob("Personal Details", R.id.txtphnno, "9822011111",
                () -> aarav("personal").addProperty("phone", "9822099999"), "9822099999",
                R.id.txtdob, dob);
        assertEquals("411038", app.text(R.id.txtperzip));

        // Refresh downloads the photo again; the device is turned while that download is slow.
        app.settle();
        List<Runnable> slow = new ArrayList<>();
        // From here on, AsyncTasks only go into slow and do not run, so each step below starts
        // them by hand.
        ShadowPausedAsyncTask.overrideExecutor(slow::add);
        app.menu(R.id.action_refresh);
        // The refresh's first task runs on its own thread; the wait below ends once it has queued
        // another, the photo download.
        new Thread(slow.remove(0)).start();
        app.waitFor(() -> !slow.isEmpty());
        Dialog loading = app.dialog();
        // Turning the device while that task waits must close the loading dialog captured before.
        app.rotate();
        assertFalse(loading.isShowing());
        // The held tasks then run, and after settle() the screen shows the refreshed phone number.
        slow.forEach(r -> new Thread(r).start());
        app.settle();
        assertEquals("9822099999", app.text(R.id.txtphnno));
    }

    @Test
    public void familyDetails() {
        detailsJob("Family Details", R.id.txtfamfmob, "9822011111",
                () -> aarav("family").getAsJsonObject("father").addProperty("mobile", "9822077777"), "9822077777",
                R.id.txt_sib_age, "9");
        assertEquals("Neha Mehta", app.text(R.id.txtfammname));
        app.home();
        assertEquals("9822077777", app.text(R.id.txtfamfmob));
        assertEquals(View.GONE, app.current().findViewById(R.id.ll_guardian_detail).getVisibility());
    }

    @Test
    public void academicDetails() {
        detailsJob("Academic Details", R.id.txtacagrno, "GR-2017-0412",
                () -> aarav("academic").addProperty("grno", "GR-2017-0999"), "GR-2017-0999",
                R.id.txtacaoptsubs, "1.Computer Science");
    }

    @Test
    public void otherDetails() {
        detailsJob("Other Details", R.id.txtBloodGroup, "B+",
                () -> aarav("other").addProperty("bloodgroup", "B-"), "B-",
                R.id.tv_transfer_remarks, "N/A");
    }

    /**
     * Like aarav(), returns the seeded item that is edited in place below.
     */
    private JsonObject achievement(int id) {
        for (JsonElement e : server.state().list("achievements"))
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        throw new AssertionError(id);
    }

    @Test
    public void achievementsListedTappedAndSyncedIncrementally() {
        openGrid();
        app.press("Achievements");
        AchievementActivity screen = (AchievementActivity) app.follow();
        ListView list = screen.findViewById(R.id.list);
        // The list is made visible and given its adapter once the fetch is done; both are awaited.
        app.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        assertEquals(Arrays.asList("Chess Championship - Runner-up", "Inter-school Science Quiz - First Prize",
                "Drawing Competition - Second Prize", "Annual Sports Day - 100 m Gold"), texts(list, R.id.tv_title));
        // Two header rows besides the four titles, so the adapter holds six rows.
        assertEquals(Arrays.asList("My Achievements", "Other's Achievements"), texts(list, R.id.tv_header_title));

        tap(list, R.id.tv_title, "Drawing Competition - Second Prize");
        app.waitFor(() -> app.dialog().findViewById(R.id.tvachievementdesc) != null);
        AlertDialog dialog = (AlertDialog) app.dialog();
        assertEquals("Drawing Competition - Second Prize", shadowOf(dialog).getTitle().toString());
        // The seed date is ISO; the dialog shows it as "MMM d, yyyy" in the default locale, so the
        // expected text is built the same way.
        String date = LocalDate.parse(achievement(3).get("date").getAsString()).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()));
        assertEquals(date, app.text(R.id.tvachievementdate));
        assertEquals(achievement(3).get("description").getAsString(), app.text(R.id.tvachievementdesc));
        dialog.dismiss();

        // Changed since the last sync: 1 (renamed) and 3 (deleted); 4 renamed without a change
        // date, so an incremental sync does not bring it.
        achievement(1).addProperty("title", "Science Quiz - Gold");
        State.touch(achievement(1));
        State.markDeleted(achievement(3));
        achievement(4).addProperty("title", "Not synced");
        app.menu(R.id.action_refresh);
        // Six rows before; deleting achievement 3 leaves three titles and two headers, five in
        // all.
        app.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Chess Championship - Runner-up", "Science Quiz - Gold",
                "Annual Sports Day - 100 m Gold"), texts(list, R.id.tv_title));
    }

    @Test
    public void medicalReportsListedAndShown() {
        openGrid();
        app.press("Medical Reports");
        MedicalReportListActivity screen = (MedicalReportListActivity) app.follow();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // Two reports, 20 and 200 days old, newest first.
        app.waitFor(() -> list.getChildCount() == 2);
        DateTimeFormatter dmy = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        String newest = LocalDate.now().minusDays(20).format(dmy);
        assertEquals(Arrays.asList(newest, LocalDate.now().minusDays(200).format(dmy)), texts(list, R.id.tv_date));
        // Refresh fails while offline; once its dialog is closed with OK, the cached rows can
        // still be tapped.
        app.online(false);
        app.menu(R.id.action_refresh);
        app.idle(0);
        app.press("OK");
        tap(list, R.id.tv_date, newest);
        MedicalReportDetailActivity detail = (MedicalReportDetailActivity) app.follow();
        // The detail screen takes the report's date as its title.
        assertEquals(newest, detail.getSupportActionBar().getTitle());
        assertEquals("152 cm", app.text(R.id.tv_height));
        assertEquals("Eye check-up recommended", app.text(R.id.tv_remarks));
    }

    @Test
    public void noMedicalReportsSaysSoUntilRefreshBringsOne() {
        // The seeded reports are kept aside and replaced by an empty array, so the first load
        // finds none.
        JsonArray reports = server.state().student("101").items("medicalreports");
        server.state().student("101").data.add("medicalreports", new JsonArray());
        openGrid();
        app.press("Medical Reports");
        MedicalReportListActivity screen = (MedicalReportListActivity) app.follow();
        app.waitFor(() -> screen.findViewById(R.id.tv_no_data_available).getVisibility() == View.VISIBLE);
        assertEquals("No Medical Reports Available !", app.text(R.id.tv_no_data_available));

        // Putting them back and refreshing must swap the message for a list of two rows.
        server.state().student("101").data.add("medicalreports", reports);
        app.menu(R.id.action_refresh);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        app.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
    }
}
