package de.seltatec.android.core.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class BillingSecurity {

    /**
     * True only when signature (Base64) is a valid SHA1withRSA signature of signedData made with
     * the private key belonging to base64PublicKey, the app's Base64 X.509 RSA licence key. Any
     * missing value or malformed key or signature gives false.
     */
    public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey) {
        if (signedData == null || signature == null || base64PublicKey == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
