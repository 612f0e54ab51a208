/*
 * Holds one achievement as five mutable fields. They are filled either all at once through the
 * full constructor or one by one through the setters after the empty constructor. The getters
 * return the fields as stored, with no checks, defaults or conversion.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

/**
 * One achievement. studentName is empty for the current student's own achievements and holds the
 * other student's name otherwise. date is yyyy-MM-dd.
 */
public class Achievement {
    private int id;
    private String date;
    private String title;
    private String description;
    private String studentName;

    /**
     * Leaves id at 0 and every String field null until the setters are called.
     */
    public Achievement() {

    }

    /**
     * Stores each argument as given; an empty studentName is kept as empty and is not turned into
     * null.
     */
    public Achievement(int id, String date, String title, String description, String studentName) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.description = description;
        this.studentName = studentName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }
}
