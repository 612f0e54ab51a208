package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * An exam of an academic year for the performance view. toString returns the name, which the
 * spinner adapter uses both as row text and as the id map key.
 */
public class ExamPerformance {
    private String examId;
    private String examName;

    public ExamPerformance(String examId, String examName) {
        this.examId = examId;
        this.examName = examName;
    }

    public String getExamId() {
        return examId;
    }

    public String getExamName() {
        return examName;
    }

    @Override
    public String toString() {
        return examName;
    }
}
