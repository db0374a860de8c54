package oracle.spatial.elocation.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the optional parameters to be used in a route request. 
 *
 * @see RouteRequest
 * @see #setReturnDrivingDirections(boolean) setReturnDrivingDirections
 * @see #setReturnRouteGeometry(boolean) setReturnRouteGeometry
 * @see #setRoutePreference(RoutePreference) setRoutePreference
 * @see #setRoadPreference(RoadPreference) setRoadPreference
 * @see #setDistanceUnit(DistanceUnit) setDistanceUnit
 * @see #setTimeUnit(TimeUnit) setTimeUnit
 * @see #setLanguage setLanguage
 */
@XmlRootElement(name = "options", 
                namespace="http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "options")
public class RouteOptions {
    
    /**
     * The id is required in the schema. No default is set, so it stays null until setId is called.
     */
    @XmlElement(required=true)
    private String id;
    
    /**
     * Used to specify the route preference.
     */       
    public enum RoutePreference{ 
        
        shortest, 
        
        fastest
    };
    
    @XmlElement
    private boolean preGeocodedLocations = false;
    
    /**
     * The defaults below are what is sent when a caller sets nothing: the shortest route on
     * highways, distances in miles, time in minutes, and directions in english.
     */
    @XmlElement
    private RoutePreference  routePreference = RoutePreference.shortest;
    
    /**
     * Used to specify the road preference.
     */      
    public enum RoadPreference{
        
        highway, 
        
        local 
    };
    
    @XmlElement
    private RoadPreference roadPreference = RoadPreference.highway;
    
    /**
     * Used to specify whether the route is open or closed.
     */         
    public enum RouteTypeOptions {
            
        open, 
        
        closed
    };
    
    @XmlElement
    private boolean                 optimizeRoute = false;
    
    /**
     * Null means no route type is sent; this option matters mainly when optimizeRoute lets stops
     * be reordered.
     */
    @XmlElement
    private RouteTypeOptions        routeType     = null;
    
    /**
     * Used to specify the detail of the directions.
     */    
    public enum DrivingDirectionsDetail {
            
        medium, 
        
        high, 
        
        low 
    };
    
    /**
     * Null leaves the detail level to the server; the enum order, which is medium, high, low, is
     * not a ranking.
     */
    @XmlElement
    private DrivingDirectionsDetail drivingDirectionsDetail = null;
    
    /**
     * Used to specify the language of the directions.
     */     
    public enum LanguagePreference{ 
        
        english, 
        
        french, 
        
        german, 
        
        italian, 
        
        spanish 
    };
    
    @XmlElement
    private LanguagePreference language = LanguagePreference.english;
    
    /**
     * Used to specify the unit of measurement of the distance.
     */     
    public enum DistanceUnit{ 
        
        /**
         * These constant names are sent as they stand and are also parsed back by Route with
         * valueOf, so renaming one breaks the parsing of responses.
         */
        mile, 
        
        /**
         * Both km and kilometer exist as separate constants, and each is kept because responses
         * may use either name.
         */
        km, 
        
        kilometer, 
        
        meter 
    };
    
    @XmlElement
    private DistanceUnit distanceUnit = DistanceUnit.mile;
    
    /**
     * Used to specify the unit type.
     */     
    public enum UnitType {
        
       us, 
       
       metric   
    };
      
    @XmlElement
    private UnitType lengthUnit      = null; 
    
    /**
     * Used to specify the unit of time.
     */      
    public enum TimeUnit{ 
        
        /**
         * These names are matched exactly by Route when it parses time_unit, so they must not be
         * renamed.
         */
        minute, 
        
        hour, 
        
        second 
    };
    
    @XmlElement
    private TimeUnit timeUnit  = TimeUnit.minute;
    
    @XmlElement
    private UnitType weightUnit      = null; 
    
    /**
     * Used to specify the vehicle type.
     */     
    public enum VehicleType {
        
        auto,
        
        truck
    };
    
    @XmlElement
    private VehicleType vehicleType  = null;
    @XmlElement
    private boolean returnLocations            = false;
    /**
     * This is the only return flag that defaults to true; every other return option is off unless
     * it is set.
     */
    @XmlElement
    private boolean returnSubroutes            = true;
    @XmlElement
    private boolean returnDrivingDirections    = false; 
    @XmlElement
    private boolean returnHierarchicalDirections = false;
    @XmlElement
    private boolean returnRouteGeometry        = false;
    @XmlElement
    private boolean returnSubrouteGeometry     = false;
    /**
     * Each granularity has its own geometry and edge-id flag, so asking for route geometry does
     * not bring segment geometry with it.
     */
    @XmlElement
    private boolean returnSegmentGeometry      = false;
    @XmlElement
    private boolean returnDetailedGeometry     = false;
    @XmlElement
    private boolean returnRouteEdgeIds         = false;
    @XmlElement
    private boolean returnSubrouteEdgeIds      = false;
    @XmlElement
    private boolean returnSegmentEdgeIds       = false;
  
    /**
     * Used to specify the truck type.
     */      
    @XmlEnum(String.class)
    public enum TruckType {
    
        @XmlEnumValue("delivery")
        delivery("delivery"),
        
        @XmlEnumValue("public")
        pub("public"),
        
        @XmlEnumValue("resident")
        resident("resident"),
        
        @XmlEnumValue("trailer")
        trailer("trailer");
        
        private String value;
        
        TruckType(String v) {
            value = v;
        }
        
        /**
         * toString returns the wire value, so pub prints as "public" and not "pub". Any code that
         * needs the constant name must call name() instead.
         */
        public String toString() {
            return value;
        }
    }
    
    @XmlElement
    private TruckType truckType = null;
    // truck characteristics
    @XmlElement
    private double    truckHeight;
    @XmlElement
    private double    truckLength;
    @XmlElement
    private double    truckPerAxleWeight;
    @XmlElement
    private double    truckWeight;
    @XmlElement
    private double    truckWidth;
    
    /**
     * Default constructor for an empty options object
     */    
    public RouteOptions() 
    {
        
    }
    
    /* Public API */
    
    /**
     * Sets the identifier associated with this options.
     * 
     * @param id The id to be associated with this options.
     */    
    public void setId(String id) 
    { 
        this.id = id; 
    }
    
    /**
     * Gets the identifier associated with this options.
     * 
     * @return The id associated with this options
     */
    public String getId() 
    {
        return this.id;
    }
    
    /** 
     * Indicates if pre-geocoded locations are being used in a route request.
     * 
     * @param preGeocodedLocations The boolean to indicate if 
     * pre-geocoded locations are being used in the request.
     */
    public void setPreGeocodedLocations(boolean preGeocodedLocations)
    {
        this.preGeocodedLocations = preGeocodedLocations;
    }
    
    /** 
     * Gets the boolean that indicates if pre-geocoded locations
     * are being used in a route request.
     * @return The boolean to indicate if pre-geocoded locations
     * are being used in the route request.
     */
    public boolean isPreGeocodedLocations()
    {
        return this.preGeocodedLocations;
    }

    /**
     * Allows the re-ordering of destinations (locations) in the 
     * route by the optimizer.
     *
     * @param optimizeRoute boolean indicating if route must be optimized
     */
    public void setOptimizeRoute(boolean optimizeRoute)
    {
        this.optimizeRoute = optimizeRoute;
    }
    
    /** 
     * Gets the boolean that indicates if the route must be optimized
     * @return The boolean indicates if route must be optimized
     */
    public boolean isOptimizeRoute()
    {
        return this.optimizeRoute;
    }      
  
    /**
     * Sets whether the route should be open (does not return 
     * to the point of origin) or closed (returns to the point 
     * of origin). This generally applies to the Traveling 
     * salesman problem.
     *
     * @param routeType parameter value
     */
    public void setRouteType(RouteTypeOptions routeType)
    {
        // Null is accepted and clears the route type.
        this.routeType = routeType;
    }
    
   /**
     * Gets the route type.
     * @return routeType Route type.
     * @see #setRouteType(RouteTypeOptions)
    **/
    public RouteTypeOptions getRouteType()
    {
        return this.routeType;
    }
   
   /**
    * Sets the route preference: shortest or fastest.
    * @param value the route preference
    */
    public void setRoutePreference(RoutePreference value)
    {
        this.routePreference = value;
    }
    
    /**
     * Gets the route preference.
     * @return routePreference Route Preference value.
     * @see #setRoutePreference(RoutePreference)
     */
    public RoutePreference getRoutePreference()
    {
        return this.routePreference;
    }    
    
    /**
     * Sets the road preference: highway or local.
     * @param roadPreference the road preference
     */
    public void setRoadPreference(RoadPreference roadPreference)
    {
        this.roadPreference = roadPreference;
    }
    
    /**
     * Gets the road preference.
     * @return the road preference
     */
    public RoadPreference getRoadPreference()
    {
        return this.roadPreference;
    }
    
    /**
     * Sets the driving directions level of detail: high, medium, or low.
     * @param drivingDirectionsDetail 
     * @see #getDrivingDirectionsDetail()
     */
    public void setDrivingDirectionsDetail(DrivingDirectionsDetail drivingDirectionsDetail)
    {
        this.drivingDirectionsDetail = drivingDirectionsDetail;
    }
    
    /**
     * Gets the driving direction level.
     * @return driving directions level
     * @see #setDrivingDirectionsDetail(DrivingDirectionsDetail)
     */
    public DrivingDirectionsDetail getDrivingDirectionsDetail()
    {
        return this.drivingDirectionsDetail;
    }    
    
    /**
     * Sets the length unit. Options: metric/us
     * @param lengthUnit 
     * @see #getLengthUnit()
     */
    public void setLengthUnit(UnitType lengthUnit)
    {
        this.lengthUnit = lengthUnit;
    }
    
    /**
     * Gets the length unit. 
     * @return length unit
     * @see #setLengthUnit(UnitType)
     */
    public UnitType getLengthUnit()
    {
        return this.lengthUnit;
    }        
    
    /**
     * Sets the weight unit. Options: metric/us
     * @param weightUnit 
     * @see #getWeightUnit
     */
    public void setWeightUnit(UnitType weightUnit)
    {
        this.weightUnit = weightUnit;
    }
    
    /**
     * Gets the weight unit. 
     * @return weight unit
     * @see #setWeightUnit
     */    
    public UnitType getWeightUnit()
    {
        return this.weightUnit;
    }            
    
    /**
     * Sets the vehicle type.
     * @param vehicleType in Vehicle Type enumeration
     */
    public void setVehicleType(VehicleType vehicleType)
    {
        this.vehicleType = vehicleType;
    }
    
    /**
     * Gets the vehicle type.
     * @return Vehicle type
     */
    public VehicleType getVehicleType()
    {
        return this.vehicleType;
    }
    
    /**
     * Indicates if location information should be returned
     * in the response.
     *
     * @param returnLocations - boolean indicating if location information 
     * should be returned
     */
    public void setReturnLocations(boolean returnLocations)
    {
        this.returnLocations = returnLocations;
    }
    
    /**
     * Gets the boolean indicating if location information 
     * should be returned
     *
     * @return returnLocations indicating if location information 
     * should be returned
     */   
    public boolean isReturnLocations()
    {
        return this.returnLocations;
    }    
    
    /**
     * Indicates if subroute information should be returned
     * in the response.
     *
     * @param returnSubroutes - boolean indicating if subroute information should be returned
     */
    public void setReturnSubroutes(boolean returnSubroutes)
    {
        this.returnSubroutes = returnSubroutes;
    }
        
    /**
     * Gets the boolean indicating if subroute information should be returned
     * @return The boolean indicating if subroute information should be returned
     */
    public boolean isReturnSubroutes()
    {
        return this.returnSubroutes;
    }
    
    /**
     * Indicates if driving directions should be returned
     * in the response.
     *
     * @param returnDrivingDirections - boolean indicating if driving directions should be returned
     */
    public void setReturnDrivingDirections(boolean returnDrivingDirections)
    {
        this.returnDrivingDirections = returnDrivingDirections;
    }
    
    /**
     * Gets the boolean indicating if driving directions should be returned
     * @return returnDrivingDirections The boolean indicating if driving directions should be return
     */
    public boolean isReturnDrivingDirections()
    {
        return this.returnDrivingDirections;
    }        
    
    /**
     * Indicates if hierarchical directions should be returned
     * in the response.
     *
     * @param returnHierarchicalDirections - boolean indicating if hierarchical directions should be returned
     */
    public void setReturnHierarchicalDirections(boolean returnHierarchicalDirections)
    {
        this.returnHierarchicalDirections = returnHierarchicalDirections;
    }
    
    /**
     * Gets the boolean indicating if hierarchical directions should be returned
     * @return returnHierarchicalDirections The boolean indicating if hierarchical directions should be return
     */
    public boolean isReturnHierarchicalDirections()
    {
        return this.returnHierarchicalDirections;
    }            
    
    /**
    * Sets the indicator for whether the geometry should be returned as part
    * of the route in the response.
    * @param returnRouteGeometry The boolean value indicating if the geometry should be returned.
    * @see #isReturnRouteGeometry
    **/
    public void setReturnRouteGeometry(boolean returnRouteGeometry)
    {
        this.returnRouteGeometry = returnRouteGeometry;
    }
   
    /**
    * Gets the indicator for whether the geometry should be returned as part
    * of the route in the response.
    * @return isGeometryRequested The boolean value indicating if the geometry should be returned.
    * @see #setReturnRouteGeometry
    **/
    public boolean isReturnRouteGeometry()
    {
        return this.returnRouteGeometry;
    }
    
    /**
     * Indicates if subroute geometry should be returned
     * in the response.
     *
     * @param returnSubrouteGeometry - boolean indicating if subroute geometry should be returned
     */
    public void setReturnSubrouteGeometry(boolean returnSubrouteGeometry)
    {
        this.returnSubrouteGeometry = returnSubrouteGeometry;
    }
    
    /**
     * Gets the boolean indicating if subroute geometry should be returned
     * @return returnSubrouteGeometry The boolean indicating if subroute geometry should be return
     */
    public boolean isReturnSubrouteGeometry()
    {
        return this.returnSubrouteGeometry;
    }            

    /**
     * Indicates if segment geometry should be returned
     * in the response.
     *
     * @param returnSegmentGeometry - boolean indicating if segment geometry should be returned
     */
    public void setReturnSegmentGeometry(boolean returnSegmentGeometry)
    {
        this.returnSegmentGeometry = returnSegmentGeometry;
    }        
    
    /**
     * Gets the boolean indicating if segment geometry should be returned
     * @return returnSegmentGeometry The boolean indicating if segment geometry should be return
     */
    public boolean isReturnSegmentGeometry()
    {
        return this.returnSegmentGeometry;
    }          
    
    /**
     * Indicates if detailed geometry should be returned
     * in the response.
     *
     * @param returnDetailedGeometry - boolean indicating if detailed geometry should be returned
     */
    public void setReturnDetailedGeometry(boolean returnDetailedGeometry)
    {
        this.returnDetailedGeometry = returnDetailedGeometry;
    }        
    
    /**
     * Gets the boolean indicating if detailed geometry should be returned
     * @return returnDetailedGeometry The boolean indicating if detailed geometry should be return
     */
    public boolean isReturnDetailedGeometry()
    {
        return this.returnDetailedGeometry;
    }             
    
    /**
     * Indicates if route edge ids should be returned
     * in the response.
     *
     * @param returnRouteEdgeIds - boolean indicating if route edge ids should be returned
     */
    public void setReturnRouteEdgeIds(boolean returnRouteEdgeIds)
    {
        this.returnRouteEdgeIds = returnRouteEdgeIds;
    }
    
    /**
     * Gets the boolean indicating if route edge ids should be returned
     * @return returnRouteEdgeIds The boolean indicating if route edge ids should be return
     */
    public boolean isReturnRouteEdgeIds()
    {
        return this.returnRouteEdgeIds;
    }             
   
    /**
     * Indicates if subroute edge ids should be returned
     * in the response.
     *
     * @param returnSubrouteEdgeIds - boolean indicating if subroute edge ids should be returned
     */
    public void setReturnSubrouteEdgeIds(boolean returnSubrouteEdgeIds)
    {
        this.returnSubrouteEdgeIds = returnSubrouteEdgeIds;
    }    
    
    /**
     * Gets the boolean indicating if subroute edge ids should be returned
     * @return returnSubrouteEdgeIds The boolean indicating if subroute edge ids should be return
     */    
    public boolean isReturnSubrouteEdgeIds()
    {
        return this.returnSubrouteEdgeIds;
    }         
    
    /**
     * Indicates if segment edge ids should be returned
     * in the response.
     *
     * @param returnSegmentEdgeIds 
     */
    public void setReturnSegmentEdgeIds(boolean returnSegmentEdgeIds)
    {
        this.returnSegmentEdgeIds = returnSegmentEdgeIds;
    }    
    
    /**
     * Gets the boolean indicating if segment edge ids should be returned
     * @return returnSegmentEdgeIds The boolean indicating if segment edge ids should be return
     */    
    public boolean isReturnSegmentEdgeIds()
    {
        return this.returnSegmentEdgeIds;
    }             
    
    /**
     * Sets the distance unit for route directives
     * @param distanceUnit 
     */
    public void setDistanceUnit(DistanceUnit distanceUnit)
    {
        // Null is accepted, and the default of mile is then lost.
        this.distanceUnit = distanceUnit;
    }
    
    /**
     * Gets the distance unit used for route directives
     * @return The distance unit used for route directives
     * @see #setDistanceUnit(DistanceUnit)
     */
    public DistanceUnit getDistanceUnit()
    {
        return this.distanceUnit;
    }
    
    /**
     * Sets the units with which to measure time
     * @param timeUnit The unit of time measurement: hour, minute 
     * or second. Default is minute.
     */
    public void setTimeUnit(TimeUnit timeUnit)
    {
        this.timeUnit = timeUnit;
    }
   
    /**
     * Gets the units with which time is measured
     * @return The units of time measurement
     * @see #setTimeUnit
     */
    public TimeUnit getTimeUnit()
    {
        return this.timeUnit;
    }                          
    
    /**
     * Sets the language of the directions.
     * @param language the language preference
     */
    public void setLanguage(LanguagePreference language)
    {
        this.language = language;
    }
    
    /**
     * Gets the language of the directions.
     * @return the language preference
     */
    public LanguagePreference getLanguage()
    {
        return this.language;
    }
                              
    /**
     * Gets truck type
     * @return truck type
     * @see #setTruckType(TruckType)
     */    
    public TruckType getTruckType() {
        return truckType;
    }

    /**
     * Sets truck type
     * @param truckType 
     */
    public void setTruckType(TruckType truckType) {
        this.truckType = truckType;
    }
  
    /**
     * Gets truck height
     * @return truck height
     * @see #setTruckHeight(double)
     */
    public double getTruckHeight() {
        return truckHeight;
    }
    
    /**
     * Sets truck height
     * @param truckHeight
     */    
    public void setTruckHeight(double truckHeight) {
        this.truckHeight = truckHeight;
    }
    
    /**
     * Gets truck length
     * @return truck length
     * @see #setTruckLength(double)
     */    
    public double getTruckLength() {
        return truckLength;
    }

    /**
     * Sets truck length
     * @param truckLength
     */
    public void setTruckLength(double truckLength) {
        this.truckLength = truckLength;
    }

    /**
     * Gets truck per-axle weight
     * @return truck per-axle weight
     * @see #setTruckPerAxleWeight(double)
     */    
    public double getTruckPerAxleWeight() {
        return truckPerAxleWeight;
    }

    /**
     * Sets truck per-axle weight
     * @param truckPerAxleWeight
     */
    public void setTruckPerAxleWeight(double truckPerAxleWeight) {
        this.truckPerAxleWeight = truckPerAxleWeight;
    }

    /**
     * Gets truck weight
     * @return truck weight
     * @see #setTruckWeight(double)
     */    
    public double getTruckWeight() {
        return truckWeight;
    }

    /**
     * Sets truck weight
     * @param truckWeight
     */    
    public void setTruckWeight(double truckWeight) {
        this.truckWeight = truckWeight;
    }

    /**
     * Gets truck width
     * @return truck width
     * @see #setTruckWidth(double)
     */    
    public double getTruckWidth() {
        return truckWidth;
    }

    /**
     * Sets truck width
     * @param truckWidth
     */    
    public void setTruckWidth(double truckWidth) {
        this.truckWidth = truckWidth;
    }    
}
