package com.alvavex.svenbenny.mibkit.db.tables;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Vertical events contain following fields
 * { ID, occurred at, analytics_event_id, url, duration, percentage_read, vertical_id, issue_id }
 */

public class VerticalEvents implements Serializable{
    private int ID;

    /**
     * Filled with the UTC creation time as soon as the object exists; setOccured_at overwrites it.
     */
    @Expose
    private String occured_at = nowDateTime();

    @Expose
    private String analytics_event_id;

    @Expose
    private String url;

    /**
     * Duration and percentage read are plain text, so this class applies no unit, range or number
     * format to them.
     */
    @Expose
    private String duration;

    @Expose
    private String percentage_read;

    @Expose
    private String issue_id;

    @Expose
    private String vertical_id;


    // getter ID
    public int getID() {
        return this.ID;
    }
    // setter ID
    public void setID(int ID) {
        this.ID = ID;
    }

    // getter occurred_at
    public String getOccured_at() {
        return this.occured_at;
    }
    // setter occurred_at
    public void setOccured_at(String occured_at) {
        this.occured_at = occured_at;
    }

    // getter analytics_event_id
    public String getAnalytics_event_id() {
        return this.analytics_event_id;
    }
    // setter analytics_event_id
    public void setAnalytics_event_id(String analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    // getter url
    public String getUrl() {
        return this.url;
    }
    // setter url
    public void setUrl(String url) {
        this.url = url;
    }

    // getter duration
    public String getDuration() {
        return this.duration;
    }
    // setter duration
    public void setDuration(String duration) {
        this.duration = duration;
    }

    // getter percentage_read
    public String getPercentage_read() {
        return this.percentage_read;
    }
    // setter percentage_read
    public void setPercentage_read(String percentage_read) {
        this.percentage_read = percentage_read;
    }

    // getter issue_id
    public String getIssue_id() {
        return this.issue_id;
    }
    // setter issue_id
    public void setIssue_id(String issue_id) {
        this.issue_id = issue_id;
    }

    // getter vertical_id
    public String getVertical_id() {
        return this.vertical_id;
    }
    // setter vertical_id
    public void setVertical_id(String vertical_id) {
        this.vertical_id = vertical_id;
    }


    /**
     * Produce readable current data and time stamp
     */
    private String nowDateTime(){
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe; names of days and
        // months follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z");
        // UTC is set before formatting, so the zone name and offset come out the same on every
        // device.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }
}
