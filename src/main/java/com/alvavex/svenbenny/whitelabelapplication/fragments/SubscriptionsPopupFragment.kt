/*
 * Shows IssueManager's purchasable subscription products in a plain ListView under a header that
 * cannot be selected. A tap posts a PurchaseProductEvent carrying the chosen product to the
 * default EventBus, and the dialog then dismisses itself. The header's text tells whether any
 * product qualifies.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.amilink.starter2016.R
import de.greenrobot.event.EventBus

/** The subscriptions on offer, with their prices; a tap buys one. */
class SubscriptionsPopupFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val products = IssueManager.getInstance()!!.subscriptionProducts.filter { it.isPurchasable }
        val list = ListView(activity)
        val header = TextView(activity)
        header.setText(if (products.isEmpty()) R.string.subscriptions_none else R.string.subscriptions_title)
        list.addHeaderView(header, null, false)
        // A product with no price shows its title alone; otherwise subscriptions_price formats the
        // title and the price together.
        list.adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1,
                products.map { if (it.price == null) it.title else getString(R.string.subscriptions_price, it.title, it.price) })
        list.setOnItemClickListener { _, _, position, _ ->
            EventBus.getDefault().post(PurchaseProductEvent(products[position - list.headerViewsCount]))
            dismiss()
        }
        return list
    }
}
