/*
 * Runs WhiteLabelActivity end to end under Robolectric against a StandInBackend, using launch,
 * await, idle, top and section from IssueManagerTestBase. The app is observed through the default
 * EventBus, where screen tags, issue previews and reading requests are recorded as strings in did.
 * Drawer rows, the top section, toasts and preferences are also read back. listen() and close()
 * reset the static UserSession, AlvaVexActivity.configReloaded and sticky events so one test
 * cannot leak into the next. restarted() follows the activity's self-restart after a config reload
 * or a pull, so a test can go on with the new instance held in controller.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import backend.StandInBackend
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.session.UserSession
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.folders.AdIssuesFragment
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The app as the launcher starts it: WhiteLabelActivity, its services bound as Android binds them, the stand-in serving. */
@RunWith(RobolectricTestRunner::class)
class WhiteLabelActivityTest : IssueManagerTestBase() {
    /** What the app did since last asked: the sections it opened, the previews and issues it asked for. */
    private val did = ArrayList<String>()

    /**
     * Only tagged screens are recorded; an AnalyticsEvent whose mScreenTag is null leaves did
     * unchanged.
     */
    fun onEvent(event: AnalyticsEvent) { event.mScreenTag?.let { did.add(it) } }
    /**
     * Recorded as "preview id/type", e.g. "preview 201/1" for the subscriptions/201 link, matching
     * the expected strings in the deep-link test.
     */
    fun onEvent(event: IssuePreviewEvent) { did.add("preview ${event.mProduct!!.id}/${event.mProduct!!.productType}") }
    /**
     * Recorded as "read path vertical block", e.g. the issue 101 directory with v2 and b3 for the
     * link issue/101/v2/b3.
     */
    fun onEvent(event: LoadNewMIBEvent) { did.add("read ${event.mMIBPath} ${event.mStartVerticalId} ${event.mStartBlockId}") }

    @Before
    fun listen() {
        // These values are static and survive between tests in the same process, so they are
        // cleared before this test registers.
        UserSession.current = null
        AlvaVexActivity.configReloaded = false
        EventBus.getDefault().removeAllStickyEvents()
        EventBus.getDefault().register(this)
    }

    @After
    fun close() {
        EventBus.getDefault().unregister(this)
        // Some tests sign a reader in, so the session is cleared again for whatever runs next.
        UserSession.current = null
    }

