/*
 * Computes routes through a remote routing service that is reached by HTTP GET. The code parses an
 * XML route request and rejects invalid requests and batch requests with multiple end points. For
 * each request from ALKRouteRequestGenerator it calls the routeReports path and then the routePath
 * path, and appends each path's geometry node to that route's report array. The arrays are then
 * converted into a route_response or batch_route_response XML document holding routes, subroutes,
 * segments and geometries, which is passed to the inherited saveRouteGeometries methods. The
 * second loop reads resp_arrays by request index, so it relies on the first loop having added one
 * array per request.
 */
package oracle.spatial.elocation.dispatcher.routing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.JSONUtil;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ALKRouterAgent extends RouterAgent {
   /**
    * Path segments appended to the configured base URL: one for the report request and one for the
    * geometry request.
    */
   private static String REPORTS_URL_PATH = "routeReports";
   private static String COORDS_URL_PATH = "routePath";
   private static Logger log = Logger.getLogger(ALKRouterAgent.class.getName());
   
   public ALKRouterAgent(String url, String countriesSupported, String appId, String token, ProxyInformation proxy_info) {
      super(url, countriesSupported, appId, token, proxy_info);
   }
   
   public static String getURL(String url) {
      if (url !=null &&  url.charAt(url.length() - 1) != '/'){
		  return url + "/" + REPORTS_URL_PATH;
      }
      else{
    	  return url + REPORTS_URL_PATH;
      }
   }
   
   private String getPathReportsURL(String url) {
      if (url !=null &&  url.charAt(url.length() - 1) != '/'){
		  return url + "/" + COORDS_URL_PATH;
      }
      else{
    	  return url + COORDS_URL_PATH;
      }
   }
   
   /**
    * Every request in process uses this mode, so the properties are sent as GET parameters rather
    * than as a request body.
    */
   public int getSendMode() {
      return GET_REQUEST;
   }

   /**
    * No request body is produced, because test calls carry their input in the properties from
    * generateTestProperties instead.
    */
   public String generateTestRequest() {
      return null;
   }

   public java.util.Properties generateTestProperties() {
      return generateTestProperties(this.token);
   }
   
   /**
    * Builds a fixed sample request: two stops, each a comma-separated coordinate pair, joined by a
    * semicolon, plus a language and a list of report names. AUTHTOKEN is added only when a token
    * is given.
    */
   public static Properties generateTestProperties(String token) {
      java.util.Properties prop = new java.util.Properties();
   
      prop.put("stops", "-122.56963,38.12072;-122.531379,38.06186");
      prop.put("lang", "FR");
      prop.put("reports", "CalcMiles,Mileage,Directions,State,Detail,Road,Geotunnel");
      if(token != null)
         prop.put("AUTHTOKEN", token);
      return prop;
   }
   
   public String process(String route_req_str, boolean gen_response_only) throws LBSException {
      XMLElement route_req_xml = XMLUtil.parseXMLStr(route_req_str);
      RouteRequestOptions route_req_opt = new RouteRequestOptions(route_req_xml);
      // Only single requests and batch requests with multiple routes pass this switch. The other
      // two rejected types are thrown as ready-made route_response XML using error_code 3.
      switch(route_req_opt.getRouteRequestType()) {
         case RouteRequestOptions.INVALID_ROUTE_REQUEST:
            String error_str_invalid = "<route_response><router_error error_msg=\"Invalid route request\" id=\"0\" error_code=\"3\" ></router_error></route_response>";
            throw new LBSException(error_str_invalid);
         case RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS:
            String error_str_batch = "<route_response><router_error error_msg=\"Batch route request not supported by this server.\" id=\"0\" error_code=\"3\" ></router_error></route_response>";
            throw new LBSException(error_str_batch);
         default:
      }
	  
      ALKRouteRequestGenerator gen = new ALKRouteRequestGenerator(route_req_opt);
      ArrayList<ArrayNode> resp_arrays = new ArrayList<ArrayNode>();
   
      ArrayNode node;
      Properties req_prop = null;
      String response = null;
      // Each generated request index i produces one routeReports call, and its parsed JSON array
      // is appended to resp_arrays at position i when parsing succeeds.
      for(int i=0; i < gen.getRouteRequestsLength(); i++) {
         try {
            req_prop = gen.getRouteRequestProperties(i);
            // The generator's properties do not include the token, so the token is added to each
            // request's properties here before sending.
            if(this.token != null)
               req_prop.put("AUTHTOKEN", this.token);
            response = sendRequest(getURL(this.url), getProxyInformation(), null, req_prop, getSendMode());
         }
         catch (FileNotFoundException fnfe) {
            try {
               response = sendRequest(getURL(this.url), getProxyInformation(), null, req_prop, getSendMode());
            }
            catch (Exception e) {
               response = e.getMessage();
            }
         }
         catch (Exception e) {
            response = e.getMessage();
         }
         finally {
            try {
               ObjectMapper mapper = new ObjectMapper();
               // Unquoted field names are accepted so that replies which are not strict JSON can
               // still be parsed.
               mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
               // A reply whose top-level JSON is an object rather than an array fails this cast
               // and goes to the fallback branch.
               node = (ArrayNode) mapper.readTree(JSONUtil.sanitizeJSON(response));
               resp_arrays.add(node);
            }
            catch(Exception e) {
               log.warn("Error parsing JSON response!");
               // A non-JSON reply may be an XML error document; a geocode_response and any other
               // reply are turned into a synthetic ErrorReport array so the route still gets a
               // router_error entry.
               XMLElement aXmlElem = XMLUtil.parseXMLStr(response);
               if (aXmlElem == null || XMLUtil.getFirstNode(aXmlElem, "//geocode_response") == null) {
                  // The chosen ErrorMessage later becomes the router_error error_msg, through
                  // isValidALKResponse and getALKErrorMessage.
                  response = "[{\"__type\":\"ErrorReport\", \"ErrorMessage\":\"Route failed for input route.\"}]";
               } else {
                  response = "[{\"__type\":\"ErrorReport\", \"ErrorMessage\":\"Geocode failed for input route.\"}]";
               }
               try {
               ObjectMapper mapper = new ObjectMapper();
               mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
               node = (ArrayNode) mapper.readTree(JSONUtil.sanitizeJSON(response));
               resp_arrays.add(node);
               }
               catch(Exception e2) {
                  log.warn("Error parsing JSON response!");
               }
            }
         }
      }
	  
      // Get the routePath reports for each of the routeReports.
      for(int i=0; i < gen.getRouteRequestsLength(); i++) {
         try {
            req_prop = gen.getRoutePathProperties(i);
            if(this.token != null)
               req_prop.put("AUTHTOKEN", this.token);
            // Uses the same request index as the first loop, so the geometry for route i is
            // requested with route i's path properties.
            response = sendRequest(getPathReportsURL(this.url), getProxyInformation(), null, req_prop, getSendMode());
         }
         catch (FileNotFoundException fnfe) {
            try {
               response = sendRequest(getPathReportsURL(this.url), getProxyInformation(), null, req_prop, getSendMode());
            }
            catch (Exception e) {
               response = e.getMessage();
            }
         }
         catch (Exception e) {
            response = e.getMessage();
         }
         finally {
            try {
               ObjectMapper mapper = new ObjectMapper();
               mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
               JsonNode gjnode = mapper.readTree(JSONUtil.sanitizeJSON(response));

               // Insert the routepath node under the routeReports
               ArrayNode insnode = resp_arrays.get(i);
               // An index past the array's size makes Jackson append, so the geometry node goes to
               // the end of the reports array. addRouteInformation later finds it by a type value
               // starting with "Feature".
               insnode.insert(1000, gjnode);
            }
            catch(Exception e) {
               // When the geometry reply fails to parse, the reports array keeps no Feature node,
               // so route and subroute geometry are skipped for that route.
               log.warn("Error parsing JSON response!");
            }
         }
      }
	   
      String result = convertALKToOracleResponse(resp_arrays, route_req_opt);
   
      String resp_rs = null;
      // A batch result is split into one document per route before the geometries are saved; a
      // single route uses the first route's options.
      if(RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES == route_req_opt.getRouteRequestType()) {
         XMLElement elem = XMLUtil.parseXMLStr(result);
    	  ArrayList doc_list = getResponseDocList(elem);
         ArrayList response_list = getResponseList(doc_list);
         resp_rs = saveRouteGeometriesList(response_list, route_req_opt.getRoutes(), doc_list, gen_response_only); 
      }
      else {
         XMLElement elem = XMLUtil.parseXMLStr(result);
         resp_rs = saveRouteGeometries(result, route_req_opt.getRoutes().get(0), elem, gen_response_only);
      }
      return resp_rs;
   }
   
   /**
    * Returns false for null or for any text containing "errorResponse", and true otherwise.
    */
   private boolean isValidRouteResponse(String response) throws LBSException {
      if(response == null || response.indexOf("errorResponse") > -1)
         return false;
      return true;
   }
   
   /**
    * Builds one route_response per JSON array and counts the routes that end in router_error. If
    * every route failed, the whole XML is thrown as the LBSException message: a batch of three
    * with three failures throws, while two failures still returns the document.
    */
   private String convertALKToOracleResponse(ArrayList<ArrayNode> responses, RouteRequestOptions route_req_opt) throws LBSException {
      Document doc = null;
      Element root_elem = null;
      int all_invalid = 0;
   
   // <- Converting Single Route Response -->
      switch(route_req_opt.getRouteRequestType()) {
         case RouteRequestOptions.SINGLE_ROUTE_REQUEST:
            doc = XMLUtil.createNewDocument("route_response");
            root_elem = doc.getDocumentElement();
            if(!addRouteInformation(root_elem, route_req_opt.getRoutes().get(0).getProperties(), responses.get(0), route_req_opt.getRoutes().get(0).getWaypoints()))
               ++all_invalid;
            break;
      // <- Converting Batch Route Response -->
         case RouteRequestOptions.BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES:
    	    doc = XMLUtil.createNewDocument("batch_route_response");
            root_elem = doc.getDocumentElement();
    	    // Response i is paired with route i of the request, which matches the order in which
    	    // process filled the list.
    	    for(int i=0; i < responses.size(); i++) {
    		   if(!addRouteInformation(XMLUtil.addChild(root_elem, "route_response", null), route_req_opt.getRoutes().get(i).getProperties(), responses.get(i), route_req_opt.getRoutes().get(i).getWaypoints()))
                  ++all_invalid;
    	    }
            break;
         default:
      }
      String route_rs = XMLUtil.getStringFromElement(root_elem);
      if(responses.size() == all_invalid)
         throw new LBSException(route_rs);
      return route_rs;
   }
   
   // Returns true if the response has routes
   private boolean addRouteInformation(Element route_resp, Properties resp_prop_att, ArrayNode response, ArrayList<Waypoint> route_wp) {
      boolean is_valid = true;
   
      if(isValidALKResponse(response)) {
         // ALK Route Response Objects.
         JsonNode mile_node = null;
         JsonNode lineNodes = null;
         JsonNode driving_dir_node = null;
         JsonNode route_lines = null;
         ArrayList<JsonNode> subroute_dirs = new ArrayList<JsonNode>();
         ArrayList<String> alkResponses = null;
         int step_count = 0;
   	  
         JsonNode type;
         // Classifies each array element by __type, or by type when __type is absent (used by the
         // appended geometry feature). A later match of the same kind replaces an earlier one.
         for (int i = 0; i < response.size(); i++) {
            lineNodes = response.get(i);
            type = lineNodes.get("__type");
            if (type == null)
               type = lineNodes.get("type");
            String node_typeStr = type.textValue();
            if(node_typeStr.startsWith("MileageReport"))
               mile_node = lineNodes;
            else if(node_typeStr.startsWith("DirectionsReport"))
               driving_dir_node = lineNodes;
            else if(node_typeStr.startsWith("Feature"))
               route_lines = lineNodes;
         }
   	  
         Element route_elem = XMLUtil.addChild(route_resp, "route", null);
         XMLUtil.addAttribute(route_elem, "id", resp_prop_att.getProperty("id"));
         // The last ReportLines entry is read for TMiles and THours, which this code treats as the
         // route's cumulative totals.
         JsonNode maniArray = mile_node.get("ReportLines");
         String distString = maniArray.get(maniArray.size() - 1).get("TMiles").textValue();
         XMLUtil.addAttribute(route_elem, "distance", String.valueOf(getDistance(distString, resp_prop_att.getProperty("distance_unit"))));
         XMLUtil.addAttribute(route_elem, "distance_unit", resp_prop_att.getProperty("distance_unit"));
         String timeString = maniArray.get(maniArray.size() - 1).get("THours").textValue();
         XMLUtil.addAttribute(route_elem, "time", String.valueOf(getTime(timeString, resp_prop_att.getProperty("time_unit"))));
         XMLUtil.addAttribute(route_elem, "time_unit", resp_prop_att.getProperty("time_unit"));
         XMLUtil.addAttribute(route_elem, "start_location", route_wp.get(0).getId());
         XMLUtil.addAttribute(route_elem, "end_location", route_wp.get(route_wp.size() - 1).getId());
      	  
      	 	 
         // Counts the steps as the sum of ReportLines over all legs, so legs with 4 and 6 lines
         // give step_count 10. The legs are also kept in subroute_dirs, which stays empty when
         // directions are off.
         if(resp_prop_att.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
            JsonNode maniArray2 = driving_dir_node.get("ReportLegs");
            for (int legNum = 0; legNum < maniArray2.size(); legNum++) {
               JsonNode leg = maniArray2.get(legNum);
               int lineCount = leg.get("ReportLines").size();
               step_count = step_count + lineCount;
               subroute_dirs.add(leg);
            }

         XMLUtil.addAttribute(route_elem, "step_count", String.valueOf(step_count + ""));
         } else {
            XMLUtil.addAttribute(route_elem, "step_count", "0");
         }

         if(resp_prop_att.getProperty("return_route_geometry").equalsIgnoreCase("true") && route_lines != null) {
            // Entry 0 of the list is the whole route's coordinate string, and entry k is the k-th
            // coordinate line from initCoordinates.
            alkResponses = initCoordinates(route_lines);
            addCoordinatesStr(route_elem, alkResponses.get(0), "route_geometry");
         }
      	  
         JsonNode maniArray1 = mile_node.get("ReportLines");
         // Subroutes need more than two report lines. The loop treats entry k+1 as the end of leg
         // k, so three lines give two subroutes.
         if(maniArray1.size() > 2 && resp_prop_att.getProperty("return_subroutes").equalsIgnoreCase("true")) {
         double prev_dist = 0;
         double prev_dur = 0;
            //Subroutes
            for (int reportLineNum = 0; reportLineNum < maniArray1.size() - 1; reportLineNum++) {
               JsonNode maniObj = maniArray1.get(reportLineNum + 1);
               Element subroute_elem = XMLUtil.addChild(route_elem, "subroute", null);
               XMLUtil.addAttribute(subroute_elem, "id", String.valueOf((reportLineNum + 1)));
               if(resp_prop_att.getProperty("return_driving_directions").equalsIgnoreCase("true")) {
                  XMLUtil.addAttribute(subroute_elem, "step_count", String.valueOf(subroute_dirs.get(reportLineNum).get("ReportLines").size()));

                  // Each leg's maneuvers start from a zero distance baseline, so segment distances
                  // are relative to that leg.
                  addManeuvers(subroute_elem, subroute_dirs.get(reportLineNum), 
                     resp_prop_att.getProperty("distance_unit"),
                     resp_prop_att.getProperty("time_unit"),
                     resp_prop_att.getProperty("return_segment_geometry").equalsIgnoreCase("true"),
                     0.0);
               } else {
                  XMLUtil.addAttribute(subroute_elem, "step_count", "0");
               }
               // Subroute distance and time are differences of cumulative values: TMiles of 0, 10
               // and 25 give subroutes of 10 and 15.
               double distVal = getDistance(maniObj.get("TMiles").textValue(), resp_prop_att.getProperty("distance_unit"));
               XMLUtil.addAttribute(subroute_elem, "distance", String.valueOf((distVal - prev_dist))); 
               prev_dist = distVal;
               XMLUtil.addAttribute(subroute_elem, "distance_unit", resp_prop_att.getProperty("distance_unit"));
               double timeVal = getTime(maniObj.get("THours").textValue(), resp_prop_att.getProperty("time_unit"));
               XMLUtil.addAttribute(subroute_elem, "time", String.valueOf(timeVal - prev_dur));
               prev_dur = timeVal;
               XMLUtil.addAttribute(subroute_elem, "time_unit", resp_prop_att.getProperty("time_unit"));
               XMLUtil.addAttribute(subroute_elem, "start_location", route_wp.get(reportLineNum).getId());
               XMLUtil.addAttribute(subroute_elem, "end_location", route_wp.get(reportLineNum + 1).getId());
               if(resp_prop_att.getProperty("return_subroute_geometry").equalsIgnoreCase("true") && route_lines != null) {
                  if(alkResponses == null)
                     alkResponses = initCoordinates(route_lines);
                  // Subroute k uses coordinate line k, which is stored at index k+1 because index
                  // 0 holds the whole route.
                  addCoordinatesStr(subroute_elem, alkResponses.get(reportLineNum + 1), "subroute_geometry");
               }
            }
         }
         else {
            // Directions, leg after leg
            if(resp_prop_att.getProperty("return_driving_directions").equalsIgnoreCase("true"))
               for (int legNum = 0; legNum < subroute_dirs.size(); legNum++)
                  addManeuvers(route_elem, subroute_dirs.get(legNum), 
                  resp_prop_att.getProperty("distance_unit"),
                  resp_prop_att.getProperty("time_unit"),
                  resp_prop_att.getProperty("return_segment_geometry").equalsIgnoreCase("true"),
                  0.0);
         }
      }
      else {
         // If error occurs show error elem within the route response elem
         XMLUtil.addAttribute(route_resp, "id", resp_prop_att.getProperty("id"));
         Element error_elem = XMLUtil.addChild(route_resp, "router_error",  null);
         XMLUtil.addAttribute(error_elem, "error_msg", getALKErrorMessage(response));
   		XMLUtil.addAttribute(error_elem, "id", resp_prop_att.getProperty("id"));
         XMLUtil.addAttribute(error_elem, "error_code", "3");
         is_valid = false;
      }
      return is_valid;
   }
   
   /**
    * Turns a GeoJSON-style feature whose coordinates are lists of point lists into "x,y x,y"
    * strings. [[[1,2],[3,4]],[[5,6]]] gives ["1,2 3,4 5,6", "1,2 3,4", "5,6"].
    */
   private ArrayList<String> initCoordinates(JsonNode routeFeature) {
      ArrayList<String> routeCoordinates = new ArrayList<String>();
   
      StringBuffer sb = new StringBuffer();
      JsonNode coords = routeFeature.get("geometry").get("coordinates");
   
            for(int j=0; j < coords.size(); j++) {
               JsonNode line = coords.get(j);
      	  
               StringBuffer _sb = new StringBuffer();
      	  
               for(int k=0; k < line.size(); k++) {
                  JsonNode point = line.get(k);
      		  
                  _sb.append(point.get(0)).append(",").append(point.get(1)).append(" ");
               }
      	  
            
               // The line is appended before its trailing space is removed, so that space
               // separates this line from the next in the combined string.
               sb.append(_sb.toString());
      	 
               if(_sb.length() > 0)
                  _sb.deleteCharAt(_sb.length() - 1);
      	 
               routeCoordinates.add(_sb.toString()); 
            }
   
      if(sb.length() > 0)
         sb.deleteCharAt(sb.length() - 1);
   
      // Inserting at 0 shifts every per-line string up by one index, which the subroute lookup
      // accounts for.
      routeCoordinates.add(0, sb.toString());
      return routeCoordinates;
   }
   
   /**
    * Only the first element's __type is checked. A null or empty array also counts as invalid.
    */
   private boolean isValidALKResponse(ArrayNode response) {
      boolean isValid = true;
   
      if(response == null || response.size() == 0)
         return false;
      else if("ErrorReport".equals(response.get(0).get("__type").textValue()))
         isValid = false;
      return isValid;
   }
   
   /**
    * Reads ErrorMessage from the first element. A missing field raises an exception, which is
    * caught and logged, and the default text is used instead.
    */
   private String getALKErrorMessage(ArrayNode response) {
      StringBuffer sb = new StringBuffer();	  
      
      if(response.size() > 0) {
         try {
            sb.append(response.get(0).get("ErrorMessage").textValue());
         }
         catch (Exception e) {
            log.warn("Error retrieving error message.");
         }
      }
   
      if(sb.length() == 0)
         sb.append("Error computing route response.");
   
      return sb.toString();
   }

   /**
    * getElementsByTagName searches all descendants. When the geometry already exists, the text of
    * the first LineString/coordinates under the parent is replaced; otherwise a new
    * geometry/LineString/coordinates chain is built.
    */
   private void addCoordinatesStr(Element parent_elem, String coords_str, String geom_name) {
      Element geom_elem = null;
   	  
      if(parent_elem.getElementsByTagName(geom_name).getLength() > 0) {
         geom_elem = (Element) parent_elem.getElementsByTagName(geom_name).item(0);
         ((Element) parent_elem.getElementsByTagName(
               "LineString").item(0)).getElementsByTagName("coordinates").item(0).setTextContent(coords_str);
      } else {
         XMLUtil.addChild(XMLUtil.addChild(XMLUtil.addChild(parent_elem, geom_name, null), "LineString", null), "coordinates", coords_str);
      }
   }
   
   /**
    * Only "Meter" changes the value, multiplying by 1000, so "12.5" gives 12500.0. Every other
    * unit returns the parsed number unchanged.
    */
   private double getDistance(String distStr, String distUnit) {
      double distance = Double.parseDouble(distStr);

      if("Meter".equalsIgnoreCase(distUnit)) {
         distance = distance*1000;
      }
      
      return distance;
   }
   
   /**
    * Parses "H:MM" into minutes, then converts. "1:30" is 90 minutes, 1.5 for Hour and 5400 for
    * Second; other units stay in minutes. Input without a colon throws
    * ArrayIndexOutOfBoundsException.
    */
   private double getTime(String timeStr, String timeUnit) {
      String[] hourAndMinute = timeStr.split(":");
      
      double hour = Double.parseDouble(hourAndMinute[0]);
      double minute = Double.parseDouble(hourAndMinute[1]);
      
      double hoursInMinutes = hour*60;
      double time = hoursInMinutes + minute;
      
      if("Hour".equalsIgnoreCase(timeUnit)) {
         time = time/60;
      } else if("Second".equalsIgnoreCase(timeUnit)) {
         time = time*60;
      }
      
      return time;
   }

   /**
    * Treats Dist and Time as cumulative within the leg and subtracts to get per-step values. Dist
    * 0.5 then 1.2 gives segments of about 0.5 and 0.7. Returns the last cumulative distance, which
    * the calls in this class discard.
    */
   private double addManeuvers(Element subroute_elem, JsonNode maniObj, String distUnit, String timeUnit, boolean return_segment, 
         double prev_dist) {
      JsonNode maniArray = maniObj.get("ReportLines");
      double prev_dur = 0;
      
      for(int i=0; i < maniArray.size(); i++) {
         JsonNode ans = maniArray.get(i);
         Element man_elem = XMLUtil.addChild(subroute_elem, "segment", null);
         // The count includes the segment just added and every earlier segment under the same
         // parent, so numbering is 1-based and continues across legs.
         XMLUtil.addAttribute(man_elem, "sequence", String.valueOf(subroute_elem.getElementsByTagName("segment").getLength()));

         XMLUtil.addAttribute(man_elem, "instruction", getInstructionText(ans));
         
   		double distVal;
   		// A missing Dist or the text "null" gives 0.0 and keeps the previous baseline for the next
   		// step.
   		if (ans.get("Dist") == null || "null".equals(ans.get("Dist").textValue())) {
   	      XMLUtil.addAttribute(man_elem, "distance", "0.0");			
   		} else {
   			distVal = getDistance(ans.get("Dist").textValue(), distUnit);
   	      XMLUtil.addAttribute(man_elem, "distance", String.valueOf((distVal - prev_dist)));
   	      prev_dist = distVal;
   		}
   		
   		double timeVal;
   		if (ans.get("Time") == null || "null".equals(ans.get("Time").textValue())) {
   	      XMLUtil.addAttribute(man_elem, "time", "0.0");			
   		} else {
   			timeVal = getTime(ans.get("Time").textValue(), timeUnit);
   	      XMLUtil.addAttribute(man_elem, "time", String.valueOf((timeVal - prev_dur)));
   	      prev_dur = timeVal;
   		}
      }
      return prev_dist; 
   }
   
   /**
    * The instruction is the step's Direction text exactly as returned.
    */
   private String getInstructionText(JsonNode man) {
      StringBuffer sb = new StringBuffer();
      sb.append(man.get("Direction").textValue());
      return sb.toString();
   }

   /**
    * Accepts a test reply only if it contains the stop/address prefix that a route report is
    * expected to begin with.
    */
   public boolean testResponseIsValid(String response) {
      if (response == null) {
         return false;
      }

      return response.indexOf("[{\"Stop\":{\"Address\":{\"StreetAddress\":") >= 0;
   }

   /**
    * Returns null for any input, so no admin page URL is provided for this router.
    */
   public static String getAdminPageURL(String url) {
      return null;
   }
}
