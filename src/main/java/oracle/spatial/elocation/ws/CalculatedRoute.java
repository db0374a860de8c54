/*
 * Holds a calculated route for the web-service reply. On top of what Route carries, it adds a list
 * of subroutes read from the router's XML. It is built either from a route or router_error element
 * returned by the dispatcher, or directly from an id, error code and message when no reply text
 * exists.
 */
package oracle.spatial.elocation.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 *  XML Results of calculating a Route.
 * 
 */

@XmlRootElement(name = "CalculatedRoute", namespace = "http://elocation.oracle.com/elocation/wsdl")

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "calculatedRouteType")
public class CalculatedRoute extends Route{
    
    /**
     * Stays null, not empty, when the source element has no subroute descendants or when the
     * no-argument or error constructor is used.
     */
    @XmlElement
    private List<Route> subroutes;
    
    
    public CalculatedRoute() {
        super();
    }
    
    public CalculatedRoute(String id, int errorCode, String errorMessage) {
        super();
        RouteError error = new RouteError(id, errorCode, errorMessage);
        setRouteError(error);
    }

    public CalculatedRoute(XMLElement route){
        super(route);
        // The descendant axis collects subroute elements at any depth below the element, in
        // document order, and each one is parsed as a plain Route.
        if (XMLUtil.getAllNodes(route, "descendant::subroute").getLength() > 0){
            NodeList subroutesNL = XMLUtil.getAllNodes(route, "descendant::subroute");
            this.subroutes = new ArrayList<Route>(subroutesNL.getLength());
            for (int i=0;i<subroutesNL.getLength();i++){
              XMLElement subrouteEl = (XMLElement)subroutesNL.item(i);
              subroutes.add(new Route(subrouteEl));
            }
        }
    }
    
    public void setSubroutes(List<Route> subroutes) {
        this.subroutes = subroutes;
    }

    public List<Route> getSubroutes() {
        return subroutes;
    }
}
