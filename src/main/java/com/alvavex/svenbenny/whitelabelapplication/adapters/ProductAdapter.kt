/*
 * Defines the contract for a product list: products is the full set, and updateProducts replaces
 * what is shown with a filtered TreeSet.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

/** A list of products that a filter narrows: all it holds, and the ones it is to show. */
interface ProductAdapter {
    val products: Set<ProductInfo>

    /** Shows these products; null shows none. */
    fun updateProducts(products: TreeSet<ProductInfo>?)
}
