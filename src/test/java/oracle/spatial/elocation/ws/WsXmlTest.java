package oracle.spatial.elocation.ws;

import static org.junit.Assert.*;

import java.util.Arrays;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;
import org.w3c.dom.Element;

/** The web service's JAXB types read from dispatcher responses and written as requests. */
public class WsXmlTest {

    @Test
    public void geocodedAddressReadsMatchesOrReportsNone() {
        XMLElement resp = XMLUtil.parseXMLStr("<geocode_response>"
                + "<geocode id=\"7\" match_count=\"2\">"
                + "<match sequence=\"0\" longitude=\"-71.06\" latitude=\"42.36\" match_code=\"1\" match_vector=\"??010101010??000?\">"
                + "<output_address name=\"\" street=\"1 MAIN ST\" builtup_area=\"BOSTON\" country=\"US\" side=\"L\" percent=\"0.25\" edge_id=\"1001\"/></match>"
                + "<match sequence=\"1\" longitude=\"-70.9\" latitude=\"42.5\" match_code=\"3\"><output_address street=\"2 MAIN ST\"/></match>"
                + "</geocode><geocode id=\"8\" match_count=\"0\"/></geocode_response>");
        GeocodedAddress found = new GeocodedAddress((XMLElement) XMLUtil.getFirstNode(resp, "geocode[@id='7']"));
        assertEquals("7", found.getId());
        assertEquals(2, found.getMatches().size());
        GeocodeMatch m = found.getMatches().get(0);
        assertEquals("-71.06", m.getLongitude());
        assertEquals("1 MAIN ST", m.getStreet());
        assertEquals(0.25f, m.getPercent(), 0f);
        assertEquals("1001", m.getEdgeId());
        assertEquals("3", found.getMatches().get(1).getMatchCode());

        GeocodedAddress none = new GeocodedAddress((XMLElement) XMLUtil.getFirstNode(resp, "geocode[@id='8']"));
        assertNull(none.getMatches());
        assertEquals("No geocode results were found.", none.getErrorMessage());
    }

    @Test
    public void calculatedRouteReadsSubroutesSegmentsAndErrors() {
        XMLElement resp = XMLUtil.parseXMLStr("<route_response><route id=\"4\" step_count=\"2\" distance=\"12.5\" distance_unit=\"km\" time=\"20\" time_unit=\"minute\" start_location=\"1\" end_location=\"3\">"
                + "<route_geometry><LineString><coordinates>-71,42 -71.1,42.1 -71.2,42.2</coordinates></LineString></route_geometry>"
                + "<subroute id=\"1\" step_count=\"1\" distance=\"5\" distance_unit=\"km\" time=\"8\" time_unit=\"minute\" start_location=\"1\" end_location=\"2\">"
                + "<segment sequence=\"1\" instruction=\"Drive to B\" distance=\"5\" time=\"8\"/></subroute>"
                + "<subroute id=\"2\" step_count=\"1\" distance=\"7.5\" distance_unit=\"km\" time=\"12\" time_unit=\"minute\" start_location=\"2\" end_location=\"3\">"
                + "<segment sequence=\"1\" instruction=\"Drive to C\" distance=\"7.5\" time=\"12\"/></subroute>"
                + "</route></route_response>");
        CalculatedRoute route = new CalculatedRoute((XMLElement) XMLUtil.getFirstNode(resp, "route"));
        assertEquals("4", route.getId());
        assertEquals(12.5, route.getDistance(), 0);
        assertEquals(RouteOptions.DistanceUnit.km, route.getDistanceUnit());
        assertEquals("-71,42 -71.1,42.1 -71.2,42.2", route.getCoordinatesString());
        assertEquals(2, route.getSubroutes().size());
        assertEquals("Drive to C", route.getSubroutes().get(1).getSegments().get(0).getInstruction());

        XMLElement err = XMLUtil.parseXMLStr("<route_response><router_error id=\"9\" error_code=\"3\" error_msg=\"no route\"/></route_response>");
        CalculatedRoute failed = new CalculatedRoute((XMLElement) XMLUtil.getFirstNode(err, "router_error"));
        assertEquals("9", failed.getId());
        assertEquals(3, failed.getRouteError().getErrorCode());
        assertEquals("no route", failed.getRouteError().getErrorMessage());
    }

    @Test
    public void routeRequestWritesOptionsAndLocations() throws Exception {
        FreeStyleLocation start = new FreeStyleLocation();
        start.setId("1");
        start.setStreet("1 Main St");
        start.setCity("Boston");
        start.setStartLocation(true);
        Location end = new Location(42.5, -70.9);
        end.setId("2");
        end.setEndLocation(true);
        RouteOptions options = new RouteOptions();
        options.setId("5");
        options.setDistanceUnit(RouteOptions.DistanceUnit.km);
        RouteRequest req = new RouteRequest();
        req.setOptions(options);
        req.setLocations(Arrays.asList(start, end));

        Element root = req.createXMLChild(XMLUtil.createNewDocument("route_request").getDocumentElement());
        String xml = XMLUtil.getStringFromElement(root);
        assertTrue(xml, xml.startsWith("<route_request"));
        assertTrue(xml, xml.contains("id=\"5\"") && xml.contains("distance_unit=\"km\""));
        assertTrue(xml, xml.contains("<start_location><input_location id=\"1\"><input_address match_mode=\"relax_postal_code\"><unformatted>"
                + "<address_line value=\"1 Main St\"/><address_line value=\"Boston\"/></unformatted>"));
        assertTrue(xml, xml.contains("<end_location><input_location id=\"2\" latitude=\"42.5\" longitude=\"-70.9\"/></end_location>"));

        FreeStyleLocation empty = new FreeStyleLocation();
        empty.setId("3");
        try {
            empty.createXMLChild(XMLUtil.createNewDocument("location").getDocumentElement());
            fail("a location without address fields is refused");
        } catch (LBSException e) {
            assertTrue(e.getMessage().contains("id: 3"));
        }
    }

    @Test
    public void truckRouteBetweenPreGeocodedLocations() throws Exception {
        PreGeocodedLocation start = new PreGeocodedLocation();
        start.setId("1");
        start.setEdgeId("10002");
        start.setPercent(0.5f);
        start.setSide(PreGeocodedLocation.SidePreference.R);
        start.setStartLocation(true);
        RouteOptions options = new RouteOptions();
        options.setVehicleType(RouteOptions.VehicleType.truck);
        options.setTruckType(RouteOptions.TruckType.trailer);
        options.setTruckHeight(4);
        RouteRequest req = new RouteRequest();
        req.setOptions(options);
        req.setLocations(Arrays.asList(start));

        String xml = XMLUtil.getStringFromElement(req.createXMLChild(XMLUtil.createNewDocument("route_request").getDocumentElement()));
        assertTrue(xml, xml.contains("truck_type=\"trailer\"") && xml.contains("truck_height=\"4.0\""));
        assertTrue(xml, xml.contains("<start_location><pre_geocoded_location id=\"1\"><edge_id>10002</edge_id><percent>0.5</percent><side>R</side>"));
    }
}
