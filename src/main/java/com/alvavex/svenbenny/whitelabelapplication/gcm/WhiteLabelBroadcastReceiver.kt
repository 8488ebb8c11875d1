/*
 * Receives push broadcasts and decides which service handles them. onReceive lets the base
 * receiver run first. For the GCM RECEIVE action on Android O and later, it also queues the same
 * intent to WhiteLabelJobIntentService, and it reports OK or CANCELED depending on the action.
 * getComponentName picks the Firebase service when the brand flag enables it, otherwise the job
 * service on O and later or the plain intent service below O.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.JobIntentService
import com.amilink.starter2016.R
import com.alvavex.svenbenny.applib.gcm.GcmBroadcastReceiver
import com.alvavex.svenbenny.whitelabelapplication.firebase.FirebasePushService

/**
 * Handle the intent from Google Cloud Messaging.
 */

class WhiteLabelBroadcastReceiver : GcmBroadcastReceiver() {

    /**
     * Handle the received intent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action == "com.google.android.c2dm.intent.RECEIVE") {
            // Job ID 1 is fixed because JobIntentService expects every enqueue for one service
            // class to use the same ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Enqueue the work for the JobIntentService.
                JobIntentService.enqueueWork(context, WhiteLabelJobIntentService::class.java, 1, intent)
            }

            resultCode = Activity.RESULT_OK
        }else {
            resultCode = Activity.RESULT_CANCELED
        }
    }

    override fun getComponentName(context: Context): ComponentName {
        //Firebase Push Service
        if (context.resources.getBoolean(R.bool.brand_firebase_push_enabled)){
            return ComponentName(context.packageName, FirebasePushService::class.java.name)
        }

        //SDK Bigger Oreo, use WhiteLabelJobIntentService, not older, use WhiteLabelIntentService
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName(context.packageName, WhiteLabelJobIntentService::class.java.name)
        }else {
            ComponentName(context.packageName, WhiteLabelIntentService::class.java.name)
        }
    }
}
