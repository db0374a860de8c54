package oracle.spatial.elocation.dispatcher.routing;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.spatial.elocation.cache.RouteCacheServer;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.dispatcher.mapping.MapperAgent;
import oracle.spatial.elocation.dispatcher.server;
import oracle.spatial.elocation.util.JSUtil;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.MVCSTransformMercator;
import oracle.spatial.elocation.util.UTFEncoder;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.geometry.JPoint2DD;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The RouterAgent represents a routing service available in the dispatcher.
 *
 */
public class RouterAgent extends Agent
{
    private static Logger log = Logger.getLogger(RouterAgent.class.getName());  // Message logger

    private static final double START_END_MAP_SIZE = .01;  // Default map size for start and end map
    private static final String NUMBER_FORMAT = "###.####";

    /**
     * Constructor
     *
     * @param url URL of the router service.
     * @param countriesSupported List of countries supported by the router service.
     * @param appId Application id for the router service.
     * @param token Token for the router service.
     * @param proxyInfo Proxy information for the router service.
     */
    public RouterAgent(String url, String countriesSupported, String appId, String token,
                       ProxyInformation proxyInfo)
    {
        super(url, countriesSupported, appId, token, proxyInfo);
    }

    /**
     * Check to see if the response from the router agent is valid.
     * @param response The response from the router agent.
     * @return True if the response is a valid one.
     */
    public boolean testResponseIsValid(String response)
    {
        if (response == null) {
            return false;
        } else {
                // We can add in more testing, right now just look to see if the
                // txt 'batch_route_response' is in the response
                return (response.indexOf("batch_route_response") >= 0);
        }
    }

    /**
     * Generates a test request to determine if this router is valid.
     * @return A string containing an XML batch route request.
     */
    public String generateTestRequest()
    {
        return "<?xml version=\"1.0\" standalone=\"yes\"?>" +
                    "<batch_route_request id=\"5\">" +
                       "  <start_location>" +
                          "     <input_location id=\"1\">" +
                            "       <input_address>" +
                              "         <us_form1 lastline=\"boston, ma\" />" +
                            "       </input_address>" +
                          "     </input_location>" +
                       "  </start_location>" +
                       "  <end_location>" +
                              "     <input_location id=\"2\">" +
                                "       <input_address>" +
                                  "         <us_form1 lastline=\"salem, ma\" />" +
                                "       </input_address>" +
                              "     </input_location>" +
                       "  </end_location>" +
                     "</batch_route_request>";
    }

    /**
     * Get the type of agent as a string.
     * @return The type of agent as a string.
     */
    public String getAgentType()
    {
        return "Router";
    }

    /**
     * Check to see if the router agent supports a particular country code.
     *
     * @param code The country code to lookup.
     * @return True if the country code is supported.
     */
    public boolean isCountrySupported(String code)
    {
        // If no country list is configured, or no code is given, every country counts as
        // supported.
        if (supportedCountries == null || code == null) {
            return true;
        } else {
            return supportedCountries.containsKey(code);
        }
    }

    // The route request passed to this method must support both single
    // route requests (route_request) as well as batch route requests
    // (batch_route_request).
    public String process(String request, boolean isGeometryRequested)
                        throws LBSException
    {
       return process(request, isGeometryRequested, null);
    }


    /**
     * Process the actual request passed back from the client.  In the case
     * of eLocation this will be an XML document that wraps the request.
     * The response from this method is an XML document which includes the
     * route information.
     * @param requestStr  The string that contains route request XML document.
     * @param isGeometryRequested Is the geometry supposed to be returned
     * @exception LBSException Error processing the request.
     * @return String containing the XML document with the route response.
     */
    public String process(String requestStr, boolean isGeometryRequested,
                          Properties proxyRequestProperties)
                          throws LBSException
    {
       String finalResult = null;

       String response = null;

       try {
           response = sendRequest(this.url, // Source URL
                                   getProxyInformation(),
                                   requestStr,  // XML request doc
                                   proxyRequestProperties,
                                   getSendMode());
           // A response carrying an edge-id error is resent once using the longitude and latitude
           // of the pre-geocoded locations. The result of that retry replaces the original
           // response.
           response = checkForEdgeIdError(response, this.url, requestStr);
       }
       catch (FileNotFoundException fe)
       {
          // Try to handle sporadic failure of getting to server
          // So catch and throw an exception.
          // Log bad response
          logError(this.url,             // Source URL
                   requestStr,           // request doc
                   proxyRequestProperties, // Proxy request properties
                   getProxyInformation(),
                   "Error sending request. Attempting again...");  // Exception msg

          // A FileNotFoundException from the first send causes exactly one retry with the same
          // request. Any failure on the retry is wrapped and thrown.
          try
          {
            response = sendRequest(this.url, // Source URL
                                   getProxyInformation(),
                                   requestStr,  // XML request doc
                                   proxyRequestProperties,
                                   getSendMode());
             response = checkForEdgeIdError(response, this.url, requestStr);
          }
          catch (Exception e)
          {
              // Log bad response
               logError(this.url,             // Source URL
                        requestStr,           // request doc
                        proxyRequestProperties, // Proxy request properties
                        getProxyInformation(),
                        e.getMessage());  // Exception msg
               throw new LBSException("Error handling route request in RouterAgent", e);
          }
       }
       catch (Exception e)
       {
          // Log bad response
          logError(this.url,             // Source URL
                   requestStr,           // request doc
                   proxyRequestProperties, // Proxy request properties
                   getProxyInformation(),
                   e.getMessage());  // Exception msg
          throw new LBSException("Error handling route request in RouterAgent", e);
        }

       try
       {
           checkValidRouteResponse(response);
       }
       catch (Exception e) {
          // Log bad response
           logError(this.url,             // Source URL
                    requestStr,           // request doc
                    proxyRequestProperties, // Proxy request properties
                    getProxyInformation(),
                    e.getMessage());  // Exception msg
           throw e;
       }

       // The batch and single-route paths are told apart by the response text, not by the request.
       if(response.indexOf("batch_route_response") != -1)
       {
          // batch route request
          XMLElement responseElem = XMLUtil.parseXMLStr(response);
          // need to get route requests list
          XMLElement requestElem = XMLUtil.parseXMLStr(requestStr);
          ArrayList requestList  = getRequestElemList(requestElem);
          ArrayList routeList    = getResponseDocList(responseElem);
          ArrayList<String> responseList = getResponseList(routeList);

          finalResult = saveRouteGeometriesList(responseList, requestList, routeList, isGeometryRequested);

       } else {
          //This is a single route request
          finalResult = saveRouteGeometries(response,
                                      XMLUtil.parseXMLStr(requestStr),
                                      XMLUtil.parseXMLStr(response),
                                      isGeometryRequested);
       }
       return finalResult;
    }


