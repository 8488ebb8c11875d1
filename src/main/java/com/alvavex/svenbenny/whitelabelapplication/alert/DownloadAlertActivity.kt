/*
 * Confirms a download: the product travels under getExtraKey, and the yes button hands it to
 * IssueManager.startDownload; no only closes the dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import com.alvavex.svenbenny.whitelabelapplication.IssueManager

/** Asks before a product is downloaded over a metered network. */
class DownloadAlertActivity : AlertActivity() {

    override fun onPositive() = IssueManager.getInstance()!!.startDownload(product(getExtraKey()))

    companion object {
        @JvmStatic
        fun getExtraKey() = "download_product"
    }
}
