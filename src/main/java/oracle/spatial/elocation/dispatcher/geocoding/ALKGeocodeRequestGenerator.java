/*
 * Turns one waypoint of the parsed geocode request into the query parameters of one GET request;
 * ALKGeocoderAgent calls it once per waypoint index.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.Properties;

public class ALKGeocodeRequestGenerator extends GeocodeRequestGenerator
{

	public ALKGeocodeRequestGenerator(GeocodeRequestOptions geocodeOptions)
	{
		super(geocodeOptions);
	}

	public Properties getGeocodeRequestProperties(int index)
	{
		Properties props = new Properties();
		Waypoint wp = getGeocodeOptions().getWaypoints().get(index);
		props.setProperty("list", "3");
		// Coordinates win over the address: when both are present, street, city, state and zip are
		// not sent at all.
		if( wp.getLatitude() != null && wp.getLongitude() != null) { 
			props.setProperty("coords", wp.getLonLatString());
		} 
		else {
			if( wp.getStreet() != null ) 
				props.setProperty("street", wp.getStreet());
			if( wp.getCity() != null ) 
				props.setProperty("city", wp.getCity());
			if( wp.getState() != null ) 
				props.setProperty("state", wp.getState());
			if( wp.getZip() != null ) 
				props.setProperty("zip", wp.getZip());
		}
		return props;
	}

}
