/*
 * Checks that the AnalyticsManager singleton, which hears the default EventBus, sends each posted
 * AnalyticsEvent to its handlers. It also checks that adding a second handler of the same class
 * replaces the first rather than joining it.
 */
package com.alvavex.svenbenny.applib.analytics;

import static org.junit.Assert.assertEquals;

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /**
     * Records every call as one string, so order and content are compared in a single assertion.
     */
    static class RecordingHandler implements AnalyticsHandler {
        final List<String> tracked = new ArrayList<>();

        @Override
        public void trackScreen(String screen) {
            tracked.add("screen " + screen);
        }

        @Override
        public void trackEvent(String name, Map<String, String> parameters) {
            // The map's toString renders the one parameter as {issue=2}.
            tracked.add(name + " " + parameters);
        }
    }

    @Test
    public void postedEventsReachTheLatestHandlerOfEachServiceOnce() {
        RecordingHandler first = new RecordingHandler();
        RecordingHandler reloaded = new RecordingHandler();
        AnalyticsManager manager = AnalyticsManager.getInstance();
        manager.addHandlers(Collections.singletonList(first));
        manager.addHandlers(Collections.singletonList(reloaded));

        AnalyticsEvent screen = new AnalyticsEvent();
        // An event with a screen tag is expected to be tracked as a screen.
        screen.mScreenTag = "Library";
        EventBus.getDefault().post(screen);
        AnalyticsEvent delivered = new AnalyticsEvent();
        // An event with a description and parameters is expected to be tracked as a named event.
        delivered.mEventDescription = "Issue Delivered";
        delivered.mParameters.put("issue", "2");
        EventBus.getDefault().post(delivered);

        assertEquals(Collections.emptyList(), first.tracked);
        assertEquals(List.of("screen Library", "Issue Delivered {issue=2}"), reloaded.tracked);
    }
}
