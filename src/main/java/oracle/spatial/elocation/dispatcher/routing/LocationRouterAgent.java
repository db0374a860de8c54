package oracle.spatial.elocation.dispatcher.routing;

import java.io.FileNotFoundException;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * LocationRouter Agent. This Agent is used to communicate with the
 * Routing Engine.
 */
public class LocationRouterAgent extends Agent {
    private static Logger log = 
        Logger.getLogger(LocationRouterAgent.class.getName());

    /**
     * Constructor for LocationRouterAgent.
     *
     * @param url The Routing Engine URL
     * @param countriesSupported The countries supported by the Routing Engine
     * @param appId The application id for the Routing Engine
     * @param token The token for the Routing Engine
     * @param proxyInformation The proxy parameters.
     */
    public LocationRouterAgent(String url,
                               String countriesSupported,
                               String appId,
                               String token,
                               ProxyInformation proxyInformation) {
        super(url, countriesSupported, appId, token, proxyInformation);
    }

    /**
     * Verify that the response is a speed limit or traffic speed response.
     *
     * @param response The string to test.
     * @return True if valid Oracle Location Router response.
     */
    public boolean testResponseIsValid(String response) {
        if (response == null)
            return false;
        // Substring match only: any text containing either root element name counts as valid, even
        // a non-XML string or an error body that embeds the name.
        return (response.indexOf("speedLimitResponse") >= 0 || 
                response.indexOf("trafficSpeedResponse") >= 0);
    }

    /**
     * Generates a valid test request for verifying connection.
     *
     * @return A valid test request.
     */
    public String generateTestRequest() {
        // Fixed probe request: one speedLimitRequest for a single location, asking for km/h, so a
        // healthy engine answers with a speedLimitResponse that testResponseIsValid accepts.
        String id = "0042";
        String speedLimitRequest = 
            "<?xml version=\"1.0\" standalone=\"yes\"?>" + "<speedLimitRequest requestId=\"" + id + 
            "\" unit=\"kmph\">" + "<location id=\"376\" longitude=\"-71.46006\" " + 
            "latitude=\"42.71004\"/>" + "</speedLimitRequest>";
        return speedLimitRequest;
    }

    /**
     * Returns the type of Agent.
     *
     * @return String "LocationRouter"
     */
    public String getAgentType() {
        return "LocationRouter";
    }


    /**
     * Is the specified country supported by the Routing Engine
     * Agent?
     *
     * @param country The country code. If null, returns true.
     * @return True if country is supported by Agent.
     */
    public boolean isCountrySupported(String country) {
        // With no supported-country table loaded, or no country given, every country is treated as
        // supported.
        if (supportedCountries != null && country != null) {
            return supportedCountries.containsKey(country);
        }
        return true;
    }

    /**
     * Sends the routing request.
     *
     * @param request The routing request.
     * @return The routing response.
     * @exception LBSException An error occurred.
     */
    public String process(String request) throws LBSException {
        String response = null;

        try {
            // First attempt; only a FileNotFoundException leads to a single retry, and any other
            // failure ends the request at once.
            response = 
                    sendRequest(url, getProxyInformation(), request, null, getSendMode());
        

        } catch (FileNotFoundException e1) {
            logError(url, request, null, getProxyInformation(), 
                     "Error sending request. Attempting again...");

            // The one retry; a second failure of any kind is logged and wrapped, so a request goes
            // out at most twice.
            try {
                response = 
                        sendRequest(url, getProxyInformation(), request, null, getSendMode());
            

            } catch (Exception e2) {
                logError(url, request, null, getProxyInformation(), 
                         e2.getMessage());
                throw new LBSException("Error handling request in LocationRouterAgent", 
                                       e2);
            }
        } catch (Exception e3) {
            logError(url, request, null, getProxyInformation(), 
                     e3.getMessage());
            throw new LBSException("Error handling request in LocationRouterAgent", 
                                   e3);
        }
        try {
            // A transport success can still carry an engine error document; this turns it into an
            // LBSException so callers never get an error body as a normal response.
            checkValidRouteResponse(response);
        } catch (Exception e) {
            logError(url, request, null, getProxyInformation(), 
                     e.getMessage());
            // Rethrows unchanged after logging; the only checked exception possible here is
            // LBSException, which process already declares.
            throw e;
        }
        return response;
    }

