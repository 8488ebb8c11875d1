/*
 * Decides whether search exists by asking the activity for the search system service; a null
 * service means there is none.
 */
package com.alvavex.svenbenny.applib.utils

import android.app.Activity
import android.content.Context

/** Whether the device offers search (some, such as TVs, have no search service). */
object SearchSupport {

    @JvmStatic
    fun isSearchAvailable(activity: Activity): Boolean = activity.getSystemService(Context.SEARCH_SERVICE) != null
}
