package oracle.spatial.elocation.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Represents a pre-geocoded location to be used in 
 * a route request.
 *
 * @see RouteRequest
 * @see Location
 */
@XmlRootElement(name = "PreGeocodedLocation", 
                namespace="http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "preGeocodedLocation", 
         propOrder={"id", "edgeId", "percent", "side", "startLocation", "endLocation"})
public class PreGeocodedLocation implements GenericLocation {
    
    /* private class field declarations */
    @XmlElement(required=true)
    private String         id;
    // Together with id, percent and side this is required in the schema; JAXB does not enforce it
    // when a Java caller builds the object.
    @XmlElement(required=true)
    private String         edgeId;
    @XmlElement(required=true)
    private float          percent;
    
    /**
     * Used to specify the side of the road to use in a route.
     */   
    public enum SidePreference{ L, R };
    
    // SidePreference.toString() yields the constant name, so the XML carries "L" or "R".
    @XmlElement(required=true)
    private SidePreference    side;
    @XmlElement
    private boolean          startLocation = false;
    @XmlElement
    private boolean          endLocation   = false;    
    
    // Logger
    private static Logger logger     = Logger.getLogger(PreGeocodedLocation.class.getName());    
    
    /**
     * Creates a pre-geocoded_location element, add it
     * as a child to the input XML parent element, and returns the added
     * child element.
     *   
     * @param parent The parent element to which the pre-geocoded_location
     *        XML element is added
     * @return The added pre-geocoded_location element
     * @throws LBSException   
     */    
    public Element createXMLChild(Element parent) throws LBSException {
        // Builds the pre_geocoded_location element: the id goes in as an attribute, while edge id,
        // percent and side go in as child elements in that order.
        logger.finest("Creating XML child from input XML element");
        // A null text is passed so the container element carries no text of its own and holds only
        // the children added below.
        Element locationElem = XMLUtil.addChild(parent, 
                                                "pre_geocoded_location", 
                                                null);
        XMLUtil.addAttribute(locationElem, "id", id);
        XMLUtil.addChild(locationElem, "edge_id", edgeId);
        // String.valueOf on a float writes Java's float form, so 25 is sent as "25.0" and a value
        // below 0.001 is sent in exponent form, such as "1.0E-4".
        XMLUtil.addChild(locationElem, "percent", String.valueOf(percent));
        // Side is required in the schema, but nothing here checks it; if it was never set, this
        // call throws a NullPointerException rather than an LBSException.
        XMLUtil.addChild(locationElem, "side", side.toString());
        // This guard only fires when none of the three children were attached, so the caller gets
        // an LBSException naming the location id.
        if (locationElem.getChildNodes().getLength() == 0) {
            throw new LBSException("Error processing location information with id: "+id);
        }        
        return locationElem;
    }    
    
    /**
     * Sets the ID associated with this PreGeocodedLocation object
     * @param id The ID to be associated with this location. The ID 
     * must be unique among all the location objects in a route request.
     */
    public void setId(String id) 
    { 
        this.id = id; 
    }
    
    /**
     * Gets the ID associated with this PreGeocodedLocation object
     * @return The ID associated with this location.
     */    
    public String getId() 
    { 
        return this.id; 
    }

    /** 
     * Sets the edge ID of this pre-geocoded location.
     * @param edgeId The edge ID of this pre-geocoded location.
     */
    public void setEdgeId(String edgeId)
    {
        this.edgeId = edgeId;
    }
   
    /** 
     * Gets the edge ID of this pre-geocoded location.
     * @return The edge ID of this pre-geocoded location.
     */
    public String getEdgeId()
    {
        return this.edgeId;
    }
    
    /** 
     * Sets the percent along the edge of this pre-geocoded location.
     * @param percent The percent along the edge of this pre-geocoded location.
     */
    public void setPercent(float percent)
    {
        this.percent = percent;
    }
   
    /** 
     * Gets the percent along the edge of this pre-geocoded location.
     * @return The percent along the edge of this pre-geocoded location.
     */
    public float getPercent()
    {
        return this.percent;
    }
    
    /** 
     * Sets the side of the road of this pre-geocoded location.
     * @param side The side of the road of this pre-geocoded location.
     */
    public void setSide(SidePreference side)
    {
        this.side = side;
    }
   
    /** 
     * Sets the start location flag. If set to true, route will
     * start from this pre-geocoded location.
     * @param startLocation The boolean indicating whether this
     * pre-geocoded location is the start location
     */
    public void setStartLocation(boolean startLocation)
    {
        this.startLocation = startLocation;
    }
    
    /** 
     * Gets the boolean flag indicating if this pre-geocoded location is the 
     * start location for the route request.
     *
     * @return boolean Indicating true if pre-geocoded location is the 
     * start location for the route request, false otherwise.
     */    
    public boolean isStartLocation()
    {
        return this.startLocation;
    }
    
    /** 
     * Sets the end location flag. If set to true, route will
     * end at this pre-geocoded location.
     * @param endLocation The boolean indicating whether this
     * pre-geocoded location is the end location
     */
    public void setEndLocation(boolean endLocation)
    {
        this.endLocation = endLocation;
    }
    
    /** 
     * Gets the boolean flag indicating if this pre-geocoded location is the 
     * end location for the route request.
     *
     * @return boolean Indicating true if pre-geocoded location is the 
     * end location for the route request, false otherwise.
     */        
    public boolean isEndLocation()
    {
        return this.endLocation;
    }
}
