/*
 * Binds the application context to the fulfillment service with BIND_AUTO_CREATE, so the service
 * is created if needed and stays up while bound.
 */
package com.alvavex.svenbenny.whitelabelapplication.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService

/**
 * Keeps the app bound to the fulfillment service while its library is shown, so the service
 * stays up and counts as bound (its folder images depend on that). One binding serves every call.
 */
class FulfillmentConnector(private val context: Context, private val appId: String) {

    fun connect() {
        Logger.debug(TAG, "Connecting $appId to the fulfillment service")
        // Binding through the application context ties the binding to the process rather than to
        // whichever activity made the connector.
        context.applicationContext.bindService(Intent(context, FulfillmentService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    companion object {
        private const val TAG = "FulfillmentConnector"
        /**
         * A single connection object lives in the companion and is shared by every connector. Its
         * callbacks do nothing because only the binding matters, not the binder it delivers.
         */
        private val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {}
            override fun onServiceDisconnected(name: ComponentName) {}
        }
    }
}
