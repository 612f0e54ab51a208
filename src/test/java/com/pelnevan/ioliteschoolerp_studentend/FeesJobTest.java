/*
 * Checks the fee receipt and bus route screens reached from the drawer. It uses a logged-in
 * NavActivity kept for permission callbacks, menu clicks and the action bar. Tests change the
 * seeded student's fees and bus data on the server, then use the menu refresh item to show the
 * change. They also switch the connection off to show the cached copy. Receipt downloads go
 * through a storage-permission request, and the saved PDF is checked for its content and the view
 * intent that opens it. The helpers lay out the list at a fixed size and read texts row by row.
 */
package com.pelnevan.ioliteschoolerp_studentend;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnevan.ioliteschoolerp_studentend.main.NavActivity;
import com.pelnevan.ioliteschoolerp_studentend.main.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.Seed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 47-49 and 57: fee receipts and the bus route, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FeesJobTest extends ServerJobBase {
    /**
     * The activity returned by login. It receives the permission result, the refresh menu click
     * and the action-bar title checks.
     */
    private NavActivity nav;

    @Before
    public void logIn() {
        app.configure(server);
        nav = (NavActivity) app.login("aarav.mehta", "Aarav@2024");
        app.settle();
    }

    @Test
    public void receiptsGroupedBySlabShownAgainOfflineAndRefreshed() {
        app.choose("Fees Details");
        // Receipts are grouped by fee slab, one group row per slab.
        assertEquals(List.of("Term 1 Fees", "Term 2 Fees", "Transport Fees"), texts(R.id.receipt));
        ExpandableListView list = app.view(R.id.feesList);
        list.expandGroup(0);
        // After expanding the first group, index 0 belongs to the group's own row. The following
        // eight rows are that receipt's detail lines, with dates 140 and 142 days ago.
        assertEquals(List.of("Date: " + day(-140), "Receipt No: GPS-R-1001", "Amount: Rs. 18500.00",
                "Narration: Tuition and development fees, term 1", "Mode: Cheque", "Bank:State Bank of India",
                "Cheque No:004512", "Cheque Date: " + day(-142)), texts(R.id.receiptdetails).subList(1, 9));

        // Reopened offline, the screen still lists the same three slabs.
        app.online(false);
        app.choose("Fees Details");
        assertEquals(List.of("Term 1 Fees", "Term 2 Fees", "Transport Fees"), texts(R.id.receipt));
        app.online(true);
        JsonObject receipt = new JsonObject();
        // Builds a receipt for a new slab with the field names the server's fee items use.
        for (String[] kv : new String[][]{{"refno", "GPS-R-1400"}, {"slab", "Annual Day Fees"}, {"date", "today"},
                {"amt", "500.00"}, {"mode", "Cash"}, {"bank", "N/A"}, {"chequeno", "N/A"}, {"chequedate", "N/A"},
                {"narration", "Costume"}})
            receipt.addProperty(kv[0], kv[1]);
        fees().add(receipt);
        // The refresh item reloads from the server, and the new slab appears as the fourth group.
        refresh();
        assertEquals("Annual Day Fees", texts(R.id.receipt).get(3));
    }

    @Test
    public void noReceiptsShowTheirText() {
        JsonArray fees = fees();
        // Empties the student's fees on the server before the screen opens.
        while (fees.size() > 0)
            fees.remove(0);
        app.choose("Fees Details");
        assertEquals(View.VISIBLE, app.view(R.id.noreceiptfound).getVisibility());
    }

    @Test
    public void viewingAReceiptOpensItsPageWithTheToken() throws IOException {
        app.choose("Fees Details");
        // The second row's receipt is GPS-R-1187. Its page is requested with the session token as
        // the Authorization header rather than in the URL.
        rows().get(1).findViewById(R.id.viewreceiptbutton).performClick();
        assertTrue(app.awaitNext() instanceof WebViewActivity);
        WebView web = app.view(R.id.webView);
        app.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(base() + "/fees/receipt?refno=GPS-R-1187", url);
        assertEquals(token(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        String page = get(url, shadowOf(web).getLastAdditionalHttpHeaders());
        assertTrue(page, page.contains("GPS-R-1187") && page.contains("HDFC Bank") && page.contains("Aarav Mehta"));
    }

    @Test
    public void downloadingAReceiptSavesThePdfAndOpensIt() throws IOException {
        app.choose("Fees Details");
        rows().get(0).findViewById(R.id.downloadreceiptbutton).performClick();
        // The first download asks for storage permission with request code 200. The test grants it
        // and delivers the result by hand.
        assertEquals(200, shadowOf(nav).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        nav.onRequestPermissionsResult(200, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        app.settle();
        File pdf = new File(Environment.getExternalStorageDirectory(), "Sample Campus App/Fees/GPS-R-1001.pdf");
        // ISO-8859-1 maps each byte to one char, so the PDF bytes can be searched as text and
        // written back unchanged below.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("%PDF") && text.contains("(Receipt No: GPS-R-1001)"));
        assertOpens("GPS-R-1001.pdf");

        // the connection drops partway through the next receipt: no part of it is kept, and the screen says so
        server.routeDownload("/fees/pdf/", req -> {
            req.exchange.sendResponseHeaders(200, 0);
            req.exchange.getResponseBody().write(Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), 100));
            req.exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        rows().get(1).findViewById(R.id.downloadreceiptbutton).performClick();
        app.settle();
        assertEquals("Can not open fee receipt", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(pdf.getParentFile(), "GPS-R-1187.pdf").exists());

        // With the server stopped, a receipt already saved still opens from storage.
        server.stop(); // the stored file opens without the server
        rows().get(0).findViewById(R.id.downloadreceiptbutton).performClick();
        assertOpens("GPS-R-1001.pdf");
    }

    @Test
    public void busRouteShownAgainOfflineAndRefreshed() {
        app.choose("Bus Routes");
        assertEquals("Bus Routes", nav.getSupportActionBar().getTitle());
        assertEquals(List.of("Route Name", "Route 1 - Kothrud", "Bus No", "MH-12-AB-1234", "Stop Name", "Karve Statue",
                "Pickup Time", "07:15 AM", "Drop Time", "02:35 PM", "Driver Name", "Ramesh Patil",
                "Driver Contact", "9822012345"), route());
        app.online(false);
        app.choose("Bus Routes");
        assertEquals("Karve Statue", route().get(5));
        app.online(true);
        // Changes only the stop name of student 101's bus data. After refresh, the stop and its
        // pickup time both change on screen.
        JsonObject bus = server.state().student("101").part("bus");
        bus.addProperty("stopname", "Kothrud Depot");
        refresh();
        assertEquals(List.of("Kothrud Depot", "Pickup Time", "07:05 AM"), route().subList(5, 8));
        bus.addProperty("routeid", "R9"); // no longer on a route
        refresh();
        assertEquals(View.VISIBLE, app.view(R.id.txtnoroute).getVisibility());
        assertEquals(View.GONE, app.view(R.id.route_details).getVisibility());
    }

    // --- helpers

    private void refresh() {
        // Clicks the toolbar refresh item and settles until the reload finishes.
        shadowOf(nav).clickMenuItem(R.id.action_nav_refresh);
        app.settle();
    }

    private JsonArray fees() {
        return server.state().student("101").items("fees");
    }

    private void assertOpens(String name) {
        // The next started activity must be a PDF ACTION_VIEW intent for the receipt's file
        // provider URI. The space in the folder name appears as %20.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.pelnevan.ioliteschoolerp_studentend.provider/external_files/Sample%20Campus%20App/Fees/"
                + name, view.getData().toString());
    }

    /** The rows of the screen's list, laid out. */
    private List<View> rows() {
        ViewGroup list = app.view(R.id.feesList);
        // Measures and lays out the list at 1080 by 10000 pixels, so that it creates its child row
        // views before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> texts(int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) {
            TextView t = row.findViewById(textId);
            // Group and child rows hold different text views, so a row without the view gives
            // null. This keeps positions aligned with rows.
            texts.add(t == null ? null : t.getText().toString());
        }
        return texts;
    }

    /** The labels and values of the route screen, in order. */
    private List<String> route() {
        LinearLayout details = app.view(R.id.route_details);
        List<String> texts = new ArrayList<>();
        // Each child of route_details is a row of text views, read left to right, which gives
        // alternating label and value.
        for (int i = 0; i < details.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) details.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                texts.add(((TextView) row.getChildAt(j)).getText().toString());
        }
        return texts;
    }

    private static String day(int days) {
        // Today plus the given days, in Seed.DMY, the format the receipts use.
        return LocalDate.now().plusDays(days).format(Seed.DMY);
    }
}
