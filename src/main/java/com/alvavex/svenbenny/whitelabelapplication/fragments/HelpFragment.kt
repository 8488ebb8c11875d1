/*
 * Shows help in a WebView whose URL comes from the hosting activity.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * The Help section: the help content the app ships (AlvaVexActivity.hasAdbConfig).
 */
class HelpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val web = WebView(activity)
        // The cast means this fragment only works inside an AlvaVexActivity; any other host throws
        // ClassCastException.
        web.loadUrl((activity as AlvaVexActivity).hasAdbConfig())
        return web
    }
}
