package com.alvavex.svenbenny.applib

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlvaVexActivityTest {

    class Shell : AlvaVexActivity() {
        override var serviceBound = false
        override var fulfillmentBinder: FulfillmentService.LocalBinder? = null
        val opened = ArrayList<String>()

        override fun openSection(name: String, liveIndex: Int) {
            opened.add("$name $liveIndex")
            supportFragmentManager.beginTransaction().add(R.id.content_frame, Fragment(), name).addToBackStack(name).commit()
        }

        override fun setContentPath(contentPath: String) {}
        override fun setPdfContent(pdfPath: String, pdfName: String, pagePosition: Int) {}
        override fun onRefresh() {}
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aDrawerRowBelowTheHeaderOpensItsSectionWhichTitlesTheToolbar() {
        val shell = Robolectric.buildActivity(Shell::class.java).setup().get()
        shell.drawerList().addHeaderView(View(shell))
        shell.drawerList().adapter = AlvaVexActivity.DrawerAdapter(shell, 0, arrayListOf(Triple(0, "Library", 0), Triple(0, "Live", 2)))
        shell.drawerList().onItemClickListener = shell.onItemClickListener
        shell.drawerList().performItemClick(null, 2, 2)
        idle()
        assertEquals(listOf("Live 2"), shell.opened)
        assertEquals("Live", shell.titleText!!.text.toString())
    }

    @Test
    fun theStarKeepsTheWholeIssueAsAFavouriteAndPagesAreBookmarkedApart() {
        val shell = Robolectric.buildActivity(Shell::class.java).setup().get()
        idle()
        val favorites = FavoritesService.instance!!
        shell.startDownload("/issues/7", "null", "Seven", 0, 1, "html", false)
        shell.addBookmark("/issues/7", "3", "Seven, page 3", 3, 2, "pdf", true)
        idle()
        assertTrue(favorites.isFav("7").toBlocking().single())
        assertTrue(shell.isBookmarked("/issues/7", "3"))
        shell.cancelDownload("/issues/7", "null")
        idle()
        assertFalse(favorites.isFav("7").toBlocking().single())
        assertTrue(shell.isBookmarked("/issues/7", "3"))
    }
}
