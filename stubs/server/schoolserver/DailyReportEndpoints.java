// Part of the stand-in school ERP server: daily class-work reports, with attachments (api.md
// section G). The records are the seed's "dailyreports" list (seed-dailyreport.json), each with
// its student; url_dailyreportlist answers the token's student's reports changed since lastDate
// (dates dd-MM-yyyy, "N/A" for no submission date) and the ids deleted since then,
// url_dailyreportdetails the assignment, remarks, topic and attachment names,
// url_dailyworkattachment the file of stubs/server/files/, only for a name listed on that report
// (404 otherwise).
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

import java.util.List;

final class DailyReportEndpoints {

    private DailyReportEndpoints() {
    }

    static void register(SchoolServer server) {
        server.route("/url_dailyreportlist", DailyReportEndpoints::list);
        server.route("/url_dailyreportdetails", DailyReportEndpoints::details);
        server.route("/url_dailyworkattachment", DailyReportEndpoints::attachment);
    }

    static Response list(Request req) {
        return Response.json(State.sync(records(req), req.param("lastDate"), "id", "dailywork", "deleteddailywork", item -> {
            JsonObject all = SchoolServer.strings(item);
            JsonObject row = new JsonObject();
            row.add("id", all.get("id"));
            row.addProperty("startdate", Seed.dmy(all.get("startdate").getAsString()));
            row.addProperty("submissiondate", Seed.dmy(all.get("submissiondate").getAsString()));
            row.add("subjectname", all.get("subjectname"));
            row.add("chaptername", all.get("chaptername"));
            return row;
        }));
    }

    static Response details(Request req) {
        JsonObject item = find(req, req.param("dailyworkId"));
        if (item == null)
            return Response.status(404);
        JsonObject data = new JsonObject();
        for (String field : new String[]{"assignment", "remarks", "topic"})
            data.addProperty(field, item.get(field).getAsString());
        JsonObject answer = new JsonObject();
        answer.add("dailyworkdata", data);
        answer.add("attachmentarray", item.getAsJsonArray("attachments").deepCopy());
        return Response.json(answer);
    }

    static Response attachment(Request req) throws Exception {
        return HomeworkEndpoints.file(req, find(req, req.param("dailyworkId")), req.param("attachmentName"));
    }

    private static List<JsonObject> records(Request req) {
        return HomeworkEndpoints.own(req, req.state().list("dailyreports"));
    }

    /** The student's report with this id, unless it was deleted; null otherwise. */
    private static JsonObject find(Request req, String id) {
        for (JsonObject item : records(req))
            if (item.get("id").getAsString().equals(id) && !item.has("deleted"))
                return item;
        return null;
    }
}
