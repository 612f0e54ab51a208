/*
 * Holds one meeting as a mutable bean: it is built either whole through the seven-argument
 * constructor or empty and then filled through setters. Each getter returns the stored value
 * unchanged. Date and time stay in the two separate strings given, so nothing here checks their
 * format or joins them into one instant.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * A meeting scheduled with a staff member. The date is yyyy-MM-dd and the time HH:mm:ss.
 */
public class Meeting {
    private int meetingId;
    private String meetingTitle;
    /**
     * Kept as text. While it holds the fixed-width yyyy-MM-dd form, plain string comparison orders
     * dates correctly: a March date sorts before a November one because the month digits "03"
     * compare lower than "11".
     */
    private String meetingDate;
    private String meetingTime;
    private String meetingRoom;
    private String meetingDescription;
    private String staffName;

    /**
     * Leaves the id at 0 and every string null until the setters run, so readers must handle null
     * for any field that was never set.
     */
    public Meeting() {

    }

    public Meeting(int meetingId, String meetingTitle, String meetingDate, String meetingTime, String meetingRoom, String meetingDescription, String staffName) {
        this.meetingId = meetingId;
        this.meetingTitle = meetingTitle;
        this.meetingDate = meetingDate;
        this.meetingTime = meetingTime;
        this.meetingRoom = meetingRoom;
        this.meetingDescription = meetingDescription;
        this.staffName = staffName;
    }

    public int getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(int meetingId) {
        this.meetingId = meetingId;
    }

    public String getMeetingTitle() {
        return meetingTitle;
    }

    public void setMeetingTitle(String meetingTitle) {
        this.meetingTitle = meetingTitle;
    }

    public String getMeetingDate() {
        return meetingDate;
    }

    public void setMeetingDate(String meetingDate) {
        this.meetingDate = meetingDate;
    }

    public String getMeetingTime() {
        return meetingTime;
    }

    public void setMeetingTime(String meetingTime) {
        this.meetingTime = meetingTime;
    }

    public String getMeetingRoom() {
        return meetingRoom;
    }

    public void setMeetingRoom(String meetingRoom) {
        this.meetingRoom = meetingRoom;
    }

    public String getMeetingDescription() {
        return meetingDescription;
    }

    public void setMeetingDescription(String meetingDescription) {
        this.meetingDescription = meetingDescription;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }
}
