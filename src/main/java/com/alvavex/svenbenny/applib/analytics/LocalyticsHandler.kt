/*
 * Integrates Localytics with the app key when constructed and forwards screens and events to its
 * static API.
 */
package com.alvavex.svenbenny.applib.analytics

import android.content.Context
import com.localytics.android.Localytics

/**
 * Reports to Localytics under the app key; with push enabled it registers for push with the sender id.
 */
class LocalyticsHandler(context: Context, key: String, senderId: String?, pushEnabled: Boolean) : AnalyticsHandler {

    init {
        Localytics.integrate(context.applicationContext, key)
        // Push registration needs both the flag and a sender id; a null id skips it even when push
        // is on.
        if (pushEnabled && senderId != null) {
            Localytics.registerPush(senderId)
        }
    }

    override fun trackScreen(screen: String) = Localytics.tagScreen(screen)

    override fun trackEvent(name: String, parameters: Map<String, String>) = Localytics.tagEvent(name, parameters)
}
