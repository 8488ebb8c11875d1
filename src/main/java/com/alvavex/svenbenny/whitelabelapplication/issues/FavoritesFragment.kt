/*
 * Collection grid whose filter value is read from CollectionAdapter.getFavoriteItems() each time
 * the filter runs, on resume and after product changes.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues

import android.annotation.SuppressLint
import com.alvavex.svenbenny.whitelabelapplication.adapters.CollectionAdapter

@SuppressLint("ValidFragment")
class FavoritesFragment() : CollectionFragment() {

    private var viewCache: HashMap<*, *>? = null

    override val filterValue: Int?
        get() = CollectionAdapter.getFavoriteItems()

    constructor(title: String) : this() {
        this.title = title
    }

    override fun onDestroyView() {
        // Detaches the adapter from the RecyclerView before the base teardown, so the view no
        // longer refers to it.
        mIssueGridView.adapter = null
        super.onDestroyView()
        clearCache()
    }

    override fun clearCache() {
        viewCache?.let {
            it.clear()
        }
    }
}
