/*
 * Drives MainActivity under Robolectric and checks its tabs, drawer rows, fab dialog and menu
 * items, and the activities each of these starts. Profiles are seeded by writing them into the
 * app's "settings" SharedPreferences through store before the activity is built. A profile switch
 * finishes the activity and starts it again, so tests read the restart Intent from ShadowActivity
 * and build a second MainActivity from it. Dialog fragments appear only after pending transactions
 * run, so each lookup by tag follows executePendingTransactions.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import ua.peltano.timeofbirth.adapters.NavAppsExpandAdapter;


/** MainActivity's start, drawer, fab and menu, and adding a profile from the fab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit applies this rule once around the whole class, while the loads rule below wraps each
     * test on its own.
     */
    @ClassRule
    public static final TestRule SERVER = TestSupport.serverForClass();
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    /**
     * The same preferences file that Users is built over in these tests, so profiles written here
     * are the ones MainActivity loads.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Fetched after the reset, so each test reads the preferences in the state the reset
        // leaves.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Stores a profile born on the given date (month zero-based); the first one stays current. */
    static Users store(SharedPreferences prefs, String name, int year, int month, int day) {
        // A new Users is built over the stored preferences on each call, so a second call appends
        // to what the first one saved instead of starting over.
        Users users = new Users(prefs, 0);
        Users.UserModel user = new Users.UserModel(name);
        user.b_year = year;
        user.b_month = month;
        user.b_day = day;
        // The model's month is zero-based, but the horoscope lookup takes 1 to 12, hence month +
        // 1: 1990, 6, 30 is asked for as 30 July.
        user.num_horos = Settings.getNumHoroscopeFromDate(year, month + 1, day);
        // A date-shaped key rather than a clock time, distinct for each birth date in these tests:
        // 1990, 6, 30 gives 19900000 + 600 + 30 = 19900630, and 1992, 11, 23 gives 19921123.
        user.regTimeInMillis = year * 10000L + month * 100 + day;
        users.addUser(user);
        // The write is forced so that a MainActivity built right after this call already sees the
        // profile.
        users.saveBaseForce();
        return users;
    }

    /**
     * Reads the tab titles in order, so a test can compare the whole tab set as one string.
     */
    private static String[] tabs(MainActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = tabs.getTabAt(i).getText().toString();
        return titles;
    }

    /**
     * Drawer positions follow the order in which profiles were stored. RecyclerView returns null
     * for a position it has not laid out.
     */
    private static RecyclerView.ViewHolder drawerRow(MainActivity a, int pos) {
        RecyclerView list = a.findViewById(R.id.nav_users);
        return list.findViewHolderForAdapterPosition(pos);
    }

    @Test
    public void startShowsTheProfilesTabsAndTheFabOpensAddProfile() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A reset app with no stored profile shows all three tabs.
        assertEquals("[Life, Numerology, Horoscope]", java.util.Arrays.toString(tabs(a)));
        a.fab.performClick();
        // The fab shows its dialog through a fragment transaction, which has to run before the tag
        // lookup can find it.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("DialogAddUser") instanceof DialogAddUser);

        Users users = new Users(prefs, 0);
        // Turning off setting_tab_n on the selected profile and saving it drops Numerology from
        // the next activity's tabs.
        users.getSelectedUser().setting_tab_n = false;
        users.saveBaseForce();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("[Life, Horoscope]", java.util.Arrays.toString(tabs(a)));
    }

    @Test
    public void drawerTapSwitchesTheProfileAndEditOpensItsSettings() {
        // Ann is stored first and stays current, so Max, stored second, is drawer row 1.
        store(prefs, "Ann", 1992, 11, 23);
        Users users = store(prefs, "Max", 1990, 6, 30);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);

        // button1 is the row's edit control. It starts Settings for a result with request code 1
        // and puts the row's profile index, here 1, in ID_SELECTED_USER.
        drawerRow(a, 1).itemView.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult edit = sa.getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1, edit.requestCode);
        assertEquals(1, edit.intent.getIntExtra("ID_SELECTED_USER", -1));

        // Tapping the row itself saves that profile's regTime as current_user_regTime, then
        // finishes this activity and starts a new one.
        drawerRow(a, 1).itemView.performClick();
        assertEquals(users.getUser(1).regTimeInMillis, prefs.getLong("current_user_regTime", 0));
        assertTrue(a.isFinishing());
        Intent restart = sa.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        ((ViewPager) b.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        // The pager is switched to tab 2 without animation and the looper is idled so the page is
        // built. Max, born on 30 July (month 6, zero-based), then shows Leo.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Leo", ((TextView) b.findViewById(R.id.horo_text)).getText().toString());
    }

    @Test
    public void menuItemsOpenCompatibilityDonateAndFeedback() {
        // With no stored profile the app uses a default profile named User, which reaches
        // CompActivity as a serializable extra.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.menu_comp);
        Intent comp = sa.getNextStartedActivity();
        assertEquals(CompActivity.class.getName(), comp.getComponent().getClassName());
        assertEquals("User", ((Users.UserModel) comp.getSerializableExtra("user")).name);

        sa.clickMenuItem(R.id.menu_donate);
        Intent donate = sa.getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), donate.getComponent().getClassName());
        // Donate opens DetailsActivity with page type 3, and the test also requires a data extra
        // and a UUID string.
        assertEquals(3, donate.getIntExtra("INTENT_PAGETYPE", -1));
        assertNotNull(donate.getSerializableExtra("INTENT_TAG_DATA"));
        assertNotNull(donate.getStringExtra("INTENT_TAG_UUID"));

        sa.clickMenuItem(R.id.menu_feedback);
        // Feedback is a dialog fragment too, so its transaction is run before the test checks that
        // its dialog is showing.
        a.getSupportFragmentManager().executePendingTransactions();
        DialogFragment feedback = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FeedBack");
        assertTrue(feedback instanceof FeedBack && feedback.getDialog().isShowing());
    }

    @Test
    public void intentIdUserSelectsThatProfile() {
        store(prefs, "Ann", 1992, 11, 23);
        Users users = store(prefs, "Max", 1990, 6, 30);
        // INTENT_ID_USER carries a regTime, not a list index: 19900630 picks Max even though Ann
        // was stored first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("INTENT_ID_USER", users.getUser(1).regTimeInMillis);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("Max", a.getCurrentUser().getSelectedUser().name);
        // Choosing the profile through the intent is also written back as the current profile.
        assertEquals(users.getUser(1).regTimeInMillis, prefs.getLong("current_user_regTime", 0));
    }

    /** Deleting a profile after the current one gives no result; the drawer still loses it. */
    @Test
    public void settingsWithoutAResultStillReloadsTheProfiles() {
        store(prefs, "Ann", 1992, 11, 23);
        store(prefs, "Max", 1990, 6, 30);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 is Max, the profile after the current Ann.
        drawerRow(a, 1).itemView.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        // Settings is built from the exact intent MainActivity started, so it edits the same
        // profile.
        Settings s = Robolectric.buildActivity(Settings.class, edit.intent).setup().get();
        s.findViewById(R.id.bdelete).performClick();
        // Results are not passed between activities on their own here, so whatever code and data
        // Settings left behind are handed to MainActivity by hand.
        shadowOf(a).receiveResult(edit.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(1, a.getCurrentUser().getSizeUsers());   // the list the fab's DialogAddUser saves
        // After reloading, MainActivity starts itself again, and the new instance's drawer holds
        // only the one remaining profile.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(1, ((RecyclerView) b.findViewById(R.id.nav_users)).getAdapter().getItemCount());
    }

    @Test
    public void addProfileFromTheFab() {
        // With Ann already stored, the profile added through the dialog becomes index 1.
        store(prefs, "Ann", 1992, 11, 23);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.fab.performClick();
        a.getSupportFragmentManager().executePendingTransactions();
        android.app.Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("DialogAddUser")).getDialog();
        ViewFlipper pages = d.findViewById(R.id.add_viewswicher);

        // Next with an empty name sets the name error and leaves the flipper on page 0.
        d.findViewById(R.id.dialogAddUser_ButtonNext).performClick();
        assertEquals(a.getString(R.string.errorNameUser), ((TextInputLayout) d.findViewById(R.id.nameProfile_layout)).getError().toString());
        assertEquals(0, pages.getDisplayedChild());
        ((EditText) d.findViewById(R.id.nameProfile)).setText("Max");
        // Once a name is filled in, Next moves to page 1, the date page.
        d.findViewById(R.id.dialogAddUser_ButtonNext).performClick();
        assertEquals(1, pages.getDisplayedChild());

        ((DatePicker) d.findViewById(R.id.userDatePicker)).updateDate(1990, 6, 30);
        // Setting the date also sets the sign button's tag, here 4. Tapping the button then opens
        // a separate dialog with a grid of signs.
        assertEquals(4, d.findViewById(R.id.singImageButton).getTag());
        d.findViewById(R.id.singImageButton).performClick();
        // The grid dialog is the latest one shown, and its RecyclerView is the first child of the
        // AppCompat custom container. The looper is idled so rows exist before position 7 is
        // tapped.
        android.app.Dialog grid = ShadowDialog.getLatestDialog();
        RecyclerView signs = (RecyclerView) ((android.view.ViewGroup) grid.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        signs.findViewHolderForAdapterPosition(7).itemView.performClick();
        // The tapped sign replaces the tag that came from the date, and choosing it closes the
        // grid.
        assertEquals(7, d.findViewById(R.id.singImageButton).getTag());
        assertFalse(grid.isShowing());

        // Next on the date page saves the profile and restarts MainActivity.
        d.findViewById(R.id.dialogAddUser_ButtonNext).performClick();
        Intent restart = shadowOf(a).getNextStartedActivity();
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(2, ((RecyclerView) b.findViewById(R.id.nav_users)).getAdapter().getItemCount());
        assertEquals("Max", ((TextView) drawerRow(b, 1).itemView.findViewById(R.id.name_profile)).getText().toString());
        Users.UserModel max = b.getCurrentUser().getSelectedUser();
        // The saved profile keeps the chosen sign 7, not the 4 derived from the date, and the
        // month stays zero-based.
        assertEquals("Max 1990-6-30 7", max.name + " " + max.b_year + "-" + max.b_month + "-" + max.b_day + " " + max.num_horos);

        // The low button saves at once and opens the new profile's Settings.
        b.fab.performClick();
        b.getSupportFragmentManager().executePendingTransactions();
        d = ((DialogFragment) b.getSupportFragmentManager().findFragmentByTag("DialogAddUser")).getDialog();
        ((EditText) d.findViewById(R.id.nameProfile)).setText("Bob");
        d.findViewById(R.id.dialogAddUser_low_btn).performClick();
        // Bob is saved as the third profile, index 2, before the Settings screen opens.
        assertEquals("Bob", new Users(prefs, 0).getUser(2).name);
        Intent next, settings = null;
        // The low button can start more than one activity, so the loop keeps the last one started
        // that targets Settings.
        while ((next = shadowOf(b).getNextStartedActivity()) != null)
            if (next.getComponent().getClassName().equals(Settings.class.getName()))
                settings = next;
        assertEquals(2, settings.getIntExtra("ID_SELECTED_USER", -1));

        // Made again by the system (after a rotation), the dialog has no store of its own: the host's is used.
        new DialogAddUser().show(b.getSupportFragmentManager(), "again");
        b.getSupportFragmentManager().executePendingTransactions();
        d = ((DialogFragment) b.getSupportFragmentManager().findFragmentByTag("again")).getDialog();
        ((EditText) d.findViewById(R.id.nameProfile)).setText("Eve");
        d.findViewById(R.id.dialogAddUser_low_btn).performClick();
        // Eve lands at index 3 of the same stored list, which shows that the bare dialog saved
        // through the host's Users.
        assertEquals("Eve", new Users(prefs, 0).getUser(3).name);
    }

    @Test
    public void anOtherAppsRowWithNoStoreOnTheDeviceOpensNothing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, starting an intent that nothing on the device resolves
        // throws. The click therefore has to handle that case and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        RecyclerView apps = a.findViewById(R.id.nav_apps);
        ((NavAppsExpandAdapter.ViewHolder) apps.findViewHolderForAdapterPosition(0)).main.performClick();
        // The first other-apps row leads to a store that is not installed, so no activity is
        // recorded as started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
