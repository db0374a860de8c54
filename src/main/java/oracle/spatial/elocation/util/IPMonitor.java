package oracle.spatial.elocation.util;

import java.util.Set;
import java.util.TreeSet;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.NodeList;

/**
 * Refuses requests from the client addresses that the dispatcher configuration denies:
 * &lt;denied_ips&gt;&lt;ip&gt;10.0.0.5&lt;/ip&gt;...&lt;/denied_ips&gt;. Every address is allowed while the list is
 * empty or the monitor is disabled.
 */
public class IPMonitor {
    private static volatile boolean enabled = true;
    private static volatile Set<String> denied = new TreeSet<String>();

    /**
     * A null address is always allowed. Other addresses are trimmed and then matched as exact
     * strings, so there is no range or prefix matching.
     */
    public static boolean allow(String remoteAddr) {
        return !enabled || remoteAddr == null || !denied.contains(remoteAddr.trim());
    }

    /** Reads the denied addresses anew and enables the monitor. */
    public static void loadFromConfig(XMLDocument config) {
        Set<String> ips = new TreeSet<String>();
        NodeList nodes = XMLUtil.getAllNodes(config, "/DispatcherConfig/denied_ips/ip");
        for (int i = 0; i < nodes.getLength(); i++) {
            ips.add(nodes.item(i).getTextContent().trim());
        }
        // The new set is filled completely before this single assignment. A concurrent allow
        // therefore sees either the old list or the new one, never a half-filled one.
        denied = ips;
        enabled = true;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static String print() {
        return "IPMonitor " + (enabled ? "enabled" : "disabled") + ", denied addresses: " + denied;
    }
}
