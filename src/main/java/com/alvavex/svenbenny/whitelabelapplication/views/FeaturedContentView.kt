/*
 * setProduct only stores the product. refresh draws it, binds the subscribe and share buttons and
 * registers the view on the default EventBus, so refresh must follow setProduct. Once registered,
 * a purchase event for the very ProductInfo shown redraws the view, which hides the buy button.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.ProductActions
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.amilink.starter2016.R
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus

/**
 * The library's featured product above its grid: its cover, title and description, with buttons
 * to buy it (the library's), to subscribe and to share it. While it shows a product it hears of
 * purchases, and a bought product loses its buy button.
 */
class FeaturedContentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var shown: ProductInfo? = null
    val product: ProductInfo?
        get() = shown

    fun setProduct(product: ProductInfo?) {
        shown = product
    }

    fun refresh() {
        // With no product, nothing changes and whatever was drawn before stays.
        val product = shown ?: return
        // greenrobot's EventBus throws when a subscriber registers twice, so repeated refreshes
        // check first.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        findViewById<TextView>(R.id.featured_content_title).text = product.title
        findViewById<TextView>(R.id.featured_content_description).text = product.description
        ImageLoader.getInstance().displayImage(product.imageUrl, findViewById<ImageView>(R.id.featured_content_image))
        findViewById<View>(R.id.featured_content_buy).visibility = if (product.isPurchased) View.GONE else View.VISIBLE
        // New listeners are made on every refresh, so they always act on the product now shown.
        findViewById<View>(R.id.featured_content_subscribe).setOnClickListener(ProductActions.SubscriptionClickListener(product, null, null))
        findViewById<View>(R.id.featured_content_share).setOnClickListener(ProductActions.ShareClickListener(product, null, null))
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread, so the views can be
     * touched directly.
     */
    fun onEventMainThread(event: ProductPurchasedEvent) {
        // This compares identity, not equality: an equal but separate ProductInfo in the event
        // leaves the view as it is.
        if (event.mProduct === shown) refresh()
    }
}
