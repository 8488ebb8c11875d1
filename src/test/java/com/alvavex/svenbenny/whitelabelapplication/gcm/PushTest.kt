/*
 * Drives push messages end to end under Robolectric: deliver broadcasts a GCM message as the
 * permission-holding sender would and returns the service intent the receiver started, and runJob
 * feeds that intent to the job service's onHandleWork by reflection. The tests then read the
 * results through the shadowed NotificationManager and JobScheduler, EventBus preview events,
 * stored or uploaded analytics events, and library callbacks from the bound fulfillment service.
 * The @Before step must run ahead of any delivery, because the job scheduler that work is enqueued
 * on is cached statically across tests.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.support.v4.app.JobIntentService
import android.widget.TextView
import backend.StandInBackend
import com.alvavex.svenbenny.mibkit.db.AppDatabase
import com.alvavex.svenbenny.serviceplus.LibraryCallback
import com.alvavex.svenbenny.serviceplus.bindFulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.IssueManagerTestBase
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.firebase.FirebasePushService
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** GCM messages delivered as Android delivers them: the broadcast to the receiver, then the service it starts. */
@RunWith(RobolectricTestRunner::class)
class PushTest : IssueManagerTestBase() {

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val jobs get() = app.getSystemService(JobScheduler::class.java)