    /**
     * Return a list of requests in the request string. This list contains all
     * requests in a batch_route_request, or it may contain just one request.
     *
     * @param requestElem XMLElement representation of the request string.
     * @return ArrayList*/
    protected ArrayList<XMLElement> getRequestElemList(XMLElement requestElem)
    {
        // Single route_request elements, including those nested inside a batch, are preferred. The
        // batch root is used only if no route_request is found.
        NodeList elemList = XMLUtil.getAllNodes(requestElem,
                                                "descendant::route_request");
        if(elemList != null && elemList.getLength() > 0)
        {
            return  XMLUtil.toArrayList(elemList, new XMLElement());
        } else {
          elemList = XMLUtil.getAllNodes(requestElem, 
                                         "//batch_route_request");
          return XMLUtil.toArrayList(elemList, new XMLElement());
        }
    }

    /**
     * Return a list of responses in the response string. This list contains all
     * responses for a batch_route_response, or it may contain just one
     * response.
     *
     * @param responseElem XMLElement representation of the response string.
     * @return ArrayList
     */
    protected ArrayList<XMLElement> getResponseDocList(XMLElement responseElem)
    {
        return getElementList(responseElem, "child::*");
    }

    /**
     * This method takes in an ArrayList of routes and converts each route
     * into its XML string form.
     *
     * @param routeList ArrayList of routes (route_response)
     * @return ArrayList of the XML strings of the routes.
     */
    protected ArrayList<String> getResponseList(ArrayList<XMLElement> routeList)
    {
        ArrayList<String> responseList = new ArrayList<String>();
        for(XMLElement responseElems : routeList)
        {
          responseList.add(toXMLString(responseElems));
        }
        return responseList;
    }

    // Convenience method for applying an XSL pattern to an Element and returning
    // the results as a list of XMLElements.
    protected ArrayList<XMLElement> getElementList(XMLElement elem, String pattern)
    {
        ArrayList<XMLElement> elementArray = new ArrayList<XMLElement>();

        try
        {
            NodeList nodeList = elem.selectNodes(pattern);
            for(int i=0; i < nodeList.getLength(); i++)
            {
                // Parse and store the next element
                elementArray.add((XMLElement) nodeList.item(i));
            }
        }
        catch (XSLException ex)
        {
            log.error("Error retrieving XML element list for: " + pattern);
        }
        return elementArray;
    }

    /*
     * Check to see if a valid route has been returned.  If it has not then
     * throw an exception.
     * @param response The response string to check.
     * @exception LBSException Generated when an invalid response is detected.
     */
    private void checkValidRouteResponse(String response) throws LBSException
    {
        if (response.indexOf("RouteServerException") > -1)
           throw new LBSException("Error processing route request.");
    }

    private String checkForEdgeIdError(String response, String url, String requestStr) throws Exception {
        if (response != null &&
            (response.indexOf("REE-0112") > -1 || response.indexOf("neither positive nor negative edge exists in router schema") > -1)) {
            log.info("Route server exception: " + response +
                " \nWill retry request using lon/lat values. Original request: " + requestStr);
            return sendRouteRequestUsingLongitudeLatitude(url, requestStr, response);
        }
        return response;
    }

    /**
     * Extract the route geometry and stores it in the route cache. The method then
     * returns the response with the routegeometry id embedded in it
     * so the client can request for it.
     *
     * @param responseStr Response string received from the Route server.
     * @param requestElem The request received by the route agent.
     * @param responseElem The response received from the Route server.
     * @param isRouteGeometryReturned Is the route geometry supposed to be returned.
     * @return Processed XML response.
     */
    protected String saveRouteGeometries(String responseStr, Object requestElem,
                                         XMLElement responseElem,
                                         boolean isRouteGeometryReturned) throws LBSException
    {
      ArrayList routes = getSubRouteCoordinates(responseElem);
      if(routes != null && routes.size() > 0)
      {
          ArrayList routeMBR = getMBRList(routes);
          ArrayList mbrStringList = getMBRStrList(routeMBR);
          JGeometry geom = null;
          ArrayList geomId_list = null;
          // The cache has one overload for a Route object and one for an XML element. Anything
          // that is not a Route is cast to XMLElement.
          if(requestElem instanceof Route)
          {
            geomId_list = RouteCacheServer.getInstance().saveRoutesToCache((Route)requestElem, // Route request
                                                             routes,   // Route geometry to cache
                                                             routeMBR);
          } else {
            geomId_list = RouteCacheServer.getInstance().saveRoutesToCache((XMLElement)requestElem,
                                                             routes,
                                                             routeMBR);
          }

          // Add the id to the response
          return addGeometryIdToXMLResponse(responseStr, geomId_list,
                                            mbrStringList, isRouteGeometryReturned);
      }
      else
      {
              //No route.
          return responseStr;
      }
    }

    /**
     * Add the geometry id for each of the subroutes so the client can request for the route
     * geometry.
     *
     * @param responseStr Response XML.
     * @param geomIdList geometry id list.
     * @param mbrList List of mbr for each subroute.
     * @param isRouteGeometryReturned Is routegeometry being returned.
     * @returns String XML input string with added geometry id and mbr.
     */
    private String addGeometryIdToXMLResponse(String responseStr,
                                              ArrayList<String> geomIdList,
                                              ArrayList<String> mbrList,
                                              boolean isRouteGeometryReturned)
    {
        StringBuffer b  = new StringBuffer(responseStr);
        int index       = b.indexOf("step_count");
        int startIndex  = 0;
        int endIndex    = 0;
        if(index != -1)
        {
            for(int i=0; i < geomIdList.size(); i++)
            {
                if(isRouteGeometryReturned)
                {
                  //insert into step_count tag.
                  b.insert(index, "geometry_id= \"" + geomIdList.get(i) +
                                  "\" mbr=\"" + mbrList.get(i) + "\" ");
                  //add route geometry after the geometry ID as well
                  startIndex = b.indexOf("<LineString>", index);
                  endIndex = b.indexOf("</LineString>", startIndex);
                  b.replace(startIndex,//"<LineString><coordinates>
                            endIndex + 13,//"</LineString>"
                            "<geometry_id>" + geomIdList.get(i) + "</geometry_id>" +
                             "<mbr>" + mbrList.get(i) + "</mbr>");

                } else {
                   b.insert(index, "mbr=\"" + mbrList.get(i) + "\" ");
                   // Skip past the inserted text (mbr length + 7) into the current step_count
                   startIndex = index + 8 + ((mbrList.get(i)).length());
                }
                // When geometry is returned, startIndex still points at the spot where geometry_id
                // replaced the LineString. The search therefore moves on to the next route's
                // step_count.
                index = (b.indexOf("step_count", startIndex));
            }
        }
        return b.toString();
    }


