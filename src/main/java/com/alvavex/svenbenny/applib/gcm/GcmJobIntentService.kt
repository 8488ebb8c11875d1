/*
 * Ends the wakeful path for messages handed to a JobIntentService, whose onHandleWork runs on a
 * background thread with a non-null intent.
 */
package com.alvavex.svenbenny.applib.gcm

import android.content.Intent
import android.support.v4.app.JobIntentService
import android.support.v4.content.WakefulBroadcastReceiver

/**
 * Handles a push message enqueued as work (Android O and later). Subclasses call this last: it
 * releases the wake lock [GcmBroadcastReceiver] took for the message.
 */
open class GcmJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // A lock is released only when the intent carries the id that startWakefulService added;
        // otherwise the call releases nothing.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
