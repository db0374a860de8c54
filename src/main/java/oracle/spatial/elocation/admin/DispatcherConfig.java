/*
 * Loads an XML dispatcher configuration file into a DOM, reads cluster members, proxy settings and
 * tuning values from it, and lets admin code add, replace or delete entries in that in-memory
 * document. Construction parses the file, then probes the dispatcher and every configured mapper,
 * geocoder, router and location router on background threads to fill a URL-to-status table, and
 * builds a URL-to-countries table from router entries. Edits change only the document and those
 * two tables; a writeConfig call saves the file, refreshes the running dispatcher and reloads the
 * file into WebServiceURLs. Each probe is sent through the proxy entry for its component type,
 * which falls back to the global proxy entry.
 */
package oracle.spatial.elocation.admin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.spatial.elocation.client.WebServiceURLs;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.AgentBean;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.dispatcher.geocoding.ALKGeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.NokiaGeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.TomTomGeocoderAgent;
import oracle.spatial.elocation.dispatcher.routing.ALKRouterAgent;
import oracle.spatial.elocation.dispatcher.routing.NokiaRouterAgent;
import oracle.spatial.elocation.dispatcher.routing.TomTomRouterAgent;
import oracle.spatial.elocation.dispatcher.server;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one parsed document in doc; every getter and editor works on that document, so it must be
 * parsed before any lookup or probe runs.
 */
public class DispatcherConfig {

    // Component Type
    public static final int MAPPER = 0;
    /**
     * Component type codes used as switch keys by replaceComponent, addComponent, componentIsAlive
     * and getProxyInformation: 0 to 3 name cluster members, 4 the dispatcher itself, and 5 to 10
     * pick a single setting for replaceComponent to change.
     */
    public static final int GEOCODER = 1;
    public static final int ROUTER = 2;
    public static final int LOCATIONROUTER = 3;
    public static final int DISPATCHER = 4;
    public static final int MAPDATASOURCE = 5;
    public static final int POIDATASOURCE = 6;
    public static final int MAPLAYER = 7;
    public static final int BATCHSIZE = 8;
    public static final int SERVERPOOLSIZE = 9;
    public static final int PROXY = 10;
    /**
     * Descendant paths evaluated from the document match members of every cluster element with
     * that name, not only the first one.
     */
    private static final String MAPPER_CLUSTER_XPATH = "descendant::mapper_cluster/mapper";
    private static final String GEOCODER_CLUSTER_XPATH = "descendant::geocoder_cluster/geocoder";
    private static final String ROUTER_CLUSTER_XPATH = "descendant::router_cluster/router";
    private static final String LOCATION_ROUTER_CLUSTER_XPATH = "descendant::location_router_cluster/location_router";
    /**
     * Absolute paths to the proxy entries; the matching *_NAME constants below are the element
     * names updateProxySettings creates, so each pair must stay in step.
     */
    private static final String GLOBAL_PROXY_XPATH = "//DispatcherConfig/proxy_settings/proxy";
    private static final String MAPPER_PROXY_XPATH = "//DispatcherConfig/proxy_settings/mapper_proxy";
    private static final String GEOCODER_PROXY_XPATH = "//DispatcherConfig/proxy_settings/geocoder_proxy";
    private static final String ROUTER_PROXY_XPATH = "//DispatcherConfig/proxy_settings/router_proxy";
    private static final String GLOBAL_PROXY_NAME = "proxy";
    private static final String MAPPER_PROXY_NAME = "mapper_proxy";
    private static final String GEOCODER_PROXY_NAME = "geocoder_proxy";
    private static final String ROUTER_PROXY_NAME = "router_proxy";
    /**
     * Returned by getBatchRequestSize and getServerPoolSize when the attribute is missing or not
     * an integer.
     */
    private static final int DEFAULT_BATCH_SIZE = 20;
    private static final int DEFAULT_SERVER_POOL_SIZE = 2;
    private String configFile = null;
    private XMLDocument doc = null;
    private String dispatcherUrl = null;
    /**
     * Keyed by component URL; rebuilt by getStatus and updated by addComponent and replaceURL,
     * read through getComponentStatus.
     */
    private Map<String, String> statusTable = new HashMap<String, String>(20);
    /**
     * Keyed by component URL; filled only from router elements at construction, but addComponent
     * and replaceURL update it for any component type.
     */
    private Map<String, String> countryTable = new HashMap<String, String>(20);
    private String dispatcherStatus = null;
    private static Logger logger = Logger.getLogger(DispatcherConfig.class.
            getName());

    /**
     * The order matters: getStatus reads the cluster lists from doc, so parsing must come first.
     * Construction blocks while probes run, up to two minutes for the dispatcher and up to two
     * minutes for each component. A parse failure surfaces as an LBSException.
     */
    public DispatcherConfig(String url, String configfile) throws Exception {
        this.dispatcherUrl = url;
        this.configFile = configfile;
        this.doc = parseConfigFile();
        getStatus();
        initializeCountryTable();
    }

    public String getDispatcherStatus() {
        return dispatcherStatus;
    }

    /**
     * URLs that were never probed or added report "Unknown" rather than null.
     */
    public String getComponentStatus(String url) {
        String status = statusTable.get(url);
        if (status == null) {
            return "Unknown";
        }
        return status;
    }

    /**
     * Empty string for URLs without a countries entry, so callers never see null.
     */
    public String getSupportedCountries(String url) {
        if (countryTable.containsKey(url)) {
            return countryTable.get(url);
        }
        return "";
    }

