/*
 * Builds the folder view from its arguments, which are required: the folder's contents as a
 * serialized list under folderDataKey and its title under folderTitleKey. One LibraryGridAdapter
 * serves the grid throughout. A change reported by IssueManager's productAdapter only redraws that
 * adapter, and each edit of the search field runs the adapter's filter. The observer registered in
 * onCreateView is unregistered in onDestroyView.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.amilink.starter2016.R

/**
 * A folder of the library opened over it: its title, a search field, and a grid of its folders
 * and issues, which the search narrows as it is typed.
 */
class LibraryFolderDialog : DialogFragment() {
    /**
     * Kept so onDestroyView can unregister the very instance that onCreateView registered.
     */
    private var statusObserver: DataSetObserver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog adds the returned view itself.
        val view = inflater.inflate(R.layout.library_folder_dialog, container, false)
        @Suppress("UNCHECKED_CAST")
        val adapter = LibraryGridAdapter(activity!!, arguments!!.getSerializable(LibraryGridAdapter.folderDataKey) as List<Any>)
        view.findViewById<TextView>(R.id.folder_title).text = arguments!!.getString(LibraryGridAdapter.folderTitleKey)
        view.findViewById<ListView>(R.id.folder_grid).adapter = adapter
        // The tiles show their issues' status as the catalogue reports it.
        statusObserver = object : DataSetObserver() {
            // The adapter is redrawn, not replaced, so it is still the one whose filter the search
            // field drives.
            override fun onChanged() = adapter.notifyDataSetChanged()
        }
        IssueManager.getInstance()!!.productAdapter.registerObserver(statusObserver!!)
        view.findViewById<EditText>(R.id.folder_search).addTextChangedListener(object : TextWatcher {
            // Android's Filter works off the main thread and drops requests not yet started, so
            // fast typing ends with the latest text applied.
            override fun afterTextChanged(s: Editable) = adapter.filter.filter(s)
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        return view
    }

    override fun onDestroyView() {
        IssueManager.getInstance()!!.productAdapter.unregisterObserver(statusObserver!!)
        super.onDestroyView()
    }
}
