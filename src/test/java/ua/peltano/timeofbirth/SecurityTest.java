/*
 * Checks Security.verifyPurchase directly with a freshly generated RSA key pair, then checks that
 * the app's own billing path refuses purchases the store did not sign. The first test signs DATA
 * itself with SHA1withRSA and probes tampered data, another key's signature, an empty signature,
 * an empty key and an unparseable key. The second starts MainActivity so that Purchases exists,
 * feeds two purchases to BillingManager.onPurchasesUpdated, and reads the BillingManager log tag
 * to tell a bad-signature refusal from a thrown exception.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ua.peltano.timeofbirth.billing.Purchases;
import ua.peltano.timeofbirth.billing.Security;

/** The purchase signature check that BillingManager relies on; it stays in force. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    /**
     * One purchase's JSON; both tests edit its product id to get a second, different payload.
     */
    private static final String DATA = "{\"orderId\":\"o-1\",\"productId\":\"donation_6_1500\",\"purchaseToken\":\"t-1\"}";

    /**
     * Gives the Base64 text of a SHA1withRSA signature over the UTF-8 bytes of data, the same form
     * verifyPurchase takes as its signature argument.
     */
    private static String sign(PrivateKey key, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheKeysOwnSignatureOverTheSameData() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The public key is passed as Base64 of its X.509 encoding, the form getEncoded returns.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String signature = sign(pair.getPrivate(), DATA);

        assertTrue(Security.verifyPurchase(key, DATA, signature));
        // Changing one digit of the product id must break the match even though the signature is
        // unchanged.
        assertFalse(Security.verifyPurchase(key, DATA.replace("1500", "1501"), signature));
        // A valid signature over the same data, made by a second key pair from the same generator,
        // must still be refused.
        assertFalse(Security.verifyPurchase(key, DATA, sign(generator.generateKeyPair().getPrivate(), DATA)));
        assertFalse(Security.verifyPurchase(key, DATA, ""));
        assertFalse(Security.verifyPurchase("", DATA, signature));
        // An unparseable key is a different outcome from a refusal: it throws IOException instead
        // of returning false.
        try {
            Security.verifyPurchase("bm90IGEga2V5", DATA, signature);
            fail("an unreadable key must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void theAppsOwnKeyRefusesPurchasesNotSignedByTheStore() throws Exception {
        TestSupport.resetApp();
        // Starting MainActivity and running the looper for 500 ms lets Purchases and its
        // BillingManager be built with the app's own key.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle(500);
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A real signature, but from a key the app does not hold.
        Purchase signedByTest = new Purchase(DATA, sign(pair.getPrivate(), DATA));
        // The second purchase has an empty signature, so both must be refused; the log is cleared
        // after the activity start so the counts below cover only this call.
        Purchase subscription = new Purchase(DATA.replace("donation_6_1500", "donation_subs2"), "");
        ShadowLog.clear();

        Purchases purchases = Purchases.getPurchases();
        purchases.getBillingManager().onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Arrays.asList(signedByTest, subscription));
        // Neither purchase may grant premium or add days.
        assertFalse(purchases.isSuperUser());
        assertTrue(purchases.getAmountDays() == 0);
        // Refused as a bad signature, not for a key that cannot be read.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().filter(l -> l.msg.contains("signature is bad")).count() == 2);
        assertFalse(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.contains("exception")));
    }
}
