package oracle.spatial.elocation.dispatcher.routing;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Route agent that turns an Oracle LBS route request into one HTTP request per route and rebuilds
 * the replies as Oracle LBS route_response XML.
 */
public class NokiaRouterAgent extends RouterAgent {

    private static String URL_PATH = "calculateroute.xml"; 
    
    public NokiaRouterAgent(String url, String countriesSupported, String appId, 
                            String token, 
                            ProxyInformation proxyInformation) {
        // The route path is appended to the base URL before the parent stores it, so every request
        // goes to the calculate-route endpoint.
        super(getURL(url), countriesSupported, appId, token, proxyInformation);        
    }

    /**
     * No admin page URL is available for this agent.
     * @param url String
     * @return String
     */
    public static String getAdminPageURL(String url) {
        return null;
    }

    /**
     * Appends the route path to the URL, adding a separating slash when needed.
     * @param url String
     * @return String
     */
    public static String getURL(String url) {
        // A null url skips the slash check and falls through, so the result is the string "null"
        // followed by the route path.
        if(url != null && url.charAt(url.length() - 1) != '/') {
            return url + "/" + URL_PATH;
        }
        return url + URL_PATH;
    }


    @Override
    public int getSendMode(){
        return GET_REQUEST;
    }

    @Override
    public String generateTestRequest() {
        return null;
    }

    /**
     * Fixed two-waypoint request used to probe the service; credentials are added only when set,
     * so a null appId or token leaves its key out.
     */
    @Override
    public Properties generateTestProperties() {
        Properties props = new Properties();
        props.put("waypoint0", "38.12072,-122.56963");
            props.put("waypoint1", "38.06186,-122.531379");
            props.put("mode", "fastest;car;");
            props.put("routeattributes", "all");
            props.put("language", "fr");
            props.put("metricSystem", "metric");
            
            if (appId != null) {
                props.put("app_id", appId);
            }
            if (token != null) {
                props.put("token", token);
            }
        return props;
    }

