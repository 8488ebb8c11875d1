/*
 * Builds a Screen from an activity's title. On send, it posts an AnalyticsEvent tagged with that
 * title to the default EventBus.
 */
package com.alvavex.svenbenny.applib.tracking

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus

/**
 * Reports the screen an activity shows, its title, to analytics.
 */
class ScreenTracker {

    /**
     * The title is read here, so a title set later does not reach this Screen.
     */
    fun forActivity(activity: AlvaVexActivity) = Screen(activity.title?.toString())

    class Screen(private val name: String?) {
        fun send() {
            // A null or empty title posts nothing, so untitled activities go unreported.
            if (name.isNullOrEmpty()) return
            val event = AnalyticsEvent()
            event.mScreenTag = name
            EventBus.getDefault().post(event)
        }
    }

    companion object {
        @JvmField
        val DEFAULT = ScreenTracker()
    }
}
