/*
 * Builds a ViewPager of product pages from the arguments newInstance sets: a preview kind, a
 * product id and a fallback index. The product list comes from PreviewFact and is recomputed
 * whenever the catalogue notifies; the adapter then rebuilds every page. The catalogue observer is
 * registered in onCreateView and removed in onDestroyView, so the two must stay paired.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductActions
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedImagePagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.PreviewFact
import com.amilink.starter2016.R

/**
 * Previews products, a page each: its preview images, title and description, and a button to buy
 * it while it is not owned. It opens on the product asked for, among those its kind (PreviewFact)
 * or the library's category gives.
 */
class IssuePreviewDialog : DialogFragment() {
    /**
     * Kept so that onDestroyView unregisters the same observer that was registered.
     */
    private var catalogueObserver: DataSetObserver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments!!
        val productId = args.getLong(ISSUE_ID_KEY)
        // A category applies only when the parent is an IssuesFragment holding a category with the
        // stored id; a missing id reads as -1.
        val category = (parentFragment as? IssuesFragment)?.categories?.categories?.firstOrNull { it.id == args.getLong(CATEGORY_ID_KEY, -1) }
        // This is a var because the observer below replaces it, and the adapter reads it through
        // the closure on every call.
        var products = PreviewFact.products(args.getInt(TYPE_KEY), productId, category)
        val pager = inflater.inflate(R.layout.issue_preview, container, false) as ViewPager
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = products.size

            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which is
            // needed because products is replaced wholesale.
            override fun getItemPosition(`object`: Any) = POSITION_NONE

            override fun isViewFromObject(view: View, `object`: Any) = view === `object`

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = container.removeView(`object` as View)

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val product = products[position]
                val page = inflater.inflate(R.layout.issue_preview_page, container, false)
                val images = FeaturedImagePagerAdapter()
                // Falls back to the product's single image when it has no preview images, and to
                // no images when it has neither.
                images.imageUrls = product.previewImages.orEmpty().ifEmpty { listOfNotNull(product.imageUrl) }
                images.productInfo = product
                page.findViewById<ViewPager>(R.id.preview_images).adapter = images
                page.findViewById<TextView>(R.id.preview_title).text = product.title
                page.findViewById<TextView>(R.id.preview_description).text = product.description
                val buy = page.findViewById<View>(R.id.preview_buy)
                // The buy button is hidden once the product is purchased or the reader is entitled
                // to it.
                buy.visibility = if (product.isPurchased || product.isEntitled) View.GONE else View.VISIBLE
                buy.setOnClickListener(ProductActions.PurchaseClickListener(product, null, null))
                container.addView(page)
                return page
            }
        }
        // Opens on the requested product when the list holds it; otherwise on the stored index.
        // For example, an id missing from the list with index 3 opens the fourth page.
        val index = products.indexOfFirst { it.id == productId }
        pager.currentItem = if (index >= 0) index else args.getInt(ISSUE_INDEX_KEY)
        // A preview opened before the catalogue holds its products shows them once it does.
        catalogueObserver = object : DataSetObserver() {
            override fun onChanged() {
                products = PreviewFact.products(args.getInt(TYPE_KEY), productId, category)
                pager.adapter!!.notifyDataSetChanged()
            }
        }
        IssueManager.getInstance()!!.productAdapter.registerObserver(catalogueObserver!!)
        return pager
    }

    override fun onDestroyView() {
        IssueManager.getInstance()!!.productAdapter.unregisterObserver(catalogueObserver!!)
        super.onDestroyView()
    }

    companion object {
        private const val TYPE_KEY = "type"
        private const val CATEGORY_ID_KEY = "category_id"
        private const val ISSUE_ID_KEY = "issue_id"
        private const val ISSUE_INDEX_KEY = "issue_index"

        /**
         * These getters expose the private key names so other code can put or read the same
         * arguments.
         */
        fun getCategoryIdKey() = CATEGORY_ID_KEY

        fun getIssueIdKey() = ISSUE_ID_KEY

        fun getIssueIndexKey() = ISSUE_INDEX_KEY

        /**
         * State goes into the arguments bundle rather than fields because fragment arguments
         * survive recreation. The style removes the dialog's title bar.
         */
        fun newInstance(type: Int, issueId: Long, issueIndex: Int): IssuePreviewDialog {
            val dialog = IssuePreviewDialog()
            dialog.setStyle(STYLE_NO_TITLE, R.style.IssuePreviewStyle)
            dialog.arguments = Bundle().apply {
                putInt(TYPE_KEY, type)
                putLong(ISSUE_ID_KEY, issueId)
                putInt(ISSUE_INDEX_KEY, issueIndex)
            }
            return dialog
        }
    }
}
