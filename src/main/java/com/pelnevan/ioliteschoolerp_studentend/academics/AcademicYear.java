package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * An academic year id with its name. The constructor takes the name first. toString returns the
 * name, which the spinner adapters use both as row text and as the id map key.
 */
public class AcademicYear {
    private String yearName;
    private String yearId;

    public AcademicYear(String yearName, String yearId) {
        this.yearName = yearName;
        this.yearId = yearId;
    }

    public String getYearName() {
        return yearName;
    }

    public String getYearId() {
        return yearId;
    }

    @Override
    public String toString() {
        return yearName;
    }
}
