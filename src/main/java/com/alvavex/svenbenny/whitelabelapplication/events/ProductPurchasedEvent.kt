/*
 * Pairs a purchase's result code with the product it was for, both given at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/** The end of a purchase, with a PurchaseManager result code. */
class ProductPurchasedEvent(val mResult: Int, product: ProductInfo) {
    val mProduct: ProductInfo? = product
}
