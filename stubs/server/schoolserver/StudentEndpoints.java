// Part of the stand-in school ERP server: home screen and student details (api.md section B):
// personal_url, thought_bday_url, family_url, url_academicdetails, other_details_url,
// achievementurl (incremental, lastDate), url_medical_reports.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;
import schoolserver.State.Student;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static schoolserver.SchoolServer.strings;

final class StudentEndpoints {

    private StudentEndpoints() {
    }

    static void register(SchoolServer server) {
        server.route("/personal_url", StudentEndpoints::personal);
        server.route("/thought_bday_url", StudentEndpoints::thoughtAndBirthdays);
        server.route("/family_url", StudentEndpoints::family);
        server.route("/url_academicdetails", StudentEndpoints::academic);
        server.route("/other_details_url", StudentEndpoints::other);
        server.route("/achievementurl", StudentEndpoints::achievements);
        server.route("/url_medical_reports", StudentEndpoints::medicalReports);
    }

    static Response personal(Request req) {
        Student s = req.student;
        JsonObject details = strings(s.part("personal"));
        details.addProperty("firstname", s.get("firstname"));
        details.addProperty("middlename", s.get("middlename"));
        details.addProperty("lastname", s.get("lastname"));
        details.addProperty("gender", s.get("gender"));
        details.addProperty("dob", s.get("dob"));
        details.addProperty("photourl", photo(req, s.get("photo")));
        JsonObject answer = new JsonObject();
        answer.add("personal-details", details);
        return Response.json(answer);
    }

    /** Today's thought (by date, else by weekday), today's birthdays and today's lunch menu. */
    static Response thoughtAndBirthdays(Request req) {
        State state = req.state();
        LocalDate today = LocalDate.now();
        String weekday = today.getDayOfWeek().name();
        String thought = "", byWeekday = "";
        for (JsonElement e : state.list("thoughts")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("date") && t.get("date").getAsString().equals(today.format(Seed.DATE)))
                thought = t.get("thought").getAsString();
            else if (t.has("weekday") && t.get("weekday").getAsString().equalsIgnoreCase(weekday))
                byWeekday = t.get("thought").getAsString();
        }
        JsonArray birthdays = new JsonArray();
        List<Student> students = new ArrayList<>(state.students());
        students.sort(Comparator.comparing(s -> s.id));
        for (Student s : students) {
            if (s.active() && !s.get("dob").isEmpty()
                    && MonthDay.from(Seed.date(s.get("dob"))).equals(MonthDay.from(today))) {
                JsonObject b = new JsonObject();
                b.addProperty("name", s.name());
                b.addProperty("standard", s.standardAndDivision());
                birthdays.add(b);
            }
        }
        JsonObject details = new JsonObject();
        details.addProperty("thought", thought.isEmpty() ? byWeekday : thought);
        details.add("bday", birthdays);
        JsonArray menu = new JsonArray();
        JsonObject lunch = state.object("lunchmenu");
        if (lunch.has(weekday)) {
            JsonObject item = new JsonObject();
            item.addProperty("lunchmenu", lunch.get(weekday).getAsString());
            menu.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("details", details);
        answer.add("menudetails", menu);
        return Response.json(answer);
    }

    static Response family(Request req) {
        JsonObject family = req.student.part("family");
        JsonObject answer = new JsonObject();
        answer.add("fdetails", parent(req, family, "father"));
        answer.add("mdetails", parent(req, family, "mother"));
        JsonArray siblings = new JsonArray();
        if (family.has("siblings"))
            for (JsonElement e : family.getAsJsonArray("siblings"))
                siblings.add(strings(e.getAsJsonObject()));
        answer.add("sibdetails", siblings);
        boolean guardian = family.has("guardian") && family.get("guardian").isJsonObject();
        answer.addProperty("guardiandetailsavailable", guardian);
        if (guardian)
            answer.add("guardiandetails", strings(family.getAsJsonObject("guardian")));
        return Response.json(answer);
    }

    private static JsonObject parent(Request req, JsonObject family, String who) {
        JsonObject seed = family.has(who) ? family.getAsJsonObject(who) : new JsonObject();
        JsonObject details = strings(seed);
        details.remove("photo");
        details.addProperty("photourl", photo(req, seed.has("photo") ? seed.get("photo").getAsString() : ""));
        return details;
    }

    static Response academic(Request req) {
        Student s = req.student;
        State state = req.state();
        JsonObject seed = s.part("academic");
        JsonObject details = strings(seed);
        details.addProperty("standard", s.get("standard"));
        details.addProperty("div", s.get("division"));
        details.addProperty("rollno", s.get("rollno"));
        details.addProperty("school", state.schoolName());
        details.addProperty("year", state.yearStart().getYear() + "-" + state.yearEnd().getYear());
        details.addProperty("status", s.active() ? "Active" : "Inactive");
        for (String subjects : new String[]{"compulsory-subjects", "optional-subjects"})
            details.add(subjects, seed.has(subjects) ? seed.get(subjects).deepCopy() : new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add("academic-details", details);
        return Response.json(answer);
    }

    static Response other(Request req) {
        JsonObject answer = new JsonObject();
        answer.add("other-details", strings(req.student.part("other")));
        return Response.json(answer);
    }

    /** The student's own and the other students' achievements; with lastDate, those changed and deleted since. */
    static Response achievements(Request req) {
        LocalDateTime since = State.since(req.param("lastDate"));
        JsonArray mine = new JsonArray(), others = new JsonArray(), deleted = new JsonArray();
        for (JsonElement e : req.state().list("achievements")) {
            JsonObject a = e.getAsJsonObject();
            String id = a.get("id").getAsString();
            if (State.deletedSince(a, since)) {
                JsonObject d = new JsonObject();
                d.addProperty("id", id);
                deleted.add(d);
            } else if (State.changedSince(a, since)) {
                Student owner = req.state().student(a.get("studentid").getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("date", a.get("date").getAsString());
                item.addProperty("title", a.get("title").getAsString());
                item.addProperty("description", a.get("description").getAsString());
                if (owner == req.student) {
                    mine.add(item);
                } else {
                    item.addProperty("student", owner == null ? "" : owner.name() + " (" + owner.standardAndDivision() + ")");
                    others.add(item);
                }
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("my-ach", mine);
        lists.add("other-ach", others);
        JsonObject answer = new JsonObject();
        answer.add("ach-details", lists);
        answer.add("deletedachievement", deleted);
        return Response.json(answer);
    }

    /** Newest first; dates as dd-MM-yyyy. */
    static Response medicalReports(Request req) {
        List<JsonObject> reports = new ArrayList<>();
        for (JsonElement e : req.student.items("medicalreports"))
            reports.add(strings(e.getAsJsonObject()));
        reports.sort(Comparator.comparing((JsonObject r) -> r.get("date").getAsString()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject r : reports) {
            r.addProperty("date", Seed.dmy(r.get("date").getAsString()));
            list.add(r);
        }
        JsonObject answer = new JsonObject();
        answer.add("medicalreport", list);
        return Response.json(answer);
    }

    /** The link to a photo file, or "N/A" when there is none. */
    static String photo(Request req, String file) {
        return file == null || file.isEmpty() || file.equals("N/A") ? "N/A" : req.fileLink(file);
    }
}
