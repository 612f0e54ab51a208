// Part of the stand-in school ERP server: events: list, details, registration, winners, gallery, fee receipts.
package schoolserver;

final class EventEndpoints {
    private EventEndpoints() {
    }

    static void register(SchoolServer s) {
    }
}
