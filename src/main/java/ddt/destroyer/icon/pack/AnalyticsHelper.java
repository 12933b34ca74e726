/*
 * Hands out one tracker per tracker name from a single shared instance, creating each tracker the
 * first time its name is asked for and returning that same tracker afterwards.
 */
package ddt.destroyer.icon.pack;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Gives one analytics tracker per name, made on first use.
 */
public class AnalyticsHelper {

    public enum TrackerName {
        APP
    }

    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    public static AnalyticsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two threads asking for a new name at once cannot both find it missing
     * and each create a tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, new Tracker());
        }
        return trackers.get(trackerName);
    }
}
