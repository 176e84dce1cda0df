/*
 * Shows numerology for the user: a life-path number from the birth date, a daily number from the
 * birth day and month plus today's date, and a daily text fetched in the background. The user
 * model comes from the arguments or saved state in onViewCreated. That method then computes both
 * numbers, starts the download, and wires up sharing, the long-press refresh and the details
 * screen. The two static methods reduce a date to one digit by summing its digits and folding the
 * total until it is below 10.
 */
package ua.peltano.timeofbirth.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import ua.peltano.timeofbirth.DetailsActivity;
import ua.peltano.timeofbirth.MainActivity;
import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.Users;
import ua.peltano.timeofbirth.network.DownloadDailyNumeroscop;
import ua.peltano.timeofbirth.tools.AdSettings;
import ua.peltano.timeofbirth.tools.StaticMetod;
import ua.peltano.timeofbirth.views.ExpandableRelativeLayoutTitle;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class Page_Num extends Fragment  {
    /**
     * Life-path number for the birth date. It is set in onViewCreated and passed to the details
     * screen.
     */
    private int num_numerolog = 0;
    private CardView num_daily;
    private TextView num_daily_text;
    private Button read_more;
    private ExpandableRelativeLayoutTitle num_daily_title;
    private Users.UserModel userModel;
    private AdView adView;
    private NestedScrollView scrollView;
    private TextView num_number;

    public static Page_Num newInstance(Users.UserModel userModel) {
        Bundle b = new Bundle();
        Page_Num p = new Page_Num();
        b.putSerializable("TAG_DATA_SERIALIZABLE", userModel);
        p.setArguments(b);
        // Unlike the life page, this fragment is not retained, so its fields are rebuilt with each
        // new instance.
        return p;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_num_page, container, false);

        scrollView = (NestedScrollView) view;
        read_more = view.findViewById(R.id.read_more);
        num_daily_text = view.findViewById(R.id.num_day_text);
        num_number = view.findViewById(R.id.num_number);
        num_daily = view.findViewById(R.id.num_day_content);
        num_daily_title = view.findViewById(R.id.day_num_title_item);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("TAG_DATA_SERIALIZABLE", userModel);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the model is read from the arguments set by newInstance; later it
        // comes from the copy saved in onSaveInstanceState. The model must be non-null for the
        // rest of this method.
        if (savedInstanceState == null) {
            Bundle b = getArguments();
            userModel = (Users.UserModel) b.getSerializable("TAG_DATA_SERIALIZABLE");
        } else {
            userModel = (Users.UserModel) savedInstanceState.getSerializable("TAG_DATA_SERIALIZABLE");
        }

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY > oldScrollY) {
                    if (((MainActivity) getActivity()).fab.getVisibility() == View.VISIBLE)
                        ((MainActivity) getActivity()).fab.hide();
                } else {
                    if (((MainActivity) getActivity()).fab.getVisibility() != View.VISIBLE)
                        ((MainActivity) getActivity()).fab.show();
                }
            }
        });

        adView = view.findViewById(R.id.adView);
        AdSettings.initAdBanner(adView);

        Calendar calendar = Calendar.getInstance();

        ((TextView) view.findViewById(R.id.num_day_content).findViewById(R.id.name_item)).setText(R.string.day_num);
        // With num_lang 0 the daily number is hidden but keeps its space. With 1 or 2 it shows the
        // number for today. Other values leave the view unchanged. b_month and Calendar months
        // both count from 0, hence the +1.
        switch (userModel.num_lang) {
            case 0:
                view.findViewById(R.id.num_day_content).findViewById(R.id.num_number).setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                ((TextView) view.findViewById(R.id.num_day_content).findViewById(R.id.num_number)).
                        setText(String.format(Locale.getDefault(), "%d", calcNumerologeDay(userModel.b_day, userModel.b_month + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR))));
                break;
            default:
                break;
        }

        view.findViewById(R.id.num_day_content).findViewById(R.id.shere_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticMetod.shareText(getContext(), num_daily_text.getText() + getString(R.string.in_application) + " \"" + getString(R.string.app_name_full) + "\"");
            }
        });

        // Example: a birth date of 25.12.1990 gives 2+5+1+2+0+9+9+1 = 29, which folds to 11 and
        // then to 2.
        num_numerolog = calcNumerologe(this.userModel.b_day, this.userModel.b_month + 1, this.userModel.b_year);


        // num_number is the view found from the root in onCreateView; it receives the life-path
        // number.
        num_number.setText(String.format(Locale.getDefault(), "%d", num_numerolog));


        num_daily.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press reloads only when the card's tag is true. The tag must already hold
                // a Boolean for the cast to work.
                if ((boolean) num_daily.getTag()) reloadData();
                return false;
            }
        });
        reloadData();

        read_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMoreInfo(view);
            }
        });
        if (this.userModel.fond_size != 0) {
            // fond_size is a pixel offset added to the current text size; an offset of zero keeps
            // the layout size.
            num_daily_text.setTextSize(COMPLEX_UNIT_PX, num_daily_text.getTextSize() + this.userModel.fond_size);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            initSupportCardViewCorner(view);
    }

    private void startMoreInfo(View view) {
        // Pairs two views with transition names for the scene animation into DetailsActivity.
        final Pair<View, String> pair1 = Pair.create(view.findViewById(R.id.num_number), "test");
        final Pair<View, String> pair2 = Pair.create(view.findViewById(R.id.index_content_header), "test2");
        Bundle scaleTransition = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1, pair2).toBundle();

        final Intent intent = new Intent(getActivity(), DetailsActivity.class);
        // The extras carry the life-path number, the theme, the font offset and page type 0.
        intent.putExtra("INTENT_TAG_DATA", num_numerolog);
        intent.putExtra("INTENT_THEMES", userModel.num_themes);
        intent.putExtra("INTENT_SIZE_FONT", userModel.fond_size);
        intent.putExtra("INTENT_PAGETYPE", 0);
        AdSettings.startActivityWithInterstitialAd(getContext(), intent, scaleTransition);
    }

    private void initSupportCardViewCorner(View view) {
        num_daily.setPreventCornerOverlap(false);
    }

    /**
     * Only the last four digits of the year count, and the day and month are split into tens and
     * units. The loop replaces the sum with its tens plus its units, so 29 becomes 11 and then 2.
     */
    public static int calcNumerologe(int int_day, int int_month, int int_year) {
        // sum of the digits of the day, the month and the four digits of the year
        int numerolog = int_day % 10 + int_day / 10 + int_month % 10 + int_month / 10
                + int_year % 10 + int_year / 10 % 10 + int_year / 100 % 10 + int_year / 1000 % 10;

        // fold the sum down to a single digit
        while (numerolog >= 10) {
            numerolog = numerolog / 10 + numerolog % 10;
        }

        return numerolog;
    }

    /**
     * Sums today's date with calcNumerologe, adds the digits of the birth day and month, then
     * folds the total again. Example: for a birth date of 25.12 and today 7.3.2024, 7+3+2+0+2+4 =
     * 18 folds to 9. Adding 1+2 and 2+5 gives 19, which folds to 10 and then to 1.
     */
    public static int calcNumerologeDay(int int_day, int int_month, int int_day_d, int int_month_m, int int_year) {
        int numerolog = calcNumerologe(int_day_d, int_month_m, int_year);

        numerolog += int_month % 10 + int_month / 10;
        numerolog += int_day % 10 + int_day / 10;

        // fold the sum down to a single digit
        while (numerolog >= 10) {
            numerolog = numerolog / 10 + numerolog % 10;
        }

        return numerolog;
    }

    public void refreshUi() {
        // Sets up the banner again through AdSettings.
        AdSettings.initAdBanner(adView);
    }
    public void reloadData() {
        // The download receives the whole model and fills the daily card and its text
        // asynchronously.
        StaticMetod.asyncTaskExecuteCompat(new DownloadDailyNumeroscop(this.num_daily, this.num_daily_text, userModel));
    }

    public boolean isLifeData() {
        // True once onViewCreated has read the user model.
        return userModel != null;
    }
}
