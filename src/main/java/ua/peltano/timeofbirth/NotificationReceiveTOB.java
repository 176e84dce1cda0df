/*
 * Receives broadcasts and branches on the int extra "action": with no such extra it re-arms daily
 * alarms from the stored users, 0 posts a horoscope reminder and 1 posts a biorhythm summary. The
 * static alarm setters build PendingIntents whose action, request code and extras carry everything
 * the later broadcast needs, so each notification branch reads only the intent and not stored
 * users. Both notification branches post through notify, tagged with the user's truncated
 * registration time, so a new notification of one kind replaces the earlier one for that user.
 * Before re-arming, AutoStart may first migrate an old preference store through Users.
 */
package ua.peltano.timeofbirth;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ua.peltano.timeofbirth.tools.Language;

public class NotificationReceiveTOB extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "action" extra yields -1, so an intent without that extra triggers the re-arm;
        // any value other than -1, 0 or 1 does nothing.
        switch (intent.getIntExtra("action", -1)) {
            case -1:
                AutoStart(context);
                break;
            case 0:
                sendNOTIFY(context, intent);
                break;
            case 1:
                notifyBio(context, intent);
                break;
            default:
                break;
        }
    }

    private void AutoStart(Context context) {
        // Users reads the "settings" preferences with language 0 as the fallback; if nothing is
        // stored, it builds one placeholder user whose notification flags are false, so no alarm
        // is set.
        Users users = new Users(context.getSharedPreferences("settings", Context.MODE_PRIVATE), 0);
        // A "users" key in the store opened with a null name triggers migration; covertOldBaseUser
        // replaces the list, sets the horoscope alarms itself and clears that store, so the
        // migration runs once.
        if (context.getSharedPreferences((String) null, Context.MODE_PRIVATE).contains("users"))
            users.covertOldBaseUser(context.getSharedPreferences((String) null, Context.MODE_PRIVATE), context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarms are registered again for each user whose flag is on; setting an alarm with a
        // matching PendingIntent replaces the earlier one instead of adding a second.
        for (Users.UserModel userModel : users.getUsersList()){
            if (userModel.notification)
                setRepeatingAlarm(context, userModel.notification_hours, userModel.notification_minutes, userModel, alarmManager);
            if (userModel.notification_bio)
                setRepeatingAlarmBio(context, 7, 30, userModel, alarmManager);
        }
    }

    public static void setRepeatingAlarm(Context context, int hours, int minutes, Users.UserModel user, AlarmManager alarmManager){
        // The "am" string goes only into the "action2" extra, which this receiver does not read.
        PendingIntent alarmIntent = getPedingIntent(context, user, "am");

        // The start is today at hours:minutes with seconds zeroed, or tomorrow when that time has
        // passed, so a re-arm does not fire at once.
        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, hours);
        alarmStartTime.set(Calendar.MINUTE, minutes);
        alarmStartTime.set(Calendar.SECOND, 0);
        // Example: at 10:15 with hours 9 and minutes 0, 09:00:00 today is before now, so the first
        // trigger moves to 09:00 tomorrow; milliseconds keep their current value.
        if (alarmStartTime.before(Calendar.getInstance())) alarmStartTime.add(Calendar.DAY_OF_MONTH, 1);
        // RTC does not wake the device. The interval is one day.
        alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Uses the same scheduling as setRepeatingAlarm but with the biorhythm PendingIntent, so one
     * user's two alarms can exist side by side.
     */
    public static void setRepeatingAlarmBio(Context context, int hours, int minutes, Users.UserModel user, AlarmManager alarmManager){
        PendingIntent alarmIntent = getPedingIntentBio(context, user, "am");
        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, hours);
        alarmStartTime.set(Calendar.MINUTE, minutes);
        alarmStartTime.set(Calendar.SECOND, 0);
        if (alarmStartTime.before(Calendar.getInstance())) alarmStartTime.add(Calendar.DAY_OF_MONTH, 1);
        alarmManager.setRepeating(AlarmManager.RTC, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Identity of the user's biorhythm alarm is its action (regTimeInMillis as text plus "bio", so
     * it does not replace the horoscope alarm of getPedingIntent) plus request code. The birth data
     * travels as extras, so notifyBio needs no stored users.
     */
    public static PendingIntent getPedingIntentBio(Context context, Users.UserModel user, String s){
        Intent myIntent = new Intent(context, NotificationReceiveTOB.class);
        myIntent.setAction(user.regTimeInMillis + "bio");
        myIntent.putExtra("action2", s);
        myIntent.putExtra("action", 1);
        // The narrowing cast keeps the low 32 bits of regTimeInMillis; that value becomes the
        // request code here and later the notification tag and the content-intent request code.
        int uniqueID = (int) user.regTimeInMillis;
        myIntent.putExtra("uniqueLocalID", uniqueID);
        myIntent.putExtra("regTime", user.regTimeInMillis);
        myIntent.putExtra("name", user.name);
        myIntent.putExtra("num_lang", user.num_lang);

        // Birth fields are copied when the alarm is armed, so a later edit to the birth date
        // reaches the alarm only after it is set again.
        myIntent.putExtra("b_hours", user.b_hours);
        myIntent.putExtra("b_minutes", user.b_minutes);
        myIntent.putExtra("b_day", user.b_day);
        myIntent.putExtra("b_month", user.b_month);
        myIntent.putExtra("b_year", user.b_year);
        myIntent.putExtra("bio_type_range", user.bio_type_range);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same identity, so the alarm
        // always carries the extras from this call.
        return PendingIntent.getBroadcast(context, uniqueID, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Horoscope counterpart: the action is regTimeInMillis as text alone and "action" is 0; it
     * carries the sign number in "horosn" for the large icon, but no birth date.
     */
    public static PendingIntent getPedingIntent(Context context, Users.UserModel user, String s){
        Intent myIntent = new Intent(context, NotificationReceiveTOB.class);
        myIntent.setAction(user.regTimeInMillis + "");
        myIntent.putExtra("action2", s);
        myIntent.putExtra("action", 0);
        myIntent.putExtra("num_lang", user.num_lang);
        // Long.intValue gives the same low 32 bits as the cast in getPedingIntentBio, so a user's
        // two alarms share the request code and differ only by action.
        int uniqueID = new Long(user.regTimeInMillis).intValue();
        myIntent.putExtra("uniqueLocalID", uniqueID);
        myIntent.putExtra("regTime", user.regTimeInMillis);
        myIntent.putExtra("name", user.name);
        myIntent.putExtra("horosn", user.num_horos);
        return PendingIntent.getBroadcast(context, uniqueID, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Rebuilds a UserModel from the extras (the defaults apply only when an extra is missing),
     * rates the three cycles for today and posts a notification only for a notable day.
     */
    public void notifyBio(Context context, Intent intent){
        Resources resources = context.getResources();
        // The constructor also picks a random bColor; that value travels with userModel in the
        // "user" extra to the Biorhythms activity.
        Users.UserModel userModel = new Users.UserModel(intent.getStringExtra("name"));
        userModel.b_day = intent.getIntExtra("b_day", 23);
        userModel.b_month = intent.getIntExtra("b_month", 11);
        userModel.b_year = intent.getIntExtra("b_year", 1992);
        userModel.b_hours = intent.getIntExtra("b_hours", 8);
        userModel.b_minutes = intent.getIntExtra("b_minutes", 0);
        userModel.num_lang = intent.getIntExtra("num_lang", 0);
        userModel.bio_type_range = intent.getIntExtra("bio_type_range", 0);

        // b_month is zero-based, as GregorianCalendar expects, which matches the migration that
        // subtracts 1 from the old month.
        Calendar dateBirth = new GregorianCalendar(userModel.b_year, userModel.b_month, userModel.b_day, userModel.b_hours, userModel.b_minutes);
        Calendar currentTime = Calendar.getInstance();
        // Only the hour and minute are fixed at 12:00; seconds and milliseconds keep the current
        // time.
        currentTime.set(Calendar.HOUR_OF_DAY, 12);
        currentTime.set(Calendar.MINUTE, 0);
        // The 720 subtracted below is twelve hours in minutes, so the state is checked at the
        // minute count twelve hours before today's noon.
        int currentDayTimeMin = Biorhythms.getMinutes(dateBirth.getTimeInMillis(), currentTime.getTimeInMillis(), 0);
        String body = "";
        // The index order is fixed at 0 intellect, 1 emotional and 2 physical, and it matches
        // names below and the lookups in getList.
        int[] arr = {
                Biorhythms.checkStateOfDayMinute(currentDayTimeMin - (720), Biorhythms.TypeBiorhy.INTT),
                Biorhythms.checkStateOfDayMinute(currentDayTimeMin - (720), Biorhythms.TypeBiorhy.EMO),
                Biorhythms.checkStateOfDayMinute(currentDayTimeMin - (720), Biorhythms.TypeBiorhy.PHY)
        };
        String[] names = {
                resources.getString(R.string.intellect),
                resources.getString(R.string.emotional),
                resources.getString(R.string.physical)
        };

        // States other than 0, 1 and 2 are ignored.
        int peakCount = 0, criticalCount = 0, badCount = 0;
        for (int i = 0; i < arr.length; i++)
            switch (arr[i]){
                case 0:
                    badCount++;
                    break;
                case 1:
                    criticalCount++;
                    break;
                case 2:
                    peakCount++;
                    break;
            }

        // Precedence: any state 1 wins; then all three in state 2 (peakCount > 2 needs all three);
        // then at least two in state 0.
        if (criticalCount > 0) body = resources.getString(R.string.critical_days) + getList(1, arr, names);
        else if (peakCount > 2) body =  resources.getString(R.string.pik_days) + getList(2, arr, names);
        else if (badCount > 1) body = resources.getString(R.string.bad_days) + getList(0, arr, names);

        // Example: states {0, 2, 0} give badCount 2 and no state 1, so the body lists "physical,
        // intellect;". States {2, 2, 0} match no rule, so body stays empty and nothing is posted.
        if (body.isEmpty()) return;

        Bitmap icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);
        // notify_bio_body is a format string whose argument is the name with a period appended.
        String title = resources.getString(R.string.notify_bio_body, (intent.getStringExtra("name") + "."));

        // The content intent opens Biorhythms, and the share action wraps a chooser; both use the
        // same request code, but their intents differ in component, so FLAG_UPDATE_CURRENT does
        // not merge them.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setLargeIcon(icon)
                .setContentIntent(
                        PendingIntent.getActivity(
                                context,
                                intent.getIntExtra("uniqueLocalID", -1),
                                new Intent(context,
                                        Biorhythms.class).putExtra("user", userModel)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body)
                        .setBigContentTitle(title))
                .addAction(R.drawable.ic_share_white_36dp, resources.getString(R.string.action_share),
                        PendingIntent.getActivity(context, intent.getIntExtra("uniqueLocalID", -1),
                                Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body + " " + "(" + resources.getString(R.string.shart_info_link) + ")"), null),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);

        // Kind 1 keeps this notification apart from the same user's horoscope notification.
        notify(context, intent.getIntExtra("uniqueLocalID", -1), 1, b.build());
    }

    /**
     * Joins the names whose state equals id, checking physical, then emotional, then intellect,
     * separated by commas and ended with a semicolon; with no match it returns an empty string.
     * Example: arr {1, 0, 1} with id 1 gives names[2] + ", " + names[0] + ";".
     */
    public String getList(int id, int[] arr, String[] names){
        String list = "";
        if (arr[2] == id) {
            if (!list.isEmpty()) list += ", ";
            list += names[2];
        }
        if (arr[1] == id) {
            if (!list.isEmpty()) list += ", ";
            list += names[1];
        }
        if (arr[0] == id) {
            if (!list.isEmpty()) list += ", ";
            list += names[0];
        }
        if (!list.isEmpty()) list += ";";
        return list;
    }

    private static void sendNOTIFY(Context context, Intent intent) {
        Resources resources = context.getResources();
        // The language is switched only for values 0 and 1; any other value leaves the current
        // setting.
        switch (intent.getIntExtra("num_lang", 0)){
            case 0:
                Language.setLanguage(context, 0);
                break;
            case 1:
                Language.setLanguage(context, 1);
                break;
            default: break;
        }
        Intent resultIntent = new Intent(context, MainActivity.class);
        // regTime falls back to 0 when absent; MainActivity receives it as INTENT_ID_USER to pick
        // the user.
        resultIntent.putExtra("INTENT_ID_USER", intent.getLongExtra("regTime", 0));
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // With a declared parent, index 0 is that parent's intent, so it receives the user id too;
        // with no parent, index 0 is resultIntent itself.
        stackBuilder.editIntentAt(0).putExtra("INTENT_ID_USER", intent.getLongExtra("regTime", 0));
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(intent.getIntExtra("uniqueLocalID", -1), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setLights(Color.CYAN, 1, 0)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(
                        BitmapFactory.decodeResource(resources, resources.getIdentifier(
                                "h" + intent.getIntExtra("horosn", 0),
                                "drawable",
                                "ua.peltano.timeofbirth")))
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("♔" + intent.getStringExtra("name") + resources.getString(R.string.horay_birth_end) + "!")
                .setContentText(resources.getString(R.string.you_horay_day_end))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.you_horay_day_end)))
                .setTicker("♔" + intent.getStringExtra("name") + resources.getString(R.string.horay_birth_end) + "!");

        notify(context, intent.getIntExtra("uniqueLocalID", -1), 0, notificationBuilder.build());
    }

    private static int getNotificationIcon() {
        // LOLLIPOP and later use the status-bar icon resource; earlier versions use the launcher
        // icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_onesignal_default : R.mipmap.ic_launcher;
    }

    /**
     * A user's notifications share the tag; kind 0 (horoscope) and 1 (biorhythms) keep them apart.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(Context context, int id, int kind, Notification notification) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below ECLAIR the two-argument form takes no tag, so kind is not used and id alone
        // identifies the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
            manager.notify("" + id, kind, notification);
        else
            manager.notify(id, notification);
    }
}
