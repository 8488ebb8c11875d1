/*
 * Holds a subscription's id, title, description and its sku for each store, which
 * ProductInfo.bindSubscription copies into a catalogue entry.
 */
package com.alvavex.svenbenny.serviceplus.pojos

/**
 * A subscription product as the backend sends it.
 */
class ServicePlusSubscription {
    /**
     * Keyed by store name such as "google", the value that PurchaseManager.getStoreKey returns.
     */
    private var product_identifiers: HashMap<String, String>? = null
    var id: Long = 0
    var title: String? = null
    var description: String? = null

    /**
     * Null when the subscription has no identifier for that store.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers?.get(key)
    }
}
