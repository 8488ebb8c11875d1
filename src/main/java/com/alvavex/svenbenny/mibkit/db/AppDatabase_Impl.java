/*
 * Provides the concrete database behind AppDatabase. createOpenHelper hands Room a delegate that
 * creates the three event tables in a new file, checks after a migration that each table has the
 * expected columns, and records the open database. createInvalidationTracker watches the same
 * three tables, eventDao() lazily creates one EventDaoImpl that all callers share, and
 * clearAllTables() empties every event table in a single transaction. Table names, column lists
 * and the identity hash appear in several places here and must be changed together.
 */
package com.alvavex.svenbenny.mibkit.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.db.dao.EventDao;
import com.alvavex.svenbenny.mibkit.db.dao.EventDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {

    /**
     * Volatile so the unlocked read at the start of eventDao() sees a fully constructed
     * EventDaoImpl published by another thread.
     */
    private volatile EventDao _eventDao;

    /**
     * arg0 supplies the context, file name and open-helper factory; the returned helper opens the
     * database through _openCallback, whose delegate declares schema version 1.
     */
    @Override
    protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration arg0) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(arg0,
                new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Each CREATE TABLE here must list the same columns and types as the matching map
                // in validateMigration(), or opening throws IllegalStateException.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `issue_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `price` TEXT, `currency` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `analytics_type` TEXT, `product_id` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `app_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `occurred_at` TEXT, `analytics_event_id` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `vertical_events` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `duration` TEXT, `percentage_read` TEXT, `occured_at` TEXT, `analytics_event_id` TEXT, `issue_id` TEXT, `vertical_id` TEXT)");
                // room_master_table holds a single row at id 42. Its identity_hash is the same
                // string passed as the first hash to RoomOpenHelper below, and INSERT OR REPLACE
                // keeps it to one row if this runs again.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f79a796717e76d57bfdcb554706e1488\")");
            }

            // Drops only the three event tables; room_master_table is left in place.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `issue_events`");
                _db.execSQL("DROP TABLE IF EXISTS `app_events`");
                _db.execSQL("DROP TABLE IF EXISTS `vertical_events`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is kept in mDatabase, and the invalidation tracker is then set up on
                // that same handle.
                AppDatabase_Impl.this.mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i);
                    }
                }
            }

            // Checks the tables in order: issue_events, app_events, vertical_events. For each, an
            // expected TableInfo is built from a column map plus empty foreign-key and index sets
            // and compared with what TableInfo.read finds in the file. The first mismatch throws
            // IllegalStateException showing both, so later tables are not checked.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsIssueEvents = new HashMap<String, TableInfo.Column>(7);
                // ID is the only entry built with true and 1; every other column uses false and 0,
                // matching ID as the only NOT NULL primary key column in createAllTables().
                _columnsIssueEvents.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1));
                _columnsIssueEvents.put("price", new TableInfo.Column("price", "TEXT", false, 0));
                _columnsIssueEvents.put("currency", new TableInfo.Column("currency", "TEXT", false, 0));
                _columnsIssueEvents.put("occured_at", new TableInfo.Column("occured_at", "TEXT", false, 0));
                _columnsIssueEvents.put("analytics_event_id", new TableInfo.Column("analytics_event_id", "TEXT", false, 0));
                _columnsIssueEvents.put("analytics_type", new TableInfo.Column("analytics_type", "TEXT", false, 0));
                _columnsIssueEvents.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0));
                // Empty because the CREATE TABLE statements declare no foreign keys or indices;
                // adding either there without adding it here makes the comparison fail.
                final HashSet<TableInfo.ForeignKey> _foreignKeysIssueEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesIssueEvents = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoIssueEvents = new TableInfo("issue_events", _columnsIssueEvents, _foreignKeysIssueEvents, _indicesIssueEvents);
                final TableInfo _existingIssueEvents = TableInfo.read(_db, "issue_events");
                // A missing table, an extra or renamed column, or a changed type makes the read
                // TableInfo unequal to the expected one.
                if (! _infoIssueEvents.equals(_existingIssueEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle issue_events(com.alvavex.svenbenny.mibkit.db.tables.IssueEvents).\n"
                            + " Expected:\n" + _infoIssueEvents + "\n"
                            + " Found:\n" + _existingIssueEvents);
                }
                // app_events spells its timestamp column occurred_at, unlike occured_at in the
                // other two tables, and the app-event queries in EventDaoImpl use that spelling.
                final HashMap<String, TableInfo.Column> _columnsAppEvents = new HashMap<String, TableInfo.Column>(4);
                _columnsAppEvents.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1));
                _columnsAppEvents.put("url", new TableInfo.Column("url", "TEXT", false, 0));
                _columnsAppEvents.put("occurred_at", new TableInfo.Column("occurred_at", "TEXT", false, 0));
                _columnsAppEvents.put("analytics_event_id", new TableInfo.Column("analytics_event_id", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAppEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAppEvents = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAppEvents = new TableInfo("app_events", _columnsAppEvents, _foreignKeysAppEvents, _indicesAppEvents);
                final TableInfo _existingAppEvents = TableInfo.read(_db, "app_events");
                if (! _infoAppEvents.equals(_existingAppEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle app_events(com.alvavex.svenbenny.mibkit.db.tables.AppEvents).\n"
                            + " Expected:\n" + _infoAppEvents + "\n"
                            + " Found:\n" + _existingAppEvents);
                }
                // Eight entries, one per column of vertical_events in createAllTables().
                final HashMap<String, TableInfo.Column> _columnsVerticalEvents = new HashMap<String, TableInfo.Column>(8);
                _columnsVerticalEvents.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1));
                _columnsVerticalEvents.put("url", new TableInfo.Column("url", "TEXT", false, 0));
                _columnsVerticalEvents.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
                _columnsVerticalEvents.put("percentage_read", new TableInfo.Column("percentage_read", "TEXT", false, 0));
                _columnsVerticalEvents.put("occured_at", new TableInfo.Column("occured_at", "TEXT", false, 0));
                _columnsVerticalEvents.put("analytics_event_id", new TableInfo.Column("analytics_event_id", "TEXT", false, 0));
                _columnsVerticalEvents.put("issue_id", new TableInfo.Column("issue_id", "TEXT", false, 0));
                _columnsVerticalEvents.put("vertical_id", new TableInfo.Column("vertical_id", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysVerticalEvents = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesVerticalEvents = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoVerticalEvents = new TableInfo("vertical_events", _columnsVerticalEvents, _foreignKeysVerticalEvents, _indicesVerticalEvents);
                final TableInfo _existingVerticalEvents = TableInfo.read(_db, "vertical_events");
                if (! _infoVerticalEvents.equals(_existingVerticalEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle vertical_events(com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents).\n"
                            + " Expected:\n" + _infoVerticalEvents + "\n"
                            + " Found:\n" + _existingVerticalEvents);
                }
            }
        }, "f79a796717e76d57bfdcb554706e1488", "f8a40a0e809eb8316ec91a8e3eaec378");
        final Context _context = arg0.context;
        // The configuration takes its file name from arg0, so the file opened is the one named
        // when the database was built.
        final SupportSQLiteOpenHelper.Configuration.Builder _configBuilder = SupportSQLiteOpenHelper.Configuration.builder(_context);
        // build() refuses a missing callback or context.
        _configBuilder.name(arg0.name);
        _configBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _configBuilder.build();
        // The factory from arg0 chooses the concrete SupportSQLiteOpenHelper built from this
        // configuration.
        final SupportSQLiteOpenHelper _helper = arg0.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        // Lists the same three tables created in createAllTables(); a table left out of this list
        // would not be tracked.
        return new InvalidationTracker(this, "issue_events","app_events","vertical_events");
    }

    @Override
    public final EventDao eventDao() {
        // Double-checked locking: the fast path returns the existing DAO without locking, and the
        // recheck inside synchronized(this) keeps two first callers from each building one.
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

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes below run synchronously on the
        // caller's thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes share one transaction. If any throws, endTransaction() runs
            // without setTransactionSuccessful() and none of the tables is emptied. DELETE leaves
            // SQLite's AUTOINCREMENT counters as they were, so new rows keep getting IDs above any
            // used before.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `issue_events`");
            _db.execSQL("DELETE FROM `app_events`");
            _db.execSQL("DELETE FROM `vertical_events`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }
}
