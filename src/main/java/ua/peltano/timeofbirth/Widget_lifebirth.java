/*
 * Draws home-screen widgets that each show one stored profile's name, zodiac icon, colours and a
 * countdown to its next birthday, with a progress bar across a 365-day year. When the first widget
 * is added, a repeating alarm is set that broadcasts UPDATE_ALL_WIDGETS, and onReceive turns that
 * broadcast into a redraw of every instance. Each redraw reloads profiles and colours through
 * loadDate, picks a layout and scale from the widget's cell size, then builds RemoteViews for the
 * profile whose widget id matches. Deleting a widget unlinks it from its profile, and removing the
 * last one cancels the alarm and clears the widget settings.
 */
package ua.peltano.timeofbirth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import java.util.Calendar;

public class Widget_lifebirth extends AppWidgetProvider {
    /**
     * Scratch value holding the unscaled pixel size of one image; updateWidget reuses it for two
     * images in a row.
     */
    private int intresize;
    private SharedPreferences settings;
    private Users users;
    private String[] horoscope_color;
    /**
     * Set by dobirth as a side effect and read by updateWidget right after, so it only holds the
     * value for the profile rendered last.
     */
    private int progressbar;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Intent updater = new Intent(context, Widget_lifebirth.class);
        updater.setAction(UPDATE_ALL_WIDGETS);
        // Request code 9999 and this action must match onDisabled so that its cancel finds this
        // PendingIntent; FLAG_CANCEL_CURRENT drops any earlier one first.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9999, updater, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires at once and then every interval in milliseconds from settings, 60000 (one minute)
        // by default; RTC does not wake a sleeping device, so an alarm due during sleep arrives on
        // wake.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), settings.getInt("widget_lifebirth_updatetime", 60000), pendingIntent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The system may create a fresh provider for each broadcast, so the fields must be
        // reloaded here before updateWidget reads them.
        loadDate(context);
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Slot 0 carries a layout resource id as a double and slot 1 the scale; a resource id is
        // an int, so the cast gives back the exact id.
        double[] minResize = reSizeRemoteViews(context, minWidth, minHeight, appWidgetId, appWidgetManager);
        updateWidget(context, appWidgetManager, appWidgetId, (int) minResize[0], minResize[1]);

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (appWidgetIds.length != 0) loadDate(context);
        for (int appWidgetId : appWidgetIds) {
            int minWidth = 0;
            int minHeight = 0;
            // Before API 16 there are no size options, so both sizes stay 0, which getCellsForSize
            // maps to 1 cell: the smallest layout at scale 1.0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            }
            double[] minResize = reSizeRemoteViews(context, minWidth, minHeight, appWidgetId, appWidgetManager);
            updateWidget(context, appWidgetManager, appWidgetId, (int) minResize[0], minResize[1]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        if (appWidgetIds.length != 0) loadDate(context);
        // A widget id is linked to at most one profile, so the search stops after the first match
        // is reset to -1 (no widget) and saved.
        for (int appWidgetId : appWidgetIds) for (Users.UserModel user : users.getUsersList())
            if (user.widget_life_birthID == appWidgetId) {
                user.widget_life_birthID = -1;
                users.saveBase();
                break;
            }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Intent updater = new Intent(context, Widget_lifebirth.class);
        updater.setAction(UPDATE_ALL_WIDGETS);
        // Flags 0 here; action, component and request code equal those in onEnabled, which is what
        // lets cancel match and stop the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 9999, updater, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With both keys gone, a widget added later starts from the code defaults: 60000 ms and
        // display mode 2.
        settings.edit().remove("widget_lifebirth_updatetime").commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("widget_lifebirth_select").commit();
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int _layout, double resize) {
        // If no profile holds this widget id, updateAppWidget is never called and the widget keeps
        // what it showed before.
        for (Users.UserModel user : users.getUsersList()) {
            if (user.widget_life_birthID == appWidgetId) {
                GradientDrawable bColor = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{setAlphaColor(100, user.bColor), Color.parseColor("#903a4b57")});
                // mutate gives this drawable its own state, so the colour and stroke set below do
                // not reach other users of the same resource.
                GradientDrawable border = (GradientDrawable) context.getResources().getDrawable(R.drawable.back_widget_ico).mutate();
                // Each horoscope_color entry must be six hex digits, since an alpha byte is
                // prefixed (0x10 fill, 0x25 stroke), and num_horos must be a valid index.
                border.setColor(Color.parseColor("#10" + horoscope_color[user.num_horos]));
                border.setStroke((int) (context.getResources().getDimension(R.dimen.border) * resize), Color.parseColor("#25" + horoscope_color[user.num_horos]));

                Intent configIntent = new Intent(context, MainActivity.class);
                configIntent.putExtra("INTENT_ID_USER", user.regTimeInMillis);
                configIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // A request code per profile, from regTimeInMillis cut to int, keeps each
                // profile's PendingIntent separate; PendingIntents differing only in extras would
                // share one INTENT_ID_USER.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, new Long(user.regTimeInMillis).intValue(), configIntent, 0);

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), _layout);
                remoteViews.setTextViewText(R.id.w_name, user.name);
                remoteViews.setInt(R.id.back_top, "setBackgroundColor", user.bColor);
                intresize = (int) context.getResources().getDimension(R.dimen.size_b_check2);
                // Bitmap side is the dimension times the scale, e.g. a 40 px dimension at scale
                // 1.5 gives a 60×60 bitmap.
                remoteViews.setImageViewBitmap(R.id.back_logo, convertToBitmap(bColor, (int) (intresize * resize), (int) (intresize * resize)));
                intresize = (int) context.getResources().getDimension(R.dimen.size_border_ico_nav2);
                remoteViews.setImageViewBitmap(R.id.ico_wall_image, convertToBitmap(border, (int) (intresize * resize), (int) (intresize * resize)));
                remoteViews.setImageViewResource(R.id.ico_wall, context.getResources().getIdentifier("h" + user.num_horos, "drawable", "ua.peltano.timeofbirth"));
                // Must run before setProgressBar, because dobirth is what computes progressbar.
                remoteViews.setTextViewText(R.id.w_doBirth, dobirth(user));
                // Maximum is 8760, the hours in 365 days.
                remoteViews.setProgressBar(R.id.progressBar, 365 * 24, progressbar, false);
                remoteViews.setOnClickPendingIntent(R.id.back_top, pendingIntent);
                // updateAppWidget replaces the whole view, which is why every part is set on each
                // redraw.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        // Only this custom action is handled here; standard widget broadcasts are dispatched by
        // super.onReceive above.
        if (action.equalsIgnoreCase(UPDATE_ALL_WIDGETS)) {
            ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);

            // A full redraw (onUpdate loads the profiles itself): updateAppWidget replaces the whole widget, so a frame with only the
            // countdown would drop the name, icon and colours.
            onUpdate(context, mgr, appWidgetIds);
        }
    }

    private void loadDate(Context context) {
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        users = new Users(settings, 0);
        horoscope_color = context.getResources().getStringArray(R.array.horoscope_color);
    }

    /**
     * Builds the countdown from right to left: mode 2 or 3 gives minutes, modes 1–3 prepend hours,
     * modes 0–3 prepend the bold day count, giving e.g. "2|14:24"; any other mode yields an empty
     * string and a full progress bar.
     */
    Spanned dobirth(Users.UserModel user) {
        int select = settings.getInt("widget_lifebirth_select", 2);
        double days = 0;
        String s_days = "";
        int birh_month = user.b_month + 1;
        int birth_day = user.b_day;
        // After the +1 and -1, birh_month equals b_month, the zero-based month that Calendar
        // expects.
        birh_month--;

        Calendar date = Calendar.getInstance();
        Calendar b_date_1 = Calendar.getInstance();

        int m_1 = date.get(Calendar.MONTH);
        int d_1 = date.get(Calendar.DAY_OF_MONTH);

        // year of the next birthday
        if (m_1 < birh_month) d_1 = b_date_1.get(Calendar.YEAR);
        // d_1 held today's day and now holds the target year; the else binds to the inner if, so
        // on the birthday itself or later that month the target moves to next year, and earlier in
        // the month it stays this year.
        if (m_1 == birh_month) if (d_1 >= birth_day) d_1 = b_date_1.get(Calendar.YEAR) + 1;
        else d_1 = b_date_1.get(Calendar.YEAR);
        if (m_1 > birh_month) d_1 = b_date_1.get(Calendar.YEAR) + 1;

        // Target is the birthday at the birth hour and minute with seconds 0; milliseconds are
        // left as they were in the calendar.
        b_date_1.set(d_1, birh_month, birth_day, user.b_hours, user.b_minutes, 0);
        double data1 = (double) b_date_1.getTimeInMillis() - (double) date.getTimeInMillis();

        if (select == 2 || select == 3) {
            double minutes;
            // Example: 62.4 hours left rounds to 62, remainder 0.4 gives 24 minutes; 10.75 hours
            // rounds to 11, remainder −0.25 gives 60 − 15 = 45.
            double data2 = data1 / 3600000;
            int data_hours = (int) Math.round(data2);
            double hours_tmp = data2 - data_hours;
            if (hours_tmp < 0) minutes = 60 - (data_hours - data2) * 60; else minutes = hours_tmp * 60;
            // Rounding after subtracting 0.495 acts as a floor, so 23.9 minutes shows as 23.
            s_days = ":" + (int) Math.round(minutes - 0.495);
        }
        if (select == 1 || select == 2 || select == 3) {
            // Example: 2.6 days rounds to 3, remainder −0.4 gives 24 − 9.6 = 14.4 hours, shown as
            // 14 after the −0.5 rounding.
            double data2 = data1 / 86400000;
            int d = (int) Math.round(data2);
            double hours_tmp = data2 - d;
            if (hours_tmp < 0) {
                hours_tmp = 24 - (d - data2) * 24;
            } else hours_tmp *= 24;
            s_days = "|" + (int) Math.round(hours_tmp - 0.5) + s_days;
        }
        if (select == 0 || select == 1 || select == 2 || select == 3) {
            double data2 = data1 / 86400000;
            // Rounding after subtracting 0.5 acts as a floor: 2.6 days gives 2, so the full text
            // here is "<b>2</b>|14:24".
            days = Math.round(data2 - 0.5);
            s_days = "<b>" + (int) days + "</b>" + s_days;
        }
        // Counts whole days only: 2 days left gives 8760 − 48 = 8712.
        progressbar = (365 * 24) - ((int) days * 24);

        return Html.fromHtml(s_days);
    }

    public int setAlphaColor(int alpha, int baseColor) {
        // Keeps the RGB bits and puts alpha in the top byte, e.g. alpha 100 on 0xFF3A4B57 gives
        // 0x643A4B57; alpha should be 0–255 or it spills past the top byte.
        int rgb = 0x00ffffff & baseColor; //выключаем прозрачность
        alpha <<= 24;  //тягаем
        return (alpha | rgb);
    }

    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        // Width and height must be positive, or createBitmap throws.
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // Bounds stretch the drawable to fill the whole bitmap.
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    private double[] reSizeRemoteViews(Context context, int minWidth, int minHeight, int appWidgetId, AppWidgetManager appWidgetManager) {
        // Rows come from the height and columns from the width.
        int row = getCellsForSize(minHeight);
        int column = getCellsForSize(minWidth);

        // Example: 250×180 dp gives 3 columns and 2 rows, so the middle layout at scale 1.5; 4
        // columns and 2 rows pick the largest at 2.0.
        if (column > 3 && row > 1) {
            return new double[]{R.layout.widget_lifebirth2_3x2, 2.0};
        } else if (column > 2 && row > 1) {
            return new double[]{R.layout.widget_lifebirth2_pl, 1.5};
        } else return new double[]{R.layout.widget_lifebirth2, 1.0};
    }

    private static int getCellsForSize(int size) {
        // Returns the smallest n − 1 with 70n − 30 ≥ size: 110 gives 1, 180 gives 2, 250 gives 3,
        // and 0 gives 1.
        int n = 2;
        while (70 * n - 30 < size) ++n;
        return n - 1;
    }

    /**
     * The same string is set on the alarm intent and checked in onReceive, so the two must stay
     * equal.
     */
    final String UPDATE_ALL_WIDGETS = "update_all_widgets";
}