    /**
     * This method sends an Oracle LBS route request to Nokia and 
     * it parses the response and modifies it to look like an Oracle LBS route response.
     * Invalid requests and requests of type 1 are rejected with an LBSException.
     * Batch: the result contains one route_response per requested route.
     * Regular: the result is one xml string with the results of the route.
     * If there is an error computing a route, the returned xml will contain an error.
     * @param requestXML String
     * @param allowGeometries boolean
     * @throws LBSException
     * @return String
     */
    @Override
    public String process(String requestXML, boolean allowGeometries) throws LBSException {

        XMLElement requestDoc = XMLUtil.parseXMLStr(requestXML);
        RouteRequestOptions routeOptions;

        ArrayList<String> requestsResponses;
        String result;
        NokiaRouteRequestGenerator nokiaRouteRequest;

        // Request type 0 means invalid and 1 means batch unsupported; only types 2 (batch) and 3
        // (single) continue past the switch.
        routeOptions = new RouteRequestOptions(requestDoc);

        switch(routeOptions.getRouteRequestType()) {
        case RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS:
        	throw new LBSException("<route_response><router_error error_msg=\"Batch route request not supported by this server.\" id=\"0\" error_code=\"3\" ></router_error></route_response>");
        case RouteRequestOptions.INVALID_ROUTE_REQUEST:
            throw new LBSException("<route_response><router_error error_msg=\"Invalid route request\" id=\"0\" error_code=\"3\" ></router_error></route_response>");
        }

        nokiaRouteRequest = new NokiaRouteRequestGenerator(routeOptions);
        requestsResponses = new ArrayList<String>();

        for(int r = 0; r < nokiaRouteRequest.getRouteRequestsLength(); r++) {
            Properties requestProperties = null;
            String nokiaResponse = null;
            // Every route adds exactly one entry to requestsResponses, because the finally block
            // adds even on failure, so entry r always matches route r in the conversion.
            try {
                //get Nokia request and send it
                requestProperties = nokiaRouteRequest.getRouteRequestProperties(r);
                if (appId != null) {
                    requestProperties.put("app_id", appId);
                }
                if (token != null) {
                    requestProperties.put("token", token);
                }
                
                nokiaResponse = sendRequest(url, getProxyInformation(),  null, requestProperties, getSendMode());
            }
            catch (FileNotFoundException e) {
                try{
                    nokiaResponse = sendRequest(url, getProxyInformation(), null, requestProperties, getSendMode()); 
                }catch (Exception ex) {
                    nokiaResponse = ex.getMessage();
                }
            }
            catch (Exception e) {
                nokiaResponse = e.getMessage();
            }
            finally {
                //check Nokia response and save it
                XMLElement responseDoc = XMLUtil.parseXMLStr(nokiaResponse);
                if(responseDoc == null) {
                	nokiaResponse = "<ns2:Error xmlns:ns2=\"http://www.navteq.com/lbsp/Errors/1\" " +
                			"type=\"ApplicationError\" subtype=\"InvalidInputData\"><Details>" +
                			nokiaResponse +
                			"</Details></ns2:Error>";
                } else {
                	// A reply holding a geocode_response means an address could not be geocoded,
                	// so it is replaced by a fixed error and reported as a failed route.
                	if(XMLUtil.getFirstNode(responseDoc, "//geocode_response") != null)
                	{
                		nokiaResponse = "<ns2:Error xmlns:ns2=\"http://www.navteq.com/lbsp/Errors/1\" " +
                			"type=\"ApplicationError\" subtype=\"InvalidInputData\"><Details>" +
                			"Geocode failed for input address." +
                			"</Details></ns2:Error>";
                	}
                }
                requestsResponses.add(nokiaResponse);
            }
        }

        // This throws when every route failed, so a request whose routes all fail never reaches
        // the geometry step.
        result = convertNokiaToOracleResponse(requestsResponses, routeOptions);

        String routeReturn;

        // request type 2 is a batch route request
        if (RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES == routeOptions.getRouteRequestType()) {
            // The batch result is split back into one response per route before geometries are
            // saved for each one.
            ArrayList routes = getResponseDocList(XMLUtil.parseXMLStr(result));

            ArrayList<String> responses = getResponseList(routes);

            routeReturn = saveRouteGeometriesList(responses, routeOptions.getRoutes(), routes, allowGeometries);
        } else {
            // A single request has exactly one route, so only index 0 is used.
            routeReturn = saveRouteGeometries(result, routeOptions.getRoutes().get(0), XMLUtil.parseXMLStr(result), allowGeometries);
        }

        return routeReturn;
    }
    
    private boolean isValidRouteResponse(String response) throws LBSException {
        if (response == null || response.indexOf("ns2:Error") > -1) {
        	return false;
        }
        return true;
    }

    /**
     * Converts the Nokia route responses into an Oracle LBS route response.
     * For batch requests the result is a batch_route_response holding one
     * route_response per route; otherwise it is a single route_response.
     * In case every route fails, an LBSException is thrown whose message
     * is the response string containing the errors.
     * @param nokiaResponses ArrayList<String>
     * @param routeOptions RouteRequestOptions
     * @throws LBSException
     * @return String
     */
    private String convertNokiaToOracleResponse(ArrayList<String> nokiaResponses, RouteRequestOptions routeOptions) throws LBSException {
        // Counts the routes converted as errors; the exception below is raised only when this
        // equals the number of responses.
        int errors = 0;
        Element batchElement = null;

        switch(routeOptions.getRouteRequestType()) {
            case RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES:
                batchElement = XMLUtil.createNewDocument("batch_route_response").getDocumentElement();

                // Indexes routes and responses together, which depends on process adding one
                // response per route in order.
                for(int r = 0; r < nokiaResponses.size(); r++) {
                    if (!addRouteInformation(XMLUtil.addChild(batchElement, "route_response", null),
                                        routeOptions.getRoutes().get(r).getProperties(),
                                        XMLUtil.parseXMLStr(nokiaResponses.get(r)), 
                                        routeOptions.getRoutes().get(r).getWaypoints()))
                                        errors++;
                }
                break;
            case RouteRequestOptions.SINGLE_ROUTE_REQUEST:
                batchElement = XMLUtil.createNewDocument("route_response").getDocumentElement();
                if (!addRouteInformation(batchElement, 
                                    routeOptions.getRoutes().get(0).getProperties(), 
                                    XMLUtil.parseXMLStr(nokiaResponses.get(0)),
                                    routeOptions.getRoutes().get(0).getWaypoints()))
                                    errors++;
                break;
            // Any other type leaves batchElement null.
            default:
                break;
        }
        
        // In case all requests return an error, we will throw the error. 
        // Otherwise the error will be embedded in the response.
        String responseString = XMLUtil.getStringFromElement(batchElement);
        // With zero responses errors is also zero, so this branch throws even though nothing
        // failed.
        if(nokiaResponses.size() == errors) {
            throw new LBSException(responseString);
        }

        return responseString;
    }

