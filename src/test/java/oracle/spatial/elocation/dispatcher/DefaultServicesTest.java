/*
 * Runs one webapp against a local HTTP server that holds the backing services, shared by every
 * test in the class. The webapp uses the default protocol only, with the batch limit lowered to 2.
 * Each test posts requests through dispatch or post and checks fragments of the XML, JSON or PNG
 * reply. The route helper builds route requests from free-text last lines. The status test stops
 * the service server and restarts it on the same port, so the configured URLs keep working for
 * tests that run after it.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.io.IOException;

import oracle.spatial.elocation.TestWebapp;
import oracle.spatial.elocation.client.WebServiceURLs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The dispatcher's requests answered by the stand-in services of the default protocol. */
public class DefaultServicesTest {
    /**
     * Reassigned by statusFollowsTheServices after a restart on the same port.
     */
    private static HttpServer services;
    private static TestWebapp app;

    /**
     * Three locations expected to yield one, one and zero matches: a two-line unformatted address
     * with a country, a city and state, and an address no service knows.
     */
    static final String GEOCODE = "<geocode_request><address_list>"
            + "<input_location id=\"1\"><input_address><unformatted country=\"US\"><address_line value=\"1 Oracle Dr\"/><address_line value=\"Nashua, NH\"/></unformatted></input_address></input_location>"
            + "<input_location id=\"2\"><input_address><us_form2 city=\"Boston\" state=\"MA\"/></input_address></input_location>"
            + "<input_location id=\"3\"><input_address><unformatted><address_line value=\"999 Nowhere Rd, Springfield, IL\"/></unformatted></input_address></input_location>"
            + "</address_list></geocode_request>";

    /**
     * Builds route request id 4 with input_location ids 1..n. The first last line becomes
     * start_location, the last end_location, and any between become location. With two lines:
     * start id 1, end id 2. With one line there is only start_location, because i == 0 is tested
     * first.
     */
    static String route(String attributes, String... lastlines) {
        StringBuilder b = new StringBuilder("<route_request id=\"4\" " + attributes + ">");
        for (int i = 0; i < lastlines.length; i++) {
            String tag = i == 0 ? "start_location" : i == lastlines.length - 1 ? "end_location" : "location";
            b.append("<").append(tag).append("><input_location id=\"").append(i + 1).append("\"><input_address><us_form1 lastline=\"")
             .append(lastlines[i]).append("\"/></input_address></input_location></").append(tag).append(">");
        }
        return b.append("</route_request>").toString();
    }

    @BeforeClass
    public static void start() throws Exception {
        services = TestWebapp.standIn(0);
        // Lowering maxRoutesPerRequest to 2 is what the batch refusal, the batch properties and
        // getBatchRequestSize all expect; replace changes nothing if that text is absent from the
        // configuration.
        app = new TestWebapp("services", services.getAddress().getPort(),
                cfg -> TestWebapp.defaultProtocolOnly(cfg).replace("maxRoutesPerRequest=\"20\"", "maxRoutesPerRequest=\"2\""));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The webapp is closed before its services go away.
        app.close();
        services.stop(0);
    }

    @Test
    public void geocodeAddressesInTwoFormsAsXmlAndJson() throws Exception {
        String xml = app.dispatch("xml_request", GEOCODE);
        // Location 1 must match the office park coordinates and carry edge 10001.
        assertTrue(xml, xml.contains("<geocode id=\"1\" match_count=\"1\"><match sequence=\"0\" longitude=\"-71.46006\" latitude=\"42.71004\""));
        assertTrue(xml, xml.contains("edge_id=\"10001\""));
        assertTrue(xml, xml.contains("<geocode id=\"2\" match_count=\"1\"><match sequence=\"0\" longitude=\"-71.0655\""));
        assertTrue(xml, xml.contains("<geocode id=\"3\" match_count=\"0\">"));

        // A callback name wraps the JSON array in cb(...). The unmatched third location leaves an
        // empty inner array, hence the ],[]]) ending.
        String json = app.dispatch("xml_request", GEOCODE, "format", "JSON", "callback", "cb");
        assertTrue(json, json.startsWith("cb([[{\"x\":-71.46006,\"y\":42.71004,\"name\":\"NASHUA OFFICE PARK\",\"houseNumber\":\"1\""));
        assertTrue(json, json.contains("\"edgeId\":10002") && json.trim().endsWith("],[]])"));
        // callback_id instead wraps the reply in an object that holds the id and the response.
        String wrapped = app.dispatch("xml_request", GEOCODE, "format", "JSON", "callback_id", "c7");
        assertTrue(wrapped, wrapped.startsWith("{\"callbackId\":\"c7\",\"response\":[[{\"x\":-71.46006"));
    }

