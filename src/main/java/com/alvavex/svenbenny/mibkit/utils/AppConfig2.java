/*
 * Static state: load reads the ids and the mode from the private "app_config" preferences into
 * fields the getters return, and setState writes the mode to both.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's access settings, kept in preferences: the stored and the current id, and the mode.
 * A clickable area acts when the ids match, or in mode 1, which opening an issue from the library
 * sets.
 */
public class AppConfig2 {

    private static SharedPreferences prefs;
    private static String storedId;
    private static String currentId;
    private static int mode;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public static void load(Context context) {
        init(context);
        // Missing ids come back null and a missing mode 0. The getters return what was last
        // loaded, apart from setState's mode.
        storedId = prefs.getString("stored_id", null);
        currentId = prefs.getString("current_id", null);
        mode = prefs.getInt("mode", 0);
    }

    /**
     * prefs must already be set by init or load, or this write fails.
     */
    public static void setState(int state) {
        mode = state;
        prefs.edit().putInt("mode", state).apply();
    }

    public static String getStoredId() {
        return storedId;
    }

    public static String getCurrentId() {
        return currentId;
    }

    public static int getMode() {
        return mode;
    }
}
