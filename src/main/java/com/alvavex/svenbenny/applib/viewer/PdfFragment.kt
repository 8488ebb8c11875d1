/*
 * Hosts a PDF reader screen: the path, display name and starting page arrive in the arguments
 * bundle, and a PdfPageController builds the view and does the rendering. Page position and
 * scrubber state travel through the instance-state bundle, so a recreated fragment reopens where
 * it was. onStop also writes the path, name and current page to shared preferences. onCreate must
 * run before onCreateView, which relies on the fields it fills, and rendering is cancelled when
 * the fragment is destroyed.
 */
package com.alvavex.svenbenny.applib.viewer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.pdf.PdfPageController
import java.util.HashMap

/**
 * Fragment wrapper for Pdf files.
 */
class PdfFragment : BaseFragment() {
    var pdfPath: String? = null
    private var pdfName: String? = null
    private var pagePosition = 0
    /**
     * Created only in onCreateView, so methods that can run without a view check isInitialized
     * before touching it.
     */
    private lateinit var pdfView: PdfPageController
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pdfPath = arguments!!.getString(PdfFragment.PDF_PATH_KEY)
        pdfName = arguments!!.getString(PdfFragment.PDF_NAME_KEY)
        // A saved position, written by onSaveInstanceState under the same key, wins over the
        // argument; after a rotation on page 12 the fragment reopens on page 12, not on the page
        // it was first opened with.
        pagePosition = savedInstanceState?.getInt(IssuePreferences.getPositionKey()) ?: arguments!!.getInt(PdfFragment.PAGE_POSITION_KEY)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var isScrubberOpened = false
        if (savedInstanceState != null) {
            isScrubberOpened = savedInstanceState.getBoolean(SCRUBBER_OPENED_KEY, false)
        }
        // The scrubber flag is false on a first launch and is restored from saved state after
        // recreation.
        pdfView = PdfPageController(isScrubberOpened)
        return pdfView.createView(this, activity as AlvaVexActivity, pdfPath, pdfName, pagePosition)
    }

    override fun onResume() {
        super.onResume()
        (activity as AlvaVexActivity).setActionBarVisible(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller exists only if onCreateView ran, so a fragment destroyed before building
        // its view has no rendering to cancel.
        if (::pdfView.isInitialized) pdfView.cancelRendering()
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Each item is looked up and null-checked because the menu being prepared may not hold
        // every item; bookmarks and share are shown and the rest are hidden.
        val bookmarksButton = menu!!.findItem(R.id.bookmarksActionItem)
        val tocButton = menu.findItem(R.id.tocActionItem)
        val playlistButton = menu.findItem(R.id.playlistActionItem)
        val logoutButton = menu.findItem(R.id.logoutActionItem)
        val refreshButton = menu.findItem(R.id.refresh)
        val searchBar = menu.findItem(R.id.search)
        val searchButton = menu.findItem(R.id.searchActionItem)

        if (bookmarksButton != null) {
            bookmarksButton.isVisible = true
        }
        if (menu.findItem(R.id.shareActionItem) != null) {
            menu.findItem(R.id.shareActionItem).isVisible = true
        }

        if (tocButton != null) {
            tocButton.isVisible = false
        }
        if (playlistButton != null) {
            playlistButton.isVisible = false
        }
        if (logoutButton != null) {
            logoutButton.isVisible = false
        }
        if (refreshButton != null) {
            refreshButton.isVisible = false
        }
        if (searchBar != null) {
            searchBar.isVisible = false
        }
        if (searchButton != null) {
            searchButton.isVisible = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SCRUBBER_OPENED_KEY, ::pdfView.isInitialized && pdfView.isScrubberShown)
        outState.putString(IssuePreferences.getPathKey(), pdfPath)
        outState.putString(IssuePreferences.getNameKey(), pdfName)
        // Falls back to the starting position when no view was ever built, so the position read in
        // onCreate is carried forward unchanged.
        outState.putInt(IssuePreferences.getPositionKey(), if (::pdfView.isInitialized) pdfView.currentPage else pagePosition)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val preferences = activity!!.getSharedPreferences(IssuePreferences.getPreferencesName(), Context.MODE_PRIVATE)
        // Writes only while a view exists; the stored path, name and page record the last issue
        // and page that were read.
        if (preferences != null && view != null) {
            val editor = preferences.edit()
            editor.putString(IssuePreferences.getPathKey(), pdfPath)
            editor.putString(IssuePreferences.getNameKey(), pdfName)
            editor.putInt(IssuePreferences.getPositionKey(), pdfView.currentPage)
            editor.apply()
        }
    }

    /**
     * Empties the view map when there is one; onDestroyView calls this after the view is torn
     * down.
     */
    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        private val TAG = PdfFragment::class.java.simpleName

        /**
         * The public getters below expose these keys so callers can build the arguments bundle
         * that onCreate reads.
         */
        private const val PDF_PATH_KEY = "pdf_path"

        val pdfPathKey: String
            get() = PDF_PATH_KEY

        private const val PDF_NAME_KEY = "pdf_name"

        val pdfNameKey: String
            get() = PDF_NAME_KEY

        private const val PAGE_POSITION_KEY = "page_position"

        val pagePositionKey: String
            get() = PAGE_POSITION_KEY

        /**
         * Private because only this class writes and reads it, through the instance-state bundle.
         */
        private const val SCRUBBER_OPENED_KEY = "is_scrubber_opened"
    }
}
