/*
 * Tracks one analytics event with VerticalEventTracker and checks, through EventDao, that it was
 * stored with its id and timestamp and that it can be deleted by that timestamp. Every DAO call
 * runs on one background executor, and the first read is retried while the table is still empty.
 */
package com.alvavex.svenbenny.mibkit.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.dao.EventDao;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class VerticalEventTrackerTest {

    @Test
    public void trackedEventIsStoredThenReadAndDeletedByItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppEvents event = new AppEvents();
        // The id is looked up by event name; the stored row is expected to hold "5".
        event.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Notification clicked"));

        VerticalEventTracker.getInstance().track(context, event);

        // Room refuses the main thread, so the test reads on a thread of its own.
        ExecutorService background = Executors.newSingleThreadExecutor();
        EventDao dao = AppDatabase.getInstance(context).eventDao();
        List<AppEvents> stored = background.submit(() -> dao.getAppEvents().blockingGet()).get();
        // Up to 100 retries, 50 ms apart, give the write about five seconds to land.
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(50);
            stored = background.submit(() -> dao.getAppEvents().blockingGet()).get();
        }
        assertEquals(1, stored.size());
        assertEquals("5", stored.get(0).getAnalytics_event_id());
        // The caller's event carries the same occured_at string as the stored row, and that string
        // is what deleteAppEvents matches on below.
        assertEquals(event.getOccured_at(), stored.get(0).getOccured_at());
        // On the 24-hour clock (UTC): read back, it is the time the event was made.
        Date made = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z").parse(event.getOccured_at());
        // Parsed with this pattern, the timestamp must be within 60 seconds of now.
        assertTrue(Math.abs(new Date().getTime() - made.getTime()) < 60000);

        // deleteAppEvents returns the number of rows it removed, here the single row, after which
        // the table reads back empty.
        assertEquals(1, (int) background.submit(() -> dao.deleteAppEvents(event.getOccured_at())).get());
        assertTrue(background.submit(() -> dao.getAppEvents().blockingGet()).get().isEmpty());
    }
}
