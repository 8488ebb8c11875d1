/*
 * Shows the folder list in a ListView and keeps it current through two observers and a sticky
 * EventBus subscription. All three are registered in onCreateView and removed in onDestroyView, so
 * none outlives the view. A folder change rebuilds the adapter, a product change only redraws it,
 * and an IssuePreviewEvent opens the preview dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.folders

import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.adapters.PreviewFact
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewDialog
import com.alvavex.svenbenny.whitelabelapplication.library.LibraryGridAdapter
import de.greenrobot.event.EventBus

/** The library as folders: the folders, then the issues no folder holds, kept up to date. */
class AdIssuesFragment : Fragment() {
    private var list: ListView? = null
    /**
     * Rebuilds the whole adapter from the current folders. It is also called directly once when
     * the view is made, before any change arrives.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            list?.adapter = LibraryGridAdapter(activity!!, IssueManager.getInstance()!!.folderAdapter.getFolders())
        }
    }
    /** The tiles show their issues' status as the catalogue reports it. */
    private val statusObserver = object : DataSetObserver() {
        // Only redraws, which relies on observer.onChanged having already set a
        // LibraryGridAdapter; onCreateView does this before registering.
        override fun onChanged() = (list!!.adapter as LibraryGridAdapter).notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        list = ListView(activity)
        observer.onChanged()
        IssueManager.getInstance()!!.folderAdapter.observable.registerObserver(observer)
        IssueManager.getInstance()!!.productAdapter.registerObserver(statusObserver)
        // Sticky registration also delivers an IssuePreviewEvent that was posted before this
        // fragment existed.
        EventBus.getDefault().registerSticky(this)
        return list
    }

    override fun onDestroyView() {
        IssueManager.getInstance()!!.folderAdapter.observable.unregisterObserver(observer)
        IssueManager.getInstance()!!.productAdapter.unregisterObserver(statusObserver)
        EventBus.getDefault().unregister(this)
        list = null
        super.onDestroyView()
    }

    /** Previews the product a tile, a link or a notification asks for, alone or among the library's; once. */
    fun onEventMainThread(event: IssuePreviewEvent) {
        // Removing the sticky copy first makes each preview open only once.
        EventBus.getDefault().removeStickyEvent(event)
        val product = event.mProduct ?: return
        // With mOnlyThisProduct set, the preview pages through that product alone; otherwise it
        // covers the whole library and starts at the product's position.
        val type = if (event.mOnlyThisProduct) PreviewFact.getSingleProductType() else PreviewFact.getDefaultType()
        IssuePreviewDialog.newInstance(type, product.id, product.position).show(childFragmentManager, "preview")
    }
}
