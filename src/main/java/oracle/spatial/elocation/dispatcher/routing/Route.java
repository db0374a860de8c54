/*
 * Holds one requested route: its type code, its option properties and its ordered waypoints. It
 * also builds pipe-separated text ids from the route and road preferences plus waypoint
 * coordinates. Any waypoint not yet geocoded is passed to the dispatcher's geocode before its
 * coordinates are read.
 */
package oracle.spatial.elocation.dispatcher.routing;

import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.Logger;

public class Route {

    private static final String PIPE = "|";
    private static Logger logger = Logger.getLogger(Route.class.getName());

    private int routeType;
    private Properties properties;
    private ArrayList<Waypoint> waypoints;

    /**
     * The properties and waypoint list are stored by reference, so later changes by the caller
     * show through the getters.
     */
    public Route(int routeType, Properties properties, ArrayList<Waypoint> waypoints) {
        this.routeType = routeType;
        this.properties = properties;
        this.waypoints = waypoints;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * Returns a list of ids for each request.
     * The route_preference and road_preference can
     * define a structure of the id.
     *<br> Example Route
     * route_preference | road_preference
     * However if there are waypoints, it results with a different structure
     * for example:
     * <br>Waypoints defined: start 20, 21 | middle 22, 23 | end 24, 25
     * <br>Result:
     * <br> route_preference | road_preference | 20 | 21 | 22 | 23 | 24 | 25
     * <br> route_preference | road_preference | 20 | 21 | 22 | 23
     * <br> route_preference | road_preference | 22 | 23 | 24 | 25
     * @return ArrayList<String>
     * @throws LBSException
     */
    public ArrayList<String> getRouteIDs() throws LBSException {
        ArrayList<String>  ids = new ArrayList<String>(); 
        StringBuffer routeProperties = new StringBuffer();
        
        routeProperties.append(properties.getProperty("route_preference") + PIPE);
        routeProperties.append(properties.getProperty("road_preference"));

        // The summary is a separate copy, so routeProperties stays the bare prefix that each
        // per-leg id starts from.
        StringBuffer idSummary = new StringBuffer(routeProperties);
        // A placeholder reserves index 0 and is replaced by the finished summary after the loop,
        // which keeps the summary ahead of the per-leg ids.
        ids.add(idSummary.toString());
        
        try {
            StringBuffer idWhole;
            String lat = null;
            String lon = null;
            String lat2 = null;
            String lon2 = null;
            Waypoint w1;
            Waypoint w2;
            // Each pass covers one leg, from waypoint w to w+1. With waypoints A, B and C it runs
            // twice, adding A and then B to the summary and building ids for legs A-B and B-C.
            for(int w = 0; w < waypoints.size() - 1; w++) {
                w1 = waypoints.get(w);
                w2 = waypoints.get(w + 1);
                
                if (!w1.isGeocoded()) {
                    Dispatcher.geocode(w1);
                }
                if (!w2.isGeocoded()) {
                    Dispatcher.geocode(w2);
                }
                lat = w1.getLatitude();
                lon = w1.getLongitude();
                lat2 = w2.getLatitude();
                lon2 = w2.getLongitude();
                
                idWhole = new StringBuffer(routeProperties);
                idWhole.append(PIPE+lat);
                idWhole.append(PIPE+lon);
                idWhole.append(PIPE+lat2);
                idWhole.append(PIPE+lon2);
                idSummary.append(PIPE+lat);
                idSummary.append(PIPE+lon);
                
                //adds this id only if multiple waypoints are defined
                if (waypoints.size() > 2) {
                    ids.add(idWhole.toString());
                }
            }
            // The last waypoint is appended only here, since the loop adds just each leg's start.
            // With fewer than two waypoints the loop never runs and the text null is appended for
            // both values.
            idSummary.append(PIPE+lat2);
            idSummary.append(PIPE+lon2);
            ids.set(0, idSummary.toString());
        } catch (Exception e) {
            logger.error("Error generating route IDs. " + e.getMessage()); 
            throw new LBSException("Error generating route IDs. " + e.getMessage(), e);
        }
        return ids;
    }
}
