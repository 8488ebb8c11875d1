/*
 * Stand-in for Google Play billing, which no registry serves. It is a store that takes no
 * payment: it knows the products and prices given to addProduct (what the Play Console would
 * hold), answers every purchase unpaid, and owns only what setOwned marks, which tests alone call.
 */
package com.alvavex.svenbenny.billing;

import android.app.Activity;
import android.content.Intent;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillingHelper {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(int response, BillingProduct product);
    }

    private final Map<String, BillingProduct> catalogue = new ConcurrentHashMap<>();
    private final Set<String> owned = ConcurrentHashMap.newKeySet();

    public boolean isSetupDone() {
        return true;
    }

    public void addProduct(String sku, long priceMicros, String currencyCode) {
        BillingProduct product = new BillingProduct(sku, 0);
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        product.setPrice(format.format(priceMicros / 1e6));
        product.setCurrency(currencyCode);
        product.setPriceMicros(priceMicros);
        catalogue.put(sku, product);
    }

    public void setOwned(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku); else owned.remove(sku);
    }

    /** Fills in the price of a product the store knows; false for an unknown sku. */
    public boolean queryDetails(BillingProduct product) {
        BillingProduct known = product.getSku() == null ? null : catalogue.get(product.getSku());
        if (known == null) return false;
        product.setPrice(known.getPrice());
        product.setCurrency(known.getCurrency());
        product.setPriceMicros(known.getPriceMicros());
        return true;
    }

    public boolean isOwned(BillingProduct product) {
        return product.getSku() != null && owned.contains(product.getSku());
    }

    public void purchase(Activity activity, BillingProduct product, OnPurchaseFinishedListener listener) {
        listener.onPurchaseFinished(isOwned(product) ? RESPONSE_ITEM_ALREADY_OWNED : RESPONSE_USER_CANCELED, product);
    }

    /** No purchase screen is ever started, so no activity result is the store's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
