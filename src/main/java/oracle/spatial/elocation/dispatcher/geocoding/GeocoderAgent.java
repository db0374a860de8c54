package oracle.spatial.elocation.dispatcher.geocoding;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.JSUtil;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.spatial.elocation.ws.GeocodeMatch;
import oracle.spatial.elocation.ws.GeocodedAddress;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The GeocoderAgent represents a geocoding service of the default XML protocol: a
 * geocode_request posted as xml_request, answered by a geocode_response. It is also the base of
 * the provider agents, which override process(String, Properties).
 */
public class GeocoderAgent extends Agent
{
    private static Logger log = Logger.getLogger(GeocoderAgent.class.getName());

    public GeocoderAgent(String url, String supportedCountries, String appId, String token,
                         ProxyInformation proxyInfo)
    {
        super(url, supportedCountries, appId, token, proxyInfo);
    }

    /**
     * Check to see if the response from the geocoder agent is valid.
     */
    public boolean testResponseIsValid(String response)
    {
        // This is a substring test: a reply that contains "geocode_response" anywhere passes.
        return response != null && response.indexOf("geocode_response") >= 0;
    }

    /**
     * Generates a test request to determine if this geocoder is valid.
     */
    public String generateTestRequest()
    {
        // A single unformatted US address. The reply only has to contain geocode_response to pass.
        return "<?xml version=\"1.0\" standalone=\"yes\"?><geocode_request vendor=\"elocation\"><address_list>" +
               "<input_location id=\"0\"><input_address match_mode=\"relax_street_type\"><unformatted country=\"US\">" +
               "<address_line value=\"1 oracle dr, nashua, nh\" /></unformatted></input_address></input_location>" +
               "</address_list></geocode_request>";
    }

    public String getAgentType()
    {
        return "Geocoder";
    }

    /** Geocodes a geocode_request; the answer is a geocode_response. */
    public String process(String request) throws LBSException
    {
        return process(request, null);
    }

    /** Geocodes a geocode_request; the answer is the matches in JSON (format=JSON). */
    public String processJSON(String request) throws LBSException
    {
        Properties properties = new Properties();
        properties.setProperty("format", "JSON");
        return process(request, properties);
    }

    /** Reverse geocodes a point given by longitude and latitude; the answer is a geocode_response. */
    public String geocodeLonLat(String longitude, String latitude) throws LBSException
    {
        // Latitude is passed first, the reverse of this method's parameter order.
        return process(new Waypoint(latitude, longitude, Waypoint.ORACLE).getGeocodeRequest());
    }

    /**
     * Sends the request to the service; a FileNotFoundException is retried once. With format=JSON
     * in properties the geocode_response is turned into JSON here.
     */
    public String process(String request, Properties properties) throws LBSException
    {
        String response = null;
        try {
            // Only a FileNotFoundException is retried, once. Every other failure becomes an
            // LBSException with code GEOCODER.
            response = sendRequest(this.url, getProxyInformation(), request, null, getSendMode());
        } catch (FileNotFoundException fe) {
            logError(this.url, request, null, getProxyInformation(), "Error sending request. Attempting again...");
            try {
                response = sendRequest(this.url, getProxyInformation(), request, null, getSendMode());
            } catch (Exception e) {
                throw new LBSException(LBSException.GEOCODER, "Error handling geocode request in GeocoderAgent", e);
            }
        } catch (Exception e) {
            log.error("Error handling geocode request: " + e.getMessage());
            throw new LBSException(LBSException.GEOCODER, "Error handling geocode request in GeocoderAgent", e);
        }
        // Only the exact value "JSON" converts. With null properties or any other format the XML
        // is returned unchanged.
        if (properties != null && "JSON".equals(properties.getProperty("format")))
            return toJSON(response);
        return response;
    }

