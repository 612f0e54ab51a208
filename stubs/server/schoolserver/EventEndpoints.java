// Part of the stand-in school ERP server: events (api.md section H, X9-X11): eventlistURL (upcoming
// or past relative to now, paged), eventdetailsURL (flags computed for the token's student),
// studentregdetailURL (the form's prefill from the student's records), onlineregURL (stores the
// registration), eventregdetailURL, eventwinnersURL, eventalbumgalleryURL (album images from
// files/), and the event fee receipt page (/eventfeereceipt/<token>/receipt?regno=..., which the
// app opens with "&eventid=..." appended and without the Authorization header).
// Seed: seed-events.json (schoolevents, eventregistrations); the app's registrations are kept in
// State.stored("eventregistrations").
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;
import schoolserver.State.Student;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static schoolserver.SchoolServer.esc;

final class EventEndpoints {

    static final int PAGE_SIZE = 5;
    static final DateTimeFormatter EVENT_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
    static final String REGISTRATIONS = "eventregistrations";
    /** The form fields the app posts, all required except these: boardname, email, address, division. */
    static final String[] FORM = {"firstname", "middlename", "lastname", "schoolname", "medium", "stream",
            "standard", "contactno", "dob", "gender", "boardname", "email", "address", "division"};
    static final int REQUIRED = 10;

    private EventEndpoints() {
    }

    static void register(SchoolServer s) {
        s.route("/eventlistURL", EventEndpoints::list);
        s.route("/eventdetailsURL", EventEndpoints::details);
        s.route("/studentregdetailURL", EventEndpoints::prefill);
        s.route("/onlineregURL", EventEndpoints::registerOnline);
        s.route("/eventregdetailURL", EventEndpoints::registrationDetails);
        s.route("/eventwinnersURL", EventEndpoints::winners);
        s.route("/eventalbumgalleryURL", EventEndpoints::gallery);
        s.routeDownload("/eventfeereceipt/", EventEndpoints::receiptPage);
    }

    // --- the seed's events