    /**
     * Converts and adds the route information to the route response.
     * @param parent Element
     * @param properties Properties
     * @param nokiaResponse XMLElement
     * @param waypoints ArrayList<Waypoint>
     * @return boolean
     */
    private boolean addRouteInformation(Element parent, Properties properties, XMLElement nokiaResponse, ArrayList<Waypoint> waypoints) {
        Element route; 
        Element error;
        Element subroute;
        XMLElement legNode;
        String start;
        String end;
        String coordinates;

        // A failed route still gets a route_response carrying a router_error with the route id and
        // error_code 3, so one failure does not lose the other batch results.
        if(!isValidNokiaResponse(nokiaResponse)) {
        	XMLUtil.addAttribute(parent, "id", properties.getProperty("id"));
            error = XMLUtil.addChild(parent,"router_error",null);
            XMLUtil.addAttribute(error, "error_msg", getNokiaErrorMessage(nokiaResponse));
            XMLUtil.addAttribute(error, "id", properties.getProperty("id"));
            XMLUtil.addAttribute(error, "error_code", "3");
            return false;
        }

        route = XMLUtil.addChild(parent, "route", null);
        XMLUtil.addAttribute(route, "id", properties.getProperty("id"));

        // These property lookups have no default, so return_driving_directions and the other
        // return_* flags must be present in the route properties.
        if (properties.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
            XMLUtil.addAttribute(route, "step_count", (XMLUtil.getAllNodes(nokiaResponse, "descendant::Maneuver").getLength()+""));
        } else {
            XMLUtil.addAttribute(route, "step_count", "0");
        }

        //distance
        XMLUtil.addAttribute(route, "distance", getDistance(XMLUtil.getFirstNode(nokiaResponse, "//Summary/Distance").getTextContent(),
                                                                properties.getProperty("distance_unit")));
        XMLUtil.addAttribute(route, "distance_unit", properties.getProperty("distance_unit"));

        //time
        XMLUtil.addAttribute(route, "time", getTime(XMLUtil.getFirstNode(nokiaResponse, "//Summary/BaseTime").getTextContent(),
                                                        properties.getProperty("time_unit")));
        XMLUtil.addAttribute(route, "time_unit", properties.getProperty("time_unit"));

        NodeList legs = XMLUtil.getAllNodes(nokiaResponse, "//Route/Leg");

        // Route start and end come from the first and last requested waypoints, not from the
        // reply.
        XMLUtil.addAttribute(route, "start_location", waypoints.get(0).getId());
        XMLUtil.addAttribute(route, "end_location", waypoints.get(waypoints.size()-1).getId());
        if (properties.getProperty("return_route_geometry").equalsIgnoreCase("true")){
            addCoordinatesStr(route, XMLUtil.getFirstNode(nokiaResponse, "//Route/Shape").getTextContent(), "route_geometry");
        }

        // Subroutes are written only when the reply has more than one leg; leg s runs from
        // waypoint s to waypoint s+1, so there must be one more waypoint than legs.
        if(legs.getLength() > 1 && properties.getProperty("return_subroutes").equalsIgnoreCase("true")) {
            for(int s = 0; s < legs.getLength(); s++) {
                legNode = (XMLElement)legs.item(s);
                subroute = XMLUtil.addChild(route, "subroute", null);
                XMLUtil.addAttribute(subroute, "id", String.valueOf(s+1));

                if (properties.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
                    XMLUtil.addAttribute(subroute, "step_count", String.valueOf(XMLUtil.getAllNodes(legNode, "descendant::Maneuver").getLength()));
                    addManeuvers(subroute,
                                legNode, 
                                properties.getProperty("distance_unit"), 
                                properties.getProperty("time_unit"), 
                                properties.getProperty("return_segment_geometry").equalsIgnoreCase("true"));
                } else {
                    XMLUtil.addAttribute(subroute, "step_count", "0");
                }
                // distance
                XMLUtil.addAttribute(subroute, "distance", getDistance(XMLUtil.getFirstNode(legNode, "descendant::Length").getTextContent(), 
                    properties.getProperty("distance_unit")));
                XMLUtil.addAttribute(subroute, "distance_unit", properties.getProperty("distance_unit"));

                // time
                XMLUtil.addAttribute(subroute, "time", getTime(XMLUtil.getFirstNode(legNode, "descendant::TravelTime").getTextContent(), 
                    properties.getProperty("time_unit")));
                XMLUtil.addAttribute(subroute, "time_unit", properties.getProperty("time_unit"));

                start = waypoints.get(s).getId();
                end = waypoints.get(s+1).getId();
                XMLUtil.addAttribute(subroute, "start_location", start);
                XMLUtil.addAttribute(subroute, "end_location", end);
                if (properties.getProperty("return_subroute_geometry").equalsIgnoreCase("true")){
                    coordinates = getCoordinates(legNode);
                    addCoordinatesStr(subroute, coordinates, "subroute_geometry");
                }
            }
        } else if (properties.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
            addManeuvers(route, 
                        nokiaResponse, 
                        properties.getProperty("distance_unit"), 
                        properties.getProperty("time_unit"), 
                        properties.getProperty("return_segment_geometry").equalsIgnoreCase("true"));
        }

        return true;
    }

