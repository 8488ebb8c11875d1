/*
 * A process-wide list of live activities, which the app's activities keep up to date themselves;
 * isEmpty tells whether any activity is still alive.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import java.util.ArrayList

/**
 * The app's activities, in the order they were created: each adds itself when created and removes
 * itself when destroyed.
 */
class ActivityStack private constructor() {

    /**
     * Holds strong references, so an activity that is never removed stays in memory.
     */
    private val activities = ArrayList<Activity>()

    fun add(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        // List.remove drops only the first occurrence, so an activity added twice needs two
        // removals.
        activities.remove(activity)
    }

    fun isEmpty() = activities.isEmpty()

    companion object {
        private val instance = ActivityStack()

        // Declared nullable, but it always returns the single instance.
        @JvmStatic
        fun getInstance(): ActivityStack? = instance
    }
}
