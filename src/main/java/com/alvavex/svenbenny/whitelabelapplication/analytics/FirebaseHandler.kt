/*
 * Forwards analytics calls to Firebase, with screens attributed to the activity the handler was
 * made with.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.os.Bundle
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Reports to Firebase Analytics: a screen as the activity's current screen, an event under its name
 * made a valid Firebase event name (letters, digits and underscores, at most 40 characters).
 */
class FirebaseHandler(private val activity: Activity) : AnalyticsHandler {

    private val analytics = FirebaseAnalytics.getInstance(activity)

    override fun trackScreen(screen: String) = analytics.setCurrentScreen(activity, screen, null)

    override fun trackEvent(name: String, parameters: Map<String, String>) {
        val bundle = Bundle()
        // Every parameter goes into the event bundle as a string.
        parameters.forEach { (key, value) -> bundle.putString(key, value) }
        // Each non-word character becomes an underscore before truncation, so "Open issue #2" is
        // logged as "Open_issue__2".
        analytics.logEvent(name.replace(Regex("\\W"), "_").take(40), bundle)
    }
}
