/*
 * Robolectric tests that launch the app through IssueManagerTestBase and use it as a person would.
 * They pick a drawer row and check the section it opens. They start and cancel an issue-level
 * favourite while a page bookmark of the same issue stays.
 */
package com.alvavex.svenbenny.applib

import android.widget.HeaderViewListAdapter
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.whitelabelapplication.IssueManagerTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AlvaVexActivity's parts as the app has them: in WhiteLabelActivity, launched as the launcher does. */
@RunWith(RobolectricTestRunner::class)
class AlvaVexActivityTest : IssueManagerTestBase() {

    @Test
    fun aDrawerRowBelowTheHeaderOpensItsSectionWhichTitlesTheToolbar() {
        launch()
        // The drawer has a header, so its adapter comes wrapped and positions count the header.
        val rows = activity.drawerList().adapter as HeaderViewListAdapter
        // Rows are Triples whose second element is the title. The lookup runs again on each call
        // because the rows arrive only after the config loads.
        fun live() = (0 until rows.count).indexOfFirst { (rows.getItem(it) as? Triple<*, *, *>)?.second == "Live TV" }
        // indexOfFirst gives -1 when the row is absent, and 0 is the header, so a result above 0
        // means a real row.
        await { live() > 0 } // the config's live window
        activity.drawerList().performItemClick(null, live(), 0)
        idle()
        assertEquals("Live TV0", section().tag)
        assertEquals("Live TV", activity.titleText!!.text.toString())
    }

    @Test
    fun theStarKeepsTheWholeIssueAsAFavouriteAndPagesAreBookmarkedApart() {
        val shell = launch()
        idle()
        val favorites = FavoritesService.instance!!
        // A page id of "null" marks the whole issue; the favourite is then keyed by the path's
        // last segment, "7".
        shell.startDownload("/issues/7", "null", "Seven", 0, 1, "html", false)
        shell.addBookmark("/issues/7", "3", "Seven, page 3", 3, 2, "pdf", true)
        idle()
        assertTrue(favorites.isFav("7").toBlocking().single())
        assertTrue(shell.isBookmarked("/issues/7", "3"))
        // Cancelling with the same "null" page id drops the issue favourite but not the page-3
        // bookmark.
        shell.cancelDownload("/issues/7", "null")
        idle()
        assertFalse(favorites.isFav("7").toBlocking().single())
        assertTrue(shell.isBookmarked("/issues/7", "3"))
    }
}
