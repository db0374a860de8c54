/*
 * Parses an XML geocode request into a list of Waypoint objects, one per location element, each
 * built from a Properties map. The constructor collects the pre_geocoded_location and
 * input_location descendants, reads each one's own attributes and then adds the fields of one
 * address form found beneath it. getFormData tries gdf_form, gen_form, us_form1, us_form2 and
 * unformatted in that order and reads only the first that exists; a pre_geocoded_location with
 * none of them contributes edge data instead. All readers go through getPropertiesFromNode, which
 * copies the text of named XPath nodes into Properties.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeocodeRequestOptions
{

	private static Properties defaultProperties;
	private XMLElement rootNode;
	private ArrayList<Waypoint> waypoints;

	public GeocodeRequestOptions(XMLElement rootNode)
	{
		this.rootNode = rootNode;
		// Waypoints are computed once here; getWaypoints returns this same list object, not a
		// copy.
		calculateGeocodeInformation();
	}

	private void calculateGeocodeInformation()
	{
		waypoints = new ArrayList<Waypoint>();
		// Waypoint index i follows the order of this node list, and
		// GeocodeRequestGenerator.getId(i) and the agent's per-waypoint loop depend on that same
		// index.
		NodeList formsNodes = XMLUtil.getAllNodes(rootNode,
				"descendant::pre_geocoded_location | descendant::input_location");
		if (formsNodes.getLength() > 0) {
			for (int i = 0; i < formsNodes.getLength(); i++) {
				XMLElement formNode = (XMLElement)formsNodes.item(i);
				Properties waypointProperties = getLocationProperties(formNode);
				// The same Properties object is filled further, so a form field named like a
				// location attribute replaces it, e.g. gdf_form's country overwrites the
				// location's country.
				waypointProperties = getFormData(formNode, waypointProperties);
				waypoints.add(new Waypoint(waypointProperties));
			}
		}
	}

	public static Properties getLocationProperties(XMLElement locationNode)
	{
		// With the "@" prefix each name becomes an attribute path such as "@id"; attributes that
		// are absent are simply left out.
		String[] propertyNames = { "id", "country", "longitude", "latitude", "x", "y", "srid" };
		return getPropertiesFromNode(locationNode, propertyNames, "@");
	}

	public static Properties getFormData(XMLElement locationNode, Properties properties)
	{
		XMLElement gdfFormNode;
		// Only the first form kind found is read, even if several are present, and the search
		// covers all descendants, not just direct children.
		if ((gdfFormNode = getGDFFormNode(locationNode)) != null) {
			return getGDFFormProperties(gdfFormNode, properties);
		}
		XMLElement genFormNode;
		if ((genFormNode = getGENFormNode(locationNode)) != null) {
			return getGENFormProperties(genFormNode, properties);
		}
		XMLElement usForm1Node;
		if ((usForm1Node = getUSForm1Node(locationNode)) != null) {
			return getUSForm1Properties(usForm1Node, properties);
		}
		XMLElement usForm2Node;
		if ((usForm2Node = getUSForm2Node(locationNode)) != null) {
			return getUSForm2Properties(usForm2Node, properties);
		}
		XMLElement unformattedNode;
		if ((unformattedNode = getUnformattedNode(locationNode)) != null) {
			return getUnformattedProperties(unformattedNode, properties);
		}
		// Reached only when no form exists: a pre_geocoded_location then adds edge_id, percent and
		// side, while an input_location without a form keeps only its attributes.
		if ("pre_geocoded_location".equals(locationNode.getNodeName())) {
			return getPreGeocodedProperties(locationNode, properties);
		}
		return properties;
	}

	private static XMLElement getGDFFormNode(XMLElement locationNode)
	{
		return (XMLElement)XMLUtil.getFirstNode(locationNode, "descendant::gdf_form");
	}

	private static Properties getGDFFormProperties(XMLElement gdfFormNode, Properties locationProperties)
	{
		String[] propertyNames = { "name", "street", "intersecting_street", "builtup_area", "order8_area",
				"order2_area", "order1_area", "country", "postal_code", "postal_addon_code" };
		return getPropertiesFromNode(gdfFormNode, propertyNames, "@", locationProperties);
	}

	private static XMLElement getGENFormNode(XMLElement locationNode)
	{
		return (XMLElement)XMLUtil.getFirstNode(locationNode, "descendant::gen_form");
	}

	private static Properties getGENFormProperties(XMLElement genFormNode, Properties locationProperties)
	{
		String[] propertyNames = { "name", "street", "intersecting_street", "sub_area", "city", "region", "country",
				"postal_code", "postal_addon_code" };
		return getPropertiesFromNode(genFormNode, propertyNames, "@", locationProperties);
	}

	private static XMLElement getUSForm1Node(XMLElement locationNode)
	{
		return (XMLElement)XMLUtil.getFirstNode(locationNode, "descendant::us_form1");
	}

	private static Properties getUSForm1Properties(XMLElement usForm1Node, Properties locationProperties)
	{
		String[] propertyNames = { "name", "street", "intersecting_street", "lastline" };
		return getPropertiesFromNode(usForm1Node, propertyNames, "@", locationProperties);
	}

	private static XMLElement getUSForm2Node(XMLElement locationNode)
	{
		return (XMLElement)XMLUtil.getFirstNode(locationNode, "descendant::us_form2");
	}

	private static Properties getUSForm2Properties(XMLElement usForm2Node, Properties locationProperties)
	{
		String[] propertyNames = { "name", "street", "intersecting_street", "city", "state", "zip_code" };
		return getPropertiesFromNode(usForm2Node, propertyNames, "@", locationProperties);
	}

	private static XMLElement getUnformattedNode(XMLElement locationNode)
	{
		return (XMLElement)XMLUtil.getFirstNode(locationNode, "descendant::unformatted");
	}

	private static Properties getUnformattedProperties(XMLElement unformattedNode, Properties locationProperties)
	{
		// Joins every address_line value with commas, e.g. lines "1 Main St" and "Springfield"
		// give "1 Main St,Springfield"; with no lines, address_line is not set at all.
		NodeList addressLines = XMLUtil.getAllNodes(unformattedNode, "descendant::address_line/@value");
		StringBuffer addressLinesB = new StringBuffer();
		for (int i = 0; i < addressLines.getLength(); i++) {
			addressLinesB.append(addressLines.item(i).getTextContent());
			addressLinesB.append(",");
		}
		if (addressLinesB.length() > 0) {
			addressLinesB.deleteCharAt(addressLinesB.length() - 1);
			locationProperties.setProperty("address_line", addressLinesB.toString());
		}
		return locationProperties;
	}

	private static Properties getPreGeocodedProperties(XMLElement preGeocodedLocationNode, Properties properties)
	{
		String[] propertyNames = { "edge_id", "percent", "side" };
		// Empty prefix: these names are looked up as child elements of the location, not as
		// attributes.
		return getPropertiesFromNode(preGeocodedLocationNode, propertyNames, "", properties);
	}

	private static Properties getPropertiesFromNode(XMLElement node, String[] propertyNames, String prefix)
	{
		return getPropertiesFromNode(node, propertyNames, prefix, new Properties());
	}

	/**
	 * Mutates and returns the given Properties; setProperty replaces any earlier value for the
	 * same name, and only the first node matching each path is used.
	 */
	private static Properties getPropertiesFromNode(XMLElement node, String[] propertyNames, String prefix,
			Properties properties)
	{
		for (int j = 0; j < propertyNames.length; j++) {
			Node propertyNode = XMLUtil.getFirstNode(node, prefix + propertyNames[j]);
			if (propertyNode != null) {
				properties.setProperty(propertyNames[j], propertyNode.getTextContent());
			}
		}
		return properties;
	}

	public ArrayList<Waypoint> getWaypoints()
	{
		return waypoints;
	}

}
