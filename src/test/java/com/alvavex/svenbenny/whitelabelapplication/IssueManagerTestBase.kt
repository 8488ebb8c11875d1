package com.alvavex.svenbenny.whitelabelapplication

import android.os.Environment
import android.os.Looper
import backend.StandInBackend
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A new IssueManager started as the app starts it, its services bound as Android binds them, the stand-in serving. */
abstract class IssueManagerTestBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected var backend: StandInBackend? = null
    protected lateinit var manager: IssueManager

    @Before
    fun forgetTheLastManager() {
        val field = IssueManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as IssueManager?)?.let { EventBus.getDefault().unregister(it) }
        field.set(null, null)
    }

    @After
    fun stopBackend() {
        backend?.stop()
    }

    /** Waits for the catalogue's last steps: the folders and the subscriptions. */
    protected fun start() {
        backend = StandInBackend.start(app.getString(R.string.fulfillment_base_url))
        manager = IssueManager.getInstance()!!
        manager.onCreate(app)
        await { manager.folderAdapter.getFolders().isNotEmpty() && manager.subscriptionProducts.size == 2 }
    }

    protected fun issueDir(id: Long) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/$id")

    protected fun find(id: Long, type: Int = 0) = manager.productAdapter.findProduct(id, type)!!

    protected fun await(done: () -> Boolean) {
        for (i in 0 until 1200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        assertTrue(done())
    }
}
