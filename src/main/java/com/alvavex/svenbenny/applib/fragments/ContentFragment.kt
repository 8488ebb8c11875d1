/*
 * Shows one parsed issue in a pager, with a thumbnail scrubber and a search panel, all inflated in
 * onCreateView. The issue comes either from a LoadNewMIBEvent or, when the view is rebuilt, from
 * the directory stored in IssuePreferences. open() parses it, picks the starting page, fills the
 * pager and scrubber, and writes the path, link and page back. Events that arrive while there is
 * no view are ignored, except a LoadNewMIBEvent, which waits in pending until onCreateView.
 * onPause saves the position again, so the next open of the same issue starts where reading
 * stopped.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Gallery
import android.widget.ListView
import android.widget.Toast
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.favorites.FavoritesDialog
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.ScrubberThumbnailAdapter
import com.alvavex.svenbenny.mibkit.adapters.SearchResultAdapter
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.model.SearchText
import com.alvavex.svenbenny.mibkit.parser.IssueParser
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import java.io.IOException

/**
 * Now Reading: the reader issue whose directory is stored (IssuePreferences), its verticals paged
 * side by side. LoadNewMIBEvent opens an issue, at a vertical and block when asked. The scrubber
 * (ScrubberEvent "on"/"off", a long press), the search of the issue's text and a chosen bookmark
 * (JumpEvent) show a vertical; the one shown is kept for the next time.
 */
open class ContentFragment : Fragment() {

