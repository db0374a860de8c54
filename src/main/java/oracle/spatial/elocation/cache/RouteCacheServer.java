package oracle.spatial.elocation.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.routing.Route;
import oracle.spatial.elocation.dispatcher.routing.RouteRequestOptions;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the geometries of computed routes under geometry ids, so that feature-on-image and figure
 * requests can draw them later. An id names the route by its preferences and locations (see
 * routing.Route.getRouteIDs), which lets Dispatcher.buildRequestFromRouteId compute the route
 * again when its id is no longer cached. The thread drops geometries older than a day.
 */
public class RouteCacheServer extends Thread {
    private static Logger log = Logger.getLogger(RouteCacheServer.class.getName());
    private static final long LIFETIME = 24L * 60 * 60 * 1000;
    private static final long SWEEP_INTERVAL = 60 * 1000;
    private static RouteCacheServer instance = null;

    private final Map<String, CachedRoute> cache = new ConcurrentHashMap<String, CachedRoute>();
    private volatile boolean run = true;

    /** The running cache server; a new one is started after the last was marked dead. */
    public static synchronized RouteCacheServer getInstance() {
        // A server marked dead leaves its loop after its next sleep. A fresh one, with an empty
        // cache, takes its place.
        if (instance == null || !instance.run) {
            instance = new RouteCacheServer();
            // As a daemon thread, the sweeper never keeps the JVM from exiting.
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    public void markDead() {
        run = false;
    }

    public void run() {
        while (run) {
            try {
                // An interrupt only ends the sleep early. The loop goes on until markDead.
                sleep(SWEEP_INTERVAL);
            } catch (InterruptedException ie) {
            }
            long now = System.currentTimeMillis();
            // LIFETIME is 24 × 60 × 60 × 1000 = 86,400,000 ms. Sweeps come once a minute, so an
            // entry may live up to a minute longer than that.
            cache.values().removeIf(r -> now - r.getCreated() > LIFETIME);
        }
    }

    /**
     * Caches the geometries of a provider route (route geometry, then one per leg) and returns
     * their ids in the same order.
     */
    public ArrayList saveRoutesToCache(Route route, ArrayList routes, ArrayList routeMBRs) throws LBSException {
        return save(route.getRouteIDs(), routes);
    }

    /** The same for a route_request (or batch_route_request) element of the default protocol. */
    public ArrayList saveRoutesToCache(XMLElement routeRequest, ArrayList routes, ArrayList routeMBRs) throws LBSException {
        return save(getRouteIDs(routeRequest), routes);
    }

    public CachedRoute getRouteGeometry(String id) {
        return id == null ? null : cache.get(id);
    }

    private ArrayList<String> save(List<String> ids, ArrayList routes) {
        ArrayList<String> saved = new ArrayList<String>();
        // Ids and geometries are paired by index, and extra entries of the longer list are
        // ignored. A repeated id replaces the older geometry and restarts its age.
        for (int i = 0; i < ids.size() && i < routes.size(); i++) {
            cache.put(ids.get(i), new CachedRoute((String) routes.get(i)));
            saved.add(ids.get(i));
        }
        log.finest("Cached route geometries " + saved);
        return saved;
    }

    /**
     * Ids of a route_request: locations with coordinates or addresses as routing.Route gives them
     * (latitude|longitude pairs), pre-geocoded locations as edge_id|percent|side triples.
     */
    private static List<String> getRouteIDs(XMLElement request) throws LBSException {
        // a document of its own, so that the options read this request only
        XMLElement own = XMLUtil.parseXMLStr(XMLUtil.getStringFromElement(request));
        // Only the first route of the request gets ids.
        List<Route> routes = new RouteRequestOptions(own).getRoutes();
        if (routes.isEmpty()) {
            return new ArrayList<String>();
        }
        Route route = routes.get(0);
        NodeList edges = XMLUtil.getAllNodes(own, "descendant::pre_geocoded_location");
        // The edge-based ids are built only when every waypoint has a pre_geocoded_location.
        if (edges.getLength() == 0 || edges.getLength() != route.getWaypoints().size()) {
            return route.getRouteIDs();
        }
        // Each id starts with route_preference|road_preference. With locations A, B and C the ids
        // are prefs+A+B+C, then prefs+A+B and prefs+B+C.
        String prefs = route.getProperties().getProperty("route_preference") + "|"
                + route.getProperties().getProperty("road_preference");
        String[] locations = new String[edges.getLength()];
        StringBuilder whole = new StringBuilder(prefs);
        for (int i = 0; i < locations.length; i++) {
            XMLElement loc = (XMLElement) edges.item(i);
            locations[i] = "|" + text(loc, "edge_id") + "|" + text(loc, "percent") + "|" + text(loc, "side");
            whole.append(locations[i]);
        }
        List<String> ids = new ArrayList<String>();
        ids.add(whole.toString());
        // Leg ids are added only for three or more locations. With two, the single leg's id would
        // equal the whole route's id.
        for (int i = 0; locations.length > 2 && i + 1 < locations.length; i++) {
            ids.add(prefs + locations[i] + locations[i + 1]);
        }
        return ids;
    }

    private static String text(XMLElement loc, String child) {
        Node n = XMLUtil.getFirstNode(loc, child);
        // A missing child gives an empty field, so every location keeps three fields.
        return n == null ? "" : n.getTextContent().trim();
    }
}
