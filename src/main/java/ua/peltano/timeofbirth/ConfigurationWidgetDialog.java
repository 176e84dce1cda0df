/*
 * Lets the user bind a newly placed life-birth home screen widget to one saved person and choose
 * how often it refreshes. onCreate builds a list whose header holds an interval spinner and whose
 * rows come from UsersListAdapter. Tapping a free person runs onItemClick, which marks the person
 * as owned by this widget, saves the interval, draws the first widget state and schedules a
 * repeating update broadcast. dobirth builds the countdown text and also sets progressbar, so it
 * has to run before the progress bar is pushed to the widget. The result stays RESULT_CANCELED
 * unless a free person is picked.
 */
package ua.peltano.timeofbirth;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ua.peltano.timeofbirth.Users.UserModel;

public class ConfigurationWidgetDialog extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Loaded in onCreate from the same preferences; onItemClick reads the tapped person from it
     * and saves it back.
     */
    Users users;
    private SharedPreferences settings;
    /**
     * Zero means no widget id arrived with the intent.
     */
    int widgetID = 0;
    /**
     * Hours elapsed out of a 365-day year, written by dobirth and read right after it for the
     * widget progress bar.
     */
    int progressbar;
    /**
     * Carries the widget id back to the widget host with either result code.
     */
    Intent resultValue;
    private Spinner selectedUpdate;
    private AnalyticsApplication application;
    /**
     * Hex color strings indexed by horoscope number; a two-digit alpha is put in front of an entry
     * before it is parsed.
     */
    private String[] horoscope_color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setTheme(R.style.AppTheme_Lollipop);
        } else {
            setTheme(R.style.AppTheme_Lollipop1);
        }
        setTitle(R.string.title_activity_widget_life);

        settings = getSharedPreferences("settings", MODE_PRIVATE);
        application = (AnalyticsApplication) getApplication();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }
        // Without a widget id there is nothing to configure, so the activity closes.
        if (widgetID == 0)
            finish();

        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // Set first so that leaving before a pick reports cancel to the widget host.
        setResult(RESULT_CANCELED, resultValue);

        horoscope_color = getResources().getStringArray(R.array.horoscope_color);

        LinearLayout ll = new LinearLayout(this);
        // The header height is 40 dp converted to pixels through display density, e.g. 80 px at
        // density 2.
        ll.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, (int) (40 * this.getResources().getDisplayMetrics().density)));
        ll.setGravity(Gravity.CENTER);
        TextView textView = new TextView(this);
        textView.setText(R.string.title_dialog_widget);
        ll.addView(textView);

        selectedUpdate = new Spinner(this);
        selectedUpdate.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, this.getResources()
                .getStringArray(R.array.dialog_widget_minute)));
        // Restores the last saved interval index, defaulting to 2, which onItemClick maps to one
        // minute.
        selectedUpdate.setSelection(settings.getInt("widget_lifebirth_select", 2));
        ll.addView(selectedUpdate);

        ListView listView = new ListView(this);
        // Added before setAdapter, so the header becomes list position 0 and onItemClick subtracts
        // one to reach the person.
        listView.addHeaderView(ll);
        listView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        users = new Users(settings, 0);
        listView.setAdapter(new UsersListAdapter(this, users.getUsersList()));
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(Color.parseColor("#503c4e5b"));

        setContentView(listView);
    }

    /**
     * Paints a drawable onto a new ARGB bitmap of the given pixel size, so runtime-built gradients
     * can be handed to RemoteViews, which take bitmaps or resource ids but not drawable objects.
     */
    public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // Without bounds the drawable has an empty area and draws nothing.
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);
        return mutableBitmap;
    }

    /**
     * One row per saved person: name, birth date as day.month.year, and the horoscope icon on a
     * tinted circle; the horoscope number is kept as the row tag for onItemClick.
     */
    class UsersListAdapter extends BaseAdapter {

        private ArrayList<UserModel> users;
        private Context context;
        private String[] horoscope_color;
        private Resources res;

        public UsersListAdapter(Context context, ArrayList<UserModel> users) {
            this.context = context;
            this.users = users;
            this.res = context.getResources();
            horoscope_color = context.getResources().getStringArray(R.array.horoscope_color);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public UserModel getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every field is set again below so nothing from a
            // previous person remains.
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, R.layout.item_list_horos, null);
            }
            TextView name = convertView.findViewById(R.id.text1);
            ImageView image = convertView.findViewById(R.id.icon);
            TextView descr = convertView.findViewById(R.id.descr);
            ImageView card = convertView.findViewById(R.id.card);
            convertView.setBackgroundColor(users.get(position).bColor);
            card.setVisibility(View.INVISIBLE);
            name.setText(users.get(position).name);
            // b_month is zero-based, so one is added for display, e.g. stored 0 shows as 1.
            descr.setText(users.get(position).b_day + "."
                    + (users.get(position).b_month + 1) + "."
                    + users.get(position).b_year);
            // The icon is looked up by name, "h" followed by the horoscope number, e.g. h3.
            image.setImageResource(res.getIdentifier("h"
                            + users.get(position).num_horos, "drawable",
                    "ua.peltano.timeofbirth"));
            // mutate() gives this row its own drawable state, so recoloring does not change other
            // rows sharing the same background.
            GradientDrawable gd = (GradientDrawable) image.getBackground().mutate();
            // Fill uses alpha 20 and stroke alpha 50 (hex) in front of the six color digits.
            gd.setColor(Color.parseColor("#20" + horoscope_color[users.get(position).num_horos]));
            gd.setStroke((int) res.getDimension(R.dimen.horoscope_image_stroke),
                    Color.parseColor("#50" + horoscope_color[users.get(position).num_horos]));
            image.setBackgroundDrawable(gd);

            // onItemClick reads this tag to pick the icon and its colors without looking the
            // person up again.
            convertView.setTag(users.get(position).num_horos);

            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The header with the interval spinner is position 0 and picks no user.
        if (position < 1) return;
        final UserModel user = users.getUsersList().get(position - 1);
        // -1 marks a person not yet bound to any widget; a bound person is refused and the
        // activity closes with the cancel result set in onCreate.
        if (user.widget_life_birthID != -1) {
            Toast.makeText(getBaseContext(), R.string.error_widget_busy, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The analytics hit is sent on its own thread so the tap handler does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    application.getDefaultTracker().setScreenName("/widget_lifebirth");
                    application.getDefaultTracker().send(
                            new HitBuilders.ScreenViewBuilder().build()
                    );
                }
            }).start();
            // Bottom-to-top gradient from the person's color at alpha 100 to a fixed translucent
            // color, later drawn into the widget background.
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                    setAlphaColor(100, user.bColor),
                    Color.parseColor("#903a4b57")});
            GradientDrawable gdIcon = (GradientDrawable) getResources().getDrawable(R.drawable.shape_horoscope).mutate();
            // The tag set in getView holds the horoscope number, which picks the color.
            gdIcon.setColor(Color.parseColor("#10" + horoscope_color[((Integer) view.getTag())]));
            gdIcon.setStroke(
                    (int) getResources().getDimension(R.dimen.horoscope_image_stroke),
                    Color.parseColor("#25" + horoscope_color[((Integer) view.getTag())]));
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("INTENT_ID_USER", user.regTimeInMillis);
            // The long registration time is cast to int for the request code, so persons whose
            // values differ after truncation get separate pending intents, each opening
            // MainActivity for its own person.
            PendingIntent pI = PendingIntent.getActivity(this, (int) user.regTimeInMillis, intent, 0);
            // Saved before the widget is drawn so the person counts as busy for any later
            // configuration.
            user.widget_life_birthID = widgetID;
            users.saveBase();
            SharedPreferences.Editor editor = settings.edit();
            // Each index stores its period in milliseconds with the index itself: 0 is 86,400,000
            // (a day), 1 is 3,600,000, 2 is 60,000 and 3 is 1,000; the largest fits in an int. Any
            // other index writes nothing.
            switch (selectedUpdate.getSelectedItemPosition()) {
                case 0:
                    editor.putInt("widget_lifebirth_updatetime", 1000 * 60 * 60 * 24);
                    editor.putInt("widget_lifebirth_select", 0);
                    break;
                case 1:
                    editor.putInt("widget_lifebirth_updatetime", 1000 * 60 * 60);
                    editor.putInt("widget_lifebirth_select", 1);
                    break;
                case 2:
                    editor.putInt("widget_lifebirth_updatetime", 1000 * 60);
                    editor.putInt("widget_lifebirth_select", 2);
                    break;
                case 3:
                    editor.putInt("widget_lifebirth_updatetime", 1000);
                    editor.putInt("widget_lifebirth_select", 3);
                    break;
            }
            // commit writes synchronously, so dobirth and the alarm below read the new values.
            editor.commit();
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            RemoteViews rView = new RemoteViews(this.getPackageName(), R.layout.widget_life);
            rView.setTextViewText(R.id.widget_life_name, user.name);
            rView.setInt(R.id.widget_life_parentlayout, "setBackgroundColor", user.bColor);
            rView.setImageViewBitmap(R.id.widget_life_image_bg, convertToBitmap(gd, (int) getResources().getDimension(R.dimen.widget_cell_height), (int) getResources().getDimension(R.dimen.widget_cell_height)));
            rView.setImageViewBitmap(R.id.widget_life_image_bg_in, convertToBitmap(gdIcon, (int) getResources().getDimension(R.dimen.widget_cell_in), (int) getResources().getDimension(R.dimen.widget_cell_in)));
            rView.setImageViewResource(R.id.widget_life_image, getResources().getIdentifier("h" + view.getTag(), "drawable", "ua.peltano.timeofbirth"));
            // Must come before setProgressBar, because dobirth sets progressbar.
            rView.setTextViewText(R.id.widget_life_text, dobirth(user));
            // The maximum is 365 * 24 = 8760 hours.
            rView.setProgressBar(R.id.widget_life_progressbar, 365 * 24, progressbar, false);
            rView.setOnClickPendingIntent(R.id.widget_life_parentlayout, pI);

            widgetManager.updateAppWidget(widgetID, rView);
            setResult(RESULT_OK, resultValue);
            finish();
            Intent updateIntent = new Intent(this, Widget_lifebirth.class);
            updateIntent.setAction("update_all_widgets");
            // The fixed request code 9999 with FLAG_CANCEL_CURRENT replaces any earlier pending
            // intent for this broadcast, so the single repeating alarm is rescheduled with the new
            // interval.
            PendingIntent updatePendingIntent = PendingIntent.getBroadcast(this, 9999, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            // The first broadcast comes one second from now, then one every stored interval,
            // falling back to 60,000 ms if unset; RTC does not wake the device.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                    settings.getInt("widget_lifebirth_updatetime", 1000 * 60), updatePendingIntent);
        }
    }

    /**
     * Builds the countdown to the next birthday as HTML: whole days in bold, then "|hours" for
     * index 1, and ":minutes" as well for indexes 2 and 3. For example, 42.5 hours left with index
     * 2 gives 1 in bold followed by |18:30. Each part is prepended, so the text ends up ordered
     * days, hours, minutes.
     */
    Spanned dobirth(UserModel user) {
        int selectedUpdate = settings.getInt("widget_lifebirth_select", 2);
        String result = "";
        int birthMonth = user.b_month;
        int birthDay = user.b_day;

        Date now = new Date();
        // Date.getYear counts years from 1900.
        int currentYear = now.getYear();
        if (now.getDate() < 2000)
            currentYear = currentYear + 1900;
        Calendar calNow, calBirth;
        calNow = Calendar.getInstance();
        // Both calendars start at now; calBirth is compared with the current month and day before
        // it is moved to the birthday.
        calBirth = Calendar.getInstance();
        // A birthday in an earlier month, or earlier in this month or today, moves to next year,
        // as in Widget_lifebirth.
        if (birthMonth < calBirth.get(Calendar.MONTH) || birthMonth == calBirth.get(Calendar.MONTH)
                && birthDay <= calBirth.get(Calendar.DAY_OF_MONTH))
            currentYear = currentYear + 1;
        calBirth.set(currentYear, birthMonth, birthDay, user.b_hours,
                user.b_minutes, 0);

        // Minutes, traced with 42.5 hours: round gives 43, the difference is -0.5, so 60 - 0.5 *
        // 60 = 30; minus 0.495 is 29.505, which rounds to 30.
        if (selectedUpdate == 2 || selectedUpdate == 3) {
            double dim = ((double) (calBirth.getTimeInMillis() - calNow
                    .getTimeInMillis()) / (1000 * 60 * 60));
            double temp2 = dim - Math.round(dim);
            if (temp2 < 0)
                temp2 = 60 - (Math.round(dim) - dim) * 60;
            else
                temp2 = temp2 * 60;
            temp2 = temp2 - 0.495;
            result = ":" + (int) Math.round(temp2);
        }
        // Hours: 42.5 hours is 1.7708 days; round gives 2, the difference is -0.229, so 24 - 0.229
        // * 24 = 18.5; minus 0.5 is 18.
        if (selectedUpdate == 1 || selectedUpdate == 2 || selectedUpdate == 3) {
            double dim = ((double) (calBirth.getTimeInMillis() - calNow
                    .getTimeInMillis()) / (1000 * 60 * 60 * 24));
            double temp2 = dim - Math.round(dim);
            if (temp2 < 0)
                temp2 = 24 - (Math.round(dim) - dim) * 24;
            else
                temp2 = temp2 * 24;
            temp2 = temp2 - 0.5;
            result = "|" + (int) Math.round(temp2) + result;
        }
        double dim = 0;
        if (selectedUpdate == 0 || selectedUpdate == 1 || selectedUpdate == 2
                || selectedUpdate == 3) {
            dim = ((double) (calBirth.getTimeInMillis() - calNow
                    .getTimeInMillis()) / (1000 * 60 * 60 * 24));
            // Subtracting 0.5 before rounding floors positive values, e.g. 1.7708 becomes 1.
            dim = Math.round(dim - 0.5);
            result = "<b>" + (int) dim + "</b>" + result;
        }
        // Counts hours passed in a 365-day year from the whole days left, e.g. 1 day left gives
        // 8760 - 24 = 8736.
        progressbar = 365 * 24 - ((int) (dim * 24));
        return Html.fromHtml(result);
    }

    /*
     * Add transparency to color
     */
    public int setAlphaColor(int a, int color) {
        // & binds tighter than |, so the low 24 color bits are kept and a becomes the alpha byte,
        // e.g. a = 100 and 0xFF112233 give 0x64112233.
        return color & 0x00ffffff | a << 24;
    }
}
