package com.alvavex.svenbenny.mibkit.db.tables;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * App events class contains following fields
 * { ID, url, occurred at, analytics event Id }
 */

public class AppEvents implements Serializable{
    private int ID;

    @Expose
    private String url;

    /**
     * Defaults to the time this object is created, in UTC; setOccured_at replaces it.
     */
    @Expose
    private String occured_at = nowDateTime();

    @Expose
    private String analytics_event_id;



    // getter ID
    public int getID() {
        return this.ID;
    }
    // setter ID
    public void setID(int ID) {
        this.ID = ID;
    }

    // getter url
    public String getUrl() { return this.url; }
    // setter url
    public void setUrl(String url) { this.url = url; }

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



    /**
     * Produce readable current data and time stamp
     */
    private String nowDateTime(){
        // A new SimpleDateFormat per call, because instances are not thread-safe; day and month
        // names follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z");
        // Forced to UTC so the zone name and offset are the same on every device.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

}
