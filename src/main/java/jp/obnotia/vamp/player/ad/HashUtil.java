package jp.obnotia.vamp.player.ad;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * HashUtil class is util class for hash library.
 */
public class HashUtil {

    private static final AtomicLong mLastTimestamp = new AtomicLong(1L);

    /**
     * generate hashed string from inputted string
     *
     * @param input target string for hashing
     * @return hashed sha1 string from target string
     */
    public static String sha1Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            // UTF-8 gives the same digest for the same text on any device.
            byte[] b = input.getBytes("UTF-8");
            md.update(b, 0, b.length);
            sha1hash = md.digest();
            StringBuilder strBuilder = new StringBuilder();
            for (byte shaByte : sha1hash) {
                // Negative bytes format unsigned, padded to two digits: -1 gives "FF" and 10 gives
                // "0A". The result is always 40 characters.
                strBuilder.append(String.format("%02X", shaByte));
            }
            // Locale.US keeps lowercasing independent of the device locale.
            return strBuilder.toString().toLowerCase(Locale.US);
        } catch (Exception e) {
            // Any failure, including null input, yields "".
            return "";
        }
    }

}
