/*
 * Holds one teacher's notification as a mutable bean: the six-argument constructor or the setters
 * fill it, and the getters return each value unchanged. The date stays a string and priority stays
 * an int, and this class does no sorting itself. The ordering by date and priority is up to the
 * code that compares these values.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

/**
 * One notification sent by a teacher. Higher priority values sort first among notifications of
 * the same date.
 */
public class Notification {
    private int notification_ID;
    private String date;
    private String teacher_name;
    private String subject;
    private int priority;
    private String data;

    public Notification() {

    }

    /**
     * date, teacher_name and subject are adjacent strings, so passing them in the wrong order
     * still compiles and only shows up as misplaced text.
     */
    public Notification(int notification_ID, String date, String teacher_name, String subject, int priority, String data) {
        this.notification_ID = notification_ID;
        this.date = date;
        this.teacher_name = teacher_name;
        this.subject = subject;
        this.priority = priority;
        this.data = data;
    }

    public int getNotification_ID() {
        return notification_ID;
    }

    public void setNotification_ID(int notification_ID) {
        this.notification_ID = notification_ID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Spelled in camel case while the matching setter keeps the underscore, so a search for one
     * spelling will not find the other.
     */
    public String getTeacherName() {
        return teacher_name;
    }

    public void setTeacher_name(String teacher_name) {
        this.teacher_name = teacher_name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * A file attached to a notification. link is relative to the configured server URL.
     */
    public class Attachment {
        private String name;
        private String link;

        /**
         * As an inner class, an Attachment can only be built from an existing notification, as
         * notification.new Attachment(), and it holds a reference to that notification. Its name
         * and link start null.
         */
        public Attachment() {

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }
}
