package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.elocation.admin.KeyObfuscation;
import oracle.spatial.elocation.cache.RouteCacheServer;
import oracle.spatial.elocation.dispatcher.geocoding.GeocodeRequestOptions;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.dispatcher.routing.Route;
import oracle.spatial.elocation.dispatcher.routing.RouteRequestOptions;
import oracle.spatial.elocation.dispatcher.routing.RouterAgent;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;

/** How requests are read into waypoints, routes and route ids, and the proxy password. */
public class RequestReadingTest {

    private static List<Waypoint> waypoints(String addressList) {
        return new GeocodeRequestOptions(XMLUtil.parseXMLStr(
                "<geocode_request><address_list>" + addressList + "</address_list></geocode_request>")).getWaypoints();
    }

    @Test
    public void eachAddressFormBecomesAWaypoint() {
        List<Waypoint> w = waypoints(
                "<input_location id=\"1\"><input_address><unformatted country=\"US\"><address_line value=\"1 Main St\"/><address_line value=\"Boston, MA\"/></unformatted></input_address></input_location>"
                + "<input_location id=\"2\"><input_address><us_form2 street=\"1 Oracle Dr\" city=\"Nashua\" state=\"NH\" zip_code=\"03062\"/></input_address></input_location>"
                + "<input_location id=\"3\"><input_address><gdf_form street=\"1 Market St\" builtup_area=\"San Francisco\" order1_area=\"CA\" postal_code=\"94105\" country=\"US\"/></input_address></input_location>"
                + "<input_location id=\"4\" x=\"-71.4\" y=\"42.7\"/>"
                + "<pre_geocoded_location id=\"5\"><edge_id>1001</edge_id><percent>0.5</percent><side>L</side></pre_geocoded_location>");
        assertEquals(5, w.size());
        assertEquals("1 Main St,Boston, MA", w.get(0).toString());
        assertEquals("Nashua", w.get(1).getCity());
        assertEquals("NH", w.get(1).getState());
        assertNull("zip_code is no postal_code", w.get(1).getZip());
        assertEquals("San Francisco", w.get(2).getCity());
        assertEquals("94105", w.get(2).getZip());
        assertEquals("US", w.get(2).getCountry());
        assertEquals("x is the longitude", "42.7,-71.4", w.get(3).toString());
        assertEquals("-71.4,42.7", w.get(3).getLonLatString());
        assertTrue(w.get(4).isPreviouslyGeocoded());
        assertEquals("5", w.get(4).getId());
    }

    @Test
    public void waypointGeocodeRequestFollowsWhatItKnows() {
        String byText = new Waypoint("-71.46, 42.71").getGeocodeRequest();
        assertTrue(byText, byText.contains("latitude=\"42.71\"") && byText.contains("longitude=\"-71.46\""));
        String reverse = new Waypoint("42.71", "-71.46", Waypoint.ORACLE).getGeocodeRequest();
        assertTrue(reverse, reverse.contains("latitude=\"42.71\" longitude=\"-71.46\"/>"));
        String address = new Waypoint("1 Oracle Dr, Nashua, NH").getGeocodeRequest();
        assertTrue(address, address.contains("<address_line value=\"1 Oracle Dr\"/><address_line value=\" Nashua\"/>"));
        Waypoint form = waypoints("<input_location id=\"9\"><input_address><us_form2 street=\"1 Main St\" city=\"Boston\" state=\"MA\"/></input_address></input_location>").get(0);
        assertTrue(form.getGeocodeRequest(), form.getGeocodeRequest().contains("<us_form2 city=\"Boston\" state=\"MA\" street=\"1 Main St\"/>"));
    }

