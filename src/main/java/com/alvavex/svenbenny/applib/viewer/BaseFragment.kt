/*
 * Gives screens a base that sets the hosting activity's title from a string resource, plus an
 * overridable hook, empty by default, for dropping cached views.
 */
package com.alvavex.svenbenny.applib.viewer

import android.support.v4.app.Fragment

/**
 * Base of the app's screens: they title the activity, and drop the views they cache when the
 * activity asks (AlvaVexActivity.clearCachedViews).
 */
open class BaseFragment : Fragment() {

    fun setTitle(resId: Int) {
        // Does nothing when the fragment is detached, because activity is then null.
        activity?.setTitle(resId)
    }

    open fun clearViewCache() {}
}
