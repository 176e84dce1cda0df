/*
 * Shows a zodiac compatibility screen. The user picks a woman's sign and a man's sign on two
 * CompHoros wheels and taps the pulsing comp_get button. A GetCompHoros task then fetches the HTML
 * page for that pair and uses Jsoup to read the type, the love and marriage percentages and a
 * description. The reveal is a chain run from onAnimationEnd: the shared AlphaAnim fades in the
 * type, progress and text panels in turn, and anim_cout records the step. Meanwhile the activity's
 * own run() counts the two bars up on a background thread, posting each step through handel, and a
 * second counter, anim_admob_cout, steps the ad banner's fades in the same callback.
 */
package ua.peltano.timeofbirth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ua.peltano.timeofbirth.tools.AdSettings;
import ua.peltano.timeofbirth.tools.StaticMetod;

/**
 * The activity handles its own clicks and animation callbacks and is also the Runnable of the
 * counting thread, so run() below executes off the main thread.
 */
public class CompActivity extends AppCompatActivity implements View.OnClickListener, Animation.AnimationListener, Runnable {
    /**
     * Xmin and Xmax bound a 768-unit design width, and dimens divides the real screen width by
     * their difference.
     */
    float Xmin = 0f;
    float Xmax = 768f;
    private float dimens = 0;
    /**
     * Read from the "user" intent extra; num_lang picks the page language and fond_size enlarges
     * the text.
     */
    private Users.UserModel userModel;

    // View
    private AlphaAnimation AlphaAnim;
    private ScaleAnimation ScaleAnim;
    private TranslateAnimation TransAnim_admob;
    private AlphaAnimation AlphaAnim_admob;
    private TextView egg_text;
    private ImageView comp_animation;
    private ImageButton comp_get;
    private TextView comp_won_text;
    private TextView comp_man_text;
    private TextView comp_all_text;
    private TextView comp_type_text;
    private TextView comp_love_percent;
    private TextView comp_marri_percent;
    private TextView share_comp_name;
    protected FrameLayout comp_layout;
    private LinearLayout comp_lp_progress;
    private ProgressBar comp_love_progress;
    private ProgressBar comp_marri_progress;
    private ScrollView comp_main;
    private RelativeLayout comp_main_relative;
    private LinearLayout comp_lp_text;
    private LinearLayout comp_lp_type;
    private LinearLayout comp_admob;
    private AdView adView;

    // Count
    private int anim_cout = 0;
    /**
     * anim_cout is the step of the panel reveal: 0 fades the type panel, 1 the progress panel, 2
     * the text panel, and then it returns to 0. anim_admob_cout is the banner step: 0 after the
     * load fade-in, 1 during the fade-out a new request starts, 2 during the delayed fade back in.
     */
    private int anim_admob_cout = 0;
    /**
     * Loop counter of run(); it is a field but is only used inside that loop.
     */
    private int progress;
    /**
     * Parsed percentages, written by the background task and read by run() and the updates it
     * posts.
     */
    private int love;
    private int marri;

    // Horos
    private CompHoros arg_man;
    /**
     * Sign wheels; getPosition() indexes listHoros, so together the two positions choose the page
     * to fetch.
     */
    private CompHoros arg_wom;
    /**
     * Sign keys used in the page path, starting from libra; getPos shifts an index by six to reach
     * the matching name in R.array.str_array_zodiak.
     */
    private String[] listHoros = new String[]{
            "libra",
            "scorpio",
            "sagittarius",
            "capricorn",
            "aquarius",
            "pisces",
            "aries",
            "taurus",
            "gemini",
            "cancer",
            "leo",
            "virgo"
    };

