// Part of the stand-in school ERP server: academics (api.md section C), from seed-academics.json for
// the token's student and the class he is (or was) in: timetables, attendance day codes and the
// month-by-month attendance page, academic years, the class diary and parent-teacher meetings
// (incremental, lastDate), meeting feedback, exams (schedule, seating), published results with
// their result page (/examresult?examId=...), the performance page of an exam and the annual
// performance page of a year. Day codes: Z weekly off or holiday, N/A not marked yet (or not a day
// of the student's), A absent, L leave, P present.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import schoolserver.SchoolServer.Request;
import schoolserver.SchoolServer.Response;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static schoolserver.SchoolServer.esc;

/**
 * Holds no state of its own: every handler reads the request's seed data through data(req),
 * filters it to the request's student and builds a fresh JSON answer or HTML page.
 */
final class AcademicsEndpoints {

    /**
     * Keys looked up in a timetable's days object, spelled as java.time DayOfWeek names; the array
     * index becomes dayno, so MONDAY is 0 and SUNDAY is 6.
     */
    private static final String[] WEEK = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
    /** The schedule's date and time, as ExamScheduleViewActivity parses it. */
    static final DateTimeFormatter SCHEDULE = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a", Locale.US);
    /** The seating's date and time, as ExamSeatingViewActivity splits it. */
    static final DateTimeFormatter SEATING = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Only static members; never instantiated.
     */
    private AcademicsEndpoints() {
    }

    /**
     * Each path must match the one the client requests exactly. /examresult is also the link that
     * resultList writes into each result, so renaming that route means changing both places.
     */
    static void register(SchoolServer s) {
        s.route("/timetable_list_url", AcademicsEndpoints::timetableList);
        s.route("/timetableviewurl", AcademicsEndpoints::timetableView);
        s.route("/attendanceurl", AcademicsEndpoints::attendance);
        s.route("/studentAttendanceGraphURL", AcademicsEndpoints::attendancePage);
        s.route("/academicyearlisturl", AcademicsEndpoints::years);
        s.route("/diaryurl", AcademicsEndpoints::diary);
        s.route("/meetinglisturl", AcademicsEndpoints::meetings);
        s.route("/meetingdetailsurl", AcademicsEndpoints::meetingDetails);
        s.route("/examlisturl", AcademicsEndpoints::examList);
        s.route("/examscheduleurl", AcademicsEndpoints::schedule);
        s.route("/examseatingarrangementurl", AcademicsEndpoints::seating);
        s.route("/examresultlisturl", AcademicsEndpoints::resultList);
        s.route("/examresult", AcademicsEndpoints::resultPage);
        s.route("/performancelisturl", AcademicsEndpoints::performanceList);
        s.route("/studentperformance", AcademicsEndpoints::performancePage);
        s.route("/studentAnnualPerformanceURL", AcademicsEndpoints::annualPage);
    }

    // --- seed access

    private static JsonObject data(Request req) {
        // Every seed lookup below goes through the "academics" object of the request's state.
        return req.state().object("academics");
    }

    /**
     * A missing key gives an empty list; each element must be a JSON object, or Gson's
     * getAsJsonObject throws.
     */
    private static List<JsonObject> list(Request req, String key) {
        List<JsonObject> items = new ArrayList<>();
        if (data(req).has(key))
            for (JsonElement e : data(req).getAsJsonArray(key))
                items.add(e.getAsJsonObject());
        return items;
    }

