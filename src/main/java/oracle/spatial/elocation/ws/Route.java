package oracle.spatial.elocation.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * The class that represents a route returned by the compute 
 * route operation.
 *
 * @see RouteRequest
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "routeType", 
         propOrder={"id", "stepCount", "distance", "distanceUnit", "time", "timeUnit",
                    "startLocation", "endLocation", "coordinatesString", "segments", "routeError"})
public class Route {
    
    /* private field declarations */
    @XmlAttribute(required=true)
    private String        id;
    @XmlAttribute(required=true) 
    private int           stepCount;
    @XmlAttribute(required=true) 
    private double        distance;
    @XmlAttribute(required=true) 
    private   RouteOptions.DistanceUnit   distanceUnit;
    @XmlAttribute(required=true) 
    private double        time;
    @XmlAttribute(required=true) 
    private RouteOptions.TimeUnit      timeUnit;
    // Holds the id of the start location as sent in the request, not a coordinate.
    @XmlAttribute(required=true) 
    private String        startLocation;
    @XmlAttribute(required=true) 
    private String        endLocation;
    @XmlElement
    private String        coordinatesString;    
    // This is null when the response carried no segments; see the constructor.
    @XmlElement
    private List<Segment> segments;
    // Non-null only when the route failed, and then most other fields are left unset.
    @XmlElement
    private RouteError    routeError;    
    
    // Logger
    private static Logger logger     = Logger.getLogger(Route.class.getName());
    
    // constructors
    
    /**
     * Default constructor for an empty route object
     */
    public Route() {
        
    }
    
    /**
     * Parameterized constructor that takes in a W3C Element 
     * containing the route information and parses the attribute
     * values to initilize this route object. In addition, it also 
     * instantiates an array list of segment objects and sets the 
     * instantiated array list as the segments attribute of this 
     * route object.
     *
     * @param routeElem W3C Element containing route information.
     * @see Element
     */
    public Route(XMLElement routeElem) {
        // An error element produces a Route that holds only routeError and the id copied from it,
        // and every other field keeps its default. Later code must check getRouteError() before it
        // trusts distance, time or units.
        if ("router_error".equals(routeElem.getNodeName())) {
            logger.finest("Creating route_error node from input XML element");
            this.routeError = new RouteError(routeElem);
            // The id is taken from the error so that the failed route can still be matched to its
            // request.
            this.setId(this.routeError.getId());
            return;
        }        
        logger.finest("Creating Route node from input XML element");
        // Each attribute is optional: a missing one leaves the field at its default, which is
        // null, 0 or 0.0. Each lookup runs twice, once for the test and once for the read.
        if (XMLUtil.getFirstNode(routeElem, "@id") != null) {
            this.setId(XMLUtil.getFirstNode(routeElem, "@id").getTextContent());
        }
        if(XMLUtil.getFirstNode(routeElem, "@step_count") != null) {
            // A step_count that is not an integer throws NumberFormatException out of the
            // constructor.
            this.setStepCount(Integer.parseInt(XMLUtil.getFirstNode(routeElem, "@step_count").getTextContent()));
        }  
        if (XMLUtil.getFirstNode(routeElem, "@distance") != null) {      
            this.setDistance(Double.parseDouble(XMLUtil.getFirstNode(routeElem, "@distance").getTextContent()));
        }       
        if (XMLUtil.getFirstNode(routeElem, "@distance_unit") != null) {
            // valueOf needs the exact constant name and is case sensitive, so "km" works but "KM"
            // throws IllegalArgumentException.
            this.setDistanceUnit(RouteOptions.DistanceUnit.valueOf(XMLUtil.getFirstNode(routeElem, "@distance_unit").getTextContent()));
        }
        if (XMLUtil.getFirstNode(routeElem, "@time") != null) {
            this.setTime(Double.parseDouble(XMLUtil.getFirstNode(routeElem, "@time").getTextContent()));
        }
        if (XMLUtil.getFirstNode(routeElem, "@time_unit") != null) {
            // As with the distance unit, an unknown or miscased time_unit throws
            // IllegalArgumentException.
            this.setTimeUnit(RouteOptions.TimeUnit.valueOf(XMLUtil.getFirstNode(routeElem, "@time_unit").getTextContent()));
        }
        if (XMLUtil.getFirstNode(routeElem, "@start_location") != null) {
            this.setStartLocation(XMLUtil.getFirstNode(routeElem,"@start_location").getTextContent());
        }
        if (XMLUtil.getFirstNode(routeElem, "@end_location") != null) {
            this.setEndLocation(XMLUtil.getFirstNode(routeElem, "@end_location").getTextContent());
        }             
        // The route geometry wins whenever both are present. The subroute geometry is used only as
        // a fallback, so an element that holds both keeps only the route coordinates.
        if (XMLUtil.getFirstNode(routeElem, 
                                 "descendant::route_geometry/LineString/coordinates") != null) {
            this.setCoordinatesString(XMLUtil.getFirstNode(routeElem,
                                             "descendant::route_geometry/LineString/coordinates").getTextContent());
        } else if (XMLUtil.getFirstNode(routeElem, 
                                 "descendant::subroute_geometry/LineString/coordinates") != null) {
            this.setCoordinatesString(XMLUtil.getFirstNode(routeElem,
                                             "descendant::subroute_geometry/LineString/coordinates").getTextContent());
        }
        // When there are no segment children, segments stays null rather than becoming an empty
        // list, so callers of getSegments() must allow for null.
        if (XMLUtil.getAllNodes(routeElem, "segment").getLength() > 0) {
            NodeList segList = XMLUtil.getAllNodes(routeElem, "segment");
            // The list is sized up front to the number of segment nodes found.
            List<Segment> segments = new ArrayList<Segment>(segList.getLength());
            for (int i=0; i<segList.getLength(); i++) {
                // Each node is cast to XMLElement, so a non-Oracle DOM node here would throw
                // ClassCastException.
                segments.add(new Segment((XMLElement)segList.item(i)));
            }    
            this.setSegments(segments);
        }
    }  

