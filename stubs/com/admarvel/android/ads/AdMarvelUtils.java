/*
 * Stand-in for the AdMarvel ad SDK (not served by any registry): initialising it does nothing; see
 * AdMarvelView for the ads, of which it has none.
 */
package com.admarvel.android.ads;

import android.content.Context;

import java.util.Map;

public class AdMarvelUtils {

    public enum ErrorReason { NO_AD_FOUND }

    public static void initialize(Context context, Map<String, Object> params) {
    }
}
