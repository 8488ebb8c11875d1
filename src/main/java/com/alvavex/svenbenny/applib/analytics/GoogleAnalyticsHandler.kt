/*
 * Sends screen views and events through one tracker made from the app key, setting each parameter
 * on the event's hit.
 */
package com.alvavex.svenbenny.applib.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders

/**
 * Reports to Google Analytics through a tracker for the app key: screens as screen views, events
 * in the category "app" with the event's parameters.
 */
class GoogleAnalyticsHandler(context: Context, key: String) : AnalyticsHandler {

    private val tracker = GoogleAnalytics.getInstance(context.applicationContext).newTracker(key)

    override fun trackScreen(screen: String) {
        // The screen name is set on the tracker first, so the screen view sent next carries it.
        tracker.setScreenName(screen)
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun trackEvent(name: String, parameters: Map<String, String>) {
        val builder = HitBuilders.EventBuilder("app", name)
        // For example, parameters {issue: 12} add a field issue with the value 12 to the event
        // hit.
        parameters.forEach { (key, value) -> builder.set(key, value) }
        tracker.send(builder.build())
    }
}
