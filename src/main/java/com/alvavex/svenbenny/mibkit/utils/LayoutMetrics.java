/*
 * Keeps the orientation as given and derives scale as screen width over issue width: 1080 pixels
 * over 768 gives 1.40625, and an issue width of zero or less gives 1.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.DisplayMetrics;

/**
 * How an issue laid out at its page size fits the screen: scale takes issue pixels to screen
 * pixels, fitting the issue's width to the screen's.
 */
public class LayoutMetrics {
    public final int orientation;
    public final float scale;

    public LayoutMetrics(DisplayMetrics displayMetrics, int orientation, int issueWidth, int issueHeight) {
        this.orientation = orientation;
        this.scale = issueWidth > 0 ? (float) displayMetrics.widthPixels / issueWidth : 1f;
    }
}
