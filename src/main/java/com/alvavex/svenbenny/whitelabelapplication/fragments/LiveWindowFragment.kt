/*
 * Loads the live URL of one configured live window into a WebView with JavaScript enabled.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alvavex.svenbenny.serviceplus.FulfillmentService

/**
 * A live window section: the page at the live URL of the config's live window at argument
 * "index" (its name, argument "name", is the section's title). Links open in the window.
 */
class LiveWindowFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val web = WebView(activity)
        web.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web.webViewClient = WebViewClient()
        // A missing argument picks the first window. A missing service, config or window, or an
        // index out of range, leaves the WebView blank.
        val index = arguments?.getInt("index") ?: 0
        FulfillmentService.getInstance()?.appConfig?.liveWindowData?.getOrNull(index)?.live_url?.let { web.loadUrl(it) }
        return web
    }
}
