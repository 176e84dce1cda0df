/*
 * Exercises MainActivity's Life, Numerology and Horoscope tabs for the profile a reset app starts
 * with, plus the static numerology and date helpers. Page contents are compared with the same
 * pages fetched over HTTP by served. Each page test builds the activity, switches the pager with
 * tab, idles the main looper, and waits through TestSupport.settle until the view tags turn TRUE.
 * The pages set those tags to mark their content as loaded. Share buttons are checked through the
 * chooser intent they start, and read-more buttons by building DetailsActivity from the intent
 * they start.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.peltano.timeofbirth.adapters.SpinnerTimeAdapter;
import ua.peltano.timeofbirth.fragments.Page_Num;
import ua.peltano.timeofbirth.tools.Language;

/** The three tabs of MainActivity with the server stand-in up, for the default profile (23.12.1992, Capricorn, English). */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Applied once around the whole class; the loads rule wraps each test separately.
     */
    @ClassRule
    public static final TestRule SERVER = TestSupport.serverForClass();
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /** Starts MainActivity, shows tab i and returns its view. */
    private View page(int i) {
        // Each call builds a new activity and keeps it, so sharedBy and the tests can read the
        // intents it starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return tab(activity, i);
    }

    static View tab(MainActivity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Switching without animation and then idling lets the pager attach the page before its
        // view is read.
        pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stand-in's page for a path under tob.example/apps/res-general/, as text of the selected element. */
    static String served(String path, String select) throws Exception {
        // Fetches the page the app loads, parses it with Jsoup and keeps only the text of the
        // elements matched by the CSS selector. Assertions therefore follow whatever the server
        // returns rather than fixed strings.
        return Jsoup.connect("http://tob.example/apps/res-general/" + path).get().select(select).text();
    }

    private Intent sharedBy(View button) {
        button.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share buttons start a chooser, and the real ACTION_SEND intent is nested in it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void lifeTab() throws Exception {
        final View p = page(0);
        // The quote card's tag turns TRUE once the quote has loaded.
        TestSupport.settle(() -> Boolean.TRUE.equals(p.findViewById(R.id.quote_content).getTag()));
        assertTrue(text(p, R.id.quote_text).contains(served("en/qday-now/quoteday.html", "div#text")));
        assertEquals(served("en/qday-now/quoteday.html", "div#autor"), text(p, R.id.quote_author));

        // Countdown and time lived tick each second; the day parts follow the calendar.
        Calendar now = Calendar.getInstance(), next = Calendar.getInstance();
        // The next birthday is 23 December at midnight this year, or next year if that moment has
        // already passed.
        next.set(now.get(Calendar.YEAR), Calendar.DECEMBER, 23, 0, 0, 0);
        if (!next.after(now)) next.add(Calendar.YEAR, 1);
        Calendar birth = Calendar.getInstance();
        birth.set(1992, Calendar.DECEMBER, 23, 0, 0, 0);
        // One simulated second lets the first tick fill in the texts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String birthday = text(p, R.id.birthday_text), lived = text(p, R.id.live_text);
        RecyclerView averages = p.findViewById(R.id.aveng_list);
        String average = ((TextView) averages.getChildAt(0).findViewById(R.id.text)).getText().toString();
        // Both counters begin with whole days followed by "|"; the integer division drops the
        // fraction, so 40.5 days gives "40|".
        assertTrue(birthday, birthday.startsWith((next.getTimeInMillis() - now.getTimeInMillis()) / 86400000L + "|"));
        assertTrue(lived, lived.startsWith((now.getTimeInMillis() - birth.getTimeInMillis()) / 86400000L + "|"));
        // The page reads the wall clock, so a real second passes before the next tick.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the next tick both counters have changed, and the leading number of the first
        // average row has grown.
        assertNotEquals(birthday, text(p, R.id.birthday_text));
        assertNotEquals(lived, text(p, R.id.live_text));
        String grown = ((TextView) averages.getChildAt(0).findViewById(R.id.text)).getText().toString();
        assertTrue(average + " -> " + grown, Long.parseLong(grown.split(" ")[0]) > Long.parseLong(average.split(" ")[0]));

        assertTrue(sharedBy(p.findViewById(R.id.share_quote)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(text(p, R.id.quote_author)));

        // A long press sets the tag to false and reloads the quote, so waiting for TRUE again
        // checks that the reload finishes.
        p.findViewById(R.id.quote_content).performLongClick();
        assertEquals(false, p.findViewById(R.id.quote_content).getTag());
        TestSupport.settle(() -> Boolean.TRUE.equals(p.findViewById(R.id.quote_content).getTag()));

        // The badge opens Biorhythms with the current profile, born on day 23.
        p.findViewById(R.id.bio_badge).performClick();
        Intent bio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Biorhythms.class.getName(), bio.getComponent().getClassName());
        assertEquals(23, ((Users.UserModel) bio.getSerializableExtra("user")).b_day);
    }

    @Test
    public void numerologyTab() throws Exception {
        final View p = page(1);
        TestSupport.settle(() -> Boolean.TRUE.equals(p.findViewById(R.id.num_day_content).getTag()));
        // 2+3+1+2+1+9+9+2 = 29, 11, 2; language 0 hides the number of the day.
        assertEquals("2", text(p, R.id.num_number));
        // The number view is looked up inside num_day_content, where the number of the day is
        // hidden.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.num_day_content).findViewById(R.id.num_number).getVisibility());
        // The text of the day comes from page 0_2 for number 2, and the shared text contains the
        // same body.
        assertTrue(text(p, R.id.num_day_text).contains(served("en/num-now/0_2.html", "body")));

        assertTrue(sharedBy(p.findViewById(R.id.shere_button)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(served("en/num-now/0_2.html", "body")));

        p.findViewById(R.id.read_more).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        // Read more opens DetailsActivity with page type 0 and the number as data. The detail page
        // then shows that number and text starting "Number 2".
        assertEquals(0, more.getIntExtra("INTENT_PAGETYPE", -1));
        assertEquals(2, more.getIntExtra("INTENT_TAG_DATA", -1));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, more).setup().get();
        assertEquals("2", ((TextView) details.findViewById(R.id.imageView1)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.tV_descr)).getText().toString().startsWith("Number 2"));
        // Light text on the detail page's black window.
        assertTrue(Color.luminance(((TextView) details.findViewById(R.id.tV_descr)).getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void horoscopeTab() throws Exception {
        final View p = page(2);
        assertEquals("Capricorn", text(p, R.id.horo_text));
        // The shadow records which resource the drawable was made from, so h9 is matched by id
        // instead of by pixels.
        assertEquals(R.drawable.h9, shadowOf(((android.widget.ImageView) p.findViewById(R.id.horo_icon)).getDrawable()).getCreatedFromResId());

        // Language 0: Los Angeles dates, month first; the week runs Monday to Sunday.
        AppCompatSpinner spinner = p.findViewById(R.id.select_time_spinner);
        SpinnerTimeAdapter adapter = (SpinnerTimeAdapter) spinner.getAdapter();
        // Four entries: yesterday, today and tomorrow, then one week range, built the same way as
        // dates.
        assertEquals(4, adapter.getCount());
        assertEquals(dates("America/Los_Angeles", "MM.dd"), adapter.getDate());

        int[] cards = {R.id.card_horo_gen, R.id.card_horo_love, R.id.card_horo_career, R.id.card_horo_health};
        int[] texts = {R.id.horo_gen_text, R.id.horo_love_text, R.id.horo_career_text, R.id.horo_health_text};
        String[] kinds = {"gen", "love", "career", "health"};
        String[] today = new String[4];
        // All four cards must report loaded before their texts are read.
        TestSupport.settle(() -> loaded(p, cards));
        for (int i = 0; i < 4; i++) {
            // Today's text is kept so the later check can confirm that each card changes.
            today[i] = text(p, texts[i]);
            // English pages come from the app's server once the first source fails.
            assertTrue(today[i], today[i].contains(served("en/horos-now/" + kinds[i] + "/0_10.html", "p:eq(1)")));
        }
        // Entry 3 is the week range, so every card reloads and must show the 2_10 pages instead.
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The tags may still be TRUE from the first load, so the wait also requires the health
        // text to change.
        TestSupport.settle(() -> loaded(p, cards) && !text(p, texts[3]).equals(today[3]));
        for (int i = 0; i < 4; i++) {
            assertNotEquals(today[i], text(p, texts[i]));
            assertTrue(text(p, texts[i]).contains(served("en/horos-now/" + kinds[i] + "/2_10.html", "p:eq(1)")));
        }

        String shared = sharedBy(p.findViewById(R.id.horo_love_title).findViewById(R.id.expImageShare))
                .getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the sign in brackets followed by the card's trimmed text.
        assertTrue(shared, shared.startsWith("(Capricorn) " + text(p, R.id.horo_love_text).trim()));

        p.findViewById(R.id.card_horo_gen).performLongClick();
        // A long press marks the general card as reloading by setting its tag to false.
        assertEquals(false, p.findViewById(R.id.card_horo_gen).getTag());

        p.findViewById(R.id.horo_button_more).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, more.getIntExtra("INTENT_PAGETYPE", -1));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, more).setup().get();
        // The horoscope detail page opens with the sign and the start of its date span.
        assertTrue(((TextView) details.findViewById(R.id.tV_descr)).getText().toString().startsWith("Capricorn (22 December"));
        // Light text on the detail page's black window.
        assertTrue(Color.luminance(((TextView) details.findViewById(R.id.tV_descr)).getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void numerologyFoldsToOneDigit() {
        // The examples in the comments: 25.12.1990 gives 29, 11, 2; birth 25.12 on 3.4.2024 gives 15, 6, then 16, 7.
        assertEquals(2, Page_Num.calcNumerologe(25, 12, 1990));
        assertEquals(7, Page_Num.calcNumerologeDay(25, 12, 3, 4, 2024));
    }

    @Test
    public void datesAndLocales() {
        // The default locale is fixed first so that formatting does not depend on the machine
        // running the tests.
        Locale.setDefault(Locale.ENGLISH);
        Calendar date = new GregorianCalendar(2024, Calendar.MARCH, 7);
        // The divider is passed in. Language 0 puts the month first and language 1 the day first.
        // Language 2 writes 07 and 03 differently but leaves 14.11 as is, and language 3 gives an
        // empty string.
        assertEquals("03/07/2024", Language.getCorrectDateViaDivide(date, 0, "/"));
        assertEquals("07.03.2024", Language.getCorrectDateViaDivide(date, 1, "."));
        assertEquals("\u09667.\u09663.2024", Language.getCorrectDateViaDivide(date, 2, "."));
        assertEquals("14.11.2024", Language.getCorrectDateViaDivide(new GregorianCalendar(2024, Calendar.NOVEMBER, 14), 2, "."));
        assertEquals("", Language.getCorrectDateViaDivide(date, 3, "."));

        assertEquals(Locale.ENGLISH, Language.getLocale(0));
        // Languages 1 and 2 map to Russian and Hindi locales, while 0 and an unlisted 7 both give
        // English.
        assertEquals(new Locale("ru", "RU"), Language.getLocale(1));
        assertEquals(new Locale("hi", "IN"), Language.getLocale(2));
        assertEquals(Locale.ENGLISH, Language.getLocale(7));
    }

    /**
     * True only when every listed card's tag is TRUE; a null or false tag on any card stops the
     * check.
     */
    static boolean loaded(View p, int[] cards) {
        for (int card : cards)
            if (!Boolean.TRUE.equals(p.findViewById(card).getTag())) return false;
        return true;
    }

    /** Yesterday, today, tomorrow with the year, and the week Monday - Sunday, in the zone and order given. */
    static java.util.List<String> dates(String zone, String format) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        // Day entries carry the year and week entries do not. Both are formatted in the given zone
        // rather than the default one.
        SimpleDateFormat day = new SimpleDateFormat(format + ".yyyy"), week = new SimpleDateFormat(format);
        day.setTimeZone(c.getTimeZone());
        week.setTimeZone(c.getTimeZone());
        java.util.List<String> list = new java.util.ArrayList<>();
        // Starts at yesterday. The loop adds three days and leaves c on the day after tomorrow,
        // hence the step back by two to today.
        c.add(Calendar.DATE, -1);
        for (int i = 0; i < 3; i++, c.add(Calendar.DATE, 1)) list.add(day.format(c.getTime()));
        c.add(Calendar.DATE, -2);
        // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Sunday (1) gives 6, Monday (2)
        // gives 0 and Saturday (7) gives 5.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        String monday = week.format(c.getTime());
        // Six days after Monday is Sunday, the end of the range.
        c.add(Calendar.DATE, 6);
        list.add(monday + " - " + week.format(c.getTime()));
        return list;
    }
}
