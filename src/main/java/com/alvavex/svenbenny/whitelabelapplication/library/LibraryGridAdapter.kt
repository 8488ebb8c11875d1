/*
 * Shows a flat list of folders and products as a grid built from rows: each adapter position is
 * one horizontal LinearLayout holding `columns` cells, so getCount counts rows while getItem takes
 * an index into the data. getView reuses or inflates a cell per slot and binds it as a folder
 * (tapping opens LibraryFolderDialog with its subfolders and products) or as a product (status,
 * new badge, favourite and action listeners). Filtering goes through SearchFilter, which always
 * searches the original list held in allItems and replaces mData with the matches. The recursive
 * helpers fill the shared scratch lists matchedFolders and matchedIssues during performFiltering,
 * which merges and clears them. publishResults then swaps the list and calls notifyDataSetChanged.
 */
package com.alvavex.svenbenny.whitelabelapplication.library

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.amilink.starter2016.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ImageUrlBuilder
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductActions
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewFinder

/**
 * mData is the list currently shown; publishResults reassigns it, so it can point at a filtered
 * list rather than the one passed in. mActivity is cast to FragmentActivity and AlvaVexActivity
 * further down, so it must be both for those calls to succeed.
 */
class LibraryGridAdapter(val mActivity: Activity, var mData: List<Any>) : BaseAdapter(), Filterable {

    /**
     * The keys name the Bundle arguments given to LibraryFolderDialog: the folder's contents as a
     * Serializable list and its name.
     */
    companion object {
        val folderDataKey: String
            get() = KEY_FOLDER_DATA

        private val KEY_FOLDER_DATA = "mFolderData"
        val folderTitleKey: String
            get() = KEY_FOLDER_TITLE

        private val KEY_FOLDER_TITLE = "mFolderTitle"
    }

    /**
     * Captures the constructor's list before any filtering reassigns mData, so every search runs
     * against the full data.
     */
    private val allItems = mData
    /**
     * Overwritten on each product bind, so it holds the product bound most recently in getView.
     */
    private var product: ProductInfo? = null
    /**
     * Every count and width below is divided by this value, so the resource must be non-zero.
     */
    private val columns: Int = mActivity.resources.getInteger(R.integer.library_grid_items)
    /**
     * Keyed by the product id as a string; a stored true makes the product's new badge visible.
     */
    private val prefs: SharedPreferences = mActivity.getSharedPreferences(IssueManager.newIssuesPrefsName, Context.MODE_PRIVATE)

    /**
     * Walks the data to the given data index, not a row position, and returns null when the index
     * is past the end.
     */
    override fun getItem(position: Int): Any? {
        var i = 0
        for (t in mData) {
            if (i == position) {
                return t
            }
            i++
        }
        return null
    }

