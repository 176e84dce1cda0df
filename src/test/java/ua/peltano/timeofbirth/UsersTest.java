/*
 * Tests the Users profile store over the "settings" SharedPreferences: the default profile per
 * language, saveBase writing only when the selected profile changed, removal keeping at least one
 * profile, picking the current profile by registration time, conversion of the old
 * default-preferences format on MainActivity start, and the zodiac sign of a birth date. Profiles
 * are written with MainActivityTest.store and read back through new Users instances, so assertions
 * see the stored data.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.peltano.timeofbirth.MainActivityTest.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ua.peltano.timeofbirth.tools.Language;
import ua.peltano.timeofbirth.tools.StaticMetod;


/** The profile store's rules (Users) and the sign of a birth date. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    @ClassRule
    public static final TestRule SERVER = TestSupport.serverForClass();
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        ctx = RuntimeEnvironment.getApplication();
        prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void defaultProfilePerLanguageIsReplacedByTheFirstAdded() {
        String[] names = {"User", "Пользователь", "उपयोगकर्ता"};
        for (int lang = 0; lang < 3; lang++) {
            // Each language gets its own preferences file, so every Users starts empty and makes a
            // default profile named for lang.
            Users.UserModel user = new Users(ctx.getSharedPreferences("l" + lang, 0), lang).getSelectedUser();
            assertEquals(names[lang] + lang, user.name + user.num_lang);
            // The language a start reads back is the one set.
            Language.setLanguage(ctx, lang);
            assertEquals(lang, Language.getCurrentLanguage(ctx));
        }
        Language.setLanguage(ctx, 0);
        Users users = new Users(prefs, 0);
        // The first add replaces the default profile at index 0 instead of appending, so the size
        // stays 1; the next add goes to index 1.
        assertEquals(0, users.addUser(new Users.UserModel("Ann")));
        assertEquals(1, users.getSizeUsers());
        assertEquals(1, users.addUser(new Users.UserModel("Bob")));
    }

    @Test
    public void removeKeepsOneAndSaveBaseWritesOnlyAChange() {
        store(prefs, "Ann", 1992, 11, 23);
        store(prefs, "Bob", 1990, 6, 30);
        // Bob, index 1, is the selected profile here, as the renames below show.
        Users users = new Users(prefs, 0, 1);
        String before = prefs.getString("users", null);
        // Nothing has changed yet, so saveBase writes nothing and returns false.
        assertFalse(users.saveBase());
        users.getSelectedUser().name = "Max";
        users.getUser(0).name = "Other";   // not the selected profile: not looked at
        // Only the selected profile's change is detected and written; a second save then finds
        // nothing new.
        assertTrue(users.saveBase());
        assertFalse(before.equals(prefs.getString("users", null)));
        assertFalse(users.saveBase());

        // The second removal is refused because one profile is left, so the renamed Max stays.
        users.removeUser(0);
        users.removeUser(0);
        assertEquals(1, users.getSizeUsers());
        assertEquals("Max", users.getUser(0).name);
    }

    @Test
    public void currentProfileFollowsRegTimeElseTheFirst() {
        store(prefs, "Ann", 1992, 11, 23);
        Users users = store(prefs, "Bob", 1990, 6, 30);
        // The current profile is stored as the chosen profile's regTimeInMillis; a value matching
        // no profile, such as 42, falls back to index 0.
        users.setCurrentUserRegTime(users.getUser(1).regTimeInMillis);
        assertEquals("Bob", new Users(prefs, 0).getSelectedUser().name);
        prefs.edit().putLong("current_user_regTime", 42).commit();
        assertEquals("Ann", new Users(prefs, 0).getSelectedUser().name);
    }

    @Test
    public void oldStoreConvertsOnStart() {
        // The old store lives in the default preferences file, reached with a null name; starting
        // MainActivity moves it into "settings" and removes the old key.
        SharedPreferences old = ctx.getSharedPreferences((String) null, Context.MODE_PRIVATE);
        old.edit().putString("users", "["
                + "{name:'Ann',lang:0,set_g:true,set_l:true,set_c:true,set_z:true,set_r_l:true,set_r_n:true,set_r_h:true,"
                + "date:'23.11.1992',fondsize:0},"
                + "{name:'Bob',lang:1,set_g:true,set_l:false,set_c:true,set_z:true,set_r_l:true,set_r_n:false,set_r_h:true,"
                + "date:'05.02.1990',fondsize:2,uniqueID:777,hours:7,minutes:30,notfi:true,notfi_h:8,notfi_min:15,widget_lifebirth:12}]")
                .putInt("id_user", 1).putBoolean("RatingOn", false).putInt("RatingOnCouts", 3).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(old.contains("users"));
        Users users = new Users(prefs, 0);
        assertEquals(2, users.getSizeUsers());
        Users.UserModel ann = users.getUser(0), bob = users.getUser(1);
        // '23.11.1992' becomes month 10, zero-based, and missing fields take defaults; num_horos
        // is the sign of the date: 23 November is past the 22 November edge, giving 8.
        assertEquals("Ann 1992-10-23 0 false -1 8", ann.name + " " + ann.b_year + "-" + ann.b_month + "-" + ann.b_day
                + " " + ann.b_hours + " " + ann.notification + " " + ann.widget_life_birthID + " " + ann.num_horos);
        // set_l and set_r_n map to setting_l and setting_tab_n, and fondsize maps to fond_size.
        assertEquals("Bob 1990-1-5 7:30 1 2 false false", bob.name + " " + bob.b_year + "-" + bob.b_month + "-" + bob.b_day
                + " " + bob.b_hours + ":" + bob.b_minutes + " " + bob.num_lang + " " + bob.fond_size + " " + bob.setting_l + " " + bob.setting_tab_n);
        // uniqueID becomes regTimeInMillis, and 5 February lies between 21 January and 18
        // February, giving sign 10.
        assertEquals("true 8:15 12 777 10", bob.notification + " " + bob.notification_hours + ":" + bob.notification_minutes
                + " " + bob.widget_life_birthID + " " + bob.regTimeInMillis + " " + bob.num_horos);
        // The old id_user 1 makes Bob current; RatingOn carries over and RatingOnCouts becomes
        // number_of_starts.
        assertEquals("Bob", users.getSelectedUser().name);
        assertFalse(prefs.getBoolean("RatingOn", true));
        assertEquals(3, prefs.getInt("number_of_starts", 0));
        assertNull(old.getString("users", null));
    }

    @Test
    public void signChangesAtEachBoundary() {
        // {month 1..12, last day of the earlier sign, that sign, the next sign}
        int[][] edges = {{3, 20, 11, 0}, {4, 20, 0, 1}, {5, 20, 1, 2}, {6, 21, 2, 3}, {7, 22, 3, 4},
                {8, 22, 4, 5}, {9, 22, 5, 6}, {10, 23, 6, 7}, {11, 22, 7, 8}, {12, 21, 8, 9},
                {1, 20, 9, 10}, {2, 18, 10, 11}};
        // The sign's detail page names the same ranges, in its title and the first line of its text.
        String[] names = ctx.getResources().getStringArray(R.array.horoscope_name), texts = new String[12];
        for (int i = 0; i < 12; i++)
            texts[i] = StaticMetod.readRawTextFile(ctx, ctx.getResources().getIdentifier("h" + i, "raw", ctx.getPackageName())).split("\n")[0];
        for (int[] e : edges) {
            // Each edge is checked on both sides; for {3, 20, 11, 0}, 20 March gives 11 and 21
            // March gives 0.
            assertEquals(e[0] + "/" + e[1], e[2], Settings.getNumHoroscopeFromDate(2000, e[0], e[1]));
            assertEquals(e[0] + "/" + (e[1] + 1), e[3], Settings.getNumHoroscopeFromDate(2000, e[0], e[1] + 1));
            for (String[] page : new String[][]{names, texts})
                assertTrue(page[e[2]] + " " + page[e[3]], page[e[2]].contains("- " + e[1] + " ") && page[e[3]].contains("(" + (e[1] + 1) + " "));
        }
        // The sign that spans the turn of the year gives 9 on both 31 December and 1 January.
        assertEquals(9, Settings.getNumHoroscopeFromDate(2000, 12, 31));
        assertEquals(9, Settings.getNumHoroscopeFromDate(2000, 1, 1));
    }
}
