package com.pelnevan.ioliteschoolerp_studentend;

import org.junit.After;
import org.junit.Before;

import schoolserver.SchoolServer;

/** What every job test shares: a school server of its own on a free loopback port, and the app's driver. */
public abstract class ServerJobBase {
    protected SchoolServer server;
    protected final AppDriver app = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = SchoolServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
