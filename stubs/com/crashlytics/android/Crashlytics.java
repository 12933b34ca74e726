package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting service: logs the exception.
 */
public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    /** The core kit; here the same object. */
    public final Crashlytics core = this;

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        // Only logged here; nothing reaches the service.
        Log.e("Crashlytics", "exception", throwable);
    }
}