    /**
     * This method parses and extract out the route geometries and the associated
     * mbrs of each of the routes when the route request is a batch request. Then it cache this
     * and stores the id with the request so that it can be used to get the routes later.
     *
     * @param responseList list of responses in string form
     * @param requestList list of requests in XML format
     * @param responseElem list of responses in XML format
     * @param isRouteGeoRequested is the route geometry being returned
     * @return String modified response XML
     */
    protected String saveRouteGeometriesList(ArrayList<String> responseList,
                                             ArrayList requestList,
                                             ArrayList<XMLElement> responseElem,
                                             boolean isRouteGeoRequested)
                                             throws LBSException
    {
      log.finest("Appending route geometries in response...");
      StringBuffer b = new StringBuffer("<?xml version=\"1.0\" standalone=\"yes\"?>" +
                      "<batch_route_response>");
      int i;
      // Requests and responses are paired by position, so both lists must be the same length and
      // in the same order.
      for(i = 0; i < requestList.size(); i++)
      {
          // A response without route_response marks a failed route. It is copied unchanged, and
          // the loop goes on with the next request.
          if(responseList.get(i).indexOf("route_response") == -1)
          {
              //This is a response for a bad request. do not make any modifications.
              b.append(responseList.get(i));
          } else {
              b.append(saveRouteGeometries(responseList.get(i),
                                      requestList.get(i),
                                      responseElem.get(i),
                                      isRouteGeoRequested));
          }
      }
      b.append("</batch_route_response>");
      return b.toString();
    }


    /**
     * If an edge Id is passed in that has a negative link id, instead
     * we will grab the longitude and latitude and send it using that.
     * @param urlStr The url of the source.
     * @param inputString The XML request document.
     * @param origResponse The original response from the server.
     * @return XML text of response.
     */
    private String sendRouteRequestUsingLongitudeLatitude(String urlStr,
                                                          String inputString,
                                                          String origResponse) throws Exception {
        // xml parsed version of the request document
        XMLElement routeRequestElem = XMLUtil.parseXMLStr(inputString);
        // The lon/lat retry is only done for requests whose first client attribute is
        // eLocationAPI. Any other request gets back the original error response unchanged.
        NodeList clientNodes = routeRequestElem.selectNodes("//@client");
        // Only handle eLocation API requests.
        if (clientNodes != null && clientNodes.getLength() > 0) {
            Node clientNode = clientNodes.item(0);
            if (clientNode.getNodeValue().equals("eLocationAPI")) {
                // Break down the route request document in order to build a new
                // 'manually' constructed request
                StringBuffer requestBuffer = new StringBuffer(inputString);

                // We have to extract the ids from the pre geocoded nodes
               NodeList idNodes = routeRequestElem.selectNodes("//pre_geocoded_location/@id");
               NodeList longitudeNodes = routeRequestElem.selectNodes("//@longitude");
               NodeList latitudeNodes = routeRequestElem.selectNodes("//@latitude");
               // The longitude and latitude lists should be equal in length
               assert longitudeNodes.getLength() == latitudeNodes.getLength();

                // Remove the pre_geocoded_locations attribute of the route request.
                int index = 0;
               index = requestBuffer.indexOf("pre_geocoded_locations");
                while (index > -1)
                {
                    // Removes pre_geocoded_locations="true", which is 29 characters in all. The
                    // individual pre_geocoded_location elements are not touched, because their
                    // names lack the trailing "s".
                    requestBuffer.delete(index,index + 29);
                    index = requestBuffer.indexOf("pre_geocoded_locations");
                }

                // Now replace pre geocoded locations
                int arrayIndex = 0;
                // Each pass removes one element and inserts an input_location in its place, so the
                // loop ends once none remain. If there are more elements than collected ids or
                // coordinates, item() returns null and getLocationTag fails.
                while (requestBuffer.indexOf("<pre_geocoded_location") > -1) {
                    index = requestBuffer.indexOf("<pre_geocoded_location");
                    // Deletes from the opening tag through the end of the closing tag; 24 is the
                    // length of "</pre_geocoded_location>". The n-th element removed here is
                    // matched to the n-th id, longitude and latitude found earlier in document
                    // order.
                    requestBuffer.delete(index, requestBuffer.indexOf("</pre_geocoded_location>") + 24);
                    // Now add in an input location tag
                    requestBuffer.insert(index,
                       getLocationTag(idNodes.item(arrayIndex),
                                      longitudeNodes.item(arrayIndex),
                                      latitudeNodes.item(arrayIndex)));
                    arrayIndex = arrayIndex + 1;
                }
                return sendRequest(urlStr, getProxyInformation(), requestBuffer.toString(), null, getSendMode());
            }
        }
        return origResponse;
    }

    // Helper methods for sendRouteRequestUsingLongitudeLatitude
    private String getLocationTag(Node idNode, Node longNode, Node latNode)
    {
        StringBuffer b = new StringBuffer("<input_location id=\"");
        b.append(idNode.getNodeValue());
        b.append("\" longitude=\"");
        b.append(longNode.getNodeValue());
        b.append("\" latitude=\"");
        b.append(latNode.getNodeValue());
        b.append("\"/>");
        return b.toString();
    }