    static List<JsonObject> events(State state) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement e : state.list("schoolevents"))
            events.add(e.getAsJsonObject());
        return events;
    }

    static JsonObject event(State state, String eventid) {
        for (JsonObject e : events(state))
            if (e.get("eventid").getAsString().equals(eventid))
                return e;
        return null;
    }

    static LocalDateTime time(JsonObject event, String key) {
        return Seed.timestamp(event.get(key).getAsString());
    }

    static boolean past(JsonObject event) {
        return time(event, "to").isBefore(LocalDateTime.now());
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static List<JsonObject> children(State state, String eventid) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject e : events(state))
            if (str(e, "parent").equals(eventid))
                children.add(e);
        children.sort(Comparator.comparing(e -> time(e, "from")));
        return children;
    }

    /** eventid, eventtitle and the from/to times as the list cards read them. */
    static JsonObject card(JsonObject event) {
        JsonObject card = new JsonObject();
        card.addProperty("eventid", str(event, "eventid"));
        card.addProperty("eventtitle", str(event, "title"));
        card.addProperty("fromeventdate", time(event, "from").format(EVENT_TIME));
        card.addProperty("toeventdate", time(event, "to").format(EVENT_TIME));
        return card;
    }

    // --- registrations: the seeded ones and those the app posted

    static List<JsonObject> registrations(State state) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : state.list(REGISTRATIONS))
            all.add(e.getAsJsonObject());
        all.addAll(state.stored(REGISTRATIONS));
        return all;
    }

    static JsonObject registration(State state, Student s, String eventid) {
        for (JsonObject r : registrations(state))
            if (str(r, "studentid").equals(s.id) && str(r, "eventid").equals(eventid))
                return r;
        return null;
    }

    static int registered(State state, String eventid) {
        int n = 0;
        for (JsonObject r : registrations(state))
            if (str(r, "eventid").equals(eventid))
                n++;
        return n;
    }

    /** Whether the student can register online now: online registration, window open, seats left. */
    static boolean onlineOpen(State state, JsonObject event) {
        if (!event.has("registration") || past(event))
            return false;
        JsonObject reg = event.getAsJsonObject("registration");
        LocalDate today = LocalDate.now();
        return reg.get("online").getAsBoolean()
                && !today.isBefore(Seed.date(str(reg, "from"))) && !today.isAfter(Seed.date(str(reg, "to")))
                && registered(state, str(event, "eventid")) < event.get("capacity").getAsInt();
    }

    static String feesStatus(JsonObject event, JsonObject reg) {
        if (reg.has("feespaid"))
            return "Paid";
        return Double.parseDouble(str(event, "fees")) == 0 ? "No Fees" : "Not Paid";
    }

    // --- the endpoints

    static Response list(Request req) {
        boolean past = "past".equals(req.param("type"));
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject e : events(req.state()))
            if (!e.has("parent") && past(e) == past)
                events.add(e);
        Comparator<JsonObject> byStart = Comparator.comparing(e -> time(e, "from"));
        events.sort(past ? byStart.reversed() : byStart);
        int page;
        try {
            page = Math.max(1, Integer.parseInt(req.param("pageno")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JsonArray cards = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(events.size(), page * PAGE_SIZE); i++)
            cards.add(card(events.get(i)));
        JsonObject answer = new JsonObject();
        answer.add("eventdetails", cards);
        answer.addProperty("pageno", page);
        answer.addProperty("totalpages", Math.max(1, (events.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        return Response.json(answer);
    }

    static Response details(Request req) {
        JsonObject event = event(req.state(), req.param("eventid"));
        if (event == null)
            return Response.status(404);
        JsonObject reg = registration(req.state(), req.student, str(event, "eventid"));
        JsonObject window = event.has("registration") ? event.getAsJsonObject("registration") : null;
        JsonObject d = new JsonObject();
        d.addProperty("eventid", str(event, "eventid"));
        d.addProperty("isstudentregistred", reg == null ? "0" : "1");
        d.addProperty("isregistration", window == null ? "No" : "Yes");
        d.addProperty("isonlineregistration", onlineOpen(req.state(), event) ? "Yes" : "No");
        d.addProperty("isfeesreceipt", reg != null && reg.has("feespaid") ? "1" : "0");
        d.addProperty("link", reg == null ? "" : req.downloadLink("/eventfeereceipt/", "receipt")
                + "?regno=" + SchoolServer.urlEncode(str(reg, "regno")));
        d.addProperty("eventtype", str(event, "type"));
        d.addProperty("address", str(event, "venue"));
        d.addProperty("description", str(event, "description"));
        d.addProperty("maxcapacity", str(event, "capacity"));
        d.addProperty("fromregistrationdate", window == null ? "N/A" : Seed.dmy(str(window, "from")));
        d.addProperty("toregistrationdate", window == null ? "N/A" : Seed.dmy(str(window, "to")));
        d.addProperty("eventfees", str(event, "fees"));
        JsonArray children = new JsonArray();
        for (JsonObject child : children(req.state(), str(event, "eventid")))
            children.add(card(child));
        JsonObject answer = new JsonObject();
        answer.add("eventdetails", d);
        answer.add("childeventdetails", children);
        return Response.json(answer);
    }

    /** The registration form's fields from the student's records. */
    static JsonObject studentData(State state, Student s) {
        JsonObject personal = s.part("personal"), academic = s.part("academic");
        JsonObject d = new JsonObject();
        d.addProperty("firstname", s.get("firstname"));
        d.addProperty("middlename", s.get("middlename"));
        d.addProperty("lastname", s.get("lastname"));
        d.addProperty("schoolname", state.schoolName());
        d.addProperty("boardname", str(academic, "board"));
        d.addProperty("medium", str(academic, "medium"));
        d.addProperty("stream", str(academic, "stream"));
        d.addProperty("standard", s.get("standard"));
        d.addProperty("division", s.get("division"));
        d.addProperty("contactno", str(personal, "phone"));
        String email = str(personal, "email");
        d.addProperty("email", email.equals("N/A") ? "" : email);
        String city = str(personal, "currentcity");
        d.addProperty("address", str(personal, "currentaddress") + (city.isEmpty() ? "" : ", " + city));
        d.addProperty("dob", Seed.dmy(s.get("dob")));
        d.addProperty("gender", s.get("gender").equals("Male") ? "M" : "F");
        return d;
    }

    static Response prefill(Request req) {
        if (event(req.state(), req.param("eventid")) == null)
            return Response.status(404);
        JsonObject answer = new JsonObject();
        answer.add("studentdata", studentData(req.state(), req.student));
        return Response.json(answer);
    }

    static Response registerOnline(Request req) {
        State state = req.state();
        JsonObject event = event(state, req.param("eventid"));
        String msg = "Success";
        if (event == null || !onlineOpen(state, event))
            msg = "Online registration is not open for this event";
        else if (registration(state, req.student, str(event, "eventid")) != null)
            msg = "Already registered";
        else {
            for (int i = 0; i < REQUIRED; i++)
                if (req.param(FORM[i]) == null || req.param(FORM[i]).trim().isEmpty())
                    msg = "Missing " + FORM[i];
            if (msg.equals("Success") && (req.param("contactno").length() < 10
                    || !req.param("gender").matches("[MF]") || !validDate(req.param("dob"))))
                msg = "Invalid contact number, gender or date of birth";
        }
        if (msg.equals("Success")) {
            JsonObject reg = new JsonObject();
            reg.addProperty("regno", String.format("EVR-%04d", registrations(state).size() + 1));
            reg.addProperty("eventid", str(event, "eventid"));
            reg.addProperty("studentid", req.student.id);
            reg.addProperty("registrationdate", LocalDate.now().format(Seed.DATE));
            reg.addProperty("status", "Registered");
            for (String field : FORM)
                reg.addProperty(field, req.param(field) == null ? "" : req.param(field).trim());
            state.stored(REGISTRATIONS).add(reg);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("msg", msg);
        return Response.json(answer);
    }

    static boolean validDate(String dmy) {
        try {
            LocalDate.parse(dmy, Seed.DMY);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    static Response registrationDetails(Request req) {
        JsonObject event = event(req.state(), req.param("eventid"));
        JsonObject reg = event == null ? null : registration(req.state(), req.student, str(event, "eventid"));
        if (reg == null)
            return Response.status(404);
        // a registration made at the school office holds no form: the student's records stand in
        JsonObject form = reg.has("firstname") ? reg : studentData(req.state(), req.student);
        JsonObject d = new JsonObject();
        d.addProperty("studentname", str(form, "firstname") + " " + str(form, "middlename") + " " + str(form, "lastname"));
        for (String field : new String[]{"schoolname", "boardname", "medium", "stream", "standard", "division",
                "contactno", "email", "address", "dob"})
            d.addProperty(field, str(form, field));
        d.addProperty("gender", str(form, "gender").equals("M") ? "Male" : "Female");
        d.addProperty("registrationdate", Seed.dmy(str(reg, "registrationdate")));
        d.addProperty("registrationstatus", str(reg, "status"));
        d.addProperty("feesstatus", feesStatus(event, reg));
        JsonObject answer = new JsonObject();
        answer.add("studentregistrationdetails", d);
        return Response.json(answer);
    }

    /** The winners of a past event and of its child events; none before the event is over. */
    static Response winners(Request req) {
        State state = req.state();
        JsonObject event = event(state, req.param("eventid"));
        if (event == null)
            return Response.status(404);
        List<JsonObject> events = new ArrayList<>();
        events.add(event);
        events.addAll(children(state, str(event, "eventid")));
        JsonArray winners = new JsonArray();
        for (JsonObject e : events) {
            if (!past(e) || !e.has("winners"))
                continue;
            for (JsonElement w : e.getAsJsonArray("winners")) {
                JsonObject winner = w.getAsJsonObject();
                Student s = winner.has("studentid") ? state.student(str(winner, "studentid")) : null;
                JsonObject row = new JsonObject();
                row.addProperty("eventid", str(e, "eventid"));
                row.addProperty("registrantname", s != null ? s.name() : str(winner, "name"));
                row.addProperty("prizename", str(winner, "prizename"));
                row.addProperty("remarks", str(winner, "remarks"));
                row.addProperty("eventname", str(e, "title"));
                winners.add(row);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("eventwinnerdetails", winners);
        return Response.json(answer);
    }

    /** The event's albums; the links to their images are handed to this student. */
    static Response gallery(Request req) {
        JsonObject event = event(req.state(), req.param("eventid"));
        if (event == null)
            return Response.status(404);
        JsonArray albums = new JsonArray();
        if (event.has("albums")) {
            for (JsonElement a : event.getAsJsonArray("albums")) {
                JsonObject album = a.getAsJsonObject();
                JsonArray images = new JsonArray();
                for (JsonElement image : album.getAsJsonArray("images"))
                    images.add(req.fileLink(image.getAsString()));
                JsonObject row = new JsonObject();
                row.addProperty("albumname", str(album, "albumname"));
                row.addProperty("description", str(album, "description"));
                row.addProperty("coverimagepath", req.fileLink(str(album, "cover")));
                row.add("galleryimagepath", images);
                albums.add(row);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("albumdata", albums);
        return Response.json(answer);
    }

    /** The fee receipt of the student's paid registration regno for the event eventid. */
    static Response receiptPage(Request req) {
        State state = req.state();
        JsonObject reg = null;
        for (JsonObject r : registrations(state))
            if (str(r, "regno").equals(req.param("regno")) && str(r, "studentid").equals(req.student.id))
                reg = r;
        if (!req.rest.equals("receipt") || reg == null || !reg.has("feespaid")
                || !str(reg, "eventid").equals(req.param("eventid")))
            return Response.status(404);
        JsonObject event = event(state, str(reg, "eventid"));
        JsonObject paid = reg.getAsJsonObject("feespaid");
        String[][] lines = {
                {"Student", req.student.name()},
                {"Class", req.student.standardAndDivision()},
                {"Event", str(event, "title")},
                {"Event Date", time(event, "from").format(EVENT_TIME)},
                {"Registration No", str(reg, "regno")},
                {"Registration Date", Seed.dmy(str(reg, "registrationdate"))},
                {"Amount (Rs.)", str(event, "fees")},
                {"Paid On", Seed.dmy(str(paid, "date"))},
                {"Mode", str(paid, "mode")}};
        StringBuilder rows = new StringBuilder();
        for (String[] line : lines)
            rows.append("<tr><th align=\"left\">").append(esc(line[0])).append("</th><td>")
                    .append(esc(line[1])).append("</td></tr>");
        return Response.page("Event Fee Receipt", "<p><b>" + esc(state.schoolName()) + "</b></p>"
                + "<table cellpadding=\"4\">" + rows + "</table>");
    }
}
