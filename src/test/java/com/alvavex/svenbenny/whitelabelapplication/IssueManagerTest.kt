/*
 * Tests IssueManager's catalogue work against the backend the StandInBackend serves. This covers
 * products, prices and folders built from the library, new-issue badges kept in shared
 * preferences, and removal of expired or deleted issues on the device. It also covers an unpaid
 * purchase, favourites sent through the FavoritesService messenger and a library refresh that
 * fails. Each test calls start from the base class, which creates a new manager and waits until
 * folders and subscriptions are loaded. It then drives the manager with EventBus posts, messages
 * or refreshLibrary and polls with await.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.os.Bundle
import android.os.Message
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.serviceplus.FoldersCallback
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IssueManagerTest : IssueManagerTestBase() {
    /**
     * The catalogue's issue ids; find looks each one up with product type 0.
     */
    private val issues = listOf(101L, 102L, 103L, 104L)
    private val purchased = ArrayList<ProductPurchasedEvent>()

    /**
     * EventBus subscriber method, active only while this object is registered around the purchase
     * post.
     */
    fun onEvent(event: ProductPurchasedEvent) {
        purchased.add(event)
    }

    @Test
    fun theLibraryFillsTheCatalogueWithItsFeaturedProductAndFolders() {
        // The billing helper is given prices before start, so the manager can price the issue and
        // the yearly subscription it lists.
        PurchaseManager.billingHelper!!.addProduct("com.amilink.starter2016.issue103", 1990000, "EUR")
        PurchaseManager.billingHelper!!.addProduct("com.amilink.starter2016.yearly", 49990000, "USD")
        start()
        val html = find(103)
        assertEquals("HTML Issue", html.title)
        assertEquals(app.getString(R.string.fulfillment_base_url) + "images/issue/103.png?size=full", html.imageUrl)
        assertEquals(issueDir(103).path, html.downloadPath)
        // Purchased and entitled agree without a session token: 101 and 102 yes, 103 and 104 no.
        assertEquals(listOf(true, true, false, false), issues.map { find(it).isPurchased })
        assertEquals(listOf(true, true, false, false), issues.map { find(it).isEntitled })
        await { find(201, 1).priceMicros != 0L } // priced on the manager's worker just after it is listed
        assertEquals(listOf(1990000L, 49990000L), listOf(html.priceMicros, find(201, 1).priceMicros))
        assertEquals("USD", find(201, 1).currency)
        assertSame(find(201, 1), manager.featuredProduct)
        // The folders first, then the issues no folder holds.
        assertEquals(listOf(301L, 303L, 102L), manager.folderAdapter.getFolders().map { (it as? Folders.SubFolders)?.id ?: (it as ProductInfo).id })
    }

    @Test
    fun oneNewIssueBadgeOnTheFirstLibraryUpToFiveLaterAndTheyGoOnRequest() {
        start()
        // Badges live in one preferences file: a count under newIssuesCountKey and a boolean per
        // issue id.
        val badges = app.getSharedPreferences(IssueManager.newIssuesPrefsName, 0)
        // Exactly one issue is badged on the first library; the -1 default would show a count that
        // was never written.
        assertEquals(1, badges.getInt(IssueManager.newIssuesCountKey, -1))
        val badged = issues.single { badges.getBoolean(it.toString(), false) }
        EventBus.getDefault().post(RemoveBadgeEvent().apply { product = find(badged) })
        assertEquals(0, badges.getInt(IssueManager.newIssuesCountKey, -1))
        assertFalse(badges.getBoolean(badged.toString(), true))

        // With the preferences cleared every issue is new again, so the next refresh badges all
        // four, within the limit of five.
        badges.edit().clear().commit() // all four are new on a later start
        manager.refreshLibrary(false)
        await { badges.getInt(IssueManager.newIssuesCountKey, 0) == 4 }
    }

    @Test
    fun anExpiredIssueOnTheDeviceIsDeletedMarkedAndToldADeletedOneRemoved() {
        // Issue 100 is in the catalogue but has files on the device before start; start removes
        // them and leaves it not downloaded.
        val deleted = issueDir(100).apply { mkdirs(); File(this, "issue.xml").writeText("<issue/>") }
        val expired = issueDir(104).apply { mkdirs(); File(this, "data").writeText("clip") }
        start()
        assertFalse(deleted.exists())
        assertEquals(ProductInfo.STATUS_NOT_DOWNLOADED, find(100).downloadStatus)
        manager.fulfillmentService!!.service.sessionToken = "buyer" // who bought 104 until 2020
        manager.refreshLibrary(false)
        await { !expired.exists() }
        assertEquals(ProductInfo.STATUS_EXPIRED, find(104).downloadStatus)
        // The singular message, since one issue was removed.
        assertEquals(app.getString(R.string.expired_issues_dialog_message_sing), ShadowToast.getTextOfLatestToast())

        // One no longer in the catalogue has no entry to mark, and is deleted all the same.
        val gone = issueDir(105).apply { mkdirs() }
        manager.fulfillmentService!!.service.sessionToken = "reader" // who bought 105 until 2020
        manager.refreshLibrary(false)
        await { !gone.exists() }
    }

    @Test
    fun aPurchaseEndsUnpaidInAFailedPurchasedEventAndNoEntitlement() {
        start()
        EventBus.getDefault().register(this)
        try {
            // The result event must arrive while this object is still registered; the assertion
            // after unregister relies on it.
            EventBus.getDefault().post(PurchaseProductEvent(find(103)))
        } finally {
            EventBus.getDefault().unregister(this)
        }
        // Without payment, the only result is RESULT_CANCELED.
        assertEquals(listOf(PurchaseManager.RESULT_CANCELED), purchased.map { it.mResult })
        assertFalse(find(103).isPurchased)
    }

    @Test
    fun aFavouriteMarkedAndUnmarkedThroughTheServiceUpdatesTheProduct() {
        start()
        // Sends a message carrying the issue's path under the given key: adding uses
        // KEY_FAVORITE_ID and removing uses KEY_ISSUE_PATH.
        fun send(what: Int, key: String) = manager.favoritesMessenger!!.send(Message.obtain(null, what).apply {
            data = Bundle().apply { putString(key, issueDir(101).path) }
        })
        send(FavoritesService.MSG_FAVORITE_ADDED, FavoritesService.KEY_FAVORITE_ID)
        await { find(101).isFavorite }
        send(FavoritesService.MSG_FAVORITE_REMOVED, FavoritesService.KEY_ISSUE_PATH)
        await { !find(101).isFavorite }
    }

    @Test
    fun aFailedLibraryRequestLeavesTheCatalogueAsItWas() {
        start()
        val service = manager.fulfillmentService!!.service
        val library = service.library
        // Set to null so that the base class's tearDown does not stop it again.
        backend!!.stop()
        backend = null
        manager.refreshLibrary(false)
        var answered = false // requests run in order: the folders' answer comes after the library's
        service.getFolders(object : FoldersCallback {
            override fun onFolders(folders: Folders?) { answered = true }
        })
        await { answered }
        // The service still holds the same Library object, and every issue can still be found by
        // its id.
        assertSame(library, service.library)
        assertEquals(issues, issues.map { find(it).id })
    }
}
