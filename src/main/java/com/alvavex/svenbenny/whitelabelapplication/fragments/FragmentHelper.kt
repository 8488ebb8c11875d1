/*
 * Forces pending fragment transactions to run now rather than on a later main-loop pass; a null
 * manager is ignored.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.support.v4.app.FragmentManager

/** Readies the library's fragments before a tile opens content over them. */
object FragmentHelper {

    /** Runs the manager's pending transactions, so the library's fragments are in place. */
    @JvmStatic
    fun attach(fragmentManager: FragmentManager?) {
        fragmentManager?.executePendingTransactions()
    }
}
