/*
 * Carries one subject's paper of an exam schedule as data that does not change: the constructor
 * sets every field once, and the getters only read them back, since there are no setters. Values
 * are not parsed, so a caller comparing marks or times must convert the strings itself.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * One subject's paper in an exam schedule. Marks and duration are kept as the strings received.
 */
public class ExamSchedule {
    private int examId;
    private String subject;
    private String datetime;
    private String minMarks;
    private String maxMarks;
    private String duration;
    private String examType;
    private String gradingType;

    /**
     * Arguments are positional and seven of them are Strings, so swapping two, such as minMarks
     * and maxMarks, compiles without error and only shows up as wrong text.
     */
    public ExamSchedule(int examId, String subject, String datetime, String minMarks, String maxMarks, String duration, String examType, String gradingType) {
        this.examId = examId;
        this.subject = subject;
        this.datetime = datetime;
        this.minMarks = minMarks;
        this.maxMarks = maxMarks;
        this.duration = duration;
        this.examType = examType;
        this.gradingType = gradingType;
    }

    public String getSubject() {
        return subject;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getMinMarks() {
        return minMarks;
    }

    public String getMaxMarks() {
        return maxMarks;
    }

    public String getDuration() {
        return duration;
    }

    public String getExamType() {
        return examType;
    }

    public String getGradingType() {
        return gradingType;
    }
}