    /**
     * Geocodes one address of a map request's geoFeature. The answer holds one matched address
     * (coordinates, edge, side) per match, at most getNMultiMatch() of them.
     */
    public ArrayList process(GeocoderAddress address) throws LBSException
    {
        Document doc = XMLUtil.createNewDocument("geocode_request");
        Element location = XMLUtil.addChild(XMLUtil.addChild(doc.getDocumentElement(), "address_list", null),
                                            "input_location", null);
        // The input id is copied into every result, so callers can match results to addresses.
        XMLUtil.addAttribute(location, "id", String.valueOf(address.getId()));
        Element input = XMLUtil.addChild(location, "input_address", null);
        // Unformatted lines take precedence, then us_form1 when a last line is set, else gdf_form.
        // Only non-empty values become attributes.
        addNotEmpty(input, "match_mode", address.getMatchMode());
        if (address.getUnformattedAddressLines() != null) {
            Element form = XMLUtil.addChild(input, "unformatted", null);
            addNotEmpty(form, "country", address.getCountry());
            for (String line : address.getUnformattedAddressLines())
                XMLUtil.addAttribute(XMLUtil.addChild(form, "address_line", null), "value", line);
        } else if (address.getLastLine() != null && address.getLastLine().length() > 0) {
            Element form = XMLUtil.addChild(input, "us_form1", null);
            addNotEmpty(form, "name", address.getName());
            addNotEmpty(form, "street", address.getStreet());
            addNotEmpty(form, "intersecting_street", address.getIntersectingStreet());
            addNotEmpty(form, "lastline", address.getLastLine());
        } else {
            Element form = XMLUtil.addChild(input, "gdf_form", null);
            addNotEmpty(form, "name", address.getName());
            addNotEmpty(form, "street", address.getStreet());
            addNotEmpty(form, "intersecting_street", address.getIntersectingStreet());
            addNotEmpty(form, "builtup_area", address.getBuiltUpArea());
            addNotEmpty(form, "order8_area", address.getOrder8());
            addNotEmpty(form, "order2_area", address.getOrder2());
            addNotEmpty(form, "order1_area", address.getOrder1());
            addNotEmpty(form, "country", address.getCountry());
            addNotEmpty(form, "postal_code", address.getPostalCode());
            addNotEmpty(form, "postal_addon_code", address.getPostalAddonCode());
        }

        // The DOM is sent in its string form through process(String), so retry and error handling
        // match those of text requests.
        XMLElement response = XMLUtil.parseXMLStr(process(XMLUtil.getStringFromElement(doc.getDocumentElement())));
        if (response == null)
            throw new LBSException(LBSException.GEOCODER, "Invalid geocode response");
        ArrayList<GeocoderAddress> result = new ArrayList<GeocoderAddress>();
        NodeList matches = XMLUtil.getAllNodes(response, "descendant::match");
        // An NMultiMatch of 0 or less means no limit. A value of 2 keeps the first two matches in
        // response order.
        for (int i = 0; i < matches.getLength() && (address.getNMultiMatch() <= 0 || i < address.getNMultiMatch()); i++) {
            XMLElement match = (XMLElement) matches.item(i);
            GeocoderAddress found = new GeocoderAddress();
            found.setId(address.getId());
            found.setMatched(true);
            // A result carries only the input id, matched=true and the coordinates. A match
            // without numeric longitude or latitude makes parseDouble throw NumberFormatException
            // out of this method.
            found.setCoordinates(Double.parseDouble(match.getAttribute("longitude")),
                                 Double.parseDouble(match.getAttribute("latitude")));
            result.add(found);
        }
        return result;
    }

    private static void addNotEmpty(Element e, String name, String value)
    {
        if (value != null && value.length() > 0)
            XMLUtil.addAttribute(e, name, value);
    }

