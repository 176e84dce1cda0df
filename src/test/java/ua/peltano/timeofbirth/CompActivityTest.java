package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ContentServer;

/** Compatibility (MainActivity's menu): two sign wheels, the pair's page fetched and shown. */
@RunWith(RobolectricTestRunner.class)
public class CompActivityTest {
    @Rule
    public final TestRule loads = TestSupport.finishLoads();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    private CompActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_comp);
        return Robolectric.buildActivity(CompActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static List<CompHoros> wheels(CompActivity activity) {
        List<CompHoros> wheels = new ArrayList<>();
        ViewGroup layout = activity.findViewById(R.id.comp_layout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof CompHoros) wheels.add((CompHoros) layout.getChildAt(i));
        return wheels;
    }

    /** Drags the wheel's disc around its centre from one angle to another (degrees, clockwise on screen); returns the sector at release. */
    private static int drag(CompHoros wheel, int from, int to, int step) throws Exception {
        View disc = wheel.getChildAt(0);
        float c = disc.getWidth() / 2f, r = c / 2;
        long t = SystemClock.uptimeMillis();
        for (int a = from; a <= to; a += step) {
            double rad = Math.toRadians(a);
            disc.dispatchTouchEvent(MotionEvent.obtain(t, t + a - from, a == from ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (float) (c + r * Math.cos(rad)), (float) (c + r * Math.sin(rad)), 0));
        }
        int released = wheel.getPosition();
        disc.dispatchTouchEvent(MotionEvent.obtain(t, t + to - from + 10, MotionEvent.ACTION_UP, c, c + r, 0));
        TestSupport.settle(1500);
        return released;
    }

    /** A slow drag coasts on a few degrees and snaps within a sector of where it was let go. */
    private static void assertCoastsShort(CompHoros wheel, int released) {
        int moved = Math.abs(wheel.getPosition() - released) % 12;
        assertTrue(moved <= 1 || moved == 11);
    }

    @Test
    public void wheelsTurnAndTheFetchShowsTypeCountingPercentagesAndText() throws Exception {
        ContentServer server = ContentServer.start();
        try {
            CompActivity activity = start();
            List<CompHoros> wheels = wheels(activity);
            assertEquals(2, wheels.size());
            for (CompHoros wheel : wheels) {
                int before = wheel.getPosition();
                drag(wheel, 0, 90, 10);
                assertNotEquals(before, wheel.getPosition());
            }
            // The banner gets the ad size.
            assertTrue(((ViewGroup) activity.findViewById(R.id.comp_admob)).getChildAt(0).getHeight() > 0);

            activity.findViewById(R.id.comp_get).performClick();
            TextView love = activity.findViewById(R.id.comp_love_percent);
            TextView text = activity.findViewById(R.id.comp_all_text);
            List<Integer> counted = new ArrayList<>();
            // The text shows while the percentages count up (25 ms a step, at most 100 steps).
            for (int i = 0, after = 0; i < 300 && after < 50; i++) {
                TestSupport.settle(40);
                if (text.getText().length() > 0) after++;
                int shown = Integer.parseInt(("0" + love.getText()).replace("%", ""));
                if (counted.isEmpty() || counted.get(counted.size() - 1) != shown) counted.add(shown);
            }
            assertTrue(text.getText().length() > 20);
            assertEquals(counted.get(counted.size() - 1).intValue(), ((ProgressBar) activity.findViewById(R.id.comp_love_progress)).getProgress());
            // The page of the pair on the wheels (the signs' elements), the love percentage counted up to its value.
            String[] elements = {"Fire", "Earth", "Air", "Water"};
            assertEquals(elements[(wheels.get(0).getPosition() + 6) % 4] + " + " + elements[(wheels.get(1).getPosition() + 6) % 4],
                    ((TextView) activity.findViewById(R.id.comp_type_text)).getText().toString());
            assertTrue(counted.size() > 3 && counted.get(counted.size() - 1) > 0);
            for (int i = 1; i < counted.size(); i++) assertTrue(counted.get(i) > counted.get(i - 1));
            assertTrue(((TextView) activity.findViewById(R.id.comp_marri_percent)).getText().toString().matches("[1-9][0-9]*%"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSlowDragAcrossTheRightHorizontalOrAFreshDragDoesNotSpin() throws Exception {
        CompHoros wheel = wheels(start()).get(0);
        drag(wheel, 0, 90, 10);
        // The finger crosses from above the centre's right to below it, where the angle wraps.
        assertCoastsShort(wheel, drag(wheel, -20, 2, 2));
        // A new drag of one short move, far from where the last one ended.
        assertCoastsShort(wheel, drag(wheel, 180, 182, 2));
    }

    @Test
    public void anUnreachablePageShowsTheErrorToast() throws Exception {
        CompActivity activity = start();
        activity.findViewById(R.id.comp_get).performClick();
        TestSupport.settle(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_load_url), ShadowToast.getTextOfLatestToast());
    }
}
