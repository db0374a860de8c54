/*
 * Builds a places file from the stubbed server's places plus one Lowell row whose street contains
 * an ampersand, serves it from a local server, and runs a default-protocol webapp against it.
 * Tests ask the dispatcher for geocode images, theme ids, features drawn on an image and figures.
 * The foi helper sends a route theme over a fixed box. The feature test first requests a route so
 * that its geometry id exists before the id is drawn.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.spatial.elocation.TestWebapp;
import standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Geocode image, theme id, feature-on-image and figure requests over the route geometry cache. */
public class GeometryRequestsTest {
    private static HttpServer services;
    private static TestWebapp app;

    @BeforeClass
    public static void start() throws Exception {
        // the stand-in's places and one whose street holds markup characters
        Path places = Paths.get("target", "geometry-places.csv");
        // The target directory must already exist; writeString replaces any file left from an
        // earlier run.
        Files.writeString(places, Files.readString(Paths.get("stubs", "server", "places.csv"))
                + "Mill Yard,12,Mill & Main St,Lowell,Middlesex,MA,01852,US,USA,-71.31620,42.64590,10007,\n");
        services = StandInServer.start(0, places);
        app = new TestWebapp("geometry", services.getAddress().getPort(), TestWebapp::defaultProtocolOnly);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        services.stop(0);
    }

    @Test
    public void geocodeImage() throws Exception {
        TestWebapp.Reply img = app.post("/dispatcher", null, "request", "getgeocodeimg", "q", "1 Oracle Dr, Nashua, NH", "width", "100");
        assertEquals("image/png", img.contentType);
        assertEquals("\u0089PNG", new String(img.bytes, 0, 4, "ISO-8859-1"));
        // Lowell, MA is the city of the appended row, so a request for it must still produce a
        // PNG.
        assertEquals("image/png", app.post("/dispatcher", null, "request", "getgeocodeimg", "q", "Lowell, MA").contentType);
        // Without q, or for an address with no match, the reply is an error element instead of an
        // image.
        assertTrue(app.dispatch("request", "getgeocodeimg").contains("<elocation_error>Mandatory q parameter is missing.</elocation_error>"));
        assertTrue(app.dispatch("request", "getgeocodeimg", "q", "999 Nowhere Rd, Springfield, IL")
                .contains("<elocation_error>Error generating image file!</elocation_error>"));
    }

    @Test
    public void themeIdWrappedForCallbacks() throws Exception {
        // The theme id is t followed by digits; its value is not fixed, so only the shape is
        // matched.
        assertTrue(app.dispatch("request", "getthemeid", "callback", "cb").matches("(?s)cb\\(\\{\"themeId\":\"t\\d+\"\\}\\)\\s*"));
        assertTrue(app.dispatch("request", "getthemeid", "callback_id", "c1").startsWith("{\"callbackId\":\"c1\",\"response\":{\"themeId\":\"t"));
    }

    @Test
    public void featureOnImageDrawsCachedAndRebuiltRoutes() throws Exception {
        // The request names no route_preference, and the expected id begins with shortest.
        String route = app.dispatch("return_coordinates_id", "true", "xml_request", "<route_request id=\"4\" return_route_geometry=\"true\">"
                + "<start_location><input_location id=\"1\" latitude=\"42.355\" longitude=\"-71.0655\"/></start_location>"
                + "<end_location><input_location id=\"2\" latitude=\"42.71004\" longitude=\"-71.46006\"/></end_location></route_request>");
        String id = "shortest|highway|42.355|-71.0655|42.71004|-71.46006";
        assertTrue(route, route.contains("<geometry_id>" + id + "</geometry_id>"));
        // This id was just produced by the route request above, so drawing it uses geometry
        // already computed; the order of the two calls matters.
        String cached = foi(id);
        assertTrue(cached, cached.contains("\"theme\":\"route\",\"coordinates\":[[[-71.0655,42.355],[-71.46006,42.71004]]]"));

        // An id never requested before must be rebuilt from its endpoints, read as lat then lon:
        // 42.5228|-70.89 becomes the point -70.89,42.5228.
        String rebuilt = foi("fastest|highway|42.5228|-70.89|42.355|-71.0655");
        assertTrue(rebuilt, rebuilt.contains("\"coordinates\":[[[-70.89,42.5228],[-71.0655,42.355]]]"));
        // Edge-based ids give points on edges 10002 and 10003 instead of coordinates.
        String byEdges = foi("shortest|highway|10002|0.5|L|10003|0.5|L");
        assertTrue(byEdges, byEdges.contains("\"coordinates\":[[[-71.0655,42.355],[-70.89,42.5228]]]"));
    }

    private static String foi(String id) throws Exception {
        // The box spans -72 to -70 and 42 to 43, enclosing every point drawn in these tests.
        return app.dispatch("request", "getfoi", "theme", "<theme name=\"route\"><coordinates>" + id + "</coordinates></theme>",
                "bbox", "-72:42:-70:43", "width", "500");
    }

    @Test
    public void figureInGeodeticAndWebMercatorCoordinates() throws Exception {
        String id = "shortest|highway|10001|0.5|L|10002|0.5|L";
        // %s takes the SRID, and the reply's coordinates follow it.
        String figord = "sdo_geometry(2002,%s,null,sdo_elem_info_array(1,2,1),(0,0))";
        String geodetic = app.dispatch("request", "getfig", "figstyle", "L.ROUTE{" + id + "}", "figord", String.format(figord, "8307"), "bbox", "-72:42:-70:43");
        assertTrue(geodetic, geodetic.contains("\"figstyle\":\"L.ROUTE\",\"coordinates\":[[-71.46006,42.71004],[-71.0655,42.355]]"));
        String mercator = app.dispatch("request", "getfig", "figstyle", "L.ROUTE{" + id + "}", "figord", String.format(figord, "3857"),
                "bbox", "-8000000:5200000:-7900000:5300000");
        // Web Mercator x is the longitude in radians times 6378137: -71.46006 degrees gives about
        // -7954897. The order, Nashua then Boston, matches the geodetic figure.
        assertTrue(mercator, mercator.contains("\"coordinates\":[[-7954897.491257,5267940.60587],[-7910975.272969,5214305.952534]]"));
    }
}
