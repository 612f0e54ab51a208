package com.pelnevan.ioliteschoolerp_studentend;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import schoolserver.SchoolServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

    /** The texts a view shows, its visible descendants' joined with " | ". */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty())
                s.append(s.length() > 0 ? " | " : "").append(t);
        }
        return s.toString();
    }

    protected String base() {
        return "http://127.0.0.1:" + server.port();
    }

    /** The first student's token, as the app stored it at login. */
    protected String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ConfigPreferences101", 0).getString("authToken", "");
    }

    /** A GET of a URL the app asked for, with the headers it gave; the body as ISO-8859-1 text, so an image's bytes stay as they are. */
    protected static String get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(c::setRequestProperty);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
