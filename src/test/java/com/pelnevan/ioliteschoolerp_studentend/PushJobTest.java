/*
 * Robolectric tests of push registration and of opening the app from a notification, against the
 * server from ServerJobBase. registered() reads the device tokens the server holds for student
 * "101". restart() replays a start from the launcher for a user already logged in, past
 * ConfigActivity and LoginActivity to the drawer. The first test checks that the token kept in
 * preferences reaches the server at login and again at later starts. The second checks that a
 * notification opens its module only for a saved student, is used only once, and opens home for a
 * module switched off.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnevan.ioliteschoolerp_studentend.initialization.ConfigActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.LoginActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.HomeDetailsFragment;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NoticeBoardFragment;
import com.pelnevan.ioliteschoolerp_studentend.student.AchievementActivity;
import com.pelnevan.ioliteschoolerp_studentend.student.StudentDetailsMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest extends ServerJobBase {
    private List<String> registered() {
        return server.state().student("101").devices().stream().map(d -> d.regid).collect(Collectors.toList());
    }

    /** The app started again from the launcher by a user already logged in, up to the drawer. */
    private NavActivity restart(Intent extras) {
        app.launch(extras);
        app.idle(2000);
        assertTrue(app.follow() instanceof ConfigActivity);
        assertTrue(app.awaitNext() instanceof LoginActivity);
        return (NavActivity) app.awaitNext();
    }

    @Test
    public void firstStartRegistersTheDeviceTokenAndLaterStartsSendItAgain() {
        app.configure(server);
        NavActivity nav = (NavActivity) app.login("aarav.mehta", "Aarav@2024");
        SharedPreferences tokens = nav.getSharedPreferences("NavActivity", Context.MODE_PRIVATE);
        app.waitFor(() -> !registered().isEmpty());
        // The key ends in the student's id, 101.
        String token = tokens.getString("registration_id101", "");
        assertFalse(token.isEmpty());
        assertEquals(List.of(token), registered());

        // A later start sends the stored token, not a new one.
        tokens.edit().putString("registration_id101", "device-stored-earlier").commit();
        restart(null);
        app.waitFor(() -> registered().contains("device-stored-earlier"));
    }

    @Test
    public void aNotificationOpensItsModuleForASavedStudentOnly() {
        // Switched off on the server before login, so the type-7 notification at the end finds no
        // log sheet module.
        server.state().object("modules").addProperty("logsheet", false);
        app.configure(server);
        app.login("aarav.mehta", "Aarav@2024");
        app.waitFor(() -> !registered().isEmpty());

        // Student "102" has not logged in on this device, so the splash only closes and starts
        // nothing.
        Intent extras = new Intent().putExtra("notsid", "102").putExtra("nottype", 6).putExtra("id", 3);
        Activity splash = app.launch(extras);
        app.idle(2000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // putExtra replaces "notsid" in the same intent; type 6 with id 3 is achievement 3.
        NavActivity nav = restart(extras.putExtra("notsid", "101"));
        assertTrue(DrawerHomeJobTest.shown(nav) instanceof StudentDetailsMenuFragment);
        assertEquals("Student Details", nav.getSupportActionBar().getTitle());
        assertTrue(app.awaitNext() instanceof AchievementActivity);
        app.waitFor(() -> app.dialog() != null && app.dialog().findViewById(R.id.tvachievementdesc) != null);
        assertEquals("Drawing Competition - Second Prize", shadowOf((AlertDialog) app.dialog()).getTitle().toString());

        // The notification's id was used up: the next module chosen gets none.
        app.dialog().dismiss();
        app.settle();
        app.current().onBackPressed();
        app.back();
        app.choose("Notice Board");
        app.waitFor(() -> DrawerHomeJobTest.shown(nav) instanceof NoticeBoardFragment);
        // The notice board gets id -1, not the 3 the notification carried.
        assertEquals(-1, DrawerHomeJobTest.shown(nav).getArguments().getInt("id"));

        // A notification for a module the school has switched off (the log sheet) opens home.
        NavActivity home = restart(new Intent().putExtra("notsid", "101").putExtra("nottype", 7).putExtra("id", 41));
        assertTrue(DrawerHomeJobTest.shown(home) instanceof HomeDetailsFragment);
        assertEquals("Home", home.getSupportActionBar().getTitle());
    }
}
