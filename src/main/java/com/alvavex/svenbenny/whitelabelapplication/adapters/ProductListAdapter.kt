/*
 * Backs a RecyclerView grid of products: adapter position 0 is a header, and the positions after
 * it show visibleItems in ProductInfoComparator order. items holds the full set and visibleItems
 * the shown set, and both start as copies of the constructor data. getFilter returns the
 * TypedFilter passed to setBackingFilter, which must be called first. The adapter must also be
 * attached to its RecyclerView before binding, because the item width comes from that view.
 * onCreateViewHolder picks the row layout from the IssueManager template type. onBindViewHolder
 * sizes the thumbnail, wires the buttons to ProductActions listeners by content type and toggles
 * the no-data view.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.amilink.starter2016.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductActions
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.CancelClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.DownloadCheckListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.DownloadClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.MediaClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.PdfReadClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.PreviewClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.PurchaseClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductActions.ReadClickListener
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewFinder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import filtering.core.base.TypedFilter

import java.util.Comparator
import java.util.TreeSet

/**
 * Adapter used in combination with a given recyclerView
 * Handles filtering as well as the product layouting of the row content
 * The layout is decided by the template type of the [IssueManager] singleton
 * The single recycler view item height is determined by padding and a ratio of 1.33
 * The number of columns comes from resources, the item width from the recycler view width minus paddings
 * Position 0 holds the header view, the following positions show the filtered items
 */
