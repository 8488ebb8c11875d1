/*
 * Stand-in for Firebase messaging's service base (com.google.firebase.messaging), which no registry
 * serves for the support library: started with a push message (as GCM delivers it, its type in the
 * "message_type" extra, a plain message when absent), it hands a plain message's data to
 * onMessageReceived on its worker thread, then releases the wake lock the starting receiver held.
 */
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String type = intent.getStringExtra("message_type");
        // Deleted and send-error messages are dropped here; the library hands them to
        // onDeletedMessages and onSendError.
        if ((type == null || "gcm".equals(type)) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
