/*
 * Keeps one context for the whole process; it stays null until init runs.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

/**
 * The store of the app's items, kept with the application context it is initialised with.
 */
object ItemStore {
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        // Storing the application context, not the caller's, keeps an activity from being held by
        // this object.
        this.context = context.applicationContext
    }
}
