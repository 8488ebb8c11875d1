/*
 * Mirrors the backend's library response as mutable properties: issue id lists, the featured
 * content, banners and expired products. Most lists may be null, while activeSubscriptionProducts
 * and banners start as empty lists. The expired products stay private and are read only by id or
 * as an id list.
 */
package com.alvavex.svenbenny.serviceplus.pojos

/**
 * The user's library as the backend sends it: which issues exist, which the user may read, and
 * what the library screen features.
 */
class Library {
    var available_issues: List<Long>? = null
    var deleted_issue_ids: List<Long>? = null
    var entitlements: List<Long>? = null
    var activeSubscriptionProducts: List<Long> = ArrayList()
    var featuredContentId: Long = 0
    var featuredContentType: String? = null
    var unmapped_issue_ids: List<Long>? = null
    var banner_display_time: Int = 0
    var banners: List<Banner> = ArrayList()
    private var expired_products: List<ExpiredProduct>? = null

    /**
     * The ids of the products whose access has ended; null when the backend sent none.
     */
    val expiredProducts: List<Long>?
        get() = expired_products?.map { it.id }

    /**
     * A featuredContentId of 0 means there is no featured content, so an id of 0 can never be
     * featured.
     */
    fun hasFeaturedContent(): Boolean {
        return featuredContentId != 0L
    }

    /**
     * Null when the list is missing, no entry has that id, or its expiry_date is unset; when ids
     * repeat, the first entry wins.
     */
    fun getExpiredProductExpiryDate(id: Long): String? {
        return expired_products?.firstOrNull { it.id == id }?.expiry_date
    }

    private class ExpiredProduct {
        var id: Long = 0
        var expiry_date: String? = null
    }
}
