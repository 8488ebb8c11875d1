/*
 * A list adapter whose filter chooses what a page shows from its items by an Int mode, ALL,
 * FAVORITES or SEARCH_RESULTS, which callers get through the companion getters.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.widget.Filter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import filtering.core.base.TypedFilter
import java.util.TreeSet

/**
 * A page of the library's products: all of them, or the favourites. The catalogue already holds
 * only what a search matches, so search results are all it holds.
 */
class CollectionAdapter(context: Context, data: Set<ProductInfo>) : ProductListAdapter<Int>(context, data) {

    init {
        setBackingFilter(object : TypedFilter<Int>() {
            override fun performTypedFiltering(constraint: Int?): Filter.FilterResults {
                // Copies the items under dataLock into a set sorted by createComparator. FAVORITES
                // keeps only favourites, while any other mode, null included, keeps every item.
                // Example: five items, two of them favourites, give two for FAVORITES and five
                // otherwise.
                val shown = synchronized(dataLock) { items.filterTo(TreeSet(ProductListAdapter.createComparator())) { constraint != FAVORITES || it.isFavorite } }
                return Filter.FilterResults().apply { values = shown; count = shown.size }
            }

            override fun publishTypedResults(constraint: Int?, results: Filter.FilterResults) {
                // Replaces the whole visible list with the result, then redraws.
                visibleItems.clear()
                @Suppress("UNCHECKED_CAST")
                visibleItems.addAll(results.values as Set<ProductInfo>)
                notifyDataSetChanged()
            }
        })
    }

    companion object {
        private const val ALL = 0
        private const val FAVORITES = 1
        /**
         * Filters exactly like ALL, since only FAVORITES narrows the set.
         */
        private const val SEARCH_RESULTS = 2

        /**
         * Returns boxed Int? values for callers that pass a nullable mode.
         */
        fun getDefaultFilter(): Int? = ALL

        fun getFavoriteItems(): Int? = FAVORITES

        fun getSearchResults(): Int? = SEARCH_RESULTS
    }
}
