package de.seltatec.android.core.security;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Signs webservice URLs so the server can tell the request comes from the app: appends
 * "timestamp" (ms since the epoch) and "hash", the lower-case hex SHA-256 of the signed parameter
 * values, the timestamp and the webservice key, concatenated in that order.
 */
public class WebserviceAccessValidator {

    /**
     * The values of the query parameters named in paramNames are signed, in that order, a missing
     * one as ""; with paramNames null, all query parameters of url in their order.
     */
    public static String createValidatedUrl(String url, String webserviceKey, ArrayList<String> paramNames) {
        Uri uri = Uri.parse(url);
        String timestamp = Long.toString(System.currentTimeMillis());
        StringBuilder signed = new StringBuilder();
        for (String name : paramNames != null ? paramNames : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            signed.append(value != null ? value : "");
        }
        signed.append(timestamp).append(webserviceKey);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
            return uri.buildUpon()
                    .appendQueryParameter("timestamp", timestamp)
                    .appendQueryParameter("hash", String.format("%064x", new BigInteger(1, hash)))
                    .build().toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
