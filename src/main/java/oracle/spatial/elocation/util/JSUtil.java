package oracle.spatial.elocation.util;

import java.text.DecimalFormat;

/** Helpers for the JavaScript-style (JSON) responses. */
public class JSUtil {
    /** The number in the given format (no exponent); null when the text is not a number. */
    public static String formatNumberString(String value, DecimalFormat format) {
        try {
            // A null or non-numeric value both end here. The result is the text null, usable as a
            // JSON literal. DecimalFormat is not thread-safe, so do not share one instance across
            // threads.
            return format.format(Double.parseDouble(value.trim()));
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * Escapes a text for use between double quotes: quotes, backslashes and control characters
     * are escaped and characters beyond ASCII become \\uXXXX. A null text gives "".
     */
    public static String UTF8EncodeQuote(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ' || c > '~') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Wraps a JSON response for a client that identifies its request by a callback id. */
    public static String getJSResponse(String json, String callbackId) {
        // json is inserted as it is and must already be a complete JSON value. Only the callback
        // id is escaped.
        return "{\"callbackId\":\"" + UTF8EncodeQuote(callbackId) + "\",\"response\":" + json + "}";
    }
}
