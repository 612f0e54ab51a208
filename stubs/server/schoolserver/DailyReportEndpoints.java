// Part of the stand-in school ERP server: daily reports, with attachments.
package schoolserver;

final class DailyReportEndpoints {
    private DailyReportEndpoints() {
    }

    static void register(SchoolServer s) {
    }
}
