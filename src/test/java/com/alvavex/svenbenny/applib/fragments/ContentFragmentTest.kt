/*
 * Robolectric tests of the Now Reading screen in the launched WhiteLabelActivity, run against a
 * copy of content folder 101 in the app's downloads directory. Helpers launch the app, find the
 * ContentFragment by its title tag and post LoadNewMIBEvent as a tile's read button does.
 * Extensions reach the fragment's ViewPager and its page fragments. The tests cover restoring the
 * stored vertical, deep links to a vertical and block, downloading a missing vertical, jumps from
 * the scrubber and search, and bookmarks.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Gallery
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.dialog.DownloadFragment
import com.alvavex.svenbenny.mibkit.dialog.IssuePageFragment
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.whitelabelapplication.IssueManagerTestBase
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Now Reading as the app shows it: in the launched WhiteLabelActivity, reading what a tile's read button or a deep link asks. */
@RunWith(RobolectricTestRunner::class)
class ContentFragmentTest : IssueManagerTestBase() {

    /**
     * Runs for every test, since JUnit makes a new instance per test method, so each test starts
     * from a full copy of issue 101.
     */
    private val dir = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101")
            .also { FileUtils.copyDirectory(File("stubs/backend/data/content/101"), it) }

    /** Launches the app and gives its Now Reading, once the config and the catalogue are in. */
    private fun show(): ContentFragment {
        launch()
        // The catalogue loads asynchronously, so this waits until product 101 is known before the
        // fragment is looked up.
        await { manager.productAdapter.findProduct(101, 0) != null }
        idle()
        // Now Reading is tagged with its own title string; the cast fails if another fragment
        // holds that tag.
        return activity.supportFragmentManager.findFragmentByTag(app.getString(R.string.nowreading_title)) as ContentFragment
    }

