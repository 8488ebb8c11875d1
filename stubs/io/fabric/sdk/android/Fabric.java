/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it logs the kits it starts
 * and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        // Returns a new Fabric each call; the library keeps one.
        return new Fabric();
    }
}
