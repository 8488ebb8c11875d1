/*
 * Ends the wakeful path for services started as an IntentService, where onHandleIntent runs on the
 * service's worker thread, one intent at a time.
 */
package com.alvavex.svenbenny.applib.gcm

import android.app.IntentService
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver

/**
 * Handles a push message that [GcmBroadcastReceiver] started it with. Subclasses call this last:
 * it releases the receiver's wake lock.
 */
open class GcmIntentService(name: String) : IntentService(name) {

    override fun onHandleIntent(intent: Intent?) {
        // A null intent carries no lock id, so there is nothing to release.
        if (intent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent)
        }
    }
}
