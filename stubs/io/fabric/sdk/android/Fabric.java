package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, which starts the reporting kits and can't be had here: it only hands the
 * kits it is given to android.util.Log.
 */
public class Fabric {
    /**
     * Returns nothing, unlike Fabric's with, which returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
