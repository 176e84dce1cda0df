/*
 * Checks the dialogs MainActivity can raise on start: the what's-new pager with its link to Promo,
 * the rule for when that pager shows, and the rating prompt. Each case is forced by writing
 * SharedPreferences before the activity is built: InfoBuilds_key one below the installed
 * versionCode makes the start an update, and number_of_starts sets the rating count. Background
 * loads are waited on with TestSupport.settle, which runs the main looper until a condition holds;
 * whatsNewAndPromo also starts its own ContentServer and stops it in finally.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContentServer;
import ua.peltano.timeofbirth.tools.Rating;

/** What's new and Promo after an update, the rating prompt on the horoscope tab, and the rules they follow. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The installed versionCode from the package manager, the value ShowInfo compares with the
     * stored one.
     */
    private static int versionCode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    @Test
    public void whatsNewAndPromo() throws Exception {
        // One version below the installed one makes this start count as an update, so the dialog
        // is shown.
        settings.edit().putInt("InfoBuilds_key", versionCode() - 1).commit();
        ContentServer server = ContentServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            InfoBuildsDialog info = (InfoBuildsDialog) activity.getSupportFragmentManager().findFragmentByTag("InfoBuildsDialog");
            View view = info.getView();
            ViewFlipper pages = view.findViewById(R.id.add_viewswicher);
            // A user without premium steps through every page, then done closes it.
            for (int i = 1; i < pages.getChildCount(); i++) {
                // Each ok click before the last page only flips the pager, to index i.
                view.findViewById(R.id.infobuilds_ok).performClick();
                assertEquals(i, pages.getDisplayedChild());
            }
            assertTrue(info.isAdded());
            view.findViewById(R.id.infobuilds_ok).performClick();
            // The dismissal runs through the main looper, so the looper is idled before isAdded is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(info.isAdded());

            // Its button on a later start opens Promo, which reads the stand-in's count of codes.
            settings.edit().putInt("InfoBuilds_key", versionCode() - 1).commit();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((InfoBuildsDialog) activity.getSupportFragmentManager().findFragmentByTag("InfoBuildsDialog"))
                    .getView().findViewById(R.id.button4).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View promo = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("PROMO")).getView();
            TextView count = promo.findViewById(R.id.t_ass);
            // The count arrives from the server through a background task; settle runs the looper
            // until the text is filled.
            TestSupport.settle(() -> count.getText().length() > 0);
            assertEquals(activity.getString(R.string.promo_codes_left) + server.codesLeft(), count.getText().toString());
            // The promo ended in 2018: neither the stat answer nor a share turns the button on.
            Button check = promo.findViewById(R.id.b_check);
            assertFalse(check.isEnabled());
            assertEquals(activity.getString(R.string.promo_ended), check.getText().toString());

            promo.findViewById(R.id.b_share).performClick();
            // Share starts a chooser that wraps an ACTION_SEND intent; after a second of looper
            // time the button is still off.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(check.isEnabled());
            assertEquals(activity.getString(R.string.promo_ended), check.getText().toString());

            // Closed before the count arrives, Promo takes the answer without its activity.
            DialogFragment closed = ua.peltano.timeofbirth.dialogs.Promo.newInstance();
            closed.show(activity.getFragmentManager(), "closed");
            activity.getFragmentManager().executePendingTransactions();
            closed.dismiss();
            activity.getFragmentManager().executePendingTransactions();
            // Waits until the AsyncTask pool is idle and then another 200 ms, so the late answer
            // is delivered to the dismissed dialog without failing.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            TestSupport.settle(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            TestSupport.settle(200);
            assertFalse(closed.isAdded());
        } finally {
            server.stop();
        }
    }

    @Test
    public void showInfoOncePerVersionRise() throws Exception {
        // No InfoBuilds_key is written here, so this start is a first install.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // MainActivity's first start was a first install: the version is stored and nothing shown.
        assertEquals(versionCode(), settings.getInt("InfoBuilds_key", 0));
        assertNull(fm.findFragmentByTag("InfoBuildsDialog"));

        // The same version counts launches.
        InfoBuildsDialog.ShowInfo(fm, null, settings, versionCode());
        InfoBuildsDialog.ShowInfo(fm, null, settings, versionCode());
        // The activity's own first-install start did not count, so the two calls leave exactly 2.
        assertEquals(2, settings.getInt("update_launchQt", 0));
        assertNull(fm.findFragmentByTag("InfoBuildsDialog"));

        // A newer version is stored, resets the count and shows once.
        InfoBuildsDialog.ShowInfo(fm, new Users.UserModel("A"), settings, versionCode() + 1);
        // The looper is idled so the dialog's pending add runs before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(versionCode() + 1, settings.getInt("InfoBuilds_key", 0));
        assertEquals(0, settings.getInt("update_launchQt", 0));
        assertNotNull(fm.findFragmentByTag("InfoBuildsDialog"));
    }

    @Test
    public void ratingPromptOnTheFifthStart() throws Exception {
        // Four stored starts make this activity start the fifth, on which the prompt appears.
        settings.edit().putInt("number_of_starts", 4).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt is added as the last child of main_content on tab 2.
        ViewGroup content = PagesTest.tab(activity, 2).findViewById(R.id.main_content);
        Rating rating = (Rating) content.getChildAt(content.getChildCount() - 1);
        // Close restarts the count, so the prompt comes back four counted starts later.
        rating.findViewById(100).performClick();
        // Control 100, close, restarts the count at 1, removes the prompt from the layout and
        // leaves RatingOn true.
        assertEquals(1, settings.getInt("number_of_starts", 0));
        assertEquals(-1, content.indexOfChild(rating));
        assertTrue(settings.getBoolean("RatingOn", true));
    }

    @Test
    public void ratingInitCountsStartsUntilTurnedOff() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(app);
        // Starts 1 to 4 return null; the fifth returns a view, which the caller must add to parent
        // itself.
        for (int start = 1; start < 5; start++)
            assertNull(Rating.Init(parent, app, "ua.peltano.timeofbirth", 0, settings));
        Rating rating = Rating.Init(parent, app, "ua.peltano.timeofbirth", 0, settings);
        assertNotNull(rating);
        parent.addView(rating);
        // Rate opens the store page and turns the prompt off.
        rating.findViewById(101).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        // The store link is a market URI built from the package name passed to Init.
        assertEquals("market://details?id=ua.peltano.timeofbirth", market.getDataString());
        assertFalse(settings.getBoolean("RatingOn", true));
        // Once RatingOn is off, Init returns null and the start count stays at 5.
        assertNull(Rating.Init(parent, app, "ua.peltano.timeofbirth", 0, settings));
        assertEquals(5, settings.getInt("number_of_starts", 0));

        // Never turns it off without a store page.
        settings.edit().putBoolean("RatingOn", true).commit();
        rating = Rating.Init(parent, app, "ua.peltano.timeofbirth", 0, settings);
        parent.addView(rating);
        // Control 102 also turns RatingOn off, and it starts no activity.
        rating.findViewById(102).performClick();
        assertFalse(settings.getBoolean("RatingOn", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With no store app on the device, rate still turns it off.
        settings.edit().putBoolean("RatingOn", true).commit();
        // checkActivities(true) makes starting an activity with no handler throw, as on a device
        // without a store app; the rate click must still turn the prompt off.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rating = Rating.Init(parent, app, "ua.peltano.timeofbirth", 0, settings);
        parent.addView(rating);
        rating.findViewById(101).performClick();
        assertFalse(settings.getBoolean("RatingOn", true));
    }
}