    /**
     * A valid Nokia response is not null and contains a Response element.
     * @param nokiaResponse XMLElement
     * @return boolean
     */
    private boolean isValidNokiaResponse(XMLElement nokiaResponse){
        if (nokiaResponse == null ||
            XMLUtil.getFirstNode(nokiaResponse, "//Response") == null) {
            return false;
        }
        return true;
    }

    /**
     * Generates an error message taken from the Nokia route response.
     * @param nokiaResponse XMLElement
     * @return String
     */
    private String getNokiaErrorMessage(XMLElement nokiaResponse) {
        // Details and AdditionalData are joined with no separator; the fixed message is used only
        // when both are missing.
        StringBuffer errorMessage = new StringBuffer();
        
        Node details = XMLUtil.getFirstNode(nokiaResponse, "//Details");
        Node additionalData = XMLUtil.getFirstNode(nokiaResponse, "//AdditionalData");
        
        if(details != null)
            errorMessage.append(details.getTextContent());
        if(additionalData != null)
            errorMessage.append(additionalData.getTextContent());
        if(details == null && additionalData == null)
            errorMessage.append("Error computing route response.");

        return errorMessage.toString();
    }

    /**
     * Fixes the coordinates and adds them as a LineString under the given element.
     * @param parent Element
     * @param coords String
     * @param placeTag String
     */
    private void addCoordinatesStr(Element parent, String coords, String placeTag) {
        Element routeGeometry = XMLUtil.addChild(parent, placeTag, null);
        Element lineString = XMLUtil.addChild(routeGeometry, "LineString", null);
        XMLUtil.addChild(lineString, "coordinates", fixCoordinates(coords));
    }


    /**
     * Switches the latitude and the longitude from the Nokia route response.
     * @param coords String
     * @return String
     */
    private String fixCoordinates(String coords) {
        // The shape text alternates latitude and longitude, separated by commas or spaces; for
        // example "38.1,-122.5 38.0,-122.4" becomes "-122.5,38.1 -122.4,38.0". The loop assumes an
        // even count, and empty input gives an empty buffer, where deleteCharAt throws.
        String[] latsLongs = coords.split("[, ]");
        StringBuffer result = new StringBuffer();

        for(int i = 0; i < latsLongs.length; i+=2) {
            result.append(latsLongs[i+1]);
            result.append(",");
            result.append(latsLongs[i]);
            result.append(" ");
        }

        // Deletes the extra whitespace at the end of the string.
        result.deleteCharAt(result.length()-1);

        return result.toString();

    }

