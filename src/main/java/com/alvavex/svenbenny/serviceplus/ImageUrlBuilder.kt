/*
 * Builds an image URL from a template by plain text replacement, with no URL encoding.
 */
package com.alvavex.svenbenny.serviceplus

/**
 * Fills an image URL template from the app config with a product's or folder's id: "{id}" becomes
 * the id and "{size}" "thumb" or "full".
 */
object ImageUrlBuilder {
    /**
     * Example: "/img/{id}/{size}.jpg" with id 42 and thumbnail true gives "/img/42/thumb.jpg";
     * every occurrence is replaced, and a missing placeholder leaves the text as it is.
     */
    @JvmStatic
    fun build(template: String, id: Long, thumbnail: Boolean): String =
            template.replace("{id}", id.toString()).replace("{size}", if (thumbnail) "thumb" else "full")
}
