package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen view (mScreenTag) or an event with parameters, for the analytics handlers.
 */
public class AnalyticsEvent {
    public String mScreenTag;
    public String mEventDescription;
    public Map<String, String> mParameters = new HashMap<>();
}
