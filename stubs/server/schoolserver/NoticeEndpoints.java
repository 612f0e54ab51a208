// Part of the stand-in school ERP server: notices, notifications, academic calendar and observations.
package schoolserver;

final class NoticeEndpoints {
    private NoticeEndpoints() {
    }

    static void register(SchoolServer s) {
    }
}
