/*
 * Parses a routing request XML tree into Route objects and classifies it as a single route, a
 * batch of full routes, or a batch with multiple end points. The constructor does all the parsing,
 * so getRoutes and getRouteRequestType only read stored results. Each Route pairs a Properties
 * object with Waypoints read from the location elements under its request element. The Properties
 * object is layered over a lazily built static default set. Attributes on a route_request override
 * the single-route defaults, while a multiple-end-point batch takes only the batch defaults.
 */
package oracle.spatial.elocation.dispatcher.routing;

import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.dispatcher.geocoding.GeocodeRequestOptions;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteRequestOptions {

    /**
     * Request kinds stored in routeRequestType and passed into each Route; INVALID_ROUTE_REQUEST
     * remains when neither request element is present.
     */
    public static final int INVALID_ROUTE_REQUEST = 0;
    public static final int BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS = 1;
    public static final int BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES = 2;
    public static final int SINGLE_ROUTE_REQUEST = 3;

    private XMLElement rootNode;
    private ArrayList<Route> routes;
    private int routeRequestType = INVALID_ROUTE_REQUEST;
    /**
     * Shared default sets built on first use; each route wraps them as Properties defaults instead
     * of copying them, so per-route overrides stay in the wrapper.
     */
    private static Properties defaultProperties;
    private static Properties defaultBatchProperties;
    private String vendor;
    private static Logger logger = Logger.getLogger(RouteRequestOptions.class.getName());

    /**
     * Parsing runs here, so a tree with no request elements still constructs, with an empty route
     * list and the INVALID type.
     */
    public RouteRequestOptions(XMLElement root) {
        this.rootNode = root;
        calculateRouteInformation();
    }

    private void calculateRouteInformation() {
        routes = new ArrayList<Route>();
        // A path starting with '//' searches the whole document of rootNode, not only its
        // children, so request elements anywhere in that document are counted.
        NodeList nodes = XMLUtil.getAllNodes(rootNode, "//route_request");
        NodeList batchNode = XMLUtil.getAllNodes(rootNode, "//batch_route_request");

        // A batch request holding route_request elements is a batch of full routes;
        // otherwise a batch request is one start point with multiple end points.
        if (batchNode != null && batchNode.getLength() > 0) {
            if (nodes != null && nodes.getLength() > 0)
                routeRequestType = BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES;
            else
                routeRequestType = BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS;
        }
        else if (nodes != null && nodes.getLength() > 0)
            routeRequestType = SINGLE_ROUTE_REQUEST;

        // INVALID reaches default and leaves routes empty. The single and multiple-end-point cases
        // use only the first matching node, e.g. two route_request elements without a batch
        // element yield one route.
        switch (routeRequestType){
            case BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS:
                routes.add(getBatchRoute((XMLElement)batchNode.item(0)));
                break;
            case SINGLE_ROUTE_REQUEST:
                routes.add(getRoute((XMLElement)nodes.item(0)));
                break;
            case BATCH_ROUTE_REQUEST_MULTIPLE_ROUTES:
                // One Route per route_request, in node-list order, each parsed with its own
                // attributes over the single-route defaults.
                for (int routeIndex = 0; routeIndex < nodes.getLength(); routeIndex++) {
                    XMLElement routeNode = (XMLElement) nodes.item(routeIndex);
                    routes.add(getRoute(routeNode));
                }
                break;
            default:
        }
    }

    /**
     * Created once under the class lock and then returned as the same instance every time, so a
     * change a caller makes to it shows through every Properties that uses it as defaults.
     */
    public static synchronized Properties getDefaultSingleRouteProperties() {
        if (defaultProperties == null) {
            defaultProperties = new Properties();
            defaultProperties.setProperty("vendor", "Oracle");
            defaultProperties.setProperty("id", "0");
            defaultProperties.setProperty("route_preference",
                                          "shortest");
            defaultProperties.setProperty("road_preference",
                                          "highway");
            defaultProperties.setProperty("return_driving_directions",
                                          "false");
            defaultProperties.setProperty("return_hierarchical_directions",
                                          "false");
            defaultProperties.setProperty("return_locations",
                                          "false");
            defaultProperties.setProperty("return_subroutes",
                                          "true");
            defaultProperties.setProperty("return_route_geometry",
                                          "false");
            defaultProperties.setProperty("return_subroute_geometry",
                                          "false");
            defaultProperties.setProperty("return_segment_geometry",
                                          "false");
            defaultProperties.setProperty("return_detailed_geometry",
                                          "false");
            defaultProperties.setProperty("language",
                                          "english");
            defaultProperties.setProperty("return_segment_edge_ids",
                                          "false");
            defaultProperties.setProperty("return_route_edge_ids",
                                          "false");
            defaultProperties.setProperty("return_subroute_edge_ids",
                                          "false");
            defaultProperties.setProperty("distance_unit",
                                          "mile");
            defaultProperties.setProperty("time_unit",
                                          "minute");
            defaultProperties.setProperty("pre_geocoded_locations",
                                          "false");
            defaultProperties.setProperty("vehicle_type",
                                          "auto");
            defaultProperties.setProperty("length_unit",
                                          "us");
            defaultProperties.setProperty("weight_unit",
                                          "us");
        }
        return defaultProperties;
    }

    /**
     * Holds fewer keys than the single-route set: no direction, geometry or edge-id flags, but a
     * sort_by_distance flag.
     */
    public static synchronized Properties getDefaultBatchRouteProperties() {
        if (defaultBatchProperties == null) {
            defaultBatchProperties = new Properties();
            defaultBatchProperties.setProperty("vendor", "Oracle");
            defaultBatchProperties.setProperty("id", "1");
            defaultBatchProperties.setProperty("route_preference",
                                               "shortest");
            defaultBatchProperties.setProperty("road_preference",
                                               "highway");
            defaultBatchProperties.setProperty("distance_unit",
                                               "mile");
            defaultBatchProperties.setProperty("time_unit",
                                               "minute");
            defaultBatchProperties.setProperty("sort_by_distance",
                                               "false");
            defaultBatchProperties.setProperty("pre_geocoded_locations",
                                               "false");
        }
        return defaultBatchProperties;
    }

    /**
     * The vendor passed on is the request's vendor attribute if present, else the default through
     * the wrapped Properties.
     */
    private Route getRoute(XMLElement routeRequest) {
        Properties props = getRequestProperties(routeRequest);
        ArrayList<Waypoint> waypoints = getWaypoints(routeRequest, props.getProperty("vendor"));
        return new Route(SINGLE_ROUTE_REQUEST,props,waypoints);
    }

    private Route getBatchRoute(XMLElement routeRequest) {
        // No attributes are read from the batch element itself, so every property of this route
        // comes from the batch defaults.
        Properties props = new Properties(getDefaultBatchRouteProperties());
        ArrayList<Waypoint> waypoints = getWaypoints(routeRequest, props.getProperty("vendor"));
        return new Route(BATCH_ROUTE_REQUEST_MULTIPLE_END_POINTS,props,waypoints);
    }

    private Properties getRequestProperties(XMLElement routeRequest) {
        String[] attributes = new String[]{"vendor",
            "id", "route_preference", "road_preference",
            "return_driving_directions",
            "return_hierarchical_directions",
            "return_locations", "return_subroutes",
            "return_route_geometry",
            "return_subroute_geometry",
            "return_segment_geometry",
            "return_detailed_geometry",
            "language",
            "return_segment_edge_ids",
            "return_route_edge_ids",
            "return_subroute_edge_ids",
            "distance_unit",
            "time_unit",
            "pre_geocoded_locations",
            "length_unit",
            "weight_unit",
            "vehicle_type",
            "truck_type",
            "truck_height",
            "truck_length",
            "truck_per_axle_weight",
            "truck_weight",
            "truck_width"
            };
        // Truck attributes have no default, so when one is absent getProperty returns null and the
        // log line shows null.
        Properties props = new Properties(getDefaultSingleRouteProperties());

        for (int i = 0; i < attributes.length; i++) {
            // The path '@name' selects that attribute on routeRequest itself; e.g.
            // route_preference="fastest" is set on props and hides the 'shortest' default, while a
            // missing attribute leaves the default visible.
            if(!setProperty(props,attributes[i],"@"+attributes[i],routeRequest))
            logger.finest(attributes[i] + " attr not provided in request. Using default: " + props.getProperty(attributes[i]));
        }
        return props;
    }

    /**
     * Writes to props only when the path matches and reports whether it did, so a default is never
     * overwritten by an absent attribute.
     */
    private boolean setProperty(Properties props,String name, String path, XMLElement elem) {
        Node node = XMLUtil.getFirstNode(elem, path);
        if (node != null) {
            props.setProperty(name,node.getTextContent());
            return true;
        }
        return false;
    }

    private ArrayList<Waypoint> getWaypoints(XMLElement node,String vendor) {
        ArrayList<Waypoint> wpts = new ArrayList<Waypoint>();
        // XPath union of both element kinds at any depth under node, gathering pre-geocoded and
        // input locations into one list.
        NodeList locs = XMLUtil.getAllNodes(node,
                                            "descendant::" + "pre_geocoded_location | descendant::" + "input_location");
        for (int j = 0; j < locs.getLength(); j++) {
            XMLElement loc = (XMLElement)locs.item(j);
            // Each location element is turned into form data by GeocodeRequestOptions and wrapped
            // as a Waypoint.
            wpts.add(new Waypoint(GeocodeRequestOptions.getFormData(loc, GeocodeRequestOptions.getLocationProperties(loc))));
        }
        return wpts;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public int getRouteRequestType() {
        return routeRequestType;
    }

}
