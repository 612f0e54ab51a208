/*
 * Robolectric tests for the account flows against the local school server: server setup, login,
 * password reset and change, security settings, and the saved-student list. A second AppDriver
 * launches the app again with its shared preferences kept, which models a later start. Several
 * steps change the server's student state and then check the screens, toasts, field errors, and
 * the preferences named after student ids.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.pelnevan.ioliteschoolerp_studentend.initialization.ChangePasswordActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.ConfigActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.ForgotPasswordActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.LoginActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.SetSecuritySettingsActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.SwitchUserActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest extends ServerJobBase {
    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Gives null when the field shows no error, so callers can test which field failed.
     */
    private String error(int id) {
        CharSequence e = ((EditText) app.view(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void oneSavedStudentGoesStraightFromTheLauncherToTheDrawer() {
        app.configure(server);
        Activity nav = app.login("aarav.mehta", "Aarav@2024");
        assertTrue(nav instanceof NavActivity);
        ListView drawer = nav.findViewById(R.id.left_drawer);
        // The logged-in drawer must list fourteen rows.
        assertEquals(14, drawer.getAdapter().getCount());

        AppDriver again = new AppDriver();
        again.launch(null);
        again.idle(2000);
        // With one saved student, a new launch passes through configuration and login to the
        // drawer without any input.
        assertTrue(again.follow() instanceof ConfigActivity);
        assertTrue(again.awaitNext() instanceof LoginActivity);
        assertTrue(again.awaitNext() instanceof NavActivity);
    }

    @Test
    public void theServerDialogComesBackForAnEmptyOrForeignAddress() {
        app.launch(null);
        app.idle(2000);
        app.follow();
        app.press("Next");
        app.follow();
        app.press("Send");
        app.idle(100);
        // An empty address is refused locally with a field error.
        assertEquals("Please enter valid URL", error(R.id.etConfigURL));

        // An address with an extra path fails against the server, so the dialog returns with an
        // error and the app stays on ConfigActivity.
        app.type(R.id.etConfigURL, "127.0.0.1:" + server.port() + "/elsewhere");
        app.press("Send");
        app.waitFor(() -> app.dialog().findViewById(R.id.etConfigURL) != null && error(R.id.etConfigURL) != null);
        assertTrue(app.current() instanceof ConfigActivity);

        app.type(R.id.etConfigURL, "127.0.0.1:" + server.port());
        app.press("Send");
        assertTrue(app.awaitNext() instanceof LoginActivity);
    }

    @Test
    public void wrongInactiveAndDefaultPasswordLogins() {
        app.configure(server);
        app.type(R.id.etUsername, "aarav.mehta");
        app.type(R.id.etPassword, "wrong");
        app.press("Login");
        // The wait is on the username error, but the check is that the password field shows "Wrong
        // Credentials".
        app.waitFor(() -> error(R.id.etUsername) != null);
        assertEquals("Wrong Credentials", error(R.id.etPassword));

        app.type(R.id.etUsername, "kabir.singh");
        app.type(R.id.etPassword, "Kabir@2023");
        app.press("Login");
        // For an inactive account the app puts "Inactive User" into the password field and shows
        // the deactivation toast.
        app.waitFor(() -> app.text(R.id.etPassword).equals("Inactive User"));
        assertEquals("Your account had been deactivated. Please contact school administrator",
                ShadowToast.getTextOfLatestToast());

        // Logging in with this password must lead to the change-password screen instead of the
        // drawer.
        assertTrue(app.login("diya.sharma", "123456789") instanceof ChangePasswordActivity);
    }

    @Test
    public void forgotPasswordPageResetsThePasswordWhenTheAnswerMatches() throws Exception {
        app.configure(server);
        app.press("Forgot password?");
        Activity page = app.follow();
        assertTrue(page instanceof ForgotPasswordActivity);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(base() + "/forgot_password", url);
        assertTrue(http(url, null).contains("<form"));

        // %40 is the URL encoding of "@". The first answer is wrong and leaves the password
        // unchanged; the second one resets it.
        http(url, "username=aarav.mehta&question=3&answer=Mumbai&newpassword=New%40Pass1");
        assertEquals("Aarav@2024", server.state().student("101").password());
        http(url, "username=aarav.mehta&question=3&answer=pune&newpassword=New%40Pass1");
        assertEquals("New@Pass1", server.state().student("101").password());

        // The page is closed so the login screen is in front again for the new password.
        page.finish();
        app.back();
        assertTrue(app.login("aarav.mehta", "New@Pass1") instanceof NavActivity);
    }

    /**
     * Sends a POST with the form body when one is given, because setDoOutput switches
     * HttpURLConnection to POST; otherwise it sends a GET. Returns the body as UTF-8.
     */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void changePasswordChecksEachFieldAndStoresTheNewOne() {
        app.configure(server);
        Activity nav = app.login("aarav.mehta", "Aarav@2024");
        app.settle();
        shadowOf(nav).clickMenuItem(R.id.action_change_password);
        assertTrue(app.follow() instanceof ChangePasswordActivity);
        // Each row holds the old, new and confirm values and the first error expected, checked in
        // field order.
        String[][] cases = {
                {"", "", "", "Enter Old Password"},
                {"Aarav@2025", "", "", "Enter Correct Password"},
                {"Aarav@2024", "", "", "Enter New Password"},
                {"Aarav@2024", "weakpass", "", "Password should be 8 characters long and must contain atleast one "
                        + "uppercase letter, one lower case letter, one number and one special character"},
                {"Aarav@2024", "Better#2025", "", "Enter Confirm password"},
                {"Aarav@2024", "Better#2025", "Better#2026", "Passwords do not match"},
        };
        int[] fields = {R.id.etCPOldPassword, R.id.etCPNewPassword, R.id.etCPConfirmNewPassword};
        for (String[] c : cases) {
            for (int i = 0; i < 3; i++) {
                app.type(fields[i], c[i]);
                ((EditText) app.view(fields[i])).setError(null);
            }
            app.press("Submit");
            // Takes the first field that shows an error, in the order old, new, confirm.
            String shown = error(R.id.etCPOldPassword) != null ? error(R.id.etCPOldPassword)
                    : error(R.id.etCPNewPassword) != null ? error(R.id.etCPNewPassword) : error(R.id.etCPConfirmNewPassword);
            assertEquals(c[3], shown);
        }

        // The server password is changed so that the typed old password no longer matches there,
        // and the server refuses the change with a toast.
        server.state().student("101").setPassword("Changed@Elsewhere1");
        // The last row left "Better#2026" here; this sets a matching confirmation so only the
        // server check can fail.
        app.type(R.id.etCPConfirmNewPassword, "Better#2025");
        app.press("Submit");
        app.waitFor(() -> "Password couldn't be changed. Enter correct old Password".equals(ShadowToast.getTextOfLatestToast()));

        server.state().student("101").setPassword("Aarav@2024");
        app.press("Submit");
        app.waitFor(() -> app.current().isFinishing());
        assertEquals("Password Changed..!", ShadowToast.getTextOfLatestToast());
        assertEquals("Better#2025", server.state().student("101").password());
        // A successful change is also written to the student's local config.
        assertEquals("Better#2025", prefs("ConfigPreferences101").getString("password", ""));
    }

    @Test
    public void securityQuestionAndAnswerAreStored() {
        app.configure(server);
        Activity nav = app.login("aarav.mehta", "Aarav@2024");
        app.settle();
        shadowOf(nav).clickMenuItem(R.id.action_security_settings);
        assertTrue(app.follow() instanceof SetSecuritySettingsActivity);
        Spinner question = app.view(R.id.ques);
        question.setSelection(1);
        app.idle(100);
        app.type(R.id.answer, "Tiger");
        app.press("Update");
        app.waitFor(() -> app.current().isFinishing());
        // Spinner position 1 is stored as question 2.
        assertEquals(2, server.state().student("101").securityQuestion());
        assertEquals("Tiger", server.state().student("101").securityAnswer());
    }

    @Test
    public void savedStudentsAreSwitchedAddedRemovedAndTheAppQuits() {
        addAccountFromTheList();
        assertTrue(app.login("kabir.singh", "Kabir@2023") instanceof NavActivity);
        // Waits until the server records a device for 103, so the later removal has one to clear.
        app.waitFor(() -> !server.state().student("103").devices().isEmpty());

        AppDriver again = new AppDriver();
        again.launch(null);
        again.idle(2000);
        // With two saved students, a new launch opens the account list instead of logging in.
        Activity list = again.follow();
        assertTrue(list instanceof SwitchUserActivity);
        TableLayout rows = list.findViewById(R.id.userTable);
        assertEquals(2, rows.getChildCount());
        // Each row's view id is the student id, so 101 selects Aarav.
        list.findViewById(101).performClick();
        assertTrue(again.follow() instanceof ConfigActivity);
        again.awaitNext();
        assertTrue(again.awaitNext() instanceof NavActivity);
        assertEquals("101", prefs("Users").getString("currentStudentID", ""));

        again.settle();
        shadowOf(again.current()).clickMenuItem(R.id.action_logout);
        list = again.follow();
        again.press("Remove");
        rows = list.findViewById(R.id.userTable);
        // Deleting row 103 must clear its device on the server and its local preferences, and must
        // leave 101's registration in place.
        deleteButton((ViewGroup) list.findViewById(103)).performClick();
        assertEquals(1, rows.getChildCount());
        again.waitFor(() -> server.state().student("103").devices().isEmpty());
        again.waitFor(() -> !prefs("NavActivity").contains("registration_id103") && prefs("PersonalDetails103").getAll().isEmpty());
        assertTrue(prefs("NavActivity").contains("registration_id101"));
        assertFalse(prefs("Users").getStringSet("studentIDs", null).contains("103"));

        // Back on the list asks for confirmation; "Yes" finishes the list.
        list.onBackPressed();
        again.idle(100);
        again.press("Yes");
        assertTrue(list.isFinishing());
    }

    @Test
    public void anAccountAddedFromTheListGetsItsRowThere() {
        Activity list = addAccountFromTheList();
        // The school wants a newer app: the login is saved, but the drawer stays shut; the user goes back to the list.
        server.state().object("app").addProperty("minandroid", 2);
        app.type(R.id.etUsername, "kabir.singh");
        app.type(R.id.etPassword, "Kabir@2023");
        app.press("Login");
        // The login is stored before the version check, so both ids are saved while the dialog
        // shows.
        app.waitFor(() -> app.dialog() != null && app.dialog().isShowing() && prefs("Users").getStringSet("studentIDs", null).size() == 2);
        app.press("OK");
        app.current().onBackPressed();
        app.back();
        app.dialog().cancel();
        app.idle(0);
        app.back();
        assertEquals(list, app.current());
        app.press("Remove");
        TableLayout rows = list.findViewById(R.id.userTable);
        assertEquals(2, rows.getChildCount());
        // In Remove mode the newly added row must show its delete button like the others.
        assertEquals(View.VISIBLE, deleteButton((ViewGroup) list.findViewById(103)).getVisibility());
    }

    /** Logs 101 in and out, and from the account list opens Add account on this server; returns the list. */
    private Activity addAccountFromTheList() {
        // Student 103 is made active because the seeded account is inactive, as
        // wrongInactiveAndDefaultPasswordLogins shows.
        server.state().student("103").setActive(true);
        app.configure(server);
        Activity nav = app.login("aarav.mehta", "Aarav@2024");
        app.settle();
        shadowOf(nav).clickMenuItem(R.id.action_logout);
        assertTrue(nav.isFinishing());
        Activity list = app.follow();
        app.press("Add account");
        app.follow();
        app.type(R.id.etConfigURL, "127.0.0.1:" + server.port());
        app.press("Send");
        // Waits for the login screen that opens after the server address is accepted.
        app.awaitNext();
        return list;
    }

    /**
     * Returns the row's first ImageButton child.
     */
    private static View deleteButton(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof ImageButton) {
                return row.getChildAt(i);
            }
        }
        // Reached only when the row has no ImageButton. The row is not null, so this assertion
        // fails with the message.
        assertNull("no delete button", row);
        return null;
    }
}
