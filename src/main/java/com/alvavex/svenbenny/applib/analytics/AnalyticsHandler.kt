package com.alvavex.svenbenny.applib.analytics

/**
 * Hands the app's analytics to one analytics service.
 */
interface AnalyticsHandler {

    /** A screen was shown. */
    fun trackScreen(screen: String)

    /** An event happened, with its parameters. */
    fun trackEvent(name: String, parameters: Map<String, String>)
}
