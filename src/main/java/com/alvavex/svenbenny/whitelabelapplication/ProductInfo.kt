/*
 * Describes one catalogue entry and derives the state its tile shows. downloadStatus tracks only
 * the download, while status also takes purchase and entitlement into account. Entries come from
 * the backend, from bindSubscription, or from an issue directory through the File constructor.
 * ProductAdapter swaps in fresh entries and calls keepStateOf so that download state and progress
 * listeners carry over. Progress listeners are not serialized and are rebuilt on demand, and a
 * change to isFavorite notifies the adapter's observers.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import com.amilink.starter2016.R
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.billing.BillingProduct
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import rx.functions.Action1
import java.io.File
import java.io.Serializable
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One issue (productType 0) or subscription (productType 1) of the catalogue. IssueManager fills
 * it from the backend; an issue directory on disk gives one too. It travels as an intent extra.
 */
class ProductInfo(@Suppress("UNUSED_PARAMETER") context: Context?) : Serializable {

    /**
     * Stays -1 for a disk issue whose directory name is not a number.
     */
    var id: Long = -1
    /**
     * The first sort key of ProductInfoComparator.
     */
    var position: Int = 0
    var title: String? = null
    var description: String? = null
    var isPurchasable: Boolean = false
    /** The backend's type, e.g. "subscriptions-api". */
    var type: String? = null
    /**
     * The store sku; bindSubscription sets it, and isPurchasable follows from whether it is null.
     */
    var productIdentifier: String? = null
    /**
     * 0 for an issue and 1 for a subscription, as bindSubscription sets it; it is also a sort key
     * after the release date.
     */
    var productType: Int = 0
    var isEntitled: Boolean = false
    /**
     * Read from mib_id.txt by the disk constructor; 0 when that file is missing or does not hold a
     * number.
     */
    var mibId: Int = 0
    var contentId: Int = 0
    var contentUrl: String? = null
    var contentType: String? = null
    var isAvailable: Boolean = true
    var isRemoved: Boolean = false
    /** A change shows in the lists at once, the Favorites section and the "My issues" page among them. */
    var isFavorite: Boolean = false
        set(value) {
            // Compared before the assignment, so setting the value it already has sends no
            // notification.
            val changed = field != value
            field = value
            // Goes to IssueManager's shared ProductAdapter, whose observable delivers the change
            // on the main thread.
            if (changed) IssueManager.getInstance()!!.productAdapter.notifyItemsChanged()
        }
    var previewImages: MutableList<String>? = null
    var imageUrl: String? = null
    /**
     * The second sort key, newest first; a null date sorts as time 0.
     */
    var releasedAt: Date? = null
    /** The issue directory: issuesDirectory + id. */
    var downloadPath: String? = null
    /** The issue directory the reader opens; the download path unless set apart. */
    var mibPath: String? = null
        get() = field ?: downloadPath
    /** Where a re-download is written before it replaces the issue directory. */
    var localPath: String? = null
    /**
     * price, currency and priceMicros come from setStoreProduct.
     */
    var price: String? = null
    var currency: String? = null
    var priceMicros: Long = 0
    /**
     * Byte or entry counts, set through setProgress and read back through progress.
     */
    var downloadedBytes: Long = 0
    var totalBytes: Long = 0

    /**
     * Changed only by setPurchased and the disk constructor; status reads it.
     */
    private var purchased = false
    val isPurchased: Boolean
        get() = purchased

    /** The download state alone, one of the STATUS_* download values. */
    var downloadStatus: Int = STATUS_NOT_DOWNLOADED
        /**
         * Changed through setStatus, the disk constructor and keepStateOf.
         */
        private set

    /**
     * What the tile acts on: a download in progress, failed or expired shows as such; otherwise an
     * owned or free product shows as owned or free, downloaded or not.
     */
    val status: Int
        get() = when {
            // Example: downloadStatus 3 (downloading) wins even for a purchased issue; 4
            // (downloaded) with purchased gives 9 (owned); 0 with isEntitled and no purchase gives
            // 8 (free). Owned and free products no longer show whether they are downloaded, so
            // read downloadStatus for that.
            downloadStatus != STATUS_NOT_DOWNLOADED && downloadStatus != STATUS_DOWNLOADED -> downloadStatus
            purchased -> STATUS_OWNED
            isEntitled -> STATUS_FREE
            else -> downloadStatus
        }

    /** Progress so far and its maximum: bytes while downloading, entries while extracting. */
    val progress: Pair<Long, Long>
        get() = Pair(downloadedBytes, totalBytes)

    /**
     * Transient, so a deserialized copy starts with null and progressListeners builds a new list;
     * listeners are never serialized.
     */
    @Transient
    private var listeners: MutableList<ProgressListener>? = null
    /**
     * Created lazily as a copy-on-write list, so listeners can be added or removed while another
     * thread iterates over them to notify them.
     */
    val progressListeners: MutableList<ProgressListener>
        get() = listeners ?: CopyOnWriteArrayList<ProgressListener>().also { listeners = it }

