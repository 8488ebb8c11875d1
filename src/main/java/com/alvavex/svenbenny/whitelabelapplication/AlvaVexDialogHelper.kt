/*
 * A process-wide holder for one dialog: callers store the dialog in dialog and later close it with
 * dismiss.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog

/**
 * Keeps the dialog the app shows last, so the activity can dismiss it when it pauses or goes away.
 */
class AlvaVexDialogHelper private constructor() {

    /**
     * Assigning a new dialog replaces the reference without dismissing the old one.
     */
    var dialog: Dialog? = null

    fun dismiss() {
        dialog?.dismiss()
        // Clearing the reference releases the dialog, and a second dismiss then does nothing.
        dialog = null
    }

    companion object {
        private val instance = AlvaVexDialogHelper()

        @JvmStatic
        fun getInstance(): AlvaVexDialogHelper? = instance
    }
}
