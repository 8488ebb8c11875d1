/*
 * A lazily created singleton that sits between the catalogue's ProductInfo entries and the shared
 * BillingHelper. queryInventory prices products by sku and remembers each one in a sku map.
 * PurchaseCallback adds a product to that map as its purchase starts and turns the store's answer
 * into a RESULT_* code. refreshInventory later walks the map and posts ProductPurchasedEvent for
 * items the store owns that the entry does not mark as purchased. Every lookup uses the key for
 * storeType, which here is always "google".
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v4.util.LongSparseArray
import com.alvavex.svenbenny.billing.BillingHelper
import com.alvavex.svenbenny.billing.BillingProduct
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import de.greenrobot.event.EventBus
import java.util.concurrent.ConcurrentHashMap

/**
 * Buys and prices products through the store's billing. Registered as activity lifecycle
 * callbacks, it keeps the resumed activity that purchases start from.
 */
class PurchaseManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Set by the lifecycle callbacks, so it tracks activities only once this object is registered
     * with the Application; it is null between a pause and the next resume.
     */
    var activity: Activity? = null
        private set
    /**
     * Always STORE_TYPE_GOOGLE, so getStoreKeyForIssue always gives "google".
     */
    val storeType: Int = STORE_TYPE_GOOGLE
    /** The products priced or bought so far, by sku, for refreshInventory. */
    private val products = ConcurrentHashMap<String, ProductInfo>()

    /**
     * False when there is no billing helper or its setup is not done yet.
     */
    val isReady: Boolean
        get() = billingHelper?.isSetupDone == true

    /**
     * True as soon as a helper exists, even before its setup finishes; isReady is the stricter
     * check.
     */
    fun isBillingAvailable(): Boolean = billingHelper != null

    fun getStoreKeyForIssue(): String = getStoreKey(storeType)

    /** Gives the store's price of each product that has a sku, keyed by product id. */
    fun queryInventory(products: List<ProductInfo>, listener: InventoryListener) {
        // Read once into a local, so the null check holds for the whole loop.
        val helper = billingHelper
        if (helper == null || !isReady) {
            // Answered at once, on the calling thread, with a null result.
            listener.onInventory(RESULT_ERROR, null)
            return
        }
        val result = LongSparseArray<BillingProduct>()
        for (info in products) {
            // Products without a sku are left out of both the result and the sku map.
            val sku = info.productIdentifier ?: continue
            // Remembered for refreshInventory; a later product with the same sku replaces it.
            this.products[sku] = info
            val product = BillingProduct(sku, info.productType)
            // Only products whose details query succeeds are included, keyed by product id.
            // Example: three products, one without a sku and one whose query fails, give RESULT_OK
            // with one entry.
            if (helper.queryDetails(product)) result.put(info.id, product)
        }
        // RESULT_OK is reported even when no product was priced; the array is then empty.
        listener.onInventory(RESULT_OK, result)
    }

    /** Reports, as bought, every known product the store owns that is not marked purchased. */
    fun refreshInventory() {
        // Does nothing when there is no billing.
        val helper = billingHelper ?: return
        for ((sku, info) in products) {
            // Only the event is posted and the flag is not set here, so the next call posts the
            // product again unless a subscriber marks it purchased.
            if (!info.isPurchased && helper.isOwned(BillingProduct(sku, info.productType))) {
                EventBus.getDefault().post(ProductPurchasedEvent(RESULT_OK, info))
            }
        }
    }

    /** Turns the store's answer to a purchase into a result for the listener. */
    inner class PurchaseCallback(private val product: ProductInfo, private val listener: PurchaseListener) :
            BillingHelper.OnPurchaseFinishedListener {
        init {
            // Adds the product to the sku map as soon as the callback is built, so
            // refreshInventory can find it even if the purchase never reports back.
            product.productIdentifier?.let { products[it] = product }
        }

        override fun onPurchaseFinished(response: Int, billingProduct: BillingProduct) {
            // The store's already-owned answer maps to RESULT_REFRESH; any response code other
            // than the three listed becomes RESULT_ERROR.
            listener.onPurchaseComplete(when (response) {
                BillingHelper.RESPONSE_OK -> RESULT_OK
                BillingHelper.RESPONSE_USER_CANCELED -> RESULT_CANCELED
                BillingHelper.RESPONSE_ITEM_ALREADY_OWNED -> RESULT_REFRESH
                else -> RESULT_ERROR
            }, product)
        }
    }

    interface InventoryListener {
        fun onInventory(resultCode: Int, result: LongSparseArray<BillingProduct>?)
    }

    interface PurchaseListener {
        fun onPurchaseComplete(resultCode: Int, product: ProductInfo)
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // This check keeps a late pause of the previous activity from clearing the activity
        // resumed after it.
        if (this.activity === activity) this.activity = null
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * The STORE_TYPE_* values select the key that getStoreKey returns.
         */
        const val STORE_TYPE_DEFAULT = 0
        const val STORE_TYPE_GOOGLE = 1
        const val STORE_TYPE_SECONDARY = 2

        /**
         * The codes passed to InventoryListener and PurchaseListener and carried in
         * ProductPurchasedEvent.
         */
        const val RESULT_OK = 0
        const val RESULT_CANCELED = 1
        const val RESULT_REFRESH = 2
        const val RESULT_ERROR = 3

        /** Google Play billing; null where the store has none. */
        val billingHelper: BillingHelper? = BillingHelper()

        /**
         * Volatile, so a thread that sees a non-null instance also sees it fully built.
         */
        @Volatile
        private var instance: PurchaseManager? = null

        /** The key of a store's sku in the backend's product identifiers. */
        fun getStoreKey(storeType: Int): String = when (storeType) {
            // Example: 1 gives "google", 2 gives "secondary", and 0 or any other value gives
            // "default".
            STORE_TYPE_GOOGLE -> "google"
            STORE_TYPE_SECONDARY -> "secondary"
            else -> "default"
        }

        /**
         * Double-checked locking: the lock is taken only while no instance exists, and the second
         * check keeps two threads from creating two instances; it never returns null.
         */
        fun getInstance(): PurchaseManager? = instance ?: synchronized(this) {
            instance ?: PurchaseManager().also { instance = it }
        }
    }
}
