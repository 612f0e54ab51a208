// Part of the stand-in school ERP server: academics: timetable, attendance, diary, exams, results, performance, meetings.
package schoolserver;

final class AcademicsEndpoints {
    private AcademicsEndpoints() {
    }

    static void register(SchoolServer s) {
    }
}
