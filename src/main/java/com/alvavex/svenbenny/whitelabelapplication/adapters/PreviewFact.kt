/*
 * Picks the products that a preview dialog pages through, from the catalogue's product list. The
 * kind is an integer whose values stay private behind the getters.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * The kinds of preview and the products each pages through: the library's products as listed
 * (default), its issues alone, or one product; a category's preview shows the category's issues.
 */
object PreviewFact {
    private const val DEFAULT = 0
    private const val ALL_ISSUES = 1
    private const val SINGLE_PRODUCT = 2

    fun getDefaultType() = DEFAULT

    fun getAllIssuesType() = ALL_ISSUES

    fun getSingleProductType() = SINGLE_PRODUCT

    fun products(type: Int, productId: Long, category: Category?): List<ProductInfo> {
        val products = IssueManager.getInstance()!!.productAdapter.getProducts()
        return when {
            // A category takes precedence over the kind: only products whose ids are in its
            // issue_ids are kept, and none when it has no ids.
            category != null -> products.filter { category.issue_ids?.contains(it.id) == true }
            // Issues alone are the products with productType 0.
            type == ALL_ISSUES -> products.filter { it.productType == 0 }
            // The result is empty when no product has productId.
            type == SINGLE_PRODUCT -> products.filter { it.id == productId }
            else -> products.toList()
        }
    }
}
