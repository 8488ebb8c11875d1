/*
 * Carries the product to buy, fixed when the event is made.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/** Asks IssueManager to buy a product. */
class PurchaseProductEvent(product: ProductInfo) {
    val mProduct: ProductInfo? = product
}
