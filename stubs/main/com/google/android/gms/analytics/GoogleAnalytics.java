// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers whose hits stay on the
// device (kept and logged); nothing is ever sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** The tracker's settings would come from an XML resource; here it is named by that id. */
    public Tracker newTracker(int configResId) {
        return newTracker("xml/" + configResId);
    }

    /** There is nowhere to send the hits to: this only logs how many each tracker holds. */
    public synchronized void dispatchLocalHits() {
        for (Tracker tracker : trackers) {
            Log.i("GoogleAnalytics", "stand-in: " + tracker.hitCount() + " hits kept for " + tracker.trackingId);
        }
    }
}