    override fun getCount(): Int {
        // Rounds up so a partly filled last row still counts: 7 items in 3 columns gives ceil(7 /
        // 3) = 3 rows, and an empty list gives 0.
        return Math.ceil(((1f * mData.size) / columns).toDouble()).toInt()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // The width comes from the parent, then from the recycled row, and is 0 when neither is
        // known.
        val parentWidth = parent?.width ?: view?.width ?: 0
        val cellWidth = parentWidth / columns
        val margin = mActivity.resources.getDimension(R.dimen.library_horizontal_margin).toInt()
        // The sizes share one row width. With width 900, 3 columns and margin 24: cellWidth 300
        // and itemWidth 300 − (8 + 24) = 268. The margins set at the end (24+12, 12+12, 12+24) add
        // 96, and 3 × 268 + 96 = 900.
        val itemWidth = cellWidth - (margin / columns + margin)
        // A recycled row keeps its cells, which are rebound in place; otherwise a new empty row is
        // created.
        val layout = view as LinearLayout? ?: LinearLayout(mActivity).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Each row holds `columns` cells; cells past the end of the data stay as invisible placeholders.
        for (i in 0 until columns) {
            // Maps a row slot to a data index: row 2, slot 1 with 3 columns gives 2 × 3 + 1 = 7.
            val index = position * columns + i
            var cell = layout.getChildAt(i)
            var addCell = cell == null
            if (index < mData.size) {
                val `object` = getItem(index)
                // A cell that is not a ProductItemView (such as a plain placeholder View) fails
                // the safe cast and is replaced by a freshly inflated tile.
                val productTile = cell as? ProductItemView
                        ?: LayoutInflater.from(mActivity).inflate(R.layout.issue_list_item, null, false) as ProductItemView
                cell = productTile
                val thumbnail = ViewFinder.find<ImageView>(cell, R.id.image)
                val thumbnailFrame = ViewFinder.find<View>(cell, R.id.issue_thumbnail_frame)
                val title = ViewFinder.find<TextView>(cell, R.id.product_title)
                val description = ViewFinder.find<TextView>(cell, R.id.product_description)
                val progressTextView = ViewFinder.find<TextView>(cell, R.id.download_textview)
                val badgeNewText = ViewFinder.find<View>(cell, R.id.badge_frame)
                val buyButton = ViewFinder.find<Button>(cell, R.id.purchase_button)
                val downloadButton = ViewFinder.find<Button>(cell, R.id.download_button)
                val downloadCancelButton = ViewFinder.find<Button>(cell, R.id.download_cancel_button)
                val readButton = ViewFinder.find<Button>(cell, R.id.read_button)
                val favoriteCheckBox = ViewFinder.find<FavoriteStarView>(cell, R.id.favorite_button)
                val progressBar = ViewFinder.find<ProgressBar>(cell, R.id.download_progress)

                // A reused tile may have been bound as a product before, so this branch hides
                // every product-only control.
                if (`object` is Folders.SubFolders) {
                    val folder = `object`
                    val service = FulfillmentService.getInstance()
                    var folderImageUrl: String? = null
                    // A remote folder image is used only when the service is bound and its config
                    // has a folder image template; otherwise the default folder drawable is
                    // loaded.
                    if (service != null && service.isBound) {
                        val appConfig = service.appConfig
                        appConfig?.folder_image_url_template?.let {
                            folderImageUrl = ImageUrlBuilder.build(it, folder.id, false)
                        }
                    }
                    folderImageUrl?.let {
                        // The disk cache is skipped while the memory cache stays enabled, and the
                        // default folder image shows until loading ends.
                        Glide.with(mActivity).load(it).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false).placeholder(R.drawable.default_folder)).into(thumbnail!!)
                    } ?: Glide.with(mActivity).load(R.drawable.default_folder).into(thumbnail!!)
                    description?.visibility = View.GONE
                    progressTextView!!.visibility = View.GONE
                    badgeNewText!!.visibility = View.GONE
                    buyButton!!.visibility = View.GONE
                    downloadButton!!.visibility = View.GONE
                    downloadCancelButton!!.visibility = View.GONE
                    readButton!!.visibility = View.GONE
                    favoriteCheckBox!!.visibility = View.GONE
                    progressBar!!.visibility = View.GONE
                    // The thumbnail frame is about 1.33 times the inner item width: itemWidth 268
                    // with padding 8 gives 1.33 × (268 − 16) = 335.
                    val thumbHeight = (1.33f * (itemWidth * 1.0f - 2.0f * mActivity.resources.getDimension(R.dimen.grid_item_padding))).toInt()
                    val params = thumbnailFrame!!.layoutParams
                    params.height = thumbHeight
                    thumbnailFrame.layoutParams = params
                    thumbnail!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Opens a dialog listing the folder's subfolders first, then the
                            // products whose id is in the folder's issue_ids, in productAdapter
                            // order.
                            val newBundle = ArrayList<Any>()
                            val matchedIssues = ArrayList<ProductInfo>()
                            val subFolders = folder.sub_folders!!
                            newBundle.addAll(subFolders)

                            val issueManager = IssueManager.getInstance()
                            // A product is added once for each time its id appears in issue_ids,
                            // so repeated ids give repeated entries.
                            for (item in issueManager!!.productAdapter) {
                                var i = 0
                                while (i < folder.issue_ids!!.size) {
                                    if (item.id == folder.issue_ids!![i]) {
                                        matchedIssues.add(item)
                                    }
                                    i++
                                }
                            }
                            newBundle.addAll(matchedIssues)

                            val fragment = LibraryFolderDialog()
                            val args = Bundle()
                            args.putSerializable(folderDataKey, newBundle)
                            args.putString(folderTitleKey, folder.name)
                            fragment.arguments = args
                            // The activity cast throws unless mActivity is a FragmentActivity.
                            fragment.show((mActivity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")
                        }
                    })
                    title!!.setText(folder.name)
                }

