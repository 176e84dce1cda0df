/*
 * Shows one detail page chosen by the INTENT_PAGETYPE extra: numerology (0), horoscope (1),
 * biorhythm (2) or donation (3); any other value leaves the activity without content. The theme
 * from INTENT_THEMES is applied before super.onCreate, and INTENT_SIZE_FONT adds pixels to the
 * description text size. The donation page asks the billing manager for product details
 * asynchronously and lists them in a DonateAdapter. Tapping a product or the subscription button
 * starts a purchase flow. After a completed purchase, it reports the purchase to a remote server
 * on a background thread and redraws the premium status through checkSuperUser.
 */
package ua.peltano.timeofbirth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;

import ua.peltano.timeofbirth.adapters.DonateAdapter;
import ua.peltano.timeofbirth.billing.BillingConstants;
import ua.peltano.timeofbirth.billing.Purchases;
import ua.peltano.timeofbirth.model.ItemModelPurchase;
import ua.peltano.timeofbirth.tools.StaticMetod;
import ua.peltano.timeofbirth.tools.Themes;
import ua.peltano.timeofbirth.views.CircleProgressBar;

public class DetailsActivity extends AppCompatActivity {

    /**
     * Analytics tracker taken in onCreate; only the donation page sends a screen view with it.
     */
    private Tracker tracker;
    /**
     * Pixels added to the description text size; zero keeps the layout size.
     */
    private int font_size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Done before super.onCreate so the theme applies before the window and views are created.
        Themes.changeThemes(this, intent.getIntExtra("INTENT_THEMES", 0));

        tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        font_size = intent.getIntExtra("INTENT_SIZE_FONT", 0);

