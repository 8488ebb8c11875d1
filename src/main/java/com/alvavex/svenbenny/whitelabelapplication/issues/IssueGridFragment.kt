/*
 * Generic fragment that shows the shared product list as a RecyclerView grid with a header,
 * filtered by a value that subclasses supply. onCreate asks the subclass for an adapter, then
 * registers a data observer and an EventBus subscriber, and onDestroy removes both. onCreateView
 * sets up the grid, and onResume re-filters. On product changes, ChangeObserver reloads on a
 * worker thread and posts the filter back to the main thread.
 */
package com.alvavex.svenbenny.whitelabelapplication.issues

import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.amilink.starter2016.R
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ItemSource
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductListAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import de.greenrobot.event.EventBus

abstract class IssueGridFragment<FilterType> : Fragment(), ItemSource.ItemSourceListener {

    override var title: String? = null
    protected lateinit var mIssueGridView: RecyclerView
    protected var adapter: ProductListAdapter<FilterType>? = null
    /**
     * Bound to the main looper in onCreate; ChangeObserver uses it to return filtering to the UI
     * thread after loading on a worker thread.
     */
    protected open lateinit var handler: Handler
    lateinit var emptyView: RelativeLayout
    /**
     * One instance, so the observer unregistered in onDestroy is the same one registered in
     * onCreate.
     */
    private val dataObserver = ChangeObserver()

    protected abstract fun createAdapter(products: ProductAdapter): ProductListAdapter<FilterType>

    /**
     * Read afresh on every resume and after every product change, so a getter may return a value
     * that changes over time.
     */
    abstract val filterValue: FilterType?

    private var viewCache: HashMap<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler(Looper.getMainLooper())
        // get the Fragment's product list
        val products = IssueManager.getInstance()!!.productAdapter
        // The subclass builds the adapter here, inside super.onCreate, so subclass state restored
        // after that call is not set yet; the filter is first applied in onResume.
        adapter = createAdapter(products)

        // Must match numColumns in onCreateView: template_2 uses library_grid_template_2, and any
        // other template uses library_grid_items.
        adapter!!.columnCount = resources.getInteger(if (IssueManager.getInstance()!!.templateType == "template_2") R.integer.library_grid_template_2 else R.integer.library_grid_items)

        // update the UI
        adapter!!.notifyDataSetChanged()

        products.registerObserver(dataObserver)

