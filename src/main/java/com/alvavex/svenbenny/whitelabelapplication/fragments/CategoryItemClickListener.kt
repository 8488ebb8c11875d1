/*
 * Handles a tap in the category dialog: jumps the fragment's pager to the tapped row's index
 * without animation, shows that page's title as the category text, then closes the dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView

internal class CategoryItemClickListener(private val issuesFragment: IssuesFragment, private val dialog: AlertDialog) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        issuesFragment.viewPager!!.setCurrentItem(position, false)
        issuesFragment.setCategoryText(IssuesFragment.getAdapter(issuesFragment)!!.getPageTitle(position))
        dialog.dismiss()
    }
}
