/*
 * Stand-in for the Localytics SDK (com.localytics.android), which no registry serves: it logs the
 * calls the app makes and sends nothing.
 */
package com.localytics.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public final class Localytics {

    private Localytics() {
    }

    public static void autoIntegrate(Application application) {
        // Registers no activity lifecycle callbacks, so no sessions open or close, unlike the SDK,
        // which tracks them from the application.
        Log.i("Localytics", "autoIntegrate " + application.getPackageName());
    }

    public static void integrate(Context context, String appKey) {
        Log.i("Localytics", "integrate " + context.getPackageName() + " key " + appKey);
    }

    public static void registerPush(String senderId) {
        Log.i("Localytics", "registerPush " + senderId);
    }

    public static void tagScreen(String screen) {
        Log.i("Localytics", "tagScreen " + screen);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i("Localytics", "tagEvent " + event + " " + attributes);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        Log.i("Localytics", "handlePushNotificationOpened " + intent.getExtras());
    }
}
