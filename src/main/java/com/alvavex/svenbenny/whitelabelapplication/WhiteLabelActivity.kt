/*
 * Runs the main screen of the white-label reader. It binds the fulfillment service, applies the
 * app config that service delivers, and from that config builds drawer entries, analytics handlers
 * and logout settings. Section changes from events, deep links and the start logic all end in
 * openSection, which adds a tagged fragment to the content frame. Shared state lives in two
 * places: companion flags such as isLoggedIn and isSubscriptionActive, and preference keys such as
 * LaunchFrom and CheckConfigState, which onPause and onDestroy write and onCreate and
 * showFirstTimeDialog read. Finished downloads are queued with the service and decompressed.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Process
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.amilink.starter2016.R
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.alvavex.svenbenny.applib.DrawerToggle
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.applib.analytics.FacebookHandler
import com.alvavex.svenbenny.applib.analytics.FlurryHandler
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.LocalyticsHandler
import com.alvavex.svenbenny.applib.analytics.OmnitureHandler
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.viewer.IssuePreferences
import com.alvavex.svenbenny.applib.viewer.PdfFragment
import com.alvavex.svenbenny.applib.viewer.WebFragment
import com.alvavex.svenbenny.applib.network.ServiceNetworkUtils
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.session.UserSession
import com.alvavex.svenbenny.mibkit.analytics.VerticalEventTracker
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.DeviceUtils
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.mibkit.utils.AlvaVexLogoutManager
import com.alvavex.svenbenny.mibkit.utils.ReaderSession
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.ServicePlusCallbacks
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.analytics.AdobeMobileHandler
import com.alvavex.svenbenny.whitelabelapplication.analytics.FirebaseHandler
import com.alvavex.svenbenny.whitelabelapplication.download.DownloadTracker
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.folders.AdIssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.FavoritesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveWindowFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.RssFeedFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsPopupFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.ArchiveFragment
import de.greenrobot.event.EventBus
import io.fabric.sdk.android.Fabric
import rx.functions.Action1
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap

/**
 * This is the [com.alvavex.svenbenny.applib.AlvaVexActivity] implementation for the White Label application.
 */
class WhiteLabelActivity : AlvaVexActivity() {

    /**
     * Read from the use_fb resource in onCreate. When it is true and fbApiKey is non-empty,
     * setupAnalytics adds a FacebookHandler to the analytics handler list.
     */
    internal var useFb: Boolean = false

    /**
     * Loaded from the fb_api_key string resource in onCreate. It is checked for null and emptiness
     * before a FacebookHandler is built from it.
     */
    internal var fbApiKey: String? = null

    /**
     * Set to true in onCreate only when hasAdbConfig() returns a non-null value. Otherwise it
     * keeps its initial false.
     */
    var helpEnabled: Boolean = false

    /**
     * Process-wide state shared by every instance of this activity and readable from other
     * classes. It holds section titles filled from string resources in onCreate, the access and
     * subscription flags, and the preference file names and keys. A recreated activity starts from
     * whatever values the previous instance left here, as long as the process lives.
     */
    companion object {
        var aboutTitle: String? = null
            internal set
        var archiveTitle: String? = null
            internal set
        var favoritesTitle: String? = null
            internal set
        var issuesTitle: String? = null
            internal set
        var helpTitle: String? = null
            internal set
        var myAccountTitle: String? = null
            internal set
        /**
         * Set in onCreate from whether UserSession.current is non-null. Combined with
         * isSubscribed, it forms the "user has access" test that selects different drawer
         * contents, content setup and back-key behaviour throughout the class.
         */
        var isLoggedIn: Boolean = false
            private set
        var isSubscribed: Boolean = false
            private set
        /**
         * Chooses between the two Omniture routes in setupAnalytics. When false, an
         * OmnitureHandler is built from the config key. When true, an AdobeMobileHandler is used
         * instead, provided the ADBMobileConfig.json asset exists.
         */
        var isOmnitureConfigEnabled: Boolean = false
            private set
        private var omnitureKeyEnabled: Boolean = false
        /**
         * openSection compares this value with the tag_name that findLiveTagName returns for a
         * section name. A live window is therefore recognised by its config tag_name being "Live",
         * not by its display name.
         */
        private var liveSectionName = "Live"

        /**
         * Created in onCreate only when both the universal link and FCM json flags are set. In
         * every other case it stays null, which is why the dynamic link listener logs through a
         * safe call.
         */
        var firebaseAnalytics: FirebaseAnalytics? = null
            private set

        /**
         * Values of the brand_start_in resource that openStartSection recognises. Any other value,
         * apart from the "None" handled in showFirstTimeDialog, makes openStartSection open
         * nothing.
         */
        private val libraryKey = "Library"
        private val myAccountKey = "MyAccount"
        private val liveKey = "Live"
        private val helpKey = "Help"
        /**
         * Preference file and flag that limit the inclusive issue dialog in setupAnalytics to one
         * showing. The flag defaults to true and is written false just before the dialog is shown.
         */
        private val inclusivePrefsName = "InclusiveIssuePreferences"
        private val inclusiveIssueFirstKey = "InclusiveIssueFirst"
        /**
         * Preference file of pending download completions. Each key is a product id string and
         * each value is its format int. processCompletedDownloads writes entries when the service
         * cannot take them yet, and resumePendingDownloads replays them and removes each one once
         * its request starts.
         */
        val downloadCompletePrefsName = "DownloadCompletePreferences"
        /**
         * Start section name. onCreate fills it from brand_start_in, and showFirstTimeDialog
         * overwrites it with "Library" in some cases before calling openStartSection, which
         * compares it with the key constants above.
         */
        private var startSection: String? = null
        /**
         * Main preference file of this activity. It holds isFirstTime, LaunchFrom,
         * CheckConfigState, the folder section flag and the live window tag key names used below.
         */
        private val prefsName = "com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity"
        private val folderSectionEnabledKey = "folder_section_enabled"
        private val liveNameWindowKey = "liveNameWindow"
        private val archiveFragKey = "archive_frag"
        private val fragWithNameKey = "frag_with_name"
        /**
         * Argument key under which openSection hands the config's RSS URL to RssFeedFragment.
         */
        val rssFeedUrlKey = "rss_feed_url"
        val TAG = "WhiteLabelActivity"
        /**
         * Derived in setupAnalytics, for users without access, from the config's
         * subscriptionApiState. It decides whether the My Account drawer item and start section
         * are offered, and it shifts the position where live window items are inserted.
         */
        var isSubscriptionActive: Boolean = false
            private set
        /**
         * Copied from each arriving config before addRssMenuItem is called. It is public, so other
         * classes can read it.
         */
        var isRssFeedEnabled: Boolean = false
            private set

        /**
         * Read from brand_live_enabled in onCreate. When false, addLiveWindowMenuItems adds
         * nothing and a "Live" start section falls back to the library.
         */
        private var brandLiveEnabled: Boolean = false

        /**
         * Sends one screen view with campaign parameters only when a referrer was stored, then
         * clears the store, so a later call without a new referrer sends nothing. The referrer is
         * placed as the referrer query parameter of a store details URL built from the package
         * name, and setCampaignParamsFromUrl extracts the campaign fields from that URL.
         */
        fun initGoogleAnalytics(activity: WhiteLabelActivity, key: String) {
            ReferrerStore.init(activity.applicationContext)
            val code = ReferrerStore.referrerName
            if (code != null && code.isNotEmpty()) {
                val tracker: Tracker = GoogleAnalytics.getInstance(activity.applicationContext).newTracker(key)
                val urlString = "https://play.google.com/store/apps/details?id=${activity.packageName}&referrer=${ReferrerStore.referrerName}"
                tracker.send(HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(urlString).build())
                ReferrerStore.clearReferrer()
                ReferrerStore.clearAll()
            }
        }
    }

    /**
     * Handles DownloadManager completion broadcasts. It queries the status of the finished id, and
     * a missing extra yields id 0. On success it calls processCompletedDownloads, which scans
     * every download id stored in the state prefs, not just this one. A failure shows a toast, and
     * every other status is only logged.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = manager.query(query)
            while (cursor.moveToNext()) {
                when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_PAUSED -> Logger.debug(TAG, "Download paused!")
                    DownloadManager.STATUS_PENDING -> Logger.debug(TAG, "Download pending!")
                    DownloadManager.STATUS_RUNNING -> Logger.debug(TAG, "Download in progress!")
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Logger.debug(TAG, "Download complete!")
                        processCompletedDownloads()
                    }
                    DownloadManager.STATUS_FAILED -> {
                        Logger.debug(TAG, "Download failed!")
                        Toast.makeText(applicationContext, "Download Failed!", Toast.LENGTH_SHORT).show()
                    }
                    else -> Logger.debug(TAG, "Download is nowhere in sight")
                }
            }
            cursor.close()
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Copied from the app config each time a config arrives and persisted through
     * saveFolderSectionPref. On a later launch, loadFolderSectionPref can then choose
     * AdIssuesFragment over IssuesFragment before any config has arrived.
     */
    private var folderSectionEnabled: Boolean = false

    /**
     * Cache behind loadFolderSectionPref. It keeps its last value, starting at false, whenever the
     * preference key is absent.
     */
    private var folderSectionPref: Boolean = false

    /**
     * Set by onRefresh on both of its restart paths, and inside the config callback on success.
     */
    internal var configRefreshed: Boolean = false

    /**
     * Created once by openSection only so that newFragment is non-null for a live section. The
     * fragment actually added is a fresh LiveWindowFragment that carries the index and name
     * arguments.
     */
    private var liveFragment: Fragment? = null

    /**
     * Tag of the last live fragment added: the section name with the live index appended. For
     * example, "Live TV" with index 1 gives "Live TV1". It is saved in onSaveInstanceState and
     * checked by isSectionVisible.
     */
    private var liveWindowTag: String? = null

