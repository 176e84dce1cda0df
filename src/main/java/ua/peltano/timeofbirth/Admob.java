package ua.peltano.timeofbirth;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

public class Admob {

	/**
	 * Builds a banner AdView for the given unit id and starts loading it. A load failure is
	 * reported through the context's tracker, so the context must be a MainActivity.
	 */
	public static AdView GetAdmob(Context cont, String AdmodID) {
		AdView Advert = new AdView(cont);
		Advert.setAdSize(AdSize.BANNER);
		Advert.setAdUnitId(AdmodID);
		// NoSuchMethodError is an Error, not an Exception, so it needs its own catch.
		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			Advert.loadAd(adRequest);
		} catch (Exception e) {				
			((MainActivity) cont).tracker.setScreenName("/admob/Exception");
			((MainActivity) cont).tracker.send(new HitBuilders.AppViewBuilder().build());
			((MainActivity) cont).anal.dispatch();
		} catch (NoSuchMethodError e) {
			((MainActivity) cont).tracker.setScreenName("/admob/NoSuchMethodError");
			((MainActivity) cont).tracker.send(new HitBuilders.AppViewBuilder().build());
			((MainActivity) cont).anal.dispatch();
		}		
		
		
		
		return Advert;
	}

	public static void ReLoadAd(AdView Advert) {
	}

	class Download implements Runnable {
		@Override
		public void run() {
		}
	}
}
