package jp.obnotia.vamp.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text checks for VAST offsets and other attribute values. A time offset is "HH:MM:SS" or
 * "HH:MM:SS.mmm"; a percent offset is a number followed by "%".
 */
public class ProgressParser {

    private static final Pattern TIME_OFFSET = Pattern.compile("^(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d{1,3}))?$");
    private static final Pattern PERCENT_OFFSET = Pattern.compile("^\\d+(\\.\\d+)?%$");

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(String text) {
        return isEmpty(text);
    }

    /**
     * Digits only, for example "30"; "30%" and "" are not.
     */
    public static boolean isInteger(String text) {
        return !isEmpty(text) && text.matches("\\d+");
    }

    public static Integer parseInteger(String text) {
        return Integer.valueOf(text);
    }

    public static boolean isPercentage(String text) {
        return isPercentOffset(text);
    }

    public static boolean isPercentOffset(String text) {
        return !isEmpty(text) && PERCENT_OFFSET.matcher(text.trim()).matches();
    }

    public static boolean isTimeOffset(String text) {
        return !isEmpty(text) && TIME_OFFSET.matcher(text.trim()).matches();
    }

    /**
     * The offset in milliseconds, for example "00:01:05.5" gives 65500. Null when the text is
     * not a time offset.
     */
    public static Long parseTimeOffset(String text) {
        if (!isTimeOffset(text)) {
            return null;
        }
        Matcher m = TIME_OFFSET.matcher(text.trim());
        m.matches();
        long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Long.parseLong(m.group(3))) * 1000;
        if (m.group(4) != null) {
            // ".5" is half a second, as in "00:00:01.5".
            String fraction = (m.group(4) + "00").substring(0, 3);
            ms += Long.parseLong(fraction);
        }
        return ms;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }
}
