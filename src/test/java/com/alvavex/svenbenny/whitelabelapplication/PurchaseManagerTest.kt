/*
 * Checks how PurchaseManager works with the store it reaches statically through
 * PurchaseManager.billingHelper. An inventory query maps store prices onto ProductInfo ids. Then
 * two purchases of the same product are made, one before the product is owned and one after. The
 * first gives the listener RESULT_CANCELED; the second gives it RESULT_REFRESH and produces one
 * ProductPurchasedEvent on the default EventBus. The test class subscribes to that bus itself. It
 * must register before the purchases and unregister in finally, and the owned flag is reset there
 * too, because the store outlives this test.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.support.v4.util.LongSparseArray
import com.alvavex.svenbenny.billing.BillingProduct
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {
    private val purchased = ArrayList<ProductPurchasedEvent>()

    /**
     * EventBus calls this by its name and parameter type once the test registers, collecting every
     * posted purchase for the final asserts.
     */
    fun onEvent(event: ProductPurchasedEvent) {
        purchased.add(event)
    }

    @Test
    fun theStoreAnswersUnpaidUntilATestOwnsTheProduct() {
        val manager = PurchaseManager.getInstance()!!
        val store = PurchaseManager.billingHelper!!
        // Only this ProductInfo carries a store identifier; the bare ProductInfo(null) in the
        // query gets no entry, which is why the asserted size is 1.
        val info = ProductInfo(null).apply { id = 7; productIdentifier = "issue.seven" }
        store.addProduct("issue.seven", 1990000, "EUR")
        var prices: LongSparseArray<BillingProduct>? = null
        // The result is read right after the call, so the asserts rely on queryInventory answering
        // before it returns.
        manager.queryInventory(listOf(info, ProductInfo(null)), object : PurchaseManager.InventoryListener {
            override fun onInventory(resultCode: Int, result: LongSparseArray<BillingProduct>?) {
                prices = result
            }
        })
        assertEquals(1, prices!!.size())
        // The entry is keyed by ProductInfo id 7, not by the store identifier, and keeps the
        // micros value as added: 1990000 micros is 1.99 EUR.
        assertEquals(1990000L, prices!!.get(7)!!.priceMicros)

        val results = ArrayList<Int>()
        val listener = object : PurchaseManager.PurchaseListener {
            override fun onPurchaseComplete(resultCode: Int, product: ProductInfo) {
                results.add(resultCode)
            }
        }
        EventBus.getDefault().register(this)
        try {
            // Not owned yet, so this purchase is reported as RESULT_CANCELED and posts nothing.
            store.purchase(null, BillingProduct("issue.seven", 0), manager.PurchaseCallback(info, listener))
            manager.refreshInventory()
            store.setOwned("issue.seven", true)
            // Now owned: the listener gets RESULT_REFRESH, and this sequence yields the single
            // event asserted below.
            store.purchase(null, BillingProduct("issue.seven", 0), manager.PurchaseCallback(info, listener))
            manager.refreshInventory()
        } finally {
            store.setOwned("issue.seven", false)
            EventBus.getDefault().unregister(this)
        }
        assertEquals(listOf(PurchaseManager.RESULT_CANCELED, PurchaseManager.RESULT_REFRESH), results)
        assertEquals(1, purchased.size)
        assertEquals(PurchaseManager.RESULT_OK, purchased[0].mResult)
        assertSame(info, purchased[0].mProduct)
    }
}
