/*
 * Holds one store product. The price fields start empty or 0 and are filled once the store
 * answers.
 */
package com.alvavex.svenbenny.billing

/**
 * A store product: its sku and type (0 issue, 1 subscription), and the price the store gives.
 */
class BillingProduct(val sku: String?, val type: Int) {
    var price: String? = null
    var currency: String? = null
    var priceMicros: Long = 0

    /**
     * For example, " 1 " trims to 1, while "abc" or null gives -1.
     */
    companion object {
        /** The type given as a number, or -1 when it is none. */
        fun typeOf(type: String?): Int = type?.trim()?.toIntOrNull() ?: -1
    }
}
