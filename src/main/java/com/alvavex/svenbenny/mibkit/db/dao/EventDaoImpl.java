/*
 * Implements EventDao against a RoomDatabase. The constructor prepares one insertion adapter and
 * one shared delete statement per table, and the methods reuse them on every call. Each insert or
 * delete runs in its own transaction on __db and returns a row id or a count. Each read returns a
 * Maybe whose SELECT runs only when subscribed and maps every cursor row to a new entity by column
 * name. The column order in each INSERT must match the bind indices in its bind() method.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class EventDaoImpl implements EventDao {
    /**
     * Every adapter, shared statement and read query in this class runs against this one database.
     */
    final RoomDatabase __db;
    /**
     * Each insertion adapter pairs an INSERT from createQuery() with a bind() that fills its
     * placeholders from one entity, and reuses its compiled statement across calls.
     */
    private final EntityInsertionAdapter __insertionAdapterOfIssueEvents;
    private final EntityInsertionAdapter __insertionAdapterOfAppEvents;
    private final EntityInsertionAdapter __insertionAdapterOfVerticalEvents;
    /**
     * Each holds one DELETE with a single placeholder; the delete methods take it with acquire()
     * and must hand it back with release().
     */
    private final SharedSQLiteStatement __deletionAdapterOfIssueEvents;
    private final SharedSQLiteStatement __deletionAdapterOfAppEvents;
    private final SharedSQLiteStatement __deletionAdapterOfVerticalEvents;

    /**
     * Builds all six adapters and statements once per DAO against the same __db, so every call on
     * this object reuses them.
     */
    public EventDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfIssueEvents = new EntityInsertionAdapter<IssueEvents>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an ID of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT key. Any other ID, say 5, is written as 5, and OR REPLACE
                // overwrites an existing row 5 instead of failing on the duplicate key.
                return "INSERT OR REPLACE INTO `issue_events`(`ID`,`price`,`currency`,`occured_at`,`analytics_event_id`,`analytics_type`,`product_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, IssueEvents value) {
                // Placeholder numbers follow the column list in createQuery(): 1 ID, 2 price, 3
                // currency, 4 occured_at, 5 analytics_event_id, 6 analytics_type, 7 product_id.
                stmt.bindLong(1, value.getID());
                // bindString is given only non-null values; a null field goes through bindNull, so
                // the column stores SQL NULL and the reads give it back as null.
                if (value.getPrice() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getPrice());
                }
                if (value.getCurrency() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCurrency());
                }
                if (value.getOccured_at() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getOccured_at());
                }
                if (value.getAnalytics_event_id() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAnalytics_event_id());
                }
                if (value.getAnalytics_type() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAnalytics_type());
                }
                if (value.getProduct_id() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getProduct_id());
                }
            }
        };
        // Inserts into app_events follow the same pattern as issue_events.
        this.__insertionAdapterOfAppEvents = new EntityInsertionAdapter<AppEvents>(__db) {
            @Override
            public String createQuery() {
                // app_events has four columns, and its timestamp column is occurred_at, filled
                // from getOccured_at().
                return "INSERT OR REPLACE INTO `app_events`(`ID`,`url`,`occurred_at`,`analytics_event_id`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppEvents value) {
                // Indices 1 to 4 follow the column list: ID, url, occurred_at, analytics_event_id.
                // ID again passes through nullif, so 0 means a new row.
                stmt.bindLong(1, value.getID());
                if (value.getUrl() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUrl());
                }
                if (value.getOccured_at() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getOccured_at());
                }
                if (value.getAnalytics_event_id() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAnalytics_event_id());
                }
            }
        };
        // Vertical-event inserts use eight columns, with the same nullif and null-check handling.
        this.__insertionAdapterOfVerticalEvents = new EntityInsertionAdapter<VerticalEvents>(__db) {
            @Override
            public String createQuery() {
                // Eight placeholders, with ID again wrapped in nullif so 0 requests a new key.
                return "INSERT OR REPLACE INTO `vertical_events`(`ID`,`url`,`duration`,`percentage_read`,`occured_at`,`analytics_event_id`,`issue_id`,`vertical_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, VerticalEvents value) {
                // Indices 1 to 8 follow the column list: ID, url, duration, percentage_read,
                // occured_at, analytics_event_id, issue_id, vertical_id. Each String field is
                // null-checked as in the other adapters.
                stmt.bindLong(1, value.getID());
                if (value.getUrl() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getUrl());
                }
                if (value.getDuration() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDuration());
                }
                if (value.getPercentage_read() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPercentage_read());
                }
                if (value.getOccured_at() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getOccured_at());
                }
                if (value.getAnalytics_event_id() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAnalytics_event_id());
                }
                if (value.getIssue_id() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getIssue_id());
                }
                if (value.getVertical_id() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getVertical_id());
                }
            }
        };
        // The three delete statements differ only in table and timestamp column, and each is
        // shared by every call to its delete method.
        this.__deletionAdapterOfIssueEvents = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes by exact string equality on occured_at, so every row with that text
                // goes, and a timestamp stored in another format is not matched.
                return "DELETE FROM issue_events WHERE occured_at = ?";
            }
        };
        this.__deletionAdapterOfAppEvents = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Uses occurred_at, the spelling of the app_events column.
                return "DELETE FROM app_events WHERE occurred_at = ?";
            }
        };
        this.__deletionAdapterOfVerticalEvents = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM vertical_events WHERE occured_at = ?";
            }
        };
    }

    @Override
    public Long insertIssueEvent(IssueEvents issueEvents) {
        // setTransactionSuccessful() is reached only if the insert returns normally, and
        // endTransaction() runs on every path, including when the adapter throws.
        __db.beginTransaction();
        try {
            // Because ID is an INTEGER PRIMARY KEY, the row id returned is the row's ID: the new
            // key when ID was 0, or the given ID when a row was replaced.
            Long _result = __insertionAdapterOfIssueEvents.insertAndReturnId(issueEvents);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Long insertAppEvent(AppEvents appEvents) {
        // Same transaction pattern as insertIssueEvent, for app_events.
        __db.beginTransaction();
        try {
            Long _result = __insertionAdapterOfAppEvents.insertAndReturnId(appEvents);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Long insertVerticalEvent(VerticalEvents verticalEvents) {
        // Same transaction pattern as insertIssueEvent, for vertical_events.
        __db.beginTransaction();
        try {
            Long _result = __insertionAdapterOfVerticalEvents.insertAndReturnId(verticalEvents);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteIssueEvents(String occuredAt) {
        // The statement comes from the adapter before beginTransaction() and is handed back with
        // release(_stmt) after endTransaction() in the finally, even if execution throws.
        final SupportSQLiteStatement _stmt = __deletionAdapterOfIssueEvents.acquire();
        __db.beginTransaction();
        try {
            // The DELETE has one placeholder, so the argument always goes to index 1.
            int _argIndex = 1;
            // A null argument binds NULL, and occured_at = NULL is never true in SQL, so a null
            // call deletes nothing and returns 0.
            if (occuredAt == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, occuredAt);
            }
            // Returns the number of rows removed: for example 3 when three rows share the given
            // timestamp, or 0 when none does.
            final int _result = _stmt.executeUpdateDelete();
            // Marked successful only after the DELETE returns, so a failing execution is rolled
            // back when endTransaction() runs.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __deletionAdapterOfIssueEvents.release(_stmt);
        }
    }

    @Override
    public int deleteAppEvents(String occuredAt) {
        // Same order as deleteIssueEvents: take the statement, run it between beginTransaction()
        // and endTransaction(), then hand it back.
        final SupportSQLiteStatement _stmt = __deletionAdapterOfAppEvents.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // As in deleteIssueEvents, null matches no row and the call returns 0.
            if (occuredAt == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, occuredAt);
            }
            // Count of app_events rows whose occurred_at equals the argument.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __deletionAdapterOfAppEvents.release(_stmt);
        }
    }

    @Override
    public int deleteVerticalEvents(String occuredAt) {
        // Same order as deleteIssueEvents: take the statement, run it between beginTransaction()
        // and endTransaction(), then hand it back.
        final SupportSQLiteStatement _stmt = __deletionAdapterOfVerticalEvents.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // As in deleteIssueEvents, null matches no row and the call returns 0.
            if (occuredAt == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, occuredAt);
            }
            // Count of vertical_events rows whose occured_at equals the argument.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __deletionAdapterOfVerticalEvents.release(_stmt);
        }
    }

    @Override
    public Maybe<List<IssueEvents>> getIssueEvents() {
        // The query is prepared when getIssueEvents() is called but runs only when the Maybe is
        // subscribed, on the subscribing thread, and again for each subscription. The Callable
        // never returns null, so an empty table gives a success with an empty list rather than an
        // empty completion.
        final String _sql = "SELECT * FROM issue_events ";
        // 0 is the argument count; SELECT * takes no parameters.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<IssueEvents>>() {
            @Override
            public List<IssueEvents> call() throws Exception {
                // Runs the prepared statement through __db; the cursor holds every column of
                // issue_events.
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are looked up by name, so the order in which SELECT * returns them
                    // does not matter; a missing column throws IllegalArgumentException.
                    final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("ID");
                    final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
                    final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
                    final int _cursorIndexOfOccuredAt = _cursor.getColumnIndexOrThrow("occured_at");
                    final int _cursorIndexOfAnalyticsEventId = _cursor.getColumnIndexOrThrow("analytics_event_id");
                    final int _cursorIndexOfAnalyticsType = _cursor.getColumnIndexOrThrow("analytics_type");
                    final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
                    // Sized to the row count so the list does not grow while rows are added.
                    final List<IssueEvents> _result = new ArrayList<IssueEvents>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final IssueEvents _item;
                        _item = new IssueEvents();
                        final int _tmpID;
                        // getInt reads the key; getString below returns null for a NULL column.
                        _tmpID = _cursor.getInt(_cursorIndexOfID);
                        _item.setID(_tmpID);
                        final String _tmpPrice;
                        _tmpPrice = _cursor.getString(_cursorIndexOfPrice);
                        _item.setPrice(_tmpPrice);
                        final String _tmpCurrency;
                        _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
                        _item.setCurrency(_tmpCurrency);
                        final String _tmpOccured_at;
                        _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
                        _item.setOccured_at(_tmpOccured_at);
                        final String _tmpAnalytics_event_id;
                        _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
                        _item.setAnalytics_event_id(_tmpAnalytics_event_id);
                        final String _tmpAnalytics_type;
                        _tmpAnalytics_type = _cursor.getString(_cursorIndexOfAnalyticsType);
                        _item.setAnalytics_type(_tmpAnalytics_type);
                        final String _tmpProduct_id;
                        _tmpProduct_id = _cursor.getString(_cursorIndexOfProductId);
                        _item.setProduct_id(_tmpProduct_id);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closes the cursor even when reading a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Hands the query back to RoomSQLiteQuery's pool only when this Callable is
                // garbage collected, not after each call(), so every subscription reuses the same
                // query.
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<List<AppEvents>> getAppEvents() {
        // Same deferred read as getIssueEvents(), over the four app_events columns.
        final String _sql = "SELECT * FROM app_events";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<AppEvents>>() {
            @Override
            public List<AppEvents> call() throws Exception {
                // Queries app_events through __db on whatever thread subscribes, unless
                // subscribeOn moves it.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("ID");
                    final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
                    // Read from occurred_at, the spelling used by app_events, into setOccured_at.
                    final int _cursorIndexOfOccurredAt = _cursor.getColumnIndexOrThrow("occurred_at");
                    final int _cursorIndexOfAnalyticsEventId = _cursor.getColumnIndexOrThrow("analytics_event_id");
                    final List<AppEvents> _result = new ArrayList<AppEvents>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final AppEvents _item;
                        _item = new AppEvents();
                        final int _tmpID;
                        _tmpID = _cursor.getInt(_cursorIndexOfID);
                        _item.setID(_tmpID);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        _item.setUrl(_tmpUrl);
                        final String _tmpOccured_at;
                        _tmpOccured_at = _cursor.getString(_cursorIndexOfOccurredAt);
                        _item.setOccured_at(_tmpOccured_at);
                        final String _tmpAnalytics_event_id;
                        _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
                        _item.setAnalytics_event_id(_tmpAnalytics_event_id);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<List<VerticalEvents>> getVerticalEvents() {
        // Same deferred read as getIssueEvents(), over the eight vertical_events columns.
        final String _sql = "SELECT * FROM vertical_events";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<VerticalEvents>>() {
            @Override
            public List<VerticalEvents> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("ID");
                    final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
                    final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
                    final int _cursorIndexOfPercentageRead = _cursor.getColumnIndexOrThrow("percentage_read");
                    final int _cursorIndexOfOccuredAt = _cursor.getColumnIndexOrThrow("occured_at");
                    final int _cursorIndexOfAnalyticsEventId = _cursor.getColumnIndexOrThrow("analytics_event_id");
                    final int _cursorIndexOfIssueId = _cursor.getColumnIndexOrThrow("issue_id");
                    final int _cursorIndexOfVerticalId = _cursor.getColumnIndexOrThrow("vertical_id");
                    // Each row becomes a new VerticalEvents with all eight columns set: ID by
                    // getInt and the rest by getString.
                    final List<VerticalEvents> _result = new ArrayList<VerticalEvents>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final VerticalEvents _item;
                        _item = new VerticalEvents();
                        final int _tmpID;
                        _tmpID = _cursor.getInt(_cursorIndexOfID);
                        _item.setID(_tmpID);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        _item.setUrl(_tmpUrl);
                        final String _tmpDuration;
                        _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
                        _item.setDuration(_tmpDuration);
                        final String _tmpPercentage_read;
                        _tmpPercentage_read = _cursor.getString(_cursorIndexOfPercentageRead);
                        _item.setPercentage_read(_tmpPercentage_read);
                        final String _tmpOccured_at;
                        _tmpOccured_at = _cursor.getString(_cursorIndexOfOccuredAt);
                        _item.setOccured_at(_tmpOccured_at);
                        final String _tmpAnalytics_event_id;
                        _tmpAnalytics_event_id = _cursor.getString(_cursorIndexOfAnalyticsEventId);
                        _item.setAnalytics_event_id(_tmpAnalytics_event_id);
                        final String _tmpIssue_id;
                        _tmpIssue_id = _cursor.getString(_cursorIndexOfIssueId);
                        _item.setIssue_id(_tmpIssue_id);
                        final String _tmpVertical_id;
                        _tmpVertical_id = _cursor.getString(_cursorIndexOfVerticalId);
                        _item.setVertical_id(_tmpVertical_id);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed in finally, so a throw during mapping still releases the cursor.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only at garbage collection, as in getIssueEvents().
                _statement.release();
            }
        });
    }
}
