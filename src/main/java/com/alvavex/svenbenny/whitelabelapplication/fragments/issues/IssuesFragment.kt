/*
 * Shows the issue collection list under a header that holds a rotating banner pager, a
 * featured-content panel and archive buttons. onCreate restores banner sizes, registers an adapter
 * observer and prepares a watcher on the downloaded-issues folder. onCreateView finds the header
 * views and sets the archive buttons from the issue files on disk. loadBanners reads the library
 * from FulfillmentService and then either measures banner images in a BannerLoadTask or reuses the
 * saved sizes; both paths start bannerRunnable on the main-looper handler, which then reposts
 * itself. The bound download service, adapter changes, search events and archive events all change
 * header visibility afterwards.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amilink.starter2016.R
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.network.NetworkHelper
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadManager
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerPagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CollectionAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment as LibraryFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.CollectionFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.viewpagerindicator.CirclePageIndicator
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.NoSuchElementException

@SuppressLint("ValidFragment")
class IssuesFragment : CollectionFragment, BannerViewPager.BannerListener {

    /**
     * All banner rotation and all view updates from background callbacks are posted to this
     * main-looper handler, so they run on the UI thread.
     */
    protected override var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set once loadBanners finds a library; after that, adapter changes reload banners only while
     * AlvaVexActivity.isActive.
     */
    private var libraryLoaded: Boolean = false
    private var fileObserver: FileObserver? = null
    private var viewCache: HashMap<Any, Any>? = null
    private var rootView: View? = null
    private var library: Library? = null
    private var issueListHeader: View? = null
    /**
     * Zero means no size is known yet, which makes loadBanners download the images to measure
     * them; a non-zero value restored from the saved state skips that download.
     */
    private var bannerHeight = 0
    private var bannerWidth = 0
    private var bannerPagerItem = 0
    private var downloadService: MIBDownloadManager? = null
    private var serviceBound = false
    private var bannerViewPager: BannerViewPager? = null
    private var connectionPendingFrame: View? = null
    private var expireDateView: TextView? = null
    private var bannerChangeInterval: Int = 0
    private var bannerIndicator: CirclePageIndicator? = null
    private var archiveButtonsLayout: View? = null
    private var featuredProduct: ProductInfo? = null
    private var featuredContentView: FeaturedContentView? = null
    private var archiveButton: View? = null
    private var bannerFrame: View? = null

    /**
     * Sets the inherited title after the no-argument constructor has run; a fragment that Android
     * recreates is built through the no-argument constructor, so its title is not set this way.
     */
    constructor(title: String) : this() {
        this.title = title
    }

    constructor() {}

    override fun pauseBanner() {
        handler.removeCallbacks(bannerRunnable)
    }

    override fun resumeBanner() {
        // Waits five times the normal interval before the next rotation; with a 500 ms interval
        // the pager moves again after 2500 ms.
        handler.postDelayed(bannerRunnable, (bannerChangeInterval * 5).toLong())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys match the ones written in onSaveInstanceState, so the banner size and the
        // pager page survive recreation.
        if (savedInstanceState != null) {
            bannerHeight = savedInstanceState.getInt("BannerHeight")
            bannerWidth = savedInstanceState.getInt("BannerWidth")
            bannerPagerItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }

        bannerChangeInterval = resources.getInteger(R.integer.banner_change_interval)
        // The resource value has a 500 ms floor, so a resource value of 300 gives 500; a positive
        // banner_display_time from the library later replaces the value without this floor.
        if (bannerChangeInterval < MIN_BANNER_INTERVAL)
            bannerChangeInterval = MIN_BANNER_INTERVAL

        // adapter must already exist here, since the non-null assertion throws otherwise;
        // onDestroy unregisters the same observer.
        adapter!!.registerAdapterDataObserver(adapterDataObserver)

        // Builds the Downloads/my_issues path under app-specific external storage;
        // getExternalFilesDir can return null, and the assertion then throws.
        val issuesPath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        // Hides the archive button once the last downloaded issue has been deleted
        fileObserver = object : FileObserver(issuesPath, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                // The mask is tested bit by bit, so the event counts even when other flag bits are
                // set beside DELETE.
                if (event and FileObserver.DELETE == FileObserver.DELETE) {
                    // The folder listed here is FulfillmentService's issuesDirectory, not the
                    // watched path; without a service instance the event is ignored.
                    val issuesFolder = File(FulfillmentService.getInstance()?.issuesDirectory ?: return)
                    val folderFiles = issuesFolder.listFiles()
                    if (folderFiles != null) {
                        // Buttons change only when the listing succeeds and is empty; the work is
                        // posted to the handler because FileObserver events arrive on a background
                        // thread.
                        if (folderFiles.isEmpty())
                            handler.post { updateArchiveButtons() }
                    }
                }
            }

        }
    }

    override fun onStart() {
        super.onStart()
        // Flag 0 does not create the service, so onServiceConnected is called only when
        // MIBDownloadService is already running or is started later.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java), serviceConnection, 0)
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed only if the connection was set up, because downloadService is
        // null until then.
        if (serviceBound) {
            downloadService!!.removeDownloadListener(downloadListener)
        }
        activity!!.unbindService(serviceConnection)
        if (featuredContentView != null && featuredProduct != null) {
            EventBus.getDefault().unregister(featuredContentView!!)
        }
    }

    override fun createHeaderView(inflater: LayoutInflater): View? {
        val issueManager = IssueManager.getInstance()!!
        val headerLayout: Int
        // Templates 1, 2 and 4 share one header layout; template 3 and any other value use the
        // default layout.
        when (issueManager.templateType) {
            "template_1" -> headerLayout = R.layout.issues_list_header_template_1
            "template_2" -> headerLayout = R.layout.issues_list_header_template_1
            "template_3" -> headerLayout = R.layout.issues_list_header
            "template_4" -> headerLayout = R.layout.issues_list_header_template_1
            else -> headerLayout = R.layout.issues_list_header
        }
        // Inflated without a parent, so the header gets no layout parameters from a container.
        issueListHeader = inflater.inflate(headerLayout, null, false)
        return issueListHeader
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState)
        // These lookups depend on issueListHeader, which createHeaderView fills; the safe calls
        // leave the fields null when no header exists.
        connectionPendingFrame = this.issueListHeader?.findViewById(R.id.issue_connection_pending_frame)
        bannerFrame = this.issueListHeader?.findViewById(R.id.bannerFrame)
        // If a library is already loaded, the "connection pending" placeholder is hidden at once.
        if (library != null && connectionPendingFrame != null)
            connectionPendingFrame!!.visibility = View.GONE
        featuredProduct = IssueManager.getInstance()!!.featuredProduct
        featuredContentView = root!!.findViewById(R.id.featured_content_view) as? FeaturedContentView
        featuredContentView?.findViewById<View>(R.id.featured_content_buy)?.setOnClickListener(purchaseClickListener)
        if (featuredContentView != null && featuredProduct != null) {
            featuredContentView!!.setProduct(featuredProduct)
            featuredContentView!!.refresh()
            // && binds tighter than ||, so the panel is hidden when there is no library, when the
            // library has no featured content, or when the featured type is "subscription" and
            // there is an active subscription.
            if (library == null || !library!!.hasFeaturedContent() || library!!.featuredContentType == "subscription" && !library!!.activeSubscriptionProducts.isEmpty())
                featuredContentView!!.visibility = View.GONE
            else
                featuredContentView!!.visibility = View.VISIBLE
        }

        archiveButtonsLayout = this.issueListHeader?.findViewById(R.id.archiveButtonsLayout)
        expireDateView = this.issueListHeader?.findViewById(R.id.featured_content_expire_date) as? TextView
        archiveButton = this.issueListHeader?.findViewById(R.id.featured_content_archive_button)
        archiveButton?.setOnClickListener {
            val archiveTitle = resources.getString(R.string.archive_title)
            EventBus.getDefault().post(SwitchFragmentEvent(archiveTitle))
        }
        // Same path the FileObserver watches; only files that pass IssueFileFilter count as
        // downloaded issues.
        var issuesPath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        val issues = File(issuesPath).listFiles(IssueFileFilter)
        if (issues != null && issues.isNotEmpty()) {
            archiveButtonsLayout?.visibility = View.VISIBLE
            archiveButton?.visibility = View.VISIBLE
        } else {
            // With no issue files the archive button is hidden, and the whole button row is hidden
            // too when the panel and expiry date are also hidden.
            updateArchiveButtons()
        }
        loadBanners()
        // If the parent fragment already has search open, the header content starts hidden so it
        // matches the search state.
        val fragment = parentFragment as LibraryFragment?
        if (fragment != null && fragment.isSearchExpanded)
            setContentVisibility(View.GONE)
        rootView = root
        return root
    }

    override fun onResume() {
        super.onResume()
        // Watching runs only between onResume and onPause, so a deletion while paused does not
        // update the buttons.
        fileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        fileObserver!!.stopWatching()
    }

    override fun onDestroy() {
        adapter!!.unregisterAdapterDataObserver(adapterDataObserver)
        // Removes the pending rotation so the runnable no longer touches the pager after the
        // fragment is destroyed.
        handler.removeCallbacks(bannerRunnable)
        if (featuredContentView != null && featuredProduct != null) {
            EventBus.getDefault().unregister(featuredContentView!!)
        }
        super.onDestroy()
    }

    private fun updateArchiveButtons() {
        // The whole row is hidden only when the featured panel is not visible and the expiry date
        // is GONE; the archive button itself is always hidden.
        if (featuredContentView != null) {
            if (featuredContentView!!.visibility != View.VISIBLE)
                if (expireDateView!!.visibility == View.GONE) archiveButtonsLayout?.visibility = View.GONE
        }
        archiveButton?.visibility = View.GONE
    }

    /**
     * Can run many times, from onCreateView and from each adapter change; it finds the views again
     * and restarts rotation on each call.
     */
    private fun loadBanners() {
        if (this.issueListHeader == null)
            return
        bannerViewPager = this.issueListHeader?.findViewById(R.id.bannerView) as? BannerViewPager
        bannerIndicator = this.issueListHeader?.findViewById(R.id.bannerPagerIndicator) as? CirclePageIndicator
        // Nothing further is done without a pager, and library stays unchanged in that case.
        if (bannerViewPager == null)
            return

        val magazineService: FulfillmentService? = FulfillmentService.getInstance()
        if (magazineService != null) {
            library = magazineService.library
        }
        bannerViewPager!!.setListener(this)
        if (library != null) {
            libraryLoaded = true
            // A positive display time from the library replaces the resource interval; zero or a
            // negative value keeps the current one.
            val bannerIntervalFromLib = library!!.banner_display_time
            if (bannerIntervalFromLib > 0)
                bannerChangeInterval = bannerIntervalFromLib
            val banners = library!!.banners
            // The header is shown when there is something to display, either banners or featured
            // content.
            if (banners != null && !banners.isEmpty() || library!!.hasFeaturedContent()) {
                this.issueListHeader?.visibility = View.VISIBLE
                connectionPendingFrame?.visibility = View.GONE
            }

            // With no banners the pager and indicator are hidden and rotation is not started;
            // bannerIndicator is asserted non-null here.
            if (banners == null || banners.isEmpty()) {
                bannerViewPager!!.visibility = View.GONE
                bannerIndicator!!.visibility = View.GONE
                connectionPendingFrame?.visibility = View.GONE
                return
            }

            // When no size is known and the device is offline, nothing is set up and the pager
            // keeps its current state until a later call.
            if (bannerHeight == 0) {
                if (NetworkHelper.isOnline(context!!)) {
                    BannerLoadTask().execute(banners)
                }
            } else {
                // Reuses the saved size and skips the image download; a saved page other than the
                // first is restored.
                val adapter = BannerPagerAdapter(banners, bannerWidth, bannerHeight)
                bannerViewPager!!.setAdapter(adapter)
                if (bannerPagerItem != 0) {
                    bannerViewPager!!.setCurrentItem(bannerPagerItem)
                }
                // Removes any queued rotation first, so that repeated calls keep only one rotation
                // chain on the handler instead of several.
                handler.removeCallbacks(bannerRunnable)
                handler.postDelayed(bannerRunnable, bannerChangeInterval.toLong())

                bannerViewPager!!.visibility = View.VISIBLE

                // The indicator is shown only for two or more banners, and only a visible
                // indicator is attached to the pager.
                if (banners.size > 1)
                    bannerIndicator!!.visibility = View.VISIBLE

                if (bannerIndicator != null && bannerIndicator!!.visibility == View.VISIBLE) {
                    bannerIndicator!!.setViewPager(bannerViewPager)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putInt("BannerHeight", bannerHeight)
            putInt("BannerWidth", bannerWidth)
        }

        // The page index is saved only when a pager was found; onCreate then reads zero and no
        // page is restored.
        if (bannerViewPager != null)
            outState.putInt("BannerPagerCurrentItem", bannerViewPager!!.currentItem)
    }

    fun setContentVisibility(visibility: Int) {
        // The banner frame is changed only when the library has at least one banner, so an empty
        // banner area stays as it was.
        if (bannerFrame != null && library != null && library!!.banners != null && !library!!.banners.isEmpty()) {
            bannerFrame!!.visibility = visibility
        }
        if (featuredContentView != null) {
            if (visibility == View.VISIBLE) {
                // When showing, the panel and archive row appear only for a featured product whose
                // id is not -1; when hiding, the panel is always hidden.
                if (featuredProduct != null && featuredProduct!!.id != -1L) {
                    featuredContentView!!.visibility = visibility
                    archiveButtonsLayout!!.visibility = visibility
                }
            } else {
                featuredContentView!!.visibility = visibility
            }
        }

        // A row that is already GONE stays GONE; only a row that is visible or invisible takes the
        // new value.
        if (archiveButtonsLayout != null && archiveButtonsLayout!!.visibility != View.GONE) {
            archiveButtonsLayout!!.visibility = visibility
        }
    }

    /**
     * Open search hides the header content and closed search shows it again.
     */
    override fun onEventMainThread(event: SearchEvent) {
        super.onEventMainThread(event)
        setContentVisibility(if (event.searchIsOpen) View.GONE else View.VISIBLE)
    }

    private val downloadListener = object : MIBDownloadService.DownloadListener {
        override fun onIssueDownloaded(issueUrl: String) {
            // Download callbacks are posted to the handler; the views are null before
            // onCreateView, and in that case the call does nothing.
            handler.post {
                if (archiveButtonsLayout == null)
                    return@post
                if (archiveButton == null)
                    return@post
                archiveButtonsLayout!!.visibility = View.VISIBLE
                archiveButton!!.visibility = View.VISIBLE
            }
        }
    }

    override val filterValue: Int? get() {
        return CollectionAdapter.getDefaultFilter()
    }

    /**
     * Loads the library lazily from FulfillmentService and returns if it is still missing.
     */
    private fun updateFeaturedContent() {
        val magazineService = FulfillmentService.getInstance()
        if (library == null) {
            library = magazineService?.library
            if (library == null) {
                return
            }
        }
        featuredProduct = IssueManager.getInstance()!!.featuredProduct
        if (featuredProduct != null && featuredContentView != null) {
            val activeSubscriptions = library!!.activeSubscriptionProducts
            // If the featured product is already among the active subscriptions, the panel is
            // hidden only when productType is 1; for other types its visibility is left unchanged.
            if (activeSubscriptions.contains(featuredProduct!!.id)) {
                if (featuredProduct!!.productType == 1)
                    featuredContentView!!.visibility = View.GONE
                return
            }
            featuredContentView!!.visibility = View.VISIBLE
        }
    }

    /**
     * viewCache is never filled in this class, so this only matters if it gets set elsewhere.
     */
    override fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    // Downloads the banner images to size the pager: width of the last image, height of the tallest one
    private inner class BannerLoadTask : AsyncTask<List<Banner>, Void, List<Int>>() {

        /**
         * Height of every decoded banner; the largest one becomes the pager height.
         */
        private val bannerHeights: MutableList<Int>
        private val bannerSizes: MutableList<Int>

        /**
         * Width of the last decoded image, not the widest one; for images of 640x200, 640x240 and
         * 720x180 the result is 720x240.
         */
        private var bannerHeight: Int = 0
        private var bannerWidth: Int = 0
        private lateinit var banners: List<Banner>

        init {
            bannerHeights = ArrayList()
            bannerSizes = ArrayList()
            bannerHeight = 0
            bannerWidth = 0
        }

        override fun doInBackground(vararg params: List<Banner>) = loadBannerSizes(*params)


        /**
         * runs on the main thread after doInBackground, so banners has already been set by
         * loadBannerSizes.
         */
        override fun onPostExecute(result: List<Int>?) {
            // A task finishing after the fragment is gone leaves its views and rotation alone.
            if (!isAdded) return
            run {
                super.onPostExecute(result)

                result?.let {
                    // A result with fewer than two values keeps the fragment's earlier width and
                    // height, which may be zero, and the adapter is still built with them.
                    if (it.size > 1) {
                        this@IssuesFragment.bannerWidth = it[0]
                        this@IssuesFragment.bannerHeight = it[1]
                    }
                }
                val adapter = BannerPagerAdapter(banners, this@IssuesFragment.bannerWidth, this@IssuesFragment.bannerHeight)
                bannerViewPager!!.setAdapter(adapter)
                // As in loadBanners, the pending rotation is removed before posting so only one
                // rotation chain runs.
                handler.removeCallbacks(bannerRunnable)
                handler.postDelayed(bannerRunnable, bannerChangeInterval.toLong())

                bannerViewPager!!.visibility = View.VISIBLE
                if (banners.size > 1) {
                    bannerIndicator!!.visibility = View.VISIBLE
                }

                if (bannerIndicator != null && bannerIndicator!!.visibility == View.VISIBLE) {
                    bannerIndicator!!.setViewPager(bannerViewPager)
                }
            }
        }

        /**
         * Runs on the background thread; only the first list passed to execute is used.
         */
        private fun loadBannerSizes(vararg params: List<Banner>): List<Int> {
            banners = params[0]

            try {
                val bannersSize = banners.size
                for (i in 0..bannersSize - 1) {
                    val bannerImage = banners[i].image
                    // An image that does not decode is left out of the measuring.
                    val bmp = URL(bannerImage)
                            .openConnection()
                            .inputStream.use { BitmapFactory.decodeStream(it) } ?: continue
                    bannerHeights.add(bmp.height)
                    bannerWidth = bmp.width
                }

                // Collections.max throws NoSuchElementException when no image decoded; that is
                // caught below and an empty list is returned.
                bannerHeight = Collections.max(bannerHeights)

                // Results go to index 0 and 1 of an empty list, giving [width, height]; a zero
                // value in either leaves the list empty.
                if (bannerWidth > 0 && bannerHeight > 0) {
                    bannerSizes.add(0, bannerWidth)
                    bannerSizes.add(1, bannerHeight)
                }
            } catch (e: MalformedURLException) {
                Logger.error(TAG, e.message)
            } catch (e: IOException) {
                Logger.error(TAG, e.message)
            } catch (e: NoSuchElementException) {
                Logger.error(TAG, e.message)
            }
            // Returns [width, height] on success and an empty list on a failure or an empty banner
            // list.
            return bannerSizes
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // The binder is cast to MIBDownloadManager; a binder of another type would throw a
            // ClassCastException here.
            downloadService = iBinder as MIBDownloadManager
            downloadService!!.addDownloadListener(downloadListener)
            serviceBound = true
        }

        // Called when the service process is lost; serviceBound is cleared so onStop does not use
        // the null service.
        override fun onServiceDisconnected(componentName: ComponentName) {
            downloadService = null
            serviceBound = false
        }
    }

    /**
     * Moves forward one page and wraps from the last page to the first; with three pages the order
     * is 0, 1, 2, 0.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            var nextPos = bannerViewPager!!.currentItem
            if (nextPos >= bannerViewPager!!.adapter!!.count - 1)
                nextPos = 0
            else
                nextPos++

            bannerViewPager!!.setCurrentItem(nextPos)
            // Reposts itself at the current interval, so it keeps running until removeCallbacks is
            // called in pauseBanner, loadBanners, BannerLoadTask or onDestroy.
            handler.postDelayed(this, bannerChangeInterval.toLong())
        }
    }

    fun onEventMainThread(showArchive: ShowArchiveEvent) {
        // Only a showButton() value of 1 shows the archive row and button; other values change
        // nothing.
        if (archiveButtonsLayout != null && archiveButton != null && showArchive.showButton() == 1) {
            archiveButtonsLayout!!.visibility = View.VISIBLE
            archiveButton!!.visibility = View.VISIBLE
        }
    }

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            if (connectionPendingFrame != null) {
                // An empty adapter also hides the "connection pending" placeholder.
                if (adapter!!.itemCount == 0) {
                    connectionPendingFrame!!.visibility = View.GONE
                }
            }
            // Before the library has loaded, every data change retries loading banners; afterwards
            // only while AlvaVexActivity.isActive.
            if (libraryLoaded) {
                if (AlvaVexActivity.isActive) {
                    loadBanners()
                }
            } else {
                loadBanners()
            }
            // Finds the featured panel lazily if onCreateView could not find it the first time.
            if (rootView != null && featuredContentView == null) {
                featuredContentView = rootView!!.findViewById(R.id.featured_content_view) as? FeaturedContentView
            }
            if (featuredContentView != null) {
                val featuredProduct = IssueManager.getInstance()!!.featuredProduct
                // Compares by identity, so a new product instance causes setProduct and refresh
                // even when it is equal to the old one.
                if (featuredContentView!!.product !== featuredProduct) {
                    featuredContentView!!.setProduct(featuredProduct)
                    featuredContentView!!.refresh()
                }
                updateFeaturedContent()
            }
            // Every data change shows the header content again; while search is open, this call
            // shows that content too.
            setContentVisibility(View.VISIBLE)
        }
    }

    /**
     * Does nothing when there is no featured product; otherwise it posts a purchase event for it.
     */
    private val purchaseClickListener = View.OnClickListener { v ->
        if (featuredProduct != null) {
            EventBus.getDefault().post(PurchaseProductEvent(featuredProduct!!))
        }
    }

    /**
     * Passes a file only if MIBDownloadService.isIssueFile accepts its absolute path.
     */
    private object IssueFileFilter : FileFilter {
        override fun accept(file: File): Boolean {
            return MIBDownloadService.isIssueFile(file.absolutePath)
        }
    }

    companion object IssuesFragmentCompanion {
        private val TAG = "AllIssueFragment"
        /**
         * Lower limit in milliseconds for the resource banner interval, since the interval is
         * passed to postDelayed.
         */
        private val MIN_BANNER_INTERVAL = 500
    }
}
