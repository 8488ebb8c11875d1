package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.amilink.starter2016.R

/**
 * The Help section: the help content the app ships (AlvaVexActivity.hasAdbConfig), or else the
 * short help text.
 */
class HelpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val web = WebView(activity)
        val url = (activity as AlvaVexActivity).hasAdbConfig()
        if (url != null) web.loadUrl(url) else web.loadData(getString(R.string.help_text), "text/html", "utf-8")
        return web
    }
}
