/*
 * Holds one notice board entry as a mutable bean. It is filled either through the five-argument
 * constructor or field by field through setters, and each getter returns the stored value
 * unchanged. Start and end dates stay strings, so nothing here checks that the end does not come
 * before the start.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

/**
 * One notice of the notice board. Dates are yyyy-MM-dd strings. data is the notice body, empty
 * until NoticeViewActivity fetches it.
 */
public class Notice {
    private int notice_ID;
    private String title;
    private String startDate;
    private String endDate;
    private String data;

    public Notice() {

    }

    public Notice(int notice_ID, String title, String startDate, String endDate, String data) {
        this.notice_ID = notice_ID;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.data = data;
    }

    public int getNotice_ID() {
        return notice_ID;
    }

    public void setNotice_ID(int notice_ID) {
        this.notice_ID = notice_ID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * A file attached to a notice. link is relative to the configured server URL.
     */
    public class Attachment {
        /**
         * name and link start null and can only be set through the setters, because the
         * constructor takes no arguments.
         */
        private String name;
        private String link;

        /**
         * Attachment is an inner class rather than a static nested one. It can therefore only be
         * created from an existing notice, as notice.new Attachment(), and it keeps a reference to
         * that notice.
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
