/*
 * Binds a tile to one ProductInfo at a time. setProduct moves the tile's progress listener from
 * the old product to the new one and redraws. showStatus derives every button's visibility from
 * the product's download status and ownership. onProgress feeds the progress bar from whichever
 * thread reports progress.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.amilink.starter2016.R

/**
 * A library tile. It shows the buttons its product's state allows, resetting what a recycled tile
 * showed before, and the progress of its download as it goes.
 */
class ProductItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ProductInfo.ProgressListener {

    private var product: ProductInfo? = null

    fun setProduct(product: ProductInfo?) {
        // Leaving the old product's listeners first keeps a recycled tile from showing another
        // product's progress.
        this.product?.progressListeners?.remove(this)
        this.product = product
        product?.progressListeners?.add(this)
        showStatus()
    }

    /** Buy while not owned, download while owned and not on the device, cancel while it downloads, read once there. */
    fun showStatus() {
        // A local copy lets the null checks below smart-cast.
        val product = product
        val status = product?.downloadStatus
        val busy = status == ProductInfo.STATUS_QUEUED || status == ProductInfo.STATUS_METADATA_LOADED
                || status == ProductInfo.STATUS_DOWNLOADING || status == ProductInfo.STATUS_PROCESSING
        val owned = product != null && (product.isPurchased || product.isEntitled)
        val onDevice = status == ProductInfo.STATUS_DOWNLOADED
        show(R.id.purchase_button, product != null && !owned && product.isAvailable)
        // owned implies a product, so the !! cannot fail here. Example: a purchased issue that is
        // downloading counts as busy, so cancel and progress show while download and buy stay
        // hidden.
        show(R.id.download_button, owned && !busy && !onDevice && product!!.productType == 0)
        show(R.id.download_cancel_button, busy)
        show(R.id.download_progress, busy)
        show(R.id.read_button, onDevice)
        // For a null product this compares null with 0, which is false, so the star hides.
        show(R.id.favorite_button, product?.productType == 0)
        // The label is set again on every call, since a recycled tile may carry another one.
        findViewById<Button>(R.id.download_cancel_button)?.setText(R.string.button_cancel)
    }

    override fun onProgress(downloaded: Long, total: Long, wasDownloading: Boolean) {
        // Posted to the view's thread, since progress may be reported from a download thread.
        post {
            findViewById<ProgressBar>(R.id.download_progress)?.let {
                // A total of zero or less means the size is unknown, so the bar spins. Example:
                // 500 of 2000 bytes fills a quarter of the bar.
                it.isIndeterminate = total <= 0
                it.max = total.toInt()
                it.progress = downloaded.toInt()
            }
        }
    }

    private fun show(id: Int, visible: Boolean) {
        // The safe call skips an id the layout lacks.
        findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
