/*
 * Collection grid whose filter value comes from CollectionAdapter.getSearchResults(), read anew on
 * each resume and product change, so the grid follows the latest search.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues

import android.annotation.SuppressLint
import com.alvavex.svenbenny.whitelabelapplication.adapters.CollectionAdapter

@SuppressLint("ValidFragment")
class SearchResultsFragment() : CollectionFragment() {

    private var viewCache: HashMap<*, *>? = null

    override val filterValue: Int?
        get() = CollectionAdapter.getSearchResults()

    /**
     * Sets only the title; the no-argument constructor leaves it null.
     */
    constructor(title: String) : this() {
        this.title = title
    }

    override fun clearCache() {
        viewCache?.let {
            it.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
