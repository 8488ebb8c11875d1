/*
 * Confirms cancelling a download: the product travels under getExtraKey, and the yes button asks
 * IssueManager to cancel that product's download.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import com.alvavex.svenbenny.whitelabelapplication.IssueManager

/** Asks before a product's download is cancelled. */
class CancelAlertActivity : AlertActivity() {

    override fun onPositive() = IssueManager.getInstance()!!.cancelDownload(product(getExtraKey()))

    companion object {
        @JvmStatic
        fun getExtraKey() = "cancel_product"
    }
}
