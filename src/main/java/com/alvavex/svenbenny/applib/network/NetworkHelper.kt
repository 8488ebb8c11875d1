/*
 * Answers two questions about the current connection by asking ConnectivityManager on every call,
 * so nothing is cached between calls.
 */
package com.alvavex.svenbenny.applib.network

import android.content.Context
import android.net.ConnectivityManager

/**
 * The state of the active network.
 */
object NetworkHelper {

    /**
     * The cast assumes the connectivity service exists. With no active network, isOnline reads a
     * null NetworkInfo and reports false.
     */
    private fun connectivity(context: Context) =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** True when a network is active and connected. */
    @JvmStatic
    fun isOnline(context: Context): Boolean = connectivity(context).activeNetworkInfo?.isConnected == true

    /** True when the active network is metered, so downloads ask first. */
    @JvmStatic
    fun isMetered(context: Context): Boolean = connectivity(context).isActiveNetworkMetered
}
