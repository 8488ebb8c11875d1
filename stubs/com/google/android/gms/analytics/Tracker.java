/*
 * Stand-in for Google Analytics' tracker (com.google.android.gms.analytics), which no registry
 * serves: it logs each hit with its tracking id and screen, and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", trackingId + " screen " + screenName + " hit " + hit);
    }
}
