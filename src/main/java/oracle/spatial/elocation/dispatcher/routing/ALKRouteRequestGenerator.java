/*
 * Builds the request properties sent to an ALK routing server for one route, picked by index from
 * the request options. getRouteRequestProperties first calls getRoutePathProperties. That method
 * geocodes, through the dispatcher, any waypoint not yet geocoded, joins the lon/lat strings with
 * semicolons into "stops", and maps the route's vehicle, route, road and distance preferences to
 * ALK values. The request then adds fixed report names and a language code. A pre-geocoded
 * waypoint makes the whole call fail with an LBSException.
 */
package oracle.spatial.elocation.dispatcher.routing;

import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;

/**
 * Generate the routing request properties for ALK routing service based on the
 * route parameters.
 */
public class ALKRouteRequestGenerator extends RouteRequestGenerator {

  public ALKRouteRequestGenerator(RouteRequestOptions roptions) {
    super(roptions);
  }

  public Properties getRoutePathProperties(int i) throws LBSException {

    Route r = getRouteOptions().getRoutes().get(i);

    Properties routePathProps = new Properties();
    Properties rprops = r.getProperties();
    ArrayList waypointList = r.getWaypoints();
    StringBuffer stopsPath = new StringBuffer("");
    Waypoint waypoint;
    // Waypoints are visited in list order, so the stop order follows the route's waypoint order.
    for (int j = 0; j < waypointList.size(); j++) {
      waypoint = (Waypoint) waypointList.get(j);
      if (waypoint.isPreviouslyGeocoded()) {
        // Dont expect these for ALK so throw a error.
        throw new LBSException("Pre-geocoded locations not "
            + "supported by ALK Server.");
      } else {
        if (!waypoint.isGeocoded()) {
          Dispatcher.geocode(waypoint);
        }
        stopsPath.append(waypoint.getLonLatString());
        stopsPath.append(";");
      }
    }

    // Each stop appends a trailing ";", which is removed here, so two stops give "a;b". An empty
    // waypoint list leaves "stops" as an empty string.
    if ((stopsPath.length() > 0)
        && (stopsPath.charAt(stopsPath.length() - 1) == ';')) {
      stopsPath.deleteCharAt(stopsPath.length() - 1);
    }
    routePathProps.setProperty("stops", stopsPath.toString());
    routePathProps.setProperty("vehType", getVehicleType(rprops
        .getProperty("vehicle_type")));
    routePathProps.setProperty("routeType", getRoutePreference(rprops
        .getProperty("route_preference")));
    routePathProps.setProperty("hwyOnly", getRoadPreference(rprops
        .getProperty("road_preference")));
    routePathProps.setProperty("distUnits", getDistanceUnit(rprops
        .getProperty("distance_unit")));

    return routePathProps;
  }

  public Properties getRouteRequestProperties(int i) throws LBSException {
    Route r = getRouteOptions().getRoutes().get(i);

    Properties requestProps = getRoutePathProperties(i);
    Properties rprops = r.getProperties();
    // Every request asks for both the mileage and the directions reports.
    requestProps.setProperty("reports", "Mileage,Directions");
    requestProps.setProperty("lang", getLanguageCode(rprops
        .getProperty("language")));
    return requestProps;
  }

  private String getRoutePreference(String rpref) {
    // Any value other than "fastest", including null, maps to "Shortest", since equalsIgnoreCase
    // returns false for a null argument.
    if ("fastest".equalsIgnoreCase(rpref)) {
      return "Practical";
    }
    // shortest
    return "Shortest";
  }

  private String getRoadPreference(String rpref) {
    String roadPref;
    if ("highway".equalsIgnoreCase(rpref)) {
      roadPref = "true";
    } else {
      // Any further road preferences.
      roadPref = "false";
    }
    return roadPref;
  }

  private String getVehicleType(String vtype) {
    String ptype;
    if ("truck".equalsIgnoreCase(vtype)) {
      ptype = "truck";
    } else {
      // Any further vehicle types.
      ptype = "auto";
    }
    return ptype;
  }

  private String getDistanceUnit(String distUnit) {
    if ("mile".equalsIgnoreCase(distUnit)) {
      return "Miles";
    }
    // km
    return "Kilometers";
  }

  /**
   * An unknown or null language falls back to "enus", the same code as English.
   */
  protected String getLanguageCode(String lang) {
    if ("English".equalsIgnoreCase(lang)) {
      return "enus";
    } else if ("French".equalsIgnoreCase(lang)) {
      return "fr";
    } else if ("Italian".equalsIgnoreCase(lang)) {
      return "it";
    } else if ("German".equalsIgnoreCase(lang)) {
      return "de";
    } else if ("Spanish".equalsIgnoreCase(lang)) {
      return "es";
    }
    return "enus";
  }
}