    /**
     * Without this, the enqueuer an earlier test cached for the job service would still hold that
     * test's JobScheduler, so work would be scheduled there and jobs.getPendingJob(1) here would
     * find nothing.
     */
    @Before
    fun forgetOtherTestsJobSchedulers() {
        // JobIntentService keeps each service's JobScheduler in a static map, across the tests' applications.
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** GCM, which holds the SEND permission, broadcasts the message; returns the intent the receiver starts its service with. */
    private fun deliver(vararg extras: Pair<String, String>): Intent {
        // Granted to the application itself, which is the sender here, so a receiver that requires
        // its sender to hold this permission still gets the broadcast.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
        val message = Intent("com.google.android.c2dm.intent.RECEIVE")
        extras.forEach { (key, value) -> message.putExtra(key, value) }
        // Cleared first so that nextStartedService returns the service this broadcast started, not
        // one left from an earlier delivery.
        shadowOf(app).clearStartedServices()
        app.sendOrderedBroadcast(message, null)
        // Broadcasts are dispatched on the main looper, so idling it runs the receiver before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /** Runs the work enqueued for the job service as the job scheduler does (Robolectric's keeps no work items). */
    private fun runJob(work: Intent) {
        // setupService runs onCreate, and then the protected onHandleWork is invoked directly with
        // the delivered intent; this is synchronous, so the notifications exist as soon as runJob
        // returns.
        val service = Robolectric.setupService(WhiteLabelJobIntentService::class.java)
        WhiteLabelJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(service, work)
    }

    /**
     * If a notification carries no text, Kotlin's nullable toString yields the string "null"
     * instead of throwing.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun tap(n: Notification) = shadowOf(n.contentIntent).savedIntent

    @Test
    fun eachMessagePostsItsOwnNotificationThatOpensItsIssueOrTheLibrary() {
        val work = deliver("payload" to """{"issue": {"id": 12, "title": "Spring"}}""")
        // From O on the receiver starts the job service and enqueues the message for it as job 1.
        assertEquals(WhiteLabelJobIntentService::class.java.name, work.component!!.className)
        assertEquals(WhiteLabelJobIntentService::class.java.name, jobs.getPendingJob(1).service.className)
        runJob(work)
        runJob(deliver("payload" to """{"message": "Hello", "issue": {"id": 13, "title": "Summer"}}"""))
        runJob(deliver("payload" to """{"message": "Our news"}"""))

        // Sorted by id because activeNotifications promises no order; ids 0, 1 and 2 then show
        // that each delivery took the next id instead of replacing the previous notification.
        val posted = notifications.activeNotifications.sortedBy { it.id }.map { it.id to it.notification }
        assertEquals(listOf(0, 1, 2), posted.map { it.first })
        // The first message has no "message" field, so its text is built from the issue title,
        // while the second shows its own message over its issue's; the third has no issue and so
        // opens the library.
        assertEquals(listOf("A new issue is out: Spring", "Hello", "Our news"), posted.map { text(it.second) })
        assertEquals(listOf("internal://issue/12", "internal://issue/13", "internal://library/open"),
                posted.map { tap(it.second).dataString })
        assertEquals(WhiteLabelActivity::class.java.name, tap(posted[0].second).component!!.className)
        assertEquals("starter2016", posted[0].second.channelId)

        // Before O the intent service handles it, counting on from the same id.
        val before = Robolectric.buildService(WhiteLabelIntentService::class.java, work).create().startCommand(0, 1).get()
        // The intent service handles the intent on its own worker thread, so the test waits for a
        // fourth notification instead of asserting at once; id 3 follows on from 0 to 2.
        await { notifications.size() == 4 }
        assertEquals("A new issue is out: Spring", text(notifications.getNotification(3)))
        // Destroying it stops the intent service's worker looper.
        before.onDestroy()
    }

    /**
     * Product ids of the issue previews posted on EventBus while this test object is registered.
     */
    private val previewed = ArrayList<Long>()

    /**
     * The greenrobot EventBus used here finds handlers by the method name onEvent and the
     * parameter type, so the name must stay; the !! makes a preview event without a product fail
     * the test.
     */
    fun onEvent(event: IssuePreviewEvent) { previewed.add(event.mProduct!!.id) }

    /** The "Notification clicked" events stored, or sent to the backend and so deleted. */
    private fun clicksTracked(): Int {
        val dao = AppDatabase.getInstance(app).eventDao()
        // The query runs on a one-thread executor and get() blocks for its result. Adding the
        // uploaded count keeps the total at 1 whether or not the click has been sent yet: 1 + 0
        // before the upload, 0 + 1 after it.
        return Executors.newSingleThreadExecutor().submit(Callable { dao.appEvents.blockingGet() }).get().count { it.analytics_event_id == "5" } +
                backend!!.reports().count { it.startsWith("POST /events/app") && "\"analytics_event_id\":\"5\"" in it }
    }

    @Test
    fun tappingTheNotificationPreviewsItsIssueInWhiteLabelActivityWhichTracksTheClick() {
        // The message is handled before the backend runs; the backend is needed only for what the
        // tap triggers, such as the catalogue and the click upload.
        runJob(deliver("payload" to """{"issue": {"id": 101, "title": "Spring"}}"""))
        backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url))
        EventBus.getDefault().register(this)
        // Sending the content intent makes the shadow record the activity start, and the activity
        // is then built from exactly that intent.
        notifications.getNotification(0).contentIntent.send()
        val activity = Robolectric.buildActivity(WhiteLabelActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val library = activity.get().supportFragmentManager.findFragmentByTag("Library")!! // the preview opens before the catalogue is in
        // All three must hold at once: exactly one preview, of issue 101; exactly one tracked
        // click; and the preview fragment nested in the library fragment showing its title.
        await { previewed == listOf(101L) && clicksTracked() == 1 &&
                library.childFragmentManager.findFragmentByTag("preview")?.view?.findViewById<TextView>(R.id.preview_title)?.text == "Reader Issue" }
        activity.pause().stop().destroy()
        EventBus.getDefault().unregister(this)
    }

    @Test
    fun aMessageRefreshesTheLibraryWhileSendErrorsAndDeletedMessagesPostNothing() {
        val service = bindFulfillmentService(app) { await(it) }
        // The first callback comes from this initial request, so any later one is a refresh caused
        // by the messages below.
        var deliveries = 0
        service.getLibrary(object : LibraryCallback {
            override fun onLibrary(library: Library?) { deliveries++ }
        }, true)
        await { deliveries == 1 }

        runJob(deliver("message_type" to "send_error", "error" to "SERVICE_NOT_AVAILABLE"))
        runJob(deliver("message_type" to "deleted_messages", "total_deleted" to "3"))
        runJob(deliver("payload" to ""))
        // The send error, the deleted-messages notice and the empty payload must each post
        // nothing.
        assertEquals(0, notifications.size())
        // A second library callback must still arrive, showing that a refresh reached the listener
        // even though nothing was posted.
        await { deliveries == 2 }
    }

    @Test
    fun firebaseHandsTheMessageToTheJobService() {
        // The same kind of intent that GCM broadcasts, given straight to the Firebase service
        // instead of passing through the receiver.
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", """{"message": "Hi"}""")
        Robolectric.buildService(FirebasePushService::class.java, message).create().startCommand(0, 1)
        // Waited for because the handoff may finish after startCommand returns; job id 1 is the
        // same one the GCM path enqueues.
        await { jobs.getPendingJob(1) != null }
        assertEquals(WhiteLabelJobIntentService::class.java.name, jobs.getPendingJob(1).service.className)
    }
}
