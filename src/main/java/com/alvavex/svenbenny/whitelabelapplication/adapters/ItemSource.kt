/*
 * Feeds a ViewPager with the library's pages: three fixed pages titled from string resources, then
 * one page per category once setCategories has run. The pages list alone drives the page count and
 * the tab titles, so it is rebuilt together with categories before notifyDataSetChanged. getItem
 * maps a position to a new fragment and, if that fragment is an ItemSourceListener, sets its title
 * from pages.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.CategoryFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.FavoritesFragment
import com.amilink.starter2016.R

/**
 * The library's pages: all issues, my issues (the favourites), the downloaded issues, then one
 * page per category, in the order of the category dialog's names.
 */
class ItemSource(activity: FragmentActivity, fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    /** A page that is told its title. */
    interface ItemSourceListener {
        var title: String?
    }

    private val fixed = listOf(activity.getString(R.string.all_issues_title), activity.getString(R.string.my_issues_title),
            activity.getString(R.string.downloaded_issues_title))
    private var categories: List<Category> = emptyList()
    /** The page titles. */
    var pages: List<String> = fixed
        private set

    fun setCategories(categories: Categories) {
        // A null category list counts as none, which leaves only the three fixed pages.
        this.categories = categories.categories ?: emptyList()
        pages = fixed + this.categories.map { it.name.toString() }
        notifyDataSetChanged()
    }

    override fun getCount() = pages.size

    override fun getPageTitle(position: Int): CharSequence? = pages.getOrNull(position)

    override fun getItem(position: Int): Fragment {
        // Positions past the fixed three index categories from zero, so position 4 shows
        // categories[1]. A page that implements ItemSourceListener gets its title right after it
        // is created.
        val page = when (position) {
            0 -> IssuesFragment()
            1 -> FavoritesFragment()
            2 -> ArchiveFragment()
            else -> CategoryFragment(categories[position - fixed.size])
        }
        (page as? ItemSourceListener)?.title = pages[position]
        return page
    }
}
