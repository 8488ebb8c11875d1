/*
 * A stateless helper that returns the application context of any context and keeps nothing.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

object AppContextProvider {

    /** The application context of the given context. */
    @JvmStatic
    fun getAppContext(context: Context): Context? = context.applicationContext
}
