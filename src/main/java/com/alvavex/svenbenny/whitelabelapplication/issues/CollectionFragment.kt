/*
 * Base for grids filtered by an Int: the shared product list feeds a CollectionAdapter, and each
 * subclass supplies the Int through filterValue.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues

import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CollectionAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductListAdapter

abstract class CollectionFragment : IssueGridFragment<Int>() {
    private var viewCache: HashMap<*, *>? = null

    override fun createAdapter(products: ProductAdapter): ProductListAdapter<Int> {
        // Called from the base onCreate, when the fragment is attached, so context!! is present.
        return CollectionAdapter(context!!, products.getProducts())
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