    /**
     * Description built in doInBackground and shown once the progress panel has faded in.
     */
    private String all;
    /**
     * Counting thread running this activity's run(); a new click, a new result or onDestroy
     * interrupts it.
     */
    private Thread thread;
    /**
     * Created on the main thread, so runnables posted from the counting thread update the views
     * there.
     */
    private Handler handel;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_ZodiakStyle);
        super.onCreate(savedInstanceState);

        userModel = (Users.UserModel) getIntent().getSerializableExtra("user");

        setContentView(R.layout.comp_layout);

        // Example: a screen 1080 px wide gives 1080 / 768 = 1.40625, so a 20-unit margin becomes
        // 28 px.
        dimens = getWindow().getWindowManager().getDefaultDisplay().getWidth() / (Xmax - Xmin);

        comp_get = findViewById(R.id.comp_get);
        comp_type_text = findViewById(R.id.comp_type_text);
        comp_love_progress = findViewById(R.id.comp_love_progress);
        comp_marri_progress = findViewById(R.id.comp_marri_progress);
        comp_all_text = findViewById(R.id.comp_all_text);
        comp_love_percent = findViewById(R.id.comp_love_percent);
        comp_marri_percent = findViewById(R.id.comp_marri_percent);
        comp_layout = findViewById(R.id.comp_layout);
        comp_lp_progress = findViewById(R.id.comp_lp_progress);
        comp_admob = findViewById(R.id.comp_admob);
        comp_lp_text = findViewById(R.id.comp_lp_text);
        comp_lp_type = findViewById(R.id.comp_lp_type);
        comp_main = findViewById(R.id.comp_main);
        comp_main_relative = findViewById(R.id.comp_main_relative);


        // These labels are built in code rather than found in the layout; share_comp_name only
        // receives the pair's names in onPostExecute.
        comp_man_text = new TextView(this);
        share_comp_name = new TextView(this);

        // Keeps the content at least one screen tall inside the scroll view.
        comp_main_relative.setMinimumHeight(getWindow().getWindowManager().getDefaultDisplay().getHeight());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The man's label sits at the bottom centre and the woman's at the top centre, each with
        // its icon on the outer side.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.bottomMargin = (int) (20 * dimens);
        comp_man_text.setLayoutParams(lp);
        comp_man_text.setTextColor(getResources().getColor(R.color.zodiak_style));
        comp_man_text.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
        comp_man_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Drawable right = getResources().getDrawable(R.drawable.ic_man);
        // setCompoundDrawables draws with the bounds given here, so each icon is 40 * dimens
        // pixels square.
        right.setBounds(0, 0, (int) (dimens * 40), (int) (dimens * 40));
        comp_man_text.setCompoundDrawables(null, null, right, null);
        comp_layout.addView(comp_man_text);

        comp_won_text = new TextView(this);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.topMargin = (int) (20 * dimens);
        comp_won_text.setLayoutParams(lp);
        comp_won_text.setTextColor(getResources().getColor(R.color.love_text));
        comp_won_text.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
        comp_won_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        Drawable left = getResources().getDrawable(R.drawable.ic_woman);
        left.setBounds(0, 0, (int) (dimens * 40), (int) (dimens * 40));
        comp_won_text.setCompoundDrawables(left, null, null, null);
        comp_layout.addView(comp_won_text);

        TextView comp_came_text = new TextView(this);
        comp_came_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Box 250 design units wide, with extra bottom padding over its background picture.
        lp = new FrameLayout.LayoutParams((int) (250 * dimens), FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        comp_came_text.setLayoutParams(lp);
        comp_came_text.setGravity(Gravity.CENTER);
        comp_came_text.setPadding((int) (2 * dimens), (int) (10 * dimens), (int) (2 * dimens), (int) (30 * dimens));
        comp_came_text.setBackgroundResource(R.drawable.comp_end_pic);
        comp_came_text.setTextColor(getResources().getColor(R.color.zodiak_style));
        comp_came_text.setText(getResources().getText(R.string.text_holder));
        comp_layout.addView(comp_came_text);

        // Each wheel gets its own label, the shared comp_came_text and a size of 400 design units;
        // the boolean is true only for the woman's wheel.
        arg_wom = new CompHoros(this, comp_won_text, comp_came_text, getLayoutInflater(), true, (int) (dimens * 400));
        // Insertion indexes set the drawing order, because lower children are drawn first and so
        // sit beneath later ones.
        comp_layout.addView(arg_wom, 0);
        arg_man = new CompHoros(this, comp_man_text, comp_came_text, getLayoutInflater(), false, (int) (dimens * 400));
        comp_layout.addView(arg_man, 2);

        comp_animation = new ImageView(this);
        lp = new FrameLayout.LayoutParams((int) (dimens * 350), (int) (dimens * 150));
        lp.gravity = Gravity.CENTER;
        comp_animation.setLayoutParams(lp);
        comp_animation.setBackgroundResource(R.drawable.comp_pic_animation);
        // The frame animation is started from a posted runnable, so it runs once the view is
        // attached to the window.
        comp_animation.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) comp_animation.getBackground();
                animationDrawable.start();
            }
        });

        // Added last at index 0, this becomes the first child and is drawn below every other child
        // of comp_layout.
        comp_layout.addView(comp_animation, 0);

        // First banner fade, to half opacity over 5 s and kept after it ends; it starts only when
        // an ad loads.
        AlphaAnim_admob = new AlphaAnimation(0f, 0.5f);
        AlphaAnim_admob.setDuration(5000);
        AlphaAnim_admob.setFillAfter(true);
        AlphaAnim_admob.setAnimationListener(this);

        adView = AdSettings.createAdView(this, "ca-app-pub-0000000000000000/0000000000");
        AdSettings.initAdBanner(adView);
        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                comp_admob.startAnimation(AlphaAnim_admob);
                super.onAdLoaded();
            }
        };
        adView.setAdListener(listener);

        // Hidden until the load fade ends; onAnimationEnd then makes the banner visible while
        // anim_admob_cout is still 0.
        comp_admob.setVisibility(View.INVISIBLE);
        comp_admob.addView(adView);
        anim_admob_cout = 0;

        comp_get.setOnClickListener(this);
        lp = new FrameLayout.LayoutParams((int) (dimens * 130), (int) (dimens * 160));
        lp.gravity = Gravity.CENTER;
        comp_get.setLayoutParams(lp);

        handel = new Handler();

        comp_main.setBackgroundResource(R.drawable.backchek);
        comp_main.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) comp_main.getBackground();
                animationDrawable.start();
            }
        });

        // Pulses comp_get between scale 1 and 1.3, pivoting at pixel (50, 50); INFINITE repeats in
        // REVERSE mode make it grow and shrink endlessly. onClick shortens each half to 200 ms
        // while a request runs, and both task outcomes set it back to 500 ms.
        ScaleAnim = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, 50f, 50f);
        ScaleAnim.setDuration(500);
        ScaleAnim.setRepeatCount(ScaleAnimation.INFINITE);
        ScaleAnim.setRepeatMode(Animation.REVERSE);
        comp_get.startAnimation(ScaleAnim);

        // Animations
        AlphaAnim = new AlphaAnimation(0.0f, 1.0f);
        // One 1.5 s fade-in is reused for all three panels, so onAnimationEnd tells it apart from
        // the banner animations by identity.
        AlphaAnim.setDuration(1500);
        AlphaAnim.setAnimationListener(this);

        // fond_size is added in pixels to each current size; e.g. a 20 sp label at density 3 is 60
        // px and becomes 64 px with fond_size 4. At zero the layout sizes stay.
        if (userModel.fond_size != 0) {
            comp_man_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, comp_man_text.getTextSize() + userModel.fond_size);
            comp_won_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, comp_won_text.getTextSize() + userModel.fond_size);
            comp_all_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, comp_all_text.getTextSize() + userModel.fond_size);
            comp_type_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, comp_type_text.getTextSize() + userModel.fond_size);
            comp_love_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, comp_love_percent.getTextSize() + userModel.fond_size);
            comp_marri_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, comp_marri_percent.getTextSize() + userModel.fond_size);

            ((TextView) findViewById(R.id.share_comp_tbirth)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) findViewById(R.id.share_comp_tbirth)).getTextSize() + userModel.fond_size);
            ((TextView) findViewById(R.id.comp_love_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) findViewById(R.id.comp_love_text)).getTextSize() + userModel.fond_size);
            ((TextView) findViewById(R.id.comp_marri_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) findViewById(R.id.comp_marri_text)).getTextSize() + userModel.fond_size);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the counting loop: its sleep throws, and run() returns without its final update.
        if (thread != null)
            thread.interrupt();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, but the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.comp_get) {

            // Cancels any reveal in progress and hides all three panels, so the next result starts
            // its chain from a blank area.
            comp_lp_type.clearAnimation();
            comp_lp_progress.clearAnimation();
            comp_lp_text.clearAnimation();

            // Without this, a count from the previous pair would keep moving the bars.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }

            comp_lp_type.setVisibility(View.INVISIBLE);
            comp_lp_progress.setVisibility(View.INVISIBLE);
            comp_lp_text.setVisibility(View.INVISIBLE);
            comp_all_text.setText("");

            // A faster pulse marks the request in flight.
            ScaleAnim.setDuration(200);

            // Woman's sign first, then man's; doInBackground uses the first as the folder and both
            // in the page name.
            String[] arg = {listHoros[arg_wom.getPosition()], listHoros[arg_man.getPosition()]};
            // The task's constructor runs here on the main thread, fading the banner out and
            // removing the extra label before doInBackground starts.
            new GetCompHoros(this).execute(arg);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // AlphaAnim ends three times per result, and anim_cout tells which panel has just faded
        // in.
        if (AlphaAnim == animation) switch (anim_cout) {
            default:
                break;
            // The counting thread starts once the type panel is in, so the bars climb while the
            // progress panel fades in.
            case 0:
                comp_lp_type.clearAnimation();
                comp_lp_type.setVisibility(View.VISIBLE);
                anim_cout++;
                comp_lp_progress.startAnimation(AlphaAnim);
                thread = new Thread(this);
                thread.start();
                break;
            case 1:
                comp_lp_progress.clearAnimation();
                comp_lp_progress.setVisibility(View.VISIBLE);
                anim_cout++;
                // all is set only now, after onClick blanked the text, so old text never shows
                // under a new result.
                comp_all_text.setText(StaticMetod.fromHtml(all));
                comp_lp_text.startAnimation(AlphaAnim);
                break;
            case 2:
                comp_lp_text.clearAnimation();
                comp_lp_text.setVisibility(View.VISIBLE);
                // Moves the text panel up by 40 scaled pixels, e.g. 120 px at a scaledDensity of
                // 3; the end of this move, handled below, schedules the move back.
                TransAnim_admob = new TranslateAnimation(0, 0, 0, -40 * getResources().getDisplayMetrics().scaledDensity);
                TransAnim_admob.setDuration(500);
                TransAnim_admob.setFillAfter(true);
                TransAnim_admob.setAnimationListener(this);
                comp_lp_text.startAnimation(TransAnim_admob);
                // The button, disabled when the chain began, comes back only after the last panel
                // is in.
                comp_get.setEnabled(true);
                anim_cout = 0;
                break;
        }
        // At step 0 the load fade has ended and the banner is shown. At step 1 the fade-out has
        // ended, so the banner is hidden and a full fade-in with a 7 s delay starts as step 2,
        // whose end falls to default.
        if (AlphaAnim_admob == animation) switch (anim_admob_cout) {
            default:
                break;
            case 0:
                comp_admob.setVisibility(View.VISIBLE);
                break;
            case 1:
                comp_admob.setVisibility(View.INVISIBLE);
                AlphaAnim_admob = new AlphaAnimation(0f, 1f);
                AlphaAnim_admob.setDuration(5000);
                AlphaAnim_admob.setFillAfter(true);
                AlphaAnim_admob.setStartOffset(7000);
                AlphaAnim_admob.setAnimationListener(this);
                comp_admob.startAnimation(AlphaAnim_admob);
                anim_admob_cout = 2;
                break;
        }
        // After the upward slide ends, a replacement slides the panel back down over 1.5 s
        // following a 6 s delay; it has no listener, so this branch runs once per result.
        if (TransAnim_admob == animation) {
            TransAnim_admob = new TranslateAnimation(0, 0, -40 * getResources().getDisplayMetrics().scaledDensity, 0);
            TransAnim_admob.setDuration(1500);
            TransAnim_admob.setFillAfter(true);
            TransAnim_admob.setStartOffset(6000);
            comp_lp_text.startAnimation(TransAnim_admob);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Only the first panel fade disables the button, so taps are ignored for the whole reveal
        // until step 2 enables it again.
        if (AlphaAnim == animation && anim_cout == 0) {
            comp_get.setEnabled(false);
        }
        // The delayed fade-in has to show the banner itself, because step 1 left it INVISIBLE.
        if (AlphaAnim_admob == animation && anim_admob_cout == 2) {
            comp_admob.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fetches and parses the page for one sign pair. Its fields and the activity's love, marri and
     * all are filled off the main thread and then read in onPostExecute and the reveal. On any
     * failure it calls publishProgress to raise a toast on the main thread and returns false.
     */
    private class GetCompHoros extends AsyncTask<String, Void, Boolean> {
        String lang = "";
        String charset = "";
        Document doc;
        String type;

        Context context;

        public GetCompHoros(Context context) {
            this.context = context;
            // num_lang 0 and any unknown value give English in UTF-8, 1 gives Russian pages
            // decoded as windows-1251, and 2 gives Hindi in UTF-8.
            switch (userModel.num_lang) {
                default:
                case 0:
                    lang = "en";
                    charset = "UTF-8";
                    break;
                case 1:
                    lang = "ru";
                    charset = "windows-1251";
                    break;
                case 2:
                    lang = "hi";
                    charset = "UTF-8";
                    break;
            }

            // Fades the banner out from half opacity as step 1.
            AlphaAnim_admob = new AlphaAnimation(0.5f, 0.0f);
            AlphaAnim_admob.setDuration(5000);
            AlphaAnim_admob.setAnimationListener((CompActivity) context);
            anim_admob_cout = 1;
            comp_admob.startAnimation(AlphaAnim_admob);


            // Drops the label added for the previous result, so at most one exists.
            if (egg_text != null) {
                comp_lp_text.removeView(egg_text);
                egg_text = null;
            }
        }

        @Override
        protected Boolean doInBackground(String... arg) {
            String url;
            try {
                // Pauses one second before the request; an interrupt here is only printed, and the
                // task goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                // Example: lang en, woman libra and man leo give the path
                // en/compatibility/libra/libraandleo.html.
                url = "http://content.example/apps/res-general/" + lang + "/compatibility/" + arg[0] + "/" + arg[0] + "and" + arg[1] + ".html";

                // Jsoup decodes the stream with the chosen charset and resolves relative links
                // against url.
                doc = Jsoup.parse(new URL(url).openStream(), charset, url);
            } catch (MalformedURLException e) {
                publishProgress();
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                publishProgress();
                e.printStackTrace();
                return false;
            }

            // type may be empty; only the two percentages are required.
            type = getText("div#type");

            String _love = getText("div#love").trim();
            if (TextUtils.isEmpty(_love)) {
                publishProgress();
                return false;
            }
            String _marri = getText("div#marriage").trim();
            if (TextUtils.isEmpty(_marri)) {
                publishProgress();
                return false;
            }

            // Both must be plain integers; text such as "70%" fails here and is treated as a load
            // error.
            try {
                love = Integer.parseInt(_love);
                marri = Integer.parseInt(_marri);
            } catch (NumberFormatException e) {
                publishProgress();
                e.printStackTrace();
                return false;
            }

            all = getText("div#comp");

            // Each period first gets four spaces, then every period gets two newlines; e.g. "A.
            // B." becomes "A.     B.    ", then "A.\n\n     B.\n\n    ", which is trimmed and
            // prefixed to give "    A.\n\n     B.".
            all = "    " + all.replaceAll("\\.", ".    ").replaceAll("\\.", ".\n\n").trim();

            return true;
        }

        /**
         * Returns the inner HTML of all matches; no match gives an empty string, which the love
         * and marriage checks reject.
         */
        protected String getText(String where) {
            return doc.select(where).html();
        }


        /**
         * Runs on the main thread after each failure, showing the error toast and restoring the
         * 500 ms pulse.
         */
        @Override
        protected void onProgressUpdate(Void... pVoid) {
            super.onProgressUpdate(pVoid);
            Toast.makeText(context, context.getResources().getString(R.string.error_load_url), Toast.LENGTH_SHORT).show();
            ScaleAnim.setDuration(500);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // A failed load leaves the panels hidden and skips everything below.
            if (!result)
                return;

            super.onPostExecute(result);

            String[] arrayName = context.getResources().getStringArray(R.array.str_array_zodiak);
            // Names are in woman&man order, mapped through getPos from listHoros order.
            share_comp_name.setText(arrayName[getPos(arg_wom.getPosition())] + "&" + arrayName[getPos(arg_man.getPosition())]);

            // Interrupts a count still running from an earlier result before the bars are reset to
            // 0%.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }

            comp_type_text.setText(type);
            comp_love_progress.setProgress(0);
            comp_love_percent.setText("0%");
            comp_marri_progress.setProgress(0);
            comp_marri_percent.setText("0%");
            // Starting AlphaAnim on the type panel with anim_cout at 0 begins the reveal chain in
            // onAnimationEnd.
            comp_lp_type.startAnimation(AlphaAnim);

            ScaleAnim.setDuration(500);

            // When both wheels are at position 3 (capricorn in listHoros), an extra label is added
            // to the text panel; the next task's constructor removes it.
            if (arg_wom.getPosition() == 3 && arg_man.getPosition() == 3) {
                egg_text = new TextView(context);
                egg_text.setText(context.getResources().getString(R.string.comp_fun));
                Drawable fun = context.getResources().getDrawable(R.drawable.ic_fun);
                // These bounds are fixed pixels and are not scaled by dimens.
                fun.setBounds(0, 0, 25, 30);
                egg_text.setCompoundDrawables(fun, null, null, null);
                comp_lp_text.addView(egg_text);
            }


        }

        // Maps a sign index in listHoros to its index in the zodiac name array
        private int getPos(int p) {
            // e.g. 0 (libra) gives 6 and 8 (gemini) gives 2; this holds for positions 0 to 11.
            return p < 6 ? p + 6 : p - 6;
        }
    }

    /**
     * Runs on the counting thread started at reveal step 0. It posts one update per value from 0
     * up to the larger percentage, 25 ms apart, and each bar stops moving once its own value is
     * passed. Example: love 70 and marri 85 give 86 steps, about 2.15 s, with the love bar held at
     * 70 from step 71.
     */
    @Override
    public void run() {
        int max = (love < marri ? marri : love);
        for (progress = 0; progress <= max; progress++) {
            // Each step shows its own value, whenever the main thread runs it.
            final int step = progress;
            handel.post(new Runnable() {
                @Override
                public void run() {
                    if (step <= love) {
                        comp_love_progress.setProgress(step);
                        comp_love_percent.setText(String.format(Locale.getDefault(), "%d%%", step));
                    }
                    if (step <= marri) {
                        comp_marri_progress.setProgress(step);
                        comp_marri_percent.setText(String.format(Locale.getDefault(), "%d%%", step));
                    }
                }
            });
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // A new result or a closed screen stops this count.
                return;
            }
        }
        // After a full count, one last update pins both bars to their exact values.
        handel.post(new Runnable() {
            @Override
            public void run() {
                comp_love_progress.setProgress(love);
                comp_love_percent.setText(String.format(Locale.getDefault(), "%d%%", love));
                comp_marri_progress.setProgress(marri);
                comp_marri_percent.setText(String.format(Locale.getDefault(), "%d%%", marri));
            }
        });
    }

}