    /** Launched, with the stand-in's config applied (its live window is in the drawer) and the catalogue in. */
    private fun started(): WhiteLabelActivity {
        launch()
        // Both conditions are needed: the Live TV row shows the config was applied, and product
        // 101 shows the catalogue arrived, and neither implies the other.
        await { "Live TV" in rows() && manager.productAdapter.findProduct(101, 0) != null }
        idle()
        return activity
    }

    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("internal://$path"))

    /**
     * The list has a header view, so its adapter is wrapped, and item positions are one higher
     * than drawer indexes, which is why clicks use index + 1.
     */
    @Suppress("UNCHECKED_CAST")
    private fun drawer() = (activity.drawerList().adapter as HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>

    /**
     * A row's label is the Triple's second element.
     */
    private fun rows() = (0 until drawer().count).map { drawer().getItem(it)!!.second }

    private fun network(on: Boolean) {
        // A null active NetworkInfo reads as offline; online is a connected Wi-Fi network.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(if (!on) null
                else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    private fun toasted(text: String) = ShadowToast.showedToast(text)

    /** What Android does when the activity restarts itself (finish, then startActivity): the new one comes before the old one goes. */
    private fun restarted() {
        // The old activity is only paused here and kept, so it is stopped and destroyed after the
        // new one is fully set up.
        val old = controller!!.pause()
        val intent = shadowOf(activity).nextStartedActivity
        // Fails unless the activity really asked to start WhiteLabelActivity again.
        assertEquals(WhiteLabelActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java, intent).setup()
        old.stop().destroy()
    }

    @Test
    fun startsBindsTheServiceAppliesTheConfigAndOpensTheLibrary() {
        started()
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog }) // the help it ships spares the loading dialog
        assertTrue(activity.serviceBound)
        // The drawer rows and their order come from the applied config.
        assertEquals(listOf("Now Reading", "Library", "Favorites", "My Account", "Live TV", "Help", "News", "About"), rows())
        assertEquals("Library", top())
        assertTrue(section() is AdIssuesFragment) // folders on
        assertTrue(activity.toolbar!!.menu.findItem(R.id.shareActionItem).isVisible)
        // Logout settings end up in the "logout" preferences during startup, enabled with type 1.
        val logout = app.getSharedPreferences("logout", Context.MODE_PRIVATE)
        assertTrue(logout.getBoolean("logout_enabled", false))
        assertEquals(1, logout.getInt("logout_type", 0))
        // Localytics calls are seen as log lines under that tag, so the integration key and screen
        // tags are checked as message strings.
        val localytics = ShadowLog.getLogsForTag("Localytics").map { it.msg }
        assertTrue(localytics.contains("integrate ${app.packageName} key stand-in-localytics-key"))
        assertTrue(localytics.contains("tagScreen Library"))
    }

    @Test
    fun offlineItOpensTheLibraryAndSaysTheSettingsCouldNotBeLoadedAndOnlineAPullStartsItAsALaunch() {
        network(false)
        // Assigning a started then stopped backend keeps the fulfillment URL unanswered for the
        // whole launch.
        backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url)).apply { stop() } // nothing answers offline
        launch()
        // Without a network the service is never bound.
        assertFalse(activity.serviceBound)
        assertEquals("Library", top())
        assertTrue(toasted(app.getString(R.string.unable_to_fetch_appconfig)))
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url))
        network(true)
        // Refreshing is switched on by hand, as a user's pull would, before onRefresh starts the
        // restart checked below.
        activity.swipeRefresh().isRefreshing = true
        activity.onRefresh()
        restarted()
        await { "Live TV" in rows() && manager.productAdapter.findProduct(101, 0) != null }
        // The new instance comes up with refreshing off.
        assertFalse(activity.swipeRefresh().isRefreshing)
    }

    @Test
    fun eachDrawerRowOpensItsSection() {
        started()
        // idle after each click lets the fragment transaction commit before top() and section()
        // are read; the header shifts positions by one.
        val shown = rows().mapIndexed { i, row ->
            activity.drawerList().performItemClick(null, i + 1, 0)
            idle()
            "${top()} ${section().javaClass.simpleName}"
        }
        assertEquals(listOf("Now Reading ContentFragment", "Library AdIssuesFragment", "Favorites FavoritesFragment",
                "My Account MyAccountFragment", "Live TV LiveWindowFragment", "Help HelpFragment", "News RssFeedFragment", "About AboutFragment"), shown)
        activity.drawerList().performItemClick(null, rows().indexOf("Help") + 1, 0)
        idle()
        // Help loads the HTML bundled in the app's assets.
        assertEquals("file:///android_asset/help/index.html", shadowOf(section().view as WebView).lastLoadedUrl)
        activity.drawerList().performItemClick(null, rows().indexOf("News") + 1, 0)
        idle()
        await { (section().view as RecyclerView).adapter!!.itemCount == 2 } // the stand-in's feed
    }

    @Test
    fun deepLinksOpenWhatTheyNameFromTheLaunchIntentAndFromANewIntent() {
        // At launch, issue and subscription links open the Library and then a preview. The
        // expectation joins the first recorded screen with only the preview entries, so for
        // issue/101 any extra screen tags are ignored and the result is "Library preview 101/0".
        val atLaunch = listOf("help/open" to "Help", "library/open" to "Library", "my_account/open" to "My Account",
                "issue/101" to "Library preview 101/0", "subscriptions/201" to "Library preview 201/1")
        for ((path, expected) in atLaunch) {
            did.clear()
            launch(link(path))
            assertEquals(path, expected, did.first() + did.drop(1).filter { it.startsWith("preview") }.joinToString("") { " $it" })
            // The link is consumed: afterwards the activity's intent is a MAIN one, not the VIEW
            // link.
            assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        }
        // This link opens a popup fragment instead of a section, so it is checked by tag.
        launch(link("subscriptions/open"))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("SubscriptionsPopup") != null)

        // Relaunching here means the links below reach the running activity through onNewIntent
        // instead of at launch.
        started()
        // Unlike at launch, subscriptions/201 records only the preview. An unknown issue 999, and
        // now_reading with nothing downloaded, show toasts instead.
        val onNewIntent = listOf("help/open" to "Help", "library/open" to "Library", "live/open" to "Live TV",
                "issue/101/open" to "Library preview 101/0", "my_account/open" to "My Account",
                "issue/101/v2" to "Library preview 101/0", "subscriptions/201" to "preview 201/1",
                "issue/999/v1" to "Unable to find issue", "now_reading/open" to app.getString(R.string.no_issue_downloaded))
        for ((link, expected) in onNewIntent) {
            did.clear()
            controller!!.newIntent(link(link))
            idle()
            // A matching toast is appended to did, so toast cases compare the same way as screens.
            if (toasted(expected)) did.add(expected)
            assertEquals(link, expected, did.joinToString(" "))
            // Toasts are reset so one link's toast cannot satisfy the next expectation.
            ShadowToast.reset()
        }
        controller!!.newIntent(link("subscriptions/open"))
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("SubscriptionsPopup") != null)

        await { // marked again when a reload of the catalogue (on the manager's worker) has replaced it meanwhile
            manager.productAdapter.findProduct(101, 0)!!.setStatus(ProductInfo.STATUS_DOWNLOADED)
            did.clear()
            // With issue 101 marked downloaded, a link naming a vertical and block opens it for
            // reading at v2, b3 instead of previewing it.
            controller!!.newIntent(link("issue/101/v2/b3"))
            did == listOf("read ${issueDir(101).path} v2 b3")
        }
        // Storing an existing issue directory under issueDirKey gives now_reading something to
        // open, unlike the earlier toast case.
        app.getSharedPreferences(ContentFragment.prefsName, Context.MODE_PRIVATE).edit().putString(ContentFragment.issueDirKey, issueDir(101).apply { mkdirs() }.path).commit()
        controller!!.newIntent(link("now_reading/open"))
        idle()
        assertEquals("Now Reading", top())
    }

    @Test
    fun pullToRefreshReloadsTheConfigAndRestartsOrSaysThereIsNoNetwork() {
        started()
        network(false)
        // Offline, a refresh only toasts and stops the spinner.
        shadowOf(activity).clickMenuItem(R.id.refresh)
        assertTrue(toasted(app.getString(R.string.no_internet_connection)))
        assertFalse(activity.swipeRefresh().isRefreshing)
        network(true)
        // A signed-in session is set so the reload can be shown to clear it, as asserted below.
        UserSession.current = UserSession("reader", "reader")
        shadowOf(activity).clickMenuItem(R.id.refresh)
        // The reload ends by finishing the activity, which restarted() then replaces.
        await { activity.isFinishing }
        assertTrue(AlvaVexActivity.configReloaded)
        assertNull(UserSession.current)
        restarted()
        idle()
        val product = manager.productAdapter.findProduct(102, 0)!!
        // The download goes through the same click listener the UI uses, and must complete against
        // the reloaded catalogue.
        ProductActions.DownloadClickListener(product, null, null).onClick(View(activity))
        await { manager.productAdapter.findProduct(102, 0)!!.downloadStatus == ProductInfo.STATUS_DOWNLOADED } // the catalogue as reloaded
    }

    @Test
    fun theInclusiveIssueIsOfferedOnceAndYesDownloadsItAndOpensNowReading() {
        started()
        // single() fails if the offer is shown zero times or more than once.
        val offer = activity.supportFragmentManager.fragments.filterIsInstance<WhiteLabelActivity.InclusiveIssueDialog>().single()
        (offer.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Now Reading", top())
        await { (section() as ContentFragment).issue?.getIdentifier() == issueDir(101).path } // shown once downloaded
        // Relaunching after accepting must not offer the issue again.
        launch()
        await { "Live TV" in rows() }
        assertTrue(activity.supportFragmentManager.fragments.none { it is WhiteLabelActivity.InclusiveIssueDialog })
    }

    @Test
    fun revokedIssuesSendTheReaderBackToTheLibrary() {
        started()
        activity.drawerList().performItemClick(null, rows().indexOf("About") + 1, 0)
        idle()
        // The signal is a plain String event; from any section, here About, the activity returns
        // to the Library.
        EventBus.getDefault().post("revokeIssues")
        idle()
        assertEquals("Library", top())
    }

    @Test
    fun backLeavesASectionAndIsKeptForSignedInReadersWhileTheyHaveAnIssueToRead() {
        started()
        activity.drawerList().performItemClick(null, rows().indexOf("News") + 1, 0)
        idle()
        // A full down-and-up back press from News lands on Now Reading.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertEquals("Now Reading", top())

        // An issue.xml in the stored issue directory and a signed-in reader make up the case where
        // back is held.
        val issue = File(issueDir(101).apply { mkdirs() }, "issue.xml")
        issue.writeText("<issue/>")
        app.getSharedPreferences(ContentFragment.prefsName, Context.MODE_PRIVATE).edit().putString(ContentFragment.issueDirKey, issue.parent).commit()
        UserSession.current = UserSession("reader", "reader")
        launch()
        // Signed-in readers get no Library row.
        assertFalse("Library" in rows())
        // While issue.xml exists, back is consumed and the back stack keeps its one entry; once
        // the file is deleted the next back pops it to zero.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        issue.delete()
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}
