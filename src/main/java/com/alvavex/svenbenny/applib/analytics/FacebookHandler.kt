/*
 * Logs screens and events to Facebook app events through one logger bound to the given app id.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.os.Bundle
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

/**
 * Reports to Facebook app events under the app's Facebook id; a screen is logged as an event of its
 * name.
 */
class FacebookHandler(activity: Activity, apiKey: String) : AnalyticsHandler {

    private val logger: AppEventsLogger

    init {
        // The id is set before the SDK is initialised, and both activation and the logger use that
        // same id.
        FacebookSdk.setApplicationId(apiKey)
        FacebookSdk.sdkInitialize(activity.applicationContext)
        AppEventsLogger.activateApp(activity.application, apiKey)
        logger = AppEventsLogger.newLogger(activity.applicationContext, apiKey)
    }

    override fun trackScreen(screen: String) = logger.logEvent(screen)

    override fun trackEvent(name: String, parameters: Map<String, String>) {
        val bundle = Bundle()
        // Each parameter goes into the event's bundle as a string.
        parameters.forEach { (key, value) -> bundle.putString(key, value) }
        logger.logEvent(name, bundle)
    }
}
