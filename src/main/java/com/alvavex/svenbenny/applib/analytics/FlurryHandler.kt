/*
 * Starts Flurry with the app key when constructed, then logs screens and events through its static
 * agent.
 */
package com.alvavex.svenbenny.applib.analytics

import android.content.Context
import com.flurry.android.FlurryAgent

/**
 * Reports to Flurry under the app key; a screen is logged as an event of its name.
 */
class FlurryHandler(context: Context, key: String) : AnalyticsHandler {

    init {
        FlurryAgent.Builder().build(context.applicationContext, key)
    }

    override fun trackScreen(screen: String) {
        FlurryAgent.logEvent(screen)
    }

    override fun trackEvent(name: String, parameters: Map<String, String>) {
        // Parameters are passed through unchanged.
        FlurryAgent.logEvent(name, parameters)
    }
}
