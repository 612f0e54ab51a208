// Part of the stand-in school ERP server: fees (api.md section I) - fees_url, the receipt page
// (/fees/receipt?refno=..., shown in the app's WebView with the Authorization header) and the
// receipt PDF (/fees/pdf/<token>/<refno>.pdf, fetched by the app without the header) - and the
// bus route (/route_url).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;
import schoolserver.State.Student;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static schoolserver.SchoolServer.esc;
import static schoolserver.SchoolServer.strings;

final class FeesEndpoints {

    /** Receipt fields and their labels, as on the page and in the PDF. */
    private static final String[][] RECEIPT = {
            {"refno", "Receipt No"}, {"date", "Date"}, {"slab", "Fees"}, {"amt", "Amount (Rs.)"},
            {"mode", "Mode"}, {"bank", "Bank"}, {"chequeno", "Cheque No"}, {"chequedate", "Cheque Date"},
            {"narration", "Narration"}};

    private FeesEndpoints() {
    }

    static void register(SchoolServer server) {
        server.route("/fees_url", FeesEndpoints::fees);
        server.route("/fees/receipt", FeesEndpoints::receiptPage);
        server.routeDownload("/fees/pdf/", FeesEndpoints::receiptPdf);
        server.route("/route_url", FeesEndpoints::route);
    }

    static Response fees(Request req) {
        JsonArray fees = new JsonArray();
        for (JsonElement e : req.student.items("fees")) {
            JsonObject r = receipt(e.getAsJsonObject());
            String refno = r.get("refno").getAsString();
            r.addProperty("printurl", "/fees/receipt?refno=" + SchoolServer.urlEncode(refno));
            r.addProperty("pdfurl", req.downloadLink("/fees/pdf/", refno + ".pdf"));
            fees.add(r);
        }
        JsonObject details = new JsonObject();
        details.add("fees", fees);
        JsonObject answer = new JsonObject();
        answer.add("feesdetails", details);
        return Response.json(answer);
    }

    /** The receipt as the app shows it: all values strings, dates dd-MM-yyyy. */
    private static JsonObject receipt(JsonObject seed) {
        JsonObject r = strings(seed);
        for (String date : new String[]{"date", "chequedate"})
            if (r.has(date))
                r.addProperty(date, Seed.dmy(r.get(date).getAsString()));
        return r;
    }

    private static JsonObject find(Student s, String refno) {
        for (JsonElement e : s.items("fees"))
            if (e.getAsJsonObject().get("refno").getAsString().equals(refno))
                return receipt(e.getAsJsonObject());
        return null;
    }

    static Response receiptPage(Request req) {
        JsonObject r = find(req.student, req.param("refno"));
        if (r == null)
            return Response.status(404);
        StringBuilder rows = new StringBuilder();
        for (String[] line : lines(req, r))
            rows.append("<tr><th align=\"left\">").append(esc(line[0])).append("</th><td>")
                    .append(esc(line[1])).append("</td></tr>");
        return Response.page("Fees Receipt", "<p><b>" + esc(req.state().schoolName()) + "</b></p>"
                + "<table cellpadding=\"4\">" + rows + "</table>");
    }

    static Response receiptPdf(Request req) {
        String name = req.rest;
        JsonObject r = name.endsWith(".pdf") ? find(req.student, name.substring(0, name.length() - 4)) : null;
        if (r == null)
            return Response.status(404);
        List<String> text = new ArrayList<>();
        text.add(req.state().schoolName());
        text.add("Fees Receipt");
        text.add("");
        for (String[] line : lines(req, r))
            text.add(line[0] + ": " + line[1]);
        return Response.file(pdf(text), "application/pdf", name);
    }

    private static List<String[]> lines(Request req, JsonObject r) {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"Student", req.student.name()});
        lines.add(new String[]{"Class", req.student.standardAndDivision() + ", Roll No " + req.student.get("rollno")});
        for (String[] field : RECEIPT)
            lines.add(new String[]{field[1], r.has(field[0]) ? r.get(field[0]).getAsString() : "N/A"});
        return lines;
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 16 TL 56 780 Td\n");
        for (String line : lines)
            content.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        content.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xrefAt = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefAt + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The student's bus route and stop; an empty object when the student has none. */
    static Response route(Request req) {
        JsonObject details = new JsonObject();
        JsonObject bus = req.student.part("bus");
        for (JsonElement e : req.state().list("busroutes")) {
            JsonObject route = e.getAsJsonObject();
            if (!bus.has("routeid") || !route.get("routeid").getAsString().equals(bus.get("routeid").getAsString()))
                continue;
            for (JsonElement st : route.getAsJsonArray("stops")) {
                JsonObject stop = st.getAsJsonObject();
                if (!stop.get("stopname").getAsString().equals(bus.get("stopname").getAsString()))
                    continue;
                details.addProperty("routename", route.get("routename").getAsString());
                details.addProperty("busno", route.get("busno").getAsString());
                details.addProperty("stopname", stop.get("stopname").getAsString());
                details.addProperty("pickuptime", stop.get("pickuptime").getAsString());
                details.addProperty("droptime", stop.get("droptime").getAsString());
                details.addProperty("drivername", route.get("drivername").getAsString());
                details.addProperty("drivercontact", route.get("drivercontact").getAsString());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("routedetails", details);
        return Response.json(answer);
    }
}
