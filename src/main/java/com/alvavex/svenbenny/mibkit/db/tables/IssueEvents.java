package com.alvavex.svenbenny.mibkit.db.tables;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Issue events contain following fields
 * { ID, occurred at, analytics_event_id, price, currency, analytics type, product id }
 */

public class IssueEvents implements Serializable{
    private int ID;

    /**
     * Stamped when the object is built, not when the event is sent or stored; set it explicitly to
     * keep an earlier time.
     */
    @Expose
    private String occured_at = nowDateTime();

    @Expose
    private String analytics_event_id;

    /**
     * Price is kept as text, so its number format and precision are whatever the caller passes in.
     */
    @Expose
    private String price;

    @Expose
    private String currency;

    @Expose
    private String analytics_type;

    @Expose
    private String product_id;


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

    // getter price
    public String getPrice() {
        return this.price;
    }
    // setter price
    public void setPrice(String price) {
        this.price = price;
    }

    // getter currency
    public String getCurrency() {
        return this.currency;
    }
    // setter currency
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    // getter analytics_type
    public String getAnalytics_type() {
        return this.analytics_type;
    }
    // setter analytics_type
    public void setAnalytics_type(String analytics_type) {
        this.analytics_type = analytics_type;
    }

    // getter product_id
    public String getProduct_id() {
        return this.product_id;
    }
    // setter product_id
    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }


    /**
     * Produce readable current data and time stamp
     */
    private String nowDateTime(){
        // Built on each call because SimpleDateFormat is not thread-safe; day and month names
        // follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z");
        // UTC for every device, so the zone parts of the text never vary with the device settings.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

}
