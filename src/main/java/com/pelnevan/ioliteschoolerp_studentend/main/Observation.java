/*
 * Holds one teacher observation as a mutable bean: an id, a date string and a description string.
 * These are set through the three-argument constructor or the setters and returned unchanged by
 * the getters. The description is stored raw, and nothing here converts the markup inside it.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

/**
 * A teacher's observation about the student. The description may contain <br> for line breaks.
 */
public class Observation {
    private int observationID;
    private String date;
    private String description;

    public Observation() {

    }

    public Observation(int observationID, String date, String description) {
        this.observationID = observationID;
        this.date = date;
        this.description = description;
    }

    public int getObservationID() {
        return observationID;
    }

    public void setObservationID(int observationID) {
        this.observationID = observationID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
