package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private Application app;
    private SharedPreferences settings;
    private ShadowAppWidgetManager widgets;
    private Users.UserModel user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Born on the day ten days from now, 1990, at 23:59.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.DAY_OF_MONTH, 10);
        user = new Users.UserModel("Anna");
        user.b_day = birthday.get(Calendar.DAY_OF_MONTH);
        user.b_month = birthday.get(Calendar.MONTH);
        user.b_year = 1990;
        user.b_hours = 23;
        user.b_minutes = 59;
        user.num_horos = 4;
        Users users = new Users(settings, 0);
        users.addUser(user);
        users.saveBaseForce();
    }

    private Users.UserModel stored() {
        return new Users(settings, 0).getUsersList().get(0);
    }

    /** Opens the configuration screen for the widget as the host does and returns its profile list. */
    private ListView configure(Class<? extends Activity> screen, int widgetId) {
        Intent intent = new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whole days from now to that day at the profile's birth time, 23:59. */
    private static int daysTo(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 0);
        return (int) Math.floor((day.getTimeInMillis() - System.currentTimeMillis()) / 86400000.0);
    }

    private static void delete(AppWidgetProvider provider, int widgetId) {
        provider.onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void lifeWidgetConfiguredForAProfileCountsDownToTheBirthdayUntilDeleted() throws Exception {
        int id = widgets.createWidget(Widget_lifebirth.class, R.layout.widget_lifebirth2);
        ListView list = configure(ConfigurationWidgetDialog.class, id);
        View row = list.getChildAt(1);
        assertEquals(user.b_day + "." + (user.b_month + 1) + ".1990", text(row, R.id.descr));
        shadowOf(list).performItemClick(0);   // the header with the interval: no profile
        assertEquals(-1, stored().widget_life_birthID);
        shadowOf(list).performItemClick(1);

        View widget = widgets.getViewFor(id);
        assertEquals("Anna", text(widget, R.id.widget_life_name));
        Bitmap sign = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_life_image)).getDrawable()).getBitmap();
        assertTrue(sign.sameAs(BitmapFactory.decodeResource(app.getResources(), R.drawable.h4)));
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.DAY_OF_MONTH, 10);
        int days = daysTo(birthday);
        assertTrue(text(widget, R.id.widget_life_text).startsWith(days + "|"));
        assertEquals(id, stored().widget_life_birthID);
        // The update alarm redraws the whole widget.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", text(widgets.getViewFor(id), R.id.w_name));
        assertTrue(text(widgets.getViewFor(id), R.id.w_doBirth).startsWith(days + "|"));

        int second = widgets.createWidget(Widget_lifebirth.class, R.layout.widget_lifebirth2);
        shadowOf(configure(ConfigurationWidgetDialog.class, second)).performItemClick(1);
        assertEquals(app.getString(R.string.error_widget_busy), ShadowToast.getTextOfLatestToast());
        assertEquals(id, stored().widget_life_birthID);

        delete(widgets.getAppWidgetProviderFor(id), id);
        assertEquals(-1, stored().widget_life_birthID);
    }

    @Test
    public void lifeWidgetForABirthdayEarlierThisMonthCountsToNextYear() {
        // Born on the 1st of this month: this year's birthday has passed, or is today on the 1st.
        Users users = new Users(settings, 0);
        users.getUser(0).b_day = 1;
        users.getUser(0).b_month = Calendar.getInstance().get(Calendar.MONTH);
        users.saveBaseForce();
        int id = widgets.createWidget(Widget_lifebirth.class, R.layout.widget_lifebirth2);
        shadowOf(configure(ConfigurationWidgetDialog.class, id)).performItemClick(1);

        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        next.set(Calendar.DAY_OF_MONTH, 1);
        assertTrue(text(widgets.getViewFor(id), R.id.widget_life_text).startsWith(daysTo(next) + "|"));
    }

    /** The hour of the "HH:mm" part of the widget's time text. */
    private static int hour(View widget, int id, int part) {
        return Integer.parseInt(text(widget, id).split("\\|")[part].split(":")[0]);
    }

    @Test
    public void bioWidgetConfiguredForAProfileShowsTheThreeValuesUntilDeleted() {
        // In a time zone where it is now 15:xx, the times are shown on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset)));
        try {
            bioWidget();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void bioWidget() {
        int id = widgets.createWidget(WidgetBio.class, R.layout.widgetbio);
        shadowOf(configure(WidgetConfigureActivityBio.class, id)).performItemClick(1);

        View widget = widgets.getViewFor(id);
        assertEquals("Anna", text(widget, R.id.wb_textview_titul));
        assertTrue(hour(widget, R.id.bio_text_date, 1) >= 15);
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.set(1990, user.b_month, user.b_day, 23, 59);
        long minutes = (System.currentTimeMillis() - birth.getTimeInMillis()) / 60000;
        int[] ids = {R.id.tv_biorhy_phy, R.id.tv_biorhy_emo, R.id.tv_biorhy_intt};
        int[] periods = {23, 28, 33};
        for (int i = 0; i < 3; i++) {
            float shown = Float.parseFloat(text(widget, ids[i]).replaceAll("[()%]", "").replace(',', '.'));
            assertEquals(Math.sin(2 * Math.PI * minutes / (periods[i] * 1440)) * 100, shown, 0.15);
        }
        // The timer's redraw of the small layout, and of the large one after a resize.
        app.sendBroadcast(new Intent(app, WidgetBio.class).setAction("update_all_widgets"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hour(widgets.getViewFor(id), R.id.tvWeget01time, 1) >= 15);
        Bundle large = new Bundle();
        large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, large);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hour(widgets.getViewFor(id), R.id.tvWeget01time, 0) >= 15);
        assertEquals(id, stored().widget_bio_birthID);

        int second = widgets.createWidget(WidgetBio.class, R.layout.widgetbio);
        shadowOf(configure(WidgetConfigureActivityBio.class, second)).performItemClick(1);
        assertEquals(app.getString(R.string.bio_has_widget), ShadowToast.getTextOfLatestToast());

        delete(widgets.getAppWidgetProviderFor(id), id);
        assertEquals(-1, stored().widget_bio_birthID);
    }
}
