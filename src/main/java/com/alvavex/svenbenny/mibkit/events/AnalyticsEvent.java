/*
 * Carries one analytics record as plain public fields; mParameters starts as an empty map, so a
 * poster can add entries straight away.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;

/**
 * An analytics event posted on the EventBus: a screen shown (mScreenTag) or an event
 * (mEventDescription with its mParameters). AnalyticsManager hands it to every analytics handler.
 */
public class AnalyticsEvent {
    public String mScreenTag;
    public String mEventDescription;
    public HashMap<String, String> mParameters = new HashMap<>();
}
