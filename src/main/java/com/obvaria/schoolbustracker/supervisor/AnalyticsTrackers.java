/*
 * Keeps one process-wide holder that lazily creates and caches one analytics tracker per Target.
 * initialize must run before getInstance, which otherwise throws. Repeated initialize calls keep
 * the first holder.
 */
package com.obvaria.schoolbustracker.supervisor;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics tracker per target; initialised once by the application.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            // Stores the application context, so the holder keeps no activity alive, whatever
            // context the caller passed.
            sInstance = new AnalyticsTrackers(context.getApplicationContext());
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        mContext = context;
    }

    public synchronized Tracker get(Target target) {
        // The first request for a target builds its tracker, named after the enum constant, and
        // later requests return that cached tracker.
        if (!mTrackers.containsKey(target)) {
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(target.name()));
        }
        return mTrackers.get(target);
    }
}
