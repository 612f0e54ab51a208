package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * An exam id with its name. toString returns the name, so an ArrayAdapter uses it as the row
 * text.
 */
public class Exam {
    private int examID;
    private String examName;

    public Exam(int examID, String examName) {
        this.examID = examID;
        this.examName = examName;
    }

    public int getExamID() {
        return examID;
    }

    public String getExamName() {
        return examName;
    }

    @Override
    public String toString() {
        return examName;
    }
}
