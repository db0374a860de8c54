/*
 * Turns one route or sub-route element of a route_response into display values. The constructor
 * reads each attribute once and falls back to a default when a number does not parse. It also
 * picks the geometry path, the MBR and the segment list. The getters then only format these
 * fields, converting distance units in formatDistance and time units by minute arithmetic.
 */
package oracle.spatial.elocation.client;

import java.text.DecimalFormat;
import java.util.Hashtable;

import oracle.spatial.elocation.dispatcher.routing.RouterAgent;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A route or sub-route of a route_response as RouterClient shows it: distance, driving time,
 * directions, MBR and coordinates.
 */
public class Route
{
  public enum RouteType { MAIN_ROUTE, SUB_ROUTE }

  private static final double KM_PER_MILE = 1.609344;

  private int id;
  private double distance = -1;
  private String distanceUnit;
  private double time;
  private String timeUnit;
  private String coordinates;
  private double[] mbr;
  private NodeList segments;
  private Hashtable subRouteList = null;

  public Route(XMLElement routeElem, RouteType type)
  {
    try {
      // An id that is missing or not an integer leaves the id at 0.
      id = Integer.parseInt(routeElem.getAttribute("id").trim());
    } catch (NumberFormatException e) {
      id = 0;
    }
    try {
      // A missing attribute reads as an empty string, which parseDouble rejects, so distance falls
      // back to -1, the marker for no distance.
      distance = Double.parseDouble(routeElem.getAttribute("distance"));
    } catch (NumberFormatException e) {
      distance = -1;
    }
    distanceUnit = routeElem.getAttribute("distance_unit");
    try {
      // An unparseable time counts as 0.
      time = Double.parseDouble(routeElem.getAttribute("time"));
    } catch (NumberFormatException e) {
      time = 0;
    }
    timeUnit = routeElem.getAttribute("time_unit");

    // Main routes and sub-routes name their geometry element differently; coordinates stay null
    // when the path is absent.
    String geometry = type == RouteType.MAIN_ROUTE ? "route_geometry" : "subroute_geometry";
    Node coords = XMLUtil.getFirstNode(routeElem, geometry + "/LineString/coordinates");
    coordinates = coords == null ? null : coords.getTextContent().trim();

    String[] m = routeElem.getAttribute("mbr").split(",");
    // Only an mbr attribute with exactly four comma-separated parts is used. Otherwise the box is
    // computed from the coordinates, and it stays null when there are none.
    if (m.length == 4) {
      mbr = new double[4];
      for (int i = 0; i < 4; i++)
        mbr[i] = Double.parseDouble(m[i]);
    } else if (coordinates != null) {
      mbr = RouterAgent.getRouteMBR(RouterAgent.parseCoordinates(coordinates, ", \n\t\r\f"));
    }

    // a route with sub-routes holds its segments in them
    segments = XMLUtil.getAllNodes(routeElem, "segment");
    // Direct segment children come first; with none, every descendant segment is taken, which
    // gathers the segments of all sub-routes in document order.
    if (segments.getLength() == 0)
      segments = XMLUtil.getAllNodes(routeElem, "descendant::segment");
  }

  public int getId()
  {
    return id;
  }

  /** The distance in the route's unit; -1 when the route has none. */
  public double getRouteDistance()
  {
    return distance;
  }

  public String getDistanceAsString(boolean isMetric)
  {
    return formatDistance(distance, isMetric);
  }

  /** The driving time in hours and minutes, e.g. "1 hr 5 min". */
  public String getDrivingTimeAsString()
  {
    double minutes = time;
    // A unit other than hour or second is taken as minutes. Example: time 1.1 with unit hour gives
    // 66 minutes, printed as 1 hr 6 min.
    if ("hour".equalsIgnoreCase(timeUnit))
      minutes = time * 60;
    else if ("second".equalsIgnoreCase(timeUnit))
      minutes = time / 60;
    long total = Math.round(minutes);
    return total >= 60 ? (total / 60) + " hr " + (total % 60) + " min" : total + " min";
  }

  /** One numbered table row per segment: its instruction and distance. */
  public String getDrivingDirectionsAsHTMLTable(boolean isMetric)
  {
    StringBuffer sb = new StringBuffer("<table class='OraInstructionText'>");
    for (int i = 0; i < segments.getLength(); i++) {
      XMLElement seg = (XMLElement) segments.item(i);
      double d;
      try {
        // A segment without a parsable distance shows as 0.
        d = Double.parseDouble(seg.getAttribute("distance"));
      } catch (NumberFormatException e) {
        d = 0;
      }
      sb.append("<tr><td>").append(i + 1).append("</td><td>")
        .append(XMLUtil.escape(seg.getAttribute("instruction"))).append("</td><td>")
        .append(formatDistance(d, isMetric)).append("</td></tr>");
    }
    return sb.append("</table>").toString();
  }

  /** {minx, miny, maxx, maxy}; null when the route has no geometry. */
  public double[] getRouteMBR()
  {
    return mbr;
  }

  public String getRouteCoordinatesAsString()
  {
    return coordinates;
  }

  public void setSubRouteList(Hashtable subRouteList)
  {
    this.subRouteList = subRouteList;
  }

  public Hashtable getSubRouteList()
  {
    return subRouteList;
  }

  // A distance in the route's unit, shown in km (metric) or miles.
  private String formatDistance(double d, boolean isMetric)
  {
    double km = d;
    // Any unit other than mile or meter is taken as kilometres. Example: 10 with unit mile is
    // 16.09344 km, printed metric as 16.09 km or converted back as 10 miles.
    if ("mile".equalsIgnoreCase(distanceUnit))
      km = d * KM_PER_MILE;
    else if ("meter".equalsIgnoreCase(distanceUnit))
      km = d / 1000;
    DecimalFormat f = new DecimalFormat("0.##");
    return isMetric ? f.format(km) + " km" : f.format(km / KM_PER_MILE) + " miles";
  }
}
