/*
 * Fans each AnalyticsEvent out to every handler added, as a screen, an event or both. The single
 * instance registers on the EventBus when it is first requested, so nothing is forwarded until
 * getInstance has run.
 */
package com.alvavex.svenbenny.applib.analytics

import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus
import java.util.ArrayList

/**
 * Hands every [AnalyticsEvent] posted on the EventBus to the analytics handlers: its screen tag as
 * a screen, its description as an event with its parameters.
 */
class AnalyticsManager private constructor() {

    private val handlers = ArrayList<AnalyticsHandler>()

    /**
     * Adds the handlers. One service has one handler: a handler of the same class added before is
     * replaced, so a reloaded config does not report events twice.
     */
    @Synchronized
    fun addHandlers(list: List<AnalyticsHandler>) {
        for (handler in list) {
            // For example, adding a FlurryHandler while one is already held drops the old one
            // first, keeping one handler per class; the new one goes to the end.
            handlers.removeAll { it.javaClass == handler.javaClass }
            handlers.add(handler)
        }
    }

    fun onEvent(event: AnalyticsEvent) {
        // Dispatch works on a copy, so addHandlers can run at the same time without the list
        // changing under the loop.
        val current = synchronized(this) { ArrayList(handlers) }
        for (handler in current) {
            event.mScreenTag?.let { handler.trackScreen(it) }
            // An event without parameters is sent with an empty map.
            event.mEventDescription?.let { handler.trackEvent(it, event.mParameters ?: emptyMap<String, String>()) }
        }
    }

    companion object {
        private var instance: AnalyticsManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AnalyticsManager? {
            if (instance == null) {
                instance = AnalyticsManager()
                EventBus.getDefault().register(instance)
            }
            return instance
        }
    }
}
