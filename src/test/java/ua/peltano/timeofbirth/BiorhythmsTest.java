/*
 * Robolectric tests that drive the Biorhythms activity through its screen and check its static
 * rhythm functions. Expected values are not read back from the activity. The helpers recompute
 * them on their own: physicalDial for the 23-day sine, dateText for the date label, and
 * monthNamesDrawn for the month names painted on the chart. runFor advances the main looper after
 * each action, so the dial animations, which CircleProgressBar runs for 1000 ms, have ended before
 * any dial is read.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.view.LineChartView;
import ua.peltano.timeofbirth.Biorhythms.TypeBiorhy;
import ua.peltano.timeofbirth.views.CircleProgressBar;

@RunWith(RobolectricTestRunner.class)
public class BiorhythmsTest {

    private Users.UserModel user;
    private Calendar birth;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The user's birth fields and the birth Calendar below describe the same moment, 5 March
        // 1990 at 08:00. Calendar months are zero-based, so month 2 is March.
        user = new Users.UserModel("Anna");
        user.b_day = 5;
        user.b_month = 2;
        user.b_year = 1990;
        user.b_hours = 8;
        birth = Calendar.getInstance();
        // clear() drops the seconds and milliseconds of the current time, so birth is exactly
        // 08:00:00.000 and the minute counts below come out whole.
        birth.clear();
        birth.set(1990, 2, 5, 8, 0);
    }

    private Biorhythms open() {
        // setup() creates, starts and resumes the activity with the user passed as an extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Biorhythms.class).putExtra("user", user);
        return Robolectric.buildActivity(Biorhythms.class, intent).setup().get();
    }

    private static void runFor(long millis) {
        // Idling for a span of time runs every posted task and animator frame that falls due
        // within it. The 3000 ms used by the tests covers a full 1000 ms dial run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Noon of the given day, whole minutes, as the chart samples it. */
    private static Calendar noon(Calendar day) {
        // Cloned so the caller's Calendar keeps its own time of day.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The physical dial (0..100 % range) for that day's noon, from the 23-day sine. */
    private float physicalDial(Calendar day) {
        // Integer division cuts the difference to whole minutes. Noon on 6 March 1990 is 28 hours
        // after birth, which gives 1680.
        long minutes = (noon(day).getTimeInMillis() - birth.getTimeInMillis()) / 60000;
        // The sine over 33120 minutes gives -100..100, and (s * 100 + 100) / 2 maps that onto the
        // dial's 0..100. A quarter period, 8280 minutes, gives sin 1 and so 100; zero minutes
        // gives 50.
        return (float) (Math.sin(2 * Math.PI * minutes / (23 * 1440)) * 100 + 100) / 2;
    }

    private String dateText(Biorhythms a, Calendar day) {
        return a.getString(R.string.biorhythms_date_on) + DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime());
    }

    /** The month names the chart draws over its bands. */
    private static List<String> monthNamesDrawn(View chart) {
        final List<String> drawn = new ArrayList<>();
        // The Canvas subclass records every string passed to this drawText overload instead of
        // painting it. The bitmap is sized to the chart so the whole chart is drawn.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    private static String monthName(int month) {
        Calendar c = Calendar.getInstance();
        // Day 1 is set explicitly so the month cannot roll over. Setting February on the 31st of a
        // month would otherwise land in March.
        c.set(2000, month, 1);
        return c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    }

    @Test
    public void chartShowsSixtyOneDaysWithMonthBandsAndATapSelectsAnotherDay() {
        Biorhythms a = open();
        LineChartView chart = a.findViewById(R.id.chart);
        List<AxisValue> days = chart.getLineChartData().getAxisXTop().getValues();
        // The 61 days run from 30 days before today to 30 after, so index 30 is today and starts
        // selected.
        assertEquals(61, days.size());
        assertTrue(days.get(30).isSelect());
        // The bands end on each month's last day: as many bands as months the 61 days touch.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -30);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, 30);
        // Counts the months from first to last, inclusive. 1 November to 31 December gives 0 * 12
        // + 11 - 10 + 1 = 2. Mid-December to mid-February gives 12 + 1 - 11 + 1 = 3.
        int months = (last.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + last.get(Calendar.MONTH) - first.get(Calendar.MONTH) + 1;
        assertEquals(months, chart.getLineChartData().getBackgroundLine().getValues().size());
        assertTrue(monthNamesDrawn(chart).contains(monthName(Calendar.getInstance().get(Calendar.MONTH))));

        // Pixel x of day index 33, three days after today.
        float x = chart.getChartComputator().computeRawX(33);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap in the middle of the chart's
        // height.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
        runFor(3000);

        Calendar tapped = Calendar.getInstance();
        tapped.add(Calendar.DAY_OF_MONTH, 3);
        assertTrue(days.get(33).isSelect());
        assertFalse(days.get(30).isSelect());
        assertEquals(dateText(a, tapped), ((TextView) a.findViewById(R.id.b_date_on)).getText().toString());
        assertEquals(physicalDial(tapped), ((CircleProgressBar) a.findViewById(R.id.pBar_phy)).getProgress(), 0.5f);
        // Noon minutes minus 720, twelve hours, gives the minutes from birth to the start of the
        // tapped day. The expected notes are looked up with that value.
        int midnight = (int) ((noon(tapped).getTimeInMillis() - birth.getTimeInMillis()) / 60000) - 720;
        assertEquals(a.getString(R.string.biorhythms_information) + "\n\t" + a.findNote(midnight, TypeBiorhy.PHY)
                        + "\n\t" + a.findNote(midnight, TypeBiorhy.EMO) + "\n\t" + a.findNote(midnight, TypeBiorhy.INTT),
                ((TextView) a.findViewById(R.id.t_note)).getText().toString());
    }

    private static DatePicker findPicker(View v) {
        // Depth-first search; it returns the first DatePicker found, or null when the tree has
        // none.
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    private void pick(Biorhythms a, int year, int month, int day) {
        a.findViewById(R.id.b_date_on).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, like Calendar.
        findPicker(dialog.getWindow().getDecorView()).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog moves the chart and starts the dial animations; the wait lets them
        // finish.
        runFor(3000);
    }

    @Test
    public void datePickerMovesChartDialsAndDateWithoutStaleMonthBands() {
        Biorhythms a = open();
        View chart = a.findViewById(R.id.chart);
        // 2 March 2025: 31 January .. 1 April, four months; February and March are in view.
        pick(a, 2025, 2, 2);
        // The exact list, in order, shows that only the two months in view are named.
        assertEquals(Arrays.asList(monthName(1), monthName(2)), monthNamesDrawn(chart));
        // 1 December: 1 November .. 31 December, two months only.
        pick(a, 2024, 11, 1);
        // Comparing the whole list also proves that no name from the March view is left behind.
        assertEquals(Arrays.asList(monthName(10), monthName(11)), monthNamesDrawn(chart));

        Calendar picked = Calendar.getInstance();
        // picked keeps the current time of day. That does not matter here: dateText shows only the
        // date, and physicalDial samples at noon.
        picked.set(2024, 11, 1);
        assertEquals(dateText(a, picked), ((TextView) a.findViewById(R.id.b_date_on)).getText().toString());
        assertEquals(physicalDial(picked), ((CircleProgressBar) a.findViewById(R.id.pBar_phy)).getProgress(), 0.5f);
    }

    @Test
    public void shareWritesTheImageAndSendsIt() {
        Biorhythms a = open();
        a.findViewById(R.id.iB_share).performClick();
        // The activity starts a chooser; the send intent itself travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // A non-empty file shows the image was written before the intent was sent.
        assertTrue(image.length() > 0);
    }

    @Test
    public void infoOpensDetailsWithTheChartImageAndTheThreeValues() {
        Biorhythms a = open();
        // Lets the dials reach their final values before they are read and compared with the
        // intent.
        runFor(3000);
        a.findViewById(R.id.iB_info).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("INTENT_PAGETYPE", -1));
        float[] values = {((CircleProgressBar) a.findViewById(R.id.pBar_phy)).getProgress(),
                ((CircleProgressBar) a.findViewById(R.id.pBar_emo)).getProgress(),
                ((CircleProgressBar) a.findViewById(R.id.pBar_intt)).getProgress()};
        // A delta of 0 requires the intent to carry exactly the values the dials show.
        assertArrayEquals(values, intent.getFloatArrayExtra("INTENT_TAG_DATA"), 0f);

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertNotNull(Biorhythms.img);
        // assertSame requires the detail page to show the very Bitmap instance held in the static
        // field.
        assertSame(Biorhythms.img, ((BitmapDrawable) ((ImageView) details.findViewById(R.id.imageView1)).getDrawable()).getBitmap());
        // On the detail page the physical value goes to circle_prog_bar2_3, the emotional one to
        // circle_prog_bar2_1, and the intellectual one to cicle_proq2.
        assertEquals(values[0], ((CircleProgressBar) details.findViewById(R.id.circle_prog_bar2_3)).getProgress(), 0f);
        assertEquals(values[1], ((CircleProgressBar) details.findViewById(R.id.circle_prog_bar2_1)).getProgress(), 0f);
        assertEquals(values[2], ((CircleProgressBar) details.findViewById(R.id.cicle_proq2)).getProgress(), 0f);
        // Light text on the detail page's black window.
        assertTrue(Color.luminance(((TextView) details.findViewById(R.id.tv_cicle_2_5)).getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void helpDialogOnTheFirstVisitOnly() {
        open();
        // The first open shows the help dialog.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.activity_main_button).performClick();
        assertFalse(help.isShowing());
        open();
        // After the second open the latest dialog is still the first one, so no new help dialog
        // was shown.
        assertSame(help, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rhythmRules() {
        // The three periods: 23, 28 and 33 days in minutes, +100 at a quarter and -100 at three quarters.
        int[] periods = {33120, 40320, 47520};
        TypeBiorhy[] types = {TypeBiorhy.PHY, TypeBiorhy.EMO, TypeBiorhy.INTT};
        for (int i = 0; i < 3; i++) {
            // A quarter of each period is the sine's peak, for example 33120 / 4 = 8280, and three
            // quarters is its trough.
            assertEquals(100f, Biorhythms.getBioRirhyMinutes(periods[i] / 4, types[i]), 0.001f);
            assertEquals(-100f, Biorhythms.getBioRirhyMinutes(periods[i] * 3 / 4, types[i]), 0.001f);
            // Adding one whole period must give the same value.
            assertEquals(Biorhythms.getBioRirhyMinutes(1000, types[i]), Biorhythms.getBioRirhyMinutes(1000 + periods[i], types[i]), 0.01f);
        }
        // The physical curve crosses zero at 16560 minutes: critical in the day before, not after.
        assertTrue(Biorhythms.checkCriticalDayMinute(16560 - 720, TypeBiorhy.PHY));
        // 100 minutes before the full-period crossing at 33120 is also within the day before a
        // zero crossing.
        assertTrue(Biorhythms.checkCriticalDayMinute(33120 - 100, TypeBiorhy.PHY));
        // 1500 minutes before the crossing is more than a day early, so it is not critical.
        assertFalse(Biorhythms.checkCriticalDayMinute(16560 - 1500, TypeBiorhy.PHY));
        // 10 minutes after the crossing is past it, which the rule does not count.
        assertFalse(Biorhythms.checkCriticalDayMinute(16560 + 10, TypeBiorhy.PHY));
        // States: 1 critical, 2 above zero, 0 below.
        assertEquals(1, Biorhythms.checkStateOfDayMinute(16560 - 720, TypeBiorhy.PHY));
        // 8280 is the physical peak and 24840 the trough.
        assertEquals(2, Biorhythms.checkStateOfDayMinute(8280, TypeBiorhy.PHY));
        assertEquals(0, Biorhythms.checkStateOfDayMinute(24840, TypeBiorhy.PHY));
        // getMinutes: reference (birth if set, else today) minus time, each cut to whole minutes.
        assertEquals(90, Biorhythms.getMinutes(10 * 60000 + 59999, 100 * 60000 + 30000, 0));
        // Here the third argument supplies 100 minutes, and the result is again 100 - 10 = 90.
        assertEquals(90, Biorhythms.getMinutes(10 * 60000, 5, 100 * 60000));
    }
}
