/*
 * Stand-in for Localytics' install-referrer receiver (com.localytics.android), which no registry
 * serves: it logs the referrer handed to it and sends nothing.
 */
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Localytics", "referrer " + intent.getStringExtra("referrer"));
    }
}
