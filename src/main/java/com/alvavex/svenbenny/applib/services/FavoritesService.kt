/*
 * Stores issue favourites and page bookmarks in one SQLite table and serves them to bound clients
 * over a Messenger. Every request arrives in handle, which runs one message at a time on the main
 * thread; it writes the table and then sends notifications to the registered reply Messengers.
 * In-process callers can reach the running service through instance and query it with isFav or
 * isFavorite. Those reads go straight to the database on the caller's thread and need onCreate to
 * have run first. A row with a null vertical id is an issue favourite, and a row with a vertical
 * id is a page bookmark.
 */
package com.alvavex.svenbenny.applib.services

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.COLUMN_EVENT_TYPE
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.COLUMN_ISSUE_ID
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.COLUMN_TYPE
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.COLUMN_VERTICAL_ID
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.COLUMN_VERTICAL_NAME
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.COLUMN_VERTICAL_POSITION
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.CREATE_TABLE
import com.alvavex.svenbenny.applib.favorites.FavoritesQueries.TABLE
import rx.Observable

/**
 * Keeps issue favourites and page bookmarks in SQLite. Clients bind it and talk through a
 * Messenger: they register a reply Messenger, ask for favourites to be added or removed, and hear
 * of every change as MSG_FAVORITE_ADDED / MSG_FAVORITE_REMOVED with the issue in KEY_FAVORITE_ID
 * and, for a page, KEY_PAGE_ID.
 */
class FavoritesService : Service() {

