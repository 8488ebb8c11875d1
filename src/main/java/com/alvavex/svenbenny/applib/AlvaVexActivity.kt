/*
 * Hosts every section as a fragment in one content frame, with the toolbar, the section drawer and
 * pull-to-refresh around them. Subclasses supply the section, HTML and PDF openers. They must also
 * call setDrawerToggle before the drawer button works, and setupContent before Now Reading sits at
 * the root of the back stack. The name of the top back-stack entry becomes the activity title, and
 * from there the toolbar text. Bookmark and favourite changes travel as messages to the favourites
 * service bound in onCreate, while EventBus events open sections, close the drawer and reload an
 * issue that was unpacked again. State shared across activity instances, such as a pending refresh
 * and the saved pager position, lives in the companion.
 */
package com.alvavex.svenbenny.applib

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.app.FragmentManager
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.viewer.BaseFragment
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.interfaces.MibkitCallbacks
import com.alvavex.svenbenny.mibkit.utils.Decompressor
import com.alvavex.svenbenny.mibkit.utils.Logger
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.ActivityStack
import de.greenrobot.event.EventBus
import rx.Observable

/**
 * The app's frame: a toolbar with the section title, a drawer of sections, pull-to-refresh around
 * the content frame, and the options menu the sections show and hide items of. Sections are
 * fragments added to the back stack under their title; Now Reading is the root. It keeps the
 * messenger to the favourites service for bookmarks and issue favourites, unpacks issue archives,
 * and is registered on the EventBus from onCreate to onDestroy.
 */
abstract class AlvaVexActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, MibkitCallbacks {

    abstract var serviceBound: Boolean
    abstract var fulfillmentBinder: FulfillmentService.LocalBinder?

    /** The content was restored (archive state) rather than built. */
    var restored = false
    /** A named section was restored, so the initial content is not rebuilt over it. */
    var initialFlag = false
    /**
     * The tag and back-stack name of the Now Reading fragment; setupContent and isReaderOpen find
     * it by this value, so it must be set before either runs.
     */
    var nowReadingTitle: String? = null
    var toolbar: Toolbar? = null
    var titleText: TextView? = null
    var navHeaderView: View? = null
    var drawerAdapter: DrawerAdapter? = null
    /**
     * Looked up again each time the menu is created, so it stays null until the first
     * onCreateOptionsMenu.
     */
    var sharingMenuItem: MenuItem? = null
    var decompressor: Decompressor? = null
    /** Messenger to the favourites service, once it is bound. */
    var replyMessengerRef: Messenger? = null
    /** The config last applied. */
    var appConfig: AppConfig? = null
    /** The directory of the issue last opened in the reader. */
    private var openIssuePath: String? = null
    /** A reading page (Now Reading, HTML or PDF content) is selected rather than a section. */
    private var pageSelected = false

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerList: ListView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var actionBarDrawable: ColorDrawable
    /**
     * Null until the subclass calls setDrawerToggle; the lifecycle and menu callbacks skip it
     * while it is null, but drawerToggle() throws.
     */
    private var drawerToggle: DrawerToggle? = null
    /**
     * Records whether bindService succeeded, so onDestroy only unbinds a connection that was
     * actually made.
     */
    private var favoritesBound = false