        // Registering makes onEventMainThread receive each posted SearchEvent on the main thread
        // until onDestroy unregisters.
        EventBus.getDefault().register(this)
    }

    /**
     * Re-filters on each resume, so values that changed while paused, such as favorites or search
     * results, are shown.
     */
    override fun onResume() {
        super.onResume()
        // re-apply the filter
        adapter!!.getBackingFilter().filter(filterValue)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.issue_list_view, container, false)

        emptyView = view.findViewById(R.id.empty_view) as RelativeLayout

        // find the RecyclerView
        mIssueGridView = view.findViewById(R.id.store_library_issues) as RecyclerView

        // For example, template_2 gives library_grid_template_2 columns, while template_1,
        // template_3, template_4 or any other value gives library_grid_items.
        val numColumns: Int
        if (!IssueManager.getInstance()!!.templateType.equals("template_1")) {
            if (IssueManager.getInstance()!!.templateType.equals("template_2")) {
                numColumns = resources.getInteger(R.integer.library_grid_template_2)
            } else {
                if (!IssueManager.getInstance()!!.templateType.equals("template_3")) {
                    if (IssueManager.getInstance()!!.templateType.equals("template_4")) {

                    }
                }

                numColumns = resources.getInteger(R.integer.library_grid_items)
            }
        } else {
            numColumns = resources.getInteger(R.integer.library_grid_items)
        }

        val layoutManager = GridLayoutManager(activity!!, numColumns)
        // Items take one span and the header takes the whole row, so with 3 columns the header
        // fills all 3 spans and items sit three to a row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = adapter!!.getItemViewType(position)
                return if (viewType == ProductListAdapter.VIEW_TYPE_ITEM) {
                    1
                } else if (viewType == ProductListAdapter.VIEW_TYPE_HEADER) {
                    layoutManager.spanCount
                } else {
                    -1
                }
            }
        }
        // set grid layout manager
        mIssueGridView.layoutManager = layoutManager
        // set grid animator
        mIssueGridView.itemAnimator = DefaultItemAnimator()

        val horizontalMargin = resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        mIssueGridView.addItemDecoration(SpacingItemDecoration(horizontalMargin))
        // find out if we need to have a top header from the derived class
        var header: View? = createHeaderView(inflater)
        // if no header create dummy view
        if (header == null) {
            // The adapter is always given a header view; a blank View is used when the subclass
            // supplies none.
            header = View(activity)
        }
        // add header to the str fragment
        adapter!!.headerView = header
        // bind adapter to grid view
        mIssueGridView.adapter = adapter

        // The first empty-state text depends on whether the parent IssuesFragment has search
        // expanded when the view is created; later changes arrive through SearchEvent.
        if (emptyView != null) {
            val text = emptyView.findViewById(R.id.empty_view_text) as TextView
            if (text != null) {
                val parent = parentFragment
                if (parent != null && parent is IssuesFragment && parent.isSearchExpanded) {
                    text.setText(R.string.issues_search_empty)
                } else {
                    text.setText(R.string.issues_search_default)
                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDestroy() {
        // Undoes both registrations made in onCreate, so no SearchEvent or product change reaches
        // the destroyed fragment.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        // remove adapter as a dataset observer
        IssueManager.getInstance()!!.productAdapter.unregisterObserver(dataObserver)
    }

    open fun onEventMainThread(event: SearchEvent) {
        val view = view
        // Events that arrive while there is no view, before onCreateView or after onDestroyView,
        // are ignored.
        if (view != null) {
            // Open search shows the search-empty text and turns the adapter's no-data view on with
            // emptyView; closed search restores the default text and turns it off.
            if (event.searchIsOpen) {
                val text = view.findViewById(R.id.empty_view_text) as TextView
                text.setText(R.string.issues_search_empty)
                adapter!!.setNoDataView(true, emptyView)
            } else {
                val text = view.findViewById(R.id.empty_view_text) as TextView
                text.setText(R.string.issues_search_default)
                adapter!!.setNoDataView(false, emptyView)
            }
        }
    }

    /**
     * Subclasses override this to place a header above the grid; null leads to a blank header
     * view.
     */
    protected open fun createHeaderView(inflater: LayoutInflater): View? {
        return null
    }

    open fun clearCache() {
        viewCache?.let {
            it.clear()
        }
    }

    /**
     * Each onChanged starts a new thread that empties the adapter's items under dataLock and
     * re-adds every current product. It then posts the filter to the main thread, so sorting and
     * display updates happen there.
     */
    private inner class ChangeObserver : DataSetObserver() {
        override fun onChanged() {
            val thread = Thread {
                if (adapter != null){
                    synchronized(adapter!!.dataLock) {
                        // clear out the items and re-add them
                        adapter!!.items.clear()
                    }
                    // load the products list
                    val products = IssueManager.getInstance()!!.productAdapter
                    // add all items that are available
                    adapter!!.addItems(products.getProducts())
                    // refresh the sorting to include the new items
                    handler.post { adapter!!.getBackingFilter().filter(filterValue) }
                }
            }
            thread.start()
        }
    }

    /**
     * RecyclerView item decoration - give equal margin around grid item.
     * Header items get no offsets.
     *
     * @param spacing — pixels between items
     */
    inner class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        /**
         * Header rows get no offsets. Items get half the spacing on each side, so neighbours end
         * up one full spacing apart, plus a full spacing below. With spacing 16 that is left 8,
         * right 8 and bottom 16, with top 16 only at layout position 0 and 0 elsewhere.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val itemPosition = parent.getChildAdapterPosition(view)
            val current = parent.adapter!!.getItemViewType(itemPosition)
            if (current == ProductListAdapter.VIEW_TYPE_HEADER) {
                outRect.top = 0
                outRect.left = 0
                outRect.right = 0
                outRect.bottom = 0
            } else {
                outRect.left = spacing / 2
                outRect.right = spacing / 2
                outRect.bottom = spacing
                // add spacing around first item
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = spacing
                } else {
                    outRect.top = 0
                }
            }
        }
    }
}
