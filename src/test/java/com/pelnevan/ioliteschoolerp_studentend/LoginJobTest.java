package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.widget.ListView;

import com.pelnevan.ioliteschoolerp_studentend.initialization.LoginActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private SchoolServer server;
    private final AppDriver app = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void goodCredentialsOpenTheDrawer() {
        assertTrue(app.configure(server) instanceof LoginActivity);
        Activity nav = app.login("aarav.mehta", "Aarav@2024");
        assertTrue(nav instanceof NavActivity);
        app.idle(500);
        ListView drawer = nav.findViewById(R.id.left_drawer);
        assertEquals(14, drawer.getAdapter().getCount());
    }
}
