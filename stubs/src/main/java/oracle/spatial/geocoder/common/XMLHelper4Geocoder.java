/*
 * Stand-in for the XML helper of the original product's geocoder library (package
 * oracle.spatial.geocoder.common), which may not be fetched. Only the member this project calls.
 */
package oracle.spatial.geocoder.common;

public class XMLHelper4Geocoder {
    /**
     * Re-encodes a request that failed to parse: characters beyond ASCII become numeric
     * character references and an ampersand that starts no reference becomes &amp;amp;.
     */
    public static String UTFEncode(String xml) {
        StringBuilder sb = new StringBuilder(xml.length() + 16);
        for (int i = 0; i < xml.length(); ) {
            int c = xml.codePointAt(i);
            if (c == '&' && !xml.substring(i).matches("(?s)&(#[0-9]+|#x[0-9a-fA-F]+|[A-Za-z_][\\w.-]*);.*")) {
                sb.append("&amp;");
            } else if (c > 127) {
                sb.append("&#").append(c).append(';');
            } else {
                sb.append((char) c);
            }
            i += Character.charCount(c);
        }
        return sb.toString();
    }
}
