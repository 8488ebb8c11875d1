/*
 * Posts a SearchEvent carrying true when the search view expands and false when it collapses.
 * Collapsing also clears the product filter and the stored query. Both handlers return true,
 * letting the item expand and collapse.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.view.MenuItem
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import de.greenrobot.event.EventBus

class SearchExpandListener : MenuItem.OnActionExpandListener {
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        EventBus.getDefault().post(SearchEvent(true))
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        EventBus.getDefault().post(SearchEvent(false))
        IssueManager.getInstance()!!.filterProducts(null)
        IssuesFragment.clearSearchQuery(null)
        return true
    }
}
