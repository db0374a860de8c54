/*
 * Stand-in for the spatial geometry library of the original product (package
 * oracle.spatial.geometry), which may not be fetched. Only the members this project calls.
 */
package oracle.spatial.geometry;

/** A point with double x and y. */
public class JPoint2DD {
    private final double x;
    private final double y;

    public JPoint2DD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
