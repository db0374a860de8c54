package oracle.spatial.elocation.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Turns the JavaScript-style object text that the agents build into strict JSON. */
public class JSONUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    /**
     * Reads the text leniently (unquoted keys, single quotes, anything after the first value
     * ignored) and writes it back as strict JSON. Text that is no JSON value becomes a JSON
     * string; null becomes null.
     */
    public static String sanitizeJSON(String text) {
        if (text == null) {
            return "null";
        }
        try {
            // Any failure, in reading or in writing, falls through to the catch. The whole text
            // then becomes one escaped JSON string.
            return MAPPER.writeValueAsString(MAPPER.readTree(text));
        } catch (Exception e) {
            // Escaping keeps quotes and control characters inside the text from ending the string
            // early.
            return "\"" + JSUtil.UTF8EncodeQuote(text) + "\"";
        }
    }
}
