/*
 * Lists the downloaded issues of productType 0 from IssueManager's productAdapter. It builds a new
 * LibraryGridAdapter each time that adapter tells its observers of a change. The observer is
 * registered in onCreateView and unregistered in onDestroyView, so it lives exactly as long as the
 * view.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues

import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.library.LibraryGridAdapter

/** The archive: the issues on the device, kept up to date. */
class ArchiveFragment : Fragment() {
    private var list: ListView? = null
    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            // When the list is null, the safe call skips the whole assignment, including
            // activity!!. A change that arrives after the view is gone therefore does nothing.
            list?.adapter = LibraryGridAdapter(activity!!, downloadedIssues())
        }
    }

    private fun downloadedIssues(): List<Any> = IssueManager.getInstance()!!.productAdapter.getProducts()
            .filter { it.productType == 0 && it.downloadStatus == ProductInfo.STATUS_DOWNLOADED }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        list = ListView(activity)
        // Fills the list once now, because registering alone would leave it empty until the next
        // change.
        observer.onChanged()
        IssueManager.getInstance()!!.productAdapter.registerObserver(observer)
        return list
    }

    override fun onDestroyView() {
        // Unregisters before clearing the list, so each registration from onCreateView is matched
        // by exactly one removal.
        IssueManager.getInstance()!!.productAdapter.unregisterObserver(observer)
        list = null
        super.onDestroyView()
    }
}