    /**
     * part, array and str turn a missing or wrongly typed member into a new empty object, a new
     * empty array or "", so lookups can be chained without null checks. A defaulted object or
     * array is not attached to the seed.
     */
    private static JsonObject part(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * A JSON null counts as missing; a number comes back as its text, e.g. 5 as "5".
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Wraps the value under a single key, e.g. {"timetablelist": [...]}.
     */
    private static Response answer(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return Response.json(answer);
    }

    /**
     * The trim sits inside the try, so a null text gives null just as an unparseable one does;
     * callers treat null as "no usable date".
     */
    private static LocalDate date(String text) {
        try {
            return Seed.date(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Linear search by id; an unknown or null id gives null, which the page handlers answer with
     * 404.
     */
    private static JsonObject year(Request req, String id) {
        for (JsonObject y : list(req, "years"))
            if (str(y, "id").equals(id))
                return y;
        return null;
    }

    /** The year today is in. */
    private static JsonObject currentYear(Request req) {
        // Depends on the server's clock, so the current year, class and exam list change as the
        // real date moves.
        return yearOf(req, LocalDate.now());
    }

    /**
     * Both ends are inclusive, and the first listed year that contains the day wins. No match
     * gives an empty object without "id", which classIn reads as "not in the school".
     */
    private static JsonObject yearOf(Request req, LocalDate day) {
        for (JsonObject y : list(req, "years"))
            if (!day.isBefore(Seed.date(str(y, "start"))) && !day.isAfter(Seed.date(str(y, "end"))))
                return y;
        return new JsonObject();
    }

    /** e.g. "2025-2026" */
    private static String yearName(JsonObject y) {
        // Uses only the calendar years of start and end, so a year lying within one calendar year
        // prints as e.g. "2025-2025".
        return Seed.date(str(y, "start")).getYear() + "-" + Seed.date(str(y, "end")).getYear();
    }

    /** The student's class ("VIII A") in that year, or null when he was not in the school then. */
    private static String classIn(Request req, JsonObject year) {
        // The current year is answered from the student record, so a pastclasses entry for that
        // year is never read. Other years come from pastclasses.<studentId>.<yearId>; a year with
        // no such entry gives null, which the exam and attendance code treat as "no class then".
        if (year == null || !year.has("id"))
            return null;
        if (str(year, "id").equals(str(currentYear(req), "id")))
            return req.student.standardAndDivision();
        JsonObject past = part(part(data(req), "pastclasses"), req.student.id);
        return past.has(str(year, "id")) ? past.get(str(year, "id")).getAsString() : null;
    }

    /**
     * Locale.US keeps the decimal point a dot; e.g. 66.666 becomes "66.7".
     */
    private static String pct(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Width is the rounded percent, e.g. 89.6 gives 90%; table() passes cells that begin with
     * "<div" through unescaped, which is how these bars reach the page.
     */
    private static String bar(double percent, String colour) {
        return "<div style=\"background:" + colour + ";height:12px;width:" + Math.round(percent) + "%\"></div>";
    }

    /** The student's name and class (in that year). */
    private static String who(Request req, String cls) {
        // A null class prints as nothing after the comma.
        return "<p>" + esc(req.student.name()) + ", " + esc(cls == null ? "" : cls) + "</p>";
    }

    /**
     * Headings are always escaped; a cell is written as is only when its text begins with "<div",
     * otherwise through esc.
     */
    private static String table(String[] head, List<String[]> rows) {
        StringBuilder t = new StringBuilder("<table border=\"1\" cellpadding=\"4\" style=\"border-collapse:collapse\"><tr>");
        for (String h : head)
            t.append("<th>").append(esc(h)).append("</th>");
        t.append("</tr>");
        for (String[] row : rows) {
            t.append("<tr>");
            for (String cell : row)
                t.append("<td>").append(cell.startsWith("<div") ? cell : esc(cell)).append("</td>");
            t.append("</tr>");
        }
        return t.append("</table>").toString();
    }

    // --- timetable

    private static List<JsonObject> timetables(Request req) {
        // Matches the whole class string exactly, e.g. "VIII A", so each division has its own
        // timetables.
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject t : list(req, "timetables"))
            if (str(t, "class").equals(req.student.standardAndDivision()))
                mine.add(t);
        return mine;
    }

    static Response timetableList(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject t : timetables(req)) {
            JsonObject item = new JsonObject();
            item.addProperty("timetablename", str(t, "timetablename"));
            item.addProperty("timetableid", str(t, "timetableid"));
            list.add(item);
        }
        return answer("timetablelist", list);
    }

    /** One entry per day, Monday first, dayno = index; the periods of a working day as parallel arrays. */
    static Response timetableView(Request req) {
        // The loop does not stop at a match, so with duplicate ids the last one wins; a missing or
        // unknown timetableId gives 404.
        JsonObject table = null;
        for (JsonObject t : timetables(req))
            if (str(t, "timetableid").equals(req.param("timetableId")))
                table = t;
        if (table == null)
            return Response.status(404);
        JsonObject days = part(table, "days"), teachers = part(data(req), "teachers");
        JsonArray week = new JsonArray();
        // Always seven entries; a day absent from days gets working false and no period arrays at
        // all.
        for (int i = 0; i < 7; i++) {
            JsonObject day = new JsonObject();
            day.addProperty("dayno", i);
            day.addProperty("working", days.has(WEEK[i]));
            if (days.has(WEEK[i])) {
                // Six parallel arrays indexed by period. The time of period j comes from the
                // timetable-level hours array at the same index, so a day with more periods than
                // hours throws.
                String[] keys = {"hours", "isrecess", "isassembly", "isattendance", "teacher", "subject"};
                JsonArray[] arrays = new JsonArray[keys.length];
                for (int k = 0; k < keys.length; k++)
                    day.add(keys[k], arrays[k] = new JsonArray());
                JsonArray periods = days.getAsJsonArray(WEEK[i]);
                for (int j = 0; j < periods.size(); j++) {
                    String p = periods.get(j).getAsString();
                    // Recess, Assembly and Attendance are flags with blank teacher and subject;
                    // any other name is a subject whose teacher comes from the teachers map ("" if
                    // unknown). E.g. ["Maths","Recess"] gives isrecess [0,1] and subject
                    // ["Maths",""].
                    boolean lesson = !p.equals("Recess") && !p.equals("Assembly") && !p.equals("Attendance");
                    arrays[0].add(table.getAsJsonArray("hours").get(j).getAsString());
                    arrays[1].add(p.equals("Recess") ? 1 : 0);
                    arrays[2].add(p.equals("Assembly") ? 1 : 0);
                    arrays[3].add(p.equals("Attendance") ? 1 : 0);
                    arrays[4].add(lesson ? str(teachers, p) : "");
                    arrays[5].add(lesson ? p : "");
                }
            }
            week.add(day);
        }
        return answer("timetable", week);
    }

    // --- attendance

    /** The student's code for the day. */
    static String code(Request req, LocalDate day) {
        // The order of checks decides the code: not in the school that year, or a future day,
        // gives N/A before anything else; then Z; then the record, where unmarked beats absent and
        // absent beats leave. So a Sunday in weeklyoff stays Z even if also listed as absent.
        if (classIn(req, yearOf(req, day)) == null || day.isAfter(LocalDate.now()))
            return "N/A";
        // Holidays and the record lists must be written in Seed.DATE's format, since contains
        // compares the exact strings.
        String d = day.format(Seed.DATE);
        if (array(data(req), "weeklyoff").contains(new JsonPrimitive(day.getDayOfWeek().name()))
                || array(data(req), "holidays").contains(new JsonPrimitive(d)))
            return "Z";
        JsonObject record = new JsonObject();
        // The last attendance record for the student wins; with none, every past school day comes
        // out P.
        for (JsonObject r : list(req, "attendance"))
            if (str(r, "studentid").equals(req.student.id))
                record = r;
        if (array(record, "unmarked").contains(new JsonPrimitive(d)))
            return "N/A";
        if (array(record, "absent").contains(new JsonPrimitive(d)))
            return "A";
        return array(record, "leave").contains(new JsonPrimitive(d)) ? "L" : "P";
    }

    /** fromDate..toDate (one code a day), or date='d1','d2',... (one code a date, in that order). */
    static Response attendance(Request req) {
        JsonArray codes = new JsonArray();
        // A date parameter takes precedence over a range. Quotes are stripped, so
        // date='2025-07-01','bad' yields two codes, the second "N/A".
        if (req.param("date") != null) {
            for (String text : req.param("date").replace("'", "").split(",")) {
                LocalDate day = date(text);
                codes.add(day == null ? "N/A" : code(req, day));
            }
        } else {
            // String.valueOf turns a missing parameter into the text "null" rather than a null
            // reference; an unparseable end gives 400.
            LocalDate from = date(String.valueOf(req.param("fromDate"))), to = date(String.valueOf(req.param("toDate")));
            if (from == null || to == null)
                return Response.status(400);
            // Inclusive range; a fromDate after toDate gives an empty array.
            for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1))
                codes.add(code(req, day));
        }
        return answer("attendance", codes);
    }

    /** Month by month up to today: the school days marked, present, absent, on leave, and the share present. */
    static Response attendancePage(Request req) {
        JsonObject year = year(req, req.param("yearId"));
        if (year == null)
            return Response.status(404);
        String title = "Monthly Attendance " + yearName(year);
        // A year the student was not in gets a page with a note rather than a 404.
        if (classIn(req, year) == null)
            return Response.page(title, who(req, null) + "<p>No attendance recorded for this year.</p>");
        LocalDate start = Seed.date(str(year, "start")), end = Seed.date(str(year, "end"));
        // Clipping at today drops the months still to come from the table.
        if (end.isAfter(LocalDate.now()))
            end = LocalDate.now();
        List<String[]> rows = new ArrayList<>();
        // The first month may begin before start; those days give "" and are not counted. Days
        // after end are cut off by the inner condition.
        for (YearMonth m = YearMonth.from(start); !m.isAfter(YearMonth.from(end)); m = m.plusMonths(1)) {
            int[] count = new int[3];
            for (LocalDate d = m.atDay(1); !d.isAfter(m.atEndOfMonth()) && !d.isAfter(end); d = d.plusDays(1)) {
                String c = d.isBefore(start) ? "" : code(req, d);
                // Only P, A and L count, at indexes 0, 1 and 2; Z and N/A (three letters) are
                // skipped.
                if (c.length() == 1 && "PAL".contains(c))
                    count["PAL".indexOf(c)]++;
            }
            int days = count[0] + count[1] + count[2];
            // A month with no marked days shows 0% instead of NaN. E.g. 18 P, 1 A, 1 L gives 20
            // days and 90.0%.
            double present = days == 0 ? 0 : 100.0 * count[0] / days;
            rows.add(new String[]{m.format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)), String.valueOf(days),
                    String.valueOf(count[0]), String.valueOf(count[1]), String.valueOf(count[2]), pct(present) + "%",
                    bar(present, "#4caf50")});
        }
        return Response.page(title, who(req, classIn(req, year)) + table(new String[]{"Month", "Days", "Present", "Absent", "Leave", "Present %", ""}, rows));
    }

    static Response years(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject y : list(req, "years")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", str(y, "id"));
            item.addProperty("name", yearName(y));
            list.add(item);
        }
        return answer("academicyear", list);
    }

    // --- diary and meetings (incremental)

    private static JsonObject id(String id) {
        // A JSON object holding only an "id" member.
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    /** The diary of the student's class; with lastDate, the entries changed and deleted since. */
    static Response diary(Request req) {
        // Diary entries are shared by the whole class, not per student. State.sync is given the id
        // key and the names diary and deleteddiary for its answer, and the lambda builds each item
        // from id, topic, content and date.
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject d : list(req, "diary"))
            if (str(d, "class").equals(req.student.standardAndDivision()))
                entries.add(d);
        return Response.json(State.sync(entries, req.param("lastDate"), "id", "diary", "deleteddiary", d -> {
            JsonObject item = id(str(d, "id"));
            for (String key : new String[]{"topic", "content", "date"})
                item.addProperty(key, str(d, key));
            return item;
        }));
    }

    /** The student's meetings; with lastDate, those changed and deleted since. */
    static Response meetings(Request req) {
        // Seed names differ from the reply's: date becomes meetingdate, time meetingtime, room
        // meetingroom, description meetingdescription and staff staffname.
        List<JsonObject> meetings = new ArrayList<>();
        for (JsonObject m : list(req, "meetings"))
            if (str(m, "studentid").equals(req.student.id))
                meetings.add(m);
        return Response.json(State.sync(meetings, req.param("lastDate"), "meetingid", "meetinglist", "deletedschedulemeeting", m -> {
            JsonObject item = new JsonObject();
            item.addProperty("meetingid", str(m, "meetingid"));
            item.addProperty("title", str(m, "title"));
            item.addProperty("meetingdate", str(m, "date"));
            item.addProperty("meetingtime", str(m, "time"));
            item.addProperty("meetingroom", str(m, "room"));
            item.addProperty("meetingdescription", str(m, "description"));
            item.addProperty("staffname", str(m, "staff"));
            return item;
        }));
    }

    /** The teacher's feedback on one of the student's meetings ("" while there is none). */
    static Response meetingDetails(Request req) {
        // A meeting carrying a "deleted" member, whatever its value, is treated as unknown and
        // gives 404.
        for (JsonObject m : list(req, "meetings"))
            if (str(m, "studentid").equals(req.student.id) && str(m, "meetingid").equals(req.param("meetingId"))
                    && !m.has("deleted")) {
                // Without a feedback object both fields come back "".
                JsonObject feedback = part(m, "feedback"), answer = new JsonObject();
                answer.addProperty("studenttitle", str(feedback, "title"));
                answer.addProperty("studentdescription", str(feedback, "description"));
                return Response.json(answer);
            }
        return Response.status(404);
    }

    // --- exams

    /** The exams of the year for the standard the student was in then. */
    private static List<JsonObject> exams(Request req, JsonObject year) {
        // The standard is the class's first word, e.g. "VIII A" gives "VIII", so every division of
        // a standard shares that year's exams; a null class gives none.
        String cls = classIn(req, year);
        List<JsonObject> exams = new ArrayList<>();
        for (JsonObject e : list(req, "exams"))
            if (cls != null && str(e, "year").equals(str(year, "id")) && cls.split(" ")[0].equals(str(e, "standard")))
                exams.add(e);
        return exams;
    }

    /** One of the student's exams, of any year, or null. */
    private static JsonObject exam(Request req, String examId) {
        // An exam id is found only if the student was in that exam's standard in that year, so
        // another standard's exam gives null and a 404 from the callers.
        for (JsonObject y : list(req, "years"))
            for (JsonObject e : exams(req, y))
                if (str(e, "examid").equals(examId))
                    return e;
        return null;
    }

    /** The student's marks, paper by paper, once the result is published; else null. */
    private static JsonArray marks(Request req, JsonObject exam) {
        // A missing or unparseable published date, a date still ahead, or no marks under the
        // student's id all give null; a result published today counts.
        LocalDate published = date(str(exam, "published"));
        JsonObject marks = part(exam, "marks");
        return published == null || published.isAfter(LocalDate.now()) || !marks.has(req.student.id)
                ? null : marks.getAsJsonArray(req.student.id);
    }

    /** The year's exams with a published result for the student. */
    private static List<JsonObject> results(Request req, String yearId) {
        // An unknown year id gives an empty list.
        List<JsonObject> results = new ArrayList<>();
        JsonObject year = year(req, yearId);
        if (year != null)
            for (JsonObject e : exams(req, year))
                if (marks(req, e) != null)
                    results.add(e);
        return results;
    }

    /**
     * Paper order fixes index j, which must line up with the marks array and with each classmates
     * array.
     */
    private static List<JsonObject> papers(JsonObject exam) {
        List<JsonObject> papers = new ArrayList<>();
        for (JsonElement p : array(exam, "papers"))
            papers.add(p.getAsJsonObject());
        return papers;
    }

    /**
     * Lists only the exams of the year today falls in.
     */
    static Response examList(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject e : exams(req, currentYear(req))) {
            JsonObject item = new JsonObject();
            item.addProperty("examid", str(e, "examid"));
            item.addProperty("examname", str(e, "examname"));
            list.add(item);
        }
        return answer("exam", list);
    }

    /**
     * A missing examId or an exam that is not the student's gives 404.
     */
    static Response schedule(Request req) {
        JsonObject exam = exam(req, req.param("examId"));
        if (exam == null)
            return Response.status(404);
        JsonArray list = new JsonArray();
        for (JsonObject p : papers(exam)) {
            JsonObject item = new JsonObject();
            item.addProperty("subject", str(p, "subject"));
            // E.g. a paper at 14:30 on 10 March 2025 comes out as "10-03-2025 02:30:00 PM".
            item.addProperty("datetime", Seed.timestamp(str(p, "date")).format(SCHEDULE));
            for (String key : new String[]{"minmarks", "maxmarks", "duration", "examtype", "gradingtype"})
                item.addProperty(key, str(p, key));
            list.add(item);
        }
        return answer("examschedule", list);
    }

    /** The rooms allotted to the papers of the exam (none until they are). */
    static Response seating(Request req) {
        JsonObject exam = exam(req, req.param("examId"));
        if (exam == null)
            return Response.status(404);
        JsonArray list = new JsonArray();
        for (JsonObject p : papers(exam)) {
            // A paper with no room yet is left out, so the list may be shorter than the schedule.
            if (str(p, "room").isEmpty())
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("subject", str(p, "subject"));
            // The same paper gives "2025-03-10 14:30" here.
            item.addProperty("datetime", Seed.timestamp(str(p, "date")).format(SEATING));
            item.addProperty("roomname", str(p, "room"));
            list.add(item);
        }
        return answer("seatingarrangement", list);
    }

    static Response resultList(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject e : results(req, req.param("academicyearId"))) {
            JsonObject item = new JsonObject();
            item.addProperty("alias", str(e, "examname"));
            // A relative link; the exam id is URL-encoded so it survives as a query value.
            item.addProperty("printresulturl", "/examresult?examId=" + SchoolServer.urlEncode(str(e, "examid")));
            list.add(item);
        }
        return answer("examresultlist", list);
    }

    /**
     * Same filter as resultList, with different field names.
     */
    static Response performanceList(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject e : results(req, req.param("yearId"))) {
            JsonObject item = new JsonObject();
            item.addProperty("examid", str(e, "examid"));
            item.addProperty("name", str(e, "examname"));
            list.add(item);
        }
        return answer("examdetails", list);
    }

    /** The student's marks in each paper, pass or fail against the minimum, the total and the result. */
    static Response resultPage(Request req) {
        JsonObject exam = exam(req, req.param("examId"));
        JsonArray marks = exam == null ? null : marks(req, exam);
        // 404 covers both an exam that is not the student's and one not yet published.
        if (marks == null)
            return Response.status(404);
        List<String[]> rows = new ArrayList<>();
        int total = 0, max = 0;
        boolean passed = true;
        List<JsonObject> papers = papers(exam);
        // Mark j belongs to paper j; a marks array shorter than the papers throws, and minmarks
        // and maxmarks must be present as numbers.
        for (int j = 0; j < papers.size(); j++) {
            JsonObject p = papers.get(j);
            int m = marks.get(j).getAsInt();
            boolean pass = m >= p.get("minmarks").getAsInt();
            // One paper below its minimum fails the whole result.
            passed &= pass;
            total += m;
            max += p.get("maxmarks").getAsInt();
            rows.add(new String[]{str(p, "subject"), str(p, "maxmarks"), str(p, "minmarks"), String.valueOf(m), pass ? "Pass" : "Fail"});
        }
        // E.g. 45 of 100 and 30 of 50 give Total: 75 / 150 (50.0%). An exam with no papers has max
        // 0 and prints NaN.
        return Response.page(str(exam, "examname") + " - Result", who(req, classIn(req, year(req, str(exam, "year"))))
                + table(new String[]{"Subject", "Max Marks", "Min Marks", "Marks Obtained", "Remark"}, rows)
                + "<p><b>Total: " + total + " / " + max + " (" + pct(100.0 * total / max) + "%)</b></p>"
                + "<p><b>Result: " + (passed ? "Pass" : "Fail") + "</b></p>");
    }

    /** Each paper: the student's marks against the class average and the highest in the class. */
    static Response performancePage(Request req) {
        JsonObject exam = exam(req, req.param("examId"));
        JsonArray marks = exam == null ? null : marks(req, exam);
        if (marks == null)
            return Response.status(404);
        // The student's own marks come first, so the average and highest include the student.
        List<JsonArray> all = new ArrayList<>();
        all.add(marks);
        for (JsonElement c : array(exam, "classmates"))
            all.add(c.getAsJsonArray());
        List<String[]> rows = new ArrayList<>();
        List<JsonObject> papers = papers(exam);
        for (int j = 0; j < papers.size(); j++) {
            // E.g. the student with 40 and classmates with 60 and 50 give an average of 50.0 and a
            // highest of 60.
            int max = papers.get(j).get("maxmarks").getAsInt(), highest = 0, sum = 0;
            for (JsonArray a : all) {
                sum += a.get(j).getAsInt();
                highest = Math.max(highest, a.get(j).getAsInt());
            }
            int m = marks.get(j).getAsInt();
            rows.add(new String[]{str(papers.get(j), "subject"), String.valueOf(max), String.valueOf(m),
                    pct((double) sum / all.size()), String.valueOf(highest), bar(100.0 * m / max, "#2196f3")});
        }
        return Response.page(str(exam, "examname") + " - Performance", who(req, classIn(req, year(req, str(exam, "year"))))
                + table(new String[]{"Subject", "Max Marks", "Marks", "Class Average", "Highest", ""}, rows));
    }

    /** Each exam of the year with a result: the student's total and share, against the class average share. */
    static Response annualPage(Request req) {
        JsonObject year = year(req, req.param("yearId"));
        if (year == null)
            return Response.status(404);
        List<String[]> rows = new ArrayList<>();
        // Reuses results(), so only published exams of the student's standard appear.
        for (JsonObject e : results(req, str(year, "id"))) {
            int max = 0;
            for (JsonObject p : papers(e))
                max += p.get("maxmarks").getAsInt();
            List<JsonArray> all = new ArrayList<>();
            all.add(marks(req, e));
            for (JsonElement c : array(e, "classmates"))
                all.add(c.getAsJsonArray());
            int[] totals = new int[all.size()];
            // Every mark in each array is added up, however many papers the exam lists.
            for (int k = 0; k < all.size(); k++)
                for (JsonElement m : all.get(k))
                    totals[k] += m.getAsInt();
            double classShare = 0;
            // The class average is the mean of each array's share, the student's included. E.g.
            // max 200 and totals 150, 120, 90 give shares 75, 60 and 45, so 60.0% for the class
            // and 75.0% for the student.
            for (int t : totals)
                classShare += 100.0 * t / max / totals.length;
            double share = 100.0 * totals[0] / max;
            rows.add(new String[]{str(e, "examname"), totals[0] + " / " + max, pct(share) + "%", pct(classShare) + "%",
                    bar(share, "#ff9800")});
        }
        String title = "Annual Performance " + yearName(year);
        // A year without published results still gets a page, with a note instead of the table.
        return Response.page(title, who(req, classIn(req, year)) + (rows.isEmpty() ? "<p>No exam results for this year.</p>"
                : table(new String[]{"Exam", "Marks", "Percentage", "Class Average", ""}, rows)));
    }
}
