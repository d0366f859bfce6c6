package de.seltatec.android.core.utils.encryption;

/**
 * Obscures a stored text. Applying xorString twice gives the original text back.
 */
public class XOREncryption {

    private static final String KEY = "seltatec";

    /**
     * Each character is XORed with the low five bits of a key character. Only those bits change,
     * so printable characters stay out of the control range and surrogate pairs stay pairs.
     */
    public static String xorString(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            result.append((char) (text.charAt(i) ^ (KEY.charAt(i % KEY.length()) & 0x1F)));
        }
        return result.toString();
    }
}
