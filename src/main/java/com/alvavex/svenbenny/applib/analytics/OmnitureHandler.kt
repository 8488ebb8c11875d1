/*
 * Configures the Adobe Mobile library from a JSON document built in memory, then forwards screens
 * as states and events as actions.
 */
package com.alvavex.svenbenny.applib.analytics

import android.content.Context
import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.util.HashMap

/**
 * Reports to Omniture (Adobe Analytics) through the Adobe Mobile library, configured from the app
 * config: the report suite key, the tracking server and whether hits are kept while offline.
 */
class OmnitureHandler(context: Context, key: String, trackingServer: String, offlineReporting: Boolean) : AnalyticsHandler {

    init {
        // The document is {"analytics": {...}} with the suite ids, the server, the offline flag,
        // opted-in privacy and an empty list of points of interest.
        val analytics = JSONObject().put("rsids", key).put("server", trackingServer)
                .put("offlineEnabled", offlineReporting).put("privacyDefault", "optedin").put("poi", JSONArray())
        // The configuration stream is supplied before the context is set.
        Config.overrideConfigStream(ByteArrayInputStream(JSONObject().put("analytics", analytics).toString().toByteArray()))
        Config.setContext(context.applicationContext)
    }

    override fun trackScreen(screen: String) = Analytics.trackState(screen, null)

    /**
     * The parameters are copied into the HashMap of Any values that trackAction takes.
     */
    override fun trackEvent(name: String, parameters: Map<String, String>) = Analytics.trackAction(name, HashMap<String, Any>(parameters))
}
