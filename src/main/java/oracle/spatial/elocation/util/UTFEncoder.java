package oracle.spatial.elocation.util;

/** Repairs the character references of an XML text that failed to parse. */
public class UTFEncoder {
    /**
     * Replaces numeric character references that XML 1.0 forbids, and raw characters it forbids,
     * by nothing, and an ampersand that starts no reference by &amp;amp;. Markup and the
     * predefined entities are left as they are.
     */
    public static String UTFEncodeXMLString(String xml) {
        // xml must not be null.
        StringBuilder sb = new StringBuilder(xml.length());
        // The alternatives are tried in order: numeric reference, ampersand with an optional
        // entity name, then forbidden raw character. A bare & matches the second alternative with
        // group 2 null.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("&#(x[0-9a-fA-F]+|[0-9]+);|&([A-Za-z_][\\w.-]*;)?|[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]")
                .matcher(xml);
        int last = 0;
        while (m.find()) {
            sb.append(xml, last, m.start());
            last = m.end();
            if (m.group(1) != null) {
                // The value is parsed as a long so that large references are compared whole rather
                // than wrapping into the int range.
                long c = m.group(1).startsWith("x") ? Long.parseLong(m.group(1).substring(1), 16) : Long.parseLong(m.group(1));
                // The allowed ranges repeat those of the pattern's last alternative. Keep the two
                // in step.
                if (c == 9 || c == 10 || c == 13 || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
                    sb.append(m.group());
                }
            } else if (m.group().startsWith("&")) {
                sb.append(m.group(2) != null ? m.group() : "&amp;");
            }
        }
        return sb.append(xml.substring(last)).toString();
    }
}
