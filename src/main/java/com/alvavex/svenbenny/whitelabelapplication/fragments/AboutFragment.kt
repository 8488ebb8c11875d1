/*
 * Builds the About screen in code as one padded TextView, filling the about_text resource with the
 * app name and the installed version name.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amilink.starter2016.R

/**
 * The About section: the app's name, its version and what it is.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = activity!!
        // versionName is read from this package's own info, so it matches the installed build.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val text = TextView(context)
        text.setPadding(48, 48, 48, 48)
        text.text = getString(R.string.about_text, getString(R.string.app_name), version)
        return text
    }
}
