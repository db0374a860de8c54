/*
 * Builds the request properties for a TomTom routing call from one parsed route. The URL path
 * joins the waypoints with colons, then adds a route type and an xml format segment; language and
 * pathPoints are set as further parameters. Waypoints not yet geocoded are geocoded through the
 * Dispatcher first, and pre-geocoded waypoints stop the call with an LBSException.
 */
package oracle.spatial.elocation.dispatcher.routing;

import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;

public class TomTomRouteRequestGenerator extends RouteRequestGenerator{
    public TomTomRouteRequestGenerator(RouteRequestOptions requestOptions) {
        super(requestOptions);
    }

    @Override
    public Properties getRouteRequestProperties(int index) throws LBSException {
            // index must lie within the parsed route list, or get throws
            // IndexOutOfBoundsException.
            Route route = getRouteOptions().getRoutes().get(index);
            Properties props = new Properties();
            Properties options = route.getProperties();
            ArrayList<Waypoint> waypoints = route.getWaypoints();

            // Starts with '/' and adds each waypoint's text followed by ':'; e.g. waypoints A and
            // B with route_preference 'fastest' end as '/A:B/Quickest/xml'.
            StringBuffer request = new StringBuffer("/");
            for (int i = 0; i < waypoints.size(); i++) {
                Waypoint wpt = waypoints.get(i);
                if (wpt.isPreviouslyGeocoded())
                    throw new LBSException("Pre-geocoded locations not supported by TomTom Server.");
                if (!wpt.isGeocoded())
                    Dispatcher.geocode(wpt);
                request.append(wpt.toString());
                request.append(":");
            }
            // Drops the separator after the last waypoint; with no waypoints the buffer is only
            // '/' and nothing is removed.
            if(request.length()>0 && request.charAt(request.length()-1)==':')
                request.deleteCharAt(request.length()-1);
            request.append("/").append(getRoutePreference(options.getProperty("route_preference"))).append("/xml");
            props.setProperty("_URLPARAMS_",request.toString());
            props.setProperty("language",getLanguageCode(options.getProperty("language")));
            props.setProperty("pathPoints","18:abs");
            return props;
    }

    /**
     * Any value other than 'fastest' in any letter case, null included, maps to Shortest.
     */
    private String getRoutePreference(String pref){
        String result = "Shortest";
        if("fastest".equalsIgnoreCase(pref))
            result = "Quickest";
        return result;
    }
}
