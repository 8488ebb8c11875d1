/*
 * Bridges Firebase messages into the older GCM handling path by rebuilding the kind of intent that
 * path receives.
 */
package com.alvavex.svenbenny.whitelabelapplication.firebase

import android.content.Intent
import android.support.v4.app.JobIntentService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelJobIntentService

/**
 * Takes the push messages WhiteLabelBroadcastReceiver routes to Firebase messaging when
 * brand_firebase_push_enabled is on, and hands each on as a GCM message to
 * WhiteLabelJobIntentService, which posts its notification.
 */
class FirebasePushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // The intent is rebuilt with the GCM receive action, and every data pair is copied as a
        // string extra. The message's notification payload is not copied.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        message.data.forEach { (key, value) -> intent.putExtra(key, value) }
        // Every message is enqueued under the same job id.
        JobIntentService.enqueueWork(this, WhiteLabelJobIntentService::class.java, 1, intent)
    }
}
