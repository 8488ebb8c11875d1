/*
 * Drives issue downloads through IssueManager and its download manager against the catalogue the
 * StandInBackend serves, on top of IssueManagerTestBase. download starts one product and polls
 * until it is either downloaded or failed. The tests then look at the files in the issue's
 * directory, the progress listeners, the failure reasons the download listener receives and the
 * reports the backend logged. They cover a reader issue and a PDF issue, a cancel from a tile
 * while the download is held in its progress callback, a download of an id the backend lacks, and
 * an update that must leave the copy on the device alone until it completes.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo.Companion.STATUS_DOWNLOADED
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo.Companion.STATUS_FAILED
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo.Companion.STATUS_NOT_DOWNLOADED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IssueDownloadsTest : IssueManagerTestBase() {

    /**
     * Returns once the status reaches either end state, so callers assert which one it was; a
     * download that never ends fails inside await.
     */
    private fun download(id: Long): ProductInfo {
        val product = find(id)
        manager.startDownload(product)
        await { product.downloadStatus == STATUS_DOWNLOADED || product.downloadStatus == STATUS_FAILED }
        return product
    }

    @Test
    fun aReaderAndAPdfIssueComeOntoTheDeviceAndAreReported() {
        start()
        val progress = CopyOnWriteArrayList<Long>()
        find(101).progressListeners.add(object : ProductInfo.ProgressListener {
            override fun onProgress(downloaded: Long, total: Long, wasDownloading: Boolean) { progress.add(downloaded) }
        })
        assertEquals(STATUS_DOWNLOADED, download(101).downloadStatus)
        // Three verticals give three progress calls, with downloaded counting them as 1, 2, 3.
        assertEquals(listOf(1L, 2L, 3L), progress) // verticals
        assertTrue(File(issueDir(101), "verticals/v3/clip.mp4").isFile)
        assertEquals(STATUS_DOWNLOADED, download(102).downloadStatus)
        assertTrue(File(issueDir(102), "data").isFile)
        // Polled because the reports can arrive after the status changes. Each report carries the
        // issue's mib id: 1 for 101 and 102 for 102, and the latter is also written to mib_id.txt.
        await { backend!!.reports().containsAll(listOf("POST /issues/101/report {\"mib_id\":1}", "POST /issues/102/report {\"mib_id\":102}")) }
        assertEquals("102", File(issueDir(102), "mib_id.txt").readText())
    }

    @Test
    fun aRunningDownloadIsCancelledFromItsTileAndLeavesNothingAndAnIssueTheBackendLacksFails() {
        start()
        val failures = CopyOnWriteArrayList<Int>()
        manager.downloadManager!!.addDownloadListener(object : MIBDownloadService.DownloadListener {
            override fun onDownloadFailed(issueUrl: String, reason: Int) { failures.add(reason) }
        })
        val product = find(102)
        val running = CountDownLatch(1)
        val held = CountDownLatch(1) // the download stays on its last bytes until the cancel is confirmed
        product.progressListeners.add(object : ProductInfo.ProgressListener {
            // Blocks the download's thread inside its progress callback, so the cancel below lands
            // while the download is still running. running releases the test's await, and held
            // lets the download go on only after the confirmation and the idle.
            override fun onProgress(downloaded: Long, total: Long, wasDownloading: Boolean) { running.countDown(); held.await(5, TimeUnit.SECONDS) }
        })
        val tile = View(launch())
        manager.startDownload(product)
        await { running.count == 0L }
        // The tile's cancel starts CancelAlertActivity; the next line builds that started
        // activity, and its dialog's positive button confirms.
        ProductActions.CancelClickListener(product, null, null).onClick(tile)
        Robolectric.buildActivity(CancelAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        held.countDown()
        // The cancel alone reaches the listener, and reaches it once.
        assertEquals(listOf(MIBDownloadService.REASON_CANCELED), failures)
        assertEquals(STATUS_NOT_DOWNLOADED, product.downloadStatus)

        // A PDF product with id 999 whose URL is the one for 102 with 999 in place of 102, which
        // the backend lacks.
        val unknown = ProductInfo(app).apply { id = 999; contentType = "pdf"; downloadPath = issueDir(999).path; contentUrl = find(102).contentUrl!!.replace("102", "999") }
        manager.productAdapter.addItem(unknown)
        assertEquals(STATUS_FAILED, download(999).downloadStatus) // after the cancelled one on the one worker
        // Reasons accumulate in order: the cancel of 102, then the HTTP failure of 999.
        assertEquals(listOf(MIBDownloadService.REASON_CANCELED, MIBDownloadService.REASON_HTTP), failures)
        // The cancelled download left no directory behind, and 102 is still not downloaded after
        // the other download has run.
        assertFalse(issueDir(102).exists())
        assertEquals(STATUS_NOT_DOWNLOADED, product.downloadStatus)
    }

    @Test
    fun anUpdateReplacesTheCopyOnTheDeviceOnlyOnceComplete() {
        // An old copy with mib id 7 while the backend has 1 for this issue, so reading it offers
        // an update.
        val oldCopy = File(issueDir(101).apply { mkdirs(); File(this, "mib_id.txt").writeText("7") }, "issue.xml")
        oldCopy.writeText("<issue/>")
        start()
        val product = find(101) // mib id 1 on the backend
        val tile = View(launch()) // a tile of the app as the launcher starts it
        // Clicks read on the tile, accepts the update dialog, and waits until the product is
        // downloaded and its URL is no longer queued.
        fun update() {
            ProductActions.ReadClickListener(product, null, null).onClick(tile)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through the main looper
            await { product.downloadStatus == STATUS_DOWNLOADED && !manager.downloadManager!!.isQueued(product.contentUrl!!) }
        }
        val url = product.contentUrl!!
        // The first update comes from a URL the backend does not serve; its failure must leave the
        // old issue.xml as it was.
        product.contentUrl = url.replace("101", "999")
        update()
        assertEquals("<issue/>", oldCopy.readText())
        product.contentUrl = url
        update()
        // After the real update the mib id reads 1, issue.xml matches the backend's content, and
        // no _temp directory is left beside the issue.
        await { File(issueDir(101), "mib_id.txt").readText() == "1" }
        assertEquals(File("stubs/backend/data/content/101/issue.xml").readText(), oldCopy.readText())
        assertFalse(File(issueDir(101).path + "_temp").exists())
    }
}
