/*
 * Stand-in for the spatial geometry library of the original product (package
 * oracle.spatial.geometry), which may not be fetched. Only the members this project calls,
 * built on java.awt.geom.
 */
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Arrays;

/** A two-dimensional line string or polygon held as flat ordinates x1,y1,x2,y2,... */
public class JGeometry {
    private final double[] ords;
    private final boolean polygon;

    public JGeometry(double[] ords, boolean polygon) {
        this.ords = ords;
        this.polygon = polygon;
    }

    /**
     * The srid argument is ignored in this stub, and any dim other than 2 throws, unlike the
     * library's JGeometry, which keeps the SRID on the geometry and also builds three- and
     * four-dimensional line strings.
     */
    public static JGeometry createLinearLineString(double[] ords, int dim, int srid) {
        if (dim != 2) {
            throw new IllegalArgumentException("Only two-dimensional line strings are supported");
        }
        return new JGeometry(ords.clone(), false);
    }

    public double[] getOrdinatesArray() {
        return ords;
    }

    public int getNumPoints() {
        return ords.length / 2;
    }

    /** {minX, minY, maxX, maxY} */
    public double[] getMBR() {
        double[] mbr = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i + 1 < ords.length; i += 2) {
            mbr[0] = Math.min(mbr[0], ords[i]);
            mbr[1] = Math.min(mbr[1], ords[i + 1]);
            mbr[2] = Math.max(mbr[2], ords[i]);
            mbr[3] = Math.max(mbr[3], ords[i + 1]);
        }
        return mbr;
    }

    public double[] getFirstPoint() {
        return new double[] {ords[0], ords[1]};
    }

    public double[] getLastPoint() {
        return new double[] {ords[ords.length - 2], ords[ords.length - 1]};
    }

    /** Douglas-Peucker simplification: drops the points closer than tolerance to the kept line. */
    public JGeometry simplify(double tolerance) {
        int n = getNumPoints();
        if (n < 3) {
            return this;
        }
        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        mark(keep, 0, n - 1, tolerance);
        double[] out = new double[ords.length];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                out[k++] = ords[2 * i];
                out[k++] = ords[2 * i + 1];
            }
        }
        return new JGeometry(Arrays.copyOf(out, k), polygon);
    }

    private void mark(boolean[] keep, int first, int last, double tolerance) {
        double max = 0;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            double d = Line2D.ptSegDist(ords[2 * first], ords[2 * first + 1], ords[2 * last], ords[2 * last + 1],
                    ords[2 * i], ords[2 * i + 1]);
            if (d > max) {
                max = d;
                index = i;
            }
        }
        if (index >= 0 && max > tolerance) {
            keep[index] = true;
            mark(keep, first, index, tolerance);
            mark(keep, index, last, tolerance);
        }
    }

    public Shape createShape() {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(ords[0], ords[1]);
        for (int i = 2; i + 1 < ords.length; i += 2) {
            path.lineTo(ords[i], ords[i + 1]);
        }
        if (polygon) {
            path.closePath();
        }
        return path;
    }
}