    /**
     * Null until an issue parses; only open() sets it.
     */
    var issue: MIBIssue? = null
        private set
    private lateinit var pager: IssueViewPager
    private lateinit var scrubber: Gallery
    private lateinit var searchPanel: View
    /**
     * The latest LoadNewMIBEvent received while there was no view; a later one replaces it, and
     * onCreateView consumes it.
     */
    private var pending: LoadNewMIBEvent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registered for the fragment's whole life, views or not, so every handler checks for a
        // view before touching one.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.now_reading, container, false)
        pager = view.findViewById(R.id.pager)
        scrubber = view.findViewById(R.id.scrubber)
        searchPanel = view.findViewById(R.id.search_panel)
        // Thumbnail positions match pager items one to one.
        scrubber.setOnItemClickListener { _, _, position, _ -> pager.currentItem = position }
        val results = view.findViewById<ListView>(R.id.search_results)
        view.findViewById<EditText>(R.id.search_query).setOnEditorActionListener { query, _, _ ->
            results.adapter = SearchResultAdapter(activity!!, R.layout.search_result_item, issue?.search(query.text.toString()) ?: ArrayList())
            true
        }
        results.setOnItemClickListener { parent, _, position, _ ->
            pager.currentItem = (parent.getItemAtPosition(position) as SearchText).page.toInt() - 1
            searchPanel.visibility = View.GONE
        }
        val prefs = prefs()
        // Without a pending event, the issue stored last is reopened; if none is stored, the new
        // pager stays empty.
        val load = pending ?: LoadNewMIBEvent().apply { mMIBPath = prefs.getString(issueDirKey, null) }
        pending = null
        // Reset so open() takes the page from the stored position rather than from the new, empty
        // pager.
        issue = null
        load.mMIBPath?.let { open(load) }
        return view
    }

    override fun onPause() {
        super.onPause()
        // Only saved while an issue is loaded, since an empty pager has no meaningful position.
        if (issue != null) prefs().edit().putInt(getPositionKey(), pager.currentItem).apply()
    }

    private fun prefs() = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    private fun open(event: LoadNewMIBEvent) {
        val path = event.mMIBPath!!
        val loaded = try {
            IssueParser.parse(path)
        } catch (e: IOException) {
            Logger.error(TAG, e.message)
            return
        }
        val prefs = prefs()
        // Whether this is the issue stored last, which decides whether its stored link and page
        // are reused.
        val same = path == prefs.getString(issueDirKey, null)
        // The event's link wins; otherwise the stored link is reused only for the same issue.
        val url = event.mUrl ?: if (same) prefs.getString(URL_KEY, null) else null
        val asked = loaded.verticals.indexOfFirst { it.id == event.mStartVerticalId }
        // A requested vertical that exists gives its index. Otherwise a different issue starts at
        // 0, the same issue already shown keeps its current page, and the same issue after a view
        // rebuild uses the stored page. For example, with "/a" stored at page 5, a rebuilt view
        // reopening "/a" shows page 5.
        val position = if (asked >= 0) asked else if (!same) 0 else if (issue != null) pager.currentItem else prefs.getInt(getPositionKey(), 0)
        issue = loaded
        // The activity is passed as callbacks only if it implements MibkitCallbacks; the session
        // token is null when no fulfilment service instance exists.
        val adapter = IssueViewerAdapter(childFragmentManager, loaded, activity as? MibkitCallbacks, activity, url,
                FulfillmentService.getInstance()?.sessionToken)
        pager.adapter = adapter
        scrubber.adapter = ScrubberThumbnailAdapter(resources, loaded)
        // Jumps straight to the page, without a scroll animation.
        pager.setCurrentItem(position, false)
        // Stores the path, link and page so that the next onCreateView or open() can pick them up.
        prefs.edit().putString(issueDirKey, path).putString(URL_KEY, url).putInt(getPositionKey(), position).apply()
        // Posted so the page's fragment exists after the pager lays out; if it still does not, the
        // block is skipped.
        event.mStartBlockId?.let { block -> pager.post { adapter.getFragment(position)?.showBlock(block) } }
    }

    /** Opens the issue, and shows Now Reading unless the issue open is only read again (unpacked anew). */
    fun onEventMainThread(event: LoadNewMIBEvent) {
        // A reload is the same issue with no link and no vertical, as posted after an unpack; it
        // leaves the current section alone.
        val reload = event.mMIBPath == issue?.path && event.mUrl == null && event.mStartVerticalId == null
        // With no view the event waits until onCreateView, replacing any earlier pending one.
        if (view == null) pending = event else open(event)
        // The activity opens the section with this title, bringing Now Reading to the front.
        if (!reload) EventBus.getDefault().post(SwitchFragmentEvent(getString(R.string.nowreading_title)))
    }

    fun onEventMainThread(event: JumpEvent) {
        // Jumps to the bookmark's vertical without animation.
        if (view != null && issue != null) pager.currentItem = event.mVerticalPosition
    }

    fun onEventMainThread(event: FavoriteEvent) {
        // A toast only for favourites added to the issue shown here.
        if (event.mType == FavoriteEvent.TYPE_ADDED && event.mIssueID == issue?.issueId) {
            Toast.makeText(activity, R.string.favorites_added, Toast.LENGTH_SHORT).show()
        }
    }

    fun onEventMainThread(event: ScrubberEvent) {
        // "on" shows the scrubber only while an issue is loaded; any other action hides it.
        if (view != null) scrubber.visibility = if (event.mAction == "on" && issue != null) View.VISIBLE else View.GONE
    }

    fun onEventMainThread(event: LongPressEvent) {
        // A long press on a PDF image is left alone; any other long press toggles the scrubber.
        if (view != null && issue != null && !event.isPdfImageLongPress) {
            scrubber.visibility = if (scrubber.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /** Search and bookmarks while the issue is the screen on top. */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // The fragment counts as reading only when an issue is loaded and it is the last visible
        // fragment in its manager, that is, on top of the stacked sections.
        val reading = issue != null && fragmentManager?.fragments?.lastOrNull { it.isVisible } === this
        menu.findItem(R.id.searchActionItem)?.isVisible = reading
        menu.findItem(R.id.bookmarksActionItem)?.isVisible = reading
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.searchActionItem -> searchPanel.visibility = if (searchPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // The dialog is tagged with its class name in the same manager as this fragment.
            R.id.bookmarksActionItem -> FavoritesDialog.newInstance().show(fragmentManager, FavoritesDialog::class.java.simpleName)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val TAG = "ContentFragment"
        /**
         * Key of the issue's link in the preferences.
         */
        private const val URL_KEY = "issue_url"

        /** The reader's preferences: the issue last opened (its directory) and where it was. */
        const val prefsName = "IssuePreferences"
        const val issueDirKey = "issue"

        fun prefsName() = prefsName
        fun getPreferencesName() = prefsName
        fun getPathKey() = issueDirKey
        fun getNameKey() = "name"
        /**
         * The key under which open() and onPause store the current page.
         */
        fun getPositionKey() = "position"
    }
}
