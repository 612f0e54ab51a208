// Part of the stand-in school ERP server: homework and assignments, with attachments (api.md
// section E). The records are the seed's "homework" list (seed-homework.json), each with its
// student; homework_list answers the token's student's records changed since lastDate and the ids
// deleted since then, homework_details the HTML body and attachment names, homework_attachment
// the file of stubs/server/files/, only for a name listed on that student's record (404 otherwise).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class HomeworkEndpoints {

    /** The fields homework_list sends, as strings, except marks (read with getInt). */
    private static final String[] FIELDS = {"id", "type", "status", "title", "startdate", "submissiondate",
            "subjectname", "submitteddate", "obtainedmarks", "remarks"};

    private HomeworkEndpoints() {
    }

    static void register(SchoolServer server) {
        server.route("/homework_list", HomeworkEndpoints::list);
        server.route("/homework_details", HomeworkEndpoints::details);
        server.route("/homework_attachment", HomeworkEndpoints::attachment);
    }

    static Response list(Request req) {
        return Response.json(State.sync(records(req), req.param("lastDate"), "id", "assignment", "deletedassignment", item -> {
            JsonObject all = SchoolServer.strings(item);
            JsonObject row = new JsonObject();
            for (String field : FIELDS)
                row.add(field, all.get(field));
            row.addProperty("marks", item.get("marks").getAsInt());
            return row;
        }));
    }

    static Response details(Request req) {
        JsonObject item = find(req, req.param("assignmentId"));
        if (item == null)
            return Response.status(404);
        JsonObject answer = new JsonObject();
        answer.addProperty("assignmentdata", item.get("body").getAsString());
        answer.add("attachmentarray", item.getAsJsonArray("attachments").deepCopy());
        return Response.json(answer);
    }

    static Response attachment(Request req) throws Exception {
        return file(req, find(req, req.param("assignmentId")), req.param("attachmentName"));
    }

    /** The file named on the record (a listed attachment of it), or 404. Shared with the daily reports. */
    static Response file(Request req, JsonObject item, String name) throws Exception {
        Path path = req.server.dir().resolve("files").resolve(name == null ? "" : name);
        if (item == null || !item.getAsJsonArray("attachments").contains(new JsonPrimitive(name))
                || !Files.isRegularFile(path))
            return Response.status(404);
        String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".txt") ? "text/plain" : "application/octet-stream";
        return Response.file(Files.readAllBytes(path), type, name);
    }

    private static List<JsonObject> records(Request req) {
        return own(req, req.state().list("homework"));
    }

    /** The token's student's records of a seed list. */
    static List<JsonObject> own(Request req, JsonArray list) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("studentid").getAsString().equals(req.student.id))
                own.add(e.getAsJsonObject());
        return own;
    }

    /** The student's record with this id, unless it was deleted; null otherwise. */
    private static JsonObject find(Request req, String id) {
        for (JsonObject item : records(req))
            if (item.get("id").getAsString().equals(id) && !item.has("deleted"))
                return item;
        return null;
    }
}
