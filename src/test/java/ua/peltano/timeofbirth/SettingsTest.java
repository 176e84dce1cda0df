/*
 * Drives the Settings activity for one stored profile under Robolectric and checks both the screen
 * and what reaches the "settings" SharedPreferences. Each test starts from resetApp with one
 * stored profile, Ann, written by MainActivityTest.store; further profiles are appended the same
 * way and opened by index through the ID_SELECTED_USER extra. Assertions read saved users back
 * through a fresh Users, and read the activity's result code and its id_user and flag extras,
 * which MainActivity consumes. The class rule keeps a content server running for the whole class.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.peltano.timeofbirth.MainActivityTest.store;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wheel.WheelView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;


/** Settings for one profile: what it shows, its saves and refusals, the alarm, delete, the date wheel. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
        store(prefs, "Ann", 1992, 11, 23);
    }

    /**
     * Builds and fully sets up Settings for the profile at index id, using the same extra that
     * MainActivity sends when editing.
     */
    private Settings open(int id) {
        return Robolectric.buildActivity(Settings.class,
                new Intent(ctx, Settings.class).putExtra("ID_SELECTED_USER", id)).setup().get();
    }

    private static boolean checked(Activity s, int id) {
        return ((CompoundButton) s.findViewById(id)).isChecked();
    }

    /**
     * A holder exists only for a row that was laid out, so pos must fall within the rows the list
     * actually shows; showsTheProfile uses native graphics for that reason.
     */
    private static boolean rowChecked(Activity s, int list, int pos) {
        RecyclerView.ViewHolder row = ((RecyclerView) s.findViewById(list)).findViewHolderForAdapterPosition(pos);
        return ((RadioButton) row.itemView.findViewById(R.id.text1)).isChecked();
    }

    /**
     * A new Users over prefs rereads the stored list, so this returns what was saved, not the
     * activity's copy.
     */
    private Users.UserModel stored(int i) {
        return new Users(prefs, 0).getUser(i);
    }

    /** Native graphics: real text sizes, so the lists get the layout that a screen gives them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheProfile() {
        // Max is appended after Ann, so it becomes index 1.
        Users users = store(prefs, "Max", 1990, 1, 5);
        Users.UserModel max = users.getUser(1);
        max.b_hours = 7;
        max.num_themes = 2;
        max.num_lang = 1;
        max.fond_size = 3;
        max.setting_tab_n = false;
        max.setting_c = false;
        max.notification = true;
        users.saveBaseForce();
        Settings s = open(1);
        assertEquals("Max", ((EditText) s.findViewById(R.id.editname)).getText().toString());
        // The day is zero-based, hence the +1, and the month is zero-based too, so 1 is February;
        // store wrote these values as given.
        assertEquals("1990-1-5", s.date.getYear() + "-" + s.date.getMonth() + "-" + (s.date.getDayOfMonth() + 1));
        assertEquals(7, s.hours);
        // The checked rows follow the values set above: row 2 of comp_list_wom for num_themes 2
        // and row 1 of comp_list_man for num_lang 1, each beside a row shown unchecked.
        assertTrue(rowChecked(s, R.id.comp_list_wom, 2) && !rowChecked(s, R.id.comp_list_wom, 5));
        assertTrue(rowChecked(s, R.id.comp_list_man, 1) && !rowChecked(s, R.id.comp_list_man, 2));
        assertEquals(3, ((SeekBar) s.findViewById(R.id.fondsize)).getProgress());
        // With setting_tab_n false, only setting_razd_n is off among the three section boxes; the
        // next line shows setting_c false in the same way.
        assertTrue(checked(s, R.id.setting_razd_l) && !checked(s, R.id.setting_razd_n) && checked(s, R.id.setting_razd_h));
        assertTrue(checked(s, R.id.setting_g) && !checked(s, R.id.setting_c));
        assertTrue(checked(s, R.id.notification_checkBox));
    }

    /** A Russian device (language with its region) opens Settings in Russian. */
    @Test
    @Config(qualifiers = "ru-rRU")
    public void russianDeviceLocaleGivesRussian() {
        assertEquals("ru", open(0).getResources().getConfiguration().locale.getLanguage());
    }

    /** Only fails on the 29th to 31st: the wheel then took today's day into a short month. */
    @Test
    public void dateWheelOffersTheDaysOfTheChosenMonth() {
        store(prefs, "Max", 1990, 1, 5);
        Settings s = open(1);
        // The day wheel is looked up by the id 4001 that the date control gives it.
        WheelView day = s.date.findViewById(4001);
        // Item 40 is past any month's length, so the day is clamped to the month's last: 28 for
        // February 1990, then 31 once the month moves to March.
        day.setCurrentItem(40);
        assertEquals(28, s.date.getDayOfMonth() + 1);
        s.date.findViewById(4005).performClick(); // the month's down arrow: March
        day.setCurrentItem(40);
        assertEquals(31, s.date.getDayOfMonth() + 1);
    }

    @Test
    public void okSavesAndMainActivityShowsTheSavedProfile() {
        // Takes the real route in: button1 of drawer row 0 starts Settings for a result, and that
        // same intent is used to open it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = main.findViewById(R.id.nav_users);
        drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        Settings s = Robolectric.buildActivity(Settings.class, edit.intent).setup().get();

        ((EditText) s.findViewById(R.id.editname)).setText("Maria");
        ((RecyclerView) s.findViewById(R.id.comp_list_wom)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // OK saves and finishes; the result carries RESULT_OK, id_user 0 and flag false.
        s.findViewById(R.id.ok).performClick();
        assertEquals(s.getString(R.string.setting_saves), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());
        assertEquals("Maria 2", stored(0).name + " " + stored(0).num_themes);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(0, shadowOf(s).getResultIntent().getIntExtra("id_user", -1));
        assertFalse(shadowOf(s).getResultIntent().getBooleanExtra("flag", true));

        // Handing the result back makes MainActivity start itself again; the restarted instance
        // must show the new name in the drawer and use blue_primary for its toolbar.
        shadowOf(main).receiveResult(edit.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        drawer = main.findViewById(R.id.nav_users);
        assertEquals("Maria", ((TextView) drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name_profile)).getText().toString());
        assertEquals(main.getResources().getColor(R.color.blue_primary),
                ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void backSavesTheSameWay() {
        Settings s = open(0);
        ((EditText) s.findViewById(R.id.editname)).setText("Maria");
        // The back key goes through the same save path as OK, so the name is stored and the result
        // is RESULT_OK.
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Maria", stored(0).name);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
    }

    @Test
    public void refusalsSaveNothingAndNoChangeCancels() {
        // The stored JSON before any change; it is compared at the end to prove that neither
        // refusal nor the cancel wrote anything.
        String before = prefs.getString("users", null);
        Settings s = open(0);
        // The profile starts with all three section boxes on, so three clicks clear them and OK is
        // refused with setting_norazd.
        s.findViewById(R.id.setting_razd_l).performClick();
        s.findViewById(R.id.setting_razd_n).performClick();
        s.findViewById(R.id.setting_razd_h).performClick();
        s.findViewById(R.id.ok).performClick();
        assertEquals(s.getString(R.string.setting_norazd), ShadowToast.getTextOfLatestToast());

        // One section goes back on, then all four horoscope boxes are cleared, which gives the
        // second refusal and keeps the activity open.
        s.findViewById(R.id.setting_razd_h).performClick();
        for (int id : new int[] {R.id.setting_g, R.id.setting_l, R.id.setting_c, R.id.setting_z})
            s.findViewById(id).performClick();
        s.findViewById(R.id.ok).performClick();
        assertEquals(s.getString(R.string.setting_nohoroscopes), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        assertEquals(before, prefs.getString("users", null));

        // A fresh Settings with nothing changed: OK finishes with RESULT_CANCELED but still
        // reports id_user 0.
        s = open(0);
        s.findViewById(R.id.ok).performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        assertEquals(0, shadowOf(s).getResultIntent().getIntExtra("id_user", -1));
        assertEquals(before, prefs.getString("users", null));
    }

    @Test
    public void notificationOnArmsTheReceiversAlarm() {
        Settings s = open(0);
        // Notification starts off for Ann, so one click turns it on.
        s.findViewById(R.id.notification_checkBox).performClick();
        s.findViewById(R.id.ok).performClick();
        assertTrue(stored(0).notification);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The first trigger falls within the next day, and the alarm repeats daily.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        Intent armed = shadowOf(alarm.operation).getSavedIntent();
        // The receiver's own helper builds the PendingIntent for this profile with "am"; a
        // matching intent filter and request code mean both resolve to the same PendingIntent.
        PendingIntent answered = NotificationReceiveTOB.getPedingIntent(ctx, stored(0), "am");
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(NotificationReceiveTOB.class.getName(), armed.getComponent().getClassName());
        assertTrue(armed.filterEquals(shadowOf(answered).getSavedIntent()));
        assertEquals(shadowOf(answered).getSavedIntent().getExtras().keySet(), armed.getExtras().keySet());
        assertEquals(shadowOf(answered).getRequestCode(), shadowOf(alarm.operation).getRequestCode());
    }

    @Test
    public void deleteRemovesTheProfileButNeverTheLast() {
        // Three profiles, Ann 0, Bob 1 and Max 2, with Max current.
        store(prefs, "Bob", 1990, 6, 30);
        Users users = store(prefs, "Max", 1991, 2, 5);
        users.setCurrentUserID(2);

        Settings s = open(0);   // a profile before the current one: the current moves up
        s.findViewById(R.id.bdelete).performClick();
        assertEquals(s.getString(R.string.setting_users_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting a profile before the current one returns RESULT_FIRST_USER and the current
        // profile's new index, 2 - 1 = 1.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(s).getResultCode());
        assertEquals(1, shadowOf(s).getResultIntent().getIntExtra("id_user", -1));
        assertEquals("Bob Max", stored(0).name + " " + stored(1).name);
        assertEquals("Max", new Users(prefs, 0).getSelectedUser().name);

        s = open(1);            // the current profile: the first becomes current
        s.findViewById(R.id.bdelete).performClick();
        // Deleting the current profile returns RESULT_OK with id_user 0, and Bob, now first,
        // becomes current.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(0, shadowOf(s).getResultIntent().getIntExtra("id_user", -1));
        assertFalse(shadowOf(s).getResultIntent().getBooleanExtra("flag", true));
        assertEquals(1, new Users(prefs, 0).getSizeUsers());

        // With one profile left, delete keeps it and it stays current.
        s = open(0);            // the last one stays
        s.findViewById(R.id.bdelete).performClick();
        assertEquals("Bob", new Users(prefs, 0).getSelectedUser().name);
        assertEquals(1, new Users(prefs, 0).getSizeUsers());
    }
}
