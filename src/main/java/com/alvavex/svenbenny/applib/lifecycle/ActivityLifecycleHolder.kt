/*
 * Provides one shared ActivityLifecycleCallbacks instance for the application to register. Every
 * callback in it is empty, so registering it changes no behaviour.
 */
package com.alvavex.svenbenny.applib.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The activity-lifecycle callbacks the application registers.
 */
object ActivityLifecycleHolder {

    /**
     * Created once with the object, so every caller gets the same instance and an unregister
     * refers to the callbacks that were registered.
     */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * JvmStatic lets Java code call this as a static method instead of going through INSTANCE.
     */
    @JvmStatic
    fun getActivityCallbacks(): Application.ActivityLifecycleCallbacks {
        return activityCallbacks
    }
}
