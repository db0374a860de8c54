/*
 * Builds the request parameters for one route out of the route options held by the parent class.
 * Each waypoint becomes a numbered "waypoint" property, after it is geocoded if needed. Fixed
 * attribute lists, the language, a mode string and a metricSystem value are then added. For
 * trucks, the dimension and weight parameters are converted from US units to metric before they
 * are added.
 */
package oracle.spatial.elocation.dispatcher.routing;

import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.Logger;

/**
 * This class generates a Routing request for Agents which support Nokia
 * Routing Server
 */
public class NokiaRouteRequestGenerator 
    extends RouteRequestGenerator {
    /**
     * Divisor from US tons to metric tons, e.g. 11.0231 US tons / 1.10231 gives about 10.0 metric
     * tons.
     */
    private static final float US_TO_METRIC_TONS_RATIO = 1.10231f;
    /**
     * Divisor from feet to meters, e.g. 32.808 ft / 3.2808 gives about 10.0 m.
     */
    private static final float METERS_TO_FEET_RATIO = 3.2808f;
    
    private static Logger log  = 
        Logger.getLogger(NokiaRouteRequestGenerator.class.getName());

    /**
     * Constructor for this class (NokiaRouteRequestGenerator)
     * @param routeOptions
     * @see RouteRequestOptions
     */
    public NokiaRouteRequestGenerator(RouteRequestOptions routeOptions) {
        super(routeOptions);
    }

    /**
     * Generates the Route Request Properties for the specified route.
     *
     * @param routeIndex The index of the route.
     * @return A set of Properties.
     * @exception LBSException An error occurred.
     */
    public Properties getRouteRequestProperties(int routeIndex) 
        throws LBSException {
        Route route = 
            getRouteOptions().getRoutes().get(routeIndex);
        Properties props = new Properties();
        // Holds the caller's route settings (language, vehicle_type, route_preference, truck_*,
        // length_unit, weight_unit, distance_unit), read throughout the rest of the method.
        Properties rP = route.getProperties();

        ArrayList wPoints = route.getWaypoints();
        // Waypoints are numbered in list order, so the first one becomes "waypoint0". A
        // pre-geocoded waypoint anywhere in the list aborts the whole request with an
        // LBSException. An ungeocoded one is passed to Dispatcher.geocode before its toString
        // value is stored.
        for (int i = 0; i < wPoints.size(); i++) {
            Waypoint w = (Waypoint)wPoints.get(i);

            if (w.isPreviouslyGeocoded()) {
                throw new 
                    LBSException("Pre-geocoded locations not supported by Nokia Server.");
            } else if (!w.isGeocoded()) {
                Dispatcher.geocode(w);
            }
            props.setProperty("waypoint" + i, w.toString());
        }

        // The language code goes through the inherited getLanguageCode mapping rather than being
        // copied as given.
        props.setProperty("language", 
                          getLanguageCode(rP.getProperty("language")));
        props.setProperty("routeattributes", "all");
        props.setProperty("maneuverattributes", "none,po,le,ti,tt,sh");
        props.setProperty("legattributes", "all,-li");

        // Vehicle
        if ("truck".equals(rP.getProperty("vehicle_type"))) {

            // Mode
            props.setProperty("mode", 
                              rP.getProperty("route_preference") + ";" + "truck" + ";");
            // Trailer
            if ("trailer".equals(rP.getProperty("truck_type")))
                props.setProperty("hastrailer", "true");

            // Height
            if (rP.getProperty("truck_height") != null)
                props.setProperty("height", getTruckHeight(rP));
            
            // Length
            if (rP.getProperty("truck_length") != null)
                props.setProperty("length", getTruckLength(rP));

            // Width
            if (rP.getProperty("truck_width") != null)
                props.setProperty("width", getTruckWidth(rP));

            // Weight
            if (rP.getProperty("truck_weight") != null)
                props.setProperty("permittedgrossweight", getTruckWeight(rP));
            
            // Weight per Axle
            if (rP.getProperty("truck_per_axle_weight") != null) 
                props.setProperty("weightperaxle", getTruckWeightPerAxle(rP));
        } else {
            // Any vehicle_type other than "truck", including a missing one, gets car mode, e.g.
            // "shortest;car;". The truck branch builds the same pattern with "truck" and adds each
            // dimension only when its property is present.
            props.setProperty("mode", 
                              rP.getProperty("route_preference") + ";" + "car" + ";");
        }
        // Distance Unit
        props.setProperty("metricSystem",
                          getMetricSystem(rP.getProperty("distance_unit")));
        // metricSystem is set in both vehicle branches, so every returned set carries it.
        return props;

    }
    
    /**
     * Only when length_unit is "us" is the height divided by the ratio, e.g. "13.5" gives 13.5 /
     * 3.2808, about 4.115. An unparseable value is logged and returned unchanged, as is any value
     * in other units.
     */
    private String getTruckHeight(Properties rP) {
        /* convert from feet to meters */
        if ("us".equals(rP.getProperty("length_unit"))) {
            try {
                double doubleValue = 
                    Double.parseDouble(rP.getProperty("truck_height")) / 
                    METERS_TO_FEET_RATIO;
                return String.valueOf(doubleValue);
            } catch (NumberFormatException e) {
                log.error("Error parsing truck height: " + 
                          rP.getProperty("truck_height"));
            }
        }
        return rP.getProperty("truck_height");
    }

    /**
     * Converts the same way as height: with length_unit "us", "65" gives about 19.81. Otherwise,
     * or on a parse failure, the original string is returned.
     */
    private String getTruckLength(Properties rP) {
        /* convert from feet to meters */
        if ("us".equals(rP.getProperty("length_unit"))) {

            try {
                double doubleValue = 
                    Double.parseDouble(rP.getProperty("truck_length")) / 
                    METERS_TO_FEET_RATIO;
                return String.valueOf(doubleValue);
            } catch (NumberFormatException e) {
                log.error("Error parsing truck length: " + 
                          rP.getProperty("truck_length"));
            }
        }
        return rP.getProperty("truck_length");
    }

    /**
     * With length_unit "us", "8.5" becomes about 2.59. A parse failure is logged and falls through
     * to the raw value.
     */
    private String getTruckWidth(Properties rP) {
        /* convert from feet to meters */
        if ("us".equals(rP.getProperty("length_unit"))) {
            try {
                double doubleValue = 
                    Double.parseDouble(rP.getProperty("truck_width")) / 
                    METERS_TO_FEET_RATIO;
                return String.valueOf(doubleValue);
            } catch (NumberFormatException e) {
                log.error("Error parsing truck width: " + 
                          rP.getProperty("truck_width"));
            }
        }
        return rP.getProperty("truck_width");
    }

    /**
     * Weight conversion follows weight_unit, not length_unit. With "us", "40" gives 40 / 1.10231,
     * about 36.29. Otherwise, or on a parse failure, the input string is returned.
     */
    private String getTruckWeight(Properties rP) {

        /* convert from US tons to Metric tons */
        if ("us".equals(rP.getProperty("weight_unit"))) {
            try {
                double doubleValue = 
                    Double.parseDouble(rP.getProperty("truck_weight")) / 
                    US_TO_METRIC_TONS_RATIO;
                return String.valueOf(doubleValue);
            } catch (NumberFormatException e) {
                log.error("Error parsing truck weight: " + 
                          rP.getProperty("truck_weight"));
            }
        }
        return rP.getProperty("truck_weight");
    }
    
    /**
     * Reads truck_per_axle_weight and converts it as the total weight is converted: with
     * weight_unit "us", "10" gives about 9.07.
     */
    private String getTruckWeightPerAxle(Properties rP) {
        
        /* convert from US tons to Metric tons */
        if ("us".equals(rP.getProperty("weight_unit"))) {
            try {
                double doubleValue = 
                    Double.parseDouble(rP.getProperty("truck_per_axle_weight")) / 
                    US_TO_METRIC_TONS_RATIO;
                return String.valueOf(doubleValue);
            } catch (NumberFormatException e) {
                log.error("Error parsing truck_per_axle_weight: " + 
                          rP.getProperty("truck_per_axle_weight"));
            }
        }
        return rP.getProperty("truck_per_axle_weight");
    }
}
