/*
 * Shows the bookmarks saved for the issue or PDF currently being read, and lets the reader
 * bookmark the current page. onCreateDialog picks the issue key from a visible PdfFragment or else
 * from IssuePreferences. onStart binds FavoritesService, and once it connects, the connection
 * registers the replyTo messenger and starts a SQLiteCursorLoader whose cursor fills the list. Add
 * and remove notices from the service arrive on FavoritesHandler, which reloads that loader.
 * issueID must be set before the service connects, because the loader query dereferences it.
 */
package com.alvavex.svenbenny.applib.favorites

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.viewer.IssuePreferences
import com.alvavex.svenbenny.applib.viewer.PdfFragment
import com.alvavex.svenbenny.mibkit.analytics.IssueIdParser
import com.alvavex.svenbenny.mibkit.analytics.VerticalEventTracker
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter
import com.alvavex.svenbenny.mibkit.adapters.PdfPageAdapter
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.verticals.VerticalItem
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.PdfViewPager
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

/**
 * The bookmark dialog
 *
 */
class FavoritesDialog : DialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onStop checks it before
     * sending.
     */
    private var mService: Messenger? = null
    private var mIsBound = false
    /**
     * The same messenger goes out with both the register and the unregister message, and replies
     * from the service arrive on FavoritesHandler.
     */
    private val replyTo = Messenger(FavoritesHandler(this))
    private var mAdapter: FavoritesAdapter? = null
    /**
     * Built only in onServiceConnected; onCreateLoader and FavoritesHandler dereference it with
     * !!, so both rely on the service having connected first.
     */
    private var mLoader: SQLiteCursorLoader? = null
    /**
     * Holds either the visible PDF's path or the issue's issueId, and is used as the query
     * argument, the favorite key and the analytics source.
     */
    private var issueID: String? = null



    /**
     * Returns the loader built on connection rather than building one from id or args; initLoader
     * runs right after mLoader is assigned.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return mLoader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        mAdapter!!.swapCursor(data)
    }

    /**
     * Passing null detaches the old cursor so the list stops reading it once the loader releases
     * it.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        mAdapter!!.swapCursor(null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super<DialogFragment>.onCreateDialog(savedInstanceState)
        dialog.window!!.attributes.windowAnimations = R.style.BookmarksAnimationStyle
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val issuePreferences = fragmentManager!!.findFragmentByTag(
                this.resources.getString(R.string.nowreading_title)) as? IssuePreferences

        val pdfFragment = fragmentManager!!.findFragmentByTag(
                this.resources.getString(R.string.pdf_content)) as? PdfFragment

        val issue : MIBIssue? = issuePreferences?.issue

        // A visible PDF takes precedence, so its path becomes the issue key even when an issue is
        // also loaded.
        if (pdfFragment != null && pdfFragment.isVisible){
                issueID = pdfFragment.pdfPath
        } else if (issue == null){
            // With neither source, the dialog dismisses itself but must still return a Dialog;
            // issueID stays null in this case.
            this.dismissAllowingStateLoss()
            return dialog
        } else {
            issueID =  issue.issueId
        }
        return dialog
    }

    override fun onStart() {
        super<DialogFragment>.onStart()

        // BIND_AUTO_CREATE starts the service if needed, and mConnection is called back later, not
        // during this call.
        activity!!.bindService(Intent(activity,FavoritesService::class.java),mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super<DialogFragment>.onStop()

        // Tells the service to stop messaging replyTo before unbinding; the send is skipped when
        // the service never connected.
        var msg = Message.obtain(null, FavoritesService.MSG_UNREGISTER_CLIENT)
        msg.replyTo = replyTo
        try {
            if (mService != null) {
                mService!!.send(msg)
            }
        } catch (e: RemoteException) {
            // There is nothing special we need to do if the service has crashed.
        }

        activity!!.unbindService(mConnection)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.favorites_dialog, null)
        val lv = rootView.findViewById(R.id.bookmarksListView) as ListView

        // Only the vertical name column is bound to a view, and the adapter starts with no cursor
        // until onLoadFinished supplies one.
        val fromColumns = arrayOf(FavoritesQueries.COLUMN_VERTICAL_NAME)
        val toViews = intArrayOf(R.id.vertical_name)
        mAdapter = FavoritesAdapter(activity!!, R.layout.favorites_item, null,
                fromColumns, toViews, FavoritesQueries.ADAPTER_FLAGS)

        // Sets the adapter for the ListView
        lv.adapter = mAdapter

        lv.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // The clicked position selects the cursor row; its vertical position is posted as
                // a JumpEvent for a subscriber to act on, and then the dialog closes.
                val cursor = mAdapter!!.cursor
                cursor.moveToPosition(position)
                val verticalPosition = cursor.getInt(cursor.getColumnIndex(FavoritesQueries.COLUMN_VERTICAL_POSITION))

                val event = JumpEvent()
                event.mVerticalPosition = verticalPosition
                EventBus.getDefault().post(event)
                dismiss();
            }
        }

            val button = rootView.findViewById(R.id.favorites_plus_button) as ImageView

            button.setOnClickListener {
                val window = activity!!.window
                val viewPager = window.findViewById(R.id.pager) as? IssueViewPager
                val pdfViewPager = activity!!.window.findViewById(R.id.pdf_view_pager) as? PdfViewPager
                var verticalId = ""
                var verticalTitle = ""
                var verticalPosition = 0
                var eventType = ""
                // A PDF pager wins over the issue pager; for example, with currentItem 3 the title
                // is the adapter title plus ", page 3" and the position is 3.
                if (pdfViewPager != null) {
                    val adapter = pdfViewPager.adapter as PdfPageAdapter?
                    verticalId = adapter!!.pageId
                    verticalTitle = adapter.title + ", page " + pdfViewPager.currentItem
                    verticalPosition = pdfViewPager.currentItem
                    eventType = "pdf"
                } else {
                    // Without a PDF pager, the issue pager must exist, and the fragment at its
                    // current item supplies the id, name and position.
                    val adapter = viewPager!!.adapter as IssueViewerAdapter?
                    val page: VerticalItem? = adapter!!.getFragment(viewPager.currentItem)
                    verticalId = page!!.verticalId
                    verticalTitle = page.verticalName
                    verticalPosition = page.verticalPosition
                    eventType = "issue"
                }
                // check the favorites service before adding a bookmark
                val service = FavoritesService.instance!!
                // Duplicates are detected by issueID and verticalId together, and only a toast is
                // shown instead of adding a second entry.
                if (service.isFavorite(issueID, verticalId)){
                    Toast.makeText(activity, R.string.favorites_already_added, Toast.LENGTH_SHORT).show()
                } else {
                    (activity as AlvaVexActivity).addFavorite(issueID!!,
                            verticalId, verticalTitle, verticalPosition, 2, eventType, true)
                    // The PDF adapter refreshes its own favorites so its pages reflect the new
                    // bookmark.
                    if (pdfViewPager != null) {
                        val adapter = pdfViewPager.adapter as PdfPageAdapter?
                        adapter!!.refreshFavorites()
                    }
                    // Subscribers learn of the addition through a TYPE_ADDED FavoriteEvent
                    // carrying the issue, vertical and position.
                    val event = FavoriteEvent()
                    event.mType = FavoriteEvent.TYPE_ADDED
                    event.mIssueID = issueID
                    event.mVerticalID = verticalId
                    event.mVerticalPosition = verticalPosition
                    EventBus.getDefault().post(event)

                    // The analytics record uses the event id looked up for "Add bookmark".
                    val vertEvents = VerticalEvents()
                    vertEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Add bookmark")
                    vertEvents.vertical_id = verticalId
                    // Analytics take the ID from IssueIdParser.parse, not the raw issueID.
                    vertEvents.issue_id = IssueIdParser.parse(issueID)
                    VerticalEventTracker.getInstance().track(activity, vertEvents)
                }
            }

        return rootView
    }

    /**
     * Holds the dialog only weakly, so messages that arrive after the dialog has been collected
     * are dropped by the early return.
     */
    class FavoritesHandler(dialog: FavoritesDialog) : Handler() {

        private val dialog: WeakReference<FavoritesDialog> = WeakReference(dialog)

        override fun handleMessage(msg: Message) {
            val favoritesDialog = dialog.get() ?: return
            when (msg.what) {
                // Both add and remove notices call onContentChanged, which makes the loader query
                // again and deliver a fresh cursor; other message codes go to the base Handler.
                FavoritesService.MSG_FAVORITE_ADDED, FavoritesService.MSG_FAVORITE_REMOVED -> favoritesDialog.mLoader!!.onContentChanged()

                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private val mConnection = object : ServiceConnection {

        // After wrapping the binder, this registers the client, then builds and starts the loader
        // for the current issue.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mService = Messenger(service)
            mIsBound = true;

            // We want to monitor the service for as long as we are
            // connected to it.
            var msg = Message.obtain(null, FavoritesService.MSG_REGISTER_CLIENT)
            msg.replyTo = replyTo

            try {
                mService!!.send(msg)
            } catch (e: RemoteException) {
                // There is nothing special we need to do if the service has crashed.
            }

            // Reads the service's static instance, so this code depends on the service object
            // existing in the same process once binding succeeds.
            val favoritesService = FavoritesService.instance!!
            mLoader = SQLiteCursorLoader(favoritesService.applicationContext,
                    favoritesService.dbHelper,
                    FavoritesQueries.FAVORITES_BY_ISSUE_QUERY,
                    arrayOf<String>("2",issueID!!))
            // If a loader with this id already exists, LoaderManager reuses it and does not call
            // onCreateLoader again.
            loaderManager.initLoader(requestCode, Bundle.EMPTY, this@FavoritesDialog)



        }

        // Clearing mService makes onStop skip the unregister message after the service process has
        // died.
        override fun onServiceDisconnected(name: ComponentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null
            mIsBound = false;

        }
    }

    companion object {
        /**
         * Fixed loader id shared by every FavoritesDialog instance.
         */
        private val requestCode = 42

        fun newInstance(): FavoritesDialog {
            val dialogFragment = FavoritesDialog()
            // STYLE_NO_TITLE with theme 0 keeps the default dialog theme but drops the title bar.
            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0)

            return dialogFragment
        }

    }

}