    /**
     * Method called by the Dispatcher doPost to process a JSON request
     *
     * @param responseDOM The response in Dom format
     * @return The response in JSON format
     * @exception LBSException Error processing the request.
     */
    public String processJSON(XMLElement responseDOM) throws LBSException
    {
        try
        {
            // Look for a route or router error
	    NodeList nodes = responseDOM.selectNodes("descendant::route | " +
			    				"//router_error");
            if (nodes != null && nodes.getLength() > 0)
            {
                StringBuffer b = new StringBuffer("[");
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    if (i > 0)
			b.append(",");
                    b.append(getJSONRoute((XMLElement)nodes.item(i)));
                }
                b.append("]");
                return b.toString();
            }

            // Look for router exception errors
            nodes = XMLUtil.getAllNodes(responseDOM, "//RouteServerException");
            if (nodes != null && nodes.getLength() > 0)
		return getJSONRouterError(nodes.item(0));

            nodes = XMLUtil.getAllNodes(responseDOM, "//RoutingEngineException");
            if (nodes != null && nodes.getLength() > 0)
                return getJSONRouterError(nodes.item(0));

            log.debug("Invalid route response");
	    throw new LBSException(LBSException.DISPATCHER,
			    	   "Invalid route response.");
        }
        catch (XSLException ex)
        {
            log.debug("Invalid route response");
	    throw new LBSException(LBSException.DISPATCHER,
			    	   "Invalid route response.");
        }
    }


    /*===========================Start Map Support===========================*/

    /**
     * Method that is called by the dispatcher doPost method to process route request.
     *
     * @param requestDOM Document for the request
     * @param isGeometryRequested Is the geometry supposed to be returned
     * @return The response in XML format.
     * @exception LBSException Error processing the request.
     */
    public String process(XMLDocument requestDOM, boolean isGeometryRequested,
                String requestStr)throws LBSException
    {
      if(requestStr.indexOf("map_request") < 0)
      {
        return process(requestStr, isGeometryRequested);
      } else {
        return processMapRequest(requestDOM, requestStr);
      }
    }


    // function will glue map to route
    private String processMapRequest(XMLDocument requestDOM, String requestStr) //XMLDocument is the parsed document.
                                    throws LBSException {
        // retrieve the needed things from query
        boolean returnRouteGeometry = routeGeometryRequested(requestDOM);

        // get the map Requests
        XMLElement overviewMapRequest  = getOverviewMapRequest(requestDOM);
        XMLElement startMapRequest     = getStartMapRequest(requestDOM);
        XMLElement endMapRequest       = getEndMapRequest(requestDOM);

        if (returnRouteGeometry ||
            overviewMapRequest !=null || startMapRequest !=null || endMapRequest != null)
        {
            // modify query
            if(!returnRouteGeometry &&
                (overviewMapRequest != null || startMapRequest != null || endMapRequest != null))
            {
                //Map Request has been detected but routegeometry was not requested.
               requestStr  = insertGeometryRequest(requestStr);
            }
        }

        // send the modified query to Route Server
        String response = process(requestStr, false);

        if (overviewMapRequest ==null && startMapRequest ==null && endMapRequest == null)
            return response;
        if (response.indexOf("router_error") > -1 ||
	    response.indexOf("RoutingEngineException") > -1 ||
            response.indexOf("RouteServerException") > -1) {
            return response;
        }

        XMLDocument xmlDoc = null;

        try
        {
            // Parsing is tried a second time after character entities are re-encoded to UTF-8.
            // Only if that second attempt also fails is the error raised.
            xmlDoc = server.parse(response);
        }
        catch (Exception ex)
        {
            // The following replaces invalid character entities with UTF-8 equivalent
            response = UTFEncoder.UTFEncodeXMLString(response);
            try
            {
                xmlDoc = server.parse(response);
            }
            catch (Exception e)
            {
                log.info("Cannot parse the following route response:" + response);
                throw new LBSException("Cannot parse the following route response:" + response, e);
            }
        }

         // now parse the result and extract the route geometry
        JGeometry routeGeometry = getRouteGeometry(xmlDoc);

        // keep track of start and end of route
        // now alter the map queries according to the map Request

        if (routeGeometry ==null)
            return response;

        // now we can process it - overview map needs only setting the points as is - and send map request
        // start map need a center and size - we default to some value.
        // end map needs a center and size too - and size should be the same as start map
        // send Map Requests

        // Instead of serial processing lets use threads
        // This will populate the oracle map attribute in the response
        MapThread tOverview = null, tStart = null, tEnd = null;
        // Slots 0, 1 and 2 hold the overview, start and end results. Each MapThread writes to slot
        // num-1, so the three threads never share a slot.
        String[] urls = new String[3];
        Exception[] e = new Exception[3];
        for (int i = 0; i < e.length; i++)
         e[i] = null;

        if (overviewMapRequest!=null)
        {
            refineOverviewMapRequest(routeGeometry, overviewMapRequest, requestDOM);
            MapperAgent mapper = Dispatcher.getMapper();
            tOverview = new MapThread(mapper, insertLineString(toXMLString(overviewMapRequest), routeGeometry), urls, e, 1);
            tOverview.start();
        }

        if (startMapRequest !=null)
        {
            refineStartMapRequest(routeGeometry, startMapRequest, requestDOM);
            MapperAgent mapper = Dispatcher.getMapper();
            tStart = new MapThread(mapper, insertLineString(toXMLString(startMapRequest), routeGeometry), urls, e, 2);
            tStart.start();
        }

        if (endMapRequest !=null)
        {
            refineEndMapRequest(routeGeometry, endMapRequest, requestDOM);
            MapperAgent mapper = Dispatcher.getMapper();
            tEnd = new MapThread(mapper, insertLineString(toXMLString(endMapRequest), routeGeometry), urls, e, 3);
            tEnd.start();
        }

         //Wait for each thread to finish - check for exceptions
        if(tOverview != null)
          try {
            tOverview.join();
          } catch (InterruptedException ie) {
            log.finest("Thread interrupted." + ie.getMessage());
          } finally {
            if(e[0] != null) {
              // MapThread stores every failure as an LBSException.
              throw (LBSException) e[0];
            }
          }
        if(tStart != null)
          try {
            tStart.join();
          } catch (InterruptedException ie) {
            log.finest("Thread interrupted." + ie.getMessage());
          } finally {
            if(e[1] != null) {
              throw (LBSException) e[1];
            }
          }
        if(tEnd != null)
          try {
            tEnd.join();
          } catch (InterruptedException ie) {
            log.finest("Thread interrupted." + ie.getMessage());
          } finally {
            if(e[2] != null) {
              throw (LBSException) e[2];
            }
          }

        // Insert the set urls into the response of the routing server.  At
        // this point we should have all also and start and end maps, if they
        // were requested.
        return refineRouteResponse(response, routeGeometry, returnRouteGeometry, urls);
    }

    private String refineRouteResponse(String response, JGeometry routeGeometry,
                        boolean returnRouteGeometry, String[] urls) {
        // Add overview_map and start_map and end_map if exist
        String response1;
        int segmentIndex = response.indexOf("step_count");
        // The map URL attributes are spliced in just before the first step_count attribute, inside
        // the route tag. If the response has no step_count, indexOf returns -1 and substring
        // throws.
        response1 = response.substring(0, segmentIndex);
        String response2 = response.substring(segmentIndex);

        if (urls[0] !=null)
            response1 += " overview_map=\"" + urls[0] + "\" ";
        if (urls[1] !=null)
            response1 += " start_map=\"" + urls[1] + "\" ";
        if (urls[2] !=null)
            response1 += " end_map=\"" + urls[2] + "\" ";

        response = response1 + response2;

        // depends also on flag to return the route geometry - if not found -
        //remove it
        if (returnRouteGeometry)
            return response;
        else
        {
            // remove it.
                int indexOfStart =  response.indexOf("route_geometry");
                int indexOfEnd = response.lastIndexOf("route_geometry");
                String response3 = response.substring(0,indexOfStart -1);
                // 15 is the length of "route_geometry" (14) plus one character, the closing ">".
                // Together with the "-1" at the start, this removes everything from
                // "<route_geometry" through "route_geometry>". It assumes the first and last
                // occurrences are the open and close tags of a single element.
                response3 += response.substring(indexOfEnd+ 12+3);
           return response3;
        }
    }

