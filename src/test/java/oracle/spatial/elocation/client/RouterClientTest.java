/*
 * Checks RouterClient against the running dispatcher with only the default-protocol services,
 * whose answers come from the service server's places.csv. Each stop is a pre-geocoded US address
 * given by an edge id, halfway along the edge on side L, so no geocoding request is made. The
 * expected distances, times, bounds and coordinates are the values for those edge ids. Each test
 * builds its own client, since the getters read the results of that client's last getRoute.
 */
package oracle.spatial.elocation.client;

import static org.junit.Assert.*;

import java.util.ArrayList;

import oracle.spatial.elocation.TestWebapp;
import oracle.spatial.geocoder.client.GeocoderAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The client library routing between pre-geocoded addresses through the running dispatcher. */
public class RouterClientTest {
    private static HttpServer services;
    private static TestWebapp app;

    @BeforeClass
    public static void start() throws Exception {
        services = TestWebapp.standIn(0);
        // Without provider and region services every request goes to the default-protocol router.
        app = new TestWebapp("client", services.getAddress().getPort(), TestWebapp::defaultProtocolOnly);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        services.stop(0);
    }

    private static ArrayList<GeocoderAddress> stops(long... edges) {
        ArrayList<GeocoderAddress> list = new ArrayList<GeocoderAddress>();
        for (long edge : edges) {
            GeocoderAddress a = new GeocoderAddress();
            a.setEdgeId(edge);
            a.setPercent(0.5);
            a.setSide("L");
            a.setCountry("US");
            list.add(a);
        }
        return list;
    }

    @Test
    public void routeBetweenTwoAddressesInBothUnits() {
        RouterClient client = new RouterClient(app.url("/dispatcher"));
        // With the first flag true the distance comes in kilometres; the two-address overload
        // below gives miles for the same route. A failure message is the client's error text.
        assertTrue(client.getErrorMessage(), client.getRoute(true, true, false, "english", stops(10002, 10001)));
        assertEquals("51.03 km", client.getTotalDistanceAsString());
        assertEquals("31 min", client.getDrivingTimeAsString());
        // Bounds are min longitude, min latitude, max longitude, max latitude, compared with zero
        // tolerance.
        assertArrayEquals(new double[] {-71.46006, 42.355, -71.0655, 42.71004}, client.getRouteMBR(), 0);
        // Coordinates are "longitude,latitude" pairs separated by single spaces.
        assertEquals("-71.0655,42.355 -71.46006,42.71004", client.getRouteCoordinatesAsString());
        assertEquals("<table class='OraInstructionText'><tr><td>1</td><td>Drive to Nashua Office Park, Nashua</td><td>51.03 km</td></tr></table>",
                client.getDrivingDirectionsAsHTMLTable());
        // With the third flag false no sub-routes are returned.
        assertEquals(0, client.getSubRouteCount());

        assertTrue(client.getRoute(stops(10002).get(0), stops(10001).get(0)));
        assertEquals("31.71 miles", client.getTotalDistanceAsString());
    }

    @Test
    public void subRoutesByTheirIds() {
        RouterClient client = new RouterClient(app.url("/dispatcher"));
        // With the third flag true, three stops give two sub-routes, numbered from 1.
        assertTrue(client.getErrorMessage(), client.getRoute(false, true, true, "english", stops(10002, 10003, 10001)));
        assertEquals(2, client.getSubRouteCount());
        assertEquals("14.65 miles", client.getSubRouteDistanceAsString(1));
        assertEquals("31.74 miles", client.getSubRouteDistanceAsString(2));
        assertEquals("-70.89,42.5228 -71.46006,42.71004", client.getSubRouteCoordinatesAsString(2));
        assertArrayEquals(new double[] {-71.0655, 42.355, -70.89, 42.5228}, client.getSubRouteMBR(1), 0);
        String all = client.getAllSubRouteDirectionsAsHTMLTable();
        // The directions of sub-route 1 come before the "Route 2" heading, and sub-route 2's are
        // present too.
        assertTrue(all, all.indexOf("Drive to Salem Common") < all.indexOf("Route 2") && all.contains("Drive to Nashua Office Park"));
    }

    @Test
    public void directionsKeepAccentedPlaceNames() {
        RouterClient client = new RouterClient(app.url("/dispatcher"));
        assertTrue(client.getErrorMessage(), client.getRoute(true, true, false, "spanish", stops(10002, 30001)));
        String directions = client.getDrivingDirectionsAsHTMLTable();
        // The accented place name has to survive the dispatcher and client unchanged in a Spanish
        // request.
        assertTrue(directions, directions.contains("Drive to Zocalo, Ciudad de México"));
    }

    @Test
    public void unknownEdgeGivesTheRoutersError() {
        RouterClient client = new RouterClient(app.url("/dispatcher"));
        // An edge id the router does not know makes getRoute return false, and the router's error,
        // naming that id, becomes the client's error message.
        assertFalse(client.getRoute(stops(10002).get(0), stops(99999).get(0)));
        assertTrue(client.getErrorMessage(), client.getErrorMessage().contains("99999"));
    }
}
