/*
 * Shows the product grid narrowed to one category, built on IssueGridFragment with the category as
 * its filter value. The base onCreate calls createAdapter, which builds a CategoryAdapter over the
 * shared products. The category arrives through the secondary constructor, or is read back in
 * onCreate from Gson JSON that onSaveInstanceState wrote under CATEGORY_KEY.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues

import android.annotation.SuppressLint
import android.os.Bundle
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductListAdapter

@SuppressLint("ValidFragment")
class CategoryFragment() : IssueGridFragment<Category>() {
    private var products: ProductAdapter? = null
    private var categoryAdapter: CategoryAdapter? = null
    private var viewCache: HashMap<*, *>? = null
    /**
     * Null until the constructor sets it or saved state restores it; filterValue hands it to the
     * filter as is, null included.
     */
    var category: Category? = null

    override val filterValue: Category?
        get() = category

    /**
     * Only the category is kept in saved state, so after the framework recreates the fragment
     * through the no-argument constructor, onCreate restores it there.
     */
    constructor(category: Category) : this() {
        title = category.name
        this.category = category
    }

    override fun createAdapter(products: ProductAdapter): ProductListAdapter<Category> {
        this.products = products
        // Needs the fragment attached for context!!, which holds when the base onCreate calls
        // this.
        categoryAdapter = CategoryAdapter(context!!, this.products!!.getProducts())
        return categoryAdapter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate has already built the adapter; that is early enough, because
        // the category is first used as a filter in onResume.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CATEGORY_KEY)) {
                val json = savedInstanceState.getString(CATEGORY_KEY)
                category = gson.fromJson(json, Category::class.java)
            }
        }
    }

    /**
     * Save the shown category.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // A null category is written as JSON too and reads back as null.
        super.onSaveInstanceState(outState)
        // save category
        outState.putString(CATEGORY_KEY, gson.toJson(category))
    }

    override fun clearCache() {
        viewCache?.let {
            it.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {

        private val CATEGORY_KEY = "category"
        private val gson = GsonBuilder().create()
    }
}
