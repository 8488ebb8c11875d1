/*
 * Exercises FulfillmentService under Robolectric against a StandInBackend started at the app's
 * fulfillment base URL. It covers the config, the catalogue, what every callback gets when nothing
 * answers, and the upload of a queued download together with tracked analytics events. Each test
 * binds the service through the application context with bindFulfillmentService and makes its
 * requests with callbacks that add to one list. It then polls with await until the expected number
 * of answers is in, idling the main looper so that answers posted there are delivered. The backend
 * is stopped after each test, and a test that never starts it sees every request fail.
 */
package com.alvavex.svenbenny.serviceplus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import backend.StandInBackend
import com.alvavex.svenbenny.mibkit.analytics.VerticalEventTracker
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.amilink.starter2016.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Binds the service as the app does, through the application context, and waits for the connection. */
internal fun bindFulfillmentService(app: Context, await: (() -> Boolean) -> Unit): FulfillmentService {
    // Stays null until the connection callback runs; the await passed in polls for it, and with
    // this class's await a missing connection fails its assertion before the !! is reached.
    var service: FulfillmentService? = null
    app.bindService(Intent(app, FulfillmentService::class.java), object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast assumes the service's own LocalBinder; any other binder would throw
            // ClassCastException here.
            service = (binder as FulfillmentService.LocalBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }, Context.BIND_AUTO_CREATE)
    await { service != null }
    return service!!
}

