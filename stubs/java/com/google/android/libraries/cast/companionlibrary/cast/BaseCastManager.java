package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;

/**
 * Stand-in for the cast companion library's base manager. There are no Play services here, so the
 * check says they are missing.
 */
public abstract class BaseCastManager {
    public static boolean checkGooglePlayServices(Activity activity) {
        return false;
    }
}
