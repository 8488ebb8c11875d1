/*
 * SQL names and statements for the favourites table, shared by the service that writes it and the
 * cursor adapter that lists page bookmarks.
 */
package com.alvavex.svenbenny.applib.favorites

/**
 * The favourites table that FavoritesService keeps: an issue favourite has no vertical, a page
 * bookmark (type 2) names its vertical.
 */
object FavoritesQueries {
    const val TABLE = "favorites"
    const val COLUMN_ISSUE_ID = "issue_id"
    const val COLUMN_VERTICAL_ID = "vertical_id"
    const val COLUMN_VERTICAL_NAME = "vertical_name"
    const val COLUMN_VERTICAL_POSITION = "vertical_position"
    const val COLUMN_TYPE = "type"
    const val COLUMN_EVENT_TYPE = "event_type"
    const val ADAPTER_FLAGS = 0

    /**
     * The _id column is the key that cursor adapters require. Only the issue id is mandatory, so
     * an issue favourite leaves the vertical columns null. The by-issue query selects _id for the
     * same reason.
     */
    const val CREATE_TABLE = "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$COLUMN_ISSUE_ID TEXT NOT NULL, $COLUMN_VERTICAL_ID TEXT, $COLUMN_VERTICAL_NAME TEXT, " +
            "$COLUMN_VERTICAL_POSITION INTEGER, $COLUMN_TYPE INTEGER, $COLUMN_EVENT_TYPE TEXT)"

    /** Arguments: the type and the issue id. */
    const val FAVORITES_BY_ISSUE_QUERY = "SELECT _id, $COLUMN_VERTICAL_NAME, $COLUMN_VERTICAL_POSITION FROM $TABLE " +
            "WHERE $COLUMN_TYPE = ? AND $COLUMN_ISSUE_ID = ? ORDER BY $COLUMN_VERTICAL_POSITION"
}
