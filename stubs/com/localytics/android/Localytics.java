/*
 * Stand-in for the Localytics SDK (com.localytics.android), which no registry serves: it logs the
 * calls the app makes and sends nothing.
 */
package com.localytics.android;

import android.app.Application;
import android.util.Log;

public final class Localytics {

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
        Log.i("Localytics", "autoIntegrate " + application.getPackageName());
    }
}
