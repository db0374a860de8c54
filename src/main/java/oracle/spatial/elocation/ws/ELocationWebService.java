/*
 * Exposes geocoding, reverse geocoding, single routing and batch routing as a stateless web
 * service. Each operation builds an XML request document by letting each input object append its
 * own child through createXMLChild. It passes the string form of that document to the server's
 * dispatcher, then parses the XML reply and wraps each result element in a response object.
 * Failures are logged rather than thrown, and they become a single error object carrying the id of
 * the last input reached.
 */
package oracle.spatial.elocation.ws;

import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.server;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Public interface to geocoding and routing services via Web Services.  Forwards
 * the requests to the server's dispatcher.
 *
 */

@Stateless()
@WebService(portName="ELocationPort", 
            serviceName="ELocationService",
            targetNamespace="http://elocation.oracle.com/elocation/wsdl")
public class ELocationWebService {
   
    private static Logger logger = Logger.getLogger(ELocationWebService.class.getName());
    
    public ELocationWebService() {
        super();      
    }

    @WebMethod
    @WebResult(targetNamespace="http://elocation.oracle.com/elocation/wsdl",name="GeocodedAddress")
    public GeocodedAddress[] geocode(@WebParam(name = "FreeStyleLocation")
                                     FreeStyleLocation [] locations) {
       // Stays null when building or dispatching fails, and that null selects the error result
       // below.
       String xmlResponse = null;
       // Holds the id of the last location reached, so the error result names the entry being
       // processed. For example, with ids "a" and "b" where "b" has no address fields, "b" throws
       // in createXMLChild and the reply is one GeocodedAddress with id "b".
       String id = null; 
       
       try {
        Element geocodeRequest = XMLUtil.createNewDocument("geocode_request").getDocumentElement();  
        XMLUtil.addAttribute(geocodeRequest, "vendor", "eLocationService");
        // Every location appends its own input_location under this one address_list, so all
        // locations go to the dispatcher in a single request.
        Element addressList = XMLUtil.addChild(geocodeRequest, "address_list", null);
      
        // A null locations array, or a null entry in it, throws NullPointerException here, which
        // gives the error fallback below.
        for(int i=0;i<locations.length;i++){
            id =  locations[i].getId();
            locations[i].createXMLChild(addressList);
        }
        xmlResponse = server.getDispatcher().processGeocodeRequest(XMLUtil.getStringFromElement(geocodeRequest), null);
       } catch(LBSException e){
           logger.error(e.getMessage());    
       } catch(Exception e){
           logger.error((e.getMessage()));
       }   
       if (xmlResponse == null)
          return new GeocodedAddress[] {new GeocodedAddress(id, "Error calculating geocode information.")};
       // Each geocode element under geocode_response becomes one GeocodedAddress in reply order,
       // and a reply with none yields an empty array.
       XMLElement xmlGeocode = XMLUtil.parseXMLStr(xmlResponse);
       NodeList responses = XMLUtil.getAllNodes(xmlGeocode, "//geocode_response/geocode");
       GeocodedAddress [] outputList = new GeocodedAddress[responses.getLength()];
       for(int i=0;i<responses.getLength();i++){
           XMLElement response = (XMLElement)responses.item(i);
           outputList[i] = new GeocodedAddress(response);           
       }
       return outputList;

    }
    
    @WebMethod
    @WebResult(targetNamespace="http://elocation.oracle.com/elocation/wsdl",name="GeocodedAddress")
    public GeocodedAddress[] reverseGeocode(@WebParam(name = "Location")
                                             Location [] locations) {
                                             
       String xmlResponse = null;
       String id = null;       
       
       try{    
        Element geocodeRequest = XMLUtil.createNewDocument("geocode_request").getDocumentElement();
        XMLUtil.addAttribute(geocodeRequest, "vendor", "eLocationService");
        Element addressList = XMLUtil.addChild(geocodeRequest,"address_list", null);
       
        // Location.createXMLChild declares no checked exception, so failures in this loop come
        // from a null array or a null entry and are caught by the generic handler.
        for(int i=0;i<locations.length;i++){
           id = locations[i].getId();
           locations[i].createXMLChild(addressList);
        }
        xmlResponse = server.getDispatcher().processGeocodeRequest(XMLUtil.getStringFromElement(geocodeRequest), null);
       } catch(LBSException e){
           logger.error(e.getMessage());
       } catch(Exception e){
           logger.error((e.getMessage()));
       }   
       if (xmlResponse == null)
          return new GeocodedAddress[] {new GeocodedAddress(id, "Error calculating reverse geocode information.")};
       XMLElement xmlGeocode = XMLUtil.parseXMLStr( xmlResponse );
       NodeList responses = XMLUtil.getAllNodes( xmlGeocode, "//geocode_response/geocode" );
       GeocodedAddress [] outputList = new GeocodedAddress[ responses.getLength() ];
       for ( int i = 0; i < responses.getLength(); i++ ) {
               XMLElement response = (XMLElement) responses.item( i );
               outputList[ i ] = new GeocodedAddress( response );
      }
      return outputList;
    }            
    
