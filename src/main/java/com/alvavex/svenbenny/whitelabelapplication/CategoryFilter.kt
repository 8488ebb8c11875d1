/*
 * Narrows the adapter's product set to the products whose ids belong to one category. The filter
 * first runs performTypedFiltering to build the result. It then passes that result to
 * publishTypedResults, which pushes it back into the same adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Filter
import filtering.core.base.TypedFilter
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductListAdapter
import java.util.SortedSet
import java.util.TreeSet

class CategoryFilter(private val mAdapter: ProductAdapter) : TypedFilter<Category>() {

    override fun performTypedFiltering(category: Category?): Filter.FilterResults {
        val results = Filter.FilterResults()
        // The cast throws ClassCastException unless products is a SortedSet. Copying from a
        // SortedSet keeps the same comparator, so ogArray has the adapter's ordering.
        val ogArray = TreeSet(mAdapter.products as SortedSet<ProductInfo>)

        // Here values stays null. publishTypedResults then passes null to updateProducts.
        if (ogArray.isEmpty() || category == null) {
            results.count = 0
        } else {
            val comparator = ProductListAdapter.ProductComparators.createComparator()
            // The result is ordered by the comparator from createComparator, not by the ordering
            // of the source set.
            val filteredSet = TreeSet<ProductInfo>(comparator)

            for (item in ogArray) {
                // For example, products with ids 1, 2 and 3 and issue_ids [2, 3] give count 2. A
                // null issue_ids throws.
                if (category.issue_ids!!.contains(item.id)) {
                    filteredSet.add(item)
                }
            }
            results.count = filteredSet.size
            results.values = filteredSet
        }
        return results
    }

    override fun publishTypedResults(constraint: Category, filterResults: Filter.FilterResults) {
        mAdapter.updateProducts(filterResults.values as? TreeSet<ProductInfo>)
    }
}
