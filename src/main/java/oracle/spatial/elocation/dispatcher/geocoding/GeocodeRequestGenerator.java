/*
 * Base for generators that turn a parsed GeocodeRequestOptions into one request per waypoint;
 * subclasses supply the parameters, while the index-based getters here read the same waypoint
 * list.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.Properties;

public abstract class GeocodeRequestGenerator
{

	private GeocodeRequestOptions geocodeOptions;

	public GeocodeRequestGenerator(GeocodeRequestOptions geocodeOptions)
	{
		this.geocodeOptions = geocodeOptions;
	}

	public abstract Properties getGeocodeRequestProperties(int geocodeRequestPosition);

	public GeocodeRequestOptions getGeocodeOptions()
	{
		return geocodeOptions;
	}

	public String getId(int i)
	{
		return geocodeOptions.getWaypoints().get(i).getId();
	}

	public int getGeocodeLength()
	{
		// A null list counts as zero waypoints, so the caller's per-waypoint loop runs no times.
		if (geocodeOptions.getWaypoints() != null) {
			return geocodeOptions.getWaypoints().size();
		} else {
			return 0;
		}
	}

}
