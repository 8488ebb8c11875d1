/*
 * Carries, in a field set after construction, the product whose badge should go.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/** Asks IssueManager to drop the new-issue badge of a product. */
class RemoveBadgeEvent {
    var product: ProductInfo? = null
}
