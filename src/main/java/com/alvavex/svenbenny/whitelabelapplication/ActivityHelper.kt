/*
 * A process-wide singleton that checks for a reader session before it hands a product action to
 * ProductActions, whose shared fields carry that action.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.view.View
import com.alvavex.svenbenny.mibkit.utils.ReaderSession

/**
 * Runs a tile's action when the initial page holds the library (InitialPageHelper mode 2): the
 * action needs the reader session the initial page logs, so without one its dialog shows instead.
 */
class ActivityHelper private constructor() {

    fun openAction(activity: Activity, product: ProductInfo, badge: View?, actionType: Int) {
        // A session id that is null or empty counts as no session; the action is dropped, not
        // queued, and the dialog shows instead.
        if (ReaderSession(activity).sessionId.isNullOrEmpty()) {
            // getInstance always returns its single instance, so the !! never throws.
            DialogHolder.getInstance()!!.show(activity)
            return
        }
        // dispatchAction takes no arguments, so the type, product and badge must be stored in
        // ProductActions before it runs.
        ProductActions.actionType = actionType
        ProductActions.selectedProduct = product
        ProductActions.selectedBadge = badge
        ProductActions.dispatchAction()
    }

    companion object {
        private val instance = ActivityHelper()

        @JvmStatic
        fun getInstance(): ActivityHelper = instance
    }
}
