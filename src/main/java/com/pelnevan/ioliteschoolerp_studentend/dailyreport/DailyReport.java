/*
 * Holds one daily report: an id plus the topic, start and submission dates, subject, chapter,
 * assignment text and remarks. It implements Parcelable so reports can be passed between Android
 * components. writeToParcel and the private Parcel constructor must write and read the fields in
 * exactly the same order.
 */
package com.pelnevan.ioliteschoolerp_studentend.dailyreport;

import android.os.Parcel;
import android.os.Parcelable;

public class DailyReport implements Parcelable {

    int dailyReportID;
    String startDate, submissionDate, subject, topic, chapter, assignmentData, remarks;

    public DailyReport() {
    }

    /**
     * The parameter order differs from the field order: topic comes second and chapter comes last,
     * so callers must follow this signature.
     */
    public DailyReport(int dailyReportID, String topic, String startDate, String submissionDate, String subject, String assignmentData, String remarks, String chapter) {
        this.dailyReportID = dailyReportID;
        this.startDate = startDate;
        this.submissionDate = submissionDate;
        this.subject = subject;
        this.topic = topic;
        this.chapter = chapter;
        this.assignmentData = assignmentData;
        this.remarks = remarks;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getAssignmentData() {
        return assignmentData;
    }

    public void setAssignmentData(String assignmentData) {
        this.assignmentData = assignmentData;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(String submissionDate) {
        this.submissionDate = submissionDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public int getDailyReportID() {
        return dailyReportID;
    }

    public void setDailyReportID(int dailyReportID) {
        this.dailyReportID = dailyReportID;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is id, subject, chapter, startDate, submissionDate, topic,
        // assignmentData, remarks. Any change here must be mirrored in the Parcel constructor.
        out.writeInt(dailyReportID);
        out.writeString(subject);
        out.writeString(chapter);
        out.writeString(startDate);
        out.writeString(submissionDate);
        out.writeString(topic);
        out.writeString(assignmentData);
        out.writeString(remarks);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild reports from a parcel and to
     * create typed arrays of them.
     */
    public static final Parcelable.Creator<DailyReport> CREATOR = new Parcelable.Creator<DailyReport>() {
        @Override
        public DailyReport createFromParcel(Parcel in) {
            return new DailyReport(in);
        }

        @Override
        public DailyReport[] newArray(int size) {
            return new DailyReport[size];
        }
    };

    /**
     * Reads the values back in the order writeToParcel wrote them. Reading them in any other order
     * would put values into the wrong fields.
     */
    private DailyReport(Parcel in) {
        dailyReportID = in.readInt();
        subject = in.readString();
        chapter = in.readString();
        startDate = in.readString();
        submissionDate = in.readString();
        topic = in.readString();
        assignmentData = in.readString();
        remarks = in.readString();
    }
}
