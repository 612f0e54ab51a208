// Part of the stand-in school ERP server: logsheets and queries.
package schoolserver;

final class LogsheetEndpoints {
    private LogsheetEndpoints() {
    }

    static void register(SchoolServer s) {
    }
}