abstract class ProductListAdapter<FilterType>(mContext: Context, data: Set<ProductInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Both TreeSets below use this comparator, so it fixes the row order. Any two products it
     * ranks as equal are kept only once.
     */
    companion object ProductComparators {
        @JvmStatic val VIEW_STATES_KEY: String = "AlvaVexStoreItemViewStates"
        @JvmStatic val UNREAD_ISSUES_KEY: String = "UnreadIssues"
        /**
         * These match getItemViewType: only position 0 is the header, and every other position is
         * an item.
         */
        @JvmStatic val VIEW_TYPE_HEADER: Int = 0
        @JvmStatic val VIEW_TYPE_ITEM: Int = 1

        /**
         * Creates a comparator for initializing and sorting the treeset of [ProductInfo]
         */
        fun createComparator(): Comparator<ProductInfo> {
            return ProductInfoComparator()
        }
    }

    /**
     * Assigned in onAttachedToRecyclerView. onBindViewHolder reads its width, so binding before
     * attachment throws on this lateinit.
     */
    lateinit var recyclerView: RecyclerView
    /**
     * Must be set before the header holder is created, because onCreateViewHolder reads it with
     * !!.
     */
    var headerView: View? = null
    /**
     * The rows after the header. getItemCount and onBindViewHolder read only this set.
     */
    val visibleItems: TreeSet<ProductInfo> = TreeSet<ProductInfo>(createComparator())
    /**
     * addItems adds products only here. It leaves visibleItems untouched and sends no change
     * notification.
     */
    val items: TreeSet<ProductInfo> = TreeSet<ProductInfo>(createComparator())
    protected lateinit var mFilter: TypedFilter<FilterType>
    var columnCount: Int
    private val context: Context
    private val imageOptions: DisplayImageOptions
    private var prefs: SharedPreferences
    private val mainHandler: Handler
    private var noDataView: RelativeLayout? = null
    private var showNoData: Boolean = false
    /**
     * The monitor that addItems holds while it adds to items.
     */
    val dataLock = Object()

    init {
        context = mContext
        items.addAll(data)
        visibleItems.addAll(items)
        // The number of grid columns. onBindViewHolder divides the RecyclerView width by it.
        columnCount = context.getResources().getInteger(R.integer.library_grid_items)

        // Empty URIs and loading images show the brand colour, and failed loads fall back to the
        // default cover thumbnail.
        imageOptions = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.brand_background_color)
                .showImageOnLoading(R.color.brand_background_color)
                .showImageOnFail(R.drawable.issue_cover_thumbnail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(FadeInBitmapDisplayer(250))
                .build()
        // Each key is a product id as a string. A true value makes the row show its badge frame.
        prefs = context.getSharedPreferences(IssueManager.newIssuesPrefsName, Context.MODE_PRIVATE)
        mainHandler = Handler(Looper.getMainLooper())
    }

    override fun getFilter(): Filter {
        // setBackingFilter must have been called. Otherwise the lateinit read throws.
        return getBackingFilter()
    }

    fun setBackingFilter(filter: TypedFilter<FilterType>) {
        mFilter = filter
    }

    fun getBackingFilter(): TypedFilter<FilterType> {
        return mFilter
    }

    fun addItems(productInfoCollection: Collection<ProductInfo>): Boolean {
        synchronized(dataLock) {
            // Returns true if at least one product was new under the comparator. Products that are
            // already present are ignored.
            return items.addAll(productInfoCollection)
        }
    }

    override fun getItemCount(): Int {
        // Adds one row for the header, so an empty visibleItems still gives a count of 1.
        return visibleItems.size + 1
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_ITEM) { // Create a new view.
            val inflater: LayoutInflater =
                    LayoutInflater.from(parent.context)
            var layout = R.layout.issue_list_item
            // An unknown or missing template type keeps the default issue_list_item layout.
            if (IssueManager.getInstance()!!.templateType == "template_1") {
                layout = R.layout.issue_list_item_template_1
            } else if (IssueManager.getInstance()!!.templateType == "template_2") {
                layout = R.layout.issue_list_item_template_2
            } else if (IssueManager.getInstance()!!.templateType == "template_3") {
                layout = R.layout.issue_list_item_template_3
            } else if (IssueManager.getInstance()!!.templateType == "template_4") {
                // template_4 uses the first template's layout
                layout = R.layout.issue_list_item_template_1
            }
            val view: View =
                    inflater.inflate(layout, parent, false)
            holder = ProductViewHolder(view)
        } else {
            // Every header holder wraps the same headerView instance.
            holder = HeaderViewHolder(headerView!!)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                VIEW_TYPE_HEADER
            }
            else -> {
                VIEW_TYPE_ITEM
            }
        }
    }

    /**
     * Binds the [ProductInfo] at position - 1 to the item view, position 0 is the header
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // This check runs before the header returns below, so binding the header alone is enough
        // to show or hide the no-data view when visibleItems is empty.
        if (showNoData && visibleItems.size == 0 && noDataView != null) {
            noDataView!!.setVisibility(View.VISIBLE)
        } else if (noDataView != null) {
            noDataView!!.setVisibility(View.GONE)
        }
        if (viewHolder is HeaderViewHolder) {
            return
        }
        // Worked example: a width of 1080 with 3 columns and a 24 px margin gives 360 per column,
        // and width = 360 - (24 + 24 / 3) = 328.
        val gridItemWidth = recyclerView.getWidth() / columnCount
        val horizontalMargins = context.getResources()
                .getDimension(R.dimen.library_horizontal_margin).toInt()
        val width = gridItemWidth - (horizontalMargins +
                horizontalMargins / columnCount)
        var item: ProductInfo? = null
        // Walks the sorted set to index position - 1. If the set has fewer entries, item becomes
        // null, the view is cleared through setProduct(null) and binding stops.
        val num = position - 1
        val its = visibleItems.iterator()
        var counter = 0
        while (true) {
            if (!its.hasNext()) {
                item = null
                break
            }
            item = its.next()
            if (counter == num) {
                break
            } else {
                counter++
            }
        }
        val holder = viewHolder as ProductViewHolder
        val productView = holder.itemView as ProductItemView
        productView.setProduct(item)
        if (item == null) {
            return
        }
        val downloadStatus = item.downloadStatus
        // The progress pair holds the current amount in first and the total in second. Only queued
        // and metadata-loaded downloads update the bar.
        if (downloadStatus == ProductInfo.STATUS_QUEUED || downloadStatus == ProductInfo.STATUS_METADATA_LOADED) {
            val status = item.progress
            holder.downloadProgress!!.setMax(status.second.toInt())
            holder.downloadProgress.setProgress(status.first.toInt())
        }
        productView.showStatus()
        var badgeFrame: View?
        badgeFrame = holder.badgeFrame
        if (badgeFrame != null) {
            // Shows the badge only when prefs stores true for this product's id.
            badgeFrame.visibility = if (prefs.getBoolean(
                            item.id.toString(), false)) View.VISIBLE else View.GONE
        }
        var favoriteButton: FavoriteStarView?
        favoriteButton = holder.favoriteButton
        if (favoriteButton != null) {
            // Products of type 1 get no favourite star.
            if (item.productType == 1) {
                favoriteButton.setVisibility(View.GONE)
            } else {
                // The listener is removed before setChecked so that the programmatic check does
                // not fire a listener left on this recycled holder for an earlier product.
                favoriteButton.setOnCheckedChangeListener(null)
                favoriteButton.setChecked(item.isFavorite!!)
                favoriteButton.setOnCheckedChangeListener(
                        DownloadCheckListener(item, badgeFrame!!, context as AlvaVexActivity))
            }
        }
        // While the product is processing, the cancel button shows the extracting text instead.
        if (item.downloadStatus == ProductInfo.STATUS_PROCESSING) {
            holder.cancelDownloadButton!!.setText(R.string.progressive_notification_content_text_extracting)
        }
        // Every button gets a new listener on each bind, so a recycled holder always acts on the
        // product it currently shows.
        holder.downloadButton!!.setOnClickListener(
                DownloadClickListener(item, badgeFrame!!, null)
        )
        holder.cancelDownloadButton!!.setOnClickListener(
                CancelClickListener(item, badgeFrame, null))
        holder.purchaseButton!!.setOnClickListener(
                PurchaseClickListener(item, badgeFrame, null))
        // The read button's action depends on content type: html opens a preview, pdf opens the
        // PDF reader, video opens media, and anything else, including null, uses the plain read
        // action.
        if (item.contentType != null && item.contentType.equals("html")) {
            holder.readButton!!.setOnClickListener(
                    PreviewClickListener(item, badgeFrame, null))
        } else if (item.contentType != null && item.contentType.equals("pdf")) {
            holder.readButton!!.setOnClickListener(
                    PdfReadClickListener(item, badgeFrame, null))
        } else if (item.contentType != null && item.contentType.equals("video")) {
            holder.readButton!!.setOnClickListener(
                    MediaClickListener(item, badgeFrame, null))
        } else {
            holder.readButton!!.setOnClickListener(
                    ReadClickListener(item, badgeFrame, null))
        }
        ImageLoader.getInstance().displayImage(item.imageUrl,
                holder.thumbnail,
                imageOptions)
        // Continuing the example: with 8 px padding, 328 - 16 = 312 and 312 × 1.33 = 414.96, which
        // truncates to a frame height of 414.
        val padding = context.getResources().getDimension(
                R.dimen.grid_item_padding)
        val ratio = 1.33f
        var height = width * 1.0f
        height -= padding * 2
        val newHeight = (height * ratio).toInt()
        val params: ViewGroup.LayoutParams = holder.thumbnailFrame!!.getLayoutParams()
        params.height = newHeight
        holder.thumbnailFrame.setLayoutParams(params)
        // Uses the same mapping as the read button, except that the fallback for the thumbnail is
        // BadgeClickListener.
        if (item.contentType != null && item.contentType.equals("html")) {
            holder.thumbnail!!.setOnClickListener(
                    PreviewClickListener(item, badgeFrame, null))
        } else if (item.contentType != null && item.contentType.equals("pdf")) {
            holder.thumbnail!!.setOnClickListener(
                    PdfReadClickListener(item, badgeFrame, null))
        } else if (item.contentType != null && item.contentType.equals("video")) {
            holder.thumbnail!!.setOnClickListener(
                    MediaClickListener(item, badgeFrame, null))
        } else {
            holder.thumbnail!!.setOnClickListener(ProductActions.BadgeClickListener(item, badgeFrame, null))
        }
        holder.titleView!!.setText(item.title)
        // The description is set only when the inflated layout contains that view.
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(item.description)
        }
    }

    /**
     * showNoData turns the no-data view on, and the next bind decides whether it is visible.
     */
    fun setNoDataView(showNoData: Boolean, noDataView: RelativeLayout) {
        this.showNoData = showNoData
        this.noDataView = noDataView
    }

    override fun getItemId(position: Int): Long {
        // Ids equal adapter positions, so they follow the position rather than the product shown
        // there.
        return position.toLong()
    }

    /**
     * ViewHolder for the [RecyclerView]. Caches initialized views
     */
    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each child view is looked up once when the holder is created. onBindViewHolder
         * null-checks badgeFrame, favoriteButton and descriptionView, and uses !! on the remaining
         * views it touches.
         */
        val thumbnail: ImageView?
                = ViewFinder.find(view, R.id.image) as ImageView?
        val thumbnailFrame: View? = ViewFinder.find(view, R.id.issue_thumbnail_frame)
        val titleView: TextView?
                = ViewFinder.find(view, R.id.product_title) as TextView?
        val descriptionView: TextView?
                = ViewFinder.find(view, R.id.product_description) as TextView?
        private val downloadTextView: TextView?
                = ViewFinder.find(view, R.id.download_textview) as TextView?
        //flag badge
        val badgeFrame: View? = ViewFinder.find(view, R.id.badge_frame)
        val purchaseButton: Button?
                = ViewFinder.find(view, R.id.purchase_button) as Button?
        val downloadButton: Button?
                = ViewFinder.find(view, R.id.download_button) as Button?
        val cancelDownloadButton: Button?
                = ViewFinder.find(view, R.id.download_cancel_button) as Button?
        val readButton: Button?
                = ViewFinder.find(view, R.id.read_button) as Button?
        val favoriteButton: FavoriteStarView?
                = ViewFinder.find(view, R.id.favorite_button) as FavoriteStarView?
        val downloadProgress: ProgressBar?
                = ViewFinder.find(view, R.id.download_progress) as ProgressBar?
        private val extractText: TextView?
                = ViewFinder.find(view, R.id.extract_txt) as TextView?
        private val extractProgressText: TextView?
                = ViewFinder.find(view, R.id.extract_progress_txt) as TextView?
    }

    /**
     * Holds the externally supplied header view. onBindViewHolder returns early for this holder
     * type.
     */
    class HeaderViewHolder(header: View) : RecyclerView.ViewHolder(header) {
        private val headerView: View = header
    }
}