// write help methods here
   private String insertGeometryRequest(String requestStr)
   {
       int index = requestStr.indexOf("route_request");
       //14 = "route_request".length plus the following space
       return requestStr.substring(0,index+14) + "return_route_geometry=\"true\" " +
              requestStr.substring(index + 14);
   }

    // for each route - it will send maprequest with geometry - 
   // for start and end we need a couple of functions to compute mid point and expanded map of startpoint/endpoint.

   // insert the Geometric object to compute the points
   private String insertLineString(String mapRequestStr, JGeometry linestring)
   {
       // This is only a capacity estimate: about 15 characters per ordinate plus room for the
       // wrapper tags. The buffer grows if that is not enough.
       StringBuffer b = new StringBuffer(mapRequestStr.length() + linestring.getNumPoints()*2*15 + 180);
       // The route LineString goes in as the last child of map_request, just before the closing
       // tag. The request string must contain "</map_request>".
       b.append(mapRequestStr.substring(0, mapRequestStr.lastIndexOf("</map_request>")) );
       b.append("<geoFeature render_style=\"l.transparent\"><geometricProperty><LineString><coordinates>"  ); // start of geo feature + geometric property + geometry
       int nPoints = linestring.getNumPoints();
       double[] ords = linestring.getOrdinatesArray();
       // Reads two ordinates per point, x then y. The loop runs to nPoints*2, so the geometry must
       // be 2-D.
       for (int i = 0 ; i< nPoints*2 ;)
       {
           b.append(ords[i] + "," + ords[i+1] + " ");
           i +=2;
       }
       b.append("</coordinates></LineString></geometricProperty></geoFeature></map_request>");
       return new String(b);
   }

   private boolean routeGeometryRequested(XMLElement routeRequestElem) throws LBSException
   {
       try {
           XMLElement routeReq = (XMLElement) routeRequestElem.selectSingleNode("/route_request");
           String ret = routeReq.getAttribute("return_route_geometry");
           if (ret != null && ret.equalsIgnoreCase("true"))
               return true;
           else
               return false;
       }
       catch (Exception e)
       {
           throw new LBSException("error parsing route request in RouterAgent.routeGeometryRequested", e);
       }
   }
   

   public static final double[] parseCoordinates(String coordStr, String delimit)
   {
       StringTokenizer stringTokenizer = new StringTokenizer(coordStr, delimit);
       // The array is sized to the token count. A token that fails to parse is logged and skipped,
       // and because k was already advanced its slot is left at 0.0.
       double[] result = new double[stringTokenizer.countTokens()];
       int k =0;
       while(stringTokenizer.hasMoreTokens())
       {
           try
           {
               result[k++] = Double.parseDouble(stringTokenizer.nextToken());
           }
           catch(NumberFormatException nfe)
           {
               log.error("Error Parsing coordinates in " + coordStr);
           }
       }

       return result;
   }

   /**  Return the route geometry. The route is taken from the first
    *   coordinates tag under the responseElem.
    */
   private JGeometry getRouteGeometry(XMLElement responseElem) throws LBSException
   {
        return JGeometry.createLinearLineString(getRouteCoordinates(responseElem), 2, 0);
   }

   /** Compute MBR of a set of coordinates     */
    public static double[] getRouteMBR(double[] coords)
    {
        double [] result = new double[4];
        // 0 -> minx , 1 -> minY, 2 -> maxx, 3-> maxY
        result[0] = result[1] = Long.MAX_VALUE;
        result[2] = result[3] = Long.MIN_VALUE;
        for(int i = 0; i < coords.length; i+=2)
        {
            result[0] = Math.min(result[0], coords[i]);
            result[1] = Math.min(result[1], coords[i+1]);
            result[2] = Math.max(result[2], coords[i]);
            result[3] = Math.max(result[3], coords[i+1]);
        }
        return result;
    }

    public static String getRouteMBRAsString(double[] coords)
    {
        return coords[0] + "," + coords[1] + "," + coords[2] + "," + coords[3];

    }

    public static ArrayList<String> getMBRStrList(ArrayList<double[]> mbrList)
    {
        ArrayList<String> mbrStrList = new ArrayList<String>();
        for(double[] mbr:mbrList)
        {
            mbrStrList.add(getRouteMBRAsString(mbr));
        }
        return mbrStrList;
    }

    public static ArrayList<double[]> getMBRList(ArrayList<String> geomList)
    {
        ArrayList<double[]> mbrList = new ArrayList<double[]>();
        for(int i=0; i < geomList.size(); i++)
        {
          mbrList.add(getRouteMBR(parseCoordinates(geomList.get(i), ", \n\t\r\f")));
        }
        return mbrList;
    }

    /**
     * Converts a comma separated String of coordinates into a
     * simplified String of geodetic coordinates.
     *
     * This uses a default tolerance based on the bbox and size.
     *
     * @param coordinateString
     * @param bbox
     * @param size      width of requested image in pixels
     * @return Comma separated list of coordinates, or null if there are no
     * coordinates.
     */
    public static String getSimplifiedCoords(String coordinateString,
                                             String bbox,
                                             String size)
    {
        return getSimplifiedCoords(coordinateString, 8307, bbox, size);
    }

    /**
     * Converts a comma separated String of coordinates into a
     * simplified String of coordinates.
     *
     * This uses a default tolerance based on the bbox and size.
     *
     * @param coordinateString
     * @param srid
     * @param bbox
     * @param size
     * @return Comma separated list of coordinates, or null if there are no
     * coordinates.
     */
    public static String getSimplifiedCoords(String coordinateString,
                                             int srid,
                                             String bbox,
                                             String size)
    {
        return parseCoordsToStr(simplifyRoute(parseCoordinates(coordinateString,", \n\t\r\f"), 
                                              srid, getThreshold(bbox, size)));
    }

    public static double getThreshold(String bbox, String size)
    {
        double threshold = 2 * 0.00001d;
        try
        {
            // Find dimension in units that we are looking for (either degrees
            // or meters).  One pixel will be used for a threshold.
            String[] coords = bbox.split(":");
            // Tolerance is one pixel, so total span between x-min and x-max
            // divided by the width (this gives us the meters or degrees per pixel)
            threshold = ((Double.parseDouble(coords[2]) - Double.parseDouble(coords[0])) /
                         Double.parseDouble(size));
        }
        catch (NumberFormatException nfe)
        {
            log.info("Threshold calculation failed for bbox: " + bbox + ", width: " + size);
        }
        return threshold;
    }

    /**
     * Uses JGeometry for simplifying geodetic coordinates
     * @param routeCoords
     * @return double array of simplified route coordinates.
     */
    public static double[] simplifyRoute(double[] routeCoords)
    {
        return simplifyRoute(routeCoords,8307,.00001d*2);
    }

    /**
     * Uses JGeometry for simplifying coordinates
     * @param routeCoords
     * @param srid
     * @param tolerance
     * @return double array of simplified route coordinates.
     */
    public static double[] simplifyRoute(double[] routeCoords, int srid,
                                         double tolerance)
    {
        JGeometry route = JGeometry.createLinearLineString(routeCoords, 2,srid);
        try
        {
            // If simplify fails, the original unsimplified ordinates are returned.
            route = route.simplify(tolerance); // creates a new JGeometry object
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return route.getOrdinatesArray();
    }

    public static String geodeticToMercator(String str)
    {
        return parseCoordsToStr(geodeticToMercator(parseCoordinates(str,", \n\t\r\f")));
    }

    public static String geodeticToSphereMercator(String str)
    {
        return parseCoordsToStr(geodeticToSphereMercator(parseCoordinates(str,", \n\t\r\f")));
    }

    public static double[] geodeticToMercator(double[] coords)
    {
        double[] newCoords = new double[coords.length];
        JPoint2DD jpoint;
        for(int i=0;i<coords.length;i+=2)
        {
            jpoint = MVCSTransformMercator.geodeticToMercator(coords[i],
                     coords[i+1]);
            newCoords[i]   = jpoint.getX();
            newCoords[i+1] = jpoint.getY();
        }
        return newCoords;
    }

    public static double[] geodeticToSphereMercator(double[] coords)
    {
        double[] newCoords = new double[coords.length];
        JPoint2DD jpoint;
        for(int i=0;i<coords.length;i+=2)
        {
            jpoint = MVCSTransformMercator.geodeticToSphereMercator(coords[i],
                     coords[i+1]);
            newCoords[i]   = jpoint.getX();
            newCoords[i+1] = jpoint.getY();
        }
        return newCoords;
    }

    public static String parseCoordsToStr(double[] coordinateString)
    {
        String retVal = null;
        if(coordinateString != null && coordinateString.length != 0)
        {
          StringBuffer buf = new StringBuffer(coordinateString[0]+ "");
          for(int i=1; i < coordinateString.length; i++)
          {
             // Odd indexes are the second value of a pair. Example: {1,2,3,4} becomes "1.0,2.0
             // 3.0,4.0". Empty or null input gives null.
             if ((i%2 == 1)) //if is second of a pair
               buf.append(",");
             else
               buf.append(" ");
             buf.append(coordinateString[i]);
          }
          retVal = buf.toString();
       }
       return retVal;
    }

    public static ArrayList<String> getSubRouteCoordinates(XMLElement routeResponse)
            throws LBSException
    {
        ArrayList<String> geomList = new ArrayList<String>();
        NodeList coordinates = RouterAgent.getRouteCoordinateNodes(routeResponse);
        String coordStr;
        // One node and several nodes are handled the same way: the text of each coordinates
        // element's first child, in document order. If there are no nodes, the list is empty.
        if(coordinates.getLength() == 1)
        {
          coordStr = coordinates.item(0).getFirstChild().getNodeValue();
          geomList.add(coordStr);
        } else if(coordinates.getLength() > 1) {
           for(int i=0; i < coordinates.getLength(); i++)
           {// each route has only one <lineString> tag containing one <coordinates> tag below
                //we assume that the first node is the only child of the linestring
                coordStr = coordinates.item(i).getFirstChild().getNodeValue();
                geomList.add(coordStr);
           }
        }
      return geomList;
    }

    /** Extract the coordinates from a route response as a double array  */
    public static double[] getRouteCoordinates(XMLElement routeResponse) throws LBSException
    {
        return parseCoordinates(getRouteCoordinatesAsString(routeResponse), ", \n\t\r\f");
    }

    /** As string  */
    public static String getRouteCoordinatesAsString(XMLElement routeResponse) throws LBSException
    {
        NodeList coordinates = RouterAgent.getRouteCoordinateNodes(routeResponse);
        if(coordinates == null)
                return null;
        else {
          // Only the first coordinates element is used. An empty NodeList makes item(0) null and
          // throws.
          return coordinates.item(0).getFirstChild().getNodeValue();
        }
    }

    public static String getCommaSeparatedCoordinates(XMLElement routeResponse) throws LBSException
    {
        String coordsString = getRouteCoordinatesAsString(routeResponse);
        coordsString = coordsString.trim();
        // Space-separated pairs become a flat comma list. Example: "1,2 3,4" becomes "1,2,3,4".
        coordsString = coordsString.replace(' ',',');
        return coordsString;
    }

    // Common method to retrieve the NodeList of coordinate elements from
    // the response.
    public static NodeList getRouteCoordinateNodes(XMLElement el)
    {
        NodeList coord = null;
        try
        {
            // We have to be careful here, as the pattern that
            // selectNodes parses is a limited XPATH version.  So,
            // "descendant::coordinates" is legal, whereas
            // "/descendant::coordinates" is NOT as it looks for the
            // parent of the root node first, and gets upset when it
            // is not found.
            coord = el.selectNodes("descendant::coordinates");
        }
        catch(XSLException ex)
        {
            log.warn("Route has no coordinates information");
        }
        return coord;
    }

    /**  Return the overview_map. The route geometry is expected to be in the
     *   coordinates of /route_request/overview_map/map_request
     */
    public static XMLElement getOverviewMapRequest(XMLElement routeRequestElem) throws LBSException
    {
        try {
            return (XMLElement) routeRequestElem.selectSingleNode("/route_request/overview_map/map_request" );
        }
        catch (Exception e)
        {
            throw new LBSException("error parsing overview_map in route_request", e);
        }
    }

    /**  Return the start_map. The route geometry is expected to be in the
     *   coordinates of /route_request/start_map/map_request
     */
    public static XMLElement getStartMapRequest(XMLElement routeRequestElem) throws LBSException
    {
        try {
            return (XMLElement) routeRequestElem.selectSingleNode("/route_request/start_map/map_request" );
        }
        catch (Exception e)
        {
            throw new LBSException("error parsing start_map in route_request", e);
        }
    }


    /**  Return the end_map. The route geometry is expected to be in the
     *   coordinates of /route_request/end_map/map_request
     */
    public static XMLElement getEndMapRequest(XMLElement routeRequestElem) throws LBSException
    {
        try {
            return (XMLElement) routeRequestElem.selectSingleNode("/route_request/end_map/map_request" );
        }
        catch (Exception e)
        {
            throw new LBSException("error parsing end_map in route_request", e);
        }
    }


  // set the center and size
    static void setCenterAndSize(XMLElement mapRequestElem, XMLDocument doc, double x, double y, double size)
    {
         XMLElement coordsElem = (XMLElement) doc.createElement("coordinates");
         coordsElem.addText(x + "," + y);
         XMLElement pointElem = (XMLElement) doc.createElement("Point");
         pointElem.appendChild(coordsElem);
         XMLElement geometricPropElem = (XMLElement) doc.createElement("geometricProperty");
         geometricPropElem.appendChild(pointElem);
         XMLElement geoFeatureElem = (XMLElement) doc.createElement("geoFeature");
         geoFeatureElem.appendChild(geometricPropElem);
         XMLElement centerElem = (XMLElement) doc.createElement("center");
         centerElem.appendChild(geoFeatureElem);
         centerElem.setAttribute("size", Double.toString(size));
         mapRequestElem.appendChild(centerElem);
    }


    // function to refine overview map request
    static void refineOverviewMapRequest(JGeometry routeGeometry, XMLElement overviewMapRequestElem, XMLDocument document)
    {
       // get the mbr of the geometry 
        double[] mbr = routeGeometry.getMBR(); // Min x, Min y, Max x, Max y
        // compute the middle point
        double mx = (mbr[0] + mbr[2]) / 2;
        double my = (mbr[1] + mbr[3]) /2;
        // compute the actual resulting size - empirically it will be nearly 10% larger
        double size = Math.max(Math.abs(mbr[2] - mbr[0]) *1.1, Math.abs(mbr[3] - mbr[1])*1.1);
        // Max(max(x) - min(x), max(y) - min(y)) in float to fit scaling decimals to float to make it consistent
        if (size < START_END_MAP_SIZE) // no need to room less than this
            size = START_END_MAP_SIZE;
        setCenterAndSize(overviewMapRequestElem, document, mx, my, size);
    }


    static void refineStartMapRequest(JGeometry geometry, XMLElement startMapRequestElem, XMLDocument document)
    {
        double[] startPoint = geometry.getFirstPoint(); // x, y
        // Start and end maps always use the fixed START_END_MAP_SIZE, centred on the first or last
        // route point.
        setCenterAndSize(startMapRequestElem, document, startPoint[0], startPoint[1], START_END_MAP_SIZE); 
     }

    /**  Return the XML element as a string */
    public static String toXMLString(XMLElement xml)
    {
        StringWriter s = new StringWriter(200); // Given length is roughly min length that can hold a map_request xml string
        try
        {
            xml.print(new PrintWriter(s));
        }
        catch(IOException ignored)
        {
        }
        return s.toString();
    }

    static void refineEndMapRequest(JGeometry geometry, XMLElement endMapRequestElem, XMLDocument document)
    {
        double[] endPoint = geometry.getLastPoint(); // x, y
        setCenterAndSize(endMapRequestElem, document, endPoint[0], endPoint[1], START_END_MAP_SIZE); 
            
     }


    /**
     * Return a single subroute or router_error (as the case may be)
     * as JSON formatted string
     *
     * @param routeIn The single route/route_error as a parsed xml doc
     * @return single route in json format
     */
     String getJSONRoute(XMLElement routeIn)
     {
          String errorMsg = routeIn.getAttribute("error_msg");

          // Use a decimal format that follows the same behaviour as the JSON encoder
          DecimalFormat myFormatter = new DecimalFormat(NUMBER_FORMAT);

          StringBuffer b = new StringBuffer(100);

          // This builds JavaScript-style object text with unquoted keys. Attribute values are
          // inserted as they are, except for instructions and router error messages, which are
          // quote-encoded.
          b.append("{id:");
          b.append(routeIn.getAttribute("id"));
          if (errorMsg != null && !errorMsg.equals(""))
          {
              b.append(",errorCode:");
              b.append(routeIn.getAttribute("error_code"));
              b.append(",errorMessage:\"");
              b.append(errorMsg);  // These are already escaped in the response string
              b.append("\"");
          }
          else
          {
              // This section should be a little different on eLocation as before we
              // may typically expect a list of subroutes.
              // Now it depends on what the request wants.  If you just request
              // a route, you get one segment and get back a route element.
              // If you request turnType or turn angle, you should get back a geometry_id
              // and each subroute should have a geometry_id element.
              String geoID = routeIn.getAttribute("geometry_id");
              // If the route has a cached geometry id, that id is sent in place of the
              // coordinates. Otherwise the inline coordinates are sent if there are any.
              if(geoID != null && geoID.length() > 0)
              {
                b.append(",geometry_id:\"");
                b.append(routeIn.getAttribute("geometry_id"));
                b.append("\"");
             // Otherwise we should get back the geometry
              } else if (XMLUtil.getFirstNode(routeIn,
                                     "descendant::coordinates") != null) {
                  b.append(getRouteGeomAsJSON(routeIn));
              }

              b.append(",stepCnt:");
              b.append(routeIn.getAttribute("step_count"));
              b.append(",dist:");
              // Avoiding exponential notation in the output
              b.append(JSUtil.formatNumberString(routeIn.getAttribute("distance"), myFormatter));
              b.append(",distUnit:\"");
              b.append(routeIn.getAttribute("distance_unit"));
              b.append("\"");

              if(routeIn.getAttribute("start_time") != null && !routeIn.getAttribute("start_time").isEmpty())
              {
                  b.append(",startTime:\"");
                  b.append(routeIn.getAttribute("start_time"));
                  b.append("\"");
              }

              if(routeIn.getAttribute("end_time") != null && !routeIn.getAttribute("end_time").isEmpty())
              {
                  b.append(",endTime:\"");
                  b.append(routeIn.getAttribute("end_time"));
                  b.append("\"");
              }

              b.append(",time:");
              b.append(JSUtil.formatNumberString(routeIn.getAttribute("time"), myFormatter));
              b.append(",timeUnit:\"");
              b.append(routeIn.getAttribute("time_unit"));
              b.append("\",routeMBR:[");
              b.append(routeIn.getAttribute("mbr"));
              b.append("]");

              // Now retrieve any subroutes, each of which should include
              // sequence steps belonging to that route.
              NodeList subroutes = null;
              try
              {
                  subroutes = routeIn.selectNodes("descendant::subroute");
              }
              catch (XSLException ex)
              {
                  log.error("Error retrieving subroutes for input request.");
              }
              if (subroutes != null && subroutes.getLength() > 0)
              {

                  b.append(",subroutes:[");

                  for (int i = 0; i < subroutes.getLength(); i++)
                  {
                      XMLElement currentSubroute = (XMLElement)subroutes.item(i);
                      if (i > 0)
                      {
                          b.append(",");
                      }
                      b.append("{id:");
                      b.append(currentSubroute.getAttribute("id"));

                      // For each subroute we should have a subroute geom reference or
                      // the geometry itself.
                      String subroutGeoID = currentSubroute.getAttribute("geometry_id");
                      if(subroutGeoID != null && subroutGeoID.length() > 0)
                      {
                          b.append(",geometry_id:\"");
                          b.append(currentSubroute.getAttribute("geometry_id"));
                          b.append("\"");
                          // Otherwise we should get back the geometry
                      } else if (XMLUtil.getFirstNode(currentSubroute, 
                                              "descendant::coordinates") != null) {
                          b.append(getRouteGeomAsJSON(currentSubroute));
                      }
                      b.append(",stepCnt:");
                      b.append(currentSubroute.getAttribute("step_count"));
                      b.append(",dist:");
                      b.append(JSUtil.formatNumberString(
                        currentSubroute.getAttribute("distance"), myFormatter));
                      b.append(",distUnit:\"");
                      b.append(currentSubroute.getAttribute("distance_unit"));
                      b.append("\"");
                      if(currentSubroute.getAttribute("start_time") != null &&
                         !currentSubroute.getAttribute("start_time").isEmpty())
                      {
                          b.append(",startTime:\"");
                          b.append(currentSubroute.getAttribute("start_time"));
                          b.append("\"");
                      }
                      if(currentSubroute.getAttribute("end_time") != null &&
                         !currentSubroute.getAttribute("end_time").isEmpty())
                      {
                          b.append(",endTime:\"");
                          b.append(currentSubroute.getAttribute("end_time"));
                          b.append("\"");
                      }
                      b.append(",time:");
                      b.append(JSUtil.formatNumberString(
                        currentSubroute.getAttribute("time"), myFormatter));
                      b.append(",timeUnit:\"");
                      b.append(currentSubroute.getAttribute("time_unit"));
                      b.append("\",routeMBR:[");
                      b.append(currentSubroute.getAttribute("mbr"));
                      b.append("],");
                      b.append(getSequenceSteps(currentSubroute));

                      b.append("}");
                  }
                  b.append("]");
             } else {
                  // In any case where we have a single subroute ONLY, neither route
                  // nor subroutes appear to be required.
                  b.append(",");
                  b.append(getSequenceSteps(routeIn));
             }
          }
          b.append("}");
          return b.toString();
     }

    /**
     * Returns and embedded array of the route coordinates, which consist of
     * a space-separated list of comma-separated pairs/triplets
     *
     * @param routeIn The route being processed
     * @return Route geometry that looks like:
     * routeGeom:[009600196.00000000,-001110755.00000000 009618660.00000000,-001112535.00000000 ...]
     */
    private String getRouteGeomAsJSON(XMLElement routeIn)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(",routeGeom:[");
        try
        {
            buf.append(getCommaSeparatedCoordinates(routeIn));
        }
        catch (LBSException ex)
        {
            log.error("Error parsing route coordinates" + ex.getMessage());
        }
        finally
        {
            buf.append("]");
        }
        return buf.toString();
    }
    /**
     * Return a single subroute segment as a JSON-formatted string
     *
     * @param xmlIn The single route
     * @return single route as json string
     */
    private String getSequenceSteps(XMLElement xmlIn)
    {
        // Use a decimal format that follows the same behaviour as the JSON encoder
        DecimalFormat myFormatter            = new DecimalFormat(NUMBER_FORMAT);
        return getSequenceSteps(xmlIn, myFormatter);
    }

    /**
     * Return a single subroute segment as a JSON-formatted string
     *
     * @param xmlIn The single route
     * @return single route as json string
     */
    private String getSequenceSteps(XMLElement xmlIn, DecimalFormat myFormatter)
    {
        StringBuffer b = new StringBuffer();
        b.append("steps:[");

        // Obtain a NodeList of the route instructions
        NodeList steps = xmlIn.getChildrenByTagName("segment");

        if (steps != null && steps.getLength() > 0)
        {
            for (int i = 0; i < steps.getLength(); i++)
            {
                XMLElement seq = (XMLElement)steps.item(i);
                if (i > 0)
                {
                    b.append(",");
                }
                b.append("{seq:");
                b.append(seq.getAttribute("sequence"));
                b.append(",inst:\"");
                // Encode quotes and UTF-8 characters in the instruction text
                b.append(JSUtil.UTF8EncodeQuote(seq.getAttribute("instruction")));
                b.append("\",dist:");
                b.append(JSUtil.formatNumberString(
                             seq.getAttribute("distance"), myFormatter));
                b.append(",time:");
                b.append(JSUtil.formatNumberString(
                             seq.getAttribute("time"), myFormatter));
                b.append("}");
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Return router error as a JSON-formatted string
     *
     * @param routerError
     * @return router error as json string
     */
    String getJSONRouterError(Node routerError)
    {
        XMLElement errorIn = (XMLElement) routerError;

        StringBuffer b = new StringBuffer(100);

        String errorMessage = null;
        b.append("{");

        if (errorIn.getTagName().equalsIgnoreCase("router_error"))
        {
            b.append("id:");
            b.append(errorIn.getAttribute("id"));
            b.append(",errorCode:");
            b.append(errorIn.getAttribute("error_code"));
            b.append(",errorMessage:\"");
            b.append(JSUtil.UTF8EncodeQuote(errorIn.getAttribute("error_msg")));
            b.append("\"");
        }
        else
        {
            // For exception elements, the first text child becomes the message. If there is none,
            // the message is null.
            NodeList errorMessageData = errorIn.getChildNodes();
            errorMessage = null;
            if (errorMessageData != null)
            {
                for (int i = 0; i < errorMessageData.getLength(); i++)
                {
                    Node n = errorMessageData.item(i);
                    if (n instanceof XMLText)
                    {
                        errorMessage = n.getNodeValue();
                        break;
                    }
                }
            }
            b.append("errorMessage:\"");
            b.append(JSUtil.UTF8EncodeQuote(errorMessage));
            b.append("\"");
        }
        b.append("}");
        return b.toString();
    }

    /**
     * Returns the Admin of the routeserver agent
     * @param url The url of the route server
     * @return url of admin page
     */
    public static String getAdminPageURL(String url)
    {
      int idx = url.lastIndexOf("routeserver");
      // The admin page is placed next to the routeserver path segment. 12 is "routeserver" plus
      // the following "/". Without that segment, the last path component is replaced instead.
      if (idx < 0) idx = url.lastIndexOf("/") + 1;
      else idx += 12;
      return url.substring(0 , idx) + "admin.jsp";
    }

    // Runs a map request in its own thread so map requests can be processed in parallel.
    static class MapThread extends Thread
    {
        int idx = 1;
        MapperAgent mapper;
        String req;
        String[] mapURL;
        Exception[] ex;
        public MapThread(MapperAgent mapper, String req, String[] mapURL, Exception[] ex, int num)
        {
            this.req = req;
            this.mapURL = mapURL;
            this.mapper = mapper;
            this.ex = ex;
            this.idx = num;
        }

        public void run()
        {
            try
            {
                String response = mapper.process(req);
                if (response != null)
                {
                    int ix = response.indexOf("map_content url=\"");
                    if (ix >= 0)
                    {
                        // 17 is the length of "map_content url=\"", so the URL runs up to the next
                        // "\" />".
                        mapURL[idx -1] = response.substring(ix + 17, response.indexOf("\" />", ix));
                        return;
                    }
                }
                // Reaching this line means there was no response or it had no map_content url.
                // That case is recorded as an error for the caller to throw after join.
                throw new LBSException("error processing map request in MapThread:" + response);
            }
            catch (Exception e)
            {
                // Failures are recorded in the caller's shared slot rather than thrown, because an
                // exception inside run() would not reach the joining thread.
                ex[idx -1] = e instanceof LBSException ? e : new LBSException("error processing map request in MapThread", e);
                log.error("Error in MapThread: " + e.getMessage());
            }
        }
    }

}
