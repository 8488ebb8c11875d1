/*
 * Shows an RSS feed in a RecyclerView. The list starts empty, a background thread downloads and
 * parses the feed, and the parsed items replace the list's contents on the main thread. The
 * adapter holds the same items list, so the list must only change on the main thread, right before
 * notifyDataSetChanged.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.amilink.starter2016.R
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.whitelabelapplication.feed.RssFeedAdapter
import com.alvavex.svenbenny.whitelabelapplication.feed.RssFeedModel
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executors

/**
 * The RSS section: the items of the feed at the URL the config gives (argument rss_feed_url).
 */
class RssFeedFragment : Fragment() {

    /**
     * Shared with the adapter by reference; only the main-thread post changes it.
     */
    private val items = ArrayList<RssFeedModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = inflater.inflate(R.layout.fragment_rss_feed, container, false) as RecyclerView
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = RssFeedAdapter(items, activity!!)
        val url = arguments?.getString("rss_feed_url")
        // Without a URL, the list simply stays empty.
        if (!url.isNullOrEmpty()) {
            val main = Handler(Looper.getMainLooper())
            // A new single-thread executor runs the download off the main thread, where Android
            // forbids network access.
            Executors.newSingleThreadExecutor().execute {
                try {
                    // use closes the stream whether parsing succeeds or throws.
                    val feed = URL(url).openStream().use { parse(it) }
                    main.post {
                        items.clear()
                        items.addAll(feed)
                        list.adapter!!.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    // Any failure, network or parse, is only logged and leaves the list as it was.
                    Logger.error(TAG, "Unable to read the feed: " + e.message)
                }
            }
        }
        return list
    }

    companion object {
        private const val TAG = "RssFeedFragment"

        /**
         * The feed's items: title, description, link and the image of each item's enclosure or
         * media:content.
         */
        @Throws(IOException::class)
        fun parse(input: java.io.InputStream): List<RssFeedModel> {
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            val result = ArrayList<RssFeedModel>()
            // This is non-null only between an item's start and end tags, so the channel's own
            // title and link are ignored.
            var fields: HashMap<String, String>? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when {
                        parser.name == "item" -> fields = HashMap()
                        // Checked before the generic case because these tags carry the image in a
                        // url attribute rather than as text.
                        fields != null && (parser.name == "enclosure" || parser.name == "media:content") ->
                            parser.getAttributeValue(null, "url")?.let { fields!!["image"] = it }
                        // Any other tag inside an item stores its trimmed text under its name; a
                        // repeated tag keeps the last value.
                        fields != null -> fields[parser.name] = parser.nextText().trim()
                    }
                } else if (event == XmlPullParser.END_TAG && parser.name == "item" && fields != null) {
                    // An item becomes a model only at its end tag, and missing fields are null.
                    // For example, an item with only a title gives a null description, link and
                    // image.
                    result.add(RssFeedModel(fields["title"], fields["description"], fields["link"], fields["image"]))
                    fields = null
                }
                event = parser.next()
            }
            return result
        }
    }
}
