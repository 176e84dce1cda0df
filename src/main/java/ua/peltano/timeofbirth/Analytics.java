/*
 * Creates Google Analytics trackers on demand, one per TrackerName, and caches them in mTrackers
 * so each kind is built once. dispatch uses the GoogleAnalytics instance that getTracker stores,
 * so getTracker must run before dispatch.
 */
package ua.peltano.timeofbirth;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics {
	private GoogleAnalytics analytics;
	
	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	}
	private String PROPERTY_ID="UA-00000000-0";
	private Context context;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	  public Analytics(Context context) {
		  this.context = context;
	  }
	  
	  public void dispatch() {
		  analytics.dispatchLocalHits();
	  }
	  
	  /**
	   * APP_TRACKER is built from PROPERTY_ID and the other kinds from XML resources. Synchronized
	   * so concurrent callers can't both miss the cache and build the same kind.
	   */
	  synchronized Tracker getTracker(TrackerName trackerId) {
		    if (!mTrackers.containsKey(trackerId)) {
		    	analytics = GoogleAnalytics.getInstance(context);
		    	Tracker t=null;
				  if(trackerId == TrackerName.APP_TRACKER) {
					  t = analytics.newTracker(PROPERTY_ID);
				  } else if(trackerId == TrackerName.GLOBAL_TRACKER) {
						t = analytics.newTracker(R.xml.global_tracker);
				  } else {
					  t = analytics.newTracker(R.xml.ecommerce_tracker);
				  }
				  mTrackers.put(trackerId, t);
				  

		    }
		    return mTrackers.get(trackerId);
	}

}
