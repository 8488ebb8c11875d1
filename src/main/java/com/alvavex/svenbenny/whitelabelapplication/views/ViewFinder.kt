/*
 * Wraps View.findViewById in a call that Java reaches statically as ViewFinder.find; it returns
 * null when no such view exists.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.view.View

/** Finds a view of a tile by its id. */
object ViewFinder {

    @JvmStatic
    fun <T : View> find(view: View, id: Int): T? = view.findViewById(id)
}
