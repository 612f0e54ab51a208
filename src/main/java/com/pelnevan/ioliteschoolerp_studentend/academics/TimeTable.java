/*
 * Describes one period of a day's timetable as a mutable bean that starts empty and is filled
 * through setters. Hours, teacher and subject are text for display, while recess, assembly and
 * attendance are int flags. The slot, timetable, student and day ids have setters but no getters,
 * so code outside the class can write them but cannot read them back.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * One slot of a day in a timetable. recess, assembly and attendance are flags, 1 meaning set.
 */
public class TimeTable {
    private int slot;
    private int timetableID;
    private int studentID;
    private int day;
    private String hours;
    /**
     * An int rather than a boolean. A row whose setter never ran keeps the default 0, which is not
     * the value 1 that marks the flag as set.
     */
    private int recess;
    private int assembly;
    private int attendance;
    private String teacher;
    private String subject;

    public TimeTable() {

    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setTimetableID(int timetableID) {
        this.timetableID = timetableID;
    }

    public void setStudentID(int studentID) {
        this.studentID = studentID;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public int getRecess() {
        return recess;
    }

    public void setRecess(int recess) {
        this.recess = recess;
    }

    public int getAssembly() {
        return assembly;
    }

    public void setAssembly(int assembly) {
        this.assembly = assembly;
    }

    public int getAttendance() {
        return attendance;
    }

    public void setAttendance(int attendance) {
        this.attendance = attendance;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
