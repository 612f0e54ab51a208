// Part of the stand-in school ERP server: log sheets and queries (api.md F1-F3), from
// seed-logsheets.json. The log sheet list is the student's class's, newest first, filtered by
// fromDate/toDate and cut into pages of PAGE_SIZE; the attachment files are served (plain GET, no
// header) at /logsheet/attachment/<token>/<logsheetid>-<file>, only for the log sheet they belong to.
// A query is stored in State.stored("queries") for the class teacher or the administrator.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;
import schoolserver.State.Student;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class LogsheetEndpoints {

    static final int PAGE_SIZE = 5;

    private LogsheetEndpoints() {
    }

    static void register(SchoolServer s) {
        s.route("/logsheetlistURL", LogsheetEndpoints::list);
        s.route("/logsheetDetailURL", LogsheetEndpoints::detail);
        s.routeDownload("/logsheet/attachment/", LogsheetEndpoints::attachment);
        s.route("/queryURL", LogsheetEndpoints::query);
    }

    private static boolean ofClass(JsonObject sheet, Student s) {
        return sheet.get("standard").getAsString().equals(s.get("standard"))
                && sheet.get("division").getAsString().equals(s.get("division"));
    }

    private static LocalDate date(String text) {
        try {
            return text == null || text.isEmpty() ? null : Seed.date(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Page pageno of the class's log sheets between fromDate and toDate (both inclusive, each optional). */
    static Response list(Request req) {
        LocalDate from = date(req.param("fromDate")), to = date(req.param("toDate"));
        List<JsonObject> sheets = new ArrayList<>();
        for (JsonElement e : req.state().list("logsheets")) {
            JsonObject sheet = e.getAsJsonObject();
            LocalDate day = Seed.date(sheet.get("date").getAsString());
            if (ofClass(sheet, req.student) && (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to)))
                sheets.add(sheet);
        }
        sheets.sort(Comparator.comparing((JsonObject o) -> o.get("date").getAsString())
                .thenComparing(o -> o.get("id").getAsInt()).reversed());
        int pages = Math.max(1, (sheets.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page;
        try {
            page = Integer.parseInt(req.param("pageno"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(sheets.size(), page * PAGE_SIZE); i++) {
            JsonObject sheet = sheets.get(i), row = new JsonObject();
            row.addProperty("id", sheet.get("id").getAsString());
            row.addProperty("title", sheet.get("title").getAsString());
            row.addProperty("logsheetdate", Seed.dmy(sheet.get("date").getAsString()));
            list.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("pageno", page);
        answer.addProperty("totalpageno", pages);
        answer.add("logsheetlist", list);
        return Response.json(answer);
    }

    private static JsonObject find(Request req, String id) {
        for (JsonElement e : req.state().list("logsheets")) {
            JsonObject sheet = e.getAsJsonObject();
            if (sheet.get("id").getAsString().equals(id) && ofClass(sheet, req.student))
                return sheet;
        }
        return null;
    }

    static Response detail(Request req) {
        JsonObject sheet = find(req, req.param("logsheetId"));
        if (sheet == null)
            return Response.status(404);
        JsonArray names = new JsonArray(), urls = new JsonArray();
        for (JsonElement e : sheet.getAsJsonArray("attachments")) {
            names.add(e.getAsString());
            urls.add(req.downloadLink("/logsheet/attachment/", sheet.get("id").getAsString() + "-" + e.getAsString()));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("logsheetdate", Seed.dmy(sheet.get("date").getAsString()));
        answer.addProperty("logsheetname", sheet.get("title").getAsString());
        answer.addProperty("content", sheet.get("content").getAsString());
        answer.add("attachmentarray", names);
        answer.add("urlarray", urls);
        return Response.json(answer);
    }

    static Response attachment(Request req) throws IOException {
        int dash = req.rest.indexOf('-');
        JsonObject sheet = dash < 0 ? null : find(req, req.rest.substring(0, dash));
        String name = dash < 0 ? "" : req.rest.substring(dash + 1);
        if (sheet == null || !sheet.getAsJsonArray("attachments").contains(new JsonPrimitive(name)))
            return Response.status(404);
        return Response.file(Files.readAllBytes(req.server.dir().resolve("files").resolve(name)),
                NoticeEndpoints.contentType(name), name);
    }

    /** Stores the query for the class teacher (sentToCT=1) or the administrator and says so. */
    static Response query(Request req) {
        String subject = req.param("txtSubject"), content = req.param("txtContent");
        String message;
        if (subject == null || subject.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            message = "Please enter the subject and the content of the query";
        } else {
            String to = "1".equals(req.param("sentToCT")) ? "Class Teacher" : "Administrator";
            JsonObject q = new JsonObject();
            q.addProperty("studentid", req.student.id);
            q.addProperty("to", to);
            q.addProperty("subject", subject);
            q.addProperty("content", content);
            q.addProperty("date", LocalDateTime.now().withNano(0).format(Seed.TIMESTAMP));
            req.state().stored("queries").add(q);
            message = "Your query has been successfully submitted to " + to;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errorStudentMsg", message);
        return Response.json(answer);
    }
}