    @Test
    public void reverseGeocodeTakesItsCountryFromTheBound() throws Exception {
        // near Detroit: Toronto is the nearest place, but the bound says US
        String xml = app.dispatch("xml_request", "<geocode_request><address_list><input_location id=\"9\" longitude=\"-83.0\" latitude=\"42.3\"/></address_list></geocode_request>");
        assertTrue(xml, xml.contains("<geocode id=\"9\" match_count=\"1\"") && xml.contains("name=\"TIMES SQUARE\"") && xml.contains("country=\"US\""));
        // Near Toronto the nearest place is kept, with country CA.
        String outside = app.dispatch("xml_request", "<geocode_request><address_list><input_location id=\"8\" longitude=\"-79.4\" latitude=\"43.65\"/></address_list></geocode_request>");
        assertTrue(outside, outside.contains("name=\"CN TOWER\"") && outside.contains("country=\"CA\""));
    }

    @Test
    public void routesWithSubroutesJsonAndGeometryIds() throws Exception {
        String two = route("distance_unit=\"km\" route_preference=\"fastest\" return_driving_directions=\"true\" return_route_geometry=\"true\"", "boston, ma", "nashua, nh");
        String xml = app.dispatch("xml_request", two);
        // The mbr is min lon, min lat, max lon, max lat of the two ends. Boston (-71.0655, 42.355)
        // and Nashua (-71.46006, 42.71004) give -71.46006,42.355,-71.0655,42.71004.
        assertTrue(xml, xml.contains("<route id=\"4\" mbr=\"-71.46006,42.355,-71.0655,42.71004\" step_count=\"1\" distance=\"51.0272\" distance_unit=\"km\""));
        assertTrue(xml, xml.contains("<coordinates>-71.0655,42.355 -71.46006,42.71004</coordinates>"));
        assertTrue(xml, xml.contains("instruction=\"Drive to Nashua Office Park, Nashua\""));

        String json = app.dispatch("xml_request", two, "format", "JSON");
        // In JSON the geometry is a flat x,y list in route order.
        assertTrue(json, json.startsWith("[{\"id\":4,\"routeGeom\":[-71.0655,42.355,-71.46006,42.71004],\"stepCnt\":1,\"dist\":51.0272,\"distUnit\":\"km\""));

        // Three stops make two legs, reported as subroutes 1 and 2.
        String three = app.dispatch("xml_request", route("return_driving_directions=\"true\" return_subroute_geometry=\"true\"", "boston, ma", "salem, ma", "nashua, nh"));
        assertTrue(three, three.contains("<subroute id=\"1\"") && three.contains("<subroute id=\"2\""));
        assertTrue(three, three.contains("instruction=\"Drive to Salem Common, Salem\""));

        // With return_coordinates_id the geometry is replaced by an id. It holds preference,
        // highway, then start lat and lon and end lat and lon, so coordinates must be absent.
        String ids = app.dispatch("xml_request", two, "return_coordinates_id", "true");
        assertTrue(ids, ids.contains("geometry_id= \"fastest|highway|42.355|-71.0655|42.71004|-71.46006\""));
        assertTrue(ids, ids.contains("<route_geometry><geometry_id>fastest|highway|42.355|-71.0655|42.71004|-71.46006</geometry_id><mbr>"));
        assertFalse(ids, ids.contains("<coordinates>"));
    }

