/*
 * Holds one diary entry as plain data: an integer id plus date, topic and content strings. It is
 * filled either all at once through the four-argument constructor or field by field through the
 * setters. Nothing is checked or converted, so any field left unset stays 0 or null.
 */
package com.pelnevan.ioliteschoolerp_studentend.academics;

/**
 * One entry of the student diary. The content may contain <br> for line breaks.
 */
public class DiaryItem {
    private int diaryID;
    private String date;
    private String topic;
    private String content;

    public DiaryItem() {

    }

    public DiaryItem(int diaryID, String date, String topic, String content) {
        this.diaryID = diaryID;
        this.date = date;
        this.topic = topic;
        this.content = content;
    }

    public int getDiaryID() {
        return diaryID;
    }

    public void setDiaryID(int diaryID) {
        this.diaryID = diaryID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
