/*
 * Sets the view's content description to the product's title; a null product clears it.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/** A page of a product's preview images, named after the product it shows. */
class FeaturedProductImageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun setProductInfo(product: ProductInfo?) {
        contentDescription = product?.title
    }
}