    @Test
    public void batchRoutesUpToTheConfiguredMaximum() throws Exception {
        String r1 = route("", "boston, ma", "salem, ma"), r2 = route("", "new york, ny", "nashua, nh");
        // The second route's id is changed to 5 so its response can be told apart from the first.
        String batch = app.dispatch("xml_request", "<batch_route_request id=\"1\">" + r1 + r2.replace("id=\"4\"", "id=\"5\"") + "</batch_route_request>");
        assertTrue(batch, batch.contains("<batch_route_response><route_response><route distance=\"14.6458\""));
        assertTrue(batch, batch.contains("id=\"5\""));
        // Three routes exceed the limit of 2 set in start.
        String refused = app.dispatch("xml_request", "<batch_route_request id=\"1\">" + r1 + r1 + r1 + "</batch_route_request>");
        assertTrue(refused, refused.contains("Batch route requests should not exceed the maximum routes allowed (2)"));
    }

    @Test
    public void batchRouteProperties() throws Exception {
        String req = "<get_batch_route_properties><property>maxBatchRequestSizeAllowed</property><property>serverPoolSize</property><property>colour</property></get_batch_route_properties>";
        // Properties are answered in request order; an unknown name gets an error text instead of
        // a value.
        assertEquals("<batch_route_properties><property maxBatchRequestSizeAllowed=\"2\"/><property serverPoolSize=\"2\"/><property colour=\"Invalid property name!\"/></batch_route_properties>",
                app.dispatch("xml_request", req).trim());
        // In JSON the numeric values are unquoted.
        assertEquals("{\"maxBatchRequestSizeAllowed\":2,\"serverPoolSize\":2,\"colour\":\"Invalid property name!\"}",
                app.dispatch("xml_request", req, "format", "JSON").trim());
    }

    @Test
    public void speedLimitAndTrafficSpeed() throws Exception {
        String limit = "<speedLimitRequest requestId=\"42\" unit=\"kmph\"><location id=\"1\" longitude=\"-71.06\" latitude=\"42.36\"/><location id=\"2\" longitude=\"-70.9\" latitude=\"42.52\"/></speedLimitRequest>";
        String xml = app.dispatch("xml_request", limit);
        // Each location maps to its own edge: location 1 to 10002, location 2 to 10003.
        assertTrue(xml, xml.contains("<edgeResponse locationId=\"1\" edgeId=\"10002\" speedLimit=\"40\"/><edgeResponse locationId=\"2\" edgeId=\"10003\""));
        assertTrue(app.dispatch("xml_request", limit, "format", "JSON")
                .startsWith("{\"requestId\":\"42\",\"unit\":\"kmph\",\"edgeResponse\":[{\"locationId\":\"1\",\"edgeId\":10002,\"speedLimit\":40}"));
        String traffic = "<trafficSpeedRequest requestId=\"43\" unit=\"mph\"><location id=\"1\" longitude=\"-71.06\" latitude=\"42.36\"/></trafficSpeedRequest>";
        assertTrue(app.dispatch("xml_request", traffic).contains("<trafficSpeedResponse requestId=\"43\" unit=\"mph\"><edgeResponse locationId=\"1\" edgeId=\"10002\" speedLimit=\"25\""));
        String json = app.dispatch("xml_request", traffic, "format", "JSON");
        // Only the presence of requestTime and trafficSpeed is checked, not their values.
        assertTrue(json, json.contains("\"speedLimit\":25,\"requestTime\":\"") && json.contains("\"trafficSpeed\":"));
    }

