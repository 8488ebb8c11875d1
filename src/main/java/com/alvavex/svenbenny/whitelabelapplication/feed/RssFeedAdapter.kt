/*
 * Shows RSS feed entries in a RecyclerView, one inflated item_rss_feed row per model.
 * onCreateViewHolder inflates rows and onBindViewHolder fills them by reading the shared mutable
 * list by position, so getItemCount must reflect that same list. Images load through the
 * ImageLoader singleton with one set of options built at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.feed

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.amilink.starter2016.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.item_rss_feed.view.*

class RssFeedAdapter(private val mRssFeedModels: MutableList<RssFeedModel>, val activity: Activity) : RecyclerView.Adapter<RssFeedAdapter.FeedViewHolder>(){

    val displayOptions: DisplayImageOptions

    // Built once so every bind reuses the same options, and caching in memory and on disk lets
    // ImageLoader serve repeated URLs from its caches.
    init {
        val builder = DisplayImageOptions.Builder()
        builder.cacheInMemory(true)
        builder.cacheOnDisk(true)
        displayOptions = builder.build()
    }

    override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
        val item = mRssFeedModels[position]

        holder.rssFeedView.feed_title.text = item.title
        holder.rssFeedView.feed_description.text = item.description
        holder.rssFeedView.rss_feed_linear_view.setOnClickListener(FeedClickListener(this, item))

        val image = holder.rssFeedView.findViewById<ImageView>(R.id.feed_image)
        // Rows are recycled, so the null-or-empty URL branch must hide the image actively, or a
        // row bound earlier with a picture would keep showing it.
        if(item.imageUrl != null && item.imageUrl != "") {
            image.visibility = View.VISIBLE
            ImageLoader.getInstance().displayImage(item.imageUrl, image, displayOptions)
        }else{
            image.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rss_feed, parent, false)
        return FeedViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mRssFeedModels.size
    }

    class FeedViewHolder(val rssFeedView: View) : RecyclerView.ViewHolder(rssFeedView) {

    }

}
