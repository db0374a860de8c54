package oracle.spatial.elocation.admin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Obfuscates the proxy password stored in the dispatcher configuration. The stored form is
 * "{obf}" followed by the password's UTF-8 bytes, masked with a fixed key and Base64-encoded, so
 * it is safe as an XML attribute value. decrypt refuses a value without that form, which is how
 * a password written in plain text is recognised.
 */
public class KeyObfuscation {
    private static final String PREFIX = "{obf}";
    private static final byte[] KEY = "eLocation dispatcher proxy key".getBytes(StandardCharsets.UTF_8);

    /**
     * Null is refused rather than encoded, so every result of encrypt starts with PREFIX and
     * decrypt(encrypt(x)) returns x.
     */
    public static String encrypt(String plain) throws Exception {
        if (plain == null) {
            throw new Exception("No password to obfuscate");
        }
        return PREFIX + Base64.getEncoder().encodeToString(mask(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The plain password; "" for null; an Exception for a value that is not obfuscated. */
    public static String decrypt(String obfuscated) throws Exception {
        if (obfuscated == null) {
            return "";
        }
        if (!obfuscated.startsWith(PREFIX)) {
            throw new Exception("The value is not an obfuscated password");
        }
        // A body after the prefix that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        return new String(mask(Base64.getDecoder().decode(obfuscated.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }

    /**
     * Byte i is XORed with KEY[i % KEY.length]. Masking twice gives back the input, so encrypt and
     * decrypt share this method.
     */
    private static byte[] mask(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