    /**
     * Reads the whole file into one string, or null when reading fails. Full 1024-char chunks are
     * appended inside the loop and the first short read ends it; for a 2500-char file the reads
     * return 1024, 1024 and 452, and the 452 chars are appended after the loop. A final -1 read is
     * skipped by the positive-count check.
     */
    private String getConfigString() {
        int numRead = 0;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(configFile);
            StringBuffer sb = new StringBuffer(10 * 1024); // 10K
            char buf[] = new char[1024];
            int bufRead = 0;
            while ((bufRead = fileReader.read(buf)) == buf.length) {
                sb.append(buf);
                numRead += bufRead;
            }
            if (bufRead > 0) {
                sb.append(buf, 0, bufRead);
                numRead += bufRead;
            }
            return sb.toString();
        } catch (IOException ioe) {
            logger.error("Error reading configuration file");
            return null;
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
                logger.finest("Error closing file reader...");
            }
        }
    }

    /**
     * Writes the given text verbatim over the file. doc is not re-parsed here, so getters keep
     * returning values from the previously parsed document. An IOException is only logged, and the
     * dispatcher refresh below runs in either case.
     */
    public void writeConfig(String _doc) {
        FileWriter fileWriter = null;
        try {
            try {
                fileWriter = new FileWriter(configFile);
                fileWriter.write(_doc);
            } catch (IOException ioe) {
                logger.error("Error writing configuration file");
            }
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
                logger.finest("Error closing file writer...");
            }
        }

        // Runs after the finally block has closed the writer, so the dispatcher and WebServiceURLs
        // read the complete file.
        updateDispatcher();
        WebServiceURLs.getInstance().reloadConfigFile(configFile);
    }

    /**
     * Serializes the in-memory document, including all edits made through the add, replace and
     * delete methods, over the file, then refreshes the dispatcher the same way as the text
     * variant.
     */
    public void writeConfig() {
        FileWriter fileWriter = null;
        try {
            try {
                fileWriter = new FileWriter(configFile);
                doc.print(new PrintWriter(fileWriter));
            } catch (IOException ioe) {
                logger.error("Error writing configuration file");
            }
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
                logger.finest("Error closing file writer...");
            }
        }

        updateDispatcher();
        WebServiceURLs.getInstance().reloadConfigFile(configFile);
    }

    /**
     * Marks the dispatcher invalid while it reloads. If the reload throws an LBSException,
     * setValidStatus(true) is skipped, so the dispatcher stays marked invalid.
     */
    private void updateDispatcher() {
        try {
            server.getDispatcher().setValidStatus(false);
            server.getDispatcher().updateFromConfigFile();
            server.getDispatcher().setValidStatus(true);
        } catch (LBSException le) {
            logger.error("Error updating dispatcher from configuration file!");
        }
    }

    /**
     * Any failure, including a missing file, is logged and rethrown as an LBSException with code
     * 10 that keeps the cause. The reader is closed in finally whatever the outcome.
     */
    public XMLDocument parseConfigFile() throws LBSException {
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(configFile);
            return server.parse(fileReader);
        } catch (Exception e) {
            logger.error(e);
            throw new LBSException(10,
                    "Unable to parse configuarion file", e);
        } finally {
            try {
                fileReader.close();
            } catch (Exception e) {
                logger.finest("Error closing file reader...");
            }
        }
    }

    /**
     * Reads log_level from the first logging element anywhere in the document; null when no
     * document is loaded or the attribute is absent.
     */
    public String getLogLevel() {
        if (doc == null) {
            return null;
        }
        Node level = XMLUtil.getFirstNode(doc, "//logging/@log_level");
        if (level != null) {
            return level.getTextContent();
        }
        return null;
    }

    /**
     * Turns an element name into display text, e.g. "location_router" becomes "location router";
     * null gives an empty string.
     */
    public String getComponentName(String name) {
        if (name != null) {
            return name.replace("_", " ");
        }
        return "";
    }

    public ArrayList<AgentBean> getMapperList() {
        return getAgentList(MAPPER_CLUSTER_XPATH, MAPPER);
    }

    public ArrayList<AgentBean> getGeocoderList() {
        return getAgentList(GEOCODER_CLUSTER_XPATH, GEOCODER);
    }

    public ArrayList<AgentBean> getRouterList() {
        return getAgentList(ROUTER_CLUSTER_XPATH, ROUTER);
    }

    public ArrayList<AgentBean> getLocationRouterList() {
        return getAgentList(LOCATION_ROUTER_CLUSTER_XPATH, LOCATIONROUTER);
    }

    /**
     * Beans come back in document order. Elements for which getAgentBean returns null are skipped,
     * so the list can be shorter than the node list, or empty.
     */
    private ArrayList<AgentBean> getAgentList(String path, int componentType) {
        ArrayList<AgentBean> list = new ArrayList<AgentBean>();

        NodeList nodeList = XMLUtil.getAllNodes(doc, path);

        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                AgentBean bean = getAgentBean((XMLElement) nodeList.item(i),
                        componentType);
                if (bean != null) {
                    list.add(bean);
                }
            }
        }

        return list;
    }

    /**
     * Credential attributes are read with fallbacks: appId, else key, into the bean's appId;
     * token, else reverseGeocodeURL, into its token. This matches how addComponent and replaceURL
     * write them, where one provider gets key and reverseGeocodeURL instead of appId and token.
     */
    private AgentBean getAgentBean(XMLElement node, int componentType) {
        // A missing url attribute gives a null url, so the element is dropped.
        Node urlNode = XMLUtil.getFirstNode(node, "@url");
        String url = urlNode == null ? null : urlNode.getTextContent();
        if (url != null) {
            AgentBean bean = new AgentBean(url,
                    componentType);

            Node providerNode =
                    XMLUtil.getFirstNode(node, "@provider");

            if (providerNode != null) {
                bean.setProvider(providerNode.getTextContent());
            }

            Node countries =
                    XMLUtil.getFirstNode(node, "@supportedCountries");

            if (countries != null) {
                bean.setSupportedCountries(countries.getTextContent());
            }

            Node attribute =
                    XMLUtil.getFirstNode(node, "@appId");

            if (attribute != null) {
                bean.setAppId(attribute.getTextContent());
            } else {
                attribute =
                        XMLUtil.getFirstNode(node, "@key");
                if (attribute != null) {
                    bean.setAppId(attribute.getTextContent());
                }
            }

            attribute =
                    XMLUtil.getFirstNode(node, "@token");

            if (attribute != null) {
                bean.setToken(attribute.getTextContent());
            } else {
                attribute =
                        XMLUtil.getFirstNode(node, "@reverseGeocodeURL");
                if (attribute != null) {
                    bean.setToken(attribute.getTextContent());
                }
            }
            return bean;
        } else {
            return null;
        }
    }

    /**
     * Defaults to 60 when poll_interval is absent; a non-integer value is logged and also gives
     * 60.
     */
    public int getPollInterval() throws LBSException {
        int val = 60;

        Node pollInterval =
                XMLUtil.getFirstNode(doc, "//DispatcherConfig/@poll_interval");

        if (pollInterval != null) {
            try {
                val = Integer.parseInt(pollInterval.getTextContent());
            } catch (NumberFormatException e) {
                logger.error("Error parsing poll interval. Using default.");
            }
        }
        return val;
    }

    /**
     * Null when the admin_email attribute is absent.
     */
    public String getAdminEmail() {
        String emailAddress = null;
        Node address =
                XMLUtil.getFirstNode(doc, "//DispatcherConfig/@admin_email");
        if (address != null) {
            emailAddress = address.getTextContent();
        }
        return emailAddress;
    }

    /**
     * Null when the smtp_host attribute is absent.
     */
    public String getSmtpHost() {
        String host = null;
        Node smtpHost = XMLUtil.getFirstNode(doc, "//DispatcherConfig/@smtp_host");
        if (smtpHost != null) {
            host = smtpHost.getTextContent();
        }

        return host;
    }

    public String getConfigFileName() {
        return configFile;
    }

    /**
     * Removes from doc every element of the given type whose trimmed url equals urlToRemove,
     * across all clusters of that name. statusTable and countryTable are not changed, and nothing
     * reaches disk until writeConfig runs. Any other type code is logged and ignored.
     */
    public void deleteComponent(int componentType, String urlToRemove) {
        String path = null;
        if (componentType == MAPPER) {
            path = MAPPER_CLUSTER_XPATH;
        } else if (componentType == GEOCODER) {
            path = GEOCODER_CLUSTER_XPATH;
        } else if (componentType == ROUTER) {
            path = ROUTER_CLUSTER_XPATH;
        } else if (componentType == LOCATIONROUTER) {
            path = LOCATION_ROUTER_CLUSTER_XPATH;
        }

        if (path == null) {
            logger.error("Error removing component: " + urlToRemove);
            return;
        }
        NodeList nodeList = XMLUtil.getAllNodes(doc, path);

        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                XMLElement node = (XMLElement) nodeList.item(i);
                try {

                    String url = node.getAttribute("url").trim();
                    if (url != null && url.length() > 0 &&
                            url.equals(urlToRemove)) {
                        Node parent = node.getParentNode();
                        parent.removeChild(node);
                    }
                } catch (Exception e) {
                    logger.error("Error removing component: " + urlToRemove);
                }
            }
        }
    }

    /**
     * Reuses one parameter list for every kind of change. For the four cluster types it rewrites a
     * member; for data sources, map layer, batch size and pool size only newUrl is used, as the
     * new value; for PROXY, newUrl is the proxy host, countries the port, appId the user name,
     * attribute the password and provider the proxy type name. Other type codes do nothing.
     */
    public void replaceComponent(int componentType, String url, String newUrl,
                                 String status, String countries, String provider, String appId, String attribute) {
        switch (componentType) {
        case MAPPER:
            replaceURL("mapper", url, newUrl, status, countries, provider,
                    appId, attribute);
            break;

        case GEOCODER:
            replaceURL("geocoder", url, newUrl, status, countries, provider,
                    appId, attribute);
            break;

        case ROUTER:
            replaceURL("router", url, newUrl, status, countries, provider, appId,
                    attribute);
            break;

        case LOCATIONROUTER:
            replaceURL("location_router", url, newUrl, status, countries,
                    provider, appId, attribute);
            break;

        case MAPDATASOURCE:
            replaceMapInfo("base_map_datasource", newUrl);
            break;

        case POIDATASOURCE:
            replaceMapInfo("poi_datasource", newUrl);
            break;

        case MAPLAYER:
            replaceMapInfo("map_layer", newUrl);
            break;

        case BATCHSIZE:
            replaceBatchSizeProperty(newUrl);
            break;

        case SERVERPOOLSIZE:
            replaceServerPoolSizeProperty(newUrl);
            break;
        case PROXY:
            updateProxySettings(newUrl, countries, appId, attribute, provider);
            break;
        }

    }

    /**
     * Searches only the children of the first <tag>_cluster element. Each element whose trimmed
     * url equals url is given newUrl and has every optional attribute rewritten from the
     * arguments, so a blank argument removes that attribute rather than leaving its old value.
     */
    private void replaceURL(String tag, String url, String newUrl,
                            String status, String countries, String provider, String appId, String attribute) {
        XMLElement clusterNode =
                (XMLElement) (doc.getElementsByTagName(tag + "_cluster").item(0));

        NodeList nodeList = clusterNode.getChildrenByTagName(tag);

        for (int i = 0; i < nodeList.getLength(); i++) {
            XMLElement node = (XMLElement) nodeList.item(i);
            try {
                String existingUrl =
                    node.getAttribute("url").trim();
                if (existingUrl != null &&
                        existingUrl.length() > 0 &&
                        existingUrl.equals(url)) {
                    node.setAttribute("url", newUrl);
                    // The country table follows the new URL; an entry left under the old URL is
                    // not removed.
                    if (countries != null && countries.length() > 0) {
                        node.setAttribute("supportedCountries", countries);
                        countryTable.put(newUrl, countries);
                    } else {
                        node.removeAttribute("supportedCountries");
                        countryTable.remove(newUrl);
                    }
                    // A blank provider is replaced by a fixed default provider name instead of
                    // being removed.
                    if (provider != null && provider.length() > 0) {
                        node.setAttribute("provider", provider);
                    } else {
                        node.setAttribute("provider", "Oracle");
                    }
                    if (appId != null && appId.length() > 0) {
                        // For one provider the credentials go into key and reverseGeocodeURL; the
                        // else branches remove both attribute spellings so that no stale name is
                        // left.
                        if ("TomTom".equalsIgnoreCase(provider)) {
                            node.setAttribute("key", appId);
                        } else {
                            node.setAttribute("appId", appId);
                        }
                    } else {
                        node.removeAttribute("appId");
                        node.removeAttribute("key");
                    }
                    if (attribute != null && attribute.length() > 0) {
                        if ("TomTom".equalsIgnoreCase(provider)) {
                            node.setAttribute("reverseGeocodeURL",
                                    attribute);
                        } else {
                            node.setAttribute("token", attribute);
                        }
                    } else {
                        node.removeAttribute("token");
                        node.removeAttribute("reverseGeocodeURL");
                    }

                }
            } catch (Exception e) {
                logger.error("Error replacing component: " + url);
            }
        }

        // The status is stored under newUrl even when no element matched; any status kept under
        // the old URL stays in the table.
        statusTable.put(newUrl, status);
    }

    /**
     * Overwrites the text of an existing element, or appends a new element with that text to the
     * document root, so repeated calls never create duplicates.
     */
    private void replaceMapInfo(String map, String url) {
        Node mapNode =
                XMLUtil.getFirstNode(doc, "//DispatcherConfig/" + map);
        if (mapNode != null) {
            mapNode.getFirstChild().setNodeValue(url);
        } else {
            Element element = doc.createElement(map);
            element.appendChild(doc.createTextNode(url));
            doc.getDocumentElement().appendChild(element);
        }
    }

    /**
     * Sets the attribute on the first router_cluster without checking that it is numeric; a blank
     * value removes it, and getBatchRequestSize then falls back to 20.
     */
    private void replaceBatchSizeProperty(String newvalue) {
        XMLElement propertyNode =
            (XMLElement) (XMLUtil.getFirstNode(doc, "//DispatcherConfig/router_cluster"));

        if (newvalue != null && newvalue.trim().length() > 0) {
            propertyNode.setAttribute("maxRoutesPerRequest", newvalue);
        } else {
            propertyNode.removeAttribute("maxRoutesPerRequest");
        }
    }

    /**
     * Same rules as the batch size: a blank value removes serverPoolSize, and getServerPoolSize
     * then falls back to 2.
     */
    private void replaceServerPoolSizeProperty(String newvalue) {
        XMLElement propertyNode =
            (XMLElement) (XMLUtil.getFirstNode(doc, "//DispatcherConfig/router_cluster"));

        if (newvalue != null && newvalue.trim().length() > 0) {
            propertyNode.setAttribute("serverPoolSize", newvalue);
        } else {
            propertyNode.removeAttribute("serverPoolSize");
        }
    }

    /**
     * Saves one proxy entry under proxy_settings, creating that element and the entry when
     * missing. The port is normalized, and the password is encrypted unless it equals the stored
     * one.
     */
    private void updateProxySettings(String url, String port, String username,
                                     String password, String proxyType) {
        // ProxyType.valueOf throws IllegalArgumentException for a name that is not a constant,
        // which aborts the update before the document changes.
        String path = getProxyName(proxyType);
        // The lookup falls back to the global proxy, so a new type-specific entry is compared with
        // the global entry's password.
        ProxyInformation currentStoredSettings =
            getProxyInformation(getComponentType(proxyType));
        // The password is encrypted when no settings exist yet or the submitted value differs from
        // the stored one. An unchanged value is assumed to be already encrypted and is written
        // back untouched. If encryption fails, the typed value is stored as is.
        if (currentStoredSettings == null || currentStoredSettings.getPassword() == null ||
                !currentStoredSettings.getPassword().equals(password)) { //Don't need to worry if the password is the same
            if (password != null && password.trim().length() > 0) { //If password is not the default value... encrypt password
                try {
                    password = KeyObfuscation.encrypt(password);
                } catch (Exception e) { //Password will be set to what ever something that the admin typed
                    logger.error("Error encrypting proxy password!");
                }
            }
        }
        // Creates proxy_settings directly under DispatcherConfig when no such element exists yet.
        XMLElement proxySettingsNode =
            (XMLElement) (XMLUtil.getFirstNode(doc, "//DispatcherConfig/proxy_settings"));
        if (proxySettingsNode == null) {
            XMLElement dispatcherConfig =
                (XMLElement) (XMLUtil.getFirstNode(doc, "//DispatcherConfig"));
            proxySettingsNode =
                    (XMLElement) XMLUtil.addChild(dispatcherConfig, "proxy_settings",
                                                  null);
        }

        // Each type has at most one entry that is reused; a second call for the same type
        // overwrites its attributes.
        XMLElement proxyNode =
            (XMLElement) (XMLUtil.getFirstNode(proxySettingsNode, "descendant::" +
                                               path));
        if (proxyNode == null) {
            proxyNode =
                    (XMLElement) XMLUtil.addChild(proxySettingsNode, path, null);
        }

        //If port number is not a number or out of range, set to default.
        try {
            // For example "70000" falls outside 0 to 65535 and "abc" or null throws, so both
            // become "80"; "8080" is kept.
            int int_port = Integer.parseInt(port);
            if (int_port < 0 || int_port > 65535) {
                port = "80";
            }
        } catch (Exception e) {
            port = "80";
        }

        proxyNode.setAttribute("proxyURL", url);
        proxyNode.setAttribute("proxyPort", port);
        // Only a null user name clears the credentials; an empty string still writes both
        // attributes.
        if (username == null) {
            proxyNode.removeAttribute("proxyUser");
            proxyNode.removeAttribute("proxyPassword");
        } else {

            proxyNode.setAttribute("proxyUser", username);
            proxyNode.setAttribute("proxyPassword", password);
        }
    }

    /**
     * The name must match an enum constant exactly, e.g. "Geocoder" gives "geocoder_proxy".
     */
    private String getProxyName(String type) {
        ProxyInformation.ProxyType proxyType =
            ProxyInformation.ProxyType.valueOf(type);
        String nodeName = null;
        switch (proxyType) {
        case Global:
            nodeName = GLOBAL_PROXY_NAME;
            break;
        case Mapper:
            nodeName = MAPPER_PROXY_NAME;
            break;
        case Geocoder:
            nodeName = GEOCODER_PROXY_NAME;
            break;
        case Router:
            nodeName = ROUTER_PROXY_NAME;
            break;
        }
        return nodeName;
    }

    /**
     * Global maps to PROXY so that getProxyInformation picks the global path; this is what lets
     * updateProxySettings compare passwords with the stored entry for the same type.
     */
    private int getComponentType(String proxyType) {
        ProxyInformation.ProxyType type =
            ProxyInformation.ProxyType.valueOf(proxyType);
        int componentType = -1;
        switch (type) {
        case Global:
            componentType = PROXY;
            break;
        case Mapper:
            componentType = MAPPER;
            break;
        case Geocoder:
            componentType = GEOCODER;
            break;
        case Router:
            componentType = ROUTER;
            break;
        }
        return componentType;
    }

    /**
     * Returns null when the XPath cannot be evaluated, and the caller treats that as no matches.
     */
    private NodeList getNodeListForXPath(String xpath) {
        NodeList nodeList = null;
        try {
            nodeList = doc.selectNodes(xpath);
        } catch (XSLException xe) {
            logger.error("Error retrieving node list for " + xpath);
        }
        return nodeList;
    }

    /**
     * Adds a member to the first <type>_cluster, creating that cluster under DispatcherConfig if
     * needed. If a member with the same trimmed url exists, the method returns without touching
     * the document, statusTable or countryTable. Unlike replaceURL, blank optional arguments
     * simply leave attributes out, and no default provider is written.
     */
    public void addComponent(int componentType, String url, String status,
                             String countries, String provider, String appId, String attribute) {
        String tagName = null;
        if (componentType == MAPPER) {
            tagName = "mapper";
        } else if (componentType == GEOCODER) {
            tagName = "geocoder";
        } else if (componentType == ROUTER) {
            tagName = "router";
        } else if (componentType == LOCATIONROUTER) {
            tagName = "location_router";
        }

        XMLElement parent =
            (XMLElement) (doc.getElementsByTagName(tagName + "_cluster").item(0));
        if (parent == null) {
            parent =
                    (XMLElement) doc.createElement(tagName + "_cluster");

            ((XMLElement) XMLUtil.getFirstNode(doc,
                                               "//DispatcherConfig")).appendChild(parent);
        }

        NodeList list = parent.getChildrenByTagName(tagName);

        // If exists, silently return.
        for (int i = 0; i < list.getLength(); i++) {
            XMLElement node = (XMLElement) list.item(i);
            try {

                String existingUrl =
                    node.getAttribute("url").trim();
                if (existingUrl != null &&
                        existingUrl.length() > 0 &&
                        existingUrl.equals(url)) {
                    return;
                }
            } catch (Exception e) {
                logger.error("Error adding component: " + url);
            }
        }

        XMLElement child =
            (XMLElement) doc.createElement(tagName);

        child.setAttribute("url", url);
        if (countries != null && countries.length() > 0) {
            child.setAttribute("supportedCountries", countries);
            countryTable.put(url, countries);
        }

        if (provider != null && provider.length() > 0) {
            child.setAttribute("provider", provider);
        }

        if (appId != null && appId.length() > 0) {
            // One provider stores its credentials as key and reverseGeocodeURL; getAgentBean reads
            // them back through its fallbacks.
            if ("TomTom".equalsIgnoreCase(provider)) {
                child.setAttribute("key", appId);
            } else {
                child.setAttribute("appId", appId);
            }
        }
        if (attribute != null && attribute.length() > 0) {
            if ("TomTom".equalsIgnoreCase(provider)) {
                child.setAttribute("reverseGeocodeURL", attribute);
            } else {
                child.setAttribute("token", attribute);
            }
        }
        parent.appendChild(child);

        // The status is recorded only after the element has been appended, so a duplicate URL
        // leaves the old status in place.
        statusTable.put(url, status);
    }

    /**
     * Probes the component described by the bean, using its type, URL, provider and credentials.
     */
    public boolean componentIsAlive(AgentBean bean) {
        return componentIsAlive(bean.getType(), bean.getUrl(),
                                bean.getProvider(), bean.getAppId(),
                                bean.getToken());

    }

    /**
     * Picks the request, send method and expected reply text by component type and provider. The
     * built-in components get a fixed XML request (send method 0); each recognized external
     * provider, compared case-insensitively, gets generated properties (send method 1) and its own
     * reply marker. For some providers the URL is first rewritten by that provider's agent.
     */
    public boolean componentIsAlive(int type, String url, String provider,
                                    String appId, String token) {
        int sendMethod = 0;
        String request = null;
        Properties otherProperties = null;
        String expectedResponse = null;

        switch (type) {

        case MAPPER:
            request = getMapperTestRequest();
            expectedResponse = "map_data_source_list";
            break;

        case GEOCODER:
            if ("Nokia".equalsIgnoreCase(provider)) {
                url = NokiaGeocoderAgent.getURL(url);
                otherProperties = generateGeocodeTestProperties(appId, token);
                sendMethod = 1;
                expectedResponse = "Nueva York";
            } else if ("TomTom".equalsIgnoreCase(provider)) {
                otherProperties = TomTomGeocoderAgent.generateTestProperties(appId);
                sendMethod = 1;
                expectedResponse = "Nueva York";
            } else if ("ALK".equalsIgnoreCase(provider)) {
                otherProperties = ALKGeocoderAgent.generateTestProperties(appId);
                sendMethod = 1;
                expectedResponse = "San Francisco";
            } else {
                request = getGeocoderTestRequest();
                expectedResponse = "geocode_response";
            }
            break;

        case ROUTER:
            if ("Nokia".equalsIgnoreCase(provider)) {
                url = NokiaRouterAgent.getURL(url);
                otherProperties = generateRouteTestProperties(appId, token);
                sendMethod = 1;
                expectedResponse = "rtcr:CalculateRoute";
            } else if ("TomTom".equalsIgnoreCase(provider)) {
                otherProperties = TomTomRouterAgent.generateTestProperties(appId);
                sendMethod = 1;
                expectedResponse = "route";
            } else if ("ALK".equalsIgnoreCase(provider)) {
                // This provider's router test properties are built from the token, not from the
                // appId.
                otherProperties = ALKRouterAgent.generateTestProperties(token);
                sendMethod = 1;
                expectedResponse = "DirectionsReport";
            } else {
                request = getRouterTestRequest();
                expectedResponse = "batch_route_response";
            }
            break;

        case LOCATIONROUTER:
            request = getLocationRouterTestRequest();
            expectedResponse = "speedLimitResponse";
            break;
        }
        return componentIsAlive(type, url, request, otherProperties, sendMethod,
                                expectedResponse);

    }

    /**
     * Returns whatever the probe has recorded when the wait ends; a probe still blocked on the
     * network has not set success, so the result reads as false.
     */
    public boolean componentIsAlive(int componentType, String url,
                                    String request, Properties otherProperties,
                                    int sendMethod, String expectedResponse) {
        // Runs the probe and waits for it at most as long as getStatus waits for the dispatcher.
        ConnectThread probe = new ConnectThread(componentType, url, request,
                                                otherProperties, sendMethod, expectedResponse);
        probe.start();
        try {
            probe.join(2 * 60 * 1000);
        } catch (InterruptedException e) {
            logger.error("Interrupted while probing " + url);
        }
        return probe.isSuccessful();
    }

    /**
     * Refreshes dispatcherStatus and statusTable. The dispatcher probe sends an empty request, and
     * its state comes from the raw reply: no reply gives "Not responding", a reply containing "not
     * ready" gives "Being started", and any other reply gives "Ready". Components are then probed
     * one after another, so n components can take up to (n + 1) times two minutes.
     */
    public void getStatus() {
        ConnectThread dispatcherThread =
            new ConnectThread(DISPATCHER, dispatcherUrl, "", null,
                              0, "");

        dispatcherThread.start();
        try {
            // 2 * 60 * 1000 = 120000 ms, the same two-minute limit used for component probes.
            dispatcherThread.join(2 * 60 * 1000);
        } catch (Exception e) {
            logger.error("Error while connecting with server: " + dispatcherUrl);
            dispatcherStatus = "Not responding";
        }
        String response = dispatcherThread.getResponse();

        if (response == null) {
            dispatcherStatus = "Not responding";
        } else if (response.indexOf("not ready") >= 0) {
            dispatcherStatus = "Being started";
        } else {
            dispatcherStatus = "Ready";
        }
        // Clearing first means components removed from the document no longer keep an old status.
        statusTable.clear();
        ArrayList<AgentBean> mapperList;
        String url, status;

        mapperList = getMapperList();
        for (int i = 0; i < mapperList.size(); i++) {
            url = mapperList.get(i).getUrl();
            if (componentIsAlive(mapperList.get(i))) {
                status = "Ready";
            } else {
                status = "Not responding";
            }
            statusTable.put(url, status);
        }
        ArrayList<AgentBean> geocoderList;
        geocoderList = getGeocoderList();
        for (int i = 0; i < geocoderList.size(); i++) {
            url = geocoderList.get(i).getUrl();
            if (componentIsAlive(geocoderList.get(i))) {
                status = "Ready";
            } else {
                status = "Not responding";
            }
            statusTable.put(url, status);
        }
        ArrayList<AgentBean> routerList;
        routerList = getRouterList();
        for (int i = 0; i < routerList.size(); i++) {
            url = routerList.get(i).getUrl();
            if (componentIsAlive(routerList.get(i))) {
                status = "Ready";
            } else {
                status = "Not responding";
            }
            statusTable.put(url, status);
        }
        ArrayList<AgentBean> locRouterList;
        locRouterList = getLocationRouterList();
        for (int i = 0; i < locRouterList.size(); i++) {
            url = locRouterList.get(i).getUrl();
            if (componentIsAlive(locRouterList.get(i))) {
                status = "Ready";
            } else {
                status = "Not responding";
            }
            statusTable.put(url, status);
        }
    }

    /**
     * Only router elements are read, from anywhere in the document. DOM getAttribute returns an
     * empty string for a missing attribute, so routers without supportedCountries are skipped by
     * the length check.
     */
    private void initializeCountryTable() {
        NodeList nodeList = getNodeListForXPath("//router");

        if (nodeList != null && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                XMLElement node = (XMLElement) nodeList.item(i);
                String url = node.getAttribute("url");
                String countries = node.getAttribute("supportedCountries");
                if (countries != null && countries.length() > 0 && url != null) {
                    countryTable.put(url, countries);
                }
            }
        }
    }

    public String getBaseMapDatasource() {
        Node mapNode =
                XMLUtil.getFirstNode(doc, "//DispatcherConfig/base_map_datasource");
        if (mapNode == null) {
            return "";
        }
        return mapNode.getTextContent();
    }

    public String getPoiDatasource() {
        Node mapNode =
                XMLUtil.getFirstNode(doc, "//DispatcherConfig/poi_datasource");
        if (mapNode == null) {
            return "";
        }
        return mapNode.getTextContent();
    }

    public String getBaseMapLayer() {
        Node mapNode =
                XMLUtil.getFirstNode(doc, "//DispatcherConfig/map_layer");
        if (mapNode == null) {
            return "";
        }
        return mapNode.getTextContent();
    }

    /**
     * Parses maxRoutesPerRequest on the first router_cluster; a missing or non-integer value gives
     * 20.
     */
    public int getBatchRequestSize() {
        Node node =
                XMLUtil.getFirstNode(doc,
                                     "//DispatcherConfig/router_cluster/@maxRoutesPerRequest");
        int size = DEFAULT_BATCH_SIZE;
        if (node != null) {
            try {
                size = Integer.parseInt(node.getTextContent());
            } catch (NumberFormatException nfe) {
                size = DEFAULT_BATCH_SIZE;
                logger.warn("Error parsing property from configuration file.");
            }
        }
        return size;
    }

    /**
     * Parses serverPoolSize on the first router_cluster; a missing or non-integer value gives 2.
     */
    public int getServerPoolSize() {
        Node node =
                XMLUtil.getFirstNode(doc,
                                     "//DispatcherConfig/router_cluster/@serverPoolSize");
        int size = DEFAULT_SERVER_POOL_SIZE;
        if (node != null) {
            try {
                size = Integer.parseInt(node.getTextContent());
            } catch (NumberFormatException nfe) {
                size = DEFAULT_SERVER_POOL_SIZE;
                logger.warn("Error parsing server pool size property from configuration file.");
            }
        }
        return size;
    }

    /**
     * Lists the proxy entries in the fixed order Global, Mapper, Geocoder, Router, leaving out any
     * that are missing or fail to load, so the list holds 0 to 4 items.
     */
    public List<ProxyInformation> getProxyInformation() {
        List<ProxyInformation> list = new ArrayList<ProxyInformation>();
        ProxyInformation pi =
            searchProxyByXPath(ProxyInformation.ProxyType.Global, GLOBAL_PROXY_XPATH);
        if (pi != null) {
            list.add(pi);
        }
        pi =
                searchProxyByXPath(ProxyInformation.ProxyType.Mapper, MAPPER_PROXY_XPATH);
        if (pi != null) {
            list.add(pi);
        }
        pi =
                searchProxyByXPath(ProxyInformation.ProxyType.Geocoder, GEOCODER_PROXY_XPATH);
        if (pi != null) {
            list.add(pi);
        }
        pi =
                searchProxyByXPath(ProxyInformation.ProxyType.Router, ROUTER_PROXY_XPATH);
        if (pi != null) {
            list.add(pi);
        }
        return list;
    }

    /**
     * Location routers share the router proxy entry. A missing type-specific entry falls back to
     * the global one; e.g. GEOCODER with only a global proxy returns Global-typed information.
     * DISPATCHER and the setting codes return null.
     */
    public ProxyInformation getProxyInformation(int componentType) {
        String xpath;
        ProxyInformation.ProxyType type = ProxyInformation.ProxyType.Global;
        switch (componentType) {
        case MAPPER:
            xpath = MAPPER_PROXY_XPATH;
            type = ProxyInformation.ProxyType.Mapper;
            break;
        case GEOCODER:
            xpath = GEOCODER_PROXY_XPATH;
            type = ProxyInformation.ProxyType.Geocoder;
            break;
        case ROUTER:
        case LOCATIONROUTER:
            xpath = ROUTER_PROXY_XPATH;
            type = ProxyInformation.ProxyType.Router;
            break;
        case PROXY:
            xpath = GLOBAL_PROXY_XPATH;
            type = ProxyInformation.ProxyType.Global;
            break;
        default:
            xpath = null;
        }
        if (xpath == null) {
            return null;
        }
        ProxyInformation specific = searchProxyByXPath(type, xpath);
        if (specific == null && !xpath.equals(GLOBAL_PROXY_XPATH)) {
            specific =
                    searchProxyByXPath(ProxyInformation.ProxyType.Global, GLOBAL_PROXY_XPATH);
        }
        return specific;
    }

    /**
     * Wraps the first node matching the path; a ProxyInformation constructor failure is logged and
     * reported as null, the same as a missing entry.
     */
    private ProxyInformation searchProxyByXPath(ProxyInformation.ProxyType type,
                                                String xpath) {
        Node node = XMLUtil.getFirstNode(doc, xpath);
        if (node != null) {
            try {
                return new ProxyInformation(type, (XMLElement) node);
            } catch (Exception e) {
                logger.error("Error getting proxy settings: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Fixed probe payload for built-in geocoders; componentIsAlive only checks that the reply
     * contains geocode_response.
     */
    private String getGeocoderTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?><geocode_request vendor=\"elocation\"><address_list><input_location id=\"0\"><input_address match_mode=\"relax_street_type\"><unformatted country=\"US\"><address_line value=\"1 oracle dr, nashua, nh\" /></unformatted></input_address></input_location></address_list></geocode_request>";
    }

    /**
     * Fixed probe payload asking a mapper for its data sources; success means the reply contains
     * map_data_source_list.
     */
    private String getMapperTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?><non_map_request><list_data_sources /></non_map_request>";
    }

    /**
     * Fixed probe payload for built-in routers; success means the reply contains
     * batch_route_response.
     */
    private String getRouterTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?><batch_route_request id=\"5\">  <start_location>     <input_location id=\"1\">       <input_address>         <us_form1 lastline=\"boston, ma\" />       </input_address>     </input_location>  </start_location>  <end_location>     <input_location id=\"2\">       <input_address>         <us_form1 lastline=\"salem, ma\" />       </input_address>     </input_location>  </end_location></batch_route_request>";
    }

    /**
     * Fixed probe payload for location routers; success means the reply contains
     * speedLimitResponse.
     */
    public String getLocationRouterTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?><speedLimitRequest requestId=\"0042\" unit=\"kmph\"><location id=\"376\" longitude=\"-71.46006\" latitude=\"42.71004\"/></speedLimitRequest>";
    }

    /**
     * Fixed route test parameters for the provider routed through generateRouteTestProperties;
     * app_id and token are added only when they are non-blank.
     */
    private Properties generateRouteTestProperties(String appId, String token) {
        Properties p = new Properties();
        p.setProperty("waypoint0", "38.12072,-122.56963");
        p.setProperty("waypoint1", "38.06186,-122.531379");
        p.setProperty("mode", "fastest;car;");
        p.setProperty("routeattributes", "all");
        p.setProperty("language", "fr");
        p.setProperty("metricSystem", "metric");
        if (appId != null && appId.trim().length() > 0) {
            p.setProperty("app_id", appId);
        }
        if (token != null && token.trim().length() > 0) {
            p.setProperty("token", token);
        }
        return p;
    }

    /**
     * Fixed geocode test parameters with the same rule for optional credentials as the route
     * properties.
     */
    private Properties generateGeocodeTestProperties(String appId, String token) {
        Properties p = new Properties();
        p.put("searchtext", "new york city");
        p.put("language", "es");

        if (appId != null && appId.trim().length() > 0) {
            p.setProperty("app_id", appId);
        }
        if (token != null && token.trim().length() > 0) {
            p.setProperty("token", token);
        }
        return p;
    }

    /**
     * Runs one request on its own thread so callers can bound the wait with join. As an inner
     * class it calls the outer getProxyInformation, so each probe uses the proxy entry for its
     * component type from the current document. response stays null when sending throws.
     */
    class ConnectThread extends Thread {
        private boolean success;
        private Exception ex;
        private String url;
        private int compType;
        private String request;
        private Properties otherProperties;
        private int sendMode;
        private String response;
        private String expectedResponse;

        public ConnectThread(int componentType, String url, String request,
                             Properties otherProperties, int sendMode,
                             String expectedResponse) {
            this.url = url;
            this.compType = componentType;
            this.request = request;
            this.otherProperties = otherProperties;
            this.sendMode = sendMode;
            this.expectedResponse = expectedResponse;

        }

        /**
         * success is true only when a reply arrived and contains expectedResponse; any exception
         * is logged with the reply so far, which may be null.
         */
        public void run() {
            success = false;
            try {
                response =
                        Agent.sendRequest(url,
                                          getProxyInformation(compType),
                                          request,
                                          otherProperties,
                                          sendMode);
                success = testResponseIsValid(response);
            } catch (Exception e) {
                success = false;
                if (!success) {
                    logger.error("Invalid response from server: " + url +
                                 ", Contents: " + response);
                }
            }
        }

        public boolean isSuccessful() {
            return success;
        }

        public Exception getException() {
            return ex;
        }

        /**
         * Posts the request as a form-encoded xml_request parameter and returns the raw reply. A
         * request that already starts with the prefix has it removed first, so "xml_request=<a/>"
         * is sent as xml_request=%3Ca%2F%3E, not with the prefix twice.
         */
        public String sendRequest(String dispatcherURL,
                                  String request) throws Exception {

            DataOutputStream outStream = null;
            URLConnection urlConnection = null;

            try {
                URL url = new URL(dispatcherURL);
                urlConnection = url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.
                        setRequestProperty("Content-Type",
                                           "application/x-www-form-urlencoded");

                // get a data output stream
                outStream =
                        new DataOutputStream(urlConnection.getOutputStream());

                // send the request to the dispatcher, note: this is a blocking call
                if (request.startsWith("xml_request=")) {
                    // 12 is the length of "xml_request=".
                    request = request.substring(12);
                }
                outStream.writeBytes("xml_request=" + URLEncoder.encode(request, "UTF-8"));
                outStream.flush();
                outStream.close();
                outStream = null;

                url = null;
            } catch (IOException ioe) {
                logger.error("Error sending request to server: " + dispatcherURL);
                throw ioe;
            } finally {
                if (outStream != null) {
                    outStream.close();
                }
            }
            DataInputStream dataInStream = null;
            StringBuffer buff = new StringBuffer(4096);
            // read data from server repsonse
            try {
                dataInStream =
                        new DataInputStream(urlConnection.getInputStream());
                // The loop ends only through EOFException, which marks a normal end of the reply.
                // Each byte becomes one char, so multi-byte characters are not decoded.
                while (true) {
                    buff.append((char) (dataInStream.readByte()));
                }
            } catch (EOFException eof) {
                logger.finest(eof);
            } catch (IOException ioe) {
                logger.error(ioe);
                throw ioe;
            } finally {
                if (dataInStream != null) {
                    dataInStream.close();
                }
            }

            return new String(buff);
        }

        /**
         * A plain substring test; e.g. the expected text "route" matches any reply that contains
         * it anywhere.
         */
        private boolean testResponseIsValid(String response) {
            if (response == null) {
                return false;
            }

            return response.indexOf(expectedResponse) >= 0;
        }

        public String getResponse() {
            return response;
        }
    }
}
