package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.Properties;

/**
 * Turns each waypoint of the options into request properties. Exactly one key, prox or searchtext,
 * is set, and both take the same waypoint.toString() text.
 */
public class NokiaGeocodeRequestGenerator extends GeocodeRequestGenerator
{

  public NokiaGeocodeRequestGenerator(GeocodeRequestOptions options)
  {
    super(options);
  }

  /**
   * A waypoint with both coordinates becomes a reverse lookup around "lat,lon" (prox); otherwise
   * its address text is the free-text query (searchtext).
   */
  public Properties getGeocodeRequestProperties(int index)
  {
    Properties properties = new Properties();
    Waypoint waypoint = getGeocodeOptions().getWaypoints().get(index);
    if (waypoint.isGeocoded())
    {
      properties.setProperty("prox", waypoint.toString());
    }
    else
    {
      properties.setProperty("searchtext", waypoint.toString());
    }
    return properties;
  }
}
