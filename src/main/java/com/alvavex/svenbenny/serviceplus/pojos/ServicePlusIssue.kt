/*
 * Holds the fields of one issue. Most properties are publicly readable but can be set only inside
 * the class. The entitlement and up-to-date flags can be set from outside. Product identifiers are
 * reachable only through a per-key lookup.
 */
package com.alvavex.svenbenny.serviceplus.pojos

@Deprecated("Use {@link com.alvavex.fulfillmentkit.model.Issue} instead.")
class ServicePlusIssue {
    /**
     * Declared as a val with no other assignment here, so it stays the empty string for every
     * instance created by this code.
     */
    val type = ""
    private var product_identifiers: HashMap<String, String>? = null
    var isEntitled: Boolean = false
    var isUpToDate: Boolean = false
    var id: Long = 0
        private set
    var mib_id: Int = 0
        private set
    var content_type: String? = null
        private set
    var content_id: Int = 0
        private set
    var title: String? = null
        private set
    var description: String? = null
        private set
    private var preview_images: ArrayList<String>? = null
    /**
     * Returns the same list object typed as a read-only List, not a copy.
     */
    val previewImages: List<String>?
        get() = preview_images
    var image_width: String? = null
        private set
    var image_height: String? = null
        private set
    var position: Int = 0
        private set
    var released_at: String? = null
        private set
    var content_url: String? = null
        private set
    var additional_file_url: String? = null
        private set

    /**
     * The map must be set before this is called, or the !! throws NullPointerException. Once it is
     * set, a key that is not present gives null.
     */
    fun getProductIdentifier(key: String): String? {
        return product_identifiers!![key]
    }
}