                // Only description is made visible again here; whether the other controls reappear
                // is left to setProduct and showStatus.
                if (`object` is ProductInfo) {
                    val issue = `object`
                    product = issue
                    productTile.setProduct(issue)
                    description?.visibility = View.VISIBLE

                    val status = issue.status
                    // The pair is applied as (current, max) and is set only while downloading or
                    // queued; other statuses leave the bar's old values.
                    if (status == ProductInfo.STATUS_DOWNLOADING || status == ProductInfo.STATUS_QUEUED) {
                        val progress = issue.progress
                        progressBar!!.max = progress.second.toInt()
                        progressBar.progress = progress.first.toInt()
                    }

                    productTile.showStatus()
                    badgeNewText?.let {
                        // With no stored flag for this id the badge is hidden.
                        it.visibility = if (prefs.getBoolean(issue.id.toString(), false)) View.VISIBLE else View.GONE
                    }

                    if (favoriteCheckBox != null) {
                        // For productType 1 the favourite star is hidden; other types get the star
                        // bound.
                        if (issue.productType == 1) {
                            favoriteCheckBox.visibility = View.GONE
                        } else {
                            // The listener is detached before setting the checked state, so
                            // restoring the state on a reused tile does not fire this or a
                            // previous binding's listener.
                            favoriteCheckBox.setOnCheckedChangeListener(null)
                            favoriteCheckBox.isChecked = issue.isFavorite
                            favoriteCheckBox.setOnCheckedChangeListener(ProductActions.DownloadCheckListener(issue, badgeNewText!!, mActivity as AlvaVexActivity))
                        }
                    }

                    // Each rebind replaces the listeners, so a reused tile always acts on the
                    // product it now shows.
                    downloadButton!!.setOnClickListener(ProductActions.DownloadClickListener(issue, badgeNewText!!, null))
                    downloadCancelButton!!.setOnClickListener(ProductActions.CancelClickListener(issue, badgeNewText, null))
                    buyButton!!.setOnClickListener(ProductActions.PurchaseClickListener(issue, badgeNewText, null))

                    val fragmentManager = (mActivity as FragmentActivity).supportFragmentManager
                    // The content type picks the read action; any type other than "pdf", "html" or
                    // "video" falls back to ReadClickListener.
                    when (issue.contentType) {
                        "pdf" -> readButton!!.setOnClickListener(ProductActions.PdfReadClickListener(issue, badgeNewText, fragmentManager))
                        "html" -> readButton!!.setOnClickListener(ProductActions.PreviewClickListener(issue, badgeNewText, fragmentManager))
                        "video" -> readButton!!.setOnClickListener(ProductActions.MediaClickListener(issue, badgeNewText, fragmentManager))
                        else -> readButton!!.setOnClickListener(ProductActions.ReadClickListener(issue, badgeNewText, fragmentManager))
                    }

                    Glide.with(mActivity as FragmentActivity).load(issue.imageUrl)
                            .apply(RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(false)
                                    .placeholder(R.drawable.default_folder)).into(thumbnail!!)

                    val thumbHeight = (1.33f * (itemWidth * 1.0f - 2.0f * mActivity.resources.getDimension(R.dimen.grid_item_padding))).toInt()
                    val params = thumbnailFrame!!.layoutParams
                    params.height = thumbHeight
                    thumbnailFrame.layoutParams = params

                    // A thumbnail tap matches the read button for the three known types, but the
                    // fallback here is BadgeClickListener rather than ReadClickListener.
                    when (issue.contentType) {
                        "pdf" -> thumbnail.setOnClickListener(ProductActions.PdfReadClickListener(issue, badgeNewText, fragmentManager))
                        "html" -> thumbnail.setOnClickListener(ProductActions.PreviewClickListener(issue, badgeNewText, fragmentManager))
                        "video" -> thumbnail.setOnClickListener(ProductActions.MediaClickListener(issue, badgeNewText, fragmentManager))
                        else -> thumbnail.setOnClickListener(ProductActions.BadgeClickListener(issue, badgeNewText, fragmentManager))
                    }

                    title!!.setText(issue.title)
                    description?.setText(issue.description)
                }
                // When the slot's view was replaced by a new tile, the old child is removed and
                // the new one is added at the same index below, so slot order stays equal to data
                // order.
                if (cell !== layout.getChildAt(i)) {
                    if (layout.getChildAt(i) != null) {
                        layout.removeView(layout.getChildAt(i))
                    }
                    addCell = true
                }
                // The slot may have been a hidden past-end placeholder in an earlier binding.
                cell.setVisibility(View.VISIBLE)
            } else {
                // Whatever view already sits in a past-end slot is kept and hidden. INVISIBLE
                // keeps its space, so the cells of a short last row keep the same widths and
                // positions as full rows.
                if (cell == null) {
                    cell = View(mActivity)
                }
                cell!!.visibility = View.INVISIBLE
            }
            if (addCell) {
                layout.addView(cell, i)
            }

            // A cell inflated with no parent gets LinearLayout params when addView adds it, so the
            // cast holds for views added here.
            val lp = cell.layoutParams as LinearLayout.LayoutParams
            lp.width = itemWidth
            // Outer edges get the full margin and inner edges half. With a single column the first
            // branch wins, giving margin on the left and margin / 2 on the right.
            if (i == 0) {
                lp.setMargins(margin, 0, margin / 2, 0)
            } else if (i == columns - 1) {
                lp.setMargins(margin / 2, 0, margin, 0)
            } else {
                lp.setMargins(margin / 2, 0, margin / 2, 0)
            }
            cell.layoutParams = lp
        }
        return layout
    }

    /**
     * Created once on first use and bound to allItems, so later filters never see a filtered
     * mData.
     */
    private var searchFilter: SearchFilter? = null
    /**
     * Scratch lists shared across filter runs: the helpers append to them, and performFiltering
     * copies their contents into the result and then clears them.
     */
    internal var matchedFolders = ArrayList<Any>()
    internal val matchedIssues = ArrayList<Any>()

    override fun getFilter(): Filter {
        if (searchFilter == null) {
            searchFilter = SearchFilter(allItems)
        }
        return searchFilter!!
    }

    inner class SearchFilter(private val mFolderData: List<Any>) : Filter() {
        /**
         * Matching is a case-insensitive substring test. Top-level products are checked on title
         * or description, and top-level folders are handed to the two helpers. The result lists
         * matching top-level products, then matched folder copies, then matched issues, and a null
         * or empty constraint returns the whole list.
         */
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val results = Filter.FilterResults()
            // if constraint is a valid String.
            var list = ArrayList<Any>()
            if (constraint != null && constraint.isNotEmpty()) {
                for (i in mFolderData.indices) {
                    if (mFolderData[i] is Folders.SubFolders) {
                        val subFolder = mFolderData[i] as Folders.SubFolders
                        collectFolderMatches(subFolder, constraint)
                        searchSubFolders(subFolder, constraint)
                    } else {
                        if (mFolderData[i] is ProductInfo) {
                            val p = mFolderData[i] as ProductInfo
                            // Title and description must both be non-null here, since `!!` throws
                            // on either.
                            if (p.title!!.lowercase().contains(constraint.toString().lowercase())
                                    || p.description!!.lowercase().contains(constraint.toString().lowercase())) {
                                list.add(p)
                            }
                        }
                    }
                }
                if (matchedFolders.isNotEmpty()) {
                    list.addAll(matchedFolders)
                    matchedFolders.clear()
                    try {
                        if (list.size > 1) {
                            // distinct keeps the first occurrence of items equal under their
                            // equals. Folder copies are new objects, so whether they collapse
                            // depends on how SubFolders defines equality.
                            list = ArrayList(list.distinct())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (matchedIssues.isNotEmpty()) {
                    list.addAll(matchedIssues)
                    matchedIssues.clear()
                    try {
                        if (list.size > 1) {
                            list = ArrayList(list.distinct())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // set the Filtered result to return
                results.count = list.size
                results.values = list
            }
            else {
                // The unfiltered path returns the same list object held in allItems, so mData then
                // refers to it again.
                results.count = mFolderData.size
                results.values = mFolderData
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            // the shown items are replaced with the filtered values
            results?.let {
                if (it.values != null) {
                    // The new list also changes getCount, since rows are derived from mData.size.
                    // An empty result clears the scratch lists as well.
                    mData = it.values as MutableList<Any>
                    if (mData.isEmpty()) {
                        matchedFolders.clear()
                        matchedIssues.clear()
                    }
                    notifyDataSetChanged()
                }
            }
        }

        // Adds the first issue of the folder whose title or description matches to matchedIssues.
        private fun searchSubFolders(subFolders: Folders.SubFolders, searchWord: CharSequence): Boolean {
            // For each product in productAdapter order, looks for its id among the folder's
            // issue_ids. foundIssue is not reset between products, so it keeps the last match. As
            // soon as foundIssue's title or description matches, it is added and the method
            // returns, so that folder's nested folders are not searched. The return values of the
            // recursive calls are ignored.
            val subFoldersInternalSubFolders = subFolders.sub_folders

            val manager = IssueManager.getInstance()
            var foundIssue : ProductInfo? = null
            for (item in manager!!.productAdapter) {
                var i = 0
                while (i < subFolders.issue_ids!!.size) {
                    if (item.id == subFolders.issue_ids!![i]) {
                        foundIssue = item
                        break
                    }
                    i++
                }
                foundIssue?.let {
                    if (it.title!!.lowercase().contains(searchWord.toString().lowercase())
                            || it.description!!.lowercase().contains(searchWord.toString().lowercase())) {
                        matchedIssues.add(it)
                        return true
                    }
                }
            }

            if (subFoldersInternalSubFolders != null && subFoldersInternalSubFolders.size > 0) {
                for (i in 0 until subFoldersInternalSubFolders.size) {
                    val subSubFolder = subFoldersInternalSubFolders[i]
                    // A nested folder whose name matches is not searched; it is picked up by
                    // collectFolderMatches. Its siblings still are.
                    if (subSubFolder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                        continue
                    }
                    searchSubFolders(subSubFolder, searchWord)
                }
            }
            return false
        }

        // Adds a copy of every folder in the tree whose name matches to matchedFolders.
        private fun collectFolderMatches(internalSubFolder: Folders.SubFolders, searchWord: CharSequence) {
            // The test runs on the folder name only, and a copy with the same name, children,
            // issue ids and id is what gets stored.
            if (internalSubFolder.name!!.lowercase().contains(searchWord.toString().lowercase())) {
                val subFolder = Folders.SubFolders()
                subFolder.name = internalSubFolder.name
                subFolder.sub_folders = internalSubFolder.sub_folders
                subFolder.issue_ids = internalSubFolder.issue_ids
                subFolder.id = internalSubFolder.id
                matchedFolders.add(subFolder)
                if (matchedFolders.size > 1) {
                    // Duplicates are removed after each addition, using the same equals-based
                    // distinct as performFiltering.
                    val distFold = matchedFolders.distinct()
                    try {
                        matchedFolders = ArrayList(distFold)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // The whole tree is searched whether or not this folder matched. Searching "news" in a
            // folder "News" that contains "Sports News" collects both.
            val subSubFolder = internalSubFolder.sub_folders

            if (subSubFolder != null && subSubFolder.isNotEmpty()){
                subSubFolder.forEach {
                    collectFolderMatches(it, searchWord)
                }
            }
        }
    }
}
