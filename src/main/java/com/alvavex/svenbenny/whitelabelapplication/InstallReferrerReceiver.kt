/*
 * Handles the Play install-referrer broadcast. It stores the referrer string only when that string
 * contains utm_source. It then forwards the broadcast to Localytics.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.localytics.android.ReferralReceiver

class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.android.vending.INSTALL_REFERRER") {
            if (intent.hasExtra("referrer") && intent.getStringExtra("referrer").contains("utm_source")) {
                val referrer = intent.getStringExtra("referrer")

                if (referrer != null) {
                    // init must run before saveReferrer, because saveReferrer dereferences the
                    // editor with !!.
                    ReferrerStore.init(context)
                    ReferrerStore.saveReferrer(referrer)
                }
            }
            // This runs for every referrer broadcast, including ones without a utm_source
            // referrer.
            val receiver = ReferralReceiver()
            receiver.onReceive(context, intent)
        }
    }
}
