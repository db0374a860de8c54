/*
 * Builds an XML route request from pre-geocoded addresses, posts it to a route server over HTTP as
 * a form field, parses the XML reply and keeps the resulting main route with its sub-routes for
 * later queries. getRoute drives the flow: getRequest renders the XML and records the unit choice
 * in isMetric, sendRequest performs the POST and reads the whole body, parse turns it into a
 * document, and setSubRoutes attaches the subroute elements to mainRoute. The distance, time,
 * direction, bounding-box and coordinate accessors read mainRoute and isMetric, so they need a
 * prior getRoute call that reached a route element. Failures are reported by a false return and a
 * text in errorMessage.
 */
package oracle.spatial.elocation.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;

import oracle.spatial.elocation.dispatcher.server;
import oracle.spatial.elocation.util.UTFEncoder;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class RouterClient
{
  /**
   * These values are written into the request as the road_preference, route_preference and
   * distance_unit attributes.
   */
  private final static String HIGHWAY_ROAD  = "highway";
  private final static String LOCAL_ROAD    = "local";
  private final static String SHORTEST_ROUTE = "shortest";
  private final static String FASTEST_ROUTE  = "fastest";
  private final static String METRIC_UNIT = "km"; // metric unit
  private final static String IMPERIAL_UNIT = "mile"; // imperial unit

  /**
   * Set by getRoute whenever the reply has a route element, even when its distance turns out
   * negative; it stays null before that, and the accessors depend on it.
   */
  private Route mainRoute = null;
  /**
   * Written by getRequest and read by the distance and direction formatters, so it reflects the
   * units of the most recent request.
   */
  private boolean isMetric = false;

/*= private variable of the internal url instance  */
  private String url = null;

  /** This holds a readable XML error message*/
  private String errorMessage = "";

  /**
   * Only stores the route server address; nothing is contacted until getRoute.
   */
  public RouterClient(String serverURL)
  {
    url = serverURL;
  }

  /* Build the XML route request from pre-geocoded locations */
  private String getRequest(boolean isMetric, boolean isHighway, 
                      boolean isShortest, String language,  ArrayList<GeocoderAddress> coords )
  {
    this.isMetric = isMetric;
    String distanceUnit = isMetric?METRIC_UNIT: IMPERIAL_UNIT;
    String roadPref = isHighway? HIGHWAY_ROAD: LOCAL_ROAD; 
    String routePref = isShortest? SHORTEST_ROUTE: FASTEST_ROUTE;
    StringBuffer locations = new StringBuffer("");

    // The first and last entries become start and end, so coords must not be empty; a single entry
    // serves as both ends.
    GeocoderAddress start = coords.get(0);
    GeocoderAddress end = coords.get(coords.size() - 1);
    // Ids follow list position: for four coordinates the start is 1, the two intermediate
    // locations are 2 and 3, and the end is 4 via coords.size().
    for(int i = 1; i < (coords.size() - 1); i++) {
      GeocoderAddress addr = coords.get(i);
      locations.append("    <location>\n" +
                "        <pre_geocoded_location id=\"" + (i+1) + "\" country=\"" + xmlEscape(addr.getCountry()) + "\">\n" +
                "            <edge_id>" + xmlEscape(addr.getEdgeId()) + "</edge_id>\n" +
                "            <percent>" + xmlEscape(addr.getPercent()) + "</percent>\n" +
                "            <side>" + xmlEscape(addr.getSide()) + "</side>\n" +
                "        </pre_geocoded_location>\n" +
                "    </location>\n");
    }
    // Caller-supplied values go through xmlEscape, while the three preference values come from the
    // fixed constants.
    String xmlStr= "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
"<route_request id=\"8\" \n" +
"               route_preference=\"" + routePref + "\"\n" +
"               road_preference=\"" + roadPref + "\" \n" +
"               return_route_geometry=\"true\" \n" +
"               return_subroute_geometry = \"true\" \n" +
"               return_driving_directions=\"true\" \n" +
"               distance_unit=\"" + distanceUnit + "\" \n" +
"               time_unit=\"minute\"\n" +
"               language=\"" + xmlEscape(language) + "\"\n" +
"               pre_geocoded_locations=\"true\">\n" +
"    <start_location>\n" +
"        <pre_geocoded_location id=\"1\" country=\"" + xmlEscape(start.getCountry()) + "\">\n" +
"            <edge_id>" + xmlEscape(start.getEdgeId()) + "</edge_id>\n" +
"            <percent>" + xmlEscape(start.getPercent()) + "</percent>\n" +
"            <side>" + xmlEscape(start.getSide()) + "</side>\n" +
"        </pre_geocoded_location>\n" +
"    </start_location>\n" +
locations.toString() +
"    <end_location>\n" +
"        <pre_geocoded_location id=\"" + coords.size() + "\" country=\"" + xmlEscape(end.getCountry()) + "\">\n" +
"            <edge_id>" + xmlEscape(end.getEdgeId()) + "</edge_id>\n" +
"            <percent>" + xmlEscape(end.getPercent()) + "</percent>\n" +
"            <side>" + xmlEscape(end.getSide()) + "</side>\n" +
"        </pre_geocoded_location>\n" +
"    </end_location>\n" +
"</route_request>";
    return xmlStr;
  }

  /* Escape a value for use in XML text or a quoted attribute */
  private static String xmlEscape(Object value)
  {
    // String.valueOf turns a null field into the text "null" instead of failing.
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Each of the five XML special characters becomes its entity, so a&"b turns into
      // a&amp;&quot;b; other characters are copied unchanged.
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Convenience form between two points: imperial units, highway roads, shortest route and English
   * directions.
   */
  public boolean getRoute(GeocoderAddress start, GeocoderAddress end)
  {
    ArrayList<GeocoderAddress> coords = new ArrayList<GeocoderAddress>();
    coords.add(start);
    coords.add(end);
    return getRoute(false, true, true, "english", coords);
  }
  
  public boolean getRoute(boolean isMetric, boolean isHighway, 
                      boolean isShortest, String language,  ArrayList<GeocoderAddress> coords  )
  {
    // The request is built outside the try block, so an empty coords list raises an exception to
    // the caller instead of setting errorMessage.
    String reqStr = getRequest(isMetric, isHighway, isShortest, language, coords);
    try
    {	
      String ret = RouterClient.sendRequest(url, reqStr);
      XMLDocument doc = RouterClient.parse(ret);
      // A reply without a route element counts as failure; if a router_error element exists, its
      // error_msg attribute becomes the message, otherwise the previous message is left as it was.
      XMLElement xmlRoute = (XMLElement) doc.selectSingleNode("/route_response/route");
      if (xmlRoute == null)
      {
        xmlRoute = (XMLElement) doc.selectSingleNode("/route_response/router_error");
        if (xmlRoute != null)
          errorMessage = xmlRoute.getAttribute("error_msg");
        return false;
      }
      else
      {
        mainRoute = new Route(xmlRoute, Route.RouteType.MAIN_ROUTE);
        // A negative distance marks a failed route, but mainRoute has already been replaced, so
        // accessors will read this route.
        if (mainRoute.getRouteDistance() < 0)
          return false;
        else 
        {
          NodeList nl = xmlRoute.getChildrenByTagName("subroute");
          setSubRoutes(nl);
          return true;
        }
      }       
    }
    catch (Exception ex)
    {
      // Any exception, whether from the network, parsing or Route construction, ends up as its
      // full stack trace text in errorMessage.
      StringWriter sw = new StringWriter(200);
      ex.printStackTrace(new PrintWriter(sw)); 
      errorMessage = sw.getBuffer().toString();
      return false;
    }   
  }

  /**
   * Indexes each subroute element by the id its Route reports and attaches the table to mainRoute;
   * a later element with the same id replaces the earlier entry.
   */
  private void setSubRoutes(NodeList nl) throws Exception
  {
    Route route;
    Hashtable subRoutes = new Hashtable();
    for (int i = 0; i < nl.getLength(); i++ )
    {
      route = new Route((XMLElement)nl.item(i), Route.RouteType.SUB_ROUTE);
      subRoutes.put(route.getId(), route);
    }
    mainRoute.setSubRouteList(subRoutes);
  }

  public String getErrorMessage()
  { 
    return errorMessage;
  }
  
  public String getTotalDistanceAsString( )
  {
    return mainRoute.getDistanceAsString(isMetric);
  }
  
  /**
   * index is a key of the sub-route table, not a list position; a key with no entry makes
   * getSubRoute return null.
   */
  public String getSubRouteDistanceAsString( int index )
  {
    Route route = getSubRoute( index );
    return route.getDistanceAsString(isMetric);
  }
  
  public String getDrivingTimeAsString( )
  {
    return mainRoute.getDrivingTimeAsString();
  }
  
  public String getSubRouteDrivingTimeAsString( int index )
  {
    Route route = getSubRoute( index );
    return route.getDrivingTimeAsString();
  }
  
  public String getDrivingDirectionsAsHTMLTable( )
  {
    return mainRoute.getDrivingDirectionsAsHTMLTable(isMetric);
  }
  
  /**
   * For keys 1 through getSubRouteCount(), emits a link that zooms the map in the parent window to
   * the sub-route's bounding rectangle, then its distance, time and directions table.
   */
  public String getAllSubRouteDirectionsAsHTMLTable( )
  {
    double[] mbr;
    Route subroute;
    StringBuffer sb = new StringBuffer();
    for(int i = 1; i <= getSubRouteCount();i++) {
        subroute = getSubRoute(i);
        // The first four bounding-box values are passed in order to createRectangle.
        mbr = subroute.getRouteMBR();
        sb.append("<font class='OraDataLink'>" +
          "<a href='javascript:window.parent.mapview.zoomToRectangle(" +
            "window.parent.MVSdoGeometry.createRectangle(" + 
            mbr[0] + "," + 
            mbr[1] + "," + 
            mbr[2] + "," + 
            mbr[3] + "," + 8307 + "))'>Route " + i + "</a></font><br/>" +
            "<font class='OraInstructionText'>" +
            "Distance: " + subroute.getDistanceAsString(isMetric) + 
            " Estimated time: " + subroute.getDrivingTimeAsString() + "</font><br>");
   	    sb.append(getSubRoute(i).getDrivingDirectionsAsHTMLTable(isMetric));
        sb.append("<br/>");
    }
    return sb.toString();
  }
  
  public double[] getRouteMBR( )
  {
    return mainRoute.getRouteMBR();
  }
  
  public double[] getSubRouteMBR( int index )
  {
    Route route = getSubRoute(index);
    return route.getRouteMBR();
  }
  
  public String getRouteCoordinatesAsString( )
  {
    return mainRoute.getRouteCoordinatesAsString();
  }
  
  public String getSubRouteCoordinatesAsString( int index )
  {
    Route route = getSubRoute(index);
    return route.getRouteCoordinatesAsString();
  }
  
  /**
   * Direct connection with no proxy host and no proxy authorization.
   */
  static public String sendRequest(String urlStr, String xmlStr) throws Exception
  {
    return sendRequest(urlStr, null, 0, null, null, xmlStr);
  }
  
  /**
   * Send the HTTP request to an external server.
   * 
   * @param urlStr The url of the external server
   * @param host The proxy host, or null to use urlStr directly
   * @param port The proxy port
   * @param username The proxy user name, or null for no proxy authorization
   * @param password The proxy password
   * @param xmlStr The XML requesting string
   * 
   * @return the xml string from the server
   * @exception Exception if no response can be read from the remote server 
   */
  
  static public String sendRequest(
    String urlStr,
    String host,
    int port, 
    String username, 
    String password, 
    String xmlStr) throws Exception
  {
    URL url = null;
    URLConnection connection = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    ByteArrayOutputStream sb = null;
    byte bChar;
     
    try
    {
      // With a proxy host, urlStr becomes the file part of an http URL on that host and port.
      if (host == null)
     url = new URL( urlStr );
      else
      url = new URL("http", host, port, urlStr); 
      connection = url.openConnection( );
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches (false);
      connection.setRequestProperty("Content-Type",    
          "application/x-www-form-urlencoded");
      // add proxy auth     
      if (username != null)
      {
        // Credentials are sent as Basic authorization: user:password encoded as UTF-8 bytes, then
        // Base64.
        String userPass = username + ":" + password; 
    connection.setRequestProperty("Proxy-Authorization",
          "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes("utf-8")));
      }
      out = new DataOutputStream( connection.getOutputStream( ) );
      // strip a leading xml_request= prefix; it is added again below
      if (xmlStr.startsWith("xml_request="))
        xmlStr = xmlStr.substring(12);

      // URL-encoding makes the body plain ASCII, which matters because writeBytes keeps only the
      // low byte of each char; if encoding throws, the raw text is sent.
      try {
        xmlStr = URLEncoder.encode( xmlStr, "UTF-8" );
      } catch (Exception ex)
      {
      }
      
      // The whole request travels as the single form field xml_request.
      out.writeBytes( "xml_request=" + xmlStr);
      out.flush( );
      out.close( ); 
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    
    in =  null;
    
    sb = new ByteArrayOutputStream(4096);
  
    try 
    {
      in =
          new DataInputStream( connection.getInputStream( ) );
      
      // The bytes are collected and decoded as UTF-8, the dispatcher's response charset.
      do {
   // Reads one byte at a time until the stream ends; the EOFException that leaves the loop is the
   // normal exit and returns the collected body.
   bChar = in.readByte( );
   sb.write(bChar);
      } while (true);
    } 
    catch( EOFException eof ) 
    {
	return sb.toString("UTF-8");
    }
    catch (IOException exception) 
    {	 
      // Other read errors are printed and rethrown; the finally block closes the input in both
      // cases.
      exception.printStackTrace();
      throw exception;
    }  
    finally
    {
      if (in != null)
        in.close();
    }
  }

  /**
   * Tries the text as received, and only if that fails re-encodes it with UTFEncoder and parses
   * again.
   */
  static public XMLDocument parse(String xmlStr) throws Exception
  {
    XMLDocument xmlDoc = null;
    try 
    {
      xmlDoc = server.parse( xmlStr );
    } catch (Exception ex)
    {
      xmlStr = UTFEncoder.UTFEncodeXMLString(xmlStr);
      try 
      {
        xmlDoc = server.parse( xmlStr );
      } 
      catch (Exception ex2)
      {
  ex.printStackTrace( );
  // The thrown exception carries the re-encoded text, with the first parse error, not the second,
  // as its cause.
  throw ( 
    new Exception(
      "Cannot parse your following xml request.\n" + xmlStr, ex ) );
      }
    }
    return xmlDoc;
  }

  /**
   * Zero when no sub-route table has been attached.
   */
  public int getSubRouteCount() {
    if (mainRoute.getSubRouteList() != null)    
      return mainRoute.getSubRouteList().size();
    return 0;
  }

  private Route getSubRoute(int index) {
    if (mainRoute.getSubRouteList() != null)    
      return (Route)mainRoute.getSubRouteList().get(index);
    return null;
  }
            
}
