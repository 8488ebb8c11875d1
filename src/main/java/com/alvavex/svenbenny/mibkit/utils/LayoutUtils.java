/*
 * Copies the display's pixel size into the shared ScreenInfo and holds one process-wide flag for
 * the block dialog. ScreenInfo reads zeros until initialize runs. After a rotation it keeps the
 * old size until initialize runs again.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The block dialog's layout state: the screen's size (ScreenInfo) and whether the block laid out
 * last is taller than the display, so it scrolls ("landscape layout").
 */
public final class LayoutUtils {
    private static boolean landscapeLayout;

    private LayoutUtils() {
    }

    public static void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ScreenInfo.get().width = metrics.widthPixels;
        ScreenInfo.get().height = metrics.heightPixels;
    }

    public static boolean isLandscapeLayout() {
        return landscapeLayout;
    }

    public static void setLandscapeLayout(boolean landscape) {
        landscapeLayout = landscape;
    }
}
