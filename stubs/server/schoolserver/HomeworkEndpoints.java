// Part of the stand-in school ERP server: homework and assignments, with attachments.
package schoolserver;

final class HomeworkEndpoints {
    private HomeworkEndpoints() {
    }

    static void register(SchoolServer s) {
    }
}