    /**
     * Sets the identifier associated with this route.
     * 
     * @param id The id to be associated with this route.
     */    
    public void setId(String id) 
    { 
        this.id = id; 
    }
    
    /**
     * Gets the identifier associated with this route.
     * 
     * @return The id associated with this route
     */
    public String getId() 
    {
        return this.id;
    }
    
    /**
     * Sets the step count of this route. 
     * 
     * @param stepCount The step count to be associated with this route.
     */    
    public void setStepCount(int stepCount) 
    { 
        this.stepCount = stepCount; 
    }
    
    /**
     * Gets the step count associated with this route.
     * 
     * @return The step count associated with this route
     */
    public int getStepCount() 
    {
        return this.stepCount;
    }    
    
    /** 
     * Sets the total distance of this route.
     * @param distance The total distance of this route.
     */
    public void setDistance(double distance)
    {
        this.distance = distance;
    }
    
    /** 
     * Gets the total distance of this route.
     * @return The total distance of this route.
     */
    public double getDistance()
    {
        return this.distance;
    }
    
    /** 
     * Sets the unit of measurement used to calculate the total 
     * distance of this route.
     *
     * @param distanceUnit The unit of measurement used to calculate the total 
     * distance of this route.
     */
    public void setDistanceUnit(RouteOptions.DistanceUnit distanceUnit)
    {
        this.distanceUnit = distanceUnit;
    }
   
    /** 
     * Gets the unit of measurement used to calculate the total 
     * distance of this route.
     *
     * @return The unit of measurement used to calculate the total 
     * distance of this route.
     */
    public RouteOptions.DistanceUnit getDistanceUnit()
    {
        return this.distanceUnit;
    }
    
    /**
     * Sets the total time of this route.
     * @param time The total time of this route.
     */
    public void setTime(double time)
    {
        this.time = time;
    }
   
    /**
     * Gets the total time of this route.
     * @return The total time of this route.
     */
    public double getTime()
    {
        return this.time;
    }
    
    /**
     * Sets the units with which to measure time
     * @param timeUnit The unit of time measurement: hour, minute or second.
     */
    public void setTimeUnit(RouteOptions.TimeUnit timeUnit)
    {
        this.timeUnit = timeUnit;
    }
   
    /**
     * Gets the units with which time is measured
     * @return The units of time measurement
     * @see #setTimeUnit(RouteOptions.TimeUnit)
     */
    public RouteOptions.TimeUnit getTimeUnit()
    {
        return this.timeUnit;
    }   
    
    /**
     * Sets the starting location specified by the 
     * user in the route request.
     * @param startLocation   The id of the starting 
     * location of this route.
     */
    public void setStartLocation(String startLocation)
    {
        this.startLocation = startLocation;
    }
   
    /**
     * Gets the id of the starting location specified by the 
     * user in the route request.
     * @return The id of the starting location of this route.
     */
    public String getStartLocation()
    {
        return this.startLocation;
    }
    
    /**
     * Sets the destination specified by the 
     * user in the route request.
     * @param endLocation The id of the ending 
     * location of this route.
     */
    public void setEndLocation(String endLocation)
    {
        this.endLocation = endLocation;
    }
   
    /**
     * Gets the destination specified by the 
     * user in the route request.
     * @return The id of the ending location of this route.
     */
    public String getEndLocation()
    {
        return this.endLocation;
    }            
    
    /** 
     * Sets the coordinates string. 
     *
     * @param coordinatesString Coordinates string
     */
    public void setCoordinatesString(String coordinatesString)
    {
        this.coordinatesString = coordinatesString;
    }
    
    /** 
     * Gets the coordinates string. 
     * @return Coordinates string
     */    
    public String getCoordinatesString()
    {
        return this.coordinatesString;
    }    

    /**
     * Sets the list of segments that comprises this route.
     * @param segments The list of segments that comprises this route.
     */
    public void setSegments(List<Segment> segments) 
    {
        this.segments = segments;
    }
    
    /**
     * Gets the list of segments for the specified
     * route.
     * @return The list of segments for the specified
     * route.
     */
    public List<Segment> getSegments() 
    {
        return this.segments;
    }
    
    /**
     * Sets the route error, if present.
     * @param routeError The route error for this route
     */
    public void setRouteError(RouteError routeError) {
        this.routeError = routeError;
    }
    
    /**
     * Gets the route error for this route.
     * @return RouteError The route error for this route
     */
    public RouteError getRouteError() {
        return this.routeError;
    }
}
