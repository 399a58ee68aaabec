// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), written from the app's callers:
// nothing is sent anywhere; logged exceptions go to logcat.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