    /**
    * Nokia gives the distance in meters, this adapts it into km or mile.
    * @param distance String
    * @param unit String
    */
    private String getDistance(String distance, String unit) {
      if("Mile".equalsIgnoreCase(unit)) {
        // Meters are divided by 1609 for miles and 1000 for kilometers, so 3218 m becomes 2.0
        // miles or 3.218 km; any other unit returns the meter text unchanged.
        return String.valueOf(Double.parseDouble(distance)/1609);
      }

      if("Kilometer".equalsIgnoreCase(unit) || "km".equalsIgnoreCase(unit)) {
        return String.valueOf(Double.parseDouble(distance)/1000);
      }
      
      return distance;
    }

    /**
    * Nokia gives the time in seconds, this adapts it into minutes or hours.
    * @param time String
    * @param unit String
    */
    private String getTime(String time, String unit) {
      if("Minute".equalsIgnoreCase(unit)) {
          // Seconds are divided by 60 or 3600, so 5400 s becomes 90.0 minutes or 1.5 hours; other
          // units return the seconds unchanged.
          return String.valueOf(Double.parseDouble(time)/60);
      }
      
      if("Hour".equalsIgnoreCase(unit)) {
          return String.valueOf(Double.parseDouble(time)/3600);
      }
      
      return time;
    }

    /**
    * Adds the maneuvers as segments, with their geometry if requested.
    * @param parent Element
    * @param route XMLElement
    * @param distanceUnit String
    * @param timeUnit String
    * @param geometry boolean
    */
    private void addManeuvers(Element parent, XMLElement route, String distanceUnit, String timeUnit, boolean geometry) {
        // Segment sequence numbers start at 1. The segment geometry is copied as given, without
        // the latitude/longitude swap used for route and subroute geometry.
        NodeList maneuvers = XMLUtil.getAllNodes(route, "descendant::Maneuver");
        Element direction;
        Element geometryElem, lineString;

        for(int i = 0; i < maneuvers.getLength(); i++) {
          XMLElement maneuver = (XMLElement)maneuvers.item(i);
          direction = XMLUtil.addChild(parent, "segment", null);
          XMLUtil.addAttribute(direction, "sequence", (i+1)+"");
          XMLUtil.addAttribute(direction, "instruction", XMLUtil.getFirstNode(maneuver, "Instruction").getTextContent());
          XMLUtil.addAttribute(direction, "distance", getDistance(XMLUtil.getFirstNode(maneuver, "Length").getTextContent(), distanceUnit));
          XMLUtil.addAttribute(direction, "time", getTime(XMLUtil.getFirstNode(maneuver, "TravelTime").getTextContent(), timeUnit));

          if (geometry) {
            if (XMLUtil.getFirstNode(maneuver, "Shape") != null) {
                geometryElem = XMLUtil.addChild(direction,"segment_geometry", null);
                lineString = XMLUtil.addChild(geometryElem,"LineString", null);
                XMLUtil.addChild(lineString, "coordinates" , XMLUtil.getFirstNode(maneuver, "Shape").getTextContent());
            }
          }

        }
    }

    /**
     * Creates a string with all the coordinates taken from the maneuvers.
     * @param maneuvers XMLElement
     * @return String
     */
    private String getCoordinates(XMLElement maneuvers) {
        StringBuffer coordinates = new StringBuffer();
        NodeList maneuvs = XMLUtil.getAllNodes(maneuvers, "descendant::Maneuver");

        for(int i = 0; i < maneuvs.getLength(); i++){
            Node maneuverShape = XMLUtil.getFirstNode((XMLElement)maneuvs.item(i), "Shape");
            if(maneuverShape != null) {
                int startIndex = 0;
                // A maneuver's shape starts where the previous one ends, so maneuvers after the
                // first start at their first space, which drops the shared point and keeps the
                // space as separator.
                if(i > 0)
                    startIndex = maneuverShape.getTextContent().indexOf(" ");

                coordinates.append(maneuverShape.getTextContent().substring(startIndex));
            }
        }
        return coordinates.toString();
    }


    /**
     * Determines whether the response from the server is a valid response.
     * @param response 
     */
    @Override
    public boolean testResponseIsValid(String response) {
        // A test reply counts as valid only when it contains the rtcr:CalculateRoute element name.
        if (response == null) 
            return false;
        return (response.indexOf("rtcr:CalculateRoute") >= 0);
    }
}
