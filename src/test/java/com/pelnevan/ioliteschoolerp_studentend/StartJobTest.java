/*
 * First launch with no server set up: after its delay the splash hands over to the instructions
 * screen and finishes, and Next leads to ConfigActivity, which shows a dialog holding the server
 * URL field.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.app.Dialog;

import com.pelnevan.ioliteschoolerp_studentend.initialization.ConfigActivity;
import com.pelnevan.ioliteschoolerp_studentend.initialization.InstructionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstRunLeadsThroughInstructionsToTheServerDialog() {
        AppDriver app = new AppDriver();
        Activity splash = app.launch(null);
        // Lets the splash's wait run out, the same 2000 ms used on the other start paths.
        app.idle(2000);
        assertTrue(app.follow() instanceof InstructionActivity);
        // The splash has closed, so back from the instructions leaves the app.
        assertTrue(splash.isFinishing());

        app.click(R.id.nextButton);
        assertTrue(app.follow() instanceof ConfigActivity);
        Dialog dialog = app.dialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.etConfigURL));
    }
}
