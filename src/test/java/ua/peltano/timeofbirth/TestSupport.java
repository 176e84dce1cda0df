package ua.peltano.timeofbirth;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import stubs.ContentServer;

import ua.peltano.timeofbirth.billing.Purchases;
import ua.peltano.timeofbirth.tools.AdSettings;

/**
 * Shared by the tests: resets the app's singletons between tests (Robolectric keeps static fields
 * for the whole run) and lets background loads finish on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The server stand-in around a whole test class, as its @ClassRule. */
    public static TestRule serverForClass() {
        return new ExternalResource() {
            private ContentServer server;

            @Override
            protected void before() throws Exception {
                server = ContentServer.start();
            }

            @Override
            protected void after() {
                try {
                    server.stop();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /**
     * Each test's @Rule: after the test, waits for the loads it started and runs their results on
     * its own main looper, so that none lands in the next test's start.
     */
    public static TestRule finishLoads() {
        return new ExternalResource() {
            @Override
            protected void after() {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                try {
                    settle(() -> {
                        boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
                        shadowOf(Looper.getMainLooper()).idle();
                        return idle && pool.getActiveCount() == 0;
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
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
