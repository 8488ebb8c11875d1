/*
 * Leaves filtering to a CategoryFilter that is given this adapter: products supplies a snapshot,
 * and updateProducts replaces what the page shows.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.CategoryFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

/** A category's page: the products whose issue its category lists. */
class CategoryAdapter(context: Context, data: Set<ProductInfo>) : ProductListAdapter<Category>(context, data), ProductAdapter {

    init {
        setBackingFilter(CategoryFilter(this))
    }

    /**
     * A copy taken under dataLock, so it can be read while the list changes.
     */
    override val products: Set<ProductInfo>
        get() = synchronized(dataLock) { TreeSet(items) }

    override fun updateProducts(products: TreeSet<ProductInfo>?) {
        // Clears first, so a null set leaves the page empty.
        visibleItems.clear()
        products?.let { visibleItems.addAll(it) }
        notifyDataSetChanged()
    }
}
