/*
 * Queues inserts of the three event kinds into the event database through its DAO. One lazily made
 * instance owns a single-thread executor, so inserts run one after another in call order, off the
 * caller's thread. track returns before the row is written.
 */
package com.alvavex.svenbenny.mibkit.analytics;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.AppDatabase;
import com.alvavex.svenbenny.mibkit.db.dao.EventDao;
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stores tracked analytics events in the event database; the inserts run on one background
 * thread, in the order they were tracked, as Room refuses them on the main thread.
 */
public class VerticalEventTracker {

    /**
     * Created on the first getInstance call; the synchronized getter stops two threads from each
     * making one.
     */
    private static VerticalEventTracker instance;

    /**
     * With one thread, inserts never overlap and keep the order in which track was called.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static synchronized VerticalEventTracker getInstance() {
        if (instance == null) {
            instance = new VerticalEventTracker();
        }
        return instance;
    }

    public void track(Context context, final AppEvents event) {
        // The DAO is looked up on the calling thread, so only the insert itself is deferred, and
        // the queued task does not hold the context.
        final EventDao dao = AppDatabase.getInstance(context).eventDao();
        executor.execute(() -> dao.insertAppEvent(event));
    }

    public void track(Context context, final IssueEvents event) {
        final EventDao dao = AppDatabase.getInstance(context).eventDao();
        executor.execute(() -> dao.insertIssueEvent(event));
    }

    public void track(Context context, final VerticalEvents event) {
        final EventDao dao = AppDatabase.getInstance(context).eventDao();
        executor.execute(() -> dao.insertVerticalEvent(event));
    }
}