    @WebMethod
    @WebResult(targetNamespace="http://elocation.oracle.com/elocation/wsdl",name="CalculatedRoute")
    public CalculatedRoute route(@WebParam(name = "RouteRequest")
                                 RouteRequest RouteReq) {
       String xmlResponse = null;
       String errorMsg = null;
       String id = null;
       if(RouteReq  != null){
           try {
               // A request whose getOptions() returns null throws here; the generic handler logs
               // it and the error route carries a null id.
               id = RouteReq.getOptions().getId();
               Element routeRequest = XMLUtil.createNewDocument("route_request").getDocumentElement();
               RouteReq.createXMLChild(routeRequest);
               xmlResponse = server.getDispatcher().processRouteRequest(XMLUtil.getStringFromElement(routeRequest), null, true, false);
           }catch(LBSException e){
               logger.error(e.getMessage());
               // The exception message is then used as the reply text and parsed below, in place
               // of a dispatcher response.
               xmlResponse = e.getMessage();
           } catch(Exception e){
               logger.error((e.getMessage()));
           } 
       }
       else
           errorMsg = "Empty request.";
       
       if(xmlResponse != null){
            XMLElement xmlRoute =  XMLUtil.parseXMLStr(xmlResponse);
            // The union matches whichever route or router_error element comes first in document
            // order, so an error reply also becomes a CalculatedRoute.
            XMLElement routeElement = (XMLElement) XMLUtil.getFirstNode(xmlRoute,"route | router_error");
            return new CalculatedRoute(routeElement);
       }
       else{
           if(errorMsg == null)
               errorMsg = "Error processing Route request";
           // Reached only when no reply text exists: a null request gives "Empty request.", and
           // any other failure gives the generic message, both with error code 3.
           return  new CalculatedRoute(id, 3, errorMsg);
       }
         
    }

    @WebMethod
    @WebResult(targetNamespace="http://elocation.oracle.com/elocation/wsdl",name="CalculatedRoute")
    public CalculatedRoute[] batchRoute(@WebParam(name = "RouteRequest")
                               RouteRequest[] RouteReqArr) {
        
       String xmlResponse = null;
       String errorMsg = null;
       String id = null;
       // A null or zero-length array skips the dispatcher and yields one error route with "Empty
       // request.".
       if((RouteReqArr != null) && (RouteReqArr.length>0)){  
           Element rootEl = XMLUtil.createNewDocument("batch_route_request").getDocumentElement();
           Element routeRequest;
           try{
               for(int i=0;i<RouteReqArr.length;i++){
                   id = RouteReqArr[i].getOptions().getId();
                   // Each request gets its own route_request child under the single
                   // batch_route_request root, so the whole batch is dispatched in one call.
                   routeRequest = XMLUtil.addChild(rootEl, "route_request", null);
                   RouteReqArr[i].createXMLChild(routeRequest);
               }
               xmlResponse = server.getDispatcher().processRouteRequest(XMLUtil.getStringFromElement(rootEl), null, true, false);
           }catch(LBSException e){
               logger.error(e.getMessage());
               xmlResponse = e.getMessage();
           }catch(Exception e){
               logger.error(e.getMessage());
           }
       }else{
           errorMsg = "Empty request.";   
       }
       
       CalculatedRoute[] outputList = null;
       if(xmlResponse != null){
          XMLElement xmlRoute =  XMLUtil.parseXMLStr(xmlResponse);
          // The union accepts results either wrapped in route_response or placed directly under
          // the parsed element, in document order, and each becomes one CalculatedRoute. For
          // example, a reply with two route elements and one router_error gives a three-element
          // array.
          NodeList calculatedRoutes = XMLUtil.getAllNodes(xmlRoute,"route_response/route | route_response/router_error | route | router_error");
          
          outputList = new CalculatedRoute[calculatedRoutes.getLength()];
          for (int i=0;i<calculatedRoutes.getLength();i++){
                 XMLElement listEl = (XMLElement)calculatedRoutes.item(i);
                 outputList[i] = new CalculatedRoute(listEl);
            } 
           
       }else{
           if(errorMsg == null)
               errorMsg = "Error processing Batch Route request";
           outputList = new CalculatedRoute[] {new CalculatedRoute(id, 3, errorMsg)};
       }

       return outputList;
    }
}
