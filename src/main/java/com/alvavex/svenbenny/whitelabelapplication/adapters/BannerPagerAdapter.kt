/*
 * Turns a list of banners into ViewPager pages, each a new ImageView that Universal Image Loader
 * fills.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.nostra13.universalimageloader.core.ImageLoader

/** A page per banner, showing its image; width and height are the images' size, which the pager keeps to. */
class BannerPagerAdapter(private val banners: List<Banner>, val width: Int, val height: Int) : PagerAdapter() {

    override fun getCount() = banners.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(container.context)
        // FIT_CENTER keeps the image's aspect ratio inside the page.
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // Loads asynchronously, so the page stays empty until the image arrives.
        ImageLoader.getInstance().displayImage(banners[position].image, image)
        container.addView(image)
        // The view itself is the page's key: isViewFromObject compares it by identity, and
        // destroyItem removes it.
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any) = view === `object`
}
