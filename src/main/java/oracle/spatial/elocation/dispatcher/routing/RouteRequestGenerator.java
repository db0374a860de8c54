package oracle.spatial.elocation.dispatcher.routing;

import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;

public abstract class RouteRequestGenerator {
    private RouteRequestOptions routeOptions;

    /**
     * Constructor.
     * @param options RouteRequestOptions
     */
    public RouteRequestGenerator(RouteRequestOptions options) {
        routeOptions = options;
    }

    /**
     * Gets the parsed XML route request.
     * @return RouteRequestOptions
     */
    public RouteRequestOptions getRouteOptions() {
        return routeOptions;
    }

    /**
     * Gets the length of the list of routes requested.
     * @return int
     */
    public int getRouteRequestsLength() {
        // A route list that is missing or cannot be read counts as zero routes rather than an
        // error.
        try {
            return routeOptions.getRoutes().size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gets a Properties object containing the parameters of route request routeIndex.
     * @param routeIndex int
     * @throws LBSException
     * @return Properties
     */
    public abstract Properties getRouteRequestProperties(int routeIndex) throws LBSException;

    /**
     * Changes the language of the Oracle LBS route request into a language code.
     * @param language String
     * @return String
     */
    protected String getLanguageCode(String language){
        // Matching ignores case; unknown or null languages fall back to "en".
        if ("English".equalsIgnoreCase(language)) {
            return "en";
        }
        if ("French".equalsIgnoreCase(language)) {
            return "fr";
        }
        if ("Italian".equalsIgnoreCase(language)) {
            return "it";
        }
        if ("German".equalsIgnoreCase(language)) {
            return "de";
        }
        if ("Spanish".equalsIgnoreCase(language)) {
            return "es";
        }
        return "en";
    }

    /**
     * Changes the distance unit of the Oracle LBS route request into 
     * a metric system code.
     * @param distanceUnit String
     * @return String
     */
    protected String getMetricSystem(String distanceUnit) {
        // Only "Mile" selects imperial; every other unit, including null, gives metric.
        if ("Mile".equalsIgnoreCase(distanceUnit)) {
            return "imperial";
        }
        return "metric";
    }
}
