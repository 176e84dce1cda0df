/*
 * Shows a biorhythm chart and gauges for a user passed in the launching intent, centred on a
 * selectable date. generationBioData fills shared point and axis lists for 61 days, 30 before and
 * 30 after that date, from minutes elapsed since birth. InitialLineData wraps those same lists in
 * a chart. updateData reads one day's entry from them into the four progress bars and the note
 * text. Changing the date sets new targets on the existing points and animates them, and the
 * animation listener refreshes the gauges once it finishes.
 */
package ua.peltano.timeofbirth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.animation.ChartAnimationListener;
import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.listener.LineChartOnAxisLineSelect;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Background;
import lecho.lib.hellocharts.model.BackgroundValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import ua.peltano.timeofbirth.tools.AdSettings;
import ua.peltano.timeofbirth.tools.StaticMetod;
import ua.peltano.timeofbirth.views.CircleProgressBar;

/**
 * Activity that owns all chart state in instance lists and handles its own share, date and info
 * clicks through the single onClick.
 */
public class Biorhythms extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private AppCompatButton b_date_on;
    private TextView for_name, t_note;
    private ImageButton iB_info, iB_share;
    private NestedScrollView nsv;
    private CircleProgressBar pBar_overall, pBar_phy, pBar_emo, pBar_intt;
    private LineChartView lineChartView;
    private Users.UserModel userModel;
    private AdView adView;
    private Tracker tracker;

    /**
     * Chart snapshot taken just before opening the details screen; it is held in this static field
     * rather than in the intent.
     */
    public static Bitmap img;
    /**
     * Per-day series indexed 0..60, built once with change false and later only retargeted, so the
     * Line objects made in InitialLineData keep pointing at them.
     */
    private List<PointValue> list_overallValue = new ArrayList<>();
    private List<PointValue> list_phyPoint = new ArrayList<>();
    private List<PointValue> list_InntPoint = new ArrayList<>();
    private List<PointValue> list_emoPoint = new ArrayList<>();

    /**
     * Top axis labels; each entry's tags hold {noon time in millis, minutes since birth at that
     * day's midnight}, which the touch listener and updateData read back.
     */
    private List<AxisValue> list_dateDay = new ArrayList<>();
    private List<AxisValue> list_dateDayWeek = new ArrayList<>();
    private List<AxisValue> list_datePers = new ArrayList<>();
    /**
     * One background band per month, ending at the index of that month's last day or at index 60.
     */
    private List<BackgroundValue> list_dateMonth = new ArrayList<>();

    /**
     * c_birth is filled from the user model in init; c_today is the date currently shown and
     * starts as now.
     */
    private Calendar c_birth = Calendar.getInstance();
    private Calendar c_today = Calendar.getInstance();
    /**
     * Half width in days of the visible chart window around index 30; it stays 0 if the
     * orientation is neither landscape nor portrait.
     */
    private float width_chart;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout is
        // styled with it.
        this.setTheme(R.style.Theme_BiorhythmsTheme);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName("Biorhythms");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_biorhythms);
        // findViews must run first because init dereferences every view it assigns.
        findViews();
        init();
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        nsv = findViewById(R.id.nsv);
        b_date_on = findViewById(R.id.b_date_on);
        for_name = findViewById(R.id.for_name);
        t_note = findViewById(R.id.t_note);
        pBar_overall = findViewById(R.id.pBar_overall);
        pBar_phy = findViewById(R.id.pBar_phy);
        pBar_emo = findViewById(R.id.pBar_emo);
        pBar_intt = findViewById(R.id.pBar_intt);
        lineChartView = findViewById(R.id.chart);
        iB_info = findViewById(R.id.iB_info);
        iB_share = findViewById(R.id.iB_share);

    }

    private void init() {
        // Picks the visible window half-width from a dimension resource that depends on the
        // current orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width_chart = getResources().getDimension(R.dimen.width_chart_land);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width_chart = getResources().getDimension(R.dimen.width_chart_port);
        }
        setTitle(R.string.app_biorhythms);
        setSupportActionBar(toolbar);
        adView = findViewById(R.id.adView);
        AdSettings.initAdBanner(adView);
        // Get value from the intent
        userModel = (Users.UserModel) getIntent().getSerializableExtra("user");

        // Calendar.set takes a zero-based month, so b_month is used in that form; seconds and
        // milliseconds keep the current clock's values.
        c_birth.set(userModel.b_year, userModel.b_month, userModel.b_day, userModel.b_hours, userModel.b_minutes);
        for_name.setText(getString(R.string.biorhythms_for_name) + userModel.name);
        b_date_on.setText(getString(R.string.biorhythms_date_on) + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Calendar.getInstance().getTime()));
        // The order matters: the lists must hold 61 entries before updateData(30) reads index 30
        // and before InitialLineData wraps them in lines.
        generationBioData(Calendar.getInstance(), false);
        updateData(30);
        InitialLineData(lineChartView);

        iB_share.setOnClickListener(this);
        iB_info.setOnClickListener(this);
        b_date_on.setOnClickListener(this);
        lineChartView.setContainerScrollEnabled(true, ContainerScrollType.VERTICAL);
        lineChartView.setContainerScrollOneDirect(true);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The help dialog is shown only while the "bio_help" preference is true or absent, and the
        // flag is cleared as soon as it is shown, not when it is dismissed.
        if (settings.getBoolean("bio_help", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            // Inflating the layout
            final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.alertdialog_help_biorhy, null);
            // Setting the layout to the dialog
            builder.setView(layout);
            // Creating and showing the dialog
            final Dialog dialog = builder.create();
            dialog.show();
            layout.findViewById(R.id.activity_main_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            settings.edit().putBoolean("bio_help", false).apply();
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches clicks for the share button, the date button and the info button.
        switch (v.getId()) {
            case R.id.iB_share:
                // Renders the data card to a bitmap, writes it as JPEG at quality 85 to a fixed
                // file name on external storage, overwriting any earlier share, and then offers it
                // through a send chooser.
                Bitmap b = StaticMetod.loadBitmapFromView(findViewById(R.id.card_data), true);
                File f = new File(Environment.getExternalStorageDirectory(), "share_biorhythm.jpg");
                try {
                    f.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(f);
                    b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(Biorhythms.this, "No write / read permission SD", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing));
                startActivity(Intent.createChooser(share, null));
                // Build and send an Event.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("share")
                        .build());
                break;
            case R.id.b_date_on:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final DatePicker datePicker = new DatePicker(getApplication());
                // The picker opens on c_today, which the chart's axis touch listener may already
                // have moved.
                datePicker.init(c_today.get(Calendar.YEAR), c_today.get(Calendar.MONTH), c_today.get(Calendar.DAY_OF_MONTH), null);
                datePicker.setSpinnersShown(false);
                builder.setView(datePicker);
                AlertDialog dial = builder.create();
                dial.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh instance keeps the current time of day, which does not matter
                        // because generationBioData resets the hour to 12:00.
                        c_today = Calendar.getInstance();
                        c_today.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        b_date_on.setText(getString(R.string.biorhythms_date_on) + DateFormat.getDateInstance(DateFormat.MEDIUM).format(c_today.getTime()));
                        // With change true only the point targets move; the animation listener
                        // then calls updateData(30) and recentres the viewport.
                        generationBioData(c_today, true);
                    }
                });
                dial.show();
                break;
            case R.id.iB_info:
                startMoreInfo();
                // Build and send an Event.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("info")
                        .build());
                break;
        }
    }


    /**
     * Returns 1 when the rhythm crosses zero within the next 24 hours, otherwise 2 if its value is
     * positive and 0 if not; findNote uses this as a raw resource suffix.
     */
    public static int checkStateOfDayMinute(int minutes, TypeBiorhy type) {
        if (checkCriticalDayMinute(minutes, type)) return 1;
        return getBioRirhyMinutes(minutes, type) > 0 ? 2 : 0;
    }

    /**
     * Builds 61 daily samples starting 30 days before the given day. With change false, the point
     * lists are rebuilt. With change true, the existing 61 points only get new targets, so a call
     * with false must have happened first.
     */
    private void generationBioData(Calendar day, boolean change) {
        int max = 30;
        list_dateDay.clear();
        list_dateMonth.clear();
        list_dateDayWeek.clear();
        if (!change) {
            list_overallValue.clear();
            list_emoPoint.clear();
            list_InntPoint.clear();
            list_phyPoint.clear();
            lineChartView.cancelDataAnimation();
        }
        // Works on a clone so the caller's calendar, for example c_today, is not shifted by the
        // day stepping below.
        Calendar calendar = (Calendar) day.clone();
        calendar.add(Calendar.DAY_OF_MONTH, -max);
        // Sampling at noon gives each day one midpoint sample; the axis tag subtracts 12 × 60 to
        // get back to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);

        //Запрашиваем количество минут прошедших со дня рождения
        int minutes = getMinutes(c_birth.getTimeInMillis(), calendar.getTimeInMillis(), 0);
        // Index 30 is the chosen day, since max is 30 and the loop covers 61 days; each step adds
        // 1440 minutes.
        for (int i = 0; i < 61; i++) {
            float physical = getBioRirhyMinutes(minutes + 1440 * i, TypeBiorhy.PHY);
            float intellectual = getBioRirhyMinutes(minutes + 1440 * i, TypeBiorhy.INTT);
            float emotional = getBioRirhyMinutes(minutes + 1440 * i, TypeBiorhy.EMO);
            if (change) {
                list_phyPoint.get(i).setTarget(list_phyPoint.get(i).getX(), physical);
                list_InntPoint.get(i).setTarget(list_InntPoint.get(i).getX(), intellectual);
                list_emoPoint.get(i).setTarget(list_emoPoint.get(i).getX(), emotional);
                // The overall curve is the plain average of the three rhythms; for example, 90, 30
                // and −60 give 20.
                list_overallValue.get(i).setTarget(list_overallValue.get(i).getX(), (physical + intellectual + emotional) / 3);
            } else {
                list_phyPoint.add(new PointValue(i, physical));
                list_InntPoint.add(new PointValue(i, intellectual));
                list_emoPoint.add(new PointValue(i, emotional));
                list_overallValue.add(new PointValue(i, (physical + intellectual + emotional) / 3));
            }
            AxisValue axisDay = new AxisValue(i).setLabel(String.format(Locale.getDefault(), "%d", calendar.get(Calendar.DAY_OF_MONTH)));
            if (i == max) axisDay.setSelect(true);
            // Tag 0 is the day's noon time, used by the touch listener; tag 1 is the minute count
            // at midnight, used by updateData for the notes.
            axisDay.setTags(new Object[]{calendar.getTimeInMillis(), minutes + 1440 * i - 12 * 60});
            list_dateDay.add(axisDay);
            AxisValue axisDayWeek = new AxisValue(i).setLabel(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            list_dateDayWeek.add(axisDayWeek);
            // A band closes on the last day of each month, or at index 60 for a partial month. The
            // colour alternates by the count of bands already added.
            if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) || i == 60) {
                list_dateMonth.add(new BackgroundValue(i)
                        .setLabel(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()))
                        .setColor(Color.parseColor(list_dateMonth.size() % 2 == 0 ? "#3e3e4b" : "#32323d"))
                );
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Animation runs only on retargeting, because a fresh build has nothing to animate from.
        if (change) {
            lineChartView.startDataAnimation(300);
        }
    }

    /**
     * Функция вычисления работоспособности ритма в конкретный выбранный день
     *
     * @param day  Количество дней со днем рождения
     * @param type тип ритма(физ,интеллект, эмоцио)
     */
    public static float getBioRirhyDay(int day, TypeBiorhy type) {
        // Returns A·sin(2πt/T) with A = 100 and t in whole days, so values lie in −100..100; types
        // outside the three cases give 0.
        float result = 0f;
        switch (type) {
            case PHY:
                //Sin(2*pi*t*n/T)*A
                result = (float) (Math.sin((2 * Math.PI * day) / 23) * 100);
                break;
            case EMO:
                //Sin(2*pi*t*n/T)*A
                result = (float) (Math.sin((2 * Math.PI * day) / 28) * 100);
                break;
            case INTT:
                //Sin(2*pi*t*n/T)*A
                result = (float) (Math.sin((2 * Math.PI * day) / 33) * 100);
                break;
        }
        return result;
    }

    /**
     * Функция вычисления работоспособности ритма в конкретный выбранный день
     *
     * @param minutes Количество минут со дня рождения
     * @param type    тип ритма(физ,интеллект, эмоцио)
     */
    public static float getBioRirhyMinutes(int minutes, TypeBiorhy type) {
        // Same curves as getBioRirhyDay, with t measured in minutes so a day's fraction shifts the
        // phase.
        float result = 0f;
        switch (type) {
            case PHY:
                //Sin(2*pi*t*n/T)*A
                result = (float) (Math.sin((2 * Math.PI * minutes) / 33120) * 100);
                break;
            case EMO:
                //Sin(2*pi*t*n/T)*A
                result = (float) (Math.sin((2 * Math.PI * minutes) / 40320) * 100);
                break;
            case INTT:
                //Sin(2*pi*t*n/T)*A
                result = (float) (Math.sin((2 * Math.PI * minutes) / 47520) * 100);
                break;
        }
        return result;
    }

    /**
     * Pushes the day at index day (0..60) into the four gauges and rebuilds the note text; the
     * lists must already hold that index.
     */
    private void updateData(int day) {
        //Анимация OverallIcon
        if (userModel.bio_type_range != 1) {
            // When bio_type_range is not 1, the gauges get raw values in −100..100.
            pBar_overall.setProgressWithAnimation(list_overallValue.get(day).getY());
            pBar_phy.setProgressWithAnimation(list_phyPoint.get(day).getY());
            pBar_emo.setProgressWithAnimation(list_emoPoint.get(day).getY());
            pBar_intt.setProgressWithAnimation(list_InntPoint.get(day).getY());
        } else {
            // Range mode 1 maps −100..100 to 0..100; for example, −40 becomes (−40 + 100) / 2 =
            // 30.
            pBar_phy.setProgressWithAnimation((list_phyPoint.get(day).getY() + 100) / 2);
            pBar_emo.setProgressWithAnimation((list_emoPoint.get(day).getY() + 100) / 2);
            pBar_intt.setProgressWithAnimation((list_InntPoint.get(day).getY() + 100) / 2);
            pBar_overall.setProgressWithAnimation((list_overallValue.get(day).getY() + 100) / 2);
        }
        // Tag 1 holds an Integer, so the cast unboxes it into minutes since birth at that day's
        // midnight.
        int value = (int) list_dateDay.get(day).getTags()[1];
        String s = getString(R.string.biorhythms_information);
        s += "\n\t" + findNote(value, TypeBiorhy.PHY);
        s += "\n\t" + findNote(value, TypeBiorhy.EMO);
        s += "\n\t" + findNote(value, TypeBiorhy.INTT);
        t_note.setText(s);
    }

    /**
     * Loads the raw text resource named by rhythm and state: bio_phy_, bio_emo_ or bio_intt_
     * followed by 0 (negative), 1 (critical) or 2 (positive).
     */
    public String findNote(int value, TypeBiorhy typeBiorhy) {
        int index = checkStateOfDayMinute(value, typeBiorhy);
        switch (typeBiorhy) {
            case PHY:
                return StaticMetod.readRawTextFile(this, getResources().getIdentifier("bio_phy_" + index, "raw", getPackageName()));
            case EMO:
                return StaticMetod.readRawTextFile(this, getResources().getIdentifier("bio_emo_" + index, "raw", getPackageName()));
            case INTT:
                return StaticMetod.readRawTextFile(this, getResources().getIdentifier("bio_intt_" + index, "raw", getPackageName()));
        }
        // Reached only if the switch matches none of the three constants.
        return null;
    }

    /**
     * This is the same sign-change test for a day count: it compares day n with day n + 1.
     */
    public static boolean checkCriticalDay(int day, TypeBiorhy type) {
        // Day n and day n + 1 are sampled with the day-based curve.
        float z1, z2;
        z1 = getBioRirhyDay(day, type);
        z2 = getBioRirhyDay(day + 1, type);
        // Comparing against −0.0f is the same as comparing against 0, since the two floats compare
        // equal. A sample of exactly 0 counts as neither positive nor negative, so it never
        // triggers.
        return ((z1 > -0.0f) && (z2 < 0.0f)) || ((z1 < 0.0f) && (z2 > -0.0f));
    }

    /**
     * Checks whether the minute-based curve changes sign between now and 1440 minutes later. For
     * example, PHY at 16000 is positive, and at 17440 it is past the half period of 16560 and
     * negative, so the result is true.
     */
    public static boolean checkCriticalDayMinute(int minutes, TypeBiorhy type) {
        float z1, z2;
        z1 = getBioRirhyMinutes(minutes, type);
        z2 = getBioRirhyMinutes(minutes + 1440, type);
        return ((z1 > -0.0f) && (z2 < 0.0f)) || ((z1 < 0.0f) && (z2 > -0.0f));
    }

    public static int getDay(long time, long c_today, long c_birth) {
        Calendar calendar_a = Calendar.getInstance();
        // The reference time is c_birth when positive, otherwise c_today.
        calendar_a.setTimeInMillis(c_birth > 0 ? c_birth : c_today);
        calendar_a.set(Calendar.HOUR_OF_DAY, 0);
        calendar_a.set(Calendar.MINUTE, 0);
        // Epoch milliseconds are divided by 86,400,000 after the hour and minute are zeroed, so
        // the day numbers count UTC days. The result is reference days minus the days in time.
        long today = calendar_a.getTimeInMillis() / (1000 * 60 * 60 * 24);
        calendar_a.setTimeInMillis(time);
        return (int) (today - calendar_a.getTimeInMillis() / (1000 * 60 * 60 * 24));
    }

    /**
     * Returns the reference minus time in whole minutes, with the reference chosen as in getDay;
     * the int result covers about 4000 years of minutes.
     */
    public static int getMinutes(long time, long c_today, long c_birth) {
        Calendar calendar_a = Calendar.getInstance();
        calendar_a.setTimeInMillis(c_birth > 0 ? c_birth : c_today);
        // Unlike getDay, the hour is kept, so partial days count.
        long today = calendar_a.getTimeInMillis() / (1000 * 60);
        calendar_a.setTimeInMillis(time);
        return (int) (today - (calendar_a.getTimeInMillis() / (1000 * 60)));
    }

    /**
     * Wraps the shared series and axis lists into a chart and installs a touch listener and an
     * animation listener; it runs once from init, because list_datePers is only appended to.
     */
    private void InitialLineData(LineChartView chart) {

        // All four lines draw cubic curves over the shared point lists, so retargeting those
        // points animates these lines.
        Line line_Overall = new Line(list_overallValue).setColor(getResources().getColor(R.color.overall)).setCubic(true).setPointRadius(1);
        Line line_phy = new Line(list_phyPoint).setColor(getResources().getColor(R.color.phy)).setCubic(true).setPointRadius(1);
        Line line_emo = new Line(list_emoPoint).setColor(getResources().getColor(R.color.emo)).setCubic(true).setPointRadius(1);
        Line line_intt = new Line(list_InntPoint).setColor(getResources().getColor(R.color.intt)).setCubic(true).setPointRadius(1);
        List<Line> lines = new ArrayList<>();
        lines.add(line_Overall);
        lines.add(line_phy);
        lines.add(line_emo);
        lines.add(line_intt);

        // The Y positions stay at −100..100 in both modes; only the labels change.
        if (userModel.bio_type_range != 1) {
            list_datePers.add(new AxisValue(0).setLabel(String.format(Locale.getDefault(), "%d%%", 0)).setStrokeWidth(3));
            list_datePers.add(new AxisValue(50).setLabel(String.format(Locale.getDefault(), "%d%%", 50)));
            list_datePers.add(new AxisValue(100).setLabel(String.format(Locale.getDefault(), "%d%%", 100)));
            list_datePers.add(new AxisValue(-50).setLabel(String.format(Locale.getDefault(), "%d%%", -50)));
            list_datePers.add(new AxisValue(-100).setLabel(String.format(Locale.getDefault(), "%d%%", -100)));
        } else {
            // Range mode 1 relabels the same positions on a 0..100 scale: 0 → 50%, 50 → 75%, −50 →
            // 25% and −100 → 0%.
            list_datePers.add(new AxisValue(0).setLabel(String.format(Locale.getDefault(), "%d%%", 50)).setStrokeWidth(3));
            list_datePers.add(new AxisValue(50).setLabel(String.format(Locale.getDefault(), "%d%%", 75)));
            list_datePers.add(new AxisValue(100).setLabel(String.format(Locale.getDefault(), "%d%%", 100)));
            list_datePers.add(new AxisValue(-50).setLabel(String.format(Locale.getDefault(), "%d%%", 25)));
            list_datePers.add(new AxisValue(-100).setLabel(String.format(Locale.getDefault(), "%d%%", 0)));
        }
        LineChartData data = new LineChartData(lines);
        // The top axis shows day numbers with grid lines, the background shows month bands, the
        // bottom axis shows weekday names and the right axis shows the percentage scale.
        data.setAxisXTop(new Axis(list_dateDay).setHasLines(true));
        data.setBackgroundLine(new Background(list_dateMonth));
        data.setAxisXBottom(new Axis(list_dateDayWeek).setHasLines(false));
        data.setAxisYRight(new Axis(list_datePers).setHasLines(true).setMaxLabelChars(5).setHasSeparationLine(false));
        chart.setLineChartData(data);
        // Tapping a day's grid line selects that day.
        chart.setOnAxisLineTouchListener(new LineChartOnAxisLineSelect() {
            @Override
            public void onAxisLineSelected(int lineIndex, int valueIndex, AxisValue value) {
                for (AxisValue axisValue : list_dateDay)
                    axisValue.setSelect(false);
                value.setSelect(true);
                // Only the shown date and the gauges change; the curves are not regenerated, so
                // the 61-day window stays where it was.
                c_today.setTimeInMillis((long) list_dateDay.get(valueIndex).getTags()[0]);
                b_date_on.setText(getString(R.string.biorhythms_date_on) +
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(c_today.getTime()));
                updateData(valueIndex);
            }

            @Override
            public void onValueDeselected() {
            }
        });
        //Настраиваем точку зрения на графике
        chart.setViewportCalculationEnabled(false);
        // Automatic viewport calculation is off, so the whole window stays fixed at x 0..60 and y
        // −100..100.
        chart.setMaximumViewport(new Viewport(0f, 100f, 60f, -100f));
        // The visible window is centred on index 30 and spans 2 × width_chart days.
        chart.setCurrentViewport(new Viewport(30 - width_chart, 100f, 30 + width_chart, -100f));
        chart.setZoomEnabled(false);
        chart.setDataAnimationListener(new ChartAnimationListener() {
            @Override
            public void onAnimationStarted() {
            }

            @Override
            public void onAnimationFinished() {
                // After a date change finishes animating, the gauges show the new central day and
                // the view scrolls back to it.
                updateData(30);
                lineChartView.setCurrentViewportWithAnimation(new Viewport(30 - width_chart, 100f, 30 + width_chart, -100f));
            }
        });
    }

    /**
     * Rhythm kinds: physical, emotional and intellectual, as used by the period switches.
     */
    public enum TypeBiorhy {
        PHY, EMO, INTT
    }


    /**
     * Opens DetailsActivity with a shared-element transition from the three rhythm gauges and the
     * chart.
     */
    private void startMoreInfo() {
        Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(findViewById(R.id.pBar_phy), "test"),
                Pair.create(findViewById(R.id.pBar_emo), "test2"),
                Pair.create(findViewById(R.id.pBar_intt), "test3"),
                Pair.create(findViewById(R.id.chart), "test4")
        ).toBundle();
        // The chart snapshot is stored in the static img field, not in the intent.
        img = StaticMetod.loadBitmapFromView(lineChartView, false);
        Intent intent = new Intent(this, DetailsActivity.class);
        // Sends the three gauge values as they currently stand, plus the user's font size and page
        // type 2.
        intent.putExtra("INTENT_TAG_DATA", new float[]{pBar_phy.getProgress(), pBar_emo.getProgress(), pBar_intt.getProgress()});
        intent.putExtra("INTENT_SIZE_FONT", userModel.fond_size);
        intent.putExtra("INTENT_PAGETYPE", 2);
        ContextCompat.startActivity(this, intent, options);
    }
}
