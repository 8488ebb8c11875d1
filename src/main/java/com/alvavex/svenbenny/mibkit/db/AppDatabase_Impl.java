package com.alvavex.svenbenny.mibkit.db;

import android.arch.persistence.a.c_2;
import android.arch.persistence.room.e;
import android.content.Context;
import android.util.Log;

import com.alvavex.svenbenny.mibkit.db.dao.EventDao;
import com.alvavex.svenbenny.mibkit.db.dao.EventDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete AppDatabase: defines the schema, checks it on open and hands out the single EventDao.
 */
public class AppDatabase_Impl extends AppDatabase {

    /**
     * volatile so that the unsynchronized read in eventDao() sees a fully constructed
     * EventDaoImpl.
     */
    private volatile EventDao _eventDao;

    @Override
    protected final c_2 b(android.arch.persistence.room.a_2 arg0) {
        // The version passed here is 1; the two strings after the callback close this constructor
        // call.
        final e _openCallback = new e(arg0,
                new e.a_2(1) {
            @Override
            public void b(android.arch.persistence.a.b_2 _db) {
                // Each CREATE TABLE here must list the same columns and types as the matching map
                // in e(), or opening throws IllegalStateException.
                _db.c("CREATE TABLE IF NOT EXISTS `issue_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `price` TEXT, `currency` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `analytics_type` TEXT, `product_id` TEXT)");
                // app_events spells its timestamp column occurred_at, while issue_events and
                // vertical_events use occured_at; queries and deletes follow each table's own
                // spelling.
                _db.c("CREATE TABLE IF NOT EXISTS `app_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `occurred_at` TEXT, `analytics_event_id` TEXT)");
                _db.c("CREATE TABLE IF NOT EXISTS `vertical_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `duration` TEXT, `percentage_read` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `issue_id` TEXT, `vertical_id` TEXT)");
                _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash written here is the same literal as the first string passed after this
                // callback, so the two must change together.
                _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f79a796717e76d57bfdcb554706e1488\")");
            }

            @Override
            public void a(android.arch.persistence.a.b_2 _db) {
                // Drops all three event tables and every stored row; room_master_table is left in
                // place.
                _db.c("DROP TABLE IF EXISTS `issue_events`");
                _db.c("DROP TABLE IF EXISTS `app_events`");
                _db.c("DROP TABLE IF EXISTS `vertical_events`");
            }

            @Override
            protected void d(android.arch.persistence.a.b_2 _db) {
                if (AppDatabase_Impl.this.e != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.e.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.e.get(_i);
                    }
                }
            }

            @Override
            public void c(android.arch.persistence.a.b_2 _db) {
                // The field is assigned before the tracker is set up, which then runs its
                // statements on this same _db.
                AppDatabase_Impl.this.a = _db;
                internalInitInvalidationTracker(AppDatabase_Impl.this, _db);
                if (AppDatabase_Impl.this.e != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.e.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.e.get(_i);
                    }
                }
            }

