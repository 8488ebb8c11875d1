/*
 * Carries the product to preview in mutable fields set after construction; mOnlyThisProduct
 * narrows the preview to that product alone.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/** Asks the library to preview a product, alone or among the others. */
class IssuePreviewEvent {
    var mProduct: ProductInfo? = null
    var mPreviewCount: Int = 0
    var mOnlyThisProduct: Boolean = false
}
