/*
 * Robolectric tests of the PDF and HTML viewers, opened by posting OpenPdfContent or
 * OpenHtmlContentEvent to the launched WhiteLabelActivity. Issue folders 102 and 103 are copied
 * into the downloads directory with a mib_id.txt. until runs the main looper and sleeps between
 * rounds so rendering and image loading on other threads can finish, and it fails after 500
 * rounds. The tests check the PDF's page images, saved position, bookmarks and scrubber, and that
 * the web viewer serves no file outside its issue folder.
 */
package com.alvavex.svenbenny.applib.viewer

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import com.alvavex.svenbenny.whitelabelapplication.IssueManagerTestBase
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import de.greenrobot.event.EventBus
import org.apache.commons.io.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The viewers as the app opens them: the event a tile's read button posts, handled by the launched WhiteLabelActivity. */
@RunWith(RobolectricTestRunner::class)
class ViewersTest : IssueManagerTestBase() {
    /**
     * The viewers save the issue path and page position here.
     */
    private val prefs = app.getSharedPreferences(IssuePreferences.getPreferencesName(), Context.MODE_PRIVATE)

    /** Runs the main looper, and waits for the work of other threads (rendering, image loading) to show. */
    private fun until(done: () -> Boolean) {
        // Each round advances the looper by 50 ms and sleeps 20 ms of real time, so a condition
        // gets at least 10 s to come true.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // repeat is inline, so this return leaves until itself, not just the round.
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** The stand-in's issue folder, as its download leaves it in the issues directory (with its mib id). */
    private fun downloaded(id: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/$id")
            .also { FileUtils.copyDirectory(File("stubs/backend/data/content/$id"), it); File(it, "mib_id.txt").writeText(id) }

    /** Posts the event once the app has opened its start section. */
    private fun open(event: Any): WhiteLabelActivity {
        // Launches only on the first call; later calls post into the running activity.
        if (controller == null) {
            launch()
            await { activity.supportFragmentManager.findFragmentByTag("Library") != null }
        }
        EventBus.getDefault().post(event)
        // A condition that is always true runs exactly one looper round.
        until { true }
        return activity
    }

    /**
     * Opens the issue at dir at the given page index.
     */
    private fun pdf(dir: File, page: Int) = OpenPdfContent(app.getString(R.string.pdf_content), dir.path, "PDF Issue", page)

    /**
     * ViewPager children are not in adapter order and only nearby pages exist, so the page is
     * found by the tag on its image. first throws when that page is not built.
     */
    private fun page(pager: PdfViewPager, index: Int): View =
            (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(R.id.pdf_img).tag == index }

    private fun leave() {
        // Backing out closes the viewer, which saves its position and path.
        activity.onBackPressed()
        idle()
    }

    @Test
    fun aDownloadedPdfOpensAtItsPageRendersItsPagesOnceAndSavesThePageItIsLeftAt() {
        val dir = downloaded("102")
        open(pdf(dir, 1))
        assertTrue(section() is PdfFragment)
        val pager = activity.findViewById<PdfViewPager>(R.id.pdf_view_pager)
        // The viewer opens at the page index the event asked for.
        assertEquals(1, pager.currentItem)
        // Rendered at 160 dpi: 300 pt wide gives 666 px; the PDF goes once every page is an image.
        until { !File(dir, "data").exists() && (page(pager, 1).findViewById<ImageView>(R.id.pdf_img).drawable as? BitmapDrawable)?.bitmap?.width == 666 }
        // Pages are saved as image files named by their index.
        assertTrue(File(dir, "0").isFile && File(dir, "1").isFile)
        leave()
        // The page the viewer was left at, index 1, is stored with the issue's path.
        assertEquals(1, prefs.getInt(IssuePreferences.getPositionKey(), -1))
        assertEquals(dir.path, prefs.getString(IssuePreferences.getPathKey(), null))

        // Opened again without its PDF, the issue counts its page images.
        assertEquals(2, open(pdf(dir, 0)).findViewById<PdfViewPager>(R.id.pdf_view_pager).adapter!!.count)

        // Rebuilt from its saved state, then saved and closed before it starts: the viewer never made its view.
        val saved = Bundle().also { controller!!.saveInstanceState(it) }
        // create restores the viewer's fragment from the saved state. Since the activity never
        // starts, state is saved again with no view, and the test passes if nothing throws.
        Robolectric.buildActivity(WhiteLabelActivity::class.java, activity.intent).create(saved).saveInstanceState(Bundle()).destroy()
    }

    class Selected {
        val issues = ArrayList<String>()
        /**
         * Records the issue id of each VerticalSelectedEvent.
         */
        fun onEvent(event: VerticalSelectedEvent) = issues.add(event.mIssueGUID)
    }

    @Test
    fun thePageTappedIsBookmarkedAndTheScrubberShowsThumbnailsJumpsAndToggles() {
        val dir = downloaded("102")
        open(pdf(dir, 1))
        val pager = activity.findViewById<PdfViewPager>(R.id.pdf_view_pager)
        val favorites = FavoritesService.instance!!
        val icon = page(pager, 1).findViewById<ImageView>(R.id.pdf_bookmark_icon)
        icon.performClick()
        // Page bookmarks are keyed by the page index as a string.
        until { favorites.isFavorite(dir.path, "1") }
        assertFalse(favorites.isFavorite(dir.path, "0"))
        // A bookmarked page shows its icon fully opaque.
        assertEquals(1f, icon.alpha)
        // A second tap removes the bookmark again.
        icon.performClick()
        until { !favorites.isFavorite(dir.path, "1") }

        val scrubber = activity.findViewById<RecyclerView>(R.id.pdf_scrubber_view)
        assertEquals(View.GONE, scrubber.visibility)
        // A long press on a page shows the scrubber, and a second one hides it.
        page(pager, 1).findViewById<View>(R.id.pdf_img).performLongClick()
        // One scrubber row for each of the issue's two pages.
        until { scrubber.childCount == 2 }
        val first = scrubber.findViewHolderForAdapterPosition(0)!!.itemView
        // Labels count from one, so position 0 reads "Page 1".
        assertEquals("Page 1", first.findViewById<TextView>(R.id.pdf_page_number).text.toString())
        assertTrue(first.findViewById<ImageView>(R.id.pdf_scrubber_thumbnail_img).drawable != null)
        // Only the first row carries a colour background.
        assertTrue(first.findViewById<View>(R.id.pdf_adapter_item).background is ColorDrawable)
        assertFalse(scrubber.findViewHolderForAdapterPosition(1)!!.itemView.background is ColorDrawable)
        val selected = Selected()
        EventBus.getDefault().register(selected)
        // Tapping a thumbnail jumps to its page and posts VerticalSelectedEvent with the issue's
        // path.
        first.findViewById<View>(R.id.pdf_scrubber_thumbnail_img).performClick()
        until { true }
        EventBus.getDefault().unregister(selected)
        assertEquals(0, pager.currentItem)
        assertEquals(listOf(dir.path), selected.issues)
        page(pager, 0).findViewById<View>(R.id.pdf_img).performLongClick()
        assertEquals(View.GONE, scrubber.visibility)
    }

    @Test
    fun anHtmlIssueLoadsItsIndexFromTheIssueFolderAndNoFileOutsideIt() {
        val dir = downloaded("103")
        // A second issue folder sits beside 103, so a path climbing out of 103 names a real file.
        downloaded("102")
        val web = open(OpenHtmlContentEvent(app.getString(R.string.non_mib_content_title), "file://${dir.path}/index.html")).findViewById<WebView>(R.id.webview_zip_reader)
        assertEquals("file://${dir.path}/index.html", shadowOf(web).lastLoadedUrl)
        // With universal access off, the page's scripts cannot read other file URLs.
        assertFalse(web.settings.allowUniversalAccessFromFileURLs)
        // The stored path is the folder holding index.html, with a trailing slash.
        assertEquals("${dir.path}/", prefs.getString(IssuePreferences.getPathKey(), null))
        val client = shadowOf(web).webViewClient
        // A file inside the folder gets no substitute response, so the WebView loads it as usual.
        assertNull(client.shouldInterceptRequest(web, "file://${dir.path}/page2.html"))
        // A request escaping the folder through ".." gets an empty response instead of the file.
        assertEquals(0, client.shouldInterceptRequest(web, "file://${dir.path}/../102/data")!!.data.available())
    }
}
