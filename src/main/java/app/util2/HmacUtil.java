/*
 * Computes an HMAC-SHA256 of a string under a string key and returns it as URL-safe Base64 with
 * line breaks and a trailing '=' removed, or null when the algorithm or key is rejected.
 */
package app.util2;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String hmacSha256(String data, String key) {
        String result;
        try {
            // Both the key and the data are turned into bytes with the platform default charset.
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac hmacSHA = Mac.getInstance("HmacSHA256");
            hmacSHA.init(signingKey);
            byte[] buf = hmacSHA.doFinal(data.getBytes());
            result = toBase64(buf);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            TraceLogger.logWarn("CryptoUtil", e.getMessage());
            result = null;
        }

        return result;
    }
    public static String removeBase64Padding(String src) {
        if(StringUtils.isNullOrEmpty(src)) {
            return src;
        }
        // remove newline
        String out = src.replace("\n", "");
        // Only one trailing '=' is stripped; a 32-byte HMAC encodes to 44 characters ending in one
        // '=', giving 43.
        if (out.endsWith("=")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
    public static String toBase64(byte[] bytes) {
        if(bytes == null) return null;

        // Without NO_WRAP the Android encoder appends a newline, which removeBase64Padding strips.
        String encoded = Base64.encodeToString(bytes, Base64.URL_SAFE);
        if(encoded != null) {
            encoded = removeBase64Padding(encoded);
        }

        return encoded;
    }
}
