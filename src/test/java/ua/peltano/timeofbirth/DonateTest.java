/*
 * Tests the donation flow with a local content server started before and stopped after each test.
 * It covers the product list and monthly price that DetailsActivity shows, a cancelled purchase
 * that changes neither Purchases nor the stored settings, purchase lists handed straight to
 * Purchases, and bought days restored from encrypted settings. Each test resets the app, starts
 * MainActivity and waits until Purchases reports the current time as available, because the day
 * countdown is checked only after that answer. Stored values are written under the keys
 * pch_amountD and pch_last_update, encrypted with KEY.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ContentServer;
import ua.peltano.timeofbirth.billing.BillingConstants;
import ua.peltano.timeofbirth.billing.Purchases;
import ua.peltano.timeofbirth.tools.AdSettings;
import ua.peltano.timeofbirth.tools.Encryption;

/** The donation page (MainActivity's Donate menu) and the premium bookkeeping of Purchases. */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    /**
     * startWithDays encrypts its stored values with this key, and the day assertions hold only if
     * the app reads them back as the numbers written.
     */
    private static final String KEY = "gfd9gyj049j8y0j8&(%*(#)J)@M)@(Jm)mm0ih0nv2HN@)*H@)";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to set the last update a whole number of
     * days before now.
     */
    private static final long DAY = 86400000L;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // Started for each test; tearDown stops it even when the test fails, because @After runs
        // either way.
        server = ContentServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Starts MainActivity, which makes Purchases, and waits for the time service's answer. */
    private MainActivity startMain() throws Exception {
        // Resetting here as well lets one test start MainActivity more than once, as
        // boughtDaysCountDownByTheTimeServiceAndExpire does.
        TestSupport.resetApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this wait, the day count could be read before the time answer arrives and the
        // countdown is applied.
        TestSupport.settle(() -> Purchases.getPurchases().currentTimeAvailable());
        return main;
    }

    @Test
    public void donationPageListsProductsAndAnUnpaidPurchaseChangesNothing() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_donate);
        DetailsActivity page = Robolectric.buildActivity(DetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Rows appear only after the product details load asynchronously, so the wait ends on the
        // first child.
        TestSupport.settle(() -> list.getChildCount() > 0);

        // There is one row for each SKU_days entry, labelled "+" and its day count and priced
        // 0.99.
        assertEquals(BillingConstants.SKU_days.length, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("+" + BillingConstants.SKU_days[i], ((TextView) list.getChildAt(i).findViewById(R.id.text2)).getText().toString());
            assertTrue(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().contains("0.99"));
        }
        TextView subs = page.findViewById(R.id.button_donate_subs);
        assertEquals("$0.99" + page.getString(R.string.text_per_month), subs.getText().toString());
        TextView status = page.findViewById(R.id.textView_superuser);
        assertEquals(page.getString(R.string.text_donate), status.getText().toString());
        // A disabled status view that still shows the donate text marks a user without premium.
        assertFalse(status.isEnabled());

        SharedPreferences settings = main.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A copy taken before the click, so the final assertion can prove that the cancelled
        // purchase wrote nothing to settings.
        Map<String, ?> stored = new HashMap<>(settings.getAll());
        // Cleared so that only log lines from this click are searched.
        ShadowLog.clear();
        ((View) list.getChildAt(0).findViewById(R.id.image).getParent()).performClick();
        TestSupport.settle(200);
        // The billing flow logs a user-cancelled result, so nothing was bought and no days or
        // premium were added.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.contains("user cancelled")));
        assertFalse(Purchases.getPurchases().isSuperUser());
        assertEquals(0, Purchases.getPurchases().getAmountDays());
        assertEquals(page.getString(R.string.text_donate), status.getText().toString());
        assertEquals(stored, settings.getAll());
    }

    private static Purchase purchase(String sku) throws Exception {
        // A minimal purchase whose orderId, productId and purchaseToken all derive from the SKU,
        // with an empty signature.
        return new Purchase("{\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}", "");
    }

    @Test
    public void purchasesAddDaysAndSubscriptionAndHideTheBannerForPremiumOnly() throws Exception {
        MainActivity main = startMain();
        Purchases purchases = Purchases.getPurchases();
        AdView banner = new AdView(main);
        AdSettings.initAdBanner(banner);
        assertFalse(purchases.isSuperUser());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Only a test hands purchases in: each consumable adds its days, the subscription its flag.
        List<Purchase> bought = new ArrayList<>();
        // Each in-app SKU is bought once, so the expected total is 30 + 90 + 150 + 300 + 600 +
        // 1500 = 2670 days.
        for (String sku : BillingConstants.getAllSkuList("inapp")) bought.add(purchase(sku));
        bought.add(purchase("donation_subs2"));
        purchases.onPurchasesUpdated(bought);
        assertEquals(30 + 90 + 150 + 300 + 600 + 1500, purchases.getAmountDays());
        assertTrue(purchases.isSuperUserSub() && purchases.isSuperUserReused() && purchases.isSuperUser());
        AdSettings.initAdBanner(banner);
        // With premium active, the same banner setup now hides the banner.
        assertEquals(View.GONE, banner.getVisibility());

        // A later report without the subscription ends it; the bought days stay.
        purchases.onPurchasesUpdated(new ArrayList<Purchase>());
        // The empty report clears the subscription flag, but the 2670 bought days keep isSuperUser
        // true.
        assertFalse(purchases.isSuperUserSub());
        assertTrue(purchases.isSuperUser());
        assertEquals(2670, purchases.getAmountDays());
    }

    /** Stores days bought and a last update some days back, then starts the app with the time service up. */
    private Purchases startWithDays(int days, int daysBack) throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The last update is set daysBack days before now, so on start Purchases has that many
        // days to count off the stored amount.
        settings.edit().putString("pch_amountD", Encryption.encrypt(days + "", KEY))
                .putString("pch_last_update", Encryption.encrypt((System.currentTimeMillis() - daysBack * DAY) + "", KEY)).commit();
        startMain();
        return Purchases.getPurchases();
    }

    @Test
    public void boughtDaysCountDownByTheTimeServiceAndExpire() throws Exception {
        Purchases purchases = startWithDays(10, 3);
        // 10 days stored with the last update 3 days back leaves 10 − 3 = 7.
        assertEquals(7, purchases.getAmountDays());
        assertTrue(purchases.isSuperUser());

        // Run out: no days left, and premium ends at once (ads back on).
        purchases = startWithDays(2, 5);
        // 2 days stored with the last update 5 days back would give −3, which shows as 0.
        assertEquals(0, purchases.getAmountDays());
        assertFalse(purchases.isSuperUserReused());
        assertFalse(purchases.isSuperUser());
        AdView banner = new AdView(RuntimeEnvironment.getApplication());
        AdSettings.initAdBanner(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