        // A missing extra defaults to 0 and opens the numerology page.
        switch (intent.getIntExtra("INTENT_PAGETYPE", 0)) {
            case 0:
                createNumerologyView(intent);
                break;
            case 1:
                createHoroscopeView(intent);
                break;
            case 2:
                createBioView(intent);
                break;
            case 3:
                createDonateView(intent);
                break;
        }
    }

    private void createDonateView(Intent intent) {
        tracker.setScreenName("Donates");
        tracker.send(
                new HitBuilders.ScreenViewBuilder().build()
        );
        // A one-element array lets the anonymous listeners below see the description that the
        // subscription query writes later, while the local reference stays final.
        final String[] sub_description = {getString(R.string.button_donate)};
        final Purchases purchases = Purchases.getPurchases();
        setContentView(R.layout.donate);
        // Read for the person's name, used in the note text and in purchase reports.
        final Users.UserModel userModel = (Users.UserModel) intent.getSerializableExtra("INTENT_TAG_DATA");
        final String uuid = intent.getStringExtra("INTENT_TAG_UUID");
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final TextView t_superuser = findViewById(R.id.textView_superuser);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final Button b_subs = findViewById(R.id.button_donate_subs);
        final ImageView imageView = findViewById(R.id.imageView_premium);

        ImageView infoImageView = findViewById(R.id.imageView_info);
        infoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(DetailsActivity.this, R.string.text_about_reused_days, Toast.LENGTH_LONG).show();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(DetailsActivity.this, R.string.text_about_donate, Toast.LENGTH_LONG).show();
            }
        });
        final DonateAdapter adapter = new DonateAdapter();
        adapter.setOnItemClickListener(new DonateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, final ItemModelPurchase model_purchase) {
                // Purchase flows start only when purchases.currentTimeAvailable() holds; otherwise
                // the short text_about_timedelta message appears.
                if (purchases.currentTimeAvailable()) {
                    purchases.initiatePurchaseFlow(model_purchase.SKY_id,
                            BillingClient.SkuType.INAPP, new Purchases.onListen() {
                                @Override
                                public void purchasesUpdated(Purchase purchase) {
                                    // Reported as "inapp" with the order id and product id;
                                    // checkSuperUser then refreshes the status text and button.
                                    send_infoPurhase(uuid, purchase.getOrderId(), userModel.name, "inapp", purchase.getSku());
                                    checkSuperUser(purchases, t_superuser, b_subs);
                                }
                            });
                    Snackbar snackbar = Snackbar.make(getWindow()
                                    .getDecorView()
                                    .getRootView(),
                            model_purchase.description, 5000);
                    // Raised to five lines so longer product descriptions fit in the snackbar.
                    TextView snackText = (TextView) snackbar.getView()
                            .findViewById(android.support.design.R.id.snackbar_text);
                    snackText.setMaxLines(5);
                    snackbar.show();
                } else {
                    Snackbar
                            .make(getWindow().getDecorView().getRootView(),
                                    R.string.text_about_timedelta, Snackbar.LENGTH_SHORT)
                            .show();
                }
            }
        });
        recyclerView.setAdapter(adapter);

        b_subs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subscription flow starts only where the billing manager reports subscription
                // support; otherwise the tap does nothing.
                if (purchases.getBillingManager().areSubscriptionsSupported()) {
                    purchases.initiatePurchaseFlow("donation_subs2", BillingClient.SkuType.SUBS, new Purchases.onListen() {
                        @Override
                        public void purchasesUpdated(Purchase purchase) {
                            send_infoPurhase(uuid, purchase.getOrderId(), userModel.name, "subs", purchase.getSku());
                            checkSuperUser(purchases, t_superuser, b_subs);
                        }
                    });
                    // Shows the button's default text until the subscription query replaces it
                    // with the product description.
                    Snackbar snackbar = Snackbar.make(getWindow()
                                    .getDecorView()
                                    .getRootView(),
                            sub_description[0], 5000);
                    snackbar.show();
                }
            }
        });

        ((TextView) findViewById(R.id.textView_note)).setMovementMethod(new ScrollingMovementMethod());
        ((TextView) findViewById(R.id.textView_note)).setText(getString(R.string.text_superuser_subs).replace("*", userModel.name));

        // Skipped for subscribers, so the price text cannot overwrite the premium label that
        // checkSuperUser sets.
        if (!purchases.isSuperUserSub())
            purchases.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS,
                    BillingConstants.getAllSkuList(BillingClient.SkuType.SUBS),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                            // Zero is the billing OK code. Each returned detail overwrites the
                            // button text and the description, so with several subscriptions the
                            // last one wins.
                            if (responseCode == 0 && skuDetails != null) {
                                for (SkuDetails skud : skuDetails) {
                                    String price = skud.getPrice();
                                    sub_description[0] = skud.getDescription();
                                    b_subs.setText(price + getString(R.string.text_per_month));
                                }
                            }
                        }
                    });

        purchases.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP,
                BillingConstants.getAllSkuList(BillingClient.SkuType.INAPP),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                        if (responseCode == 0 && skuDetails != null) {
                            // c pairs the c-th returned product with BillingConstants.SKU_days[c],
                            // so the pairing follows response order and the array needs at least
                            // as many entries as the response has products.
                            int c = 0;
                            for (SkuDetails skud : skuDetails) {
                                adapter.addItem(new ItemModelPurchase(skud.getSku(),
                                        skud.getPrice(),
                                        skud.getDescription(),
                                        "+" + BillingConstants.SKU_days[c]));
                                c = c + 1;
                            }
                            // The progress bar hides and the list redraws only after a successful
                            // response; on failure the progress bar stays visible.
                            progressBar.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
        // Runs at once with the current status; the asynchronous callbacks above may later update
        // the same views.
        checkSuperUser(purchases, t_superuser, b_subs);
    }

    /**
     * Picks the status text from flags. A subscription with extra days shows both and the day
     * count, extra days alone show the count, and a subscription alone shows the plain text. The
     * two subscription cases also switch the button to the premium icon. A non-premium user gets
     * text_donate with the text disabled; a premium user with neither flag keeps the views
     * unchanged.
     */
    private void checkSuperUser(Purchases purchases,
                                TextView tV, Button button) {
        if (purchases.isSuperUser()) {
            if (purchases.isSuperUserSub() && purchases.isSuperUserReused()) {
                // "*" in text_superuser_days becomes the day count from getAmountDays.
                tV.setText(getString(R.string.text_superuser) + getString(R.string.text_superuser_days).replace("*", purchases.getAmountDays() + ""));
                tV.setEnabled(true);
                button.setText(R.string.button_donate);
                button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_premium_32dp), null, null);
            } else if (purchases.isSuperUserReused()) {
                tV.setText(getString(R.string.text_superuser_reused_days).replace("*", purchases.getAmountDays() + ""));
                tV.setEnabled(true);
            } else if (purchases.isSuperUserSub()) {
                tV.setText(R.string.text_superuser);
                tV.setEnabled(true);
                button.setText(R.string.button_donate);
                button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_premium_32dp), null, null);
            }
        } else {
            tV.setText(R.string.text_donate);
            tV.setEnabled(false);
        }
    }

    private void send_infoPurhase(final String uuid, final String gpa, final String nickname,
                                  final String type, final String num) {
        // Network access runs on its own thread because Android does not allow it on the main
        // thread; failures are only printed, with no retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the five values as form fields of a POST with a fixed user agent.
                    Jsoup.connect("https://tob.example/apps/send_info.php?act=purchase")
                            .data("uuid", uuid)
                            .data("gpa", gpa)
                            .data("nickname", nickname)
                            .data("type", type)
                            .data("num", num)
                            .userAgent("HOB")
                            .post();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the chart bitmap held in Biorhythms.img and three circle progress values from the
     * INTENT_TAG_DATA float array at indexes 0 to 2, so the array needs at least three entries.
     */
    private void createBioView(Intent intent) {
        setContentView(R.layout.bio);

        ((ImageView) findViewById(R.id.imageView1)).setImageBitmap(Biorhythms.img);
        ((TextView) findViewById(R.id.textView2)).setText(getString(R.string.BioTitle));
        ((CircleProgressBar) findViewById(R.id.circle_prog_bar2_3))
                .setProgress(intent.getFloatArrayExtra("INTENT_TAG_DATA")[0]);
        ((CircleProgressBar) findViewById(R.id.circle_prog_bar2_1))
                .setProgress(intent.getFloatArrayExtra("INTENT_TAG_DATA")[1]);
        ((CircleProgressBar) findViewById(R.id.cicle_proq2))
                .setProgress(intent.getFloatArrayExtra("INTENT_TAG_DATA")[2]);
        ((TextView) findViewById(R.id.tv_cicle_2_3))
                .setText(StaticMetod.fromHtml(getString(R.string.BioText1)));
        ((TextView) findViewById(R.id.tv_cicle_2_4))
                .setText(StaticMetod.fromHtml(getString(R.string.BioText2)));
        ((TextView) findViewById(R.id.tv_cicle_2_5))
                .setText(StaticMetod.fromHtml(getString(R.string.BioText3)));
    }

    /**
     * Displays the number from INTENT_TAG_DATA and renders raw text named "n" plus that number as
     * HTML, e.g. n7 for 7; if the extra is missing, the shown number defaults to 0 while the text
     * defaults to n1.
     */
    private void createNumerologyView(Intent intent) {
        setContentView(R.layout.numerology);
        ((TextView) findViewById(R.id.imageView1))
                .setText(String.format(Locale.getDefault(), "%d", intent
                        .getIntExtra("INTENT_TAG_DATA", 0)));

        ((TextView) findViewById(R.id.tV_descr)).setText(StaticMetod.fromHtml(StaticMetod
                .readRawTextFile(
                        this,
                        getResources().getIdentifier("n" + intent.getIntExtra("INTENT_TAG_DATA", 1), "raw",
                                getPackageName()))));

        // font_size is added to the current pixel size, e.g. 42 px plus 6 becomes 48 px; zero
        // skips the change.
        if (font_size != 0)
            ((TextView) findViewById(R.id.tV_descr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) findViewById(R.id.tV_descr))
                    .getTextSize() + font_size);
    }

    /**
     * The horoscope number selects the drawable and the raw text, both named "h" plus the number,
     * and the name at the same index of horoscope_name, so all three must exist for every number
     * sent.
     */
    private void createHoroscopeView(Intent intent) {
        setContentView(R.layout.horoscope);
        int type = intent.getIntExtra("INTENT_TAG_DATA", 0);
        ((ImageView) findViewById(R.id.iV_Horos)).setImageResource(getResources()
                .getIdentifier("h" + type, "drawable", getPackageName()));

        ((TextView) findViewById(R.id.textView2)).setText(getResources().getStringArray(R.array.horoscope_name)[type]);
        ((TextView) findViewById(R.id.tV_descr))
                .setText(StaticMetod.fromHtml(StaticMetod.readRawTextFile(
                        this,
                        getResources().getIdentifier("h" + type, "raw",
                                getPackageName()))));
        // Same font adjustment as on the numerology page.
        if (font_size != 0)
            ((TextView) findViewById(R.id.tV_descr)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) findViewById(R.id.tV_descr))
                    .getTextSize() + font_size);
    }

}