    @Test
    public void mapsStreamedOrByUrlGeocodedFeaturesAndRouteMaps() throws Exception {
        String map = "<map_request width=\"200\" height=\"100\" format=\"PNG_STREAM\"><center size=\"0.5\"><geoFeature><geometricProperty><Point><coordinates>-71.06,42.36</coordinates></Point></geometricProperty></geoFeature></center></map_request>";
        // PNG_STREAM returns image bytes, so post is used rather than dispatch. ISO-8859-1 maps
        // each byte to the char of the same code, so the 0x89 signature byte compares as U+0089.
        byte[] png = app.post("/dispatcher", null, "xml_request", map).bytes;
        assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
        assertTrue(app.dispatch("xml_request", map.replace("PNG_STREAM", "PNG_URL")).contains("<map_content url=\"http://127.0.0.1:"));
        String feature = app.dispatch("xml_request", "<map_request width=\"200\" height=\"100\" format=\"PNG_URL\"><center size=\"0.5\"><geoFeature><input_address><us_form2 city=\"Boston\" state=\"MA\"/></input_address></geoFeature></center></map_request>");
        // The box around Boston's -71.0655, 42.355 spans 1.0 degree of longitude and 0.5 of
        // latitude, the 2:1 shape of the 200 by 100 image.
        assertTrue(feature, feature.contains("<coordinates>-71.5655,42.105 -70.5655,42.605</coordinates>"));
        assertTrue(app.dispatch("xml_request", "<non_map_request><list_tile_layers data_source=\"ELOCATION_MERCATOR\"/></non_map_request>")
                .contains("<tile_layer name=\"WORLD_MAP\""));
        // An overview_map inside the route request yields a map URL on the route, and the reply is
        // expected to carry no route_geometry.
        String routeMap = app.dispatch("xml_request", route("", "boston, ma", "salem, ma")
                .replace("</route_request>", "<overview_map><map_request width=\"300\" height=\"200\" format=\"PNG_URL\"></map_request></overview_map></route_request>"));
        assertTrue(routeMap, routeMap.contains("overview_map=\"http://127.0.0.1:"));
        assertFalse(routeMap, routeMap.contains("route_geometry"));
    }

    @Test
    public void yellowPages() throws Exception {
        String yp = app.dispatch("xml_request", "<yp_request id=\"3\"><state>MA</state></yp_request>");
        assertTrue(yp, yp.contains("<yp_response id=\"3\" count=\"2\"><yp_place name=\"Boston Common\""));
    }

    @Test
    public void serviceErrorStatusIsThrown() throws Exception {
        // the yellow pages service answers HTTP 500 to a form without xml_request
        String yp = "http://127.0.0.1:" + services.getAddress().getPort() + "/yp";
        // An empty body is posted straight to the service, without going through the dispatcher.
        IOException e = assertThrows(IOException.class, () -> Agent.sendRequest(yp, null, "", null, Agent.POST_REQUEST, false));
        assertTrue(e.getMessage(), e.getMessage().contains("500"));
    }

    @Test
    public void clientSettingsComeFromTheConfigAndTheServices() {
        // Read from the shared instance. The batch and pool sizes of 2 agree with the limit set in
        // start and with batchRouteProperties.
        WebServiceURLs urls = WebServiceURLs.getInstance();
        assertEquals("WORLD_MAP,STREET_MAP,TRAFFIC_MAP", urls.getMapLayerList());
        assertTrue(urls.getAvailableLanguages(), urls.getAvailableLanguages().startsWith("ENGLISH,"));
        assertEquals(2, urls.getBatchRequestSize());
        assertEquals(2, urls.getServerPoolSize());
        assertEquals("http://127.0.0.1:" + services.getAddress().getPort() + "/routeserver/", urls.getRouterURL());
    }

    @Test
    public void statusFollowsTheServices() throws Exception {
        String status = app.dispatch("xml_request", "<admin_request request_type=\"get_status\"/>");
        // Counts occurrences by splitting: n pieces mean n - 1 matches, so five components must
        // answer alive.
        assertEquals(status, 5, status.split("alive=\"true\"").length - 1);
        int port = services.getAddress().getPort();
        services.stop(0);
        try {
            String down = app.dispatch("xml_request", "<admin_request request_type=\"get_status\"/>");
            assertFalse(down, down.contains("alive=\"true\""));
        } finally {
            // Restarting on the old port keeps the URLs in the webapp's configuration valid for
            // later tests, whatever order JUnit runs them in.
            services = TestWebapp.standIn(port);
        }
    }
}
