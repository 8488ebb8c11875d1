/*
 * Tells tablets from phones by the configuration's smallest screen width, which does not change
 * when the device rotates.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

public class DeviceUtils {

    /**
     * A tablet is a device whose smallest screen width is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
