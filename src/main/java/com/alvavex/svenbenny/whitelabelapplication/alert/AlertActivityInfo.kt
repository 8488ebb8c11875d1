/*
 * Builds a two-button confirmation and shows it as its own activity. Builder packs string resource
 * ids and any Serializable extras into an Intent. AlertActivity reads them back under the same
 * keys to build an AlertDialog. A subclass supplies onPositive and reads its product back through
 * product(key).
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.io.Serializable

/** What an [AlertActivity] asks: its title, message and two buttons, with the extras it acts on. */
object AlertActivityInfo {
    /**
     * These are the keys for the string resource ids that the Builder stores and AlertActivity
     * reads, so both sides must use these same constants.
     */
    const val TITLE = "alert_title"
    const val MESSAGE = "alert_message"
    const val POSITIVE = "alert_positive"
    const val NEGATIVE = "alert_negative"

    class Builder {
        private val extras = Bundle()

        fun setTitleRes(res: Int) = apply { extras.putInt(TITLE, res) }

        fun setMessageRes(res: Int) = apply { extras.putInt(MESSAGE, res) }

        fun setPositiveRes(res: Int) = apply { extras.putInt(POSITIVE, res) }

        fun setNegativeRes(res: Int) = apply { extras.putInt(NEGATIVE, res) }

        fun withExtra(key: String, value: Serializable) = apply { extras.putSerializable(key, value) }

        /** Starts the alert activity, in a new task when context is not an activity. */
        fun start(context: Context, cls: Class<out Activity>) {
            val intent = Intent(context, cls).putExtras(extras)
            // Starting an activity from a context that is not an activity, such as a service or
            // the application, needs a new task; Android refuses the start otherwise.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

/** Asks as the [AlertActivityInfo] it was started with says; on yes it acts, then it finishes. */
abstract class AlertActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras!!
        // Any dismissal, including the one after the positive button, finishes the activity, so it
        // never stays on screen without its dialog.
        AlertDialog.Builder(this)
                .setTitle(extras.getInt(AlertActivityInfo.TITLE))
                .setMessage(extras.getInt(AlertActivityInfo.MESSAGE))
                .setPositiveButton(extras.getInt(AlertActivityInfo.POSITIVE)) { _, _ -> onPositive() }
                .setNegativeButton(extras.getInt(AlertActivityInfo.NEGATIVE), null)
                .setOnDismissListener { finish() }
                .show()
    }

    protected abstract fun onPositive()

    /** The product of the extra at key, as the library holds it. */
    protected fun product(key: String): ProductInfo {
        // The extra is a deserialized copy. Looking the product up by id and type returns the
        // catalogue's own instance, so the action works on its current state. When the catalogue
        // lacks the product, the copy is used.
        val product = intent.getSerializableExtra(key) as ProductInfo
        return IssueManager.getInstance()!!.productAdapter.findProduct(product.id, product.productType) ?: product
    }
}
