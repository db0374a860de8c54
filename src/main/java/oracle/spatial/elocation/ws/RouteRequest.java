/*
 * Carries a route request that JAXB binds to XML, made of route options and an ordered list of
 * locations, and copies it into a DOM element. setOptions and setLocations must both have been
 * called before createXMLChild. That method writes the options as attributes of the given root,
 * then appends one child element per location and lets each location fill its own child. Failures
 * from free-style and pre-geocoded locations are rethrown with a route error message built from
 * the options id, while failures from plain locations pass through unchanged.
 */
package oracle.spatial.elocation.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.XMLUtil;

import org.w3c.dom.Element;

@XmlRootElement(name = "RouteRequest", namespace = "http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "routeRequest", propOrder = { "options", "locations" })
public class RouteRequest {

	// Listed first in propOrder, so the options element comes before the locations in the bound
	// XML.
	@XmlElement(required = true)
	private RouteOptions options;

	// The element name picks the concrete subclass: on unmarshal a FreeStyleLocation element
	// becomes a FreeStyleLocation, and on marshal each list entry is written under the name that
	// matches its class.
	@XmlElements({
			@XmlElement(name = "FreeStyleLocation", type = FreeStyleLocation.class),
			@XmlElement(name = "Location", type = Location.class),
			@XmlElement(name = "PreGeocodedLocation", type = PreGeocodedLocation.class) })
	private List<GenericLocation> locations;

	/**
	 * @param options
	 *            the options to set
	 */
	public void setOptions(RouteOptions options) {
		this.options = options;
	}

	/**
	 * @return the options
	 */
	public RouteOptions getOptions() {
		return options;
	}

	/**
	 * @param locations
	 *            the locations to set
	 */
	public void setLocations(List<GenericLocation> locations) {
		this.locations = locations;
	}

	// Adds attributes and children to root and returns that same root, not a new element. Options
	// are read without a null check, so setOptions must have run first, and locations must
	// likewise be non-null; an empty list just yields no location children.
	public Element createXMLChild(Element root) throws LBSException {
		Element child;
		// Each option becomes an attribute only when its getter returns non-null; for example an
		// unset language leaves no language attribute at all rather than the text null.
		addNotNullAttribute(root, "id", options.getId());
		addNotNullAttribute(root, "pre_geocoded_locations",
				options.isPreGeocodedLocations());
		addNotNullAttribute(root, "route_preference",
				options.getRoutePreference());
		addNotNullAttribute(root, "road_preference", options.getRoadPreference());
		addNotNullAttribute(root, "optimize_route", options.isOptimizeRoute());
		addNotNullAttribute(root, "route_type", options.getRouteType());
		addNotNullAttribute(root, "driving_directions_detail", options.getDrivingDirectionsDetail());
		addNotNullAttribute(root, "language", options.getLanguage());
		addNotNullAttribute(root, "distance_unit", options.getDistanceUnit());
		addNotNullAttribute(root, "length_unit", options.getLengthUnit());
		addNotNullAttribute(root, "time_unit", options.getTimeUnit());
		addNotNullAttribute(root, "weight_unit", options.getWeightUnit());
		addNotNullAttribute(root, "return_locations", options.isReturnLocations());
		addNotNullAttribute(root, "return_subroutes", options.isReturnSubroutes());
		addNotNullAttribute(root, "return_driving_directions", options.isReturnDrivingDirections());
		addNotNullAttribute(root, "return_hierarchical_directions", options.isReturnHierarchicalDirections());
		addNotNullAttribute(root, "return_route_geometry", options.isReturnRouteGeometry());
		addNotNullAttribute(root, "return_subroute_geometry", options.isReturnSubrouteGeometry());
		addNotNullAttribute(root, "return_segment_geometry", options.isReturnSegmentGeometry());
		addNotNullAttribute(root, "return_detailed_geometry", options.isReturnDetailedGeometry());
		addNotNullAttribute(root, "return_route_edge_ids", options.isReturnRouteEdgeIds());
		addNotNullAttribute(root, "return_subroute_edge_ids", options.isReturnSubrouteEdgeIds());
		addNotNullAttribute(root, "return_segment_edge_ids", options.isReturnSegmentEdgeIds());
		addNotNullAttribute(root, "vehicle_type", options.getVehicleType());
		// Truck attributes are added only for the vehicle type truck; a null truck type is omitted.
		if(options.getVehicleType() == RouteOptions.VehicleType.truck) {
			addNotNullAttribute(root, "truck_type", options.getTruckType());			
			addNotNullAttribute(root, "truck_height", options.getTruckHeight());
			addNotNullAttribute(root, "truck_length", options.getTruckLength());
			addNotNullAttribute(root, "truck_per_axle_weight", options.getTruckPerAxleWeight());
			addNotNullAttribute(root, "truck_weight", options.getTruckWeight());
			addNotNullAttribute(root, "truck_width", options.getTruckWidth());
		}
		
		// Each location becomes a start_location, end_location or location child element
		for (GenericLocation currentGenericLocation : locations) {

			// The start flag is tested before the end flag, so a location marked as both becomes
			// start_location. A GenericLocation of any type other than the three handled here
			// matches no branch and adds no child.
			if (currentGenericLocation instanceof Location) {
				Location currentLocation = (Location) currentGenericLocation;
				if (currentLocation.isStartLocation()) {
					child = XMLUtil.addChild(root, "start_location", null);
					currentLocation.createXMLChild(child);
				} else if (currentLocation.isEndLocation()) {
					child = XMLUtil.addChild(root, "end_location", null);
					currentLocation.createXMLChild(child);
				} else {
					child = XMLUtil.addChild(root, "location", null);
					currentLocation.createXMLChild(child);
				}
				continue;
			}

			// Unlike the Location branch, an LBSException here is replaced by one whose message is
			// the route error XML for this request's id, with the original exception kept as the
			// cause.
			if (currentGenericLocation instanceof FreeStyleLocation) {
				FreeStyleLocation currentLocation = null;
				try {
					currentLocation = (FreeStyleLocation) currentGenericLocation;
					if (currentLocation.isStartLocation()) {
						child = XMLUtil.addChild(root, "start_location", null);
						currentLocation.createXMLChild(child);
					} else if (currentLocation.isEndLocation()) {
						child = XMLUtil.addChild(root, "end_location", null);
						currentLocation.createXMLChild(child);
					} else {
						child = XMLUtil.addChild(root, "location", null);
						currentLocation.createXMLChild(child);
					}
				} catch (LBSException e) {
					throw new LBSException(getDefaultRouteError(options.getId()), e);

				}
				continue;
			}

			// Same child naming and same error wrapping as the free-style branch.
			if (currentGenericLocation instanceof PreGeocodedLocation) {
				PreGeocodedLocation currentLocation = null;
				try {
					currentLocation = (PreGeocodedLocation) currentGenericLocation;
					if (currentLocation.isStartLocation()) {
						child = XMLUtil.addChild(root, "start_location", null);
						currentLocation.createXMLChild(child);
					} else if (currentLocation.isEndLocation()) {
						child = XMLUtil.addChild(root, "end_location", null);
						currentLocation.createXMLChild(child);
					} else {
						child = XMLUtil.addChild(root, "location", null);
						currentLocation.createXMLChild(child);
					}
				} catch (LBSException e) {
					throw new LBSException(getDefaultRouteError(options.getId()), e);
				}
				continue;
			}
		}

		return root;
	}

	// Builds the error response text by string concatenation, so the id is inserted exactly as
	// given and a null id appears as the word null.
	private String getDefaultRouteError(String id) {
		return "<route_response><router_error error_msg=\"Error processing route.\" id=\"" + id
				+ "\" error_code=\"3\" ></router_error></route_response>";
	}

	// Values are turned into text with toString, so a Boolean option set to true is written as
	// true; a null value adds nothing.
	private void addNotNullAttribute(Element root, String name, Object value) {
		if (value != null) {
			XMLUtil.addAttribute(root, name, value.toString());
		}
	}
}
