/*
 * Forwards the app's analytics calls to the Adobe Mobile SDK: screens become tracked states and
 * events become actions.
 */
package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.content.Context
import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import java.util.HashMap

/**
 * Reports to Adobe Mobile services, configured by the app's ADBMobileConfig.json asset.
 */
class AdobeMobileHandler(context: Context) : AnalyticsHandler {

    init {
        // Passing the application context keeps the given context, possibly an activity, from
        // being held by the SDK.
        Config.setContext(context.applicationContext)
    }

    override fun trackScreen(screen: String) = Analytics.trackState(screen, null)

    /**
     * The parameters are copied into a HashMap<String, Any>, the type trackAction takes.
     */
    override fun trackEvent(name: String, parameters: Map<String, String>) = Analytics.trackAction(name, HashMap<String, Any>(parameters))
}
