/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: it logs the keys it
 * is given and reports nothing.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * Needs no Fabric.with first; real Crashlytics throws without it.
     */
    public static void setString(String key, String value) {
        Log.i("Crashlytics", key + " = " + value);
    }
}
