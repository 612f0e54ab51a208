// Part of the stand-in school ERP server: notices, notifications, academic calendar and observations
// (api.md D1-D5), from seed-notices.json. The notice, notification and observation lists are
// incremental (lastDate: changed since, deleted since). Attachments are served at
// /notice/attachment/<token>/<noticeid>-<file> and /notification/attachment/<token>/<id>-<file>,
// each only for the item it belongs to, answering the app's HEAD and POST (utility.DownloadManager).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;
import schoolserver.State.Student;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class NoticeEndpoints {
    private NoticeEndpoints() {
    }

    static void register(SchoolServer s) {
        s.route("/noticelisturl", NoticeEndpoints::noticeList);
        s.route("/noticedetailurl", NoticeEndpoints::noticeDetail);
        s.route("/notificationurl", NoticeEndpoints::notifications);
        s.route("/observationurl", NoticeEndpoints::observations);
        s.route("/calendarurl", NoticeEndpoints::calendar);
        s.routeDownload("/notice/attachment/", req -> attachment(req, "notices", "noticeid"));
        s.routeDownload("/notification/attachment/", req -> attachment(req, "notifications", "id"));
    }

    /** Whether the item is meant for the student: its studentid, its standard, or everyone. */
    static boolean forStudent(JsonObject item, Student s) {
        if (item.has("studentid"))
            return item.get("studentid").getAsString().equals(s.id);
        return !item.has("standard") || item.get("standard").getAsString().equals(s.get("standard"));
    }

    /** The student's item of a seed list with that id, unless deleted; null otherwise. */
    static JsonObject find(Request req, String kind, String idKey, String id) {
        for (JsonElement e : req.state().list(kind)) {
            JsonObject item = e.getAsJsonObject();
            if (item.get(idKey).getAsString().equals(id) && !item.has("deleted") && forStudent(item, req.student))
                return item;
        }
        return null;
    }

    /** The items of a seed list that are meant for the student. */
    static List<JsonObject> mine(Request req, String kind) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : req.state().list(kind))
            if (forStudent(e.getAsJsonObject(), req.student))
                items.add(e.getAsJsonObject());
        return items;
    }

    /** The student's notices changed since lastDate (all when none), and those deleted since. */
    static Response noticeList(Request req) {
        return Response.json(State.sync(mine(req, "notices"), req.param("lastDate"), "noticeid", "notice", "deletednotice", n -> {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"noticeid", "title", "startdate", "enddate"})
                item.addProperty(key, n.get(key).getAsString());
            return item;
        }));
    }

    static Response noticeDetail(Request req) {
        JsonObject n = find(req, "notices", "noticeid", String.valueOf(req.param("noticeId")));
        if (n == null)
            return Response.status(404);
        JsonObject answer = new JsonObject();
        answer.addProperty("noticedetail", n.get("detail").getAsString());
        answer.add("attachmentarray", links(req, n, "/notice/attachment/", "noticeid"));
        return Response.json(answer);
    }

    /** [{link, name}] of the item's attachments. */
    private static JsonArray links(Request req, JsonObject item, String prefix, String idKey) {
        JsonArray list = new JsonArray();
        for (JsonElement e : item.getAsJsonArray("attachments")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject link = new JsonObject();
            link.addProperty("link", req.downloadLink(prefix, item.get(idKey).getAsString() + "-" + a.get("file").getAsString()));
            link.addProperty("name", a.get("name").getAsString());
            list.add(link);
        }
        return list;
    }

    static Response notifications(Request req) {
        return Response.json(State.sync(mine(req, "notifications"), req.param("lastDate"), "id", "notifications", "deletednotification", n -> {
            JsonObject item = new JsonObject();
            item.addProperty("id", n.get("id").getAsString());
            item.addProperty("date", n.get("date").getAsString());
            item.addProperty("teacher-name", n.get("teacher").getAsString());
            item.addProperty("subject", n.get("subject").getAsString());
            item.addProperty("priority", n.get("priority").getAsString());
            item.addProperty("data", n.get("data").getAsString());
            item.add("attachment", links(req, n, "/notification/attachment/", "id"));
            return item;
        }));
    }

    static Response observations(Request req) {
        return Response.json(State.sync(mine(req, "observations"), req.param("lastDate"), "id", "observations", "deletedobservation", o -> {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "date", "description"})
                item.addProperty(key, o.get(key).getAsString());
            return item;
        }));
    }

    /** The holidays and vacations that fall in the academic year, and the weekly non-working days. */
    static Response calendar(Request req) {
        State state = req.state();
        LocalDate start = state.yearStart(), end = state.yearEnd();
        JsonObject seed = state.object("calendar");
        JsonArray holidays = new JsonArray(), vacations = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("holidays")) {
            LocalDate date = Seed.date(e.getAsJsonObject().get("date").getAsString());
            if (!date.isBefore(start) && !date.isAfter(end))
                holidays.add(e.deepCopy());
        }
        for (JsonElement e : seed.getAsJsonArray("vacations")) {
            JsonObject v = e.getAsJsonObject();
            if (!Seed.date(v.get("to").getAsString()).isBefore(start) && !Seed.date(v.get("from").getAsString()).isAfter(end))
                vacations.add(v.deepCopy());
        }
        JsonObject answer = new JsonObject();
        answer.add("holidaylist", holidays);
        answer.add("vacationlist", vacations);
        answer.add("nonworkingdayslist", seed.getAsJsonArray("nonworkingdays").deepCopy());
        return Response.json(answer);
    }

    /**
     * The file of rest = "<id>-<file>" when the student's item of that kind has it as an attachment;
     * 404 otherwise.
     */
    static Response attachment(Request req, String kind, String idKey) throws IOException {
        int dash = req.rest.indexOf('-');
        JsonObject item = dash < 0 ? null : find(req, kind, idKey, req.rest.substring(0, dash));
        return item == null ? Response.status(404) : file(req, item, req.rest.substring(dash + 1));
    }

    /** One of the item's attachment files, under its own name; 404 when the item has no such file. */
    static Response file(Request req, JsonObject item, String name) throws IOException {
        for (JsonElement e : item.getAsJsonArray("attachments")) {
            if (!e.getAsJsonObject().get("file").getAsString().equals(name))
                continue;
            Path path = req.server.dir().resolve("files").resolve(name);
            return Response.file(Files.readAllBytes(path), contentType(name), name);
        }
        return Response.status(404);
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }
}
