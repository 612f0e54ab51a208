/*
 * Holds one homework or assignment and lets Android pass it between components by flattening it
 * into a Parcel. writeToParcel writes the twelve fields in a fixed sequence. The CREATOR rebuilds
 * an object by calling the private Parcel constructor, which reads them back in that same
 * sequence. The public constructors and setters serve ordinary code, while the parcel path is what
 * the framework uses when the object travels in an Intent or Bundle.
 */
package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One homework or assignment of the current student. It is handed to HomeworkDetailsActivity as a
 * Parcelable.
 */
public class Homework implements Parcelable {

    /**
     * Fields are package-private, so classes in the homework package can read or change them
     * directly without going through the setters.
     */
    int homeworkID, marks, type, status;
    /**
     * obtainedMarks is a string while marks is an int, so the two cannot be compared without
     * parsing obtainedMarks first.
     */
    String title, startDate, submissionDate, subject, homeworkData, completionDate, obtainedMarks, remarks;

    public Homework() {
    }

    /**
     * Twelve positional arguments, with ints and strings placed side by side. Swapping marks, type
     * and status, or two of the date strings, still compiles.
     */
    public Homework(int homeworkID, String title, String startDate, String submissionDate, String subject, int marks, int type, String homeworkData, String completionDate, int status, String obtainedMarks, String remarks) {
        this.homeworkID = homeworkID;
        this.title = title;
        this.startDate = startDate;
        this.submissionDate = submissionDate;
        this.subject = subject;
        this.marks = marks;
        this.type = type;
        this.homeworkData = homeworkData;
        this.completionDate = completionDate;
        this.status = status;
        this.obtainedMarks = obtainedMarks;
        this.remarks = remarks;
    }

    public int getHomeworkID() {
        return homeworkID;
    }

    public void setHomeworkID(int homeworkID) {
        this.homeworkID = homeworkID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(String submissionDate) {
        this.submissionDate = submissionDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getMarks() {
        return marks;
    }

    public void setMarks(int marks) {
        this.marks = marks;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHomeworkData() {
        return homeworkData;
    }

    public void setHomeworkData(String homeworkData) {
        this.homeworkData = homeworkData;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getObtainedMarks() {
        return obtainedMarks;
    }

    public void setObtainedMarks(String obtainedMarks) {
        this.obtainedMarks = obtainedMarks;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, which is the only case the
        // CONTENTS_FILE_DESCRIPTOR flag marks.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same order as the private constructor reads them.
        out.writeInt(homeworkID);
        // A Parcel carries no field names. Adding a field therefore means adding a write here and
        // a read at the same position in the Parcel constructor; a mismatch shifts every later
        // value into the wrong field.
        out.writeString(title);
        out.writeString(startDate);
        out.writeString(submissionDate);
        out.writeString(subject);
        out.writeInt(marks);
        out.writeInt(type);
        out.writeString(homeworkData);
        out.writeString(completionDate);
        out.writeInt(status);
        out.writeString(obtainedMarks);
        out.writeString(remarks);
    }

    public static final Parcelable.Creator<Homework> CREATOR = new Parcelable.Creator<Homework>() {
        @Override
        public Homework createFromParcel(Parcel in) {
            // The framework calls this for each object it unparcels. It hands the Parcel to the
            // private constructor, which reads from the Parcel's current position.
            return new Homework(in);
        }

        @Override
        public Homework[] newArray(int size) {
            return new Homework[size];
        }
    };

    /**
     * Reads four ints and eight strings in writeToParcel's sequence: the second value read is
     * title because the second value written is title. readString returns null for a string that
     * was written as null, so null fields survive the round trip.
     */
    private Homework(Parcel in) {
        homeworkID = in.readInt();
        title = in.readString();
        startDate = in.readString();
        submissionDate = in.readString();
        subject = in.readString();
        marks = in.readInt();
        type = in.readInt();
        homeworkData = in.readString();
        completionDate = in.readString();
        status = in.readInt();
        obtainedMarks = in.readString();
        remarks = in.readString();
    }
}
