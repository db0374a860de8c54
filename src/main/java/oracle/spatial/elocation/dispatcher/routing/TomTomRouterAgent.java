/*
 * Handles route requests by turning them into GET calls to a remote routing service and rewriting
 * the XML replies as route_response or batch_route_response documents. process parses the request
 * into RouteRequestOptions and asks TomTomRouteRequestGenerator for one property set per route. It
 * sends each one, splitting routes with more than two points into one call per consecutive pair,
 * and turns every reply or failure into an XML string. convertTomTomToOracleResponse then builds
 * the output tree through addRouteInformation, which uses the unit, maneuver, instruction-text and
 * coordinate helpers, before the result goes to the inherited geometry-saving methods.
 */
package oracle.spatial.elocation.dispatcher.routing;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * url, appId, sendRequest, getProxyInformation and the route-geometry saving methods used below
 * all come from RouterAgent.
 */
public class TomTomRouterAgent
  extends RouterAgent
{
  /**
   * Used only by getCoordinateNodesStr, to report a coordinate pair it could not read.
   */
  private static Logger log = Logger.getLogger(TomTomRouterAgent.class.getName());
  
  /**
   * All arguments go unchanged to RouterAgent; appId is later sent as the key property on each
   * request.
   */
  public TomTomRouterAgent(String url, String countriesSupported, String appId, String token, ProxyInformation pi)
  {
    super(url, countriesSupported, appId, token, pi);
  }
  
  /**
   * Every call in process goes out as a GET whose parameters come from the request Properties.
   */
  public int getSendMode()
  {
    return GET_REQUEST;
  }
  
  public String generateTestRequest()
  {
    return null;    
  }
  
  public Properties generateTestProperties()
  {
    return generateTestProperties(this.appId);
  }
  
  /**
   * Builds a fixed two-point query in the same "/points/type/format" shape that process splits,
   * with French as the language. The key entry is left out when appId is null because Properties
   * rejects null values.
   */
  public static Properties generateTestProperties(String appId)
  {
    Properties p = new Properties();
    p.put("_URLPARAMS_", "/38.12072,-122.56963:38.06186,-122.531379/Quickest/xml");
    p.put("language", "fr");
    if (appId != null) {
      p.put("key", appId);
    }
    return p;
  }
  
  /**
   * Returns the converted response for every route in the request; failed routes appear as
   * router_error entries, but if all of them failed, convertTomTomToOracleResponse throws the
   * error document as an LBSException. isTestReq is only passed on to the geometry-saving methods.
   */
  public String process(String xmlReq, boolean isTestReq)
    throws LBSException
  {
    String oracleResponse = "";
    XMLElement xmlDoc = XMLUtil.parseXMLStr(xmlReq);
    RouteRequestOptions options = new RouteRequestOptions(xmlDoc);
    // Only invalid requests and batches with multiple end points are rejected here; every other
    // type goes on to be sent.
    switch (options.getRouteRequestType())
    {
    case RouteRequestOptions.INVALID_ROUTE_REQUEST: 
      throw new LBSException("<route_response><router_error error_msg=\"Invalid route request\" id=\"0\" error_code=\"3\" ></router_error></route_response>");
    case RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS: 
      throw new LBSException("<route_response><router_error error_msg=\"Batch route request not supported by this server.\" id=\"0\" error_code=\"3\" ></router_error></route_response>");
    }
    TomTomRouteRequestGenerator reqGen = new TomTomRouteRequestGenerator(options);
    ArrayList<String> resultList = new ArrayList();
    // One pass per generated request; resultList keeps the same order, so its index j later
    // matches options.getRoutes().get(j).
    for (int i = 0; i < reqGen.getRouteRequestsLength(); i++)
    {
      String result = null;
      Properties p = null;
      String urlParams = null;
      try
      {
        p = reqGen.getRouteRequestProperties(i);
        // The key is put after generation, so it replaces any key the generator set; with a null
        // appId the request goes without one.
        if (this.appId != null) {
          p.put("key", this.appId);
        }
        // The parameter has the form "/points/type/format". Splitting on "/" gives an empty
        // urlParts[0], the colon-separated points in urlParts[1], the route type in urlParts[2] and
        // the format in urlParts[3]. The test properties have this shape.
        urlParams = p.getProperty("_URLPARAMS_");
        String[] urlParts = urlParams.split("/");
        String[] points = urlParts[1].split(":");
        // With three or more points each consecutive pair is sent on its own: for A:B:C the calls
        // are A:B, then B:C. Both replies are wrapped in one batch_route element, so
        // addRouteInformation later sees several route elements.
        if (points.length > 2)
        {
          StringBuffer xmlString = new StringBuffer("<batch_route>");
          for (int j = 0; j < points.length - 1; j++)
          {
            // This overwrites the shared properties for each leg; urlParams keeps all the points.
            p.setProperty("_URLPARAMS_", "/" + points[j] + ":" + points[(j + 1)] + "/" + urlParts[2] + "/" + urlParts[3]);
            String legResponse = sendRequest(this.url, getProxyInformation(), null, p, getSendMode());
            // The declaration must be stripped because an XML declaration may only appear at the
            // very start of a document, so a second one inside batch_route would make the parse in
            // the finally block fail.
            xmlString.append(removeNamespace(legResponse));
          }
          xmlString.append("</batch_route>");
          result = xmlString.toString();
        }
        else
        {
          // Two or fewer points go out in a single request.
          result = sendRequest(this.url, getProxyInformation(), null, p, getSendMode());
        }
      }
      catch (FileNotFoundException fne)
      {
        // retry the request once
        try
        {
          // Second attempt, with all the points of the first attempt.
          String[] urlParts = urlParams.split("/");
          String[] points = urlParts[1].split(":");
          if (points.length > 2)
          {
            StringBuffer xmlString = new StringBuffer("<batch_route>");
            for (int j = 0; j < points.length - 1; j++)
            {
              p.setProperty("_URLPARAMS_", "/" + points[j] + ":" + points[(j + 1)] + "/" + urlParts[2] + "/" + urlParts[3]);
              String legResponse = sendRequest(this.url, getProxyInformation(), null, p, getSendMode());
              xmlString.append(removeNamespace(legResponse));
            }
            xmlString.append("</batch_route>");
            result = xmlString.toString();
          }
          else
          {
            result = sendRequest(this.url, getProxyInformation(), null, p, getSendMode());
          }
        }
        catch (Exception e)
        {
          // A second failure is not retried; any exception here, including another
          // FileNotFoundException, leaves its message as the result.
          result = e.getMessage();
        }
      }
      catch (Exception e)
      {
        // Any other failure keeps only the exception message; the finally block below wraps such
        // non-XML text in an errorResponse.
        result = e.getMessage();
      }
      finally
      {
        // Runs after every outcome, so each result that reaches resultList is XML. When
        // parseXMLStr yields null, the text becomes an errorResponse whose description holds the
        // escaped text. A reply that contains a geocode_response element is replaced by a fixed
        // geocode-failure error.
        XMLElement resultXML = XMLUtil.parseXMLStr(result);
        if (resultXML == null) {
          result = "<errorResponse description=\"" + XMLUtil.escape(result) + "\" />";
        } else if (XMLUtil.getFirstNode(resultXML, "//geocode_response") != null) {
          result = "<errorResponse description=\"Geocode failed for input address.\" />";
        }
      }
      // Removes the first namespace declaration so that the unprefixed XPath expressions in
      // addRouteInformation, such as //route and //summary/totalDistanceMeters, match the reply's
      // elements.
      result = removeNamespace(result);
      resultList.add(result);
    }
    oracleResponse = convertTomTomToOracleResponse(resultList, options);
    // Batch output is split back into one document per route before geometries are saved;
    // otherwise the single route_response and the first route go to saveRouteGeometries.
    if (RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES == options.getRouteRequestType())
    {
      XMLElement doc = XMLUtil.parseXMLStr(oracleResponse);
      
      ArrayList<XMLElement> responseList = getResponseDocList(doc);
      
      oracleResponse = saveRouteGeometriesList(getResponseList(responseList), options.getRoutes(), responseList, isTestReq);
    }
    else
    {
      XMLElement oracleXML = XMLUtil.parseXMLStr(oracleResponse);
      oracleResponse = saveRouteGeometries(oracleResponse, options.getRoutes().get(0), oracleXML, isTestReq);
    }
    return oracleResponse;
  }
  
  /**
   * Removes only the first XML declaration and the first xmlns attribute. For <r xmlns="u" a="1">
   * the first quote after xmlns opens the value and the next one closes it, and deleting through
   * that quote leaves <r  a="1">. Positions are taken from reply after the declaration is gone,
   * since the text has shifted; text is used only to test presence.
   */
  private String removeNamespace(String text)
  {
    StringBuffer reply = new StringBuffer(text);
    if ((text != null) && (text.indexOf("<?xml") > -1))
    {
      int s = reply.indexOf("<?xml");
      int e = reply.indexOf("?>", s);
      reply.delete(s, e + 2);
    }
    if ((text != null) && (text.indexOf("xmlns") > -1))
    {
      int s = reply.indexOf("xmlns");
      int e = reply.indexOf("\"", reply.indexOf("\"", s) + 1);
      reply.delete(s, e + 1);
    }
    return reply.toString();
  }
  
  /**
   * A response counts as failed when it is null or contains the errorResponse marker that process
   * writes in its finally block.
   */
  private boolean isValidRouteResponse(String response)
    throws LBSException
  {
    if ((response == null) || (response.indexOf("errorResponse") > -1)) {
      return false;
    }
    return true;
  }
  
  /**
   * Builds either a batch_route_response with one route_response per result, matched by index to
   * options.getRoutes(), or a single route_response root from the first result. The serialized
   * document is returned even when some routes failed. When the failure count equals the number of
   * results, including an empty list where both are zero, the document is thrown as an
   * LBSException instead.
   */
  private String convertTomTomToOracleResponse(ArrayList<String> tomTomCalcRoteList, RouteRequestOptions options)
    throws LBSException
  {
    String oracleResponse = null;
    Element docElement = null;
    int errorCount = 0;
    switch (options.getRouteRequestType())
    {
    case RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES: 
      Document docb = XMLUtil.createNewDocument("batch_route_response");
      
      docElement = docb.getDocumentElement();
      for (int j = 0; j < tomTomCalcRoteList.size(); j++)
      {
        Element el = XMLUtil.addChild(docElement, "route_response", null);
        if (!addRouteInformation(el, options.getRoutes().get(j).getProperties(), XMLUtil.parseXMLStr(tomTomCalcRoteList.get(j)), options.getRoutes().get(j).getWaypoints())) {
          errorCount++;
        }
      }
      break;
    case RouteRequestOptions.SINGLE_ROUTE_REQUEST: 
      Document doc = XMLUtil.createNewDocument("route_response");
      
      docElement = doc.getDocumentElement();
      if (!addRouteInformation(docElement, options.getRoutes().get(0).getProperties(), XMLUtil.parseXMLStr(tomTomCalcRoteList.get(0)), options.getRoutes().get(0).getWaypoints())) {
        errorCount++;
      }
      break;
    }
    oracleResponse = XMLUtil.getStringFromElement(docElement);
    if (tomTomCalcRoteList.size() == errorCount) {
      throw new LBSException(oracleResponse);
    }
    return oracleResponse;
  }
  
  /**
   * Appends a route element to e and returns true when the reply holds a route element; otherwise
   * it writes the id and a router_error with error_code 3 onto e and returns false. The flag and
   * unit properties are read with equalsIgnoreCase, so return_driving_directions,
   * return_route_geometry, return_subroutes and return_segment_geometry must be present.
   */
  private boolean addRouteInformation(Element e, Properties prop, XMLElement tomTomResponse, ArrayList<Waypoint> waypoints)
  {
    boolean valid = true;
    if (isValidTomTomResponse(tomTomResponse))
    {
      Element routeEl = XMLUtil.addChild(e, "route", null);
      XMLUtil.addAttribute(routeEl, "id", prop.getProperty("id"));
      if (prop.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
        // Counts instruction elements across the whole reply, so every leg of a batch_route adds
        // to the route's step count.
        XMLUtil.addAttribute(routeEl, "step_count", XMLUtil.getAllNodes(tomTomResponse, "//instruction").getLength() + "");
      } else {
        XMLUtil.addAttribute(routeEl, "step_count", "0");
      }
      // Sums every summary total in the reply, which covers multi-leg batch_route replies.
      XMLUtil.addAttribute(routeEl, "distance", 
      
        getDistance(XMLUtil.getAllNodes(tomTomResponse, "//summary/totalDistanceMeters"), prop.getProperty("distance_unit"), "0"));
      
      XMLUtil.addAttribute(routeEl, "distance_unit", prop.getProperty("distance_unit"));
      
      XMLUtil.addAttribute(routeEl, "time", 
      
        getTime(XMLUtil.getAllNodes(tomTomResponse, "//summary/totalTimeSeconds"), prop.getProperty("time_unit")));
      
      XMLUtil.addAttribute(routeEl, "time_unit", prop.getProperty("time_unit"));
      
      // The route runs from the first to the last waypoint of the request, however many legs were
      // sent.
      XMLUtil.addAttribute(routeEl, "start_location", waypoints.get(0).getId());
      XMLUtil.addAttribute(routeEl, "end_location", waypoints.get(waypoints.size() - 1).getId());
      StringBuffer routeCoordStr = new StringBuffer();
      // Adding route_geometry now makes it the route's first child and puts its LineString ahead
      // of any later subroute or segment LineString. addCoordinatesStr relies on that order when
      // it replaces the coordinates at the end.
      if (prop.getProperty("return_route_geometry").equalsIgnoreCase("true")) {
        addCoordinatesStr(routeEl, "dummy coords", "route_geometry");
      }
      NodeList routeNodes = XMLUtil.getAllNodes(tomTomResponse, "//route");
      String startDistance = "0";
      // Subroutes are built only for multi-leg replies, where process wrapped several route
      // elements in batch_route. Subroute i runs from waypoint i to waypoint i+1, so there must be
      // at least one more waypoint than route elements.
      if ((routeNodes.getLength() > 1) && (prop.getProperty("return_subroutes").equalsIgnoreCase("true"))) {
        for (int i = 0; i < routeNodes.getLength(); i++)
        {
          XMLElement routeXMLElement = (XMLElement)routeNodes.item(i);
          NodeList instructionNodeList = XMLUtil.getAllNodes(routeXMLElement, "descendant::instruction");
          Element subrouteEl = XMLUtil.addChild(routeEl, "subroute", null);
          XMLUtil.addAttribute(subrouteEl, "id", String.valueOf(i + 1));
          if (prop.getProperty("return_driving_directions").equalsIgnoreCase("true"))
          {
            XMLUtil.addAttribute(subrouteEl, "step_count", String.valueOf(instructionNodeList.getLength()));
            addManeuvers(subrouteEl, instructionNodeList, prop.getProperty("distance_unit"), prop.getProperty("time_unit"), prop.getProperty("return_segment_geometry").equalsIgnoreCase("true"), startDistance);
          }
          else
          {
            XMLUtil.addAttribute(subrouteEl, "step_count", "0");
          }
          XMLUtil.addAttribute(subrouteEl, "distance", 
          
            getDistance(XMLUtil.getFirstNode(routeXMLElement, "descendant::summary/totalDistanceMeters").getTextContent(), prop.getProperty("distance_unit"), "0"));
          
          XMLUtil.addAttribute(subrouteEl, "distance_unit", prop.getProperty("distance_unit"));
          
          XMLUtil.addAttribute(subrouteEl, "time", 
          
            getTime(XMLUtil.getFirstNode(routeXMLElement, "descendant::summary/totalTimeSeconds").getTextContent(), prop.getProperty("time_unit")));
          
          XMLUtil.addAttribute(subrouteEl, "time_unit", prop.getProperty("time_unit"));
          
          XMLUtil.addAttribute(subrouteEl, "start_location", waypoints.get(i).getId());
          XMLUtil.addAttribute(subrouteEl, "end_location", waypoints.get(i + 1).getId());
          String subrouteCoordStr = getCoordinateNodesStr(XMLUtil.getAllNodes(routeXMLElement, "descendant::pathPoints/child::*"));
          // Each leg's coordinates are collected with a trailing space so they can form the full
          // route geometry even when subroute geometry is not returned.
          routeCoordStr.append(subrouteCoordStr);
          routeCoordStr.append(" ");
          if (prop.getProperty("return_subroute_geometry").equalsIgnoreCase("true")) {
            addCoordinatesStr(subrouteEl, subrouteCoordStr, "subroute_geometry");
          }
        }
      } else if (prop.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
        // Without subroutes, the maneuvers of every leg go directly under the route in one
        // sequence; addManeuvers resets the running distance where the instructions parent
        // changes.
        addManeuvers(routeEl, XMLUtil.getAllNodes(tomTomResponse, "//route/instructions/instruction"), prop.getProperty("distance_unit"), prop.getProperty("time_unit"), prop.getProperty("return_segment_geometry").equalsIgnoreCase("true"), startDistance);
      }
      if (prop.getProperty("return_route_geometry").equalsIgnoreCase("true"))
      {
        // After subroutes the collected string ends with one space, which is removed; with no
        // subroutes, the geometry is read from all pathPoints in the reply instead.
        if (routeCoordStr.length() > 0) {
          routeCoordStr.deleteCharAt(routeCoordStr.length() - 1);
        } else {
          routeCoordStr.append(getCoordinateNodesStr(XMLUtil.getAllNodes(tomTomResponse, "descendant::pathPoints/child::*")));
        }
        addCoordinatesStr(routeEl, routeCoordStr.toString(), "route_geometry");
      }
    }
    else
    {
      // On failure the id goes on the container itself, so a failed route is still identified
      // inside a batch.
      XMLUtil.addAttribute(e, "id", prop.getProperty("id"));
      
      Element errorEl = XMLUtil.addChild(e, "router_error", null);
      XMLUtil.addAttribute(errorEl, "error_msg", getTomTomErrorMessage(tomTomResponse));
      XMLUtil.addAttribute(errorEl, "id", prop.getProperty("id"));
      XMLUtil.addAttribute(errorEl, "error_code", "3");
      valid = false;
    }
    return valid;
  }
  
  /**
   * Returns the first point below the instruction as longitude,latitude, the same order used by
   * the other coordinate strings written here.
   */
  private String getLonLatPoint(XMLElement instructionXMLElement)
  {
    StringBuffer waypointLonLat = new StringBuffer();
    waypointLonLat.append(XMLUtil.getFirstNode(instructionXMLElement, "descendant::point/longitude").getTextContent());
    waypointLonLat.append(",");
    waypointLonLat.append(XMLUtil.getFirstNode(instructionXMLElement, "descendant::point/latitude").getTextContent());
    return waypointLonLat.toString();
  }
  
  /**
   * Pairs node i of the first half with node i of the second half, writing item(length+i) before
   * item(i). With nodes a, b, c, d the half length is 2 and the output is "c,a d,b"; with an odd
   * count the last node is never read. A pair that cannot be read is logged and skipped, and the
   * trailing space is dropped.
   */
  private String getCoordinateNodesStr(NodeList pathPointNodes)
  {
    StringBuffer subrouteCoordStr = new StringBuffer();
    int length = pathPointNodes.getLength() / 2;
    for (int i = 0; i < length; i++) {
      try
      {
        subrouteCoordStr.append(pathPointNodes.item(length + i).getTextContent());
        subrouteCoordStr.append(",");
        subrouteCoordStr.append(pathPointNodes.item(i).getTextContent());
        subrouteCoordStr.append(" ");
      }
      catch (Exception e)
      {
        log.error("Error getting coordinates from response: " + e.getMessage());
      }
    }
    if (subrouteCoordStr.length() > 0) {
      subrouteCoordStr.deleteCharAt(subrouteCoordStr.length() - 1);
    }
    return subrouteCoordStr.toString();
  }
  
  /**
   * A reply is usable only if it parsed and contains at least one route element anywhere, so
   * errorResponse documents fail this test.
   */
  private boolean isValidTomTomResponse(XMLElement xmlElement)
  {
    if ((xmlElement != null) && (XMLUtil.getFirstNode(xmlElement, "//route") != null)) {
      return true;
    }
    return false;
  }
  
  /**
   * Uses the first description and errorCode attributes anywhere in the reply, so the
   * errorResponse built in process yields its description text. With description "No route" and
   * errorCode "5" the message is "No route Error Code: 5"; with neither, a fixed message is used.
   */
  private String getTomTomErrorMessage(XMLElement tomTomResponse)
  {
    StringBuffer msg = new StringBuffer();
    Node description = XMLUtil.getFirstNode(tomTomResponse, "//@description");
    Node errorCode = XMLUtil.getFirstNode(tomTomResponse, "//@errorCode");
    if (description != null) {
      msg.append(description.getTextContent());
    }
    if (errorCode != null)
    {
      msg.append(" Error Code: ");
      msg.append(errorCode.getTextContent());
    }
    if ((description == null) && (errorCode == null)) {
      msg.append("Error computing route response.");
    }
    return msg.toString();
  }
  
  /**
   * If e already has a tagName descendant, the string goes into the coordinates of the first
   * LineString below e, which is why route_geometry is created before any other geometry.
   * Otherwise a new tagName, LineString and coordinates chain holding the string is appended to e.
   */
  private void addCoordinatesStr(Element e, String geomCoordinatesStr, String tagName)
  {
    Element lineStringEl = null;
    if (e.getElementsByTagName(tagName).getLength() > 0)
    {
      lineStringEl = (Element)e.getElementsByTagName(tagName).item(0);
      Element coordEl = (Element)e.getElementsByTagName("LineString").item(0);
      coordEl.getElementsByTagName("coordinates").item(0).setTextContent(geomCoordinatesStr);
    }
    else
    {
      lineStringEl = XMLUtil.addChild(e, tagName, null);
      lineStringEl = XMLUtil.addChild(lineStringEl, "LineString", null);
      lineStringEl = XMLUtil.addChild(lineStringEl, "coordinates", geomCoordinatesStr);
    }
  }
  
  /**
   * d is in meters and startDistance is subtracted first. Mile divides by 1609, Kilometer or km by
   * 1000, and any other unit keeps meters; for d 3218, start 0 and Mile the result is "2.0". Both
   * strings must parse as doubles.
   */
  private String getDistance(String d, String distanceUnit, String startDistance)
  {
    double total = Double.parseDouble(d) - Double.parseDouble(startDistance);
    if ("Mile".equalsIgnoreCase(distanceUnit)) {
      total /= 1609.0D;
    } else if (("Kilometer".equalsIgnoreCase(distanceUnit)) || ("km".equalsIgnoreCase(distanceUnit))) {
      total /= 1000.0D;
    }
    return String.valueOf(total);
  }
  
  /**
   * Sums the integer text of every node, so a multi-leg reply gives the total; an empty list gives
   * 0, and a non-integer value throws NumberFormatException.
   */
  private String getDistance(NodeList distance, String distanceUnit, String startDistance)
  {
    int distanceVal = 0;
    for (int j = 0; j < distance.getLength(); j++) {
      distanceVal += Integer.parseInt(distance.item(j).getTextContent());
    }
    return getDistance(String.valueOf(distanceVal), distanceUnit, startDistance);
  }
  
  /**
   * t is in seconds: Minute divides by 60 and Hour by 3600, so 5400 gives "90.0" or "1.5". Any
   * other unit returns t unchanged, without parsing it.
   */
  private String getTime(String t, String timeUnit)
  {
    if ("Minute".equalsIgnoreCase(timeUnit)) {
      return String.valueOf(Double.parseDouble(t) / 60.0D);
    }
    if ("Hour".equalsIgnoreCase(timeUnit)) {
      return String.valueOf(Double.parseDouble(t) / 3600.0D);
    }
    return t;
  }
  
  /**
   * Adds the seconds of every node before converting, with the same integer parsing as the
   * distance overload.
   */
  private String getTime(NodeList time, String timeUnit)
  {
    int timeVal = 0;
    for (int j = 0; j < time.getLength(); j++) {
      timeVal += Integer.parseInt(time.item(j).getTextContent());
    }
    return getTime(String.valueOf(timeVal), timeUnit);
  }
  
  /**
   * Appends one segment per instruction, numbered from 1. Each instruction's distanceMeters is
   * treated as a running total within its leg, so a segment's distance is its difference from the
   * previous instruction: totals of 500 and then 1200 give segments of 500 and 700. Returns the
   * last running total.
   */
  private String addManeuvers(Element e, NodeList instructionNodes, String distanceUnit, String timeUnit, boolean addSegGeometry, String startDistance)
  {
    for (int i = 0; i < instructionNodes.getLength(); i++)
    {
      XMLElement instructionXMLElement = (XMLElement)instructionNodes.item(i);
      // distanceMeters restarts with each leg's route element
      if ((i > 0) && (instructionXMLElement.getParentNode() != instructionNodes.item(i - 1).getParentNode())) {
        startDistance = "0";
      }
      Element segmentEl = XMLUtil.addChild(e, "segment", null);
      XMLUtil.addAttribute(segmentEl, "sequence", i + 1 + "");
      XMLUtil.addAttribute(segmentEl, "instruction", getInstructionText(instructionXMLElement));
      XMLUtil.addAttribute(segmentEl, "distance", 
      
        getDistance(XMLUtil.getFirstNode(instructionXMLElement, "distanceMeters").getTextContent(), distanceUnit, startDistance));
      
      // Keeps this total so the next segment subtracts it.
      startDistance = XMLUtil.getFirstNode(instructionXMLElement, "distanceMeters").getTextContent();
      XMLUtil.addAttribute(segmentEl, "time", 
      
        getTime(XMLUtil.getFirstNode(instructionXMLElement, "travelTimeSeconds").getTextContent(), timeUnit));
      if (addSegGeometry)
      {
        // The segment geometry holds only the instruction's own point, as a one-point LineString.
        segmentEl = XMLUtil.addChild(segmentEl, "segment_geometry", null);
        segmentEl = XMLUtil.addChild(segmentEl, "LineString", null);
        segmentEl = XMLUtil.addChild(segmentEl, "coordinates", getLonLatPoint(instructionXMLElement));
      }
    }
    return startDistance;
  }
  
  /**
   * Appends the road name and then the road number in parentheses; with no road name, the number
   * follows the text without parentheses. For text "Turn left", name "Main St" and number "A1" the
   * result is "Turn left Main St (A1)". Empty name or number elements count as absent, but the
   * text element must exist.
   */
  private String getInstructionText(XMLElement instructionXMLElement)
  {
    StringBuffer instrText = new StringBuffer();
    instrText.append(XMLUtil.getFirstNode(instructionXMLElement, "text").getTextContent());
    Node roadName = XMLUtil.getFirstNode(instructionXMLElement, "roadName");
    Node roadNumber = XMLUtil.getFirstNode(instructionXMLElement, "roadNumber");
    if ((roadName != null) && (roadName.getTextContent().length() > 0))
    {
      instrText.append(" ");
      instrText.append(roadName.getTextContent());
      if ((roadNumber != null) && (roadNumber.getTextContent().length() > 0))
      {
        instrText.append(" (");
        instrText.append(roadNumber.getTextContent());
        instrText.append(")");
      }
    }
    else if ((roadNumber != null) && (roadNumber.getTextContent().length() > 0))
    {
      instrText.append(" ");
      instrText.append(roadNumber.getTextContent());
    }
    return instrText.toString();
  }
  
  /**
   * Looks for the prefixed element name as raw text, so it works on a reply whose namespace was
   * not removed.
   */
  public boolean testResponseIsValid(String response)
  {
    if (response == null) {
      return false;
    }
    return response.indexOf("rtcr:CalculateRoute") >= 0;
  }
  
  public static String getAdminPageURL(String host)
  {
    return null;
  }
}
