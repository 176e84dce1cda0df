/*
 * Builds a rating prompt in code: a vertical LinearLayout with a title naming the store and a row
 * of three buttons (rate, close, never again). Init counts app starts in the given
 * SharedPreferences and returns a prompt once enough have passed, and the caller adds it to
 * parent. A click removes the view from parent and saves the choice. Rate and never again set
 * "RatingOn" to false, which stops both counting and prompts, while close resets the count. Rate
 * also tries to open the store page picked by type_market 0, 1 or 2.
 */
package ua.peltano.timeofbirth.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.peltano.timeofbirth.R;

/*Класс для оценки приложения в маркете (Google Play, Samsung Apps, Amazon Apps).*/

@SuppressWarnings("FieldCanBeLocal")
public class Rating extends LinearLayout implements View.OnClickListener {

    /**
     * Indexed by type_market for the title, so a value outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException in the constructor.
     */
    private String[] market_name = {"Google Play", "Samsung Apps", "Amazon Apps"};
    String Url_app;
    ViewGroup parent;
    SharedPreferences settings;
    Context context;
    int type_market;

    public Rating(ViewGroup parent, Context context, String Url_app, int type_market, SharedPreferences settings) {
        super(context);
        // The animation fields come from their initializers, which run right after super(context)
        // and before this body, so they are not null here.
        ScaleRating.setDuration(100);
        this.parent = parent;
        this.context = context;
        this.type_market = type_market;
        this.Url_app = Url_app;
        this.settings = settings;
        LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mparams.gravity = Gravity.CENTER_HORIZONTAL;
        this.setLayoutParams(mparams);
        this.setBackgroundColor(Color.parseColor("#E600BFFE"));
        this.setOrientation(LinearLayout.VERTICAL);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(getResources().getString(R.string.rating_title) + " " + market_name[type_market]);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setTextColor(Color.parseColor("#ffffff"));
        tvTitle.setBackgroundColor(Color.parseColor("#808d8d8d"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        TextViewCompat.setTextAppearance(tvTitle, android.R.style.TextAppearance_Medium);
        // Five scaled pixels, cut to whole pixels after the multiply: a density of 2.625 gives 13.
        int p = (int) (getResources().getDisplayMetrics().scaledDensity * 5);
        tvTitle.setPadding(p, p, p, p);
        // The title goes at index 0, above the button row added next.
        super.addView(tvTitle, 0);

        int id = 0;

        LinearLayout button = new LinearLayout(context);
        button.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(button);

        Button rating = new Button(context);
        Button close = new Button(context);
        Button nevermore = new Button(context);

        LinearLayout.LayoutParams mparam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);

        rating.setLayoutParams(mparam);
        close.setLayoutParams(mparam);
        nevermore.setLayoutParams(mparam);


        rating.setText(getResources().getString(R.string.buttom_rating_app));
        // The ids are fixed at 100, 101 and 102 because id is 0; onClick switches on these literal
        // values, so both places must change together.
        rating.setId(id + 101);
        close.setText(getResources().getString(R.string.buttom_close));
        close.setId(id + 100);
        nevermore.setText(getResources().getString(R.string.buttom_nevermore));
        nevermore.setId(id + 102);

        rating.setOnClickListener(this);
        close.setOnClickListener(this);
        nevermore.setOnClickListener(this);

        button.addView(rating);
        button.addView(close);
        button.addView(nevermore);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only from API 21; its value is in pixels.
            this.setElevation(20);
        }

        alphaAnimation.setDuration(3000);
        // Fades the whole prompt in over three seconds.
        startAnimation(alphaAnimation);

    }

    /**
     * Counts starts only while "RatingOn" is true. From the fifth counted start on, it returns a
     * new view each time, which the caller must add to parent. Otherwise it returns null.
     */
    public static Rating Init(ViewGroup parent, Context context, String Url_app, int type_market, SharedPreferences settings) {
        SharedPreferences.Editor editor;
        editor = settings.edit();
        if(settings.getBoolean("RatingOn", true)){

            // The increment is committed before the read below, so the read sees the new count: a
            // stored 4 becomes 5, and 5 > 4 shows the prompt.
            editor.putInt("number_of_starts", settings.getInt("number_of_starts", 0)+1);
            editor.commit();

            if ( settings.getInt("number_of_starts", 0) > 4) {
                return new Rating(parent, context, Url_app, type_market, settings);
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        Intent goMarket;
        SharedPreferences.Editor editor;
        editor = settings.edit();
        startAnimation(ScaleRating);
        // parent must be the group the caller added this view to; removing it hides the prompt
        // whichever button was pressed.
        parent.removeView(this);
        switch(v.getId()) {
            // Close leaves "RatingOn" true and restarts the count, so the prompt comes back four
            // counted starts later.
            case 100:
                editor.putInt("number_of_starts", 1);
                break;
            case 101:
                // The flag is committed whether or not a store app opens, so a failed launch still
                // stops future prompts.
                editor.putBoolean("RatingOn", false);
                // A device with no app for the store's link opens nothing.
                try {
                    switch (type_market) {
                        case 0:
                            goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Url_app));
                            context.startActivity(goMarket);
                            break;
                        case 1:
                            goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + Url_app));
                            context.startActivity(goMarket);
                            break;
                        case 2:
                            goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + Url_app));
                            context.startActivity(goMarket);
                            break;
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // This case commits and returns by itself, so the shared commit at the end runs
                // only for the other cases.
                editor.commit();
                return;
            case 102:
                // Turns the prompt off for good without opening a store; Init then neither counts
                // nor shows.
                editor.putBoolean("RatingOn", false);
                break;
        }
        editor.commit();
    }


    /**
     * Collapses the view vertically to zero height at full width; the constructor sets its
     * duration to 100 ms.
     */
    ScaleAnimation ScaleRating = new ScaleAnimation(
            1f, 1f, // Start and end values for the X axis scaling
            1f, 0f); // Start and end values for the Y axis scaling
    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
}
