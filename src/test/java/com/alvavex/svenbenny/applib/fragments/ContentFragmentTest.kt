package com.alvavex.svenbenny.applib.fragments

import android.content.Context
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
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.dialog.DownloadFragment
import com.alvavex.svenbenny.mibkit.dialog.IssuePageFragment
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/** Now Reading, hosted as the app hosts it: under its tag in an activity. */
@RunWith(RobolectricTestRunner::class)
class ContentFragmentTest {

    private val activity = Robolectric.setupActivity(FragmentActivity::class.java)
    private val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101")
            .also { FileUtils.copyDirectory(File("stubs/backend/data/content/101"), it) }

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

        load(vertical = "v2", block = "b3")
        assertEquals(1, reader.pager.currentItem)
        val slides = reader.page(1)!!.view as ViewPager
        assertEquals(1, slides.currentItem)
        slides.currentItem = 0
        assertEquals(0, slides.currentItem)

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
}
