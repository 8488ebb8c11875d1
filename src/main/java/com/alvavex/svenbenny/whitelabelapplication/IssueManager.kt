/*
 * Keeps one shared catalogue of issues and subscriptions and drives their download, purchase,
 * badge and favorite state. onCreate binds the fulfillment, favorites and download services. Once
 * the fulfillment service is connected and its app config is loaded, initialize requests the
 * library; the library callback sets new-issue badges, clears expired and deleted issues from
 * disk, and then asks for issues, subscriptions and owned-subscription checks. Backend results
 * become ProductInfo entries on one worker thread, are added to productAdapter, priced through
 * PurchaseManager, and then merged with folders into folderAdapter. Downloads go through
 * MIBDownloadManager with one DownloadCallback per issue id, and EventBus events for purchases,
 * decompression and badges arrive through the onEvent methods.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.util.LongSparseArray
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.amilink.starter2016.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.utils.RxSchedulers
import com.alvavex.svenbenny.applib.viewer.IssuePreferences
import com.alvavex.svenbenny.billing.BillingProduct
import com.alvavex.svenbenny.mibkit.analytics.VerticalEventTracker
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadManager
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ImageUrlBuilder
import com.alvavex.svenbenny.serviceplus.AppConfigCallback
import com.alvavex.svenbenny.serviceplus.FoldersCallback
import com.alvavex.svenbenny.serviceplus.IssuesCallback
import com.alvavex.svenbenny.serviceplus.LibraryCallback
import com.alvavex.svenbenny.serviceplus.SubscriptionsCallback
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductListAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.download.DownloadTracker
import com.alvavex.svenbenny.whitelabelapplication.library.FolderAdapter
import de.greenrobot.event.EventBus
import java.io.File
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.apache.commons.io.FileUtils

/**
 * The constructor is private, so the only instance comes from getInstance in the companion object.
 * Building it registers it with the default EventBus, so the onEvent and onEventMainThread methods
 * below receive events from that moment on.
 */
public class IssueManager private constructor() {

    /**
     * Holds every ProductInfo, with issues as productType 0 and subscriptions as productType 1.
     * Lookups throughout go through findProduct(id, type), and callbacks find entries by id each
     * time rather than holding on to them.
     */
    var productAdapter: ProductAdapter = ProductAdapter()
    var folderAdapter: FolderAdapter = FolderAdapter()
    /**
     * Set by onCreate. Preference reads, toasts and ProductInfo construction in the listeners use
     * it with !!, so they expect onCreate to have run first.
     */
    var context: Context? = null
    /**
     * True from onCreate until it is reset. While it is false, the library and folder callbacks
     * drop their results and startDownload does nothing.
     */
    var resumed: Boolean = false
        set(value) {
            field = value
            // An activity created while another still held the manager (a restart for a new
            // config) has it start again once the other one has ended it and gone.
            if (!value) startAgain?.let {
                startAgain = null
                // Posting to the main looper defers the restart until the current call has
                // returned. The isEmpty check skips the restart when no activity is left on
                // ActivityStack.
                Handler(Looper.getMainLooper()).post { if (!ActivityStack.getInstance()!!.isEmpty()) onCreate(it) }
            }
        }
    /**
     * The context of an onCreate call that arrived while resumed was still true. A later call
     * overwrites it, so only the latest one is restarted, and the resumed setter consumes it once.
     */
    private var startAgain: Context? = null

    /**
     * Set when the favorites service connects and cleared when it disconnects. deleteIssue and the
     * expired and deleted issue processing send their removal messages through it.
     */
    var favoritesMessenger: Messenger? = null
    var favoritesBound: Boolean = false
    /**
     * Read by the worker-thread listeners before they touch the service, because the service may
     * disconnect between a callback being queued and the moment it runs.
     */
    var fulfillmentBound: Boolean = false
    var fulfillmentService: FulfillmentService.LocalBinder? = null
    /**
     * Set when the download service connects. startDownload and cancelDownload use it with !!, so
     * they expect that connection to be in place.
     */
    var downloadManager: MIBDownloadManager? = null
    var downloadTracker: DownloadTracker? = null
    /**
     * The last folder list from the backend. mergeProducts puts it in front of the unmapped
     * issues.
     */
    var folders: List<Folders>? = ArrayList()
    /**
     * Cache filled by listUnmappedIssueIds on every call that finds a library.
     */
    private var unmappedIssueIds: List<Long> = ArrayList()

    /**
     * Read once from the app resources when the singleton is built.
     */
    var templateType: String = WhiteLabelApplication.getInstance().getResources().getString(R.string.app_template_type)

    /**
     * Receives each library load. It rewrites the badge preferences, removes expired and deleted
     * issue directories, and then fans out into the issues, subscriptions and owned-subscription
     * requests whose listeners are defined below.
     */
    private val libraryListener: LibraryCallback = object : LibraryCallback {

        override fun onLibrary(library: Library?) {
            // A library that arrives after the manager stopped leaves the preferences and disk
            // untouched.
            if (!resumed) return

            if (library != null) {
                //
                // Inspect the new issues and setup the badges
                //

                val badgePrefs: SharedPreferences = context!!.getSharedPreferences(newIssuesPrefsName, Context.MODE_PRIVATE)
                val badgeEditor = badgePrefs.edit()

                val maxNewBadges: Int
                // On the very first run only one issue is badged. For example, with eight unseen
                // issues the first is stored true and the other seven false, giving a count of 1.
                // On the next run, with three more unseen issues and a cap of 5, the still-true
                // first issue and the three new ones give a count of 4.
                val firstTimeStartupPrefs = context!!.getSharedPreferences("firstStart", Context.MODE_PRIVATE)
                if (firstTimeStartupPrefs.getBoolean("firstStart", true)) { // Only 1 issue should be marked as a new item on initial startup
                    // Committed synchronously, so a second library load in the same session
                    // already uses the normal cap.
                    firstTimeStartupPrefs.edit().putBoolean("firstStart", false).commit()
                    maxNewBadges = 1
                } else {
                    maxNewBadges = MAX_NEW_BADGES
                }

                val available = library.available_issues

                var badgeCount = 0
                if (available != null) {
                    for (availId in available) {
                        // Both ids never seen before and ids still stored as true count as new. An
                        // id stored false, whether over the cap or cleared by RemoveBadgeEvent,
                        // stays false and is not written again.
                        val isNew = badgePrefs.getBoolean(availId.toString(), true)
                        if (isNew) {
                            if (badgeCount < maxNewBadges) {
                                badgeEditor.putBoolean(availId.toString(), true)
                                badgeCount++
                            } else {
                                badgeEditor.putBoolean(availId.toString(), false)
                            }
                        }
                    }
                }

                // The stored count is replaced on each load instead of being added to.
                // RemoveBadgeEvent later decrements it.
                badgeEditor.putInt(newIssuesCountKey, badgeCount)
                badgeEditor.commit()

                /*
                Process issues that are expired (availability)...
                 */
                processExpiredProducts(library)

                /*
                Process issues that have been deleted from the backend...
                 */
                processDeletedIssues(library)

                /*
                Try to get issues from backend if possible
                 */
                if (null != fulfillmentService) {
                    // Answered through issuesListener, which does its work on the single worker
                    // executor.
                    fulfillmentService!!.service.getIssues(issuesListener)
                }

                /*
                Try to get subscriptions from backend if possible
                 */
                if (null != fulfillmentService) {
                    // Answered through subscriptionsListener. Its inventory callback also clears a
                    // pending refresh.
                    fulfillmentService!!.service.getSubscriptions(subscriptionsListener)
                }

                /*
                Verify the owned Google subscriptions.
                 */
                if (PurchaseManager.getInstance()!!.isReady && PurchaseManager.getInstance()!!.storeType == PurchaseManager.STORE_TYPE_GOOGLE) {
                    fulfillmentService!!.service.verifyOwnedSubscriptions(ownedSubscriptionsListener)
                } else if (AlvaVexActivity.isRefreshPending()) {
                    if (PurchaseManager.getInstance()!!.storeType == PurchaseManager.STORE_TYPE_GOOGLE) {
                        fulfillmentService!!.service.verifyOwnedSubscriptions(ownedSubscriptionsListener)
                    }
                }
            }
        }
    }