    /**
     * Set in onCreate. Reading it earlier, for example through isFavorite, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dbHelper: SQLiteOpenHelper
        private set
    /**
     * Touched only from handle and send on the main looper. The same Messenger registered twice is
     * listed twice and hears each change twice; each unregister removes one entry.
     */
    private val clients = ArrayList<Messenger>()
    /**
     * Returning true from the callback marks each message as handled.
     */
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { handle(it); true })

    override fun onCreate() {
        super.onCreate()
        dbHelper = DbHelper(this)
        // Published only after dbHelper is set, so a caller that finds instance also finds a ready
        // helper.
        instance = this
    }

    override fun onDestroy() {
        // Cleared before the database closes, so new callers stop finding a service whose helper
        // is shutting down.
        instance = null
        dbHelper.close()
        super.onDestroy()
    }

    /**
     * Every bind returns the same binder, so all clients share one handler and one client list.
     */
    override fun onBind(intent: Intent): IBinder = messenger.binder

    /** Whether an issue is a favourite; the id may be the issue path or its last segment. */
    fun isFav(favoriteId: String): Observable<Boolean> = Observable.fromCallable {
        // Runs when the Observable is subscribed, on the subscribing thread. For example, "1234"
        // matches a stored "1234" or "/data/issues/1234", but only an issue favourite, never a
        // page bookmark.
        count("($COLUMN_ISSUE_ID = ? OR $COLUMN_ISSUE_ID LIKE ?) AND $COLUMN_VERTICAL_ID IS NULL",
                favoriteId, "%/$favoriteId") > 0
    }

    /** Whether the page of an issue is bookmarked, or with no page, the issue is a favourite. */
    fun isFavorite(issueId: String?, verticalId: String?): Boolean = issueId != null &&
            if (verticalId == null) count("$COLUMN_ISSUE_ID = ? AND $COLUMN_VERTICAL_ID IS NULL", issueId) > 0
            else count("$COLUMN_ISSUE_ID = ? AND $COLUMN_VERTICAL_ID = ?", issueId, verticalId) > 0

    /**
     * Counts the matching rows with the where-clause arguments bound, which gives a Long.
     */
    private fun count(where: String, vararg args: String) =
            DatabaseUtils.queryNumEntries(dbHelper.readableDatabase, TABLE, where, args)

    private fun handle(msg: Message) {
        val data = msg.data
        // When both keys are present, the issue path wins over the favourite id.
        val issueId = data.getString(KEY_ISSUE_PATH) ?: data.getString(KEY_FAVORITE_ID)
        val pageId = data.getString(KEY_PAGE_ID)
        // Missing notify means true; pass false to change the table without telling clients.
        val notify = data.getBoolean(KEY_NOTIFY, true)
        // Opened for every message, including register and unregister.
        val db = dbHelper.writableDatabase
        when (msg.what) {
            // A register message without replyTo is ignored.
            MSG_REGISTER_CLIENT -> msg.replyTo?.let { clients.add(it) }
            MSG_UNREGISTER_CLIENT -> clients.remove(msg.replyTo)
            // Adding something already stored does nothing: no second row and no notification. A
            // missing page position is stored as 0.
            MSG_FAVORITE_ADDED -> if (issueId != null && !isFavorite(issueId, pageId)) {
                val values = ContentValues()
                values.put(COLUMN_ISSUE_ID, issueId)
                values.put(COLUMN_VERTICAL_ID, pageId)
                values.put(COLUMN_VERTICAL_NAME, data.getString(KEY_PAGE_TITLE))
                values.put(COLUMN_VERTICAL_POSITION, data.getInt(KEY_PAGE_POSITION))
                // A missing type is stored as 2.
                values.put(COLUMN_TYPE, data.getInt(KEY_TYPE, 2))
                values.put(COLUMN_EVENT_TYPE, data.getString(KEY_EVENT_TYPE))
                db.insert(TABLE, null, values)
                if (notify) send(MSG_FAVORITE_ADDED, issueId, pageId)
            }
            // Removes only the row at the level asked for. With no page id, the issue favourite
            // goes and its page bookmarks stay. Clients are told even when no row matched.
            MSG_FAVORITE_REMOVED -> if (issueId != null) {
                if (pageId == null) db.delete(TABLE, "$COLUMN_ISSUE_ID = ? AND $COLUMN_VERTICAL_ID IS NULL", arrayOf(issueId))
                else db.delete(TABLE, "$COLUMN_ISSUE_ID = ? AND $COLUMN_VERTICAL_ID = ?", arrayOf(issueId, pageId))
                if (notify) send(MSG_FAVORITE_REMOVED, issueId, pageId)
            }
            // Deletes every row of the issue, both the favourite and all its page bookmarks.
            // Clients then get one MSG_FAVORITE_REMOVED with no page id.
            MSG_REMOVE_ISSUE_FAVORITES -> if (issueId != null) {
                db.delete(TABLE, "$COLUMN_ISSUE_ID = ?", arrayOf(issueId))
                if (notify) send(MSG_FAVORITE_REMOVED, issueId, null)
            }
        }
    }

    private fun send(what: Int, issueId: String, pageId: String?) {
        // Iterates over a copy because a failed send removes that client from clients, and
        // removing from the list being iterated would throw ConcurrentModificationException.
        for (client in ArrayList(clients)) {
            // Each client gets its own Message, because one Message can be queued only once.
            val msg = Message.obtain(null, what)
            msg.data = Bundle().apply {
                putString(KEY_FAVORITE_ID, issueId)
                putString(KEY_PAGE_ID, pageId)
            }
            try {
                client.send(msg)
            } catch (e: RemoteException) {
                // A client whose process has gone is dropped, so later changes skip it.
                clients.remove(client)
            }
        }
    }

    /**
     * CREATE_TABLE runs once, when favorites.db does not exist yet.
     */
    private class DbHelper(context: Context) : SQLiteOpenHelper(context, "favorites.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(CREATE_TABLE)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        /**
         * Volatile so that threads other than the main thread see the instance set in onCreate and
         * cleared in onDestroy; it is null whenever the service is not running.
         */
        @Volatile
        var instance: FavoritesService? = null
            private set

        /**
         * Values of msg.what. Codes 3 and 4 serve both as requests from clients and as the
         * notifications sent back.
         */
        const val MSG_REGISTER_CLIENT = 1
        const val MSG_UNREGISTER_CLIENT = 2
        const val MSG_FAVORITE_ADDED = 3
        const val MSG_FAVORITE_REMOVED = 4
        const val MSG_REMOVE_ISSUE_FAVORITES = 5

        /**
         * Bundle keys. KEY_FAVORITE_ID is the request fallback when no issue path is given, and
         * the key notifications always use.
         */
        const val KEY_FAVORITE_ID = "favorite_id"
        const val KEY_ISSUE_PATH = "issue_path"
        const val KEY_PAGE_ID = "page_id"
        const val KEY_PAGE_TITLE = "page_title"
        const val KEY_PAGE_POSITION = "page_position"
        const val KEY_TYPE = "type"
        const val KEY_EVENT_TYPE = "event_type"
        const val KEY_NOTIFY = "notify"
    }
}
