package oracle.spatial.elocation.cache;

/** A route geometry kept by the RouteCacheServer: its coordinate text and when it was stored. */
public class CachedRoute {
    private final String coordinates;
    /**
     * Set once, in milliseconds, when the entry is built. The sweep in RouteCacheServer ages
     * entries by it.
     */
    private final long created = System.currentTimeMillis();

    public CachedRoute(String coordinates) {
        this.coordinates = coordinates;
    }

    /** The LineString coordinates as they came in the route response ("x,y x,y ..."). */
    public String getCoordinatesAsString() {
        return coordinates;
    }

    long getCreated() {
        return created;
    }
}