    private void checkValidRouteResponse(String response) throws LBSException {
        String msg = "Error processing location route request.";
        NodeList nodes = 
            XMLUtil.getAllNodes(XMLUtil.parseXMLStr(response).getDocument(), "//RouteServerException | //RoutingEngineException");
        if (null != nodes && nodes.getLength() > 0) {
            log.debug("RouteServerException or RoutingEngineException response received.");
            msg = getRouterError(nodes.item(0));
            // Error code 10 is also the code the JSON converters use for an unreadable response.
            throw new LBSException(LBSException.DISPATCHER, msg);
        }
    }

    /**
     * Process the Speed Limit response from the Routing Engine and
     * translate (Parse) it into JSON
     *
     * @param xmlResponse The node containing the Routing engine response
     * @return The parsed response
     * @throws LBSException on error
     */
    public String processSpeedLimitJSON(XMLElement xmlResponse) throws LBSException {
        String jsonResponse;
        try {
            // Values are copied in unescaped, so a quote or backslash in an attribute yields
            // invalid JSON. A missing attribute yields whatever getAttribute returns, usually an
            // empty string.
            StringBuffer buff = new StringBuffer("{");
            
            buff.append("\"requestId\":");
            buff.append("\"");
            buff.append(xmlResponse.getAttribute("requestId"));
            buff.append("\"");
            
            buff.append(",");
            buff.append("\"unit\":");
            buff.append("\"");
            buff.append(xmlResponse.getAttribute("unit"));
            buff.append("\"");
                        
            NodeList nl = 
                xmlResponse.selectNodes("descendant::edgeResponse");
                        
            // The edgeResponse key is left out entirely when there are no edges, rather than
            // written as an empty array.
            if (nl != null && nl.getLength() > 0) {
                buff.append(",");
                buff.append("\"edgeResponse\":[");
                for (int i = 0; i < nl.getLength(); ++i) {
                    if (i > 0) //not first element, add separator
                        buff.append(",");
                    buff.append(getJSONSpeedLimitEdge((XMLElement)nl.item(i)));
                }
                buff.append("]");
            }        
            
            buff.append("}");
            jsonResponse = buff.toString();
        } catch (XSLException e) {
            log.debug("Invalid route server response");
            throw new LBSException(LBSException.DISPATCHER, "Invalid route server response.");
        }
        return jsonResponse;
    }
    
    /**
     * Process the Traffic Speed response from the Routing Engine and
     * translate (Parse) it into JSON
     *
     * @param xmlResponse The node containing the Routing engine response
     * @return The parsed response
     * @throws LBSException on error
     */
    public String processTrafficSpeedJSON(XMLElement xmlResponse) throws LBSException {
        String jsonResponse;
        try {
            // Same layout as processSpeedLimitJSON; only the per-edge converter differs.
            StringBuffer buff = new StringBuffer("{");
            
            buff.append("\"requestId\":");
            buff.append("\"");
            buff.append(xmlResponse.getAttribute("requestId"));
            buff.append("\"");
            
            buff.append(",");
            buff.append("\"unit\":");
            buff.append("\"");
            buff.append(xmlResponse.getAttribute("unit"));
            buff.append("\"");
                        
            NodeList nl = 
                xmlResponse.selectNodes("descendant::edgeResponse");
                        
            if (nl != null && nl.getLength() > 0) {
                buff.append(",");
                buff.append("\"edgeResponse\":[");
                for (int i = 0; i < nl.getLength(); ++i) {
                    if (i > 0) //not first element, add separator
                        buff.append(",");
                    buff.append(getJSONTrafficSpeedEdge((XMLElement)nl.item(i)));
                }
                buff.append("]");
            }        
            
            buff.append("}");
            jsonResponse = buff.toString();
        } catch (XSLException e) {
            log.debug("Invalid route server response");
            throw new LBSException(LBSException.DISPATCHER, "Invalid route server response.");
        }
        return jsonResponse;
    }    
    
