/*
 * A process-wide singleton whose show puts up a session-required alert, at most one at a time, and
 * stores it in dialog so others can dismiss it.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.amilink.starter2016.R

/**
 * Holds the app's blocking dialogs, so an activity that goes away can dismiss them. show puts up the
 * dialog that blocks the app while no reader session is logged.
 */
class DialogHolder private constructor() {

    var dialog: Dialog? = null
    var alertDialog: AlertDialog? = null

    fun show(activity: Activity) {
        // Repeated calls, such as several taps on a tile, leave the one showing dialog in place
        // instead of stacking another.
        if (dialog?.isShowing == true) {
            return
        }
        // The alert is not cancelable and has no buttons, so back presses and outside taps leave
        // it up until code dismisses it; it belongs to the activity passed in.
        dialog = AlertDialog.Builder(activity)
                .setMessage(R.string.session_required)
                .setCancelable(false)
                .show()
    }

    companion object {
        private val instance = DialogHolder()

        @JvmStatic
        fun getInstance(): DialogHolder? = instance
    }
}