            @Override
            protected void e(android.arch.persistence.a.b_2 _db) {
                // Capacity 7 matches the seven columns of issue_events; the app_events map uses 4
                // and the vertical_events map uses 8.
                final HashMap<String, android.arch.persistence.room.a.a_2.a_3> _columnsIssueEvents = new HashMap<String, android.arch.persistence.room.a.a_2.a_3>(7);
                // ID is the only entry built with true and 1; every other column uses false and 0,
                // matching ID as the only NOT NULL primary key column in b().
                _columnsIssueEvents.put("ID", new android.arch.persistence.room.a.a_2.a_3("ID", "INTEGER", true, 1));
                _columnsIssueEvents.put("price", new android.arch.persistence.room.a.a_2.a_3("price", "TEXT", false, 0));
                _columnsIssueEvents.put("currency", new android.arch.persistence.room.a.a_2.a_3("currency", "TEXT", false, 0));
                _columnsIssueEvents.put("occured_at", new android.arch.persistence.room.a.a_2.a_3("occured_at", "TEXT", false, 0));
                _columnsIssueEvents.put("analytics_event_id", new android.arch.persistence.room.a.a_2.a_3("analytics_event_id", "TEXT", false, 0));
                _columnsIssueEvents.put("analytics_type", new android.arch.persistence.room.a.a_2.a_3("analytics_type", "TEXT", false, 0));
                _columnsIssueEvents.put("product_id", new android.arch.persistence.room.a.a_2.a_3("product_id", "TEXT", false, 0));
                final HashSet<android.arch.persistence.room.a.a_2.b_2> _foreignKeysIssueEvents = new HashSet<android.arch.persistence.room.a.a_2.b_2>(0);
                final HashSet<android.arch.persistence.room.a.a_2.d> _indicesIssueEvents = new HashSet<android.arch.persistence.room.a.a_2.d>(0);
                final android.arch.persistence.room.a.a_2 _infoIssueEvents = new android.arch.persistence.room.a.a_2("issue_events", _columnsIssueEvents, _foreignKeysIssueEvents, _indicesIssueEvents);
                final android.arch.persistence.room.a.a_2 _existingIssueEvents = android.arch.persistence.room.a.a_2.a(_db, "issue_events");
                // Tables are checked in the order issue_events, app_events, vertical_events, and
                // the first mismatch stops the open. The message prints both the expected and the
                // found description.
                if (! _infoIssueEvents.equals(_existingIssueEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle issue_events(com.alvavex.svenbenny.mibkit.db.tables.IssueEvents).\n"
                            + " Expected:\n" + _infoIssueEvents + "\n"
                            + " Found:\n" + _existingIssueEvents);
                }
                final HashMap<String, android.arch.persistence.room.a.a_2.a_3> _columnsAppEvents = new HashMap<String, android.arch.persistence.room.a.a_2.a_3>(4);
                _columnsAppEvents.put("ID", new android.arch.persistence.room.a.a_2.a_3("ID", "INTEGER", true, 1));
                _columnsAppEvents.put("url", new android.arch.persistence.room.a.a_2.a_3("url", "TEXT", false, 0));
                _columnsAppEvents.put("occurred_at", new android.arch.persistence.room.a.a_2.a_3("occurred_at", "TEXT", false, 0));
                _columnsAppEvents.put("analytics_event_id", new android.arch.persistence.room.a.a_2.a_3("analytics_event_id", "TEXT", false, 0));
                final HashSet<android.arch.persistence.room.a.a_2.b_2> _foreignKeysAppEvents = new HashSet<android.arch.persistence.room.a.a_2.b_2>(0);
                final HashSet<android.arch.persistence.room.a.a_2.d> _indicesAppEvents = new HashSet<android.arch.persistence.room.a.a_2.d>(0);
                final android.arch.persistence.room.a.a_2 _infoAppEvents = new android.arch.persistence.room.a.a_2("app_events", _columnsAppEvents, _foreignKeysAppEvents, _indicesAppEvents);
                final android.arch.persistence.room.a.a_2 _existingAppEvents = android.arch.persistence.room.a.a_2.a(_db, "app_events");
                if (! _infoAppEvents.equals(_existingAppEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle app_events(com.alvavex.svenbenny.mibkit.db.tables.AppEvents).\n"
                            + " Expected:\n" + _infoAppEvents + "\n"
                            + " Found:\n" + _existingAppEvents);
                }
                final HashMap<String, android.arch.persistence.room.a.a_2.a_3> _columnsVerticalEvents = new HashMap<String, android.arch.persistence.room.a.a_2.a_3>(8);
                _columnsVerticalEvents.put("ID", new android.arch.persistence.room.a.a_2.a_3("ID", "INTEGER", true, 1));
                _columnsVerticalEvents.put("url", new android.arch.persistence.room.a.a_2.a_3("url", "TEXT", false, 0));
                _columnsVerticalEvents.put("duration", new android.arch.persistence.room.a.a_2.a_3("duration", "TEXT", false, 0));
                _columnsVerticalEvents.put("percentage_read", new android.arch.persistence.room.a.a_2.a_3("percentage_read", "TEXT", false, 0));
                _columnsVerticalEvents.put("occured_at", new android.arch.persistence.room.a.a_2.a_3("occured_at", "TEXT", false, 0));
                _columnsVerticalEvents.put("analytics_event_id", new android.arch.persistence.room.a.a_2.a_3("analytics_event_id", "TEXT", false, 0));
                _columnsVerticalEvents.put("issue_id", new android.arch.persistence.room.a.a_2.a_3("issue_id", "TEXT", false, 0));
                _columnsVerticalEvents.put("vertical_id", new android.arch.persistence.room.a.a_2.a_3("vertical_id", "TEXT", false, 0));
                final HashSet<android.arch.persistence.room.a.a_2.b_2> _foreignKeysVerticalEvents = new HashSet<android.arch.persistence.room.a.a_2.b_2>(0);
                final HashSet<android.arch.persistence.room.a.a_2.d> _indicesVerticalEvents = new HashSet<android.arch.persistence.room.a.a_2.d>(0);
                final android.arch.persistence.room.a.a_2 _infoVerticalEvents = new android.arch.persistence.room.a.a_2("vertical_events", _columnsVerticalEvents, _foreignKeysVerticalEvents, _indicesVerticalEvents);
                final android.arch.persistence.room.a.a_2 _existingVerticalEvents = android.arch.persistence.room.a.a_2.a(_db, "vertical_events");
                if (! _infoVerticalEvents.equals(_existingVerticalEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle vertical_events(com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents).\n"
                            + " Expected:\n" + _infoVerticalEvents + "\n"
                            + " Found:\n" + _existingVerticalEvents);
                }
            }
        }, "f79a796717e76d57bfdcb554706e1488", "f8a40a0e809eb8316ec91a8e3eaec378");
        final Context _context = arg0.b;
        final c_2.b_2.a_2 _configBuilder = new c_2.b_2.a_2(_context);
        // The builder's own context slot is filled by its constructor from _context, and the null
        // checks below run against that slot.
        _configBuilder.b = arg0.c;
        _configBuilder.c = _openCallback;
        if (_configBuilder.c == null) {
            throw new IllegalArgumentException("Must set a callback to create the configuration.");
        }
        if (_configBuilder.a == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final c_2.b_2 _sqliteConfig = new c_2.b_2(_configBuilder.a, _configBuilder.b, _configBuilder.c);
        // The helper is created from arg0's own field, so this method only assembles the
        // configuration and does not open the file itself.
        final c_2 _helper = arg0.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected final android.arch.persistence.room.c_2 a() {
        // Lists the same three tables created in b(); a table left out of this list would not be
        // tracked.
        return new android.arch.persistence.room.c_2(this, "issue_events","app_events","vertical_events");
    }

    @Override
    public final EventDao eventDao() {
        // Double-checked creation: the fast path takes no lock, and the second null check inside
        // the lock stops two threads from each building an EventDaoImpl.
        if (_eventDao != null) {
            return _eventDao;
        } else {
            synchronized(this) {
                if(_eventDao == null) {
                    _eventDao = new EventDaoImpl(this);
                }
                return _eventDao;
            }
        }
    }

    // Prepares the temp table and triggers the invalidation tracker depends on; only runs once per tracker.
    static void internalInitInvalidationTracker(AppDatabase_Impl impl, android.arch.persistence.a.b_2 db) {
        android.arch.persistence.room.c_2 tracker = impl.c;
        // Locking on the tracker makes the tracker.d check and the setup below a single step
        // across threads.
        synchronized (tracker) {
            // A repeat call only logs and returns, leaving the first setup as it was.
            if (tracker.d) {
                Log.e("ROOM", "Invalidation tracker is initialized twice :/.");
                return;
            }
            // c() is reached only after all three statements succeed, and b() runs in every case.
            db.a();
            try {
                // Keeps the temp modification log in memory instead of a temporary file.
                db.c("PRAGMA temp_store = MEMORY;");
                db.c("PRAGMA recursive_triggers='ON';");
                // The log is a TEMP table, so it exists only on this connection and must be
                // recreated on each open.
                db.c("CREATE TEMP TABLE room_table_modification_log(version INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER)");
                db.c();
            } finally {
                db.b();
            }
            tracker.a(db);
            // The compiled statement keeps only the newest row per table_id. For example, with
            // rows (1,t0), (2,t1) and (3,t0), only version 1 is deleted.
            tracker.e = db.a("DELETE FROM room_table_modification_log WHERE version NOT IN( SELECT MAX(version) FROM room_table_modification_log GROUP BY table_id)");
            // The flag is set only after every step above has returned, so a failure part-way
            // leaves it false and a later call tries again.
            tracker.d = true;
        }
    }
}
