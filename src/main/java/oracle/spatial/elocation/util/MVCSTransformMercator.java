package oracle.spatial.elocation.util;

import oracle.spatial.geometry.JPoint2DD;

/**
 * Longitude/latitude in degrees to Mercator metres: on the WGS 84 ellipsoid (SRID 54004) or on a
 * sphere of the WGS 84 semi-major axis (SRID 3785/3857). Latitudes are clamped to +-85.0511.
 */
public class MVCSTransformMercator {
    private static final double A = 6378137.0;
    private static final double E = 0.0818191908426215;
    private static final double MAX_LAT = 85.0511287798;

    public static JPoint2DD geodeticToMercator(double lon, double lat) {
        // Clamping keeps tan finite at the poles. At 85.0511 the sphere's y is about 20037508 m,
        // the same as x at 180 degrees, which makes the map square. Longitude is not clamped.
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        double es = E * Math.sin(phi);
        // The sphere's term is multiplied by ((1 - e sin phi)/(1 + e sin phi))^(e/2). At the
        // equator both forms give y = 0.
        double y = A * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
        return new JPoint2DD(A * Math.toRadians(lon), y);
    }

    public static JPoint2DD geodeticToSphereMercator(double lon, double lat) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return new JPoint2DD(A * Math.toRadians(lon), A * Math.log(Math.tan(Math.PI / 4 + phi / 2)));
    }
}
