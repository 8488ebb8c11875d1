/*
 * A singleton whose logout clears the session state and then relaunches the current activity's
 * class as a fresh instance.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Intent
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.session.UserSession
import com.alvavex.svenbenny.serviceplus.FulfillmentService

/**
 * Signs the reader out: the session and its token go, and the app starts its screen anew, which
 * then resets the library (AlvaVexActivity.hasLoggedOut).
 */
class LogoutManager private constructor() {

    fun logout(activity: Activity) {
        UserSession.current = null
        // Skipped when FulfillmentService has no instance.
        FulfillmentService.getInstance()?.sessionToken = null
        // Set before the new activity starts, so the fresh instance sees it.
        AlvaVexActivity.hasLoggedOut = true
        // CLEAR_TOP drops any activities above this class in the task, and finish below closes the
        // calling instance, so only the relaunched one remains.
        activity.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        activity.finish()
    }

    companion object {
        private val instance = LogoutManager()

        fun getInstance(): LogoutManager? = instance
    }
}
