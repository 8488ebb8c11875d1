/*
 * Reports the start and end of each touch to an optional BannerListener, then lets ViewPager
 * handle the touch as usual. When its adapter is a BannerPagerAdapter with a positive width, it
 * forces its own height so the adapter's width-to-height ratio holds at the width it is offered.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerPagerAdapter

/**
 * The library's rotating banners: as high as the banners' images are for its width, and their
 * rotation pauses while a finger is on them.
 */
class BannerViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /** Told when a touch begins and ends, to stop and restart the rotation. */
    interface BannerListener {
        fun pauseBanner()
        fun resumeBanner()
    }

    /**
     * Null until setListener runs; until then, touches only reach the pager.
     */
    private var listener: BannerListener? = null

    fun setListener(listener: BannerListener) {
        this.listener = listener
    }

    /**
     * Dispatch sees every event of a gesture before any child or interception does, so the pause
     * happens whichever page view takes the touch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.pauseBanner()
            // Cancel counts as well, so a gesture taken over by a parent still restarts the
            // rotation.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.resumeBanner()
        }
        // The event is always passed on, so paging keeps working.
        return super.dispatchTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val banners = adapter as? BannerPagerAdapter
        // A width of zero or less would divide by zero below, so measuring is left to ViewPager.
        if (banners == null || banners.width <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Example: offered 1080 px of width, banners of 600 × 300 give 1080 × 300 / 600 = 540
            // px. Multiplying before dividing keeps integer division from losing the fraction.
            val height = MeasureSpec.getSize(widthMeasureSpec) * banners.height / banners.width
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
    }
}