@RunWith(RobolectricTestRunner::class)
class FulfillmentServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private var backend: StandInBackend? = null

    @After
    fun stopBackend() {
        backend?.stop()
    }

    private fun startBackend() {
        backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url))
    }

    private fun bind() = bindFulfillmentService(app) { await(it) }

    /**
     * Polls up to 400 times, 25 ms apart, which is about 10 seconds. Each round idles the main
     * looper so that callbacks posted there run, and the final assertTrue turns a timeout into a
     * failure.
     */
    private fun await(done: () -> Boolean) {
        for (i in 0 until 400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue(done())
    }

    /**
     * A success adds the list and a failure adds a marker string, so success and failure answers
     * can be compared in one list.
     */
    private fun issues(got: MutableList<Any?>) = object : IssuesCallback {
        override fun onIssues(issues: List<ServicePlusIssue>) { got.add(issues) }
        override fun onFailure() { got.add("issues failed") }
    }

    private fun subscriptions(got: MutableList<Any?>) = object : SubscriptionsCallback {
        override fun onSubscriptions(subscriptions: List<ServicePlusSubscription>) { got.add(subscriptions) }
        override fun onFailure() { got.add("subscriptions failed") }
    }

    @Test
    fun configReachesAWaitingCallbackOnce() {
        startBackend()
        val service = bind()
        val got = ArrayList<AppConfig?>()
        service.addAppConfigCallback(object : AppConfigCallback {
            override fun onAppConfig(appConfig: AppConfig?) { got.add(appConfig) }
        })
        await { got.isNotEmpty() }
        // Keeps the looper running about 200 ms longer, so that a second delivery of the config
        // would show in the size check.
        repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(1, got.size)
        assertTrue(service.isAppConfigLoaded)
        assertTrue(got[0]!!.isFolderSectionEnabled)
        assertEquals("stand-in-phone-site", got[0]!!.adMarvelSmartPhoneBannerSiteId)
    }

    @Test
    fun catalogueArrivesParsedWithTheSessionsEntitlements() {
        startBackend()
        val service = bind()
        // The token selects the session whose entitlements the backend returns: 101 to 103
        // entitled and 104 expired, as asserted below.
        service.sessionToken = "buyer"
        val got = ArrayList<Any?>()
        service.getLibrary(object : LibraryCallback {
            override fun onLibrary(library: Library?) { got.add(library) }
        }, true)
        service.getIssues(issues(got))
        service.getSubscriptions(subscriptions(got))
        service.getFolders(object : FoldersCallback {
            override fun onFolders(folders: Folders?) { got.add(folders) }
        })
        // The casts by index rely on the four answers arriving in the order the requests were
        // made: library, issues, subscriptions, folders.
        await { got.size == 4 }

        val library = got[0] as Library
        assertSame(library, service.library)
        assertEquals(listOf(101L, 102L, 103L), library.entitlements)
        assertEquals(listOf(104L), library.expiredProducts)
        assertEquals("2020-01-01T00:00:00Z", library.getExpiredProductExpiryDate(104))
        assertEquals(listOf(102L), library.unmapped_issue_ids)
        assertEquals(2, library.banners.size)
        @Suppress("UNCHECKED_CAST") val issues = got[1] as List<ServicePlusIssue>
        // Three entitled issues and then one that is not, matching the three entitlements of the
        // library above.
        assertEquals(listOf(true, true, true, false), issues.map { it.isEntitled })
        assertEquals("pdf", issues[1].content_type)
        assertEquals("com.amilink.starter2016.issue103", issues[2].getProductIdentifier("google"))
        assertEquals(2, (got[2] as List<*>).size)
        assertEquals("Video", (got[3] as Folders).foldersData!![0].sub_folders!![0].name)
        // fetchCategories gives an RxJava Observable; toBlocking().single() waits for it and fails
        // unless exactly one value comes.
        assertEquals(listOf("News", "Culture"), service.fetchCategories().toBlocking().single().categories!!.map { it.name })
    }

    @Test
    fun withTheBackendDownCallbacksGetNullOrFailure() {
        // No backend is started here, so every request fails.
        val service = bind()
        val got = ArrayList<Any?>()
        service.getAppConfig(object : AppConfigCallback {
            override fun onAppConfig(appConfig: AppConfig?) { got.add(appConfig ?: "no config") }
        })
        service.getLibrary(object : LibraryCallback {
            override fun onLibrary(library: Library?) { got.add(library ?: "no library") }
        }, false)
        service.getIssues(issues(got))
        service.getSubscriptions(subscriptions(got))
        service.getFolders(object : FoldersCallback {
            override fun onFolders(folders: Folders?) { got.add(folders ?: "no folders") }
        })
        // Five answers, one per request, compared as a set because their order is not asserted.
        await { got.size == 5 }
        assertEquals(setOf("no config", "no library", "issues failed", "subscriptions failed", "no folders"), got.toSet())
        assertFalse(service.isConfigReady)
        // materialize turns the error into a notification, so first() returns an error
        // notification instead of throwing.
        assertTrue(service.fetchCategories().materialize().toBlocking().first().isOnError)
    }

    @Test
    fun reportsAndTrackedEventsReachTheBackendAndTheEventsAreThenGone() {
        // Both events are tracked before any service is bound and are stored in the app database;
        // the await below waits until both rows exist.
        VerticalEventTracker.getInstance().track(app, AppEvents().apply { analytics_event_id = "5" })
        VerticalEventTracker.getInstance().track(app, VerticalEvents().apply { vertical_id = "v1" })
        val dao = AppDatabase.getInstance(app).eventDao()
        // The DAO is queried on a worker thread rather than on the main thread, which under
        // Robolectric is the test's own thread.
        val background = Executors.newSingleThreadExecutor()
        // Counts both tables together: 2 right after tracking, 0 once the events have been sent
        // and deleted.
        val stored = { background.submit(Callable { dao.appEvents.blockingGet().size + dao.verticalEvents.blockingGet().size }).get() }
        await { stored() == 2 }

        startBackend()
        val service = bind()
        val calls = ArrayList<String>()
        // Queuing download 101 in format 1 is expected to post it to /downloads, and the stored
        // events are expected to be sent. The await waits both for the tables to empty and for
        // start and finish.
        service.queueDownload(101, 1, object : ServicePlusCallbacks.RefreshCallback {
            override fun onStart() { calls.add("start") }
            override fun onFinish() { calls.add("finish") }
        })
        await { stored() == 0 && calls.size == 2 }
        assertEquals(listOf("start", "finish"), calls)
        val reports = backend!!.reports()
        assertTrue(reports.contains("POST /downloads {\"id\":101,\"format\":1}"))
        // The app event must go out with its analytics_event_id but without an ID key.
        assertTrue(reports.any { it.startsWith("POST /events/app [{") && it.contains("\"analytics_event_id\":\"5\"") && !it.contains("\"ID\"") })
        assertTrue(reports.any { it.startsWith("POST /events/vertical [{") && it.contains("\"vertical_id\":\"v1\"") })
    }
}
