package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the crash reporting host, which can't be had here: with lets the app start
 * and reports nothing.
 */
public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