    /**
     * The matches of a geocode_response in the JSON the provider agents write: one array of
     * match objects per geocode; several geocodes give an array of those arrays.
     */
    private static String toJSON(String geocodeResponse) throws LBSException
    {
        XMLElement response = XMLUtil.parseXMLStr(geocodeResponse);
        if (response == null)
            throw new LBSException(LBSException.GEOCODER, "Invalid geocode response: " + geocodeResponse);
        // One geocode gives [{...},...], and several give [[...],[...]]. With no geocode element
        // the result is "". Keys are written unquoted, as in a JavaScript object literal.
        NodeList geocodes = XMLUtil.getAllNodes(response, "descendant::geocode");
        StringBuffer b = new StringBuffer();
        for (int g = 0; g < geocodes.getLength(); g++) {
            List<GeocodeMatch> matches = new GeocodedAddress((XMLElement) geocodes.item(g)).getMatches();
            b.append(g > 0 ? ",[" : "[");
            for (int i = 0; matches != null && i < matches.size(); i++) {
                GeocodeMatch m = matches.get(i);
                b.append(i > 0 ? ",{x:" : "{x:").append(m.getLongitude()).append(",y:").append(m.getLatitude());
                String[][] texts = {{"name", m.getName()}, {"houseNumber", m.getHouseNumber()}, {"street", m.getStreet()},
                    {"settlement", m.getSettlement()}, {"municipality", m.getMunicipality()}, {"region", m.getOrder1Area()},
                    {"postalCode", m.getPostalCode()}, {"country", m.getCountry()}};
                for (String[] t : texts) {
                    // Null or empty text fields are left out, while the fields after the loop are
                    // always written.
                    if (t[1] != null && t[1].length() > 0)
                        b.append(",").append(t[0]).append(":\"").append(JSUtil.UTF8EncodeQuote(t[1])).append("\"");
                }
                // A missing edge id is written as 0 so the value stays a bare number.
                b.append(",edgeId:").append(m.getEdgeId() == null || m.getEdgeId().isEmpty() ? "0" : m.getEdgeId());
                b.append(",percent:").append(m.getPercent());
                b.append(",side:\"").append(JSUtil.UTF8EncodeQuote(m.getSide())).append("\"");
                b.append(",matchVector:\"").append(JSUtil.UTF8EncodeQuote(m.getMatchVector())).append("\"");
                b.append(",accuracy:").append(getAccuracy(m));
                // A null match code is written as 0.
                b.append(",matchCode:").append(m.getMatchCode() == null ? "0" : m.getMatchCode());
                b.append("}");
            }
            b.append("]");
        }
        if (geocodes.getLength() > 1) {
            b.insert(0, "[");
            b.append("]");
        }
        return b.toString();
    }

    /** As the providers rate a match: 1 address, 2 street, 3 city, 6 country, -1 unknown. */
    private static int getAccuracy(GeocodeMatch m)
    {
        // Fields are checked from most to least precise, so the first non-empty one decides. A
        // match with a street but no house number rates 2.
        if (m.getHouseNumber() != null && m.getHouseNumber().length() > 0)
            return 1;
        if (m.getStreet() != null && m.getStreet().length() > 0)
            return 2;
        if ((m.getBuiltupArea() != null && m.getBuiltupArea().length() > 0) || (m.getSettlement() != null && m.getSettlement().length() > 0))
            return 3;
        return m.getCountry() != null && m.getCountry().length() > 0 ? 6 : -1;
    }

    /**
     * Returns the admin page of the geocoder server: the page next to the geocoder web
     * application's path segment.
     */
    public static String getAdminPageURL(String url)
    {
        // The last occurrence counts: "/a/geocoder/gc" gives "/a/geocoder/admin.jsp", and "/a/gc"
        // gives "/a/admin.jsp".
        int idx = url.lastIndexOf("geocoder");
        // 9 is "geocoder" plus the following "/". Without that segment, the last path component is
        // replaced instead.
        if (idx < 0) idx = url.lastIndexOf("/") + 1;
        else idx += 9;
        return url.substring(0, idx) + "admin.jsp";
    }
}