    @Test
    public void routeIdsNameTheRouteAsTheRebuildReadsThem() throws Exception {
        XMLElement req = XMLUtil.parseXMLStr("<route_request id=\"3\" route_preference=\"fastest\">"
                + "<start_location><input_location id=\"1\" latitude=\"42.36\" longitude=\"-71.06\"/></start_location>"
                + "<location><input_location id=\"2\" latitude=\"42.52\" longitude=\"-70.90\"/></location>"
                + "<end_location><input_location id=\"3\" latitude=\"42.71\" longitude=\"-71.46\"/></end_location></route_request>");
        RouteRequestOptions options = new RouteRequestOptions(req);
        assertEquals(RouteRequestOptions.SINGLE_ROUTE_REQUEST, options.getRouteRequestType());
        Route route = options.getRoutes().get(0);
        assertEquals("3", route.getProperties().getProperty("id"));
        assertEquals("mile", route.getProperties().getProperty("distance_unit"));
        // buildRequestFromRouteId splits on '|': preferences, then latitude|longitude per location
        assertEquals(List.of("fastest|highway|42.36|-71.06|42.52|-70.90|42.71|-71.46",
                "fastest|highway|42.36|-71.06|42.52|-70.90", "fastest|highway|42.52|-70.90|42.71|-71.46"),
                route.getRouteIDs());

        // pre-geocoded locations: edge_id|percent|side, with L or R in field 4
        XMLElement pre = XMLUtil.parseXMLStr("<route_request pre_geocoded_locations=\"true\">"
                + "<start_location><pre_geocoded_location id=\"1\"><edge_id>1001</edge_id><percent>0.5</percent><side>L</side></pre_geocoded_location></start_location>"
                + "<end_location><pre_geocoded_location id=\"2\"><edge_id>1002</edge_id><percent>0.25</percent><side>R</side></pre_geocoded_location></end_location></route_request>");
        ArrayList<String> coords = new ArrayList<>(List.of("-71,42 -70,43"));
        ArrayList ids = RouteCacheServer.getInstance().saveRoutesToCache(pre, coords, RouterAgent.getMBRList(coords));
        assertEquals(List.of("shortest|highway|1001|0.5|L|1002|0.25|R"), ids);
        assertEquals("-71,42 -70,43", RouteCacheServer.getInstance().getRouteGeometry((String) ids.get(0)).getCoordinatesAsString());
        assertNull(RouteCacheServer.getInstance().getRouteGeometry("shortest|highway|1|0|L|2|0|R"));
    }

    @Test
    public void coordinateHelpers() {
        double[] c = RouterAgent.parseCoordinates("-71.0,42.0 -71.5,42.5\n-72.0,42.0", ", \n\t\r\f");
        assertArrayEquals(new double[] {-71, 42, -71.5, 42.5, -72, 42}, c, 0);
        assertArrayEquals(new double[] {-72, 42, -71, 42.5}, RouterAgent.getRouteMBR(c), 0);
        // one pixel of a 1 degree wide box 10 pixels wide: the middle point 0.001 off the line goes
        String line = "0,0 0.5,0.001 1,0";
        assertEquals("0.0,0.0 1.0,0.0", RouterAgent.getSimplifiedCoords(line, "0:0:1:1", "10"));
        assertEquals("0.0,0.0 0.5,0.001 1.0,0.0", RouterAgent.getSimplifiedCoords(line, "0:0:1:1", "10000"));
        double[] sphere = RouterAgent.geodeticToSphereMercator(new double[] {180, 0, 0, 45});
        assertEquals(20037508.34, sphere[0], 0.01);
        assertEquals(5621521.49, sphere[3], 0.01);
        double[] ellipsoid = RouterAgent.geodeticToMercator(new double[] {0, 45});
        assertEquals(5591295.92, ellipsoid[1], 0.01);
    }

    @Test
    public void plainProxyPasswordIsObfuscatedAndReadBack() throws Exception {
        XMLElement plain = XMLUtil.parseXMLStr("<proxy proxyURL=\"127.0.0.1\" proxyPort=\"3128\" proxyUser=\"scott\" proxyPassword=\"s&lt;cret\"/>");
        ProxyInformation p = new ProxyInformation(ProxyInformation.ProxyType.Global, plain);
        assertTrue(p.isPasswordInPlainText());
        assertNotEquals("s<cret", p.getPassword());
        assertEquals("s<cret", KeyObfuscation.decrypt(p.getPassword()));
        assertFalse(p.toString().contains("cret"));

        plain.setAttribute("proxyPassword", p.getPassword());
        ProxyInformation stored = new ProxyInformation(ProxyInformation.ProxyType.Router, plain);
        assertFalse(stored.isPasswordInPlainText());
        assertEquals(p.getPassword(), stored.getPassword());
        assertEquals(3128, stored.getProxyPort());

        plain.setAttribute("proxyPort", "x");
        try {
            new ProxyInformation(ProxyInformation.ProxyType.Router, plain);
            fail("a bad port is refused");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("proxyPort"));
        }
    }
}
