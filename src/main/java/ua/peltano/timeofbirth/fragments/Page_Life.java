/*
 * Shows a user's life dashboard: a quote of the day fetched in the background, a live countdown to
 * the next birthday, the time lived since birth, a list fed with seconds and days lived, and four
 * biorhythm gauges. The user model arrives through the fragment arguments or saved state in
 * onViewCreated, which must run before anything reads it. A CountDownTimer then calls updateValue
 * once a second. That method recomputes every figure from the current clock and the birth fields,
 * so no count is carried between ticks. The timer is cancelled in onPause and onDestroyView and
 * started again in onResume.
 */
package ua.peltano.timeofbirth.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import ua.peltano.timeofbirth.Biorhythms;
import ua.peltano.timeofbirth.MainActivity;
import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.Users;
import ua.peltano.timeofbirth.adapters.AvengListAdapter;
import ua.peltano.timeofbirth.network.DownloadQuoteDay;
import ua.peltano.timeofbirth.tools.AdSettings;
import ua.peltano.timeofbirth.tools.StaticMetod;
import ua.peltano.timeofbirth.views.CircleProgressBar;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class Page_Life extends Fragment {

    /**
     * Created once per fragment instance. Because the instance is retained, the timer can outlive
     * a recreated view and is reused rather than rebuilt.
     */
    private CountDownTimer updateTimer;
    /**
     * Birth moment built from the model in onViewCreated. It is used only as the start point for
     * the biorhythm minutes.
     */
    private Calendar b_date = Calendar.getInstance();
    private Users.UserModel userModel;
    private CircleProgressBar bio_phy, bio_emo, bio_intt, bio_overall;
    private NestedScrollView scrollView;

    private RecyclerView aveng_list;
    private TextView quote_text, quote_author, birthday_text, live_text;
    private CardView quoteDay;
    private ProgressBar birthday_progressBar;

    public static Page_Life newInstance(Users.UserModel userModel) {
        Bundle b = new Bundle();
        Page_Life p = new Page_Life();
        b.putSerializable("TAG_DATA_SERIALIZABLE", userModel);
        p.setArguments(b);
        // A retained instance keeps its fields, including the timer, across configuration changes.
        p.setRetainInstance(true);
        return p;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_life_page, container, false);

        // The layout's root is the scroll view, so the inflated view is cast directly.
        scrollView = (NestedScrollView) view;
        quote_text = view.findViewById(R.id.quote_text);
        quote_author = view.findViewById(R.id.quote_author);
        quoteDay = view.findViewById(R.id.quote_content);
        birthday_text = view.findViewById(R.id.birthday_text);
        birthday_progressBar = view.findViewById(R.id.birthday_progressBar);
        live_text = view.findViewById(R.id.live_text);
        aveng_list = view.findViewById(R.id.aveng_list);
        bio_phy = view.findViewById(R.id.bio_phy);
        bio_emo = view.findViewById(R.id.bio_emo);
        bio_intt = view.findViewById(R.id.bio_intt);
        bio_overall = view.findViewById(R.id.bio_overall);

        return view;
    }

    /**
     * True once onViewCreated has read the user model.
     */
    public boolean isLifeData() {
        return userModel != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the model so onViewCreated can restore it when this state is passed back.
        outState.putSerializable("TAG_DATA_SERIALIZABLE", userModel);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the model comes from the arguments set by newInstance; after
        // recreation it comes from the copy saved in onSaveInstanceState. Either way it must be
        // non-null, since the next line reads its fields.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            userModel = (Users.UserModel) b.getSerializable("TAG_DATA_SERIALIZABLE");
        } else {
            userModel = (Users.UserModel) savedInstanceState.getSerializable("TAG_DATA_SERIALIZABLE");
        }
        // Seconds are zeroed, so the birth moment is aligned to the minute. b_month is passed as a
        // Calendar month, which counts from 0.
        b_date.set(userModel.b_year, userModel.b_month, userModel.b_day, userModel.b_hours, userModel.b_minutes, 0);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down hides the host's floating button and scrolling up shows it. The
                // host must be MainActivity, or the cast fails.
                if (scrollY > oldScrollY) {
                    if (((MainActivity) getActivity()).fab.getVisibility() == View.VISIBLE)
                        ((MainActivity) getActivity()).fab.hide();
                } else {
                    if (((MainActivity) getActivity()).fab.getVisibility() != View.VISIBLE)
                        ((MainActivity) getActivity()).fab.show();
                }
            }
        });

        ((TextView) view.findViewById(R.id.birthday_title).findViewById(R.id.name_item)).setText(R.string.birthday_title);
        ((TextView) view.findViewById(R.id.bio_title).findViewById(R.id.name_item)).setText(R.string.bio_title);
        ((TextView) view.findViewById(R.id.live_title).findViewById(R.id.name_item)).setText(R.string.live_title);
        ((TextView) view.findViewById(R.id.aveng_title).findViewById(R.id.name_item)).setText(R.string.aveng_title);


        view.findViewById(R.id.share_quote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the shown quote, its author in parentheses and the app name as one plain
                // string.
                StaticMetod.shareText(getContext(), getString(R.string.day_quote) + " - " + quote_text.getText().toString().trim() + "(" + quote_author.getText() + ")" + getString(R.string.in_application) + " \"" + getString(R.string.app_name_full) + "\"");
            }
        });
        view.findViewById(R.id.bio_badge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up inside the clicked card and paired with transition names
                // for the scene animation into Biorhythms.
                final Pair<View, String> pair1 = Pair.create(v.findViewById(R.id.bio_phy), "test");
                final Pair<View, String> pair2 = Pair.create(v.findViewById(R.id.bio_emo), "test2");
                final Pair<View, String> pair3 = Pair.create(v.findViewById(R.id.bio_intt), "test3");
                Bundle scaleTransition = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1, pair2, pair3).toBundle();

                final Intent intent = new Intent(getActivity(), Biorhythms.class);
                intent.putExtra("user", Page_Life.this.userModel);
                AdSettings.startActivityWithInterstitialAd(getActivity(), intent, scaleTransition);
            }
        });
        quoteDay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press refetches the quote only when the card's tag is true. The tag must
                // already hold a Boolean here for the cast to work.
                if ((boolean) quoteDay.getTag()) getQuoteDay();
                return false;
            }
        });

        reloadData();
        if (updateTimer == null) {
            // Runs for 999999999 ms (about 11.6 days) with a 1 s tick. onFinish restarts it, so
            // ticks continue for as long as the timer is not cancelled.
            updateTimer = new CountDownTimer(999999999, 1000) {
                public void onTick(long millisUntilFinished) {
                    // millisUntilFinished    The amount of time until finished.
                    updateValue();
                }

                public void onFinish() {
                    updateTimer.start();
                }
            };
            updateTimer.start();
        }

        aveng_list.setFocusable(false);
        aveng_list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the font offset; its rows are fed on each tick by updateValue.
        aveng_list.setAdapter(new AvengListAdapter(this.userModel.fond_size));
        aveng_list.setNestedScrollingEnabled(false);

        if (this.userModel.fond_size != 0) {
            // fond_size is a pixel offset added to each current size, so 42 px plus 4 gives 46 px.
            // An offset of zero keeps the sizes from the layout.
            quote_text.setTextSize(COMPLEX_UNIT_PX, quote_text.getTextSize() + this.userModel.fond_size);
            quote_author.setTextSize(COMPLEX_UNIT_PX, quote_author.getTextSize() + this.userModel.fond_size);
            birthday_text.setTextSize(COMPLEX_UNIT_PX, birthday_text.getTextSize() + this.userModel.fond_size);
            live_text.setTextSize(COMPLEX_UNIT_PX, live_text.getTextSize() + this.userModel.fond_size);
        }
        // Before Lollipop, CardView pads its content away from the rounded corners;
        // initSupportCardViewCorner turns that padding off for each card.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            initSupportCardViewCorner(view);
    }

    private void initSupportCardViewCorner(View view) {
        quoteDay.setPreventCornerOverlap(false);
        ((CardView) view.findViewById(R.id.birthday_content)).setPreventCornerOverlap(false);
        ((CardView) view.findViewById(R.id.live_content)).setPreventCornerOverlap(false);
        ((CardView) view.findViewById(R.id.aveng_content)).setPreventCornerOverlap(false);
        ((CardView) view.findViewById(R.id.bio_badge)).setPreventCornerOverlap(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateTimer.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        updateTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the once-a-second refresh. Because start resets the countdown, the full duration
        // runs again.
        updateTimer.start();
    }

    private void getQuoteDay() {
        // Fills the quote card and its two text views asynchronously, passing num_lang to the
        // download.
        StaticMetod.asyncTaskExecuteCompat(new DownloadQuoteDay(quoteDay, quote_text, quote_author, userModel.num_lang));
    }

    public void reloadData() {
        getQuoteDay();
    }

    //update value every second
    private void updateValue() {
        long minute, hour, day;
        double value;

        Calendar calreal = GregorianCalendar.getInstance();
        Calendar calbd = GregorianCalendar.getInstance();
        // Picks the year of the next birthday. It is this year if the birth month is still ahead,
        // or if it is this month and the day is still ahead. It is next year if the month has
        // passed, or if today is on or after the birth day. For example, on the birthday itself
        // the target is next year, so the countdown shows almost a full year.
        calbd.set(((calreal.get(Calendar.MONTH) < userModel.b_month) ? calreal.get(Calendar.YEAR) : ((calreal.get(Calendar.MONTH) == userModel.b_month) ? ((calreal.get(Calendar.DAY_OF_MONTH) >= userModel.b_day) ? (calreal.get(Calendar.YEAR) + 1) : calreal.get(Calendar.YEAR)) : (calreal.get(Calendar.YEAR) + 1))), userModel.b_month, userModel.b_day, userModel.b_hours, userModel.b_minutes, 0);

        // Gets the seconds part of the remaining time. Rounding isolates the fractional minute as
        // a value in [-0.5, 0.5]. A positive fraction is scaled by 60, and a negative one is taken
        // away from 60. Example: 10.25 minutes gives 0.25, so 15 s; 10.75 gives -0.25, so 60 - 15
        // = 45 s.
        value = ((double) (calbd.getTimeInMillis() - calreal.getTimeInMillis())) / DateUtils.MINUTE_IN_MILLIS;
        value = value - Math.round(value);
        if (value < 0.0) {
            value = 60.0 - (Math.round(value) - value) * 60.0;
        } else {
            value = value * 60.0;
        }
        // 59.5 s and more round up to 60, which is the next minute's 0.
        long seconds = Math.round(value) % 60;


        // The same steps on hours give the minutes part. Subtracting 0.495 before rounding makes
        // it act like truncation: 6.99 becomes 6.495 and rounds to 6.
        value = ((double) (calbd.getTimeInMillis() - calreal.getTimeInMillis())) / DateUtils.HOUR_IN_MILLIS;
        value = value - Math.round(value);
        if (value < 0.0) {
            value = 60.0 - (Math.round(value) - value) * 60.0;
        } else {
            value = value * 60.0;
        }
        value = value - 0.495;
        minute = Math.round(value);


        // The same steps on days give the hours part. The 0.5 shift truncates, so 5.9 hours
        // becomes 5.4 and rounds to 5.
        value = ((double) (calbd.getTimeInMillis() - calreal.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS;
        value = value - Math.round(value);
        if (value < 0.0) {
            value = 24.0 - (Math.round(value) - value) * 24.0;
        } else {
            value = value * 24.0;
        }
        value = value - 0.5;
        hour = Math.round(value);


        // Whole days left, truncated the same way: 3.8 days becomes 3.3 and rounds to 3.
        value = (((double) (calbd.getTimeInMillis() - calreal.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS) - 0.5;
        day = Math.round(value);

        // 8760 is 365 times 24, so the bar value is the hours already past in a 365-day year,
        // counted in whole days only. With 10 days left the value is 8520.
        birthday_progressBar.setProgress(8760 - (int) (day * 24));

        birthday_text.setText(StaticMetod.fromHtml(String.format(Locale.getDefault(), "<b>%d</b>|%d:%d:%d", (int) day, (int) hour, (int) minute, (int) seconds)));


        // A fresh calendar set to the exact birth moment. The same four steps below now measure
        // the time elapsed since birth instead of the time remaining.
        calbd = GregorianCalendar.getInstance();
        calbd.set(userModel.b_year, userModel.b_month, userModel.b_day, userModel.b_hours, userModel.b_minutes, 0);

        value = ((double) (calreal.getTimeInMillis() - calbd.getTimeInMillis())) / DateUtils.MINUTE_IN_MILLIS;
        value = value - Math.round(value);
        if (value < 0.0) {
            value = 60.0 - (Math.round(value) - value) * 60.0;
        } else {
            value = value * 60.0;
        }
        seconds = Math.round(value) % 60;


        value = ((double) (calreal.getTimeInMillis() - calbd.getTimeInMillis())) / DateUtils.HOUR_IN_MILLIS;
        value = value - Math.round(value);
        if (value < 0.0) {
            value = 60.0 - (Math.round(value) - value) * 60.0;
        } else {
            value = value * 60.0;
        }
        value = value - 0.495;
        minute = Math.round(value);


        value = ((double) (calreal.getTimeInMillis() - calbd.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS;
        value = value - Math.round(value);
        if (value < 0.0) {
            value = 24.0 - (Math.round(value) - value) * 24.0;
        } else {
            value = value * 24.0;
        }
        value = value - 0.5;
        hour = Math.round(value);


        value = (((double) (calreal.getTimeInMillis() - calbd.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS) - 0.5;
        day = Math.round(value);

        // Days are plain and seconds bold here, the reverse of the birthday line. The list is then
        // given the total seconds lived, rebuilt from the four parts, together with the whole
        // days.
        live_text.setText(StaticMetod.fromHtml(String.format(Locale.getDefault(), "%d|%d:%d:<b>%d</b>", (int) day, (int) hour, (int) minute, (int) seconds)));

        ((AvengListAdapter) aveng_list.getAdapter()).updateData((((((day * 24) + hour) * 60) + minute) * 60) + seconds, day);

        // The biorhythm values come from the whole minutes between birth and now, with 0 as the
        // third argument.
        int minuts = Biorhythms.getMinutes(b_date.getTimeInMillis(), Calendar.getInstance().getTimeInMillis(), 0);
        float phy = Biorhythms.getBioRirhyMinutes(minuts, Biorhythms.TypeBiorhy.PHY);
        float intt = Biorhythms.getBioRirhyMinutes(minuts, Biorhythms.TypeBiorhy.INTT);
        float emo = Biorhythms.getBioRirhyMinutes(minuts, Biorhythms.TypeBiorhy.EMO);

        // Any range setting other than 1 shows the values as returned. Setting 1 maps each value
        // through (100 + x) / 2, so -40 becomes 30 and 100 stays 100. The overall gauge is the
        // mean of the three values.
        if (userModel.bio_type_range != 1) {
            bio_phy.setProgress(phy);
            bio_emo.setProgress(emo);
            bio_intt.setProgress(intt);
            bio_overall.setProgress((phy + intt + emo) / 3);
        } else {
            bio_phy.setProgress((100f + phy) / 2);
            bio_emo.setProgress((100f + emo) / 2);
            bio_intt.setProgress((100f + intt) / 2);
            bio_overall.setProgress((100f + ((phy + intt + emo) / 3)) / 2);
        }
    }

    public void refreshUi() {
    }
}
