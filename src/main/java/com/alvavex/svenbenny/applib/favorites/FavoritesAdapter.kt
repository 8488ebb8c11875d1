package com.alvavex.svenbenny.applib.favorites

import android.content.Context
import android.database.Cursor
import android.widget.SimpleCursorAdapter

/** The bookmarks of an issue (FavoritesQueries.FAVORITES_BY_ISSUE_QUERY), a row each. */
class FavoritesAdapter(context: Context, layout: Int, cursor: Cursor?, from: Array<String>, to: IntArray, flags: Int) :
        SimpleCursorAdapter(context, layout, cursor, from, to, flags)
