/*
 * Plain holders for the backend's category list, where each category names its issues by id.
 */
package com.alvavex.fulfillmentkit.model

/**
 * The library's categories as the backend sends them.
 */
class Categories {
    var categories: List<Category>? = null
}

/**
 * A category: a named list of issues.
 */
class Category {
    var id: Long = 0
    var name: String? = null
    var issue_ids: List<Long>? = null
}
