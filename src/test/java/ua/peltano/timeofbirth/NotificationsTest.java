/*
 * Fires NotificationReceiveTOB's horoscope and biorhythm PendingIntents, and a boot broadcast,
 * inside Robolectric. The tests then read back what the shadow NotificationManager and
 * AlarmManager hold. Delivery goes through the main looper, so every send is followed by idling it
 * before anything is checked. For the biorhythm cases the test searches birth dates until today's
 * three rhythm states form the wanted pattern, and that date decides which text, if any, is
 * posted.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import ua.peltano.timeofbirth.Biorhythms.TypeBiorhy;

/**
 * Native graphics gives real pixel data, which lets the notification's large icon be compared with
 * a decoded drawable using sameAs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * All notifications the shadow manager currently holds.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Only name and regTime are set. regTime is what ties notifications, alarm actions and the
     * opened screen back to this profile.
     */
    private static Users.UserModel profile(String name, long regTime) {
        Users.UserModel user = new Users.UserModel(name);
        user.regTimeInMillis = regTime;
        return user;
    }

    @Test
    public void horoscopeAlarmPostsTheNotificationThatOpensTheProfile() throws Exception {
        Users.UserModel user = profile("Anna", 1234567L);
        // Sign 4 should select drawable h4 as the notification's large icon.
        user.num_horos = 4;
        NotificationReceiveTOB.getPedingIntent(app, user, "am").send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = posted().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("Anna"));
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        assertTrue(icon.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.h4)));
        // The content intent wraps a back stack of intents. Its last entry, the one that opens, is
        // MainActivity with the profile's regTime as INTENT_ID_USER.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        Intent main = stack[stack.length - 1];
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1234567L, main.getLongExtra("INTENT_ID_USER", 0));
    }

    /** The states (intellect, emotional, physical) of today for someone born `days` days ago at midnight. */
    private static int[] statesToday(int days, Calendar birth) {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // The caller's Calendar is overwritten in place, so after the call it holds the birth date
        // that was tried.
        birth.setTimeInMillis(noon.getTimeInMillis());
        birth.add(Calendar.DAY_OF_MONTH, -days);
        birth.set(Calendar.HOUR_OF_DAY, 0);
        // Birth is at midnight and the reference time is noon, so the 720 minutes taken off are
        // exactly that 12-hour gap.
        int m = Biorhythms.getMinutes(birth.getTimeInMillis(), noon.getTimeInMillis(), 0) - 720;
        return new int[]{Biorhythms.checkStateOfDayMinute(m, TypeBiorhy.INTT),
                Biorhythms.checkStateOfDayMinute(m, TypeBiorhy.EMO), Biorhythms.checkStateOfDayMinute(m, TypeBiorhy.PHY)};
    }

    /**
     * How many of the three rhythms are in the given state.
     */
    private static int count(int[] states, int state) {
        int n = 0;
        for (int s : states) if (s == state) n++;
        return n;
    }

    /** Sends the biorhythm alarm of someone for whom today's states match the kind; returns the text posted, or null. */
    private String bioNotification(int kind) throws Exception {
        Calendar birth = Calendar.getInstance();
        // Starts 10000 days back and moves one day further on each try, stopping at the first date
        // that fits. Kind 1 needs one rhythm in state 1 and two in state 2; kind 2 needs all three
        // in 2; kind 0 needs two in 0 and one in 2; any other kind needs two in 2 and one in 0.
        for (int days = 10000; ; days++) {
            int[] s = statesToday(days, birth);
            boolean match = kind == 1 ? count(s, 1) == 1 && count(s, 2) == 2
                    : kind == 2 ? count(s, 2) == 3
                    : kind == 0 ? count(s, 0) == 2 && count(s, 2) == 1
                    : count(s, 2) == 2 && count(s, 0) == 1;
            if (!match) continue;
            // regTime 5000 + kind gives each kind its own profile and notification tag, for
            // example 5001 for kind 1.
            Users.UserModel user = profile("Bob" + kind, 5000L + kind);
            user.b_year = birth.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, the same convention b_month uses.
            user.b_month = birth.get(Calendar.MONTH);
            user.b_day = birth.get(Calendar.DAY_OF_MONTH);
            NotificationReceiveTOB.getPedingIntentBio(app, user, "am").send();
            shadowOf(Looper.getMainLooper()).idle();
            // Posted under the tag of the profile's low regTime bits, beside its horoscope notification (id 0).
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("" + (5000 + kind), 1);
            // No notification under this tag with id 1 means the day counted as plain.
            if (n == null) return null;
            assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains("Bob" + kind));
            return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
    }

    @Test
    public void biorhythmAlarmPostsCriticalPeakOrLowDayAndNothingOnAPlainDay() throws Exception {
        // Kind 1 gives critical days and kind 2 a peak day listing all three rhythms, physical
        // first. Kind 0 gives bad days, and the -1 pattern posts nothing.
        assertTrue(bioNotification(1).startsWith(app.getString(R.string.critical_days)));
        assertEquals(app.getString(R.string.pik_days) + app.getString(R.string.physical) + ", "
                + app.getString(R.string.emotional) + ", " + app.getString(R.string.intellect) + ";", bioNotification(2));
        assertTrue(bioNotification(0).startsWith(app.getString(R.string.bad_days)));
        assertEquals(null, bioNotification(-1));

        // Each profile's notification opens its own biorhythms; its horoscope notification comes beside it.
        Notification first = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("5001", 1);
        assertEquals("Bob1", ((Users.UserModel) shadowOf(first.contentIntent).getSavedIntent().getSerializableExtra("user")).name);
        // Counting before and after shows the horoscope post under the same tag adds a
        // notification instead of replacing the biorhythm one.
        int shown = posted().size();
        NotificationReceiveTOB.getPedingIntent(app, profile("Bob1", 5001L), "am").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, posted().size());
    }

    @Test
    public void getListNamesTheMatchingRhythmsPhysicalFirst() {
        NotificationReceiveTOB receiver = new NotificationReceiveTOB();
        String[] names = {"i", "e", "p"};
        // Index 2, physical, is listed before index 0, intellect. States {1, 0, 1} matched against
        // 1 give "p, i;". In {2, 0, 1} only index 1 equals 0, giving "e;". When nothing matches,
        // the result is empty and has no semicolon.
        assertEquals("p, i;", receiver.getList(1, new int[]{1, 0, 1}, names));
        assertEquals("e;", receiver.getList(0, new int[]{2, 0, 1}, names));
        assertEquals("", receiver.getList(2, new int[]{1, 0, 1}, names));
    }

    @Test
    public void broadcastWithoutActionReArmsTheAlarmsOfProfilesThatHaveThemOn() {
        Users users = new Users(app.getSharedPreferences("settings", Context.MODE_PRIVATE), 0);
        // On has both notifications enabled and a chosen time; Off keeps its defaults. Only On's
        // alarms are expected back.
        Users.UserModel on = profile("On", 111L);
        on.notification = true;
        on.notification_bio = true;
        on.notification_hours = 18;
        on.notification_minutes = 45;
        users.addUser(on);
        users.addUser(profile("Off", 222L));
        users.saveBaseForce();

        // The boot broadcast makes the receiver set the alarms again from the stored profiles.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        // Two alarms, both for On: each intent's action starts with its regTime, 111, and each
        // repeats every 24 hours.
        assertEquals(2, alarms.size());
        List<Integer> kinds = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertTrue(intent.getAction().startsWith("111"));
            assertEquals(24 * 60 * 60 * 1000L, alarm.interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // The "action" extra tells the two alarms apart. Kind 0 fires at the profile's own
            // 18:45, and the other kind at a fixed 7:30.
            int kind = intent.getIntExtra("action", -1);
            kinds.add(kind);
            assertEquals(kind == 0 ? 18 : 7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(kind == 0 ? 45 : 30, at.get(Calendar.MINUTE));
        }
        // Both kinds must be present, so the two alarms are not the same kind twice.
        assertTrue(kinds.contains(0) && kinds.contains(1));
    }
}
