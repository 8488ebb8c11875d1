/*
 * Shared set-up for the IssueManager, download and library tests. IssueManager keeps a static
 * instance registered on EventBus, so forgetTheLastManager unregisters and clears it before each
 * test. Otherwise a test would reuse the previous manager. start brings up the backend and a new
 * manager and waits for its catalogue, and launch builds WhiteLabelActivity. tearDown destroys the
 * activity, stops the backend and ends leftover download services. Helpers find products and issue
 * directories, read the top section, and poll with await.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Intent
import android.os.Environment
import android.os.Looper
import backend.StandInBackend
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A new IssueManager started as the app starts it, its services bound as Android binds them, the stand-in serving;
 * WhiteLabelActivity launched as the launcher (or a link) launches it.
 */
abstract class IssueManagerTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected var backend: StandInBackend? = null
    protected lateinit var manager: IssueManager
    protected var controller: ActivityController<WhiteLabelActivity>? = null
    protected val activity get() = controller!!.get()

    @Before
    fun forgetTheLastManager() {
        // Reads the private static field by reflection; unregistering the old manager keeps it
        // from receiving this test's events.
        val field = IssueManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as IssueManager?)?.let { EventBus.getDefault().unregister(it) }
        field.set(null, null)
    }

    @After
    fun stopBackend() {
        // Only an activity that is still alive is taken through pause, stop and destroy; one
        // already destroyed is left as it is.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        backend?.stop()
        // Android ends the download service once the app unbinds it; Robolectric keeps it, and it on the EventBus.
        (EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(EventBus.getDefault()) as Map<*, *>)
                .keys.filterIsInstance<MIBDownloadService>().forEach { it.onDestroy() }
    }

    @JvmOverloads
    protected fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): WhiteLabelActivity {
        // A backend already started by start is reused, so launch after start keeps one backend.
        if (backend == null) backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url))
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        controller = Robolectric.buildActivity(WhiteLabelActivity::class.java, intent).setup()
        // The instance that the activity's start-up created; the !! fails if there is none.
        manager = IssueManager.getInstance()!!
        return activity
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The section on top, by its back stack name, and its fragment. */
    protected fun top() = activity.supportFragmentManager.run { getBackStackEntryAt(backStackEntryCount - 1).name }

    protected fun section() = activity.supportFragmentManager.fragments.last { it.id == R.id.content_frame }

    /** Waits for the catalogue's last steps: the folders and the subscriptions. */
    protected fun start() {
        backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url))
        manager = IssueManager.getInstance()!!
        manager.onCreate(app)
        // At least one folder and both subscriptions mark the catalogue as fully loaded.
        await { manager.folderAdapter.getFolders().isNotEmpty() && manager.subscriptionProducts.size == 2 }
    }

    /**
     * Issues live under the app's external Downloads files directory, in my_issues and then the
     * id.
     */
    protected fun issueDir(id: Long) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/$id")

    /**
     * Type 0 finds issues and type 1 the subscriptions 201 and 202; the !! fails when no product
     * matches.
     */
    protected fun find(id: Long, type: Int = 0) = manager.productAdapter.findProduct(id, type)!!

    protected fun await(done: () -> Boolean) {
        // 1200 rounds of 25 ms, about 30 seconds, idling the main looper each round; the final
        // assertTrue turns a timeout into a failure.
        for (i in 0 until 1200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue(done())
    }
}
