// The view accessors that the kotlin-android-extensions plugin would generate for item_rss_feed.
package kotlinx.android.synthetic.main.item_rss_feed.view

import android.view.View
import android.widget.TextView
import com.amilink.starter2016.R

/**
 * Each access runs findViewById again and nothing is cached, so a row that is read often is best
 * read once into a local.
 */
val View.feed_title: TextView get() = findViewById(R.id.feed_title)
val View.feed_description: TextView get() = findViewById(R.id.feed_description)
val View.rss_feed_linear_view: View get() = findViewById(R.id.rss_feed_linear_view)
