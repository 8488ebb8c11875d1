/*
 * Writes one int per product to private preferences when a download starts; track and
 * startTracking do exactly the same thing.
 */
package com.alvavex.svenbenny.whitelabelapplication.download

import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * Keeps the state of the issue downloads the app starts, in the preferences [statePrefsName]: the
 * format of each ("<id>" + ProductInfo.formatKey), its content type's index in [formats]. No
 * "<id>" + ProductInfo.downloadIdKey is kept: the download service, not Android's download
 * manager, runs them. The download service makes one and keeps it (MIBDownloadManager.hasTracker).
 */
class DownloadTracker(context: Context) {

    private val prefs = context.getSharedPreferences(statePrefsName, Context.MODE_PRIVATE)

    /** A new download of the product. */
    fun track(product: ProductInfo) = startTracking(product)

    /** A download of the product, new or an update. */
    fun startTracking(product: ProductInfo) {
        // The key is the id followed by formatKey. A null content type counts as "" and stores 0,
        // "pdf" stores 1, and a type not in formats stores -1. apply writes in the background.
        prefs.edit().putInt(product.id.toString() + ProductInfo.formatKey, formats.indexOf(product.contentType ?: "")).apply()
    }

    companion object {
        const val statePrefsName = "DownloadState"
        /** The formats of the content types, a reader issue first. */
        val formats = listOf("", "pdf", "html", "video")
    }
}
