package ua.peltano.timeofbirth;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: every screen's hits go through the one Analytics it holds.
 */
public class AnalyticsApplication extends Application {
    Analytics analytics;

    /**
     * Analytics is made on the first call; its trackers are cached there.
     */
    synchronized public Tracker getDefaultTracker() {
        if (analytics == null)
            analytics = new Analytics(this);
        return analytics.getTracker(Analytics.TrackerName.APP_TRACKER);
    }
}
