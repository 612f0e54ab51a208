package com.pelnevan.ioliteschoolerp_studentend.academics;

import java.util.Date;

/**
 * The attendance code of one date: 'P', 'A', 'L', 'N' or 'Z'.
 */
public class Attendance {
    private Date date;
    private char att;

    public Attendance() {

    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public char getAtt() {
        return att;
    }

    public void setAtt(char att) {
        this.att = att;
    }
}
