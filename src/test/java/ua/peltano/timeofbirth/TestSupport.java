package ua.peltano.timeofbirth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ua.peltano.timeofbirth.billing.Purchases;
import ua.peltano.timeofbirth.tools.AdSettings;

/**
 * Shared by the tests: resets the app's singletons between tests (Robolectric keeps static fields
 * for the whole run) and lets background loads finish on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Purchases and the interstitial are made once per process by the app; each test starts clean. */
    public static void resetApp() throws Exception {
        setStatic(Purchases.class, "purchases", null);
        setStatic(AdSettings.class, "mInterstitialAd", null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void settle(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the main looper for a while, for work that gives no sign of its end. */
    public static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
