/*
 * Shows one user's horoscope for a chosen period in four cards (general, love, career, health) and
 * opens a details screen for the sign. The user model arrives in the fragment arguments or, after
 * recreation, in the saved state under the same key, and the handlers read its sign, language,
 * theme and font-size fields. Selecting a period in the spinner calls reloadData, which starts one
 * DownloadHoroscope task per card and passes the selected position as the period;
 * createDateInSpinner builds the spinner labels in an order that matches those positions. Views
 * are looked up in onCreateView and wired in onViewCreated, and the host activity must be
 * MainActivity because the scroll listener casts to it.
 */
package ua.peltano.timeofbirth.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ua.peltano.timeofbirth.AnalyticsApplication;
import ua.peltano.timeofbirth.DetailsActivity;
import ua.peltano.timeofbirth.MainActivity;
import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.Users;
import ua.peltano.timeofbirth.adapters.SpinnerTimeAdapter;
import ua.peltano.timeofbirth.network.DownloadHoroscope;
import ua.peltano.timeofbirth.tools.AdSettings;
import ua.peltano.timeofbirth.tools.Rating;
import ua.peltano.timeofbirth.tools.StaticMetod;
import ua.peltano.timeofbirth.views.ExpandableRelativeLayoutTitle;

public class Page_Horos extends Fragment {

    /**
     * Set in onViewCreated and written back in onSaveInstanceState; it stays null until
     * onViewCreated runs, which is what isLifeData reports.
     */
    private Users.UserModel userModel;

    private NestedScrollView scrollView;
    private AppCompatSpinner select_time_spinner;
    private ImageView horo_icon;
    private TextView horo_text;
    private Button horo_button_more;

    private CardView card_horo_gen, card_horo_love, card_horo_career, card_horo_health;
    private TextView horo_gen_text, horo_love_text, horo_career_text, horo_health_text;

    private AdView adView;

    /**
     * Kept so the spinner listener can send a screen-view hit on each period change without
     * looking the application up again.
     */
    private AnalyticsApplication application;

    private ExpandableRelativeLayoutTitle horo_gen_title, horo_love_title, horo_career_title, horo_health_title;

