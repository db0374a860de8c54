/*
 * Turns one waypoint of the geocode options into query properties: a waypoint with both
 * coordinates sets _URLPARAMS_ to /xml and sends its string form as point, while any other
 * waypoint becomes a free-text query limited to one result.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.Properties;

public class TomTomGeocodeRequestGenerator extends GeocodeRequestGenerator
{

  public TomTomGeocodeRequestGenerator(GeocodeRequestOptions options)
  {
    super(options);
  }

  public Properties getGeocodeRequestProperties(int index)
  {
    Properties properties = new Properties();
    Waypoint waypoint = getGeocodeOptions().getWaypoints().get(index);
    if ((waypoint.getLatitude() != null) && (waypoint.getLongitude() != null))
    {
      properties.setProperty("_URLPARAMS_", "/xml");
      properties.setProperty("point", waypoint.toString());
    }
    else
    {
      properties.setProperty("query", waypoint.toString());
      properties.setProperty("maxResults", "1");
    }
    return properties;
  }
}
