/*
 * Maps each analytics event name to a numeric string id taken from its position in a fixed list;
 * the static block builds the lookup once when the class loads, and getEventId only reads it.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics events the app records, each under the id stored in a row's analytics_event_id.
 */
public class AlvaVexAnalyticsEvents {

    /**
     * The order is the id: an event's id is its index plus one, so inserting, removing or
     * reordering a name shifts the ids of every name after it, and rows already stored would then
     * name different events.
     */
    private static final String[] EVENT_NAMES = {
            "Read issue",
            "Add bookmark",
            "External clickable area",
            "Internal clickable area",
            "Notification clicked",
            "Paid issue purchase start",
            "Paid issue purchase complete",
            "Paid issue purchase fail",
            "Subscription purchase start",
            "Subscription purchase complete",
            "Subscription purchase fail",
            "Free issue download start",
            "Free issue download complete",
            "Free issue download failed",
            "Paid issue download start",
            "Paid issue download complete",
            "Paid issue download failed",
            "Subscription api issue download start",
            "Subscription api issue download complete",
            "Subscription api issue download failed"
    };

    private static final Map<String, String> EVENT_IDS = new HashMap<>();

    static {
        // Example: "Read issue" at index 0 gets "1", and the last name, at index 19, gets "20".
        for (int i = 0; i < EVENT_NAMES.length; i++) {
            EVENT_IDS.put(EVENT_NAMES[i], String.valueOf(i + 1));
        }
    }

    /**
     * Null for a name that is not an analytics event.
     */
    public String getEventId(String name) {
        // Matching is exact and case-sensitive; a null name also gives null.
        return EVENT_IDS.get(name);
    }
}