    /** Posts what a tile's read button posts. */
    private fun load(url: String? = null, vertical: String? = null) {
        // mUrl and mStartVerticalId stay null unless given, which asks the reader for the issue as
        // it is on the device.
        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = dir.path; mUrl = url; mStartVerticalId = vertical })
        // Lets the main looper handle the event before the test checks anything.
        idle()
    }

    private val ContentFragment.pager get() = view!!.findViewById<ViewPager>(R.id.pager)
    /**
     * Null when the adapter has not made the page at that position.
     */
    private fun ContentFragment.page(position: Int): IssuePageFragment? = (pager.adapter as IssueViewerAdapter).getFragment(position)

    class Switches {
        val titles = ArrayList<String>()
        // greenrobot's EventBus calls onEvent methods on the posting thread, so titles fill in
        // posting order.
        fun onEvent(event: SwitchFragmentEvent) = titles.add(event.fragment)
    }

    @Test
    fun opensAtTheStoredOrAskedVerticalAndBlockAndComesBackToIt() {
        // Stored before launch, so the reader restores this issue at position 1.
        app.getSharedPreferences(ContentFragment.prefsName, Context.MODE_PRIVATE).edit()
                .putString(ContentFragment.issueDirKey, dir.path).putInt(ContentFragment.getPositionKey(), 1).apply()
        val reader = show()
        assertEquals(1, reader.pager.currentItem)
        // Position 1 is vertical v2, which the deep link below relies on.
        assertEquals("v2", reader.page(1)!!.verticalId)
        assertEquals(dir.path, reader.issue!!.getIdentifier())

        reader.pager.currentItem = 2
        idle()
        assertEquals("Extras", reader.page(2)!!.verticalName)

        val switches = Switches()
        EventBus.getDefault().register(switches)
        // The product must be downloaded at dir for the deep link to open it in place.
        find(101).apply { mibPath = dir.path; setStatus(ProductInfo.STATUS_DOWNLOADED) }
        // The link names issue 101, vertical v2 and block b3. v2 is page 1, as asserted above, and
        // b3 is expected to land on slide 1.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://issue/101/v2/b3")))
        idle()
        assertEquals(1, reader.pager.currentItem)
        // A vertical's page view is itself a ViewPager of its blocks.
        val slides = reader.page(1)!!.view as ViewPager
        assertEquals(1, slides.currentItem)
        // Moving to slide 0 first means the re-read below must leave it there rather than return
        // to b3.
        slides.currentItem = 0
        assertEquals(0, slides.currentItem)
        // Read again (unpacked anew), the open issue stays at its vertical and the screen stays as it is.
        load()
        // Unregistered before asserting, so later events are not counted.
        EventBus.getDefault().unregister(switches)
        assertEquals(1, reader.pager.currentItem)
        // Exactly one switch is heard across the deep link and the re-read, and it names Now
        // Reading.
        assertEquals(listOf(app.getString(R.string.nowreading_title)), switches.titles)

        // Left and launched again.
        assertEquals(1, show().pager.currentItem)
    }

    /** Holds back the first download a page asks for, as if the download service were not up yet. */
    class HoldFirstDownload {
        /**
         * Registered at priority 1, it sees the event before subscribers at the default priority
         * 0. cancelEventDelivery is allowed there because onEvent runs on the posting thread,
         * within delivery. It then unregisters itself, so only the first request is held back.
         */
        fun onEvent(event: DownloadVerticalEvent) = EventBus.getDefault().run { cancelEventDelivery(event); unregister(this@HoldFirstDownload) }
    }

    @Test
    fun aVerticalNotOnTheDeviceShowsItsDownloadPageThenItself() {
        // Removing v3 leaves that vertical absent from the device.
        FileUtils.deleteDirectory(File(dir, "verticals/v3"))
        val base = app.getString(R.string.fulfillment_base_url)
        val reader = show()
        EventBus.getDefault().register(HoldFirstDownload(), 1)
        // Asks to open at v3, which is now absent, with a URL under the fulfilment base.
        load(base + "content/101", "v3")
        val adapter = reader.pager.adapter as IssueViewerAdapter
        // Position 2 is v3, named Extras, so its page is a DownloadFragment whose text uses that
        // name.
        val download = adapter.instantiateItem(reader.pager, 2) as DownloadFragment
        assertEquals("Downloading Extras…", (download.view as TextView).text.toString())
        adapter.notifyDataSetChanged() // the page asks again when the pager rebuilds it
        // The download runs off the main thread, so this waits for the real page to replace the
        // download page.
        await { adapter.getFragment(2) != null }
        assertEquals("v3", adapter.getFragment(2)!!.verticalId)
        // The poster file shows the vertical was fetched into its folder.
        assertTrue(File(dir, "verticals/v3/poster.png").isFile)
    }

    @Test
    fun theScrubberAndTheSearchJumpToAVertical() {
        val reader = show()
        load()
        val scrubber = reader.view!!.findViewById<Gallery>(R.id.scrubber)
        // The action "on" shows the scrubber.
        EventBus.getDefault().post(ScrubberEvent().apply { mAction = "on" })
        assertEquals(View.VISIBLE, scrubber.visibility)
        val thumbnail = scrubber.adapter.getView(2, null, scrubber)
        assertEquals(View.VISIBLE, thumbnail.findViewById<View>(R.id.scrubber_thumbnail).visibility)
        // The thumbnail is present, so the text shown in place of a missing thumbnail stays
        // hidden.
        assertEquals(View.GONE, thumbnail.findViewById<View>(R.id.scrubber_no_thumbnail_text).visibility)
        // A click on thumbnail 2 moves the pager to 2.
        scrubber.performItemClick(thumbnail, 2, 2)
        assertEquals(2, reader.pager.currentItem)

        reader.onOptionsItemSelected(RoboMenuItem(R.id.searchActionItem))
        val panel = reader.view!!.findViewById<View>(R.id.search_panel)
        assertEquals(View.VISIBLE, panel.visibility)
        val query = reader.view!!.findViewById<EditText>(R.id.search_query)
        query.setText("SLIDESHOW")
        // The search runs on the keyboard's search action, not on each keystroke.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = reader.view!!.findViewById<ListView>(R.id.search_results)
        // The query matches one vertical, Gallery. Its row shows page "2", while picking it lands
        // on pager index 1.
        assertEquals(1, results.adapter.count)
        val hit = results.adapter.getView(0, null, results)
        assertEquals("Gallery", hit.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("2", hit.findViewById<TextView>(R.id.searched_page).text.toString())
        results.performItemClick(hit, 0, 0)
        assertEquals(1, reader.pager.currentItem)
        // Picking a result also closes the search panel.
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun aBookmarkIsAddedOnceAndTakesTheReaderBackToItsVertical() {
        val reader = show()
        // v2 is at index 1, which the click on the bookmark must bring back.
        load(vertical = "v2")
        reader.onOptionsItemSelected(RoboMenuItem(R.id.bookmarksActionItem))
        idle()
        // The bookmarks dialog is found by its tag; it is gone again after a bookmark is picked.
        val dialog = activity.supportFragmentManager.findFragmentByTag("FavoritesDialog")!!
        val list = dialog.view!!.findViewById<ListView>(R.id.bookmarksListView)
        val plus = dialog.view!!.findViewById<View>(R.id.favorites_plus_button)
        plus.performClick()
        // The bookmark is added off the main thread, so this polls for up to 200 × 20 ms = 4 s and
        // runs the looper each time.
        for (i in 0 until 200) {
            if (list.adapter.count > 0) break
            Thread.sleep(20)
            idle()
        }
        val row = list.adapter.getView(0, null, list)
        assertEquals("Gallery", (row as TextView).text.toString())
        assertEquals(activity.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast())
        // A second add of the same vertical only warns, so the list keeps one row.
        plus.performClick()
        assertEquals(activity.getString(R.string.favorites_already_added), ShadowToast.getTextOfLatestToast())

        // Moving away first makes the return to index 1 visible.
        reader.pager.currentItem = 0
        list.performItemClick(row, 0, list.adapter.getItemId(0))
        idle()
        assertEquals(1, reader.pager.currentItem)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("FavoritesDialog"))
    }
}