    /**
     * Puts the user under the same key that onViewCreated reads on first creation and that
     * onSaveInstanceState writes, so both sources are read the same way.
     */
    public static Page_Horos newInstance(Users.UserModel user) {
        Bundle args = new Bundle();
        Page_Horos fragment = new Page_Horos();
        args.putSerializable("TAG_DATA_SERIALIZABLE", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_horos, container, false);
        // The inflated root is cast straight to NestedScrollView, so the layout's root element
        // must be that type or this cast throws.
        scrollView = (NestedScrollView) v;
        select_time_spinner = v.findViewById(R.id.select_time_spinner);

        horo_icon = v.findViewById(R.id.horo_icon);
        horo_text = v.findViewById(R.id.horo_text);
        horo_button_more = v.findViewById(R.id.horo_button_more);

        card_horo_gen = v.findViewById(R.id.card_horo_gen);
        card_horo_love = v.findViewById(R.id.card_horo_love);
        card_horo_career = v.findViewById(R.id.card_horo_career);
        card_horo_health = v.findViewById(R.id.card_horo_health);

        horo_gen_text = v.findViewById(R.id.horo_gen_text);
        horo_love_text = v.findViewById(R.id.horo_love_text);
        horo_career_text = v.findViewById(R.id.horo_career_text);
        horo_health_text = v.findViewById(R.id.horo_health_text);

        horo_gen_title = v.findViewById(R.id.horo_gen_title);
        horo_love_title = v.findViewById(R.id.horo_love_title);
        horo_career_title = v.findViewById(R.id.horo_career_title);
        horo_health_title = v.findViewById(R.id.horo_health_title);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("TAG_DATA_SERIALIZABLE", userModel);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes priority over arguments, so after recreation the model comes from
        // onSaveInstanceState rather than from newInstance.
        if (savedInstanceState == null) userModel = (Users.UserModel) getArguments().getSerializable("TAG_DATA_SERIALIZABLE");
        else {
            userModel = (Users.UserModel) savedInstanceState.getSerializable("TAG_DATA_SERIALIZABLE");
        }

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down hides the floating button only while it is visible; any scroll
                // that is not downward shows it again if it is hidden.
                if (scrollY > oldScrollY) {
                    if(((MainActivity)getActivity()).fab.getVisibility() == View.VISIBLE) ((MainActivity)getActivity()).fab.hide();
                }else if(((MainActivity)getActivity()).fab.getVisibility() != View.VISIBLE) ((MainActivity)getActivity()).fab.show();
            }
        });

        adView = view.findViewById(R.id.adView);
        AdSettings.initAdBanner(adView);

        application = (AnalyticsApplication) getActivity().getApplication();

        ((TextView) horo_gen_title.findViewById(R.id.expTxtName)).setText(R.string.text_horo_gen);
        ((TextView) horo_love_title.findViewById(R.id.expTxtName)).setText(R.string.text_horo_love);
        ((TextView) horo_career_title.findViewById(R.id.expTxtName)).setText(R.string.text_horo_career);
        ((TextView) horo_health_title.findViewById(R.id.expTxtName)).setText(R.string.text_horo_health);

        ((ImageView) horo_gen_title.findViewById(R.id.expImageName)).setImageResource(R.drawable.general);
        ((ImageView) horo_love_title.findViewById(R.id.expImageName)).setImageResource(R.drawable.love);
        ((ImageView) horo_career_title.findViewById(R.id.expImageName)).setImageResource(R.drawable.money);
        ((ImageView) horo_health_title.findViewById(R.id.expImageName)).setImageResource(R.drawable.health);

        horo_health_title.findViewById(R.id.expImageShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The shared text is the sign name in parentheses, the trimmed card text, the
                // share suffix, a space and the quoted app name; num_horos must be a valid index
                // into the horos_name array. The other three share handlers build the same text
                // from their own card.
                String text_hor = "(" + getResources().getStringArray(R.array.horos_name)[userModel.num_horos] + ") " + horo_health_text.getText().toString().trim() + getString(R.string.share_text) + " " + "\"" + getString(R.string.app_name) + "\"";
                StaticMetod.shareText(getContext(), text_hor);
            }
        });
        horo_career_title.findViewById(R.id.expImageShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text_hor = "(" + getResources().getStringArray(R.array.horos_name)[userModel.num_horos] + ") " + horo_career_text.getText().toString().trim() + getString(R.string.share_text) + " " + "\"" + getString(R.string.app_name) + "\"";
                StaticMetod.shareText(getContext(), text_hor);
            }
        });
        horo_love_title.findViewById(R.id.expImageShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text_hor = "(" + getResources().getStringArray(R.array.horos_name)[userModel.num_horos] + ") " + horo_love_text.getText().toString().trim() + getString(R.string.share_text) + " " + "\"" + getString(R.string.app_name) + "\"";
                StaticMetod.shareText(getContext(), text_hor);
            }
        });
        horo_gen_title.findViewById(R.id.expImageShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String text_hor = "(" + getResources().getStringArray(R.array.horos_name)[userModel.num_horos] + ") " + horo_gen_text.getText().toString().trim() + getString(R.string.share_text) + " " + "\"" + getString(R.string.app_name) + "\"";
                StaticMetod.shareText(getContext(), text_hor);
            }
        });

        // The drawable is resolved by name at run time, so the package needs drawables named "h"
        // followed by each sign index, such as "h0" and "h1".
        horo_icon.setImageResource(getResources().getIdentifier("h" + userModel.num_horos, "drawable", "ua.peltano.timeofbirth"));

        horo_text.setText(getResources().getStringArray(R.array.horos_name)[userModel.num_horos]);

        horo_button_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMoreInfo(view);
            }
        });

        // createDateInSpinner(null) builds a new list, which the adapter keeps; reloadData(true)
        // later refills that same list in place.
        select_time_spinner.setAdapter(new SpinnerTimeAdapter(select_time_spinner, createDateInSpinner(null)));
        // Position 1 is today's item. Setting it here also makes the spinner call onItemSelected,
        // which loads all four cards.
        select_time_spinner.setSelection(1);
        select_time_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {
                // Reloads the cards without rebuilding the labels; the download reads the selected
                // position, so positions 0 to 3 mean yesterday, today, tomorrow and week, in the
                // order createDateInSpinner adds them.
                reloadData(false);
                String url = "";
                switch (position){
                    case 0: url = "/horoscopes/Yesterday"; break;
                    case 1: url = "/horoscopes/ToDay"; break;
                    case 2: url = "/horoscopes/ToMorrow"; break;
                    case 3: url = "/horoscopes/OnWeek"; break;
                }
                application.getDefaultTracker().setScreenName(url);
                application.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        card_horo_gen.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The card's tag is unboxed to boolean, so it must hold a Boolean before a long
                // press. Only when it is true does the press start a new download for this card.
                if ((boolean) card_horo_gen.getTag()) {
                    getHoroscopeGen();
                }
                // Returning false leaves the long press unconsumed. The other three cards follow
                // the same pattern.
                return false;
            }
        });
        card_horo_love.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ((boolean) card_horo_love.getTag()) {
                    getHoroscopeLove();
                }
                return false;
            }
        });
        card_horo_career.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ((boolean) card_horo_career.getTag()) {
                    getHoroscopeCareer();
                }
                return false;
            }
        });
        card_horo_health.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if ((boolean) card_horo_health.getTag()) {
                    getHoroscopeHealth();
                }
                return false;
            }
        });


        // fond_size is added in pixels to each text view's current pixel size. For example, 42px
        // with fond_size 6 becomes 48px. A value of 0 leaves the sizes from the layout untouched.
        if(userModel.fond_size != 0){
            horo_gen_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, userModel.fond_size + horo_gen_text.getTextSize());
            horo_love_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, userModel.fond_size + horo_love_text.getTextSize());
            horo_career_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, userModel.fond_size + horo_career_text.getTextSize());
            horo_health_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, userModel.fond_size + horo_health_text.getTextSize());
        }

        // Init may return null. The rating view is added to main_content only when it returns one.
        final Rating rating = Rating.Init(view.findViewById(R.id.main_content), getActivity(), "ua.peltano.timeofbirth", 0, getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE));
        if(rating != null) ((RelativeLayout) view.findViewById(R.id.main_content)).addView(rating);

        // Only devices below API 21 get the card corner setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) initSupportCardViewCorner(view);
    }

    /**
     * Turns off the extra corner padding on the four cards; only devices below API 21 reach this
     * method.
     */
    private void initSupportCardViewCorner(View v){
        card_horo_gen.setPreventCornerOverlap(false);
        card_horo_love.setPreventCornerOverlap(false);
        card_horo_career.setPreventCornerOverlap(false);
        card_horo_health.setPreventCornerOverlap(false);
    }

    /********************
     * FUNC GENERATION SPINNER
     * @param listItemDate
     *******************/
    private ArrayList<String> createDateInSpinner(ArrayList<String> listItemDate) {
        // The time zone and day/month order follow num_lang. Language 0 uses Los Angeles time with
        // the month first, and any other value uses Moscow time with the day first.
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat sdf;
        String simpleFormat;
        switch (userModel.num_lang) {
            case 0:
                calendar.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
                simpleFormat = "MM.dd";
                break;
            case 1:
                calendar.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                simpleFormat = "dd.MM";
                break;
            default:
                calendar.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
                simpleFormat = "dd.MM";
                break;
        }
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // The formatter gets the calendar's zone so the printed day matches the zone the calendar
        // steps through, not the device zone.
        sdf = new SimpleDateFormat(simpleFormat + ".yyyy");
        sdf.setTimeZone(calendar.getTimeZone());

        // Passing the adapter's own list refills it in place, so the adapter sees new labels after
        // notifyDataSetChanged without getting a new list.
        if (listItemDate == null) listItemDate = new ArrayList<>();
        else listItemDate.clear();

        // The calendar steps -1, +1, +1 and then -1 days, so the list gets yesterday, today and
        // tomorrow, and the calendar ends back on today before the week range is worked out.
        calendar.add(Calendar.DATE, -1);
        listItemDate.add(sdf.format(calendar.getTime()));  //вчера

        calendar.add(Calendar.DATE, 1);
        listItemDate.add(sdf.format(calendar.getTime()));  //сегодня

        calendar.add(Calendar.DATE, 1);
        listItemDate.add(sdf.format(calendar.getTime()));  //завтра

        calendar.add(Calendar.DATE, -1);

        // начало недели
        int today = getDAY_OF_WEEK(calendar) - 1;
        // today counts days since Monday (Monday 0 … Sunday 6), so this steps back to Monday and
        // the next add of 6 days lands on Sunday. Example: on a Wednesday
        // getDAY_OF_WEEK gives 3, today is 2, the range runs from Monday to the following Sunday.
        // Unlike the other three items, the week range has no year.
        calendar.add(Calendar.DATE, -today);
        // Android's DateFormat formats the calendar's own fields, so the week range is printed in
        // the same zone as the three items above it.
        String dateInString = DateFormat.format(simpleFormat, calendar) + " - ";

        // конец недели
        calendar.add(Calendar.DATE, 6);
        dateInString = dateInString + DateFormat.format(simpleFormat, calendar);
        // The week range is the fourth item, so the list always has four entries, matching spinner
        // positions 0 to 3.
        listItemDate.add(dateInString);  //WEEK
        return listItemDate;
    }

    // правилный день недели (вторник - второй день недели)
    private int getDAY_OF_WEEK(Calendar calendar) {
        // Calendar numbers days from Sunday 1 to Saturday 7. This maps them to Monday 1 through
        // Sunday 7. For example, Tuesday (3) becomes 2 and Sunday (1) becomes 7.
        int tDay = calendar.get(Calendar.DAY_OF_WEEK);
        String dayTitle;
        if (tDay == Calendar.SUNDAY) {
            dayTitle = "7";
        } else {
            dayTitle = String.valueOf(tDay - 1);
        }
        // Going through a String and back gives the same number as the arithmetic above.
        return Integer.valueOf(dayTitle);
    }

    /**
     * Re-runs the banner setup on the ad view found in onViewCreated, so the view must already
     * exist.
     */
    public void refreshUi() {
        AdSettings.initAdBanner(adView);
    }

    /**
     * With refresh true, the spinner labels are rebuilt in the adapter's list first, so a change
     * of day moves every label. Each card then starts its own download for the selected period.
     */
    public void reloadData(boolean refresh) {
        if (refresh) {
            // getDate hands back the list the adapter displays, so createDateInSpinner clears and
            // refills the adapter's data directly.
            createDateInSpinner(((SpinnerTimeAdapter) select_time_spinner.getAdapter()).getDate());
            ((SpinnerTimeAdapter) select_time_spinner.getAdapter()).notifyDataSetChanged();
        }
        getHoroscopeGen();
        getHoroscopeLove();
        getHoroscopeCareer();
        getHoroscopeHealth();
    }

    private void getHoroscopeGen() {
        // Arguments are the card, its text view, the category index (0 general, 1 love, 2 career,
        // 3 health), the selected period position, the sign and the language. The task runs
        // through asyncTaskExecuteCompat, so the four cards load separately.
        DownloadHoroscope downloadHoroscope = new DownloadHoroscope(card_horo_gen, horo_gen_text, 0, select_time_spinner.getSelectedItemPosition(), userModel.num_horos, userModel.num_lang);
        StaticMetod.asyncTaskExecuteCompat(downloadHoroscope);
    }

    private void getHoroscopeLove() {
        DownloadHoroscope downloadHoroscope = new DownloadHoroscope(card_horo_love, horo_love_text, 1, select_time_spinner.getSelectedItemPosition(), userModel.num_horos, userModel.num_lang);
        StaticMetod.asyncTaskExecuteCompat(downloadHoroscope);
    }

    private void getHoroscopeCareer() {
        DownloadHoroscope downloadHoroscope = new DownloadHoroscope(card_horo_career, horo_career_text, 2, select_time_spinner.getSelectedItemPosition(), userModel.num_horos, userModel.num_lang);
        StaticMetod.asyncTaskExecuteCompat(downloadHoroscope);
    }

    private void getHoroscopeHealth() {
        DownloadHoroscope downloadHoroscope = new DownloadHoroscope(card_horo_health, horo_health_text, 3, select_time_spinner.getSelectedItemPosition(), userModel.num_horos, userModel.num_lang);
        StaticMetod.asyncTaskExecuteCompat(downloadHoroscope);
    }

    private void startMoreInfo(View v) {
        // v is the fragment root passed from onViewCreated. The icon and sign name are paired with
        // transition names for the shared-element animation into DetailsActivity.
        Pair<View, String> p1 = Pair.create(v.findViewById(R.id.horo_icon), "test");
        Pair<View, String> p2 = Pair.create(v.findViewById(R.id.horo_text), "test2");
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(getActivity(), p1, p2);
        Bundle bundle = options.toBundle();

        // The sign, theme and font size are passed as extras, so the details screen gets them from
        // the intent rather than from the user model.
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        intent.putExtra("INTENT_TAG_DATA", userModel.num_horos);
        intent.putExtra("INTENT_THEMES", userModel.num_themes);
        intent.putExtra("INTENT_SIZE_FONT", userModel.fond_size);
        intent.putExtra("INTENT_PAGETYPE", 1);
        // The launch goes through AdSettings along with the transition bundle instead of calling
        // startActivity directly.
        AdSettings.startActivityWithInterstitialAd(getContext(), intent, bundle);
    }

    /**
     * True only after onViewCreated has filled userModel from arguments or saved state.
     */
    public boolean isLifeData(){
        if(userModel != null) return true;
        else return false;
    }
}
