/*
 * Starts the push path. The subclass names the service that handles the message, and
 * startWakefulService takes a wake lock and tags the intent with that lock's id. The service later
 * passes the same intent to completeWakefulIntent to release the lock.
 */
package com.alvavex.svenbenny.applib.gcm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver

/**
 * Receives a push message and hands it on to the service [getComponentName] picks, holding a wake
 * lock until that service has handled it. The intent itself carries the component and the wake
 * lock id, so a subclass that also enqueues it elsewhere hands on the same lock.
 */
abstract class GcmBroadcastReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // setComponent changes this intent in place and returns it, so the intent the service
        // receives is the one that carries the lock id.
        startWakefulService(context, intent.setComponent(getComponentName(context)))
    }

    abstract fun getComponentName(context: Context): ComponentName
}
