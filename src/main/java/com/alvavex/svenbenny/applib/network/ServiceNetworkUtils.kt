/*
 * Gives the backend-reachability check its own entry point; it only delegates to NetworkHelper.
 */
package com.alvavex.svenbenny.applib.network

import android.content.Context

object ServiceNetworkUtils {

    /** Whether the backend can be reached: the same test as [NetworkHelper.isOnline]. */
    @JvmStatic
    fun isConnected(context: Context): Boolean = NetworkHelper.isOnline(context)
}
