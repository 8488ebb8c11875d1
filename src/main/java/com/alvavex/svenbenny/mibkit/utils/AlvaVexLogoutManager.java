/*
 * Writes the two logout settings to the private "logout" preferences; apply saves them in the
 * background, and nothing here reads them back.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the logout settings of the app config: whether logout is enabled, and its type.
 */
public class AlvaVexLogoutManager {

    private final SharedPreferences prefs;

    public AlvaVexLogoutManager(Context context) {
        // Every instance opens the same preferences file, so each write is seen by all of them.
        prefs = context.getSharedPreferences("logout", Context.MODE_PRIVATE);
    }

    public void setLogoutEnabled(boolean enabled) {
        prefs.edit().putBoolean("logout_enabled", enabled).apply();
    }

    public void setLogoutType(int type) {
        prefs.edit().putInt("logout_type", type).apply();
    }
}
