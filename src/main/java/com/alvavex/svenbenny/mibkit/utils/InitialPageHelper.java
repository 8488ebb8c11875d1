/*
 * Reads the initial page mode from private preferences once, when constructed; a later change to
 * the stored mode is not seen by an existing object.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

/**
 * The mode of the initial page, read from its preferences (0 when none is stored). In mode 2 the
 * library's tile actions go through the initial page.
 */
public class InitialPageHelper {

    public final int mode;

    public InitialPageHelper(Context context) {
        mode = context.getSharedPreferences("initial_page", Context.MODE_PRIVATE).getInt("mode", 0);
    }
}
