/*
 * Simple holder pairing an exam name with a URL string; toString returns only the name, which is
 * the text a default Android ArrayAdapter shows for each row.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

public class ExamResult {
    private  String examName;
    private String url;

    public ExamResult() {

    }

    public ExamResult(String examName, String url) {
        this.examName=examName;
        this.url=url;
    }

    public String getExamName() {
        return examName;
    }

    public void setExamName(String examName) {
        this.examName = examName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return examName;
    }
}
