package ua.peltano.timeofbirth.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store: an RSA signature (SHA1withRSA) over the
 * purchase data, checked against the app's public key.
 */
public class Security {

    /**
     * @param base64PublicKey the app's public key, Base64 of its X.509 encoding
     * @param signedData      the purchase data as the store sent it
     * @param signature       Base64 of the store's signature over signedData
     * @return true only when the signature matches; false for a missing value or a bad signature
     * @throws IOException when the key cannot be read
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w("Security", "Purchase refused: key, data or signature is empty");
            return false;
        }
        PublicKey key;
        try {
            byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Public key cannot be read: " + e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w("Security", "Purchase refused: " + e);
            return false;
        }
        Log.w("Security", "Purchase refused: signature does not match");
        return false;
    }
}
