package oracle.spatial.elocation.dispatcher;

import oracle.spatial.elocation.admin.KeyObfuscation;
import oracle.spatial.elocation.common.LBSException;
import oracle.xml.parser.v2.XMLElement;

/**
 * An HTTP proxy of the configuration (proxy, mapper_proxy, geocoder_proxy, router_proxy under
 * proxy_settings): attributes proxyURL, proxyPort, proxyUser and proxyPassword. The password is
 * kept obfuscated; one written in plain text is obfuscated here and flagged so that the
 * dispatcher writes the obfuscated form back to the file.
 */
public class ProxyInformation {
    public enum ProxyType { Global, Mapper, Geocoder, Router }

    private final ProxyType type;
    private final String proxyURL;
    private final int proxyPort;
    private final String username;
    private String password;
    private boolean passwordInPlainText = false;

    public ProxyInformation(ProxyType type, XMLElement proxy) throws LBSException {
        this.type = type;
        // getAttribute gives "" for a missing attribute, so a missing proxyURL fails here.
        this.proxyURL = proxy.getAttribute("proxyURL").trim();
        if (proxyURL.length() == 0) {
            throw new LBSException(LBSException.DISPATCHER, type + " proxy has no proxyURL");
        }
        try {
            // A missing or non-numeric proxyPort is an error.
            this.proxyPort = Integer.parseInt(proxy.getAttribute("proxyPort").trim());
        } catch (NumberFormatException e) {
            throw new LBSException(LBSException.DISPATCHER, type + " proxy has an invalid proxyPort", e);
        }
        this.username = proxy.getAttribute("proxyUser");
        String stored = proxy.getAttribute("proxyPassword");
        // Without a proxyPassword the password stays null and the flag stays false.
        if (stored.length() > 0) {
            try {
                KeyObfuscation.decrypt(stored);
                password = stored;
            } catch (Exception plain) {
                try {
                    password = KeyObfuscation.encrypt(stored);
                    passwordInPlainText = true;
                } catch (Exception e) {
                    throw new LBSException(LBSException.DISPATCHER, "Cannot obfuscate the " + type + " proxy password", e);
                }
            }
        }
    }

    public String getProxyURL() {
        return proxyURL;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getUsername() {
        return username;
    }

    /** The obfuscated password, null when none is configured. */
    public String getPassword() {
        return password;
    }

    public boolean isPasswordInPlainText() {
        return passwordInPlainText;
    }

    public String toString() {
        // username is "" when proxyUser is absent, so the user part is left out. The password
        // never appears here.
        return type + " proxy " + proxyURL + ":" + proxyPort + (username.length() > 0 ? " user " + username : "");
    }
}
