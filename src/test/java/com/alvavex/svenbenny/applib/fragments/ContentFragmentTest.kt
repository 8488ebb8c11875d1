package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Gallery
import android.widget.ListView
import android.widget.TextView
import backend.StandInBackend
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.dialog.DownloadFragment
import com.alvavex.svenbenny.mibkit.dialog.IssuePageFragment
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Now Reading, hosted as the app hosts it: under its tag in an activity. */
@RunWith(RobolectricTestRunner::class)
class ContentFragmentTest {

    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101")
            .also { FileUtils.copyDirectory(File("stubs/backend/data/content/101"), it) }

    /** Its fragments leave the EventBus. */
    @After
    fun tearDown() {
        controller.destroy()
    }

    private fun show() = ContentFragment().also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it, activity.getString(R.string.nowreading_title)).commitNow()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun load(url: String? = null, vertical: String? = null, block: String? = null) {
        EventBus.getDefault().post(LoadNewMIBEvent().apply { mMIBPath = dir.path; mUrl = url; mStartVerticalId = vertical; mStartBlockId = block })
        idle()
    }

    private val ContentFragment.pager get() = view!!.findViewById<ViewPager>(R.id.pager)
    private fun ContentFragment.page(position: Int): IssuePageFragment? = (pager.adapter as IssueViewerAdapter).getFragment(position)

    class Switches {
        val titles = ArrayList<String>()
        fun onEvent(event: SwitchFragmentEvent) = titles.add(event.fragment)
    }

    @Test
    fun opensAtTheStoredOrAskedVerticalAndBlockAndComesBackToIt() {
        activity.getSharedPreferences(ContentFragment.prefsName, Context.MODE_PRIVATE).edit()
                .putString(ContentFragment.issueDirKey, dir.path).putInt(ContentFragment.getPositionKey(), 1).apply()
        val reader = show()
        assertEquals(1, reader.pager.currentItem)
        assertEquals("v2", reader.page(1)!!.verticalId)
        assertEquals(dir.path, reader.issue!!.getIdentifier())

        reader.pager.currentItem = 2
        idle()
        assertEquals("Extras", reader.page(2)!!.verticalName)

        val switches = Switches()
        EventBus.getDefault().register(switches)
        load(vertical = "v2", block = "b3")
        assertEquals(1, reader.pager.currentItem)
        val slides = reader.page(1)!!.view as ViewPager
        assertEquals(1, slides.currentItem)
        slides.currentItem = 0
        assertEquals(0, slides.currentItem)
        // Read again (unpacked anew), the open issue stays at its vertical and the screen stays as it is.
        load()
        EventBus.getDefault().unregister(switches)
        assertEquals(1, reader.pager.currentItem)
        assertEquals(listOf(activity.getString(R.string.nowreading_title)), switches.titles)

        activity.supportFragmentManager.beginTransaction().remove(reader).commitNow()
        assertEquals(1, show().pager.currentItem)
    }

    @Test
    fun aVerticalNotOnTheDeviceShowsItsDownloadPageThenItself() {
        FileUtils.deleteDirectory(File(dir, "verticals/v3"))
        val base = activity.getString(R.string.fulfillment_base_url)
        val reader = show()
        load(url = base + "content/101", vertical = "v3")
        val adapter = reader.pager.adapter as IssueViewerAdapter
        val download = adapter.instantiateItem(reader.pager, 2) as DownloadFragment
        assertEquals("Downloading Extras…", (download.view as TextView).text.toString())

        // The download service comes up late: the page asks again when the pager rebuilds it.
        val backend = StandInBackend.start(base)
        val service = Robolectric.buildService(MIBDownloadService::class.java).create()
        try {
            adapter.notifyDataSetChanged()
            for (i in 0 until 200) {
                if (adapter.getFragment(2) != null) break
                Thread.sleep(20)
                idle()
            }
            assertEquals("v3", adapter.getFragment(2)!!.verticalId)
            assertTrue(File(dir, "verticals/v3/poster.png").isFile)
        } finally {
            service.destroy()
            backend.stop()
        }
    }

    @Test
    fun theScrubberAndTheSearchJumpToAVertical() {
        val reader = show()
        load()
        val scrubber = reader.view!!.findViewById<Gallery>(R.id.scrubber)
        EventBus.getDefault().post(ScrubberEvent().apply { mAction = "on" })
        assertEquals(View.VISIBLE, scrubber.visibility)
        val thumbnail = scrubber.adapter.getView(2, null, scrubber)
        assertEquals(View.VISIBLE, thumbnail.findViewById<View>(R.id.scrubber_thumbnail).visibility)
        assertEquals(View.GONE, thumbnail.findViewById<View>(R.id.scrubber_no_thumbnail_text).visibility)
        scrubber.performItemClick(thumbnail, 2, 2)
        assertEquals(2, reader.pager.currentItem)

        reader.onOptionsItemSelected(RoboMenuItem(R.id.searchActionItem))
        val panel = reader.view!!.findViewById<View>(R.id.search_panel)
        assertEquals(View.VISIBLE, panel.visibility)
        val query = reader.view!!.findViewById<EditText>(R.id.search_query)
        query.setText("SLIDESHOW")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = reader.view!!.findViewById<ListView>(R.id.search_results)
        assertEquals(1, results.adapter.count)
        val hit = results.adapter.getView(0, null, results)
        assertEquals("Gallery", hit.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("2", hit.findViewById<TextView>(R.id.searched_page).text.toString())
        results.performItemClick(hit, 0, 0)
        assertEquals(1, reader.pager.currentItem)
        assertEquals(View.GONE, panel.visibility)
    }

    /** The app's activity as far as the reader needs it: Now Reading is its root. */
    class Host : AlvaVexActivity() {
        override var serviceBound = false
        override var fulfillmentBinder: FulfillmentService.LocalBinder? = null
        override fun openSection(name: String, liveIndex: Int) {}
        override fun setContentPath(contentPath: String) {}
        override fun setPdfContent(pdfPath: String, pdfName: String, pagePosition: Int) {}
        override fun onRefresh() {}

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            nowReadingTitle = getString(R.string.nowreading_title)
            setupContent(true, true)
        }
    }

    @Test
    fun aBookmarkIsAddedOnceAndTakesTheReaderBackToItsVertical() {
        val hosting = Robolectric.buildActivity(Host::class.java).setup()
        val host = hosting.get()
        idle()
        val reader = host.supportFragmentManager.findFragmentByTag(host.nowReadingTitle) as ContentFragment
        load(vertical = "v2")
        reader.onOptionsItemSelected(RoboMenuItem(R.id.bookmarksActionItem))
        idle()
        val dialog = host.supportFragmentManager.findFragmentByTag("FavoritesDialog")!!
        val list = dialog.view!!.findViewById<ListView>(R.id.bookmarksListView)
        val plus = dialog.view!!.findViewById<View>(R.id.favorites_plus_button)
        plus.performClick()
        for (i in 0 until 200) {
            if (list.adapter.count > 0) break
            Thread.sleep(20)
            idle()
        }
        val row = list.adapter.getView(0, null, list)
        assertEquals("Gallery", (row as TextView).text.toString())
        assertEquals(activity.getString(R.string.favorites_added), ShadowToast.getTextOfLatestToast())
        plus.performClick()
        assertEquals(activity.getString(R.string.favorites_already_added), ShadowToast.getTextOfLatestToast())

        reader.pager.currentItem = 0
        list.performItemClick(row, 0, list.adapter.getItemId(0))
        idle()
        assertEquals(1, reader.pager.currentItem)
        assertEquals(null, host.supportFragmentManager.findFragmentByTag("FavoritesDialog"))
        hosting.destroy()
    }
}
