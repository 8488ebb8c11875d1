/*
 * UI tests for WhiteLabelActivity's library screens on the catalogue the backend serves. They
 * cover the issues pager with its tiles and header, favourites and categories, and downloads with
 * their confirmations. They also cover reading by content type, subscriptions, search, link
 * previews, logout, the folder library and the archive. The class subscribes itself to EventBus,
 * so a test reads what a click asked for from the events list. openLibrary launches the app with
 * folders turned off, or goes back to the Library through the drawer, and waits for five pages and
 * six tiles. Static state and sticky events are reset before each test, and RxJava hooks after it.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.viewer.PdfFragment
import com.alvavex.svenbenny.applib.viewer.WebFragment
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedImagePagerAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductListAdapter
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.folders.AdIssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsPopupFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.issues.IssueGridFragment
import com.alvavex.svenbenny.whitelabelapplication.library.LibraryGridAdapter
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVideoView
import org.apache.commons.io.FileUtils
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.time.Duration

/** The library as WhiteLabelActivity opens it at launch, on the stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest : IssueManagerTestBase() {
    /**
     * Every event this class receives, in order of arrival; tests look at the only one or the last
     * one.
     */
    private val events = ArrayList<Any>()
    private lateinit var library: IssuesFragment

    fun onEvent(event: LoadNewMIBEvent) = events.add(event)
    fun onEvent(event: OpenPdfContent) = events.add(event)
    fun onEvent(event: OpenHtmlContentEvent) = events.add(event)
    fun onEvent(event: SubscriptionPopupEvent) = events.add(event)
    fun onEvent(event: ProductPurchasedEvent) = events.add(event)
    fun onEvent(event: PurchaseProductEvent) = events.add(event)

    @Before
    fun forgetTheLastLibrary() {
        // These are statics that outlive an activity, so the previous test's page, search query,
        // pager position or logout flag would otherwise carry over.
        IssuesFragment.selectedPage = 0
        IssuesFragment.clearSearchQuery(null)
        AlvaVexActivity.setSavedPagerPosition(0)
        AlvaVexActivity.hasLoggedOut = false
        EventBus.getDefault().removeAllStickyEvents()
        EventBus.getDefault().register(this)
    }

    @After
    fun closeTheLibrary() {
        EventBus.getDefault().unregister(this)
        // Undoes any scheduler hook a test installed, such as the TestScheduler used for IO.
        RxJavaHooks.reset()
    }

    /** Launches the app, its config turning the folders off, or goes back to its Library by the drawer; on its first page, once the categories are in. */
    private fun openLibrary() {
        // On the first call this starts the catalogue if needed, turns folders off in the loaded
        // config so the plain Library opens, and launches. Later calls pick drawer entry 2 to
        // return to the Library.
        if (controller == null) {
            if (backend == null) start()
            FulfillmentService.getInstance()!!.appConfig!!.isFolderSectionEnabled = false
            launch()
        } else activity.drawerList().performItemClick(null, 2, 0)
        await { section("Library")?.view != null }
        library = section("Library") as IssuesFragment
        // Five pages (All issues, My issues, Downloaded and two categories). The first page has
        // six tiles: four issues and the two subscriptions.
        await { IssuesFragment.getAdapter(library)!!.count == 5 && ids(page()).size == 6 }
    }

    private fun section(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)

    /** An issue as its download leaves it, from the stand-in's content. */
    private fun downloaded(id: Long) = FileUtils.copyDirectory(File("stubs/backend/data/content/$id"), issueDir(id))

    /**
     * The pager keeps neighbouring pages as fragments too, so the visible one is picked by its
     * userVisibleHint.
     */
    private fun page() = library.childFragmentManager.fragments.filterIsInstance<IssueGridFragment<*>>().first { it.userVisibleHint }

    private fun grid(page: Fragment) = page.view!!.findViewById<RecyclerView>(R.id.store_library_issues)

    private fun items(page: Fragment) = (grid(page).adapter as ProductListAdapter<*>).visibleItems

    private fun ids(page: Fragment) = items(page).map { it.id }

    /** The product a tile of the page shows (the Library's reload leaves the page its own). */
    private fun shown(id: Long) = items(page()).first { it.id == id }

    /** A tile of the page's grid, bound to the product as the grid binds it. */
    private fun tile(id: Long, page: Fragment = page()): View {
        val adapter = grid(page).adapter as ProductListAdapter<*>
        val holder = adapter.createViewHolder(grid(page), ProductListAdapter.VIEW_TYPE_ITEM)
        // Adapter position 0 holds the header view, so an item's position is its index plus one;
        // for example, the first id is bound at position 1.
        adapter.bindViewHolder(holder, ids(page).indexOf(id) + 1)
        return holder.itemView
    }

    /** The tile a folder library's list shows for a title, as laid out. */
    private fun tile(list: ListView, title: String) = (0 until list.childCount).map { list.getChildAt(it) as LinearLayout }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }.first { it.findViewById<TextView>(R.id.product_title)?.text == title }

    private fun click(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Makes ConnectivityManager report a connected network of the given type: TYPE_WIFI for an
     * unmetered network, TYPE_MOBILE for the metered case.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    /**
     * Robolectric hands out each started intent once, so every call returns the next one that is
     * newer.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    private fun preview(parent: Fragment = library) = parent.childFragmentManager.findFragmentByTag("preview") as DialogFragment?

    @Test
    fun theAllIssuesPageShowsItsTilesBannersFeaturedSubscriptionAndArchiveButton() {
        issueDir(101).mkdirs()
        File(issueDir(101), "index.html").writeText("<html/>")
        openLibrary()
        assertEquals(listOf("All issues", "My issues", "Downloaded", "News", "Culture"), IssuesFragment.getAdapter(library)!!.pages)
        val all = page()
        // The single issue badged on the first library, taken from the entries of the preferences
        // that are true.
        val badged = app.getSharedPreferences(IssueManager.newIssuesPrefsName, 0).all.filterValues { it == true }.keys.single().toLong()
        for (id in ids(all)) {
            val tile = tile(id)
            // Ids above 200 are subscriptions, looked up with type 1; only issues, below 200, show
            // a favourite button.
            assertEquals(find(id, if (id > 200) 1 else 0).title, tile.findViewById<TextView>(R.id.product_title).text.toString())
            assertEquals(id == badged, tile.findViewById<View>(R.id.badge_frame).visibility == View.VISIBLE)
            assertEquals(id < 200, tile.findViewById<View>(R.id.favorite_button).visibility == View.VISIBLE)
        }
        val featured = all.view!!.findViewById<View>(R.id.featured_content_view)
        assertEquals(View.VISIBLE, featured.visibility)
        assertEquals("Yearly", featured.findViewById<TextView>(R.id.featured_content_title).text.toString())
        val header = (grid(all).adapter as ProductListAdapter<*>).headerView!!
        val banners = header.findViewById<BannerViewPager>(R.id.bannerView)
        await { banners.adapter?.count == 2 }
        // Advances the looper five seconds per round until the banner pager has rotated to its
        // second page.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); banners.currentItem == 1 }
        val archive = header.findViewById<View>(R.id.featured_content_archive_button)
        assertEquals(View.VISIBLE, archive.visibility)
        archive.performClick()
        idle()
        assertEquals("Archive", top())
        assertTrue(section() is ArchiveFragment)
    }

    @Test
    fun aLibraryLeftBeforeItsCategoriesAndBannersArriveIsLeftAlone() {
        start()
        FulfillmentService.getInstance()!!.appConfig!!.isFolderSectionEnabled = false
        val io = TestScheduler() // a slow network: the fetches wait until the Library is gone
        RxJavaHooks.setOnIOScheduler { io }
        val tasks = ArrayList<Runnable>()
        // AsyncTasks are collected instead of run, so they too finish only after the activity is
        // gone.
        ShadowPausedAsyncTask.overrideExecutor { tasks.add(it) }
        launch()
        library = section("Library") as IssuesFragment
        val banners = (grid(page()).adapter as ProductListAdapter<*>).headerView!!.findViewById<BannerViewPager>(R.id.bannerView)
        // The activity is destroyed first. Then the held IO actions and tasks run, and six seconds
        // pass, longer than the five seconds a banner rotation took above.
        controller!!.pause().stop().destroy()
        io.triggerActions()
        tasks.forEach { it.run() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(0, banners.currentItem) // no rotation kept going on the gone page
        assertTrue(ShadowLog.getLogs().none { it.msg == "Unable to get categories" }) // nor a callback on the detached Library
    }

    @Test
    fun myIssuesAndTheFavoritesFollowTheStarsAtOnceAndTheCategoryDialogTurnsToACategory() {
        openLibrary()
        // Stars 101 and 102 from All issues tiles; the await on isFav waits for FavoritesService
        // to hold both.
        click(tile(101), R.id.favorite_button)
        click(tile(102), R.id.favorite_button)
        await { FavoritesService.instance!!.isFav("101").toBlocking().single() && FavoritesService.instance!!.isFav("102").toBlocking().single() }
        library.viewPager!!.setCurrentItem(1, false) // "My issues", made beside the first page before the stars
        idle()
        await { ids(page()) == listOf(101L, 102L) }
        click(library.view!!, R.id.categories_txt)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val names = dialog.findViewById<ListView>(R.id.dialog_list_category)
        assertEquals(5, names.count)
        // Picks entry 3 of the dialog's five; afterwards the label reads News and the two starred
        // issues still show.
        names.performItemClick(null, 3, 3)
        idle()
        await { ids(page()) == listOf(101L, 102L) }
        assertEquals("News", library.categoryTypeText!!.text.toString())
        // Drawer entry 3 opens Favorites, where unstarring 102 removes its tile.
        activity.drawerList().performItemClick(null, 3, 0)
        idle()
        assertEquals("Favorites", top())
        await { ids(section()) == listOf(101L, 102L) }
        click(tile(102, section()), R.id.favorite_button)
        await { ids(section()) == listOf(101L) }
    }

    @Test
    fun aDownloadStartsOnlineOrAfterTheMeteredConfirmationAndACancelAsksFirst() {
        openLibrary()
        network(ConnectivityManager.TYPE_WIFI)
        // On Wi-Fi the download button starts the download at once, so the status leaves
        // NOT_DOWNLOADED.
        click(tile(101), R.id.download_button)
        assertTrue(find(101).downloadStatus != ProductInfo.STATUS_NOT_DOWNLOADED)
        // The status is set by hand to make the tile show its cancel button without a real
        // download.
        find(104).setStatus(ProductInfo.STATUS_DOWNLOADING)
        click(tile(104), R.id.download_cancel_button)
        assertEquals(CancelAlertActivity::class.java.name, started().component!!.className)
        network(ConnectivityManager.TYPE_MOBILE)
        // On a mobile network the status moves only after DownloadAlertActivity's positive button,
        // which also finishes that activity.
        click(tile(102), R.id.download_button)
        assertEquals(ProductInfo.STATUS_NOT_DOWNLOADED, find(102).downloadStatus)
        val confirm = Robolectric.buildActivity(DownloadAlertActivity::class.java, started()).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(confirm.isFinishing)
        assertTrue(find(102).downloadStatus != ProductInfo.STATUS_NOT_DOWNLOADED)
    }

    @Test
    fun readOpensByContentTypeOffersAnUpdateAndUnpaidIssuesPreviewOrFailToBuy() {
        openLibrary()
        // Copies the backend's content for 101 into its directory, as a finished download leaves
        // it.
        downloaded(101)
        click(tile(101), R.id.read_button)
        assertEquals(issueDir(101).path, (events.single() as LoadNewMIBEvent).mMIBPath)
        assertEquals("Now Reading", top())
        openLibrary()
        // A mib id of 7 on the device against 1 in the catalogue, so read asks about the update
        // instead of opening the issue.
        File(issueDir(101), "mib_id.txt").writeText("7")
        click(tile(101), R.id.read_button)
        assertEquals(app.getString(R.string.updated_issue_alert_title), dialogTitle())
        downloaded(102)
        click(tile(102), R.id.read_button)
        assertEquals(issueDir(102).path, (events.last() as OpenPdfContent).pdfPath)
        assertTrue(section() is PdfFragment)
        openLibrary()
        // 103 is not bought, so read shows its preview, and the purchase button ends with a result
        // other than RESULT_OK.
        click(tile(103), R.id.read_button)
        assertEquals("HTML Issue", preview()!!.view!!.findViewById<TextView>(R.id.preview_title).text.toString())
        click(tile(103), R.id.purchase_button)
        await { events.last() is ProductPurchasedEvent }
        assertTrue((events.last() as ProductPurchasedEvent).mResult != PurchaseManager.RESULT_OK)
        // Marked purchased on the tile's own product and unpacked, so read now opens the HTML
        // content by its file URL.
        shown(103).setPurchased(true)
        downloaded(103)
        click(tile(103), R.id.read_button)
        assertEquals("file://" + issueDir(103).path + "/index.html", (events.last() as OpenHtmlContentEvent).contentPath)
        assertTrue(section() is WebFragment)
        openLibrary()
        shown(104).setPurchased(true)
        downloaded(104)
        // 104 is a video issue; read starts MediaActivity, whose player starts on the data file in
        // the issue's directory.
        click(tile(104), R.id.read_button)
        val video = started()
        assertEquals(MediaActivity::class.java.name, video.component!!.className)
        val player = Robolectric.buildActivity(MediaActivity::class.java, video).setup().get().findViewById<VideoView>(R.id.video)
        assertEquals(issueDir(104).path + "/data", shadowOf(player).videoPath) // the video issue plays
        assertEquals(ShadowVideoView.START, shadowOf(player).currentVideoState)
    }

    @Test
    fun theFeaturedSubscriptionSubscribesThroughThePopupOrTheSignedInDialogAndIsShared() {
        openLibrary()
        val featured = page().view!!.findViewById<View>(R.id.featured_content_view)
        // Without a session, subscribe posts SubscriptionPopupEvent; with the subscriber token it
        // shows the signed-in dialog instead.
        click(featured, R.id.featured_content_subscribe)
        assertTrue(events.last() is SubscriptionPopupEvent)
        FulfillmentService.getInstance()!!.sessionToken = "subscriber"
        click(featured, R.id.featured_content_subscribe)
        assertEquals(app.getString(R.string.title_subscription_signed_in), dialogTitle())
        // Share starts a chooser intent.
        click(featured, R.id.featured_content_share)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test
    fun searchNarrowsTheGridAndClosingItShowsAllAgain() {
        openLibrary()
        val search = activity.toolbar!!.menu.findItem(R.id.search)
        assertTrue(search.isVisible)
        // Submitting pdf leaves only 102, and collapsing the search brings back all six tiles.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("pdf", true)
        await { ids(page()) == listOf(102L) }
        assertEquals(app.getString(R.string.issues_search_empty), page().view!!.findViewById<TextView>(R.id.empty_view_text).text.toString())
        search.collapseActionView()
        await { ids(page()).size == 6 }
    }

    @Test
    fun aLinksStickyPreviewShowsThatProductAloneOnceTheLibraryOpensWithItsCoverForWantOfPreviewImages() {
        start()
        // Posted sticky before the Library exists, so it reaches the Library when it opens; the
        // Library then removes it and shows only 104.
        EventBus.getDefault().postSticky(IssuePreviewEvent().apply { mProduct = find(104); mOnlyThisProduct = true })
        openLibrary()
        val pager = preview()!!.view as ViewPager
        assertEquals(1, pager.adapter!!.count)
        assertNull(EventBus.getDefault().getStickyEvent(IssuePreviewEvent::class.java))
        idle()
        val images = pager.getChildAt(0).findViewById<ViewPager>(R.id.preview_images).adapter as FeaturedImagePagerAdapter
        assertEquals(listOf(find(104).imageUrl), images.imageUrls) // no preview images: the cover
    }

    @Test
    fun logoutShowsWhenTheConfigAsksAndSignsOutAndStartsAnew() {
        start()
        FulfillmentService.getInstance()!!.appConfig!!.apply { isLogoutEnabled = true; logoutType = 1 }
        FulfillmentService.getInstance()!!.sessionToken = "buyer"
        openLibrary()
        val logout = activity.toolbar!!.menu.findItem(R.id.logout_user)
        assertTrue(logout.isVisible)
        assertTrue(library.onOptionsItemSelected(logout))
        // The item signs out only with the initial page, which this brand leaves off (README, Brand flags).
        assertEquals("buyer", FulfillmentService.getInstance()!!.sessionToken)
        // Calling logout directly clears the token, sets hasLoggedOut, finishes the activity and
        // starts WhiteLabelActivity again.
        LogoutManager.getInstance()!!.logout(activity)
        assertNull(FulfillmentService.getInstance()!!.sessionToken)
        assertTrue(AlvaVexActivity.hasLoggedOut && activity.isFinishing)
        assertEquals(WhiteLabelActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun theFolderLibrarysTilesFollowTheirDownloadsAndAFolderOpensWhoseSearchFindsItsFoldersAndIssues() {
        // Launched without openLibrary, so folders stay enabled and the Library is an
        // AdIssuesFragment list of folders and issues.
        launch()
        await { section("Library")?.view != null && manager.folderAdapter.getFolders().isNotEmpty() }
        val folders = (section("Library") as AdIssuesFragment).view as ListView
        network(ConnectivityManager.TYPE_WIFI)
        click(tile(folders, "PDF Issue"), R.id.download_button)
        await { tile(folders, "PDF Issue").findViewById<View>(R.id.read_button).visibility == View.VISIBLE }
        // The Specials folder opens a dialog fragment tagged libraryFolderViewDialog that lists
        // subfolder 302 and issue 101.
        click(tile(folders, "Specials"), R.id.image)
        val dialog = section("libraryFolderViewDialog")!!
        val grid = dialog.view!!.findViewById<ListView>(R.id.folder_grid)
        val contents = grid.adapter as LibraryGridAdapter
        fun shown() = contents.mData.map { (it as? Folders.SubFolders)?.id ?: (it as ProductInfo).id }
        assertEquals(listOf(302L, 101L), shown())
        assertEquals("Specials", dialog.view!!.findViewById<TextView>(R.id.folder_title).text.toString())
        // Typing video swaps 101 for 104 while subfolder 302 stays; clearing the text restores the
        // first list.
        dialog.view!!.findViewById<EditText>(R.id.folder_search).setText("video")
        await { shown() == listOf(302L, 104L) }
        dialog.view!!.findViewById<EditText>(R.id.folder_search).setText("")
        await { shown() == listOf(302L, 101L) }
        click(tile(grid, "Reader Issue"), R.id.download_button)
        await { tile(grid, "Reader Issue").findViewById<View>(R.id.read_button).visibility == View.VISIBLE }
    }

    @Test
    fun theFolderLibraryPreviewsTheIssueOrSubscriptionALinkNamesWhileTheAppRuns() {
        launch()
        await { section("Library")?.view != null && manager.folderAdapter.getFolders().isNotEmpty() }
        val folders = section("Library") as AdIssuesFragment
        for ((link, title) in listOf("issue/102/open" to "PDF Issue", "issue/101/v2" to "Reader Issue", "subscriptions/202" to "Monthly")) {
            // Each link reaches the running activity as a new intent; the link itself is the
            // assertion's message.
            controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("internal://$link")))
            idle()
            assertEquals(link, title, preview(folders)!!.view!!.findViewById<TextView>(R.id.preview_title).text.toString())
            preview(folders)!!.dismiss()
            idle()
        }
    }

    @Test
    fun theArchiveListsTheDownloadedIssuesAndTheSubscriptionsPopupBuysOne() {
        PurchaseManager.billingHelper!!.addProduct("com.amilink.starter2016.yearly", 49990000, "USD")
        start()
        launch()
        await { section("Library") != null }
        // The archive lists downloaded issues only, so it stays empty until 102 is marked
        // downloaded and the adapter is notified.
        activity.openSection(app.getString(R.string.archive_title), 0)
        idle()
        val archive = (section() as ArchiveFragment).view as ListView
        assertEquals(0, archive.adapter.count)
        find(102).setStatus(ProductInfo.STATUS_DOWNLOADED)
        manager.productAdapter.notifyItemsChanged()
        idle()
        assertEquals(listOf(find(102)), (archive.adapter as LibraryGridAdapter).mData)
        EventBus.getDefault().post(SubscriptionPopupEvent())
        idle()
        val popup = section("SubscriptionsPopup") as SubscriptionsPopupFragment
        val offers = popup.view as ListView
        assertEquals("Subscribe", (offers.getChildAt(0) as TextView).text.toString())
        // Row 0 is the Subscribe header. The yearly offer carries its billing price, 49990000
        // micros shown as $49.99, and the monthly offer shows no price.
        assertEquals(listOf("Yearly – $49.99", "Monthly"), (1 until offers.count).map { offers.getItemAtPosition(it).toString() })
        // Row 1 posts PurchaseProductEvent for the yearly subscription 201 and removes the popup.
        offers.performItemClick(null, 1, 1)
        idle()
        assertEquals(find(201, 1), events.filterIsInstance<PurchaseProductEvent>().single().mProduct)
        assertTrue(popup.isRemoving || !popup.isAdded)
    }
}