    /**
     * Library fragment that openSection creates, or replaces when offline. On an offline reopen,
     * the previous instance is removed before a new one is built.
     */
    private var issuesFragment: Fragment? = null

    private var archiveFragment: Fragment? = null

    /**
     * Taken from the config when the RSS feed is enabled, and passed as an argument to the RSS
     * fragment when that section is opened.
     */
    internal var rssFeedUrl: String? = null

    private var rssFragment: Fragment? = null

    private var pdfFragment: Fragment? = null

    /**
     * Set by setContentPath, setPdfContent and the content events, then read when openSection
     * builds a WebFragment or PdfFragment. It must therefore be set before the section is opened.
     */
    private var contentPath: String? = null

    private var pdfName: String? = null

    private var pagePosition: Int = 0

    /**
     * Saved across recreation. When it is true and the state was not restored, onCreate sets
     * initialFlag before setupContent runs. openSection clears it and sets it again only for the
     * RSS feed section.
     */
    private var hasNamedFragment: Boolean = false

    /**
     * Name of the first usable live window, remembered by addLiveWindowMenuItems. The internal
     * link "live/open" opens this window together with liveSectionIndex.
     */
    private var liveFragmentName: String? = null

    private var liveSectionIndex: Int = 0

    /**
     * Fixed at 3 by setupAnalytics when the My Account entry is inserted into the drawer list.
     */
    private var myAccountPosition: Int = 0

    /**
     * This process's pid, taken in onCreate only when forced logout is configured. It is compared
     * with the pid that onSaveInstanceState stored earlier.
     */
    private var processId: Int? = 0

    /**
     * This variable stores the Favorites fragment when the Favorites tab is clicked from the navigation drawer.
     */
    private var favoritesFragment: Fragment? = null

    /**
     * This variable stores the My Account fragment when the My Account tab is clicked from the navigation drawer.
     */
    private var myAccountFragment: Fragment? = null
    /**
     * This variable stores the About fragment when the About tab is clicked from the navigation drawer.
     */
    private var aboutFragment: Fragment? = null
    /**
     * True between onServiceConnected and onServiceDisconnected. onDestroy unbinds only when it is
     * set, and processCompletedDownloads and onRefresh use it to decide whether fulfillmentBinder
     * can be dereferenced.
     */
    override var serviceBound: Boolean = false

    /**
     * This variable stores the Non MIB fragment for the Non MIB content.
     */
    private var nonMibFragment: Fragment? = null

    /**
     * Binder of the fulfillment service, set on connect and nulled on disconnect. Many methods
     * dereference it with !!, so they must only run once the connection exists.
     */
    override var fulfillmentBinder: FulfillmentService.LocalBinder? = null

    /**
     * Blocking dialog created by showLoadingDialog. Most paths that dismiss it also restore sensor
     * orientation, undoing the lock applied when it was shown. onPause and onDestroy only dismiss
     * it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Takes one of two paths once the service connects. If the config is already ready, it is
     * applied immediately. Otherwise a one-shot AppConfigCallback waits for it. Both paths run the
     * same setup steps, but applyAppConfig runs last in the ready path and first in the callback
     * path. Only the callback path can open the start section directly when
     * should_show_at_every_launch is set.
     */
    private val fulfillmentConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            fulfillmentBinder = service as FulfillmentService.LocalBinder
            serviceBound = true
            if (fulfillmentBinder!!.service.isConfigReady) {
                val config = fulfillmentBinder!!.service.appConfig

                // Take the folder section flag from the App Config and store it
                folderSectionEnabled = config!!.isFolderSectionEnabled
                // Persisting the flag lets loadFolderSectionPref choose the library fragment type
                // on later launches, before any config has arrived.
                saveFolderSectionPref(folderSectionEnabled)

                isRssFeedEnabled = config.isRssFeedEnabled
                // The RSS drawer item is added on each config arrival that enables the feed.
                // addRssMenuItem places it just before the last drawer entry.
                if (isRssFeedEnabled) {
                    addRssMenuItem()
                    rssFeedUrl = config.rssFeedUrl
                }

                // The order matters. resumePendingDownloads replays completions saved while the
                // config was not ready, and processCompletedDownloads then handles downloads that
                // finished meanwhile; both need the bound service. setupAnalytics runs before
                // addLiveWindowMenuItems because it may set isSubscriptionActive, which moves the
                // live items' insert position.
                invalidateOptionsMenu()
                resumePendingDownloads()
                processCompletedDownloads()
                setupAnalytics()
                addLiveWindowMenuItems()

                // With should_show_at_every_launch off, the first-launch start logic runs. With it
                // on, this ready path opens no start section.
                if (!applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                    this@WhiteLabelActivity.showFirstTimeDialog()
                }

                if (fulfillmentBinder!!.service.appConfig != null) {
                    logoutManager!!.setLogoutEnabled(fulfillmentBinder!!.service.appConfig!!.isLogoutEnabled)
                    logoutManager!!.setLogoutType(fulfillmentBinder!!.service.appConfig!!.logoutType)
                }
                // Showing the dialog locked orientation to the one at launch, so sensor
                // orientation is restored once loading ends.
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                    this@WhiteLabelActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
                // Applying the config after the drawer and analytics have been set up is specific
                // to this ready path.
                this@WhiteLabelActivity.applyAppConfig(this@WhiteLabelActivity.fulfillmentBinder?.service?.appConfig!!)
            } else {

                // Registers a listener with no overrides. This compiles only if every
                // ServicePlusListener member has a default body.
                fulfillmentBinder!!.service.setListener(object : ServicePlusCallbacks.ServicePlusListener {

                })

                // The callback removes itself first, so it runs at most once for this activity
                // even if the service delivers further configs.
                fulfillmentBinder!!.service.addAppConfigCallback(object : ServicePlusCallbacks.AppConfigCallback {
                    override fun onAppConfig(config: AppConfig?) {
                        fulfillmentBinder!!.service.removeAppConfigCallback(this)
                        if (config != null) {
                            // In this path the config is applied before any drawer or analytics
                            // setup, the reverse of the ready path.
                            this@WhiteLabelActivity.applyAppConfig(config)
                            folderSectionEnabled = fulfillmentBinder!!.service.appConfig!!.isFolderSectionEnabled
                            saveFolderSectionPref(folderSectionEnabled)

                            isRssFeedEnabled = config.isRssFeedEnabled
                            if (isRssFeedEnabled) {
                                addRssMenuItem()
                                rssFeedUrl = config.rssFeedUrl
                            }

                            invalidateOptionsMenu()
                            resumePendingDownloads()
                            processCompletedDownloads()
                            setupAnalytics()
                            addLiveWindowMenuItems()

                            // Unlike the ready path, having should_show_at_every_launch on opens
                            // the start section directly here for users without access.
                            if (applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                                if (!isSubscribed && !isLoggedIn) {
                                    this@WhiteLabelActivity.openStartSection()
                                }
                            } else {
                                this@WhiteLabelActivity.showFirstTimeDialog()
                            }

                            if (fulfillmentBinder!!.service.appConfig != null) {
                                logoutManager!!.setLogoutEnabled(fulfillmentBinder!!.service.appConfig!!.isLogoutEnabled)
                                logoutManager!!.setLogoutType(fulfillmentBinder!!.service.appConfig!!.logoutType)
                            }

                            if (progressDialog != null && progressDialog!!.isShowing) {
                                progressDialog!!.dismiss()
                                this@WhiteLabelActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            }
                        } else {
                            // A null config still ends the loading state and reports the failure.
                            // The first-launch logic still runs, so a start section can open from
                            // the stored issue state.
                            if (progressDialog != null && progressDialog!!.isShowing) {
                                progressDialog!!.dismiss()
                                this@WhiteLabelActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            }
                            Toast.makeText(applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                            if (!applicationContext.resources.getBoolean(R.bool.should_show_at_every_launch)) {
                                this@WhiteLabelActivity.showFirstTimeDialog()
                            }
                        }
                    }
                })
            }
        }