    /** A drawer row opens its section: (icon, title, live window index). */
    val onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
        (parent.getItemAtPosition(position) as? Triple<*, *, *>)?.let { openSection(it.second as String, it.third as Int) }
    }

    private val favoritesConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Wraps the service's binder so that Messages sent through it reach the service's
            // handler.
            replyMessengerRef = Messenger(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Cleared when the service goes away, so sendFavorites logs the loss instead of
            // sending.
            replyMessengerRef = null
        }
    }

    /**
     * Called from drawer rows and from SwitchFragmentEvent; the event always passes index 0.
     */
    abstract fun openSection(name: String, liveIndex: Int)

    abstract fun setContentPath(contentPath: String)

    abstract fun setPdfContent(pdfPath: String, pdfName: String, pagePosition: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        drawerList = findViewById(R.id.left_drawer)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        titleText = findViewById(R.id.toolbar_title)
        toolbar = findViewById(R.id.toolbar)
        // One drawable is kept so that DrawerToggle can put it back after the drawer closes and
        // callers can recolour it through actionBarDrawable().
        actionBarDrawable = ColorDrawable(resources.getColor(R.color.custom_actionbar_background_color))
        toolbar!!.background = actionBarDrawable
        // Must come before the supportActionBar!! below, which is null until a toolbar is set as
        // the action bar.
        setSupportActionBar(toolbar)
        // The built-in title is hidden because onTitleChanged writes the title into titleText
        // instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        swipeRefresh.setOnRefreshListener(this)
        // Every back-stack change renames the activity after its top entry. For example, with Now
        // Reading and then Library stacked, the title becomes Library and onTitleChanged copies it
        // into titleText. An empty stack leaves the title unchanged.
        supportFragmentManager.addOnBackStackChangedListener {
            val count = supportFragmentManager.backStackEntryCount
            if (count > 0) title = supportFragmentManager.getBackStackEntryAt(count - 1).name
        }
        favoritesBound = bindService(Intent(this, FavoritesService::class.java), favoritesConnection, Context.BIND_AUTO_CREATE)
        decompressor = Decompressor()
        ActivityStack.getInstance()!!.add(this)
        // The instance started after a config reload checks the owned subscriptions again.
        if (configReloaded) {
            // The flag is cleared first, so only this instance, not later ones, marks a refresh as
            // pending.
            configReloaded = false
            setRefreshPending(true)
        }
        // Stays registered until onDestroy; the handlers use the views found above.
        EventBus.getDefault().register(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Brings the toggle's icon in line with the drawer's restored state; nothing happens if no
        // toggle has been set yet.
        drawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
        // This flag is shared by all instances; shouldSavePagerPosition reads it.
        isActive = true
    }

    override fun onPause() {
        isActive = false
        super.onPause()
    }

    override fun onDestroy() {
        // Unregistered before the service is unbound, so no event handler runs during teardown.
        EventBus.getDefault().unregister(this)
        if (favoritesBound) unbindService(favoritesConnection)
        super.onDestroy()
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        titleText?.text = title
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        sharingMenuItem = menu.findItem(R.id.shareActionItem)
        // Hidden until a config with sharing enabled is applied; applyAppConfig invalidates the
        // menu so that this runs again.
        sharingMenuItem!!.isVisible = appConfig?.isSharingEnabled == true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle gets the first chance, so the home button opens and closes the drawer.
        if (drawerToggle?.onOptionsItemSelected(item) == true) return true
        when (item.itemId) {
            R.id.refresh -> {
                // The layout only calls onRefresh for a swipe, so here the spinner is started by
                // hand before calling it.
                swipeRefresh.isRefreshing = true
                onRefresh()
            }
            // Shares the current activity title as plain text, with the app name as subject,
            // through an untitled chooser.
            R.id.shareActionItem -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)).putExtra(Intent.EXTRA_TEXT, title), null))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun drawerLayout(): DrawerLayout = drawerLayout

    fun drawerList(): ListView = drawerList

    /**
     * Throws if setDrawerToggle has not been called.
     */
    fun drawerToggle(): DrawerToggle = drawerToggle!!

    fun setDrawerToggle(toggle: DrawerToggle) {
        drawerToggle = toggle
    }

    /** The toolbar's background; setting its colour recolours the toolbar. */
    fun actionBarDrawable(): ColorDrawable = actionBarDrawable

    fun swipeRefresh(): SwipeRefreshLayout = swipeRefresh

    /**
     * Builds the root of the content: Now Reading, which every other section is stacked on. A section
     * opened before it (the Library, when offline) is stacked on it again.
     */
    fun setupContent(navigationEnabled: Boolean, readerSelected: Boolean) {
        val manager = supportFragmentManager
        // Runs pending commits first, so the back stack read below includes sections committed
        // just before this call.
        manager.executePendingTransactions()
        // Entry names from bottom to top.
        val opened = (0 until manager.backStackEntryCount).map { manager.getBackStackEntryAt(it).name }
        // Skipped when a named section was restored or Now Reading is already stacked, so a repeat
        // call changes nothing.
        if (!initialFlag && nowReadingTitle !in opened) {
            // Fragments are looked up before the pop takes them out of the manager.
            val sections = opened.map { it to manager.findFragmentByTag(it) }
            // Pops every entry, the bottom one included, leaving the stack empty.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            manager.beginTransaction().add(R.id.content_frame, ContentFragment(), nowReadingTitle).addToBackStack(nowReadingTitle).commit()
            // Re-adds the old sections above Now Reading in their old order, so [Library] becomes
            // [Now Reading, Library]; a name with no fragment is dropped. These commits are
            // asynchronous and only appear on the stack once they execute.
            for ((name, section) in sections) section?.let { manager.beginTransaction().add(R.id.content_frame, it, name).addToBackStack(name).commit() }
        }
        setNavigationEnabled(navigationEnabled)
        setSelectedPage(readerSelected)
    }

    /** The content is in place (restored or stacked): nothing is loading, no page is selected. */
    fun setupLoadedState() {
        swipeRefresh.isRefreshing = false
        setSelectedPage(false)
    }

    /** Marks a reading page as selected: its title is hidden and pull-to-refresh is off. */
    fun setSelectedPage(selected: Boolean) {
        pageSelected = selected
        // GONE rather than INVISIBLE, so the toolbar lays out as if there were no title.
        titleText?.visibility = if (selected) View.GONE else View.VISIBLE
        // Pull-to-refresh is off while a reading page is selected.
        swipeRefresh.isEnabled = !selected
    }

    /** Lets the drawer be swiped open, or not (while a pager is being swiped). */
    fun setNavigationEnabled(enabled: Boolean) {
        // LOCKED_CLOSED also closes a drawer that is open and keeps it shut until unlocked.
        drawerLayout.setDrawerLockMode(if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /** Turns off the reader's page navigation (its scrubber) when a section opens over it. */
    fun disableNavigation() {
        val event = ScrubberEvent()
        // ContentFragment hides its scrubber for any action other than "on".
        event.mAction = "off"
        EventBus.getDefault().post(event)
    }

    /** Asks every screen to drop the views it caches. */
    fun clearCachedViews() {
        // Only the manager's direct fragments are asked; fragments nested inside them are not.
        for (fragment in supportFragmentManager.fragments) {
            (fragment as? BaseFragment)?.clearViewCache()
        }
    }

    fun setActionBarVisible(visible: Boolean) {
        if (visible) supportActionBar?.show() else supportActionBar?.hide()
    }

    /** A long press on content shows or hides the toolbar, unless a section is shown. */
    fun onLongPress() {
        // With a page selected, isSectionVisible is false and the toolbar flips between shown and
        // hidden; with a section shown nothing changes.
        if (!isSectionVisible()) setActionBarVisible(supportActionBar?.isShowing != true)
    }

    /**
     * Subclasses may widen what counts as a section.
     */
    open fun isSectionVisible(): Boolean = !pageSelected

    val isReaderOpen: Boolean
        get() = supportFragmentManager.findFragmentByTag(nowReadingTitle)?.isVisible == true

    /** The directory of the issue open in the reader. */
    fun logFile(): String? = openIssuePath

    /** Emits whether crash reports and analytics are sent: the app has no setting that stops them. */
    fun subscriptionsObservable(): Observable<Boolean> = Observable.just(true)

    fun applyAppConfig(config: AppConfig) {
        appConfig = config
        // Rebuilds the options menu so the sharing item follows the new config.
        invalidateOptionsMenu()
    }

    /** The URL of the app's help content, or null when the app ships none (assets/help/index.html). */
    fun hasAdbConfig(): String? = try {
        // The asset is opened only to test that it exists; a missing asset throws IOException and
        // the result is null.
        assets.open(HELP_ASSET).close()
        "file:///android_asset/$HELP_ASSET"
    } catch (e: java.io.IOException) {
        null
    }

    open fun onEventMainThread(event: SwitchFragmentEvent) {
        // Always opens the section at live index 0.
        openSection(event.fragment, 0)
    }

    /** A link taken from anywhere leaves the drawer closed. */
    open fun onEvent(internalLinkEvent: InternalLinkEvent) {
        // onEvent runs on the posting thread, which may be a background thread, so the drawer is
        // closed on the UI thread.
        runOnUiThread { drawerLayout.closeDrawers() }
    }

    /** The issue open in the reader was unpacked again: the reader reloads it. */
    open fun onEventMainThread(event: DecompressEvent?) {
        // Reloads only after a finished, successful unpack of the issue that is open: an unpack of
        // another issue's directory does nothing.
        if (event != null && event.isDone && event.result && event.mDecompressPath != null && event.mDecompressPath == logFile()) {
            val reload = LoadNewMIBEvent()
            // Only the path is set, so ContentFragment treats this as a reload and stays on its
            // page without switching sections.
            reload.mMIBPath = event.mDecompressPath
            EventBus.getDefault().post(reload)
        }
    }

    fun onEvent(event: LoadNewMIBEvent) {
        // Runs on the posting thread and records the path that logFile() returns, which the unpack
        // check above compares against.
        openIssuePath = event.mMIBPath
    }

    fun addFavorite(issueId: String?, verticalId: String?, verticalTitle: String?, verticalPosition: Int, type: Int, eventType: String?, notify: Boolean) {
        val data = Bundle()
        data.putString(FavoritesService.KEY_ISSUE_PATH, issueId)
        data.putString(FavoritesService.KEY_PAGE_ID, verticalId)
        data.putString(FavoritesService.KEY_PAGE_TITLE, verticalTitle)
        data.putInt(FavoritesService.KEY_PAGE_POSITION, verticalPosition)
        data.putInt(FavoritesService.KEY_TYPE, type)
        data.putString(FavoritesService.KEY_EVENT_TYPE, eventType)
        data.putBoolean(FavoritesService.KEY_NOTIFY, notify)
        sendFavorites(FavoritesService.MSG_FAVORITE_ADDED, data)
    }

    private fun sendFavorites(what: Int, data: Bundle) {
        // The message has no target of its own; the messenger delivers it to the service's
        // handler.
        val message = Message.obtain(null, what)
        message.data = data
        try {
            // send returns Unit, so the elvis only fires when no messenger is bound; the message
            // is then dropped and the loss logged.
            replyMessengerRef?.send(message) ?: Logger.error(TAG, "The favorites service is not bound")
        } catch (e: RemoteException) {
            // The message is lost if the service's process has died.
            Logger.exception(TAG, "Unable to reach the favorites service", e)
        }
    }

    override fun addBookmark(issuePath: String?, pageKey: String?, title: String?, position: Int, type: Int, eventType: String?, notify: Boolean) =
            addFavorite(issuePath, pageKey, title, position, type, eventType, notify)

    override fun removeBookmark(issuePath: String?, pageKey: String?) {
        val data = Bundle()
        data.putString(FavoritesService.KEY_ISSUE_PATH, issuePath)
        data.putString(FavoritesService.KEY_PAGE_ID, pageKey)
        sendFavorites(FavoritesService.MSG_FAVORITE_REMOVED, data)
    }

    override fun isBookmarked(issuePath: String?, pageKey: String?): Boolean =
            FavoritesService.instance?.isFavorite(issuePath, pageKey) == true

    /**
     * A download is recorded as an issue favourite with no page and with notify on; the page key
     * and free flag are not passed on.
     */
    override fun startDownload(issuePath: String?, pageKey: String?, title: String?, position: Int, type: Int, contentType: String?, free: Boolean) =
            addFavorite(issuePath, null, title, position, type, contentType, true)

    /**
     * Removes the issue entry by passing no page key.
     */
    override fun cancelDownload(issuePath: String?, pageKey: String?) = removeBookmark(issuePath, null)

    /** A drawer row per (icon, title, live window index); the row's tag is its title. */
    class DrawerAdapter(context: Context, resource: Int, items: List<Triple<Int, String, Int>>) :
            ArrayAdapter<Triple<Int, String, Int>>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused; only a missing row is inflated.
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, parent, false)
            val item = getItem(position)!!
            val icon = row.findViewById<ImageView>(R.id.nav_drawer_icon)
            // An icon of 0 means none, and the drawable is cleared so a recycled row does not keep
            // the previous row's icon.
            if (item.first != 0) icon.setImageResource(item.first) else icon.setImageDrawable(null)
            row.findViewById<TextView>(R.id.nav_drawer_title).text = item.second
            // The new-items badge is always hidden.
            row.findViewById<View>(R.id.nav_drawer_new_items).visibility = View.GONE
            row.tag = item.second
            return row
        }
    }

    /** Interstitial ads after an issue is opened or downloaded. The ad SDK here has no fill, so none shows. */
    class AdManager {
        fun show() {
            Logger.debug(TAG, "No interstitial ad to show")
        }
    }

    companion object {
        private const val TAG = "AlvaVexActivity"
        private const val HELP_ASSET = "help/index.html"

        var hasLoggedOut = false
        /** Set when the config was reloaded and the activity restarted for it. */
        var configReloaded = false
        /** An activity is in the foreground. */
        var isActive = false
        /**
         * One instance shared by every activity.
         */
        val adManager = AdManager()
        /**
         * Companion state outlives a single activity, so a recreated instance still sees a pending
         * refresh and the saved page.
         */
        private var refreshPending = false
        private var savedPagerPosition = 0

        fun isRefreshPending(): Boolean = refreshPending

        fun setRefreshPending(pending: Boolean) {
            refreshPending = pending
        }

        fun getSavedPagerPosition(): Int = savedPagerPosition

        fun setSavedPagerPosition(position: Int) {
            savedPagerPosition = position
        }

        /** The library keeps its page while the app is in use; leaving the app resets it. */
        fun shouldSavePagerPosition(): Boolean = isActive
    }
}
