package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * The room of one subject's paper of an exam. dateTime is "yyyy-MM-dd <time>".
 */
public class ExamSeating {
    private int examId;
    private String subject;
    private String dateTime;
    private String roomName;

    public ExamSeating(int examId, String subject, String dateTime, String roomName) {
        this.examId = examId;
        this.subject = subject;
        this.dateTime = dateTime;
        this.roomName = roomName;
    }

    public String getSubject() {
        return subject;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getRoomName() {
        return roomName;
    }
}