    private String getJSONSpeedLimitEdge(XMLElement xmlEdgeElem){
        StringBuffer buff = new StringBuffer(100);
        // elemSep stays empty until the first field is written, so the leading comma is added only
        // between fields.
        String elemSep = "";
        buff.append("{");
       
        //try to get the locationId value
        String val = xmlEdgeElem.getAttribute("locationId");
        if (val != null && !val.isEmpty()){
            buff.append("\"locationId\":");
            buff.append("\"");
            buff.append(xmlEdgeElem.getAttribute("locationId"));
            buff.append("\"");
            elemSep = ",";
        }
        
        //try to get the error value
        val = xmlEdgeElem.getAttribute("error");
        // An edge carrying an error reports only locationId and error; edgeId and speedLimit are
        // dropped even if present.
        if (val != null && !val.isEmpty()) {
            buff.append(elemSep);
            buff.append("\"error\":");
            buff.append("\"");
            buff.append(val);
            buff.append("\"");

        }else{
            //try to get the edgeId value
            val = xmlEdgeElem.getAttribute("edgeId");
            if (val != null && !val.isEmpty()) {
                buff.append(elemSep);
                buff.append("\"edgeId\":");
                // edgeId and speedLimit are written unquoted as JSON numbers, so they must already
                // be numeric text.
                buff.append(val);
                elemSep = ",";
            }
            
            //try to get the speedLimit value
            val = xmlEdgeElem.getAttribute("speedLimit");
            if (val != null && !val.isEmpty()) {
                buff.append(elemSep);
                buff.append("\"speedLimit\":");
                buff.append(val);
            }
        }
        
        buff.append("}");
        return buff.toString();
    }
    
    private String getJSONTrafficSpeedEdge(XMLElement xmlEdgeElem){
        StringBuffer buff = new StringBuffer(100);
        String elemSep = "";
        buff.append("{");
       
        //try to get the locationId value
        String val = xmlEdgeElem.getAttribute("locationId");
        if (val != null && !val.isEmpty()){
            buff.append("\"locationId\":");
            buff.append("\"");
            buff.append(val);
            buff.append("\"");
            elemSep = ",";
        }
        
        //try to get the error value
        val = xmlEdgeElem.getAttribute("error");
        // An edge with an error keeps only locationId and error; every speed field is skipped.
        if (val != null && !val.equals("")) {
            //error property found
            buff.append(elemSep);
            buff.append("\"error\":");
            buff.append("\"");
            buff.append(val);
            buff.append("\"");
        }else{
            //try to get the edgeId value
            val = xmlEdgeElem.getAttribute("edgeId");
            if (val != null && !val.isEmpty()) {
                buff.append(elemSep);
                buff.append("\"edgeId\":");
                buff.append(val);
                elemSep = ",";
            }
            
            //try to get the speedLimit value
            val = xmlEdgeElem.getAttribute("speedLimit");
            if (val != null && !val.isEmpty()) {
                buff.append(elemSep);
                buff.append("\"speedLimit\":");
                buff.append(val);
                elemSep = ",";
            }
            
            //try to get the requestTime value
            val = xmlEdgeElem.getAttribute("requestTime");
            if (val != null && !val.isEmpty()) {
                buff.append(elemSep);
                // requestTime is quoted as a string, while edgeId, speedLimit and trafficSpeed are
                // written as bare numbers.
                buff.append("\"requestTime\":");
                buff.append("\"");
                buff.append(val);
                buff.append("\"");
                elemSep = ",";
            }
            
            //try to get the trafficSpeed value
            val = xmlEdgeElem.getAttribute("trafficSpeed");
            if (val != null && !val.isEmpty()) {
                buff.append(elemSep);
                buff.append("\"trafficSpeed\":");
                buff.append(val);
            }
        }
        
        buff.append("}");
        return buff.toString();
    }    

    private String getRouterError(Node errorNode) {
        String errorMsg = "Error processing location route request.";
        // Only a text first child gives a detailed message, such as "RoutingEngineException -
        // <trimmed text>". Otherwise the generic message is kept.
        Node node = errorNode.getFirstChild();
        if (node instanceof XMLText) {
            errorMsg = 
                    errorNode.getNodeName() + " - " + node.getNodeValue().trim();
        }
        return errorMsg;
    }

    public static String getAdminPageURL(String routeServerURL) {
        // If "routeserver" occurs, the cut keeps it plus the following character (a slash when it
        // ends the URL). Otherwise the cut is after the last slash; with no slash it is at 0, so the
        // whole URL becomes "admin.jsp".
        int ind = 
            routeServerURL.lastIndexOf("routeserver");
        if (ind < 0)
            ind = routeServerURL.lastIndexOf("/") + 1;
        else
            // keep "routeserver" and the following separator
            ind += 12;
        return (routeServerURL + "/").substring(0, ind) + "admin.jsp";
    }

}