        // Clearing both fields makes later serviceBound checks skip the binder instead of
        // dereferencing a dead service.
        override fun onServiceDisconnected(name: ComponentName) {
            fulfillmentBinder = null
            serviceBound = false
        }
    }

    /**
     * Chooses and opens a start section for users without access from stored flags; it shows no
     * dialog itself. Trace for a first run (isFirstTime false) with no stored issue and
     * brand_start_in "None": startSection becomes "Library" and the library opens, then the final
     * block opens the start section again and records isFirstTime. On later runs, the library
     * opens only when CheckConfigState is true and there is no issue or its issue.xml is missing.
     */
    private fun showFirstTimeDialog() {
        if (!isSubscribed && !isLoggedIn) {
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val isFirstTime = prefs.getBoolean("isFirstTime", false)
            var mibIssueDir: String? = null

            val sp = getSharedPreferences(IssuePreferences.prefsName, Context.MODE_PRIVATE)
            mibIssueDir = sp.getString(IssuePreferences.issueDirKey, null)

            when {
                // The bundled demo issue folder counts as having no issue, so it never becomes the
                // start content.
                mibIssueDir != null && mibIssueDir.contains("/files/demo/demo") -> mibIssueDir = null
            }

            when {
                else -> {
                    // With a null directory this builds the path "null/issue.xml", but the file is
                    // only checked in the branch where the directory is non-null.
                    val activities = File(mibIssueDir + File.separator + "issue.xml")
                    // LaunchFrom false means the last pause was not a configuration change, so
                    // CheckConfigState is forced to true and the library may reopen.
                    val isLaunchFrom = prefs.getBoolean("LaunchFrom", true)
                    if (!isLaunchFrom) {
                        prefs.edit().putBoolean("CheckConfigState", true).commit()
                    }
                    if (mibIssueDir == null) {
                        if (isFirstTime) {
                            if (prefs.getBoolean("CheckConfigState", true)) {
                                startSection = "Library"
                                openStartSection()
                            }
                        } else {
                            // On a first run brand_start_in is used as given. Only "None", in any
                            // case, is turned into the library here, and other values are opened
                            // by the block at the end.
                            startSection = resources.getString(R.string.brand_start_in)

                            if (startSection!!.equals("None", true)) {
                                startSection = "Library"
                                openStartSection()
                            }

                        }
                    } else if (!activities.exists()) {
                        if (prefs.getBoolean("CheckConfigState", true)) {
                            startSection = "Library"
                            openStartSection()
                        }
                    }

                }
            }
            // The first run opens the configured start section and marks isFirstTime. commit()
            // makes the write synchronous, so a quick relaunch sees it.
            if (!isFirstTime) {
                openStartSection()
                prefs.edit().putBoolean("isFirstTime", true).commit()
            }
        }
    }

    private var logoutManager: AlvaVexLogoutManager? = null

    private var sessionHelper: ReaderSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Login state is taken from the session on each creation, before any drawer or content
        // setup reads it.
        isLoggedIn = UserSession.current != null

        // Restores the live tag, the archive-restored flag and the named-fragment flag.
        // openSection and content setup below depend on these.
        if (savedInstanceState != null) {
            liveWindowTag = savedInstanceState.getString(liveNameWindowKey)
            restored = savedInstanceState.getBoolean(archiveFragKey)
            hasNamedFragment = savedInstanceState.getBoolean(fragWithNameKey)
        }

        sessionHelper = ReaderSession(applicationContext)

        logoutManager = AlvaVexLogoutManager(applicationContext)

        // Clear the session when the process changed since the last saved state
        if (resources.getBoolean(R.bool.app_enable_initial_page) && resources.getBoolean(R.bool.enable_force_logout)) {
            // The pid saved by onSaveInstanceState is compared with the current pid. A mismatch,
            // including no saved pid at all (treated as 0), means a new process, so the reader
            // session and user are cleared to force a fresh login.
            processId = Process.myPid()
            val idStore = ProcessIdStore(applicationContext)
            val savedProcessId = if (idStore.prefs!!.contains("process_id")) {
                idStore.prefs?.getInt("process_id", 0)
            } else {
                0
            }
            if (processId != savedProcessId) {
                sessionHelper?.clearSession()
                sessionHelper?.clearUser()
            }
        }

        val res = resources

        // Titles are also section names: openSection and the drawer compare them as strings, so
        // they must be loaded before either is used.
        nowReadingTitle = res.getString(R.string.nowreading_title)
        issuesTitle = res.getString(R.string.issues_title)
        favoritesTitle = res.getString(R.string.favorites_title)
        myAccountTitle = res.getString(R.string.myaccount_title)
        helpTitle = res.getString(R.string.help_title)
        aboutTitle = res.getString(R.string.about_title)
        archiveTitle = res.getString(R.string.archive_title)

        // Stored current-issue folder; the demo folder is treated as no issue, as in
        // showFirstTimeDialog.
        val sp = getSharedPreferences(IssuePreferences.prefsName, Context.MODE_PRIVATE)
        var mibIssueDir = sp.getString(IssuePreferences.issueDirKey, null)

        when {
            mibIssueDir != null && mibIssueDir.contains("/files/demo/demo") -> mibIssueDir = null
        }

        val issueDir = mibIssueDir
        val issue = File(issueDir + File.separator + "issue.xml")
        val index = File(issueDir + File.separator + "index.html")

        // A non-null hasAdbConfig() enables help and skips the loading dialog. Otherwise the
        // dialog blocks the screen when no issue is stored, or when the stored folder has neither
        // issue.xml nor index.html, until the config callback or the offline branch dismisses it.
        when (hasAdbConfig()) {
            null ->
                when (mibIssueDir) {
                    null -> {
                        // No MIB issue is stored yet, block while loading
                        showLoadingDialog()
                    }
                    else -> {
                        when {
                            !issue.exists() && !index.exists() -> {
                                // a MIB issue is stored but neither issue.xml nor index.html is present
                                showLoadingDialog()
                            }
                        }
                    }
                }
            else -> {
                helpEnabled = true
            }
        }

        // The service is bound only when the device is online. Offline, no config will arrive, so
        // the dialog is closed and the library opens with a toast when there is no usable issue
        // and CheckConfigState allows it.
        if (ServiceNetworkUtils.isConnected(this)) {
            // connected
            bindService(Intent(applicationContext, FulfillmentService::class.java), fulfillmentConnection, Context.BIND_AUTO_CREATE)
        } else {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
            val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val isLaunchFrom = prefs.getBoolean("LaunchFrom", true)
            if (!isLaunchFrom) {
                prefs.edit().putBoolean("CheckConfigState", true).commit()
            }
            if (mibIssueDir == null) {
                if (prefs.getBoolean("CheckConfigState", true)) {
                    openSection(res.getString(R.string.issues_title), 0)
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            } else if (!issue.exists()) {
                if (prefs.getBoolean("CheckConfigState", true)) {
                    openSection(res.getString(R.string.issues_title), 0)
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            }
        }

        // The drawer toggle refreshes the new-issues badge each time the drawer starts settling,
        // reading the count that IssueManager keeps in its preferences.
        setDrawerToggle(object : DrawerToggle(this, drawerLayout(), toolbar!!, 0, 0, actionBarDrawable()) {
            override fun onDrawerStateChanged(newState: Int) {
                // Settling: refresh the new issues badge
                if (newState == DrawerLayout.STATE_SETTLING) {
                    // A missing count reads as 0, which hides the badge. Any positive count is
                    // shown as its number.
                    val newItems = this@WhiteLabelActivity.getSharedPreferences(IssueManager.newIssuesPrefsName, Context.MODE_PRIVATE)
                            .getInt(IssueManager.newIssuesCountKey, 0)
                    val issuesView: View = this@WhiteLabelActivity.drawerLayout()
                            .findViewWithTag(res.getString(R.string.issues_title)) ?: return
                    val badgeView: View? = issuesView.findViewById(R.id.nav_drawer_new_items)
                    val badge = badgeView as TextView
                    badge.text = newItems.toString()
                    badge.visibility = if (newItems <= 0) View.GONE else View.VISIBLE
                }
            }
        })
        // When archive state was restored, content setup is skipped and the loaded state is
        // rebuilt. Otherwise users with access get setupContent(false, true), and users without
        // access first register purchase lifecycle tracking and start IssueManager.
        if (!restored) {
            if (hasNamedFragment) {
                initialFlag = true
            }
            if (isSubscribed || isLoggedIn) {
                setupContent(false, true)
            } else {
                application.registerActivityLifecycleCallbacks(PurchaseManager.getInstance())
                IssueManager.getInstance()!!.onCreate(applicationContext)

                setupContent(true, false)
            }
        } else {
            setupLoadedState()
        }

        // The drawer toggle set above is installed as the drawer listener here, after content
        // setup.
        drawerLayout().setDrawerListener(drawerToggle())

        omnitureKeyEnabled = res.getBoolean(R.bool.omniture_key_enabled)
        isOmnitureConfigEnabled = res.getBoolean(R.bool.omniture_config_enabled)
        brandLiveEnabled = res.getBoolean(R.bool.brand_live_enabled)
        useFb = res.getBoolean(R.bool.use_fb)
        fbApiKey = res.getString(R.string.fb_api_key)
        // Resets the start section from resources on every creation. The service callbacks, which
        // run later, read this value.
        startSection = res.getString(R.string.brand_start_in)

        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        registerReceiver(notificationReceiver, IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED))

        var intent = intent
        // A notification's tap is tracked below, after its link has been handled and blanked out
        val notificationClicked = intent?.getBooleanExtra("ISNOTIFICATIONCLICK", false) == true
        // An intent relaunched from recents still carries its old deep link, so
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY skips handling it a second time.
        if (intent != null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            if (handleDeepLink(intent)) {
                intent = Intent(Intent.ACTION_MAIN)
                // Blank out the handled deep link
                setIntent(intent)
            }
        }

        // Each drawer entry is a Triple of icon resource, title and live window index, with 0 for
        // non-live entries. The later inserts in setupAnalytics, addLiveWindowMenuItems and
        // addRssMenuItem use fixed positions that assume this order: Now Reading, then Library and
        // Favorites for users without access, then My Account, Help and About as enabled.
        val navigationItems = ArrayList<Triple<Int, String, Int>>()
        navigationItems.add(Triple<Int, String, Int>(R.drawable.now_reading, resources.getString(R.string.nowreading_title), 0))
        if (!isSubscribed && !isLoggedIn) {
            navigationItems.add(Triple<Int, String, Int>(R.drawable.library, resources.getString(R.string.issues_title), 0))
            navigationItems.add(Triple<Int, String, Int>(R.drawable.favorites, resources.getString(R.string.favorites_title), 0))
        }
        if (isSubscriptionActive) {
            navigationItems.add(Triple<Int, String, Int>(R.drawable.my_account, resources.getString(R.string.myaccount_title), 0))
        }
        if (hasAdbConfig() != null) {
            navigationItems.add(Triple<Int, String, Int>(R.drawable.help, resources.getString(R.string.help_title), 0))
        }

        navigationItems.add(Triple<Int, String, Int>(R.drawable.about, resources.getString(R.string.about_title), 0))

        // The header is inflated and added only while navHeaderView is unset. With a header,
        // ListView wraps the adapter in a HeaderViewListAdapter, which is why later drawer edits
        // cast to that type.
        if (navHeaderView == null) {
            navHeaderView = layoutInflater.inflate(R.layout.navigation_drawer_header, null)

            val logoView: View? = navHeaderView!!.findViewById(R.id.nav_drawer_logo)
            val icon = logoView as ImageView

            // getIdentifier returns 0 when the brand supplies no menu_top_logo drawable, and the
            // header then keeps its layout image.
            val iconId = resources.getIdentifier("menu_top_logo", "drawable", this.packageName)
            if (iconId != 0) {
                icon.setImageResource(iconId)
            }
            drawerList().addHeaderView(navHeaderView)
        }
        drawerAdapter = AlvaVexActivity.DrawerAdapter(this, 0, navigationItems)
        drawerList().adapter = drawerAdapter
        drawerList().onItemClickListener = onItemClickListener

        ItemStore.init(applicationContext)

        // After a logout, the product list is reset and the library is opened.
        if (AlvaVexActivity.hasLoggedOut) {
            IssueManager.getInstance()!!.resetProducts()

            openSection(resources.getString(R.string.issues_title), 0)
        }

        // Dynamic links are read from the current intent, which may already have been replaced by
        // a blank ACTION_MAIN intent if it held an internal deep link. The click is logged only
        // when the link carries a non-empty issue_id.
        if (resources.getBoolean(R.bool.brand_enable_universal_link) && resources.getBoolean(R.bool.fcm_json_enabled)) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)

            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    val deepLink = pendingDynamicLinkData?.link
                    if (deepLink != null && !TextUtils.isEmpty(deepLink.getQueryParameter("issue_id"))) {
                        firebaseAnalytics?.logEvent("universal_link_click", null)
                    }
                }
                .addOnFailureListener(this) { e -> Logger.exception(TAG, "Dynamic link failure", e) }
        }

        // The notification click flag was read before the intent could be replaced, so it survives
        // the deep link handling above.
        if (notificationClicked) {
            val appEvents = AppEvents()
            appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Notification clicked")
            VerticalEventTracker.getInstance().track(this, appEvents)
        }
    }

    // Shows a blocking progress dialog and locks the current orientation
    private fun showLoadingDialog() {
        // Locking to the current orientation keeps a rotation from recreating the activity while
        // the non-cancelable dialog is up.
        requestedOrientation = when {
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ->
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Neither back presses nor outside taps can close the dialog. It stays until one of the
        // config paths, onPause or onDestroy dismisses it.
        progressDialog = ProgressDialog(this@WhiteLabelActivity)
        with(progressDialog!!) {
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setMessage(resources.getString(R.string.loading_data_dialog))
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            show()
        }
    }

    // Checks whether the ADBMobileConfig.json asset is present
    private fun hasAdbMobileConfig(): Boolean {
        // AssetManager.open throws IOException when the asset is missing, so that exception is
        // read as "absent". The stream is opened only to test presence and is closed right away; a
        // failure to close still counts as present.
        val assets = resources.assets
        val stream: InputStream?
        try {
            stream = assets.open("ADBMobileConfig.json")
        } catch (e: IOException) {
            Logger.error(TAG, "IO Exception: " + e.message)
            return false
        }
        if (stream == null) {
            return false
        }
        try {
            stream.close()
        } catch (e: IOException) {
            Logger.error(TAG, "IO Exception: " + e.message)
        }
        return true
    }

    /**
     * Opens the section configured as the brand start section.
     */
    fun openStartSection() {
        // If opening the library throws, the activity finishes instead of staying with no section.
        if (startSection == libraryKey) {
            try {
                openSection(resources.getString(R.string.issues_title), 0)
            } catch (e: Exception) {
                finish()
            }
            return
        }
        // For a live start, the library opens when live is disabled. Otherwise the first window
        // with both a name and a live URL opens, or the library if none qualifies; a null or empty
        // list opens nothing. Example: with windows [one without URL, "News" with URL], "News"
        // opens with index 1. This branch needs a bound service with a config.
        if (startSection == liveKey) {
            if (!brandLiveEnabled) {
                openSection(resources.getString(R.string.issues_title), 0)
                return
            }
            if (fulfillmentBinder!!.service.appConfig!!.liveWindowData != null
                    && fulfillmentBinder!!.service.appConfig!!.liveWindowData!!.size > 0) {
                val size = fulfillmentBinder!!.service.appConfig!!.liveWindowData!!.size
                var i = 0
                while (i < size) {
                    val name = fulfillmentBinder!!.service.appConfig!!.liveWindowData!![i].name
                    val liveUrl = fulfillmentBinder!!.service.appConfig!!.liveWindowData!![i].live_url
                    if (name != null && name.isNotEmpty() && liveUrl != null && liveUrl.isNotEmpty()) {
                        openSection(name, i)
                        return
                    }
                    i++
                    // no usable live window found, fall back to the library
                    if (i == fulfillmentBinder!!.service.appConfig!!.liveWindowData!!.size) {
                        openSection(resources.getString(R.string.issues_title), 0)
                    }
                }
            }
        } else if (startSection == myAccountKey) {
            if (isSubscriptionActive) {
                openSection(resources.getString(R.string.myaccount_title), 0)
                return
            }
        } else if (startSection == helpKey) {
            // Without hasAdbConfig() the help start falls back to the library. Otherwise the help
            // state is set to 1 before the help section opens.
            if (hasAdbConfig() == null) {
                openSection(resources.getString(R.string.issues_title), 0)
                return
            }
            CheckHelpMibStateSingleton.Instance().setState(1)
            openSection(resources.getString(R.string.help_title), 0)
        }
    }

    override fun setContentPath(contentPath: String) {
        this.contentPath = contentPath
    }

    /**
     * Rebinds the download service when IssueManager was resumed, pairing with the unbind in
     * onStop. Crash reporting starts only if the subscriptions observable emits true, and errors
     * are logged.
     */
    override fun onStart() {
        super.onStart()

        val manager = IssueManager.getInstance()
        if (manager!!.resumed) {
            manager.context!!.bindService(Intent(manager.context, MIBDownloadService::class.java),
                    manager.downloadConnection, Context.BIND_AUTO_CREATE)
        }

        subscriptionsObservable()
                .subscribe(Action1<Boolean> { enabled ->
                    if (enabled!!) {
                        // Custom keys tag each crash report with fixed build identifiers.
                        Fabric.with(this, Crashlytics())
                        Crashlytics.setString("manifest git sha", "7c018ed")
                        Crashlytics.setString("flavor", "nostore")
                        Crashlytics.setString("alvavex version", "8.2.3")
                    }
                }, Action1<Throwable> { throwable ->
                    Logger.exception(TAG, "Problem accessing observable", throwable)
                })
    }

    /**
     * Stores the PDF path, name and page for the next openSection of the PDF section, which copies
     * them into the fragment's arguments.
     */
    override fun setPdfContent(pdfPath: String, pdfName: String, pagePosition: Int) {
        this.contentPath = pdfPath
        this.pdfName = pdfName
        this.pagePosition = pagePosition
    }

    /**
     * Opens the navigation section with the given name.
     *
     * @param name      that will be opened
     * @param liveIndex index of the live window, used for live sections
     */
    override fun openSection(name: String, liveIndex: Int) {
        // Maps a section name to a fragment and adds it to content_frame on the back stack, using
        // the name as tag. A null tag means already present or unknown: nothing is added and no
        // analytics event is posted. Names are compared with string resources, so a changed
        // resource changes which names match. Now Reading is never added; it is reached by popping
        // the back stack.
        var tag: String? = name
        restored = false
        hasNamedFragment = false
        var newFragment: Fragment? = null
        val isUserLoggedIn = isSubscribed || isLoggedIn
        getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val manager = supportFragmentManager
        // Now Reading pops back to its back stack entry, keeps it, restores the brand bar color
        // and turns the scrubber off. Every other section disables navigation, greys the action
        // bar and shows it.
        if (resources.getString(R.string.nowreading_title) == name) {
            clearCachedViews()
            Logger.debug(TAG, "Now Reading")
            manager.popBackStack(resources.getString(R.string.nowreading_title), 0)
            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (actionBarDrawable().color != color) {
                actionBarDrawable().color = color
            }
            val scrubberEvent = ScrubberEvent()
            scrubberEvent.mAction = "off"
            EventBus.getDefault().post(scrubberEvent)
        } else {
            disableNavigation()
            val color = resources.getColor(R.color.solid_grey_40)
            if (actionBarDrawable().color != color) {
                actionBarDrawable().color = color
            }
            supportActionBar?.show()
        }
        // If the library fragment already exists, users without access are popped back to it while
        // it is visible. Offline, it is replaced by a new instance. Online, no transaction is
        // made. The fragment type follows the stored folder section flag.
        if (resources.getString(R.string.issues_title) == name) {
            if (manager.findFragmentByTag(resources.getString(R.string.issues_title)) != null) {
                if (!isUserLoggedIn && manager.findFragmentByTag(resources.getString(R.string.issues_title))!!.isVisible) {
                    manager.popBackStack(resources.getString(R.string.issues_title), 0)
                }
                if (!ServiceNetworkUtils.isConnected(this)) {
                    // offline: replace the library with a fresh instance
                    if (issuesFragment != null) {
                        val ft = manager.beginTransaction()
                        ft.remove(issuesFragment!!)
                        ft.commit()
                    }
                    issuesFragment = if (loadFolderSectionPref()) {
                        AdIssuesFragment()
                    } else {
                        IssuesFragment()
                    }
                    newFragment = issuesFragment
                    if (!ServiceNetworkUtils.isConnected(this)) {
                        Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                    }
                } else {
                    newFragment = null
                    tag = null
                }
            } else {
                issuesFragment = if (loadFolderSectionPref()) {
                    AdIssuesFragment()
                } else {
                    IssuesFragment()
                }
                if (!ServiceNetworkUtils.isConnected(this)) {
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
                newFragment = issuesFragment
            }
        } else if (resources.getString(R.string.non_mib_content_title) == name) {
            // Web and PDF content hide the action bar and are created only when no fragment with
            // that tag exists. They read contentPath, and for PDF also the name and page, which
            // must be set beforehand.
            clearCachedViews()
            if (manager.findFragmentByTag(resources.getString(R.string.non_mib_content_title)) == null) {
                nonMibFragment = WebFragment.newInstance(contentPath)
                newFragment = nonMibFragment
            } else {
                newFragment = null
                tag = null
            }
            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (actionBarDrawable().color != color) {
                actionBarDrawable().color = color
            }
            supportActionBar?.hide()
        } else if (resources.getString(R.string.pdf_content) == name) {
            clearCachedViews()
            if (manager.findFragmentByTag(resources.getString(R.string.pdf_content)) == null) {
                val fragment = PdfFragment()
                val bundle = Bundle()
                bundle.putString(PdfFragment.pdfPathKey, contentPath)
                bundle.putString(PdfFragment.pdfNameKey, pdfName)
                bundle.putInt(PdfFragment.pagePositionKey, pagePosition)
                fragment.arguments = bundle

                pdfFragment = fragment
                newFragment = pdfFragment
            } else {
                newFragment = null
                tag = null
            }
            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (actionBarDrawable().color != color) {
                actionBarDrawable().color = color
            }
            supportActionBar?.hide()
        } else if (resources.getString(R.string.favorites_title) == name) {
            val fragment = manager.findFragmentByTag(resources.getString(R.string.favorites_title))
            if (fragment == null) {
                if (favoritesFragment == null) {
                    favoritesFragment = FavoritesFragment()
                }
                newFragment = favoritesFragment
            } else {
                tag = null
            }
        } else if (resources.getString(R.string.myaccount_title) == name) {
            val fragment = manager.findFragmentByTag(resources.getString(R.string.myaccount_title))
            if (fragment == null) {
                if (myAccountFragment == null) {
                    myAccountFragment = MyAccountFragment()
                }
                newFragment = myAccountFragment
            } else {
                tag = null
            }
        } else if (liveSectionName == findLiveTagName(name)) {
            val fragment = manager.findFragmentByTag(name)
            if (fragment == null) {
                if (liveFragment == null) {
                    liveFragment = LiveWindowFragment()
                }
                newFragment = liveFragment
            } else {
                tag = null
            }
        } else if (resources.getString(R.string.help_title) == name) {
            val fragment = manager.findFragmentByTag(resources.getString(R.string.help_title))
            if (fragment == null) {
                newFragment = HelpFragment()
            } else {
                tag = null
            }
        } else if (resources.getString(R.string.about_title) == name) {
            val fragment = manager.findFragmentByTag(resources.getString(R.string.about_title))
            if (fragment == null) {
                if (aboutFragment == null) {
                    aboutFragment = AboutFragment()
                }
                newFragment = aboutFragment
            } else {
                tag = null
            }
        } else if (resources.getString(R.string.archive_title) == name) {
            val fragment = manager.findFragmentByTag(resources.getString(R.string.archive_title))
            if (fragment == null) {
                if (archiveFragment == null) {
                    archiveFragment = ArchiveFragment()
                }
                newFragment = archiveFragment
            } else {
                tag = null
            }
        } else if (resources.getString(R.string.rss_feed_title) == name) {
            val fragment = manager.findFragmentByTag(resources.getString(R.string.rss_feed_title))
            if (fragment == null) {
                if (rssFragment == null) {
                    rssFragment = RssFeedFragment()
                }
                val bundle = Bundle()
                bundle.putString(rssFeedUrlKey, rssFeedUrl)
                newFragment = rssFragment
                newFragment!!.arguments = bundle
            } else {
                newFragment = null
                tag = null
            }
            hasNamedFragment = true
        } else {
            newFragment = null
            tag = null
        }
        // Every section except the archive first pops back to Now Reading, so sections replace
        // each other above the reader. The archive is added on top of the current section.
        if (newFragment != null && tag != null) {
            if (resources.getString(R.string.archive_title) != name) {
                manager.popBackStack(resources.getString(R.string.nowreading_title), 0)
            }
            val ft = manager.beginTransaction()
            // The back stack entry uses the plain name, while the fragment tag has the live index
            // appended: name "Live TV" with index 1 gives tag "Live TV1", which is kept for
            // isSectionVisible.
            if (liveSectionName == findLiveTagName(name)) {
                val liveFragment = LiveWindowFragment()
                val args = Bundle()
                args.putInt("index", liveIndex)
                args.putString("name", name)
                liveFragment.arguments = args
                ft.add(R.id.content_frame, liveFragment, tag + liveIndex)
                liveWindowTag = tag + liveIndex
            } else {
                ft.add(R.id.content_frame, newFragment, tag)
            }
            ft.addToBackStack(tag)
            ft.commit()
        }
        // A screen event is posted whenever the tag survived: for any added section, and for Now
        // Reading, which keeps its tag while adding nothing.
        if (tag != null) {
            val mEvent = AnalyticsEvent()
            mEvent.mScreenTag = tag
            EventBus.getDefault().post(mEvent)
        }
        drawerLayout().closeDrawer(Gravity.LEFT)
        // For users without access, the archive marks the state restored and reloads it, RSS sets
        // the named-fragment flag, and reader sections select the page while others deselect it.
        // For users with access, reader sections only hide the title text.
        if (!isUserLoggedIn) {
            if (newFragment is ArchiveFragment && resources.getString(R.string.archive_title) == name) {
                restored = true
                setupLoadedState()
            } else if (newFragment is RssFeedFragment && resources.getString(R.string.rss_feed_title) == name) {
                hasNamedFragment = true
            } else if (resources.getString(R.string.nowreading_title) == name || resources.getString(R.string.non_mib_content_title) == name || resources.getString(R.string.pdf_content) == name) {
                setSelectedPage(true)
            } else {
                setSelectedPage(false)
            }
        } else {
            if (resources.getString(R.string.nowreading_title) == name || resources.getString(R.string.non_mib_content_title) == name || resources.getString(R.string.pdf_content) == name) {
                titleText!!.visibility = View.GONE
            }
        }
    }

    /**
     * Events arriving from the bus open sections with live index 0.
     */
    override fun onEventMainThread(event: SwitchFragmentEvent) {
        openSection(event.fragment, 0)
    }

    /**
     * The HTML path is stored before opening, since openSection reads contentPath when it builds
     * the WebFragment.
     */
    fun onEventMainThread(content: OpenHtmlContentEvent) {
        contentPath = content.contentPath
        openSection(content.fragment, 0)
    }

    /**
     * Path, name and page are stored before opening, since openSection copies them into the
     * PdfFragment's arguments.
     */
    fun onEventMainThread(event: OpenPdfContent) {
        contentPath = event.pdfPath
        pdfName = event.pdfName
        pagePosition = event.pagePosition
        openSection(event.fragment, 0)
    }

    /**
     * LaunchFrom records whether this pause is a configuration change. A false value tells
     * showFirstTimeDialog and the offline path in onCreate that the app was left, which forces
     * CheckConfigState to true there.
     */
    override fun onPause() {
        super.onPause()
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (!isChangingConfigurations) {
            prefs.edit().putBoolean("LaunchFrom", false).commit()
        } else {
            prefs.edit().putBoolean("LaunchFrom", true).commit()
        }

        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        // The dialogs from DialogHolder and AlvaVexDialogHelper are closed on every pause.
        // onResume may show the DialogHolder dialog again.
        val dialogHolder = DialogHolder.getInstance()!!
        if (dialogHolder.dialog != null && dialogHolder.dialog!!.isShowing) {
            dialogHolder.dialog!!.dismiss()
        }
        if (dialogHolder.alertDialog != null && dialogHolder.alertDialog!!.isShowing) {
            dialogHolder.alertDialog!!.dismiss()
        }
        AlvaVexDialogHelper.getInstance()!!.dismiss()
    }

    /**
     * The check runs before super.onResume. Resetting the skip flag makes a skip apply to one
     * resume only; the next resume without a session id shows the blocking dialog again.
     */
    override fun onResume() {
        if (sessionHelper!!.isSkipSessionCheck()) {
            sessionHelper!!.setSkipSessionCheck(false)
        } else {
            // Block if initial page is enabled and a session has not been logged
            if (resources.getBoolean(R.bool.app_enable_initial_page)
                    && (sessionHelper!!.getSessionId() == null || sessionHelper!!.getSessionId()!!.isEmpty())) {
                DialogHolder.getInstance()!!.show(this)
            }
        }
        super.onResume()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    /**
     * When the drawer is already open after a restore, the action bar gets a black background.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (drawerLayout().isDrawerOpen(GravityCompat.START)) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Pairs with the rebind in onStart. After a logout the unbind is skipped, as is the
     * IssueManager teardown in onDestroy.
     */
    override fun onStop() {
        super.onStop()

        val manager = IssueManager.getInstance()
        if (manager!!.resumed && !AlvaVexActivity.hasLoggedOut) {
            manager.context!!.unbindService(manager.downloadConnection)
        }
    }

    /**
     * A real finish, not a configuration change, detaches from the favorites service, unbinds the
     * IssueManager services, and resets LaunchFrom and CheckConfigState to true so the next launch
     * can reopen a start section. A configuration change sets CheckConfigState to false, so the
     * recreated activity does not reopen one.
     */
    override fun onDestroy() {
        if (serviceBound) {
            unbindService(fulfillmentConnection)
        }
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (!isChangingConfigurations) {

            if (!AlvaVexActivity.hasLoggedOut) {
                val manager = IssueManager.getInstance()
                if (manager!!.resumed) {
                    // A RemoteException while sending the unregister message is ignored, so the
                    // unbinds below still run.
                    val message = Message.obtain(null, FavoritesService.MSG_UNREGISTER_CLIENT)
                    message.replyTo = manager.replyMessenger

                    try {
                        manager.favoritesMessenger!!.send(message)
                    } catch (ignore: RemoteException) {
                    }

                    manager.context!!.unbindService(manager.favoritesConnection)
                    manager.context!!.unbindService(manager.fulfillmentConnection)

                    // Clearing resumed and context makes onStart and onStop of later instances
                    // skip the download service until IssueManager is resumed again.
                    manager.resumed = false
                    manager.context = null
                }
            }
            prefs.edit().putBoolean("CheckConfigState", true).commit()
            prefs.edit().putBoolean("LaunchFrom", true).commit()
        } else {
            prefs.edit().putBoolean("CheckConfigState", false).commit()
        }
        unregisterReceiver(downloadReceiver)
        unregisterReceiver(notificationReceiver)

        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        val dialogHolder = DialogHolder.getInstance()!!
        if (dialogHolder.dialog != null && dialogHolder.dialog!!.isShowing) {
            dialogHolder.dialog!!.dismiss()
        }
        if (dialogHolder.alertDialog != null && dialogHolder.alertDialog!!.isShowing) {
            dialogHolder.alertDialog!!.dismiss()
        }
        // The activity removes itself from the shared ActivityStack before super.onDestroy runs.
        ActivityStack.getInstance()!!.remove(this)
        AlvaVexDialogHelper.getInstance()!!.dismiss()
        super.onDestroy()
    }

    /**
     * Deep links reach an already running instance here. Unlike onCreate, the intent is not
     * replaced and the handled result is ignored.
     */
    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleDeepLink(intent)
    }

    /**
     * Checks for an "internal" scheme deep link and forwards its destination as an
     * [InternalLinkEvent], for example "internal://issue/52345/open".
     *
     * @param intent the current intent
     * @return whether the deep link was handled, needed for the caller
     */
    private fun handleDeepLink(intent: Intent): Boolean {
        val deepLink = intent.data
        if (deepLink != null && deepLink.scheme != null && deepLink.scheme == "internal") {
            val internalLinkEvent = InternalLinkEvent()

            // Cut out the "//" by taking the substring at index 2 of the URL
            val schemeSpecificPart: String = deepLink.schemeSpecificPart
            internalLinkEvent.mDestination = schemeSpecificPart.substring(2)
            onEvent(internalLinkEvent)

            return true

        }
        return false
    }

    /**
     * The destination is split on "/" with trailing empty parts dropped. The type, issue or
     * subscriptions, is checked first, then the second part "open" opens a named section. Example:
     * "issue/52345" opens the library with a sticky preview of issue 52345 as product type 0.
     */
    override fun onEvent(internalLinkEvent: InternalLinkEvent) {
        super.onEvent(internalLinkEvent)
        val url: String = internalLinkEvent.mDestination
        val parts = url.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()

        // One-part destinations such as "library" are ignored. Opening a section needs
        // "library/open".
        if (parts.size < 2) {
            return
        }

        val type = parts[0]
        val identifier = parts[1]
        if ("issue".equals(type, ignoreCase = true)) {
            // A non-numeric id becomes -1. The third-segment path then does nothing, while the
            // plain path still posts a preview with id -1.
            val issueId = try {
                java.lang.Long.valueOf(identifier)
            } catch (e: NumberFormatException) {
                Logger.exception(TAG, "Unable to parse issue id", e)
                -1L
            }

            // A third segment other than "open" is a start vertical. For example,
            // "issue/52345/v9/b2" opens the downloaded issue 52345 at vertical v9 and block b2. An
            // issue that is not downloaded is shown as a preview in the library instead, and an
            // unknown issue gives a toast.
            if (parts.size > 2 && !"open".equals(parts[2], ignoreCase = true)) {
                if (issueId != -1L) {
                    val issueManager = IssueManager.getInstance()
                    val product = issueManager!!.productAdapter.findProduct(issueId, 0)

                    if (product == null) {
                        Toast.makeText(applicationContext, "Unable to find issue", Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (!TextUtils.isEmpty(product.mibPath) &&
                            product.downloadStatus == ProductInfo.STATUS_DOWNLOADED) {
                        val event = LoadNewMIBEvent()
                        event.mMIBPath = product.mibPath
                        event.mStartVerticalId = parts[2]

                        if (parts.size > 3) {
                            event.mStartBlockId = parts[3]
                        }

                        EventBus.getDefault().post(event)
                    } else {
                        val show = IssuePreviewEvent()
                        show.mProduct = product
                        show.mOnlyThisProduct = true

                        openSection(resources.getString(R.string.issues_title), 0)
                        // Posted sticky so that the library fragment, added in a transaction that
                        // completes later, still receives the preview when it registers.
                        EventBus.getDefault().postSticky(show)
                        return
                    }
                }
            } else {
                val show = IssuePreviewEvent()
                show.mProduct = ProductInfo(applicationContext)
                show.mProduct!!.id = issueId
                show.mProduct!!.productType = 0
                show.mOnlyThisProduct = true

                openSection(resources.getString(R.string.issues_title), 0)
                EventBus.getDefault().postSticky(show)
            }
        }
        // "subscriptions/open" shows the subscription popup. Any other identifier previews the
        // subscription with that id as product type 1, or with -1 when the id is not numeric.
        if ("subscriptions".equals(type, ignoreCase = true)) {
            if ("open".equals(identifier, ignoreCase = true)) {
                EventBus.getDefault().post(SubscriptionPopupEvent())
            } else {
                val show = IssuePreviewEvent()
                show.mProduct = ProductInfo(applicationContext)
                var subscriptionId: Long
                subscriptionId = -1
                try {
                    subscriptionId = java.lang.Long.valueOf(identifier)
                } catch (e: NumberFormatException) {
                    Logger.exception(TAG, "Unable to parse subscription id", e)
                }

                show.mProduct!!.id = subscriptionId
                show.mProduct!!.productType = 1
                show.mOnlyThisProduct = true

                openSection(resources.getString(R.string.issues_title), 0)
                EventBus.getDefault().postSticky(show)
            }
        }

        // "library", "help", "my_account", "live" and "now_reading" followed by "/open" each open
        // their section. Help sets its state to 1 first, and My Account is opened without checking
        // isSubscriptionActive.
        if ("open".equals(identifier, ignoreCase = true)) {
            if ("library".equals(type, ignoreCase = true)) {
                openSection(resources.getString(R.string.issues_title), 0)
            }
            if ("help".equals(type, ignoreCase = true)) {
                CheckHelpMibStateSingleton.Instance().setState(1)
                openSection(resources.getString(R.string.help_title), 0)
            }
            if ("my_account".equals(type, ignoreCase = true)) {
                openSection(resources.getString(R.string.myaccount_title), 0)
            }
            // Live needs the window remembered by addLiveWindowMenuItems, so before any config has
            // arrived this link does nothing.
            if ("live".equals(type, ignoreCase = true) && liveFragmentName != null && liveFragmentName!!.isNotEmpty()) {
                openSection(liveFragmentName!!, liveSectionIndex)
            }
            if ("now_reading".equals(type, ignoreCase = true)) {
                var mibIssueDir: String? = null
                val sharedPreferences = baseContext.getSharedPreferences(IssuePreferences.prefsName,
                        Context.MODE_PRIVATE)
                mibIssueDir = sharedPreferences.getString(IssuePreferences.issueDirKey, null)

                when {
                    mibIssueDir != null && !mibIssueDir.contains("/files/demo/demo") -> {
                        val nowReadingIssueDir = File(mibIssueDir)
                        if (!nowReadingIssueDir.exists()) {
                            Toast.makeText(this, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            return
                        } else {
                            openSection(resources.getString(R.string.nowreading_title), 0)
                        }
                    }
                    else -> {
                        Toast.makeText(this, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * After a finished decompression, a successful result whose path differs from logFile()
     * produces a remove-favorite message. The message is keyed by the decompressed path with
     * notify set, and a failed send is ignored.
     */
    override fun onEventMainThread(event: DecompressEvent?) {
        super.onEventMainThread(event)

        // A successfully decompressed issue that is not the current one is reported to the favorites service
        if (event!!.isDone) {
            if (event.result && event.mDecompressPath == logFile()) {
                // The current issue, nothing to report
            } else {
                if (event.result) {
                    val message = Message.obtain()
                    message.what = FavoritesService.MSG_REMOVE_ISSUE_FAVORITES
                    val b = Bundle()

                    b.putString(FavoritesService.KEY_FAVORITE_ID, event.mDecompressPath)
                    b.putBoolean(FavoritesService.KEY_NOTIFY, true)
                    message.data = b

                    try {
                        replyMessengerRef!!.send(message)
                    } catch (e: RemoteException) {
                    }

                }
            }
        }
    }

    /**
     * Looks up finished downloads in the download state prefs, reports them to the fulfillment
     * service (or stores them as pending) and decompresses the downloaded file.
     */
    protected fun processCompletedDownloads() {
        // Keys in the download state prefs have the form "<productId><downloadIdKey>", and the
        // format lives at "<productId><formatKey>". Each non-zero id that DownloadManager still
        // has a file for is queued with the service when its config is ready, or else recorded in
        // downloadCompletePrefsName. The file is decompressed and "Issue Delivered" posted in
        // every case.
        val statePrefs = getSharedPreferences(DownloadTracker.statePrefsName, Context.MODE_PRIVATE)

        for (key in statePrefs.all.keys) {
            if (key.contains(ProductInfo.downloadIdKey)) {
                val downloadId = statePrefs.getLong(key, 0L)
                if (downloadId != 0L) {
                    // getUriForDownloadedFile returns null for a download that failed or was
                    // removed, and such keys are skipped.
                    val uri = (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                            .getUriForDownloadedFile(downloadId) ?: continue
                    // Example: with a key of "1234" followed by downloadIdKey, keyIdString is
                    // "1234". A non-numeric prefix leaves id at -1.
                    val keyIdString = key.substring(0, key.indexOf(ProductInfo.downloadIdKey))
                    val format = statePrefs.getInt(keyIdString + ProductInfo.formatKey, -1)
                    var id = -1L
                    try {
                        id = java.lang.Long.valueOf(keyIdString)
                    } catch (e: NumberFormatException) {
                    }
                    // A format of -1 means none was stored. Such a download is decompressed but
                    // not handed to the service or recorded as pending.
                    if (format != -1) {
                        if (serviceBound) {
                            if (fulfillmentBinder!!.service.isConfigReady) {
                                fulfillmentBinder!!.service.queueDownload(id, format, object : ServicePlusCallbacks.RefreshCallback {
                                    override fun onFinish() {
                                        // When the queued request finishes, the completion is
                                        // written into the same pending file that the not-ready
                                        // branches write directly.
                                        getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE).edit().putInt(keyIdString, format).apply()
                                    }

                                    override fun onStart() {
                                    }
                                })
                            } else {
                                getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE).edit().putInt(keyIdString, format).apply()
                            }
                        } else {
                            getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE).edit().putInt(keyIdString, format).apply()
                        }
                    }
                    // The downloaded file is decompressed from its local path with no destination.
                    // onEvent(DecompressIssueEvent) is the route that passes an explicit
                    // destination directory.
                    val path = uri.path
                    decompressor!!.decompress(path, null)
                    val event = AnalyticsEvent()
                    event.mEventDescription = "Issue Delivered"
                    event.mParameters.put("issue", keyIdString)
                    EventBus.getDefault().post(event)
                }
            }
        }
    }

    /**
     * Replays each pending completion with the service. Keys are parsed as Int, so an id outside
     * Int range throws NumberFormatException, which is logged while the entry is kept. An entry is
     * removed in onStart of its queued request, and a stored format of 0 leaves it untouched.
     * Callers must have a bound service.
     */
    fun resumePendingDownloads() {
        val prefs = getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE)

        // re-post every pending download completion
        for (key in prefs.all.keys) {
            try {
                // The product id comes from the key itself, in the form written by
                // processCompletedDownloads.
                val id = Integer.valueOf(key)!!.toLong()
                val format = prefs.getInt(key, 0)
                if (format != 0) {
                    fulfillmentBinder!!.service.queueDownload(id, format, object : ServicePlusCallbacks.RefreshCallback {
                        override fun onFinish() {
                        }

                        override fun onStart() {
                            // posted, the pending entry can be removed
                            getSharedPreferences(downloadCompletePrefsName, Context.MODE_PRIVATE).edit().remove(key).apply()
                        }
                    })
                }
            } catch (e: IllegalStateException) {
                Logger.exception(TAG, "Unable post download complete", e)
            } catch (e: NumberFormatException) {
                Logger.exception(TAG, "Unable post download complete", e)
            }

        }
    }

    /**
     * Besides analytics, this applies the inclusive issue offer, subscription state, My Account
     * drawer item and sharing visibility from the current config. It does nothing while the binder
     * or config is null.
     */
    fun setupAnalytics() {
        val isUserLoggedIn = isSubscribed || isLoggedIn

        if (fulfillmentBinder != null) {
            val config = fulfillmentBinder!!.service.appConfig
            if (config != null) {

                // Handlers are built only when the subscriptions observable emits true. Each
                // configured provider key adds one handler, and the whole list is passed to
                // AnalyticsManager at once.
                subscriptionsObservable()
                        .subscribe(Action1<Boolean> {
                            subscriptionEnabled ->
                            if (subscriptionEnabled)
                            {
                                val list = newHandlerList()

                                if (config.localyticsKey != null) {
                                    list.add(LocalyticsHandler(applicationContext, config.localyticsKey!!, config.localyticsSenderId, config.localyticsPushEnabled))
                                }
                                // For Omniture: without the ADBMobileConfig.json asset and with
                                // the config flag off, the classic handler is used. With both the
                                // asset and the flag, AdobeMobileHandler is used. Other
                                // combinations add neither. The tracking server must be set
                                // whenever the key is.
                                if (config.omnitureKey != null && !hasAdbMobileConfig()) {
                                    if (!isOmnitureConfigEnabled) {
                                        list.add(OmnitureHandler(applicationContext, config.omnitureKey!!, config.omnitureTrackingServer!!, config.isOmnitureOfflineReportingEnabled))
                                    }
                                }
                                if (config.flurryKey != null) {
                                    list.add(FlurryHandler(applicationContext, config.flurryKey!!))
                                }
                                if (config.googleAnalyticsKey != null) {
                                    list.add(GoogleAnalyticsHandler(applicationContext, config.googleAnalyticsKey!!))
                                    WhiteLabelActivity.initGoogleAnalytics(this@WhiteLabelActivity, config.googleAnalyticsKey!!)
                                }
                                if (hasAdbMobileConfig()) {
                                    if (isOmnitureConfigEnabled) {
                                        list.add(AdobeMobileHandler(applicationContext))
                                    }
                                }

                                // FCM is enabled and no exclusive analytics provider has been defined
                                if (resources.getBoolean(R.bool.fcm_json_enabled) && config.localyticsKey == null && config.omnitureKey == null && config.flurryKey == null && config.googleAnalyticsKey == null) {
                                    list.add(FirebaseHandler(this))
                                }
                                if (useFb && fbApiKey != null && fbApiKey!!.isNotEmpty()) {
                                    list.add(FacebookHandler(this@WhiteLabelActivity, fbApiKey!!))
                                }
                                val analyticsManager = AnalyticsManager.getInstance()
                                if (analyticsManager != null) {
                                    analyticsManager.addHandlers(list)
                                }
                            }
                        }, Action1<Throwable> { throwable ->
                            Logger.exception(TAG, "Problem merging observable", throwable)
                        })


                val prefs = getSharedPreferences(inclusivePrefsName, Context.MODE_PRIVATE)
                // The offer is shown once. The first config with a non-zero inclusive_issue_id,
                // seen by a user without access, shows InclusiveIssueDialog, and the flag is
                // cleared beforehand so a rotation or relaunch does not offer it again.
                if (config.inclusive_issue_id != 0 && !isUserLoggedIn && prefs.getBoolean(inclusiveIssueFirstKey, true)) {
                    prefs.edit().putBoolean(inclusiveIssueFirstKey, false).apply()
                    val arguments = Bundle()
                    arguments.putInt("title", R.string.inclusive_issue_download_dialog_title)
                    arguments.putInt("msg", R.string.inclusive_issue_download_dialog_text)
                    arguments.putInt("id", config.inclusive_issue_id)
                    val dialog = InclusiveIssueDialog()
                    dialog.arguments = arguments
                    dialog.show(supportFragmentManager, null)
                }

                if (!isUserLoggedIn) {
                    val state = config.subscriptionApiState
                    // Example: test_device true with state "test" gives true, and "Production" in
                    // any case gives true. Anything else, including a null state, gives false. For
                    // users with access the previous value is kept.
                    isSubscriptionActive = if (config.test_device && "test".equals(state, true)) {
                        true
                    } else "production".equals(state, true)
                }
                // Position 3 follows Now Reading, Library and Favorites in the list built by
                // onCreate, ignoring the header. The entry there is checked by icon or title, so a
                // second config does not insert My Account twice.
                if (isSubscriptionActive) {
                    val adapter = drawerList().adapter as HeaderViewListAdapter
                    val arrayAdapter = adapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
                    myAccountPosition = 3
                    val item = arrayAdapter.getItem(myAccountPosition)
                    // add below issues if it isn't already there
                    if (!(item!!.first == R.drawable.my_account || item.second == resources.getString(R.string.myaccount_title))) {
                        arrayAdapter.insert(Triple<Int, String, Int>(R.drawable.my_account, resources.getString(R.string.myaccount_title), 0), myAccountPosition)
                    }
                }

                // Sharing visibility follows the config, and the menu is rebuilt only when
                // visibility actually changes.
                if (sharingMenuItem != null) {
                    val enabled = config.isSharingEnabled
                    if (enabled != sharingMenuItem!!.isVisible) {
                        sharingMenuItem!!.setVisible(enabled)
                        invalidateOptionsMenu()
                    }
                }
            }
        }
    }

    private fun newHandlerList(): ArrayList<AnalyticsHandler> {
        return ArrayList()
    }

    /**
     * commit() writes synchronously, so the flag is stored before loadFolderSectionPref next reads
     * it.
     */
    private fun saveFolderSectionPref(enabled: Boolean) {
        val editor = getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
        editor.putBoolean(folderSectionEnabledKey, enabled)
        editor.commit()
    }

    // Returns the tag name of the last live window with the given name
    private fun findLiveTagName(name: String): String? {
        // Returns null when the binder is null, since the NullPointerException from !! is caught,
        // or when no window matches. openSection then does not treat the name as a live section.
        var tagName: String? = null
        try {
            if (fulfillmentBinder!!.service.appConfig != null) {
                val liveWindows = fulfillmentBinder!!.service.appConfig!!.liveWindowData
                if (liveWindows != null && liveWindows.size > 0) {
                    for (i in 0 until liveWindows.size) {
                        if (liveWindows[i].name != null) {
                            if (liveWindows[i].name!!.isNotEmpty() && liveWindows[i].name == name) {
                                tagName = liveWindows[i].tag_name
                            }
                        }
                    }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        return tagName
    }

    // Adds a drawer item for every configured live window and remembers the first one
    private fun addLiveWindowMenuItems() {
        // The start position follows the fixed entries. With access, that is Now Reading, then My
        // Account when active. Without access, it is Now Reading, Library, Favorites, then My
        // Account when active. Only windows with a name and URL get an item. The first four config
        // slots use numbered drawables, later ones icon 0, and each entry carries its config
        // index.
        if (brandLiveEnabled) {
            val adapter = drawerList().adapter as HeaderViewListAdapter
            val arrayAdapter = adapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            val liveWindows = fulfillmentBinder!!.service.appConfig!!.liveWindowData
            var position = if (isSubscribed || isLoggedIn) {
                if (isSubscriptionActive) 2 else 1
            } else {
                if (isSubscriptionActive) 4 else 3
            }
            if (liveWindows != null && liveWindows.size > 0) {
                for (i in 0 until liveWindows.size) {
                    val liveName = liveWindows[i].name
                    val liveUrl = liveWindows[i].live_url
                    if (liveName != null && liveName.isNotEmpty() && liveUrl != null && liveUrl.isNotEmpty()) {
                        val icon = when (i) {
                            0 -> resources.getIdentifier("live", "drawable", packageName)
                            1 -> resources.getIdentifier("second_live", "drawable", packageName)
                            2 -> resources.getIdentifier("third_live", "drawable", packageName)
                            3 -> resources.getIdentifier("fourth_live", "drawable", packageName)
                            else -> 0
                        }
                        arrayAdapter.insert(Triple<Int, String, Int>(icon, liveName, i), position)
                        position++
                    }
                }
                // A second pass remembers the first usable window for "live/open" links, then
                // stops.
                for (i in 0 until liveWindows.size) {
                    val liveName = liveWindows[i].name
                    val liveUrl = liveWindows[i].live_url
                    if (liveName != null && liveName.isNotEmpty() && liveUrl != null && liveUrl.isNotEmpty()) {
                        liveFragmentName = liveName
                        liveSectionIndex = i
                        return
                    }
                }
            }
        }
    }

    // Don't care about actual parameter at the moment
    @Suppress("UNUSED_PARAMETER")
    fun onEventMainThread(event: SubscriptionPopupEvent) {
        // Each event shows a new popup instance, tagged "SubscriptionsPopup", with no title.
        val fragment = SubscriptionsPopupFragment()
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        fragment.show(supportFragmentManager, "SubscriptionsPopup")
    }

    /**
     * Only successful purchases with a currency are reported, and they are posted as an analytics
     * event from a background thread. The price is micros divided by one million, for example
     * 2990000 becomes "2.99".
     */
    fun onEventBackgroundThread(event: ProductPurchasedEvent) {
        if (event.mResult == PurchaseManager.RESULT_OK) {
            if (event.mProduct != null && event.mProduct!!.currency != null) {
                val productIdentifier = event.mProduct!!.productIdentifier
                val currency = event.mProduct!!.currency!!
                val price = (event.mProduct!!.priceMicros.toFloat() / 1000000).toString()
                val issueId = event.mProduct!!.id.toString()

                val analytics = AnalyticsEvent()
                analytics.mEventDescription = "Item purchased"
                val params = HashMap<String, String>()
                params["issue"] = issueId
                params["price"] = price
                params["currency"] = currency
                analytics.mParameters = params
                EventBus.getDefault().post(analytics)
            }
        }
    }

    /**
     * Decompression is skipped while no decompressor exists.
     */
    fun onEvent(message: DecompressIssueEvent) {
        if (decompressor != null) {
            decompressor!!.decompress(message.mMIBFilePath, message.mDestinationDirectory)
        }
    }

    /**
     * Billing results go to the billing helper first, only while billing is available, then to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val purchaseManager = PurchaseManager.getInstance()

        if (purchaseManager!!.isBillingAvailable()) {
            PurchaseManager.billingHelper!!.handleActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * For users with access, the back key is always reported as handled. onBackPressed runs only
     * when no non-demo issue with an issue.xml is stored. Other users get the default key
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSubscribed || isLoggedIn) {
                var mibIssueDir: String? = null
                val sp = getSharedPreferences(IssuePreferences.prefsName, Context.MODE_PRIVATE)
                mibIssueDir = sp.getString(IssuePreferences.issueDirKey, null)

                when {
                    mibIssueDir != null && mibIssueDir.contains("/files/demo/demo") -> mibIssueDir = null
                }
                val issue = File(mibIssueDir + File.separator + "issue.xml")
                when {
                    mibIssueDir == null || !issue.exists() -> super.onBackPressed()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Puts the RSS entry second to last. The last entry is removed, RSS is appended with a tablet
     * or phone icon, then the last entry is appended again. Each config arrival with the feed
     * enabled calls this.
     */
    fun addRssMenuItem() {
        val adapter = drawerList().adapter as HeaderViewListAdapter
        val arrayAdapter = adapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        // take the last item off so the rss feed item goes before it
        val lastItem = arrayAdapter.getItem(arrayAdapter.count - 1)
        arrayAdapter.remove(lastItem)
        // add rss feed item
        when {
            DeviceUtils.isTablet(this) -> arrayAdapter.add(Triple<Int, String, Int>(R.drawable.rss_feed_tablet, resources.getString(R.string.rss_feed_title), 0))
            else -> arrayAdapter.add(Triple<Int, String, Int>(R.drawable.rss_feed_smartphone, resources.getString(R.string.rss_feed_title), 0))
        }
        // put the last item back
        arrayAdapter.add(lastItem)
    }

    /**
     * Plain String events arrive here. Only "revokeIssues" is handled: it sends users without
     * access back to the library through a SwitchFragmentEvent.
     */
    fun onEventMainThread(event: String) {

        val revoked = "revokeIssues"

        if (event == revoked) {
            if (!isSubscribed && !isLoggedIn) {
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
            }
        }
    }

    /**
     * Reads the folder section flag saved from the last config. Before any config was ever saved,
     * the cached value is returned, which starts false.
     */
    private fun loadFolderSectionPref(): Boolean {
        val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (prefs.contains(folderSectionEnabledKey)) {
            folderSectionPref = prefs.getBoolean(folderSectionEnabledKey, false)
        }
        return folderSectionPref
    }

    /**
     * The live tag and both flags saved here are read back in onCreate. The pid is stored only
     * when forced logout is configured, so that onCreate can detect a new process.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(liveNameWindowKey, liveWindowTag)
        outState.putBoolean(archiveFragKey, restored)
        outState.putBoolean(fragWithNameKey, hasNamedFragment)

        if (resources.getBoolean(R.bool.app_enable_initial_page) && resources.getBoolean(R.bool.enable_force_logout)) {
            val idStore = ProcessIdStore(applicationContext)
            val pid: Int? = Process.myPid()
            if (idStore.editor != null) {
                idStore.editor!!.putInt("process_id", pid!!)
            }
            idStore.editor?.commit()

        }
        super.onSaveInstanceState(outState)
    }

    /**
     * A visible live window counts as a visible section. Otherwise the superclass decides.
     */
    override fun isSectionVisible(): Boolean {
        val liveWindowFragment = supportFragmentManager.findFragmentByTag(liveWindowTag)
        if (liveWindowFragment != null && liveWindowFragment.isVisible) {
            return true
        }
        return super.isSectionVisible()
    }

    /**
     * Online with a bound service, the cached config is dropped and fetched again. On success the
     * user session is cleared and the activity restarts itself without animation, so onCreate
     * rebuilds from the new config. On failure the spinner stops and a toast is shown. Offline,
     * only a toast is shown.
     */
    override fun onRefresh() {
        when {
            ServiceNetworkUtils.isConnected(this) -> {
                when {
                    serviceBound -> {
                        fulfillmentBinder!!.service.isConfigReady = false
                        fulfillmentBinder!!.service.appConfig = null
                        fulfillmentBinder!!.service.configListener = null
                        fulfillmentBinder!!.service.fetchConfig(object : ServicePlusCallbacks.AppConfigCallback {
                            override fun onAppConfig(config: AppConfig?) {
                                fulfillmentBinder!!.service.removeAppConfigCallback(this)
                                if (config != null) {
                                    fulfillmentBinder!!.service.appConfig = config
                                    // Clearing the session before the restart means the new
                                    // instance sees isLoggedIn as false.
                                    UserSession.current = null
                                    AlvaVexActivity.configReloaded = true
                                    configRefreshed = true
                                    val intent = intent
                                    overridePendingTransition(0, 0)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    finish()

                                    overridePendingTransition(0, 0)
                                    startActivity(intent)
                                } else {
                                    swipeRefresh().isRefreshing = false
                                    Toast.makeText(applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                    // Offline when created, it bound nothing: it starts again, online
                    else -> {
                        finish()
                        startActivity(intent)
                    }
                }
                configRefreshed = true
            }
            else -> {
                Toast.makeText(applicationContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                swipeRefresh().isRefreshing = false
            }
        }
    }

    /**
     * Asks whether the inclusive issue should be downloaded and opened.
     */
    class InclusiveIssueDialog : DialogFragment() {

        /**
         * The title, msg and id arguments are required, as set by setupAnalytics. Yes starts the
         * inclusive issue download and switches the host to Now Reading, so the host must be a
         * WhiteLabelActivity. No only dismisses the dialog.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val title = arguments!!.getInt("title")
            val msg = arguments!!.getInt("msg")
            val issueId = arguments!!.getInt("id")
            return AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        IssueManager.getInstance()!!.downloadInclusiveIssue(issueId)
                        val whiteLabelActivity = activity as WhiteLabelActivity
                        whiteLabelActivity.openSection(resources.getString(R.string.nowreading_title), 0)
                    }
                    .setNegativeButton(android.R.string.no) { dialog, _ -> dialog.dismiss() }
                    .create()
        }
    }
}
