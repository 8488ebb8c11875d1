/*
 * Supplies the pages of a swipeable image gallery. Each page is an inflated
 * FeaturedProductImageView whose image is loaded asynchronously from imageUrls through Universal
 * Image Loader. All pages share one productInfo and one click listener. The page view also serves
 * as the page key, so instantiateItem, destroyItem and isViewFromObject all work on that one
 * object.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.amilink.starter2016.R
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedProductImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

class FeaturedImagePagerAdapter : PagerAdapter() {
    var imageUrls: List<String>? = null
    var productInfo: ProductInfo? = null
    /**
     * Built once in init: images are cached in memory and on disk and appear with a 250 ms
     * fade-in.
     */
    private val imageOptions: DisplayImageOptions
    var onImageClickListener: View.OnClickListener? = null

    init {
        imageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(FadeInBitmapDisplayer(250))
                .build()
    }

    override fun getCount(): Int {
        // A null list counts as zero pages, so the pager never calls instantiateItem, and its
        // imageUrls!!, until a list is set.
        return if (imageUrls != null) imageUrls!!.size else 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val imageLayout = inflater.inflate(
                R.layout.product_image, container, false) as FeaturedProductImageView
        imageLayout.setProductInfo(productInfo)
        val imageView = imageLayout.findViewById<View>(R.id.image) as ImageView
        // The listener sits on the inner image, not on the whole page layout, so taps elsewhere on
        // the page do not trigger it.
        imageView.setOnClickListener(onImageClickListener)
        val imageUrl = imageUrls!![position]
        ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions)
        container.addView(imageLayout)
        // The page view itself is returned as the key, which isViewFromObject then matches by
        // identity.
        return imageLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        if (`object` is FeaturedProductImageView) {
            val imageView = `object`.findViewById<View>(R.id.image) as ImageView
            if (imageView != null) {
                // Stops a load still pending for this image, so it does not finish into a view the
                // pager has already dropped.
                ImageLoader.getInstance().cancelDisplayTask(imageView)
            }
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, which picks
        // up new URLs or a new productInfo.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
