/*
 * Carries one event's ID, its name, and its start and end dates and times as plain strings; being
 * Serializable, it can be put in a Bundle or Intent extra.
 */
package com.pelnevan.ioliteschoolerp_studentend.events;

import java.io.Serializable;

public class Event implements Serializable
{
    String eventId;
    String eventName;                   ///event name
    String eventFromDate;               ///event begin date
    String eventFromTime;               ///event begin time
    String eventToDate;                 ///event end date
    String eventToTime;                 ///event end time

    /**
     * The ID is the first parameter although it is assigned last; all six values are stored as
     * given, with no parsing or checks.
     */
    public Event(String eventId, String eventName, String eventFromDate, String eventFromTime, String eventToDate, String eventToTime)
    {
        this.eventName = eventName;
        this.eventFromDate = eventFromDate;
        this.eventFromTime = eventFromTime;
        this.eventToDate = eventToDate;
        this.eventToTime = eventToTime;
        this.eventId = eventId;
    }

    public String getEventId()
    {
        return eventId;
    }

    public String getEventName()
    {
        return eventName;
    }

    public String getEventFromDate()
    {
        return eventFromDate;
    }

    public String getEventFromTime()
    {
        return eventFromTime;
    }

    public String getEventToDate()
    {
        return eventToDate;
    }

    public String getEventToTime()
    {
        return eventToTime;
    }
}
