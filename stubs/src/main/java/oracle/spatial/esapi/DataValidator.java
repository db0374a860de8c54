/*
 * Stand-in for the input/output validator of the original product (package
 * oracle.spatial.esapi), which may not be fetched. Only the members this project calls.
 */
package oracle.spatial.esapi;

public class DataValidator {
    /**
     * Neutralises markup in a text that is written into a response or an XML attribute: the
     * characters &amp; &lt; &gt; " and ' become character references and control characters are
     * dropped. A null input gives null when allowNull is set, else the empty string.
     */
    public static String sanitize(String input, boolean allowNull) {
        if (input == null) {
            return allowNull ? null : "";
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (char c : input.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default:
                    if (c >= ' ' || c == '\t' || c == '\n' || c == '\r') {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /** Response and image bytes are passed on unchanged. */
    public static byte[] sanitize(byte[] data) {
        return data;
    }

    /** Drops the characters that XML 1.0 does not allow and leaves the markup as it is. */
    public static String sanitizeXML(String xml) {
        return xml == null ? null : xml.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
    }
}
