/*
 * Handles a tap on a feed row by starting a view intent for the item's link from the adapter's
 * activity.
 */
package com.alvavex.svenbenny.whitelabelapplication.feed

import android.content.Intent
import android.net.Uri
import android.view.View

/**
 * Opens the item's link in the browser; an item without a link does nothing.
 */
class FeedClickListener(private val adapter: RssFeedAdapter, private val item: RssFeedModel) : View.OnClickListener {

    override fun onClick(v: View) {
        // Null and empty links are skipped, so Uri.parse only ever sees a non-empty link.
        if (!item.link.isNullOrEmpty()) {
            adapter.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link)))
        }
    }
}