    /** Reads an issue directory: its name is the id, mib_id.txt the downloaded mib id. */
    constructor(issueDir: File, context: Context) : this(context) {
        // A directory named "1234" gives id 1234, while "special" gives -1; ProductAdapter then
        // tells such issues apart by their path.
        id = issueDir.name.toLongOrNull() ?: -1
        title = issueDir.name
        downloadPath = issueDir.absolutePath
        // The text is trimmed, so "17" followed by a newline reads as 17.
        mibId = File(issueDir, "mib_id.txt").takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() ?: 0
        if (File(issueDir, "index.html").exists()) contentType = "html"
        // Anything on disk counts as purchased and downloaded, so status reports it as owned.
        purchased = true
        downloadStatus = STATUS_DOWNLOADED
    }

    fun setStatus(status: Int) {
        // Sets only the download state; for 0 and 4, status still lets purchase and entitlement
        // decide.
        downloadStatus = status
    }

    fun setPurchased(purchased: Boolean) {
        this.purchased = purchased
    }

    /**
     * Takes any Number, so Int and Long counts both fit; the second value is the maximum.
     */
    fun setProgress(progress: Number, numEntries: Number) {
        downloadedBytes = progress.toLong()
        totalBytes = numEntries.toLong()
    }

    fun setStoreProduct(product: BillingProduct) {
        price = product.price
        currency = product.currency
        priceMicros = product.priceMicros
    }

    /**
     * Reuses this object as a subscription: id, type, title, description and sku are overwritten,
     * and other fields keep their values.
     */
    fun bindSubscription(subscription: ServicePlusSubscription) {
        id = subscription.id
        productType = 1
        title = subscription.title
        description = subscription.description
        // The key comes from PurchaseManager's storeType; PurchaseManager.getInstance always
        // returns an instance, so the !! holds.
        productIdentifier = subscription.getProductIdentifier(PurchaseManager.getInstance()!!.getStoreKeyForIssue())
        // No sku for this store means the subscription cannot be bought here.
        isPurchasable = productIdentifier != null
    }

    /** Reads the issue's favourite flag from the favorites service, when it runs. */
    fun refreshFavorite() {
        // toBlocking().single() blocks the calling thread until isFav emits its one value; the
        // assignment goes through the isFavorite setter, so lists refresh when the flag changes.
        FavoritesService.instance?.let { isFavorite = it.isFav(id.toString()).toBlocking().single() }
    }

    /**
     * Shares the title as plain text, with the app name as the subject.
     */
    fun shareIntent(context: Context): Intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_TEXT, title)

    /** Takes over the download state of the entry this one replaces in the adapter. */
    internal fun keepStateOf(old: ProductInfo) {
        // Without this check, replacing an entry with itself would add every listener to its own
        // list a second time.
        if (old === this) return
        // A fresh entry in state 0 takes the old state, for example 3 while downloading; an entry
        // that already says 4 keeps 4.
        if (downloadStatus == STATUS_NOT_DOWNLOADED) downloadStatus = old.downloadStatus
        // Byte counts are copied even when the new entry keeps its own state.
        downloadedBytes = old.downloadedBytes
        totalBytes = old.totalBytes
        // Listeners registered on the old object carry over to the new one.
        progressListeners.addAll(old.progressListeners)
    }

    interface ProgressListener {
        fun onProgress(downloaded: Long, total: Long, wasDownloading: Boolean)
    }

    /** Sets the product's favourite flag from FavoritesService.isFav. */
    class FavoriteResultAction(private val info: ProductInfo) : Action1<Boolean> {
        override fun call(favorite: Boolean) {
            // Goes through the setter, so lists hear of it only when the flag actually changes.
            info.isFavorite = favorite
        }
    }

    companion object {
        /**
         * A SimpleDateFormat pattern in which T and Z are literal text, so the pattern carries no
         * zone; the formatter's time zone decides how the times are read.
         */
        const val RELEASE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

        /**
         * Download states 0 to 7, as held in downloadStatus.
         */
        const val STATUS_NOT_DOWNLOADED = 0
        const val STATUS_QUEUED = 1
        const val STATUS_METADATA_LOADED = 2
        const val STATUS_DOWNLOADING = 3
        const val STATUS_DOWNLOADED = 4
        const val STATUS_PROCESSING = 5
        const val STATUS_FAILED = 6
        const val STATUS_EXPIRED = 7
        /**
         * 8 and 9 are the values status derives from entitlement and purchase; other classes read
         * them through getStatusFree and getStatusOwned.
         */
        private const val STATUS_FREE = 8
        private const val STATUS_OWNED = 9

        /** Suffixes of the download state keys: "<id>" + key. */
        const val downloadIdKey = "_download_id"
        const val formatKey = "_format"

        fun getStatusFree(): Int = STATUS_FREE

        fun getStatusOwned(): Int = STATUS_OWNED
    }
}
