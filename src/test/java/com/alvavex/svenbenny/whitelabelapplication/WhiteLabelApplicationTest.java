/*
 * Checks two things about WhiteLabelApplication under Robolectric. First, the running Application
 * is the same object that WhiteLabelApplication.Companion.getInstance() returns. Second,
 * install-referrer broadcasts sent to the app's own package reach ReferrerStore, which keeps a
 * referrer only when it carries utm_source.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhiteLabelApplicationTest {

    @Test
    public void applicationStartsAndIsTheInstance() {
        assertSame(RuntimeEnvironment.getApplication(), WhiteLabelApplication.Companion.getInstance());
    }

    @Test
    public void installReferrerWithUtmSourceIsStoredAndOneWithoutIsNot() {
        Context context = RuntimeEnvironment.getApplication();
        // The store is initialized and emptied first, so a referrer kept from another test cannot
        // decide the first assert.
        ReferrerStore.init(context);
        ReferrerStore.clearAll();

        sendReferrer(context, "campaign=spring");
        // campaign=spring has no utm_source, so nothing is stored.
        assertEquals("", ReferrerStore.getReferrerName());

        sendReferrer(context, "utm_source=newsletter&utm_medium=email");
        // The whole referrer string is kept, not just the utm_source value.
        assertEquals("utm_source=newsletter&utm_medium=email", ReferrerStore.getReferrerName());
    }

    private static void sendReferrer(Context context, String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("referrer", referrer);
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // caller reads ReferrerStore.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