    /**
     * Stores the backend folder list and rebuilds folderAdapter from it. It drops the result when
     * the manager is not resumed.
     */
    private val folderListenerHolder: FoldersCallback = object : FoldersCallback {

        override fun onFolders(folders: Folders?) {
            if (!resumed) return

            if (folders != null) {
                this@IssueManager.folders = folders.foldersData
                if (fulfillmentService!!.service.library != null) { // Make sure issues and subscriptions are already parsed
                    // The folder view gets the folders followed by the unmapped issues that
                    // productAdapter already holds; see mergeProducts.
                    folderAdapter.setFolders(mergeProducts(productAdapter, this@IssueManager.folders))
                    folderAdapter.observable.notifyChanged()
                }
            }
        }
    }

    /*
    Callbacks/Listeners and holders for them...
     */

    /*
    Callbacks for the fulfillment service binding
     */
    val fulfillmentConnection = object : ServiceConnection {
        // The steps run in this order: store the binder, mark the service bound, show the complete
        // downloads already on disk, and then run initialize once an app config is present.
        // initialize reads the service, so it can only run after the binder is stored.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            fulfillmentService = service as FulfillmentService.LocalBinder
            fulfillmentBound = true

            // The directories already downloaded show up before any backend answer, because
            // getCollectionFromDisk only needs the issues directory.
            getCollectionFromDisk()?.let { productAdapter.addItems(it) }

            if (!fulfillmentService!!.service.isAppConfigLoaded) {
                fulfillmentService!!.service.getAppConfig(object : AppConfigCallback {
                    override fun onAppConfig(config: AppConfig?) {
                        // The callback removes itself so that it runs only once.
                        fulfillmentService!!.service.removeAppConfigCallback(this)
                        if (config != null) {
                            initialize()
                        } else {
                            // With no config, initialize is not called, so this connection never
                            // requests the library.
                            Toast.makeText(context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            } else {
                initialize()
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            fulfillmentService = null
            fulfillmentBound = false
        }
    }

    /**
     * ManagerHandler uses the no-argument Handler constructor, which binds it to the Looper of
     * whichever thread first calls getInstance, so that thread needs a Looper.
     */
    val replyMessenger = Messenger(ManagerHandler(this))

    /**
     * On connect it sends MSG_REGISTER_CLIENT with replyMessenger as replyTo. Messages sent back
     * to it are handled by ManagerHandler.
     */
    val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            favoritesMessenger = Messenger(service)
            favoritesBound = true

            val msg = Message.obtain(null, FavoritesService.MSG_REGISTER_CLIENT)
            msg.replyTo = replyMessenger

            try {
                // A RemoteException here is swallowed, and favoritesBound stays true.
                favoritesMessenger!!.send(msg)
            } catch (e: RemoteException) {
            }

        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            favoritesMessenger = null
            favoritesBound = false
        }
    }

    /**
     * Reads fulfillmentService with !!, so it depends on the fulfillment service having connected
     * first; onCreate binds the services in that order. It applies the progressive-download
     * setting, picks up the tracker, and re-syncs every product's download state.
     */
    val downloadConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            downloadManager = binder as MIBDownloadManager

            // When the config is not yet loaded, the progressive setting is applied later from the
            // config callback, and the tracker and status steps below run at once without waiting
            // for it.
            if (!fulfillmentService!!.service.isAppConfigLoaded) {
                fulfillmentService!!.service.getAppConfig(object : AppConfigCallback {
                    override fun onAppConfig(config: AppConfig?) {
                        fulfillmentService!!.service.removeAppConfigCallback(this)
                        if (config != null) {
                            downloadManager!!.setProgressiveDownload(config.progressive_download)
                        } else {
                            Toast.makeText(context, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            } else {
                downloadManager!!.setProgressiveDownload(fulfillmentService!!.service.appConfig!!.progressive_download)
            }
            // When the first read gives null, the tracker is read once more, but only if the
            // manager reports a DownloadTracker registered.
            downloadTracker = downloadManager!!.getTracker() as DownloadTracker?
            if (downloadTracker == null) {
                if (downloadManager!!.hasTracker(DownloadTracker::class.java)) {
                    downloadTracker = downloadManager!!.getTracker() as DownloadTracker?
                }
            }
            // Each product that is still queued or has its metadata loaded is checked again, so a
            // download that is still running gets its callback reattached after a rebind.
            for (product in productAdapter) {
                updateDownloadStatus(product)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            downloadManager = null
        }
    }

    init {
        // Registers the new instance for EventBus delivery to the onEvent and onEventMainThread
        // methods.
        EventBus.getDefault().register(this)
    }

    /**
     * Starts the manager with the app's context: binds the fulfillment, favorites and download
     * services, in that order, as the download connection needs the fulfillment service. Runs once
     * until WhiteLabelActivity.onDestroy resets resumed, and again after that when asked meanwhile.
     */
    fun onCreate(context: Context) {
        if (resumed) {
            // Saved so that the resumed setter can restart with this context once resumed turns
            // false.
            startAgain = context
            return
        }
        // context is set before resumed and the binds, because the connection callbacks read it.
        this.context = context
        resumed = true
        context.bindService(Intent(context, FulfillmentService::class.java), fulfillmentConnection, Context.BIND_AUTO_CREATE)
        context.bindService(Intent(context, FavoritesService::class.java), favoritesConnection, Context.BIND_AUTO_CREATE)
        context.bindService(Intent(context, MIBDownloadService::class.java), downloadConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * A single thread, so the issue, subscription and ownership results are processed one at a
     * time in the order they arrive.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Turns each backend issue into a ProductInfo, adds it to or removes it from productAdapter,
     * asks the store for prices, and finally requests the folders.
     */
    private val issuesListener = object : IssuesCallback {
        override fun onIssues(resultList: List<ServicePlusIssue>) {
            executor.execute {
                // Checked inside the task because the service can disconnect, or the context be
                // missing, after the callback has queued it.
                if (!fulfillmentBound || context == null) return@execute
                val library = fulfillmentService!!.service.library
                if (library == null) {
                    Logger.e(TAG, "Library is null when receiving issues from backend")
                    return@execute
                }

                val deletedIssueIds = library.deleted_issue_ids
                val entitlements = library.entitlements

                // Collects only the issues that have a store product identifier; this list is what
                // the inventory query below receives.
                val products = ArrayList<ProductInfo>(resultList.size)
                for (issue in resultList) {
                    val info = ProductInfo(context)
                    info.position = issue.position
                    info.title = issue.title
                    info.description = issue.description

                    val purchaseManager = PurchaseManager.getInstance()!!
                    // isPurchasable is set here only for the default store type, when the issue
                    // has a Google or a secondary identifier. With any other store type it keeps
                    // whatever value ProductInfo gives it.
                    if (purchaseManager.storeType == PurchaseManager.STORE_TYPE_DEFAULT) {
                        val googleProductId = issue.getProductIdentifier(PurchaseManager.getStoreKey(PurchaseManager.STORE_TYPE_GOOGLE))
                        if (googleProductId != null) {
                            info.isPurchasable = true
                        } else {
                            if (issue.getProductIdentifier(PurchaseManager.getStoreKey(PurchaseManager.STORE_TYPE_SECONDARY)) != null) {
                                info.isPurchasable = true
                            }
                        }
                    }

                    info.type = issue.type
                    // The identifier is taken with the store key of the current store, so the same
                    // issue can map to a different SKU on each store.
                    info.productIdentifier = issue.getProductIdentifier(PurchaseManager.getInstance()!!.getStoreKeyForIssue())
                    info.id = issue.id
                    // The favorite flag is requested asynchronously, and only when the favorites
                    // service instance exists. FavoriteResultAction applies the answer when it
                    // comes back.
                    FavoritesService.instance?.isFav(java.lang.Long.toString(info.id))?.compose(RxSchedulers.applySchedulers())?.subscribe(ProductInfo.FavoriteResultAction(info))
                    info.refreshFavorite()
                    // productType 0 marks an issue. Every findProduct(id, 0) lookup in this class
                    // depends on that value.
                    info.productType = 0
                    info.isEntitled = issue.isEntitled
                    // Falls back to content_id when mib_id is 0. For example, mib_id 0 with
                    // content_id 42 gives mibId 42, mib_id 7 gives 7, and 0 for both gives 0.
                    if (issue.mib_id == 0 && issue.content_id != 0) {
                        info.mibId = issue.content_id
                    } else {
                        info.mibId = issue.mib_id
                    }
                    info.contentId = issue.content_id
                    info.contentUrl = issue.content_url
                    if (issue.content_type != null) {
                        info.contentType = issue.content_type
                    }
                    // Every issue starts as available. The check after the adapter update clears
                    // this for issues that have no product identifier and no entitlement.
                    info.isAvailable = true
                    info.previewImages = ArrayList()

                    // The image URL and download path are set only once the app config is loaded.
                    // Without them, updateDownloadStatus returns early, because the download path
                    // is null.
                    val current = FulfillmentService.getInstance()
                    if (null != current && null != current.appConfig && current.isAppConfigLoaded) {
                        info.imageUrl = ImageUrlBuilder.build(current.appConfig!!.issue_image_url_template!!, info.id, false)
                        // The id is appended straight onto issuesDirectory. startDownload,
                        // processExpiredProducts and processDeletedIssues build the same path the
                        // same way.
                        info.downloadPath = current.issuesDirectory + info.id.toString()
                    }

                    if (issue.previewImages != null) {
                        info.previewImages!!.addAll(issue.previewImages!!)
                    }

                    // Parsed with the default locale. A parse failure is printed and leaves
                    // releasedAt unset.
                    issue.released_at?.let {
                        try {
                            val releasedAtDF = SimpleDateFormat(ProductInfo.RELEASE_DATE_FORMAT, Locale.getDefault())
                            info.releasedAt = releasedAtDF.parse(it)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }

                    // An issue whose id is in the library's entitlements is marked purchased
                    // before it reaches the adapter.
                    if (entitlements != null && entitlements.contains(info.id)) {
                        info.setPurchased(true)
                    }

                    // Runs before the entry is added, so the status it settles on is already in
                    // place when the adapter holds the entry.
                    updateDownloadStatus(info)

                    // An issue listed in deleted_issue_ids is handed to removeItem instead of
                    // being added. processDeletedIssues has already removed its files.
                    if (deletedIssueIds != null && deletedIssueIds.contains(info.id)) {
                        productAdapter.removeItem(info)
                    } else {
                        productAdapter.addItem(info)
                    }

                    // For example, an issue with a SKU is queued for pricing. An issue without one
                    // is marked unavailable unless it is entitled, in which case it stays
                    // available.
                    if (!TextUtils.isEmpty(info.productIdentifier)) {
                        products.add(info)
                    } else {
                        if (!info.isEntitled) {
                            info.isAvailable = false
                        }
                    }
                }

                // Get the Product details, including price etc.
                val purchaseManager = PurchaseManager.getInstance()!!
                // The inventory result is keyed by issue id. Every issue in the adapter whose id
                // appears in it gets its store product; subscriptions are skipped here.
                purchaseManager.queryInventory(products, object : PurchaseManager.InventoryListener {
                    override fun onInventory(resultCode: Int, result: LongSparseArray<BillingProduct>?) {
                        // A failed or empty inventory leaves the prices unchanged.
                        if (resultCode != PurchaseManager.RESULT_OK || result == null) return
                        if (result.size() == 0) return

                        for (info in productAdapter) {
                            if (info.productType == 1) {
                                continue  // Subscriptions are handled by the subscriptions listener.
                            }
                            val key = info.id
                            val index = result.indexOfKey(key)
                            if (index >= 0) {
                                val product = result.get(key)!!
                                info.setStoreProduct(product)
                            }
                        }
                    }
                })

                // Notifies for the entries built above. setStoreProduct in the inventory callback
                // runs without a notify of its own.
                productAdapter.notifyItemsChanged()

                // Folders are requested only after the issues are in the adapter, so mergeProducts
                // can find the unmapped ones.
                fulfillmentService!!.service.getFolders(folderListenerHolder)
            }
        }

        override fun onFailure() {
            Logger.w(TAG, "Unable to get issues.")
        }

    }

    /**
     * Builds a ProductInfo for each backend subscription, marks the active ones unavailable, and
     * then prices them through the store.
     */
    private val subscriptionsListener = object : SubscriptionsCallback {
        override fun onSubscriptions(resultList: List<ServicePlusSubscription>) {
            // Subscription Info
            executor.execute {
                if (!fulfillmentBound || context == null) return@execute
                // The subscription image template is read with !! below, so a missing config ends
                // the task here.
                if (!fulfillmentService!!.service.isAppConfigLoaded) return@execute

                val products = ArrayList<ProductInfo>(resultList.size)
                val library = fulfillmentService!!.service.library
                if (library == null) {
                    Logger.e(TAG, "Library is null when receiving subscriptions from backend")
                    return@execute
                }

                val activeSubscriptions = library.activeSubscriptionProducts
                val imageTemplate = fulfillmentService!!.service.appConfig!!.subscription_image_url_template
                for (sub in resultList) {
                    val info = ProductInfo(context)
                    // bindSubscription copies the backend subscription into info.
                    info.bindSubscription(sub)
                    info.imageUrl = ImageUrlBuilder.build(imageTemplate!!, info.id, false)
                    // A subscription that the library lists as active is added, but marked
                    // unavailable.
                    if (activeSubscriptions != null && activeSubscriptions.contains(info.id)) {
                        info.isAvailable = false
                    }
                    productAdapter.addItem(info)
                    products.add(info)
                }

                val purchaseManager = PurchaseManager.getInstance()!!
                purchaseManager.queryInventory(products, object : PurchaseManager.InventoryListener {
                    override fun onInventory(resultCode: Int, result: LongSparseArray<BillingProduct>?) {
                        // A pending refresh is cleared whatever the result code; onFailure clears
                        // it too, so one subscriptions round always ends it.
                        if (AlvaVexActivity.isRefreshPending()) {
                            AlvaVexActivity.setRefreshPending(false)
                        }

                        if (resultCode != PurchaseManager.RESULT_OK || result == null) return
                        if (result.size() == 0) return

                        // Only subscriptions, productType 1, are matched against the result, by
                        // their id.
                        for (info in productAdapter) {
                            if (info.productType == 1) {
                                val product = result.get(info.id)
                                product?.let { info.setStoreProduct(it) }
                            }
                        }
                    }
                })
                productAdapter.notifyItemsChanged()
            }
        }

        override fun onFailure() {
            Logger.w(TAG, "Unable to get subscriptions.")
            if (AlvaVexActivity.isRefreshPending()) {
                AlvaVexActivity.setRefreshPending(false)
            }
        }

    }

    /**
     * Checks each subscription that the backend believes is owned against the billing helper. Any
     * that is not owned is removed on the backend, and the library is then reloaded once.
     */
    private val ownedSubscriptionsListener = object : SubscriptionsCallback {

        override fun onSubscriptions(resultList: List<ServicePlusSubscription>) {
            executor.execute {
                if (!fulfillmentBound) return@execute
                // An empty list returns at once, and no library reload follows.
                if (resultList.isEmpty()) return@execute

                var needRefresh = false
                for (subscription in resultList) {
                    val sku = subscription.getProductIdentifier(PurchaseManager.getInstance()!!.getStoreKeyForIssue())
                    // Type 1 asks the billing helper about a subscription rather than an issue.
                    val product = BillingProduct(sku, 1)

                    // Check if the subscription is owned before notifying the backend
                    try {
                        // When PurchaseManager is not ready, every subscription counts as not
                        // owned and is passed to removeInvalidSubscription.
                        val isOwned = if (!PurchaseManager.getInstance()!!.isReady) false else PurchaseManager.billingHelper!!.isOwned(product)
                        if (!isOwned) {
                            if (fulfillmentService!!.service.removeInvalidSubscription(product.sku)) {
                                needRefresh = true // Only reload library once per verify cycle
                            } else {
                                Logger.e(TAG, "Unable to remove invalid google subscription.")
                            }
                        }
                    } catch (e: UnsupportedOperationException) {
                        Logger.exception(TAG, "Unable to check if product is owned", e)
                    }

                }

                // Reload the library if any invalid subscription was removed
                if (needRefresh) {
                    // For example, if one of three subscriptions is removed, there is a single
                    // reload. That reload goes through libraryListener, which can start another
                    // verification.
                    fulfillmentService!!.service.getLibrary(libraryListener, false)
                }
            }
        }

        override fun onFailure() {
            Logger.w(TAG, "Unable to verify owned subscriptions.")
        }
    }

    /**
     * Builds a new list on every read, holding the adapter's productType 1 entries.
     */
    val subscriptionProducts: List<ProductInfo>
        get() {
            val subscriptions = ArrayList<ProductInfo>()
            for (info in productAdapter) {
                if (info.productType == 1) {
                    subscriptions.add(info)
                }
            }

            return subscriptions
        }

    /**
     * Returns the first featured product defined in a Library or null.
     */
    val featuredProduct: ProductInfo?
        get() {
            // Returns null when there is no service, no library, or no featured content.
            if (null == fulfillmentService) return null
            val library = fulfillmentService!!.service.library
            if (library == null || !library.hasFeaturedContent()) return null

            val productID = library.featuredContentId
            val productType = library.featuredContentType

            // The featured type may be given as a number or as a string
            var intType = BillingProduct.typeOf(productType)
            // For example, typeOf returning -1 for "issue" gives 0, and "subscription" gives 1.
            // Any other string stays -1, and that -1 is passed on to findProduct.
            if (intType == -1 && productType != null) {
                if (productType == "issue") intType = 0
                else if (productType == "subscription") intType = 1
            }

            return productAdapter.findProduct(productID, intType)
        }

    /**
     * Refreshes unmappedIssueIds from the library and returns it. It returns null when the service
     * or the library is missing.
     */
    private fun listUnmappedIssueIds(): List<Long>? {
        if (null == fulfillmentService) return null
        val library = fulfillmentService!!.service.library
        if (library != null) {
            unmappedIssueIds = library.unmapped_issue_ids!!
            return unmappedIssueIds
        }
        return null
    }

    /**
     * @return the issue directories of this app if they exist and could be found.
     * Return value can be null.
     */
    private fun listIssueDirectories(): Array<File>? {
        // Dereferences fulfillmentService with !!, so it expects the fulfillment service to be
        // connected.
        val path = fulfillmentService!!.service.issuesDirectory

        var issueDirectories: Array<File>? = null
        val issueDir = File(path)
        if (issueDir.exists() && issueDir.isDirectory) {
            // File.listFiles returns null on an I/O error, so null can come back even though the
            // directory exists.
            issueDirectories = issueDir.listFiles(IssueDirectoryFilter)
        }

        return issueDirectories
    }

    /**
     * @return a Collection representing all fully present Issues on disk wrapped in an ProductInfo.
     * Does not include purchased/entitled Issues that are not completely on disk.
     */
    fun getCollectionFromDisk(): MutableCollection<ProductInfo>? {
        // Returns null when no directory listing is available, and an empty list when no directory
        // holds a complete download.
        var list: MutableList<ProductInfo>? = null

        val issueDirectories = listIssueDirectories()
        if (issueDirectories != null) {
            list = ArrayList(issueDirectories.size)
            for (issueDirectory in issueDirectories) {
                // Try to match File object with ProductInfo in Adapter and use that if available
                var productInfo: ProductInfo? = null
                try {
                    // A directory name is read as an issue id. A name that is not numeric is
                    // logged, and the match falls back to the path lookup below.
                    val id = java.lang.Long.valueOf(issueDirectory.name)
                    productInfo = productAdapter.findProduct(id, 0)
                } catch (e: NumberFormatException) {
                    Logger.e(TAG, e.toString())
                }

                // Issue found on disk but no ProductInfo created yet
                if (productInfo == null) {
                    // The product is first looked up by its absolute path. Only when that fails is
                    // a new ProductInfo built from the directory, using the application as context
                    // when onCreate has not run yet.
                    productInfo = productAdapter.findProductByPath(issueDirectory.absolutePath)
                    if (productInfo == null) {
                        productInfo = if (context != null)
                            ProductInfo(issueDirectory, context!!)
                        else
                            ProductInfo(issueDirectory, WhiteLabelApplication.getInstance())
                    }
                }

                val downloadPath = productInfo.downloadPath
                // Only downloads that MIBDownloadService reports as complete are returned, even
                // when the product was already in the adapter.
                if (downloadPath != null && MIBDownloadService.isComplete(downloadPath)) {
                    list.add(productInfo)
                }
            }
        }

        return list
    }

    /**
     * Clears the purchased flag on every issue, then empties the list and notifies, leaving the
     * adapter with no entries.
     */
    fun resetProducts() {
        // Reset the purchased status for all issues
        for (product in productAdapter) {
            if (product.productType == 0) {
                product.setPurchased(false)
            }
        }

        // Clear product list
        if (!productAdapter.productList.isEmpty()) {
            // The clear runs under productAdapter.lock. The isEmpty check just before it is read
            // without the lock.
            synchronized(productAdapter.lock) {
                productAdapter.productList.clear()
            }
        }
        productAdapter.notifyItemsChanged()
    }

    /**
     * Clears one issue's badge and lowers the stored count, which never goes below zero.
     */
    fun onEvent(event: RemoveBadgeEvent) {
        val sharedPreferences = context!!.getSharedPreferences(newIssuesPrefsName, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean(event.product!!.id.toString(), false)
        // For example, a count of 3 becomes 2, and a count of 0 stays 0, though the id is still
        // stored as false.
        var count = sharedPreferences.getInt(newIssuesCountKey, 0)
        if (count > 0) {
            count--
            editor.putInt(newIssuesCountKey, count)
        }
        // apply writes asynchronously, unlike the commit that libraryListener uses.
        editor.apply()
    }

    /**
     * Does nothing when the product has no download path or its directory is gone; in that case
     * the status is not changed either.
     */
    fun deleteIssue(info: ProductInfo) {
        if (TextUtils.isEmpty(info.downloadPath)) {
            return
        }

        val issueDir = File(info.downloadPath)

        if (issueDir.exists()) {
            // A queued download, or one with its metadata loaded, is cancelled first.
            // cancelDownload sets the status itself and may delete the directory on its own.
            if (info.status == ProductInfo.STATUS_QUEUED) {
                cancelDownload(info)
            } else
                if (info.status == ProductInfo.STATUS_METADATA_LOADED) {
                    cancelDownload(info)
                }

            // A product that is not marked removed stays in the list as not downloaded, while a
            // removed one leaves the adapter.
            if (!info.isRemoved) {
                info.setStatus(ProductInfo.STATUS_NOT_DOWNLOADED)
            } else {
                productAdapter.removeItem(info)
            }

            // The directory is handed to FileDeleteThread before the favorites service is told.
            val fileDeleteThread = FileDeleteThread(issueDir)
            fileDeleteThread.start()

            val msg = Message.obtain()
            msg.what = FavoritesService.MSG_REMOVE_ISSUE_FAVORITES
            val bundle = Bundle()
            // The favorite id is the issue directory's absolute path, the same form ManagerHandler
            // strips issuesDirectory from. KEY_NOTIFY is false.
            bundle.putString(FavoritesService.KEY_FAVORITE_ID, issueDir.absolutePath)
            bundle.putBoolean(FavoritesService.KEY_NOTIFY, false)
            msg.data = bundle

            try {
                favoritesMessenger!!.send(msg)
            } catch (e: RemoteException) {
            }

            productAdapter.notifyItemsChanged()
        }
    }

    /**
     * Starts the purchase of the requested product.
     */
    fun onEventMainThread(event: PurchaseProductEvent) {
        // The greenrobot EventBus delivers onEventMainThread on the main thread, so the billing
        // flow starts there.
        if (event.mProduct == null) {
            return
        }
        val purchaseManager = PurchaseManager.getInstance()!!
        val product = event.mProduct

        // Tracks analytics by product type and result code, then posts ProductPurchasedEvent for
        // every code. Codes 0 and 6 are tracked as complete and 1 and 3 as failed; any other code
        // is not tracked.
        val listener = object : PurchaseManager.PurchaseListener {
            override fun onPurchaseComplete(resultCode: Int, product: ProductInfo) {
                Logger.d(TAG, "onPurchaseComplete: " + resultCode + " sku: " + product.productIdentifier)

                val issueEvents = IssueEvents()
                val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

                if (product.productType == 0) {
                    when (resultCode) {
                        0, 6 -> {
                            issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue purchase complete"))
                            issueEvents.setPrice(product.price)
                            issueEvents.setCurrency(product.currency)
                            issueEvents.setProduct_id(product.id.toString())
                            // The comparison is case-sensitive, so only the exact string
                            // "subscriptions-api" is tracked as a subscription.
                            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                                issueEvents.setAnalytics_type("subscription")
                            } else {
                                issueEvents.setAnalytics_type("issue")
                            }
                            VerticalEventTracker.getInstance().track(context, issueEvents)
                        }
                        1, 3 -> {
                            issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue purchase fail"))
                            issueEvents.setPrice(product.price)
                            issueEvents.setCurrency(product.currency)
                            issueEvents.setProduct_id(product.id.toString())
                            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                                issueEvents.setAnalytics_type("subscription")
                            } else {
                                issueEvents.setAnalytics_type("issue")
                            }
                            VerticalEventTracker.getInstance().track(context, issueEvents)
                        }
                        else -> {
                        }
                    }
                } else if (product.productType == 1) {
                    when (resultCode) {
                        0, 6 -> {
                            issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription purchase complete"))
                            issueEvents.setPrice(product.price)
                            issueEvents.setCurrency(product.currency)
                            issueEvents.setProduct_id(product.id.toString())
                            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                                issueEvents.setAnalytics_type("subscription")
                            } else {
                                issueEvents.setAnalytics_type("issue")
                            }
                            VerticalEventTracker.getInstance().track(context, issueEvents)
                        }
                        1, 3 -> {
                            issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription purchase fail"))
                            issueEvents.setPrice(product.price)
                            issueEvents.setCurrency(product.currency)
                            issueEvents.setProduct_id(product.id.toString())
                            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                                issueEvents.setAnalytics_type("subscription")
                            } else {
                                issueEvents.setAnalytics_type("issue")
                            }
                            VerticalEventTracker.getInstance().track(context, issueEvents)
                        }
                        else -> {
                        }
                    }
                }

                // Posted for every result, errors included. The ProductPurchasedEvent handler
                // ignores everything but RESULT_OK.
                EventBus.getDefault().post(ProductPurchasedEvent(resultCode, product))

                // RESULT_REFRESH also refreshes the store inventory after the event is posted.
                if (resultCode == PurchaseManager.RESULT_REFRESH) {
                    PurchaseManager.getInstance()!!.refreshInventory()
                }
            }
        }

        // When billing is not ready, RESULT_ERROR is reported through the same listener, so the
        // ProductPurchasedEvent is still posted.
        if (!purchaseManager.isReady) {
            listener.onPurchaseComplete(PurchaseManager.RESULT_ERROR, product!!)
            return
        }

        // The purchase runs on PurchaseManager's activity. PurchaseCallback wraps the listener, so
        // the result comes back through onPurchaseComplete.
        val billingProduct = BillingProduct(product!!.productIdentifier, product.productType)
        val applicationCallback = purchaseManager.PurchaseCallback(product, listener)
        PurchaseManager.billingHelper!!.purchase(purchaseManager.activity, billingProduct, applicationCallback)
    }

    /**
     * Respond to a ProductInfo successfully purchased and cached by the app.
     * Processes subscriptions.
     */
    fun onEventMainThread(event: ProductPurchasedEvent) {
        // Only a successful purchase of a known product is acted on.
        if (event.mProduct == null) {
            return
        }

        val resultCode = event.mResult

        if (resultCode != PurchaseManager.RESULT_OK) {
            return
        }

        val product = event.mProduct

        // A subscription reloads the library through libraryListener, which also verifies owned
        // subscriptions again.
        if (product!!.productType == 1) {
            // refresh library
            fulfillmentService!!.service.getLibrary(libraryListener, false)
        }

        // For an issue, the adapter's own entry with that id and type is marked purchased, which
        // may be a different object from the one in the event.
        if (event.mProduct!!.productType == 0) {
            val info = productAdapter.findProduct(event.mProduct!!.id, event.mProduct!!.productType)
            info?.setPurchased(true)
        }
    }

    /**
     * Respond to a successful download and decompression.
     * Process Issues.
     */
    fun onEvent(event: DecompressEvent) {
        // Derives the issue id from the archive file name. For example, "/d/1234-2.zip" loses the
        // directory and the four-character extension to give "1234-2", and cutting at the last "-"
        // gives "1234". A name that is not numeric returns at the parse below.
        val path = event.mMIBPath
        val start = path.lastIndexOf(File.separator) + 1
        var end = event.mMIBPath.length
        end -= 4 // file ext plus .
        val fileName = path.substring(start, end)

        val index = fileName.lastIndexOf("-")
        var realName = fileName

        if (index != -1) {
            realName = realName.substring(0, index)
        }

        val id: Long

        try {
            id = java.lang.Long.valueOf(realName)
        } catch (e: NumberFormatException) {
            return
        }

        // The started and progress branches use info with !!, so they expect the issue to be in
        // the adapter already.
        var info: ProductInfo? = productAdapter.findProduct(id, 0)

        if (event.isStarted) {
            info!!.setStatus(ProductInfo.STATUS_PROCESSING)
            info.setProgress(event.mProgress, event.mNumOfEntries)
            info.downloadPath = event.mDecompressPath
        } else if (event.isDone) {
            // Since the id parse above succeeded, realName is numeric by the time this check runs.
            if (!TextUtils.isDigitsOnly(realName) && event.javaClass == DecompressEvent::class.java) {
                return
            }
            // The class is compared exactly. An import wizard event builds a new ProductInfo from
            // the decompressed directory and adds it to the adapter.
            if (event::class.java == ImportWizardDecompressEvent::class.java) { // Import wizard: create new ProductInfo with path
                info = ProductInfo(File(event.mDecompressPath), context!!)
                productAdapter.addItem(info)
            }

            // A true result marks the issue downloaded and a false one marks it failed. Only this
            // branch notifies the adapter.
            info!!.setStatus(if (event.result) ProductInfo.STATUS_DOWNLOADED else ProductInfo.STATUS_FAILED)
            productAdapter.notifyItemsChanged()
        } else {
            info!!.setProgress(event.mProgress, event.mNumOfEntries)
        }
    }

    /**
     * Removes the opened file's name, the last path segment, from the unread-issues preferences.
     */
    fun onEvent(event: LoadNewMIBEvent) {
        val path = event.mMIBPath
        val slash = event.mMIBPath!!.lastIndexOf(File.separator) + 1
        val file = path!!.substring(slash)
        val editor = context!!.getSharedPreferences(ProductListAdapter.UNREAD_ISSUES_KEY, Context.MODE_PRIVATE).edit()
        editor.remove(file)
        editor.apply()
    }

    /**
     * Delegates to the adapter's Filter, which on Android filters asynchronously and publishes its
     * results afterwards.
     */
    fun filterProducts(query: CharSequence?) {
        productAdapter.filter.filter(query)
    }

    /*
    Download helper methods
     */

    /** The included issue the reader accepted: it opens once downloaded. */
    private var inclusiveIssueId = 0L

    /** Downloads the issue the app offers as included (AppConfig.inclusive_issue_id), to open it. */
    fun downloadInclusiveIssue(issueId: Int) {
        // Kept so that onDownloadComplete opens the issue once it arrives.
        inclusiveIssueId = issueId.toLong()
        downloadProductById(inclusiveIssueId)
    }

    /**
     * Ids of zero or below are ignored. Every entry with the id is started, whatever its
     * productType.
     */
    fun downloadProductById(productId: Long) {
        if (productId <= 0) {
            return
        }

        // Subscriptions are not skipped here, so a subscription with the same id would be started
        // as well.
        for (i in productAdapter) {
            if (i.id == productId) {
                startDownload(i)
            }
        }
    }

    /**
     * Each true flag sends its own event. The event name is picked by the "subscriptions-api" type
     * first, then by whether a price is set; for example, a null price and any other type send the
     * free-issue event.
     */
    fun trackDownloadEvents(product: ProductInfo, completed: Boolean, failed: Boolean, started: Boolean) {

        if (completed) {
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download complete"))
                issueEvents.setAnalytics_type("subscription")
            }
            else if (product.price != null) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download complete"))
                issueEvents.setAnalytics_type("issue")
            } else {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download complete"))
                issueEvents.setAnalytics_type("issue")
            }

            issueEvents.setPrice(product.price)
            issueEvents.setCurrency(product.currency)
            issueEvents.setProduct_id(product.id.toString())
            VerticalEventTracker.getInstance().track(context, issueEvents)
        }

        if (failed) {
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download failed"))
                issueEvents.setAnalytics_type("subscription")
            }
            else if (product.price != null) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download failed"))
                issueEvents.setAnalytics_type("issue")
            } else {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download failed"))
                issueEvents.setAnalytics_type("issue")
            }

            issueEvents.setPrice(product.price)
            issueEvents.setCurrency(product.currency)
            issueEvents.setProduct_id(product.id.toString())
            VerticalEventTracker.getInstance().track(context, issueEvents)
        }

        if (started) {
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

            if (product.type.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download start"))
                issueEvents.setAnalytics_type("subscription")
            }
            else if (product.price != null) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download start"))
                issueEvents.setAnalytics_type("issue")
            } else {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download start"))
                issueEvents.setAnalytics_type("issue")
            }

            issueEvents.setPrice(product.price)
            issueEvents.setCurrency(product.currency)
            issueEvents.setProduct_id(product.id.toString())
            VerticalEventTracker.getInstance().track(context, issueEvents)
        }

    }

    /**
     * Refuses to run when the manager is not resumed or the product is removed. downloadTracker
     * and downloadManager are used with !!, so the download service must be connected.
     */
    fun startDownload(product: ProductInfo) {
        if (!resumed || product.isRemoved) return

        downloadTracker!!.track(product)

        val token = if (fulfillmentService!!.service.sessionToken != null) "?session_token=" + fulfillmentService!!.service.sessionToken!! else ""
        val contentUrl = product.contentUrl + token
        val downloadCallback = getDownloadCallback(product)
        val authToken = fulfillmentService!!.service.fulfillmentToken
        // The same issuesDirectory plus id path that issuesListener stores as downloadPath.
        val downloadDirectory = fulfillmentService!!.service.issuesDirectory + product.id
        downloadManager!!.enqueue(contentUrl, authToken, downloadDirectory, downloadCallback, product.contentType)

        // The status is set only after enqueue; the callback then moves it through PROCESSING and
        // DOWNLOADED or FAILED.
        product.setStatus(ProductInfo.STATUS_QUEUED)

        val completed = false
        val failed = false
        val started = true
        trackDownloadEvents(product, completed, failed, started)
    }

    /**
     * A null product does nothing. With a "_temp" directory next to the download path, the earlier
     * copy is kept and the status goes back to downloaded. Otherwise the download directory is
     * deleted and the status becomes not downloaded.
     */
    fun cancelDownload(info: ProductInfo?) {
        if (info != null) {
            // check if a previous download is still present next to the temp directory
            val tempDir = File(info.downloadPath + "_temp")
            if (tempDir.exists()) {

                downloadManager!!.remove(info.contentUrl!!)

                info.setStatus(ProductInfo.STATUS_DOWNLOADED)

            } else {
                downloadManager!!.remove(info.contentUrl!!)

                val downloadDir = File(info.downloadPath)
                FileUtils.deleteQuietly(downloadDir)

                info.setStatus(ProductInfo.STATUS_NOT_DOWNLOADED)
            }
        }
    }

    /**
     * One callback per issue id is created once and kept. It is reused for new downloads and when
     * listeners are reattached, from the main thread and the issues worker alike.
     */
    @Synchronized
    fun getDownloadCallback(info: ProductInfo): DownloadCallback {
        var callback: DownloadCallback? = downloadCallbacks.get(info.id)
        if (callback == null) {
            callback = DownloadCallback(info.id)
            downloadCallbacks.put(info.id, callback)
        }

        return callback
    }

    /**
     * Looks the product up by issue id on every event instead of holding a reference, so a
     * replaced adapter entry still receives the later events. Each lookup uses type 0.
     */
    inner class DownloadCallback(private val issueId: Long) : MIBDownloadService.DownloadListener {

        /**
         * Metadata arrival moves the issue to METADATA_LOADED, which deleteIssue and
         * updateDownloadStatus both check for.
         */
        override fun onMetadataDownloaded(issueUrl: String) {
            Logger.d(TAG, "Metadata download complete for " + issueId)
            val info = productAdapter.findProduct(issueId, 0)

            if (info != null) {
                info.setStatus(ProductInfo.STATUS_METADATA_LOADED)
            }
        }

        /**
         * Sets PROCESSING and notifies through the adapter's observable instead of
         * notifyItemsChanged.
         */
        override fun onDownloadQueued(issueUrl: String) {
            val product = productAdapter.findProduct(issueId, 0)

            if (product != null) {
                product.setStatus(ProductInfo.STATUS_PROCESSING)
                productAdapter.observable.notifyChanged()
            }
        }

        /**
         * Replaces the old directory with the "_temp" one when that holds usable content, then
         * marks the issue downloaded, records and reports its mib id, tracks the completion, and
         * opens the included issue.
         */
        override fun onDownloadComplete(issueUrl: String) {
            Logger.d(TAG, "Issue download complete for " + issueId)

            val product = productAdapter.findProduct(issueId, 0)

            if (product != null) {
                // if a temp directory exists, move it in place of the download directory
                val file = File(product.downloadPath + "_temp")

                // Without a temp directory, the content is taken to be in the download path
                // already, and the issue is simply marked downloaded.
                if (file.exists()) {
                    val fileXML = File(file.path + File.separator + "issue.xml")
                    val fileHTML = File(file.path + File.separator + "index.html")

                    var isPDF: Boolean = false
                    if (product.contentType != null) {
                        // This exists check is on the same temp directory already checked above,
                        // so for "pdf" or "video" content, compared case-sensitively, the swap
                        // needs no marker file.
                        isPDF = (product.contentType.equals("pdf", ignoreCase = false) || product.contentType.equals("video", ignoreCase = false)) && File(file.path).exists()
                    }

                    if (fileXML.exists() || fileHTML.exists() || isPDF) {

                        //delete download directory if exist
                        val fileDirectory = File(product.downloadPath)

                        // When the quiet delete fails, forceDelete is tried and its error printed.
                        // The rename below runs either way.
                        if (!FileUtils.deleteQuietly(fileDirectory)) {
                            try {
                                FileUtils.forceDelete(fileDirectory)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        //change temp name to the Download name
                        file.renameTo(File(product.downloadPath))

                        //remove MIBPath
                        product.mibPath = null

                    }
                }
                // Set even when the temp directory held none of the expected content.
                product.setStatus(ProductInfo.STATUS_DOWNLOADED)
                productAdapter.notifyItemsChanged()

                // The mib id is stored and reported after the status changes, using the issue id
                // as the key.
                fulfillmentService!!.service.putMibId(issueId.toString(), product.mibId.toString())
                fulfillmentService!!.service.reportIssue(product.id, product.mibId)

                // Track successful download
                val completed = true
                val failed = false
                val started = false
                trackDownloadEvents(product, completed, failed, started)
                // Reset to 0 first, so later completions do not open the issue again.
                if (issueId == inclusiveIssueId) {
                    inclusiveIssueId = 0
                    ProductActions.openOrDownloadIssue(product)
                }
            }
        }

        override fun onDownloadFailed(issueUrl: String, reason: Int) {
            // An interrupted download is dropped completely: no log, no status change and no failure
            // event.
            if (reason == MIBDownloadService.REASON_INTERRUPTED) {
                // Returns before looking up the product.
                return
            }

            Logger.e(TAG, "Download failed for " + issueId + " reason: " + reason)

            val product = productAdapter.findProduct(issueId, 0)

            // Posted to the main looper, so the toast shows whichever thread reports the failure.
            if (reason == MIBDownloadService.REASON_INSUFFICIENT_SPACE) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, R.string.download_error_insufficient_space, Toast.LENGTH_LONG).show()
                }
            }

            if (product != null) {
                //check if product is downloaded
                val templateFile = File(product.downloadPath + "_temp")
                val downloadFile = File(product.downloadPath)

                // With both the temp and the download directory present, the issue is marked
                // downloaded when issue.xml is in the download directory or index.html is in the
                // temp directory. Otherwise its status is left unchanged.
                if (templateFile.exists() && downloadFile.exists()) {
                    val issueXML = File(downloadFile.path + File.separator + "issue.xml")
                    val indexHTML = File(templateFile.path + File.separator + "index.html")
                    if (issueXML.exists() || indexHTML.exists()) {
                        product.setStatus(ProductInfo.STATUS_DOWNLOADED)
                    }
                } else {
                    // With no earlier copy on disk, a cancelled download resets the issue to not
                    // downloaded, and every other reason marks it failed.
                    if (reason == MIBDownloadService.REASON_CANCELED) {
                        product.setStatus(ProductInfo.STATUS_NOT_DOWNLOADED)
                    } else {
                        product.setStatus(ProductInfo.STATUS_FAILED)
                    }
                }
                // The failure is tracked even when an earlier copy was restored as downloaded.
                productAdapter.notifyItemsChanged()

                // Track download failed event
                trackDownloadEvents(product, false, true, false)
            }
        }

        /**
         * Updates the byte counts and tells each listener whether the issue was already in
         * STATUS_DOWNLOADING before this event. The status itself is not changed here.
         */
        override fun onDownloadProgress(issueUrl: String, downloaded: Long, total: Long) {
            val info = productAdapter.findProduct(issueId, 0)

            if (info != null) {
                val previousStatus = info.status

                info.downloadedBytes = downloaded
                info.totalBytes = total

                for (listener in info.progressListeners) {
                    if (previousStatus == ProductInfo.STATUS_DOWNLOADING) {
                        listener.onProgress(info.downloadedBytes, info.totalBytes, true)
                    } else {
                        listener.onProgress(info.downloadedBytes, info.totalBytes, false)
                    }
                }
            }
        }
    }

    /**
     * Does nothing without the service. The notify runs at once with the current items; the new
     * library arrives later through libraryListener, which drops it unless the manager is resumed.
     */
    fun refreshLibrary(fromLaunchApp: Boolean) {
        if (fulfillmentService != null) {
            fulfillmentService!!.service.getLibrary(libraryListener, fromLaunchApp)
            productAdapter.notifyItemsChanged()
        }
    }

    /**
     * This method:
     * 1.)Checks if any issues are expired
     * 2.)Counts them
     * 3.)Sets every one of them to Status EXPIRED
     * 4.)Deletes the files
     * 5.)Displays a toast message displaying the amount of expired issues
     */
    private fun processExpiredProducts(library: Library) {
        // A library without expired products returns before anything is read.
        if (library.expiredProducts == null) {
            return
        }

        val expiredProductIds = library.expiredProducts
        var counter = 0

        // Only ids whose directory still exists are checked. The expiry date must match the
        // pattern and is read as UTC; a parse failure skips that id. A product not in the adapter
        // (one the catalogue no longer lists) is not marked, but its files go all the same.
        for (id in expiredProductIds!!) {
            val longID = id.toLong()

            val path = fulfillmentService!!.service.issuesDirectory + longID.toString()
            val fileToDelete = File(path)

            // An id without a directory on disk is skipped before its date is read.
            if (!fileToDelete.exists()) {
                continue
            }

            try {
                val expiryDateString = library.getExpiredProductExpiryDate(longID)
                // Locale.US and UTC make the parse independent of the device; the 'Z' in the
                // pattern is a literal.
                val formatDate = Locale.US
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", formatDate)
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")

                val testDate = dateFormat.parse(expiryDateString)

                // The check is strict, so an expiry time exactly equal to now is not yet expired.
                val expired = testDate.getTime() - System.currentTimeMillis() < 0

                if (expired) {
                    // When the saved "issue" preference names this directory, it is cleared so
                    // that it no longer points at a deleted path.
                    val sharedPref = context!!.getSharedPreferences(IssuePreferences.prefsName(), Context.MODE_PRIVATE)
                    if (sharedPref.getString("issue", null) == fileToDelete.absolutePath) {
                        sharedPref.edit().remove("issue").apply()
                    }
                    val product = productAdapter.findProduct(longID, 0)
                    product?.setStatus(ProductInfo.STATUS_EXPIRED)

                    // The favorites service is told by path, in the same issuesDirectory plus id
                    // form.
                    val msg = Message.obtain(null, FavoritesService.MSG_FAVORITE_REMOVED)
                    val bundle = Bundle()
                    bundle.putString(FavoritesService.KEY_ISSUE_PATH, path)
                    msg.data = bundle

                    try {
                        favoritesMessenger!!.send(msg)
                    } catch (e: RemoteException) {
                    }

                    // Deleted quietly, so a failed delete is not reported, yet the issue is still
                    // counted.
                    FileUtils.deleteQuietly(fileToDelete)
                    counter++
                }

            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // For example, one expired issue shows the singular message, and three show the plural one
        // formatted with 3.
        if (counter > 0) {
            val message: String

            if (counter == 1) {
                message = context!!.getResources().getString(R.string.expired_issues_dialog_message_sing)
            } else {
                message = String.format(context!!.getResources().getString(R.string.expired_issues_dialog_message_plur), counter)
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * We get a hold of all deleted issues and delete them from the user's devices
     */
    private fun processDeletedIssues(library: Library) {
        // Unlike expiry, nothing here is dated: every listed id whose directory exists is removed.
        if (library.deleted_issue_ids == null) {
            return
        }
        for (id in library.deleted_issue_ids!!) {
            val longID = id

            val path = fulfillmentService!!.service.issuesDirectory + longID.toString()

            val fileToDelete = File(path)

            // Ids whose directory is already gone need no work.
            if (fileToDelete.exists()) {
                val sharedPref = context!!.getSharedPreferences(IssuePreferences.prefsName(), Context.MODE_PRIVATE)
                if (sharedPref.getString("issue", null) == fileToDelete.absolutePath) {
                    sharedPref.edit().remove("issue").apply()
                }

                // The product stays in the adapter as not downloaded here. issuesListener later
                // drops it, because its id is in deleted_issue_ids.
                val product = productAdapter.findProduct(longID, 0)
                if (product != null) {
                    product.setStatus(ProductInfo.STATUS_NOT_DOWNLOADED)
                }

                // MSG_FAVORITE_REMOVED carries the issue path, as in processExpiredProducts.
                val msg = Message.obtain(null, FavoritesService.MSG_FAVORITE_REMOVED)
                val bundle = Bundle()
                bundle.putString(FavoritesService.KEY_ISSUE_PATH, path)
                msg.data = bundle

                try {
                    favoritesMessenger!!.send(msg)
                } catch (e: RemoteException) {
                }

                FileUtils.deleteQuietly(fileToDelete)
            }
        }
    }

    /**
     * Merge the list of folders and issues to display the necessary folders.
     *
     * @param adapter the product adapter contains details about all issues and subscriptions
     * @param list    list of folders which may contain folder and/or issue
     * @return list of folders and issues that need to display
     */
    private fun mergeProducts(adapter: ProductAdapter?, list: List<Folders>?): MutableList<Any> {
        // Folders come first in their backend order, followed by the unmapped issues.
        val result = ArrayList<Any>()
        if (list != null && !list.isEmpty()) {
            val folderList = ArrayList<Any>()
            folderList.addAll(list)
            result.addAll(folderList)
        }

        // Both the adapter items and the unmapped ids must be non-empty. listUnmappedIssueIds is
        // called again each time, refreshing its cache.
        if (adapter!!.getItems() != null && listUnmappedIssueIds() != null && !adapter.getItems()!!.isEmpty() && !listUnmappedIssueIds()!!.isEmpty()) {
            // The TreeSet sorts by PRODUCT_COMPARATOR and drops products that the comparator rates
            // equal.
            val issueList = TreeSet(PRODUCT_COMPARATOR)
            val unmappedIssueIds = listUnmappedIssueIds()
            // For example, folders F1 and F2 with unmapped ids 9 and 4, when the adapter holds
            // only 4, give F1, F2, then product 4. The first entry with a matching id is taken,
            // whatever its type.
            for (id in unmappedIssueIds!!) {
                for (product in adapter.getItems()!!) {
                    if (product.id == id) {
                        issueList.add(product)
                        break
                    }
                }
            }

            result.addAll(issueList)
        }

        return result
    }

    /**
     * Reached only through getDownloadCallback, which is synchronized on the manager.
     */
    private val downloadCallbacks = LongSparseArray<DownloadCallback>()

    /**
     * Runs from the fulfillment connection once the app config is present. It requests the library
     * as a launch load, adds the directories holding export.xml, adds the complete downloads, and
     * refreshes the store inventory.
     */
    private fun initialize() {
        Log.e(TAG, "init() called with: ")
        fulfillmentService!!.service.getLibrary(libraryListener, true)

        // Load issue directories that contain an export.xml
        val downloadedIssues = listIssueDirectories()
        // Every directory holding an export.xml file is added, whether or not its download is
        // complete.
        var mishoppedIssues: MutableCollection<ProductInfo>? = null
        if (downloadedIssues != null && downloadedIssues.size > 0) {
            mishoppedIssues = ArrayList()
            for (issueDir in downloadedIssues) {
                val exportFile = issueDir.absolutePath + File.separator + "export.xml"
                val export = File(exportFile)
                if (export.exists() && export.isFile) {
                    val info = ProductInfo(issueDir, context!!)
                    mishoppedIssues.add(info)
                }
            }
        }
        if (mishoppedIssues != null && !mishoppedIssues.isEmpty()) {
            productAdapter.addItems(mishoppedIssues)
        }
        // Display any available downloaded products at application startup
        val downloadedProducts = getCollectionFromDisk()
        // Only complete downloads are added here, the same rule getCollectionFromDisk applies on
        // connect.
        if (downloadedProducts != null && !downloadedProducts.isEmpty()) {
            productAdapter.addItems(downloadedProducts)
        }

        // Get all available inventory.
        val purchaseManager = PurchaseManager.getInstance()!!
        // The inventory refresh is skipped when billing is not ready.
        if (purchaseManager.isReady) {
            purchaseManager.refreshInventory()
        }
    }

    /**
     * Syncs the status of a queued product with the files on disk and the download manager.
     */
    private fun updateDownloadStatus(product: ProductInfo) {
        // Only queued products, or products with loaded metadata, are looked at.
        if (product.status != ProductInfo.STATUS_QUEUED && product.status != ProductInfo.STATUS_METADATA_LOADED) {
            return
        }

        // A product without a download path, for example one built before the app config loaded,
        // stays as it is.
        val path = product.downloadPath ?: return

        // For example, a queued product whose path is complete becomes downloaded and is reported.
        // A queued product still downloading becomes METADATA_LOADED.
        if (MIBDownloadService.isComplete(path)) {
            product.setStatus(ProductInfo.STATUS_DOWNLOADED)
            fulfillmentService!!.service.reportIssue(product.id, product.mibId)
        } else if (product.status == ProductInfo.STATUS_QUEUED && MIBDownloadService.isDownloading(path)) {
            product.setStatus(ProductInfo.STATUS_METADATA_LOADED)
        }

        // Without a download manager, the status from the disk checks above stands.
        if (downloadManager != null) {
            val contentUrl = product.contentUrl
            // A URL the manager still has queued gets this issue's shared callback reattached, and
            // the status is not forced to failed.
            if (contentUrl != null && downloadManager!!.isQueued(contentUrl)) {
                if (product.status == ProductInfo.STATUS_QUEUED && MIBDownloadService.isDownloading(path)) {
                    product.setStatus(ProductInfo.STATUS_METADATA_LOADED)
                }
                downloadManager!!.attachListener(product.contentUrl!!, getDownloadCallback(product))
                return
            }

            // Not queued: a complete path stays downloaded, and anything else becomes failed.
            if (MIBDownloadService.isComplete(path)) {
                product.setStatus(ProductInfo.STATUS_DOWNLOADED)
            } else {
                product.setStatus(ProductInfo.STATUS_FAILED)
            }
        }

    }

    /**
     * Receives favorite changes from the favorites service.
     */
    class ManagerHandler(manager: IssueManager) : Handler() {
        /**
         * Held weakly, so a message that arrives after the manager has been collected is dropped.
         */
        private val managerRef: WeakReference<IssueManager> = WeakReference(manager)

        override fun handleMessage(msg: Message) {
            val manager = managerRef.get() ?: return
            // Read with !!, so the fulfillment service instance must exist when a favorites
            // message arrives.
            val issuesDirectory = FulfillmentService.getInstance()!!.issuesDirectory
            val data = msg.data
            val favoriteId = data.getString(FavoritesService.KEY_FAVORITE_ID)
            val pageId = data.getString(FavoritesService.KEY_PAGE_ID)
            // Only whole-issue favorites are handled: a non-empty favorite id, a known directory,
            // and no page id.
            if (!TextUtils.isEmpty(favoriteId) && !TextUtils.isEmpty(issuesDirectory) && pageId == null) {
                val issueId: Int
                try {
                    // For example, a directory of "/d/issues/" and a favorite id of "/d/issues/57"
                    // give 57. Anything left that is not a number is logged and the message is
                    // ignored.
                    issueId = Integer.valueOf(favoriteId!!.replace(issuesDirectory!!, ""))
                } catch (e: NumberFormatException) {
                    Logger.e(TAG, "Unable to get issue id from favorite id")
                    return
                }
                val info = manager.productAdapter.findProduct(issueId.toLong(), 0)
                val what = msg.what
                if (what == FavoritesService.MSG_FAVORITE_ADDED) {
                    // An added favorite assumes the issue is in the adapter; a removed one may be of
                    // an expired issue that is not (processExpiredProducts).
                    info!!.isFavorite = true
                    return
                }
                if (what == FavoritesService.MSG_FAVORITE_REMOVED) {
                    info?.isFavorite = false
                }
            }
        }
    }

    /**
     * Holds the single instance, the badge preference names, and the sort order used for the
     * folder view.
     */
    companion object {

        private val TAG = "IssueManager"
        @Volatile
        private var instance: IssueManager? = null
        /**
         * One preference file name and one key name, shared by libraryListener and the
         * RemoveBadgeEvent handler.
         */
        val newIssuesPrefsName = "Badge New"
        val newIssuesCountKey = "Badge Count"
        /**
         * Caps the badges after the first start; the very first start allows only one.
         */
        val MAX_NEW_BADGES = 5

        /**
         * Orders the unmapped issues in mergeProducts; issues it rates equal are kept only once.
         */
        private val PRODUCT_COMPARATOR = ProductInfoComparator()

        /**
         * This returns the same name as newIssuesPrefsName, so libraryListener and the
         * RemoveBadgeEvent handler share one preferences file.
         */
        fun getBadgeNewKey(): String {
            return newIssuesPrefsName
        }

        /**
         * Returns the key under which libraryListener stores the badge count.
         */
        fun getBadgeCountKey(): String {
            return newIssuesCountKey
        }

        /**
         * This allows for us to only have one instance of IssueManager.
         */
        fun getInstance(): IssueManager? {
            // Double-checked locking over the volatile field. Since instance is only ever assigned
            // here, the result is never null after this call.
            if (instance == null) {
                synchronized(IssueManager::class.java) {
                    if (instance == null) instance = IssueManager()
                }
            }
            return instance
        }
    }
}
