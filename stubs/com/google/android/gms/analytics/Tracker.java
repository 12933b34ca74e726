package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: logs the hit as category/action/label.
 */
public class Tracker {

    public void send(Map<String, String> hit) {
        // Nothing is sent, and an unset label prints as null.
        Log.i("Analytics", hit.get("category") + "/" + hit.get("action") + "/" + hit.get("label"));
    }
}
