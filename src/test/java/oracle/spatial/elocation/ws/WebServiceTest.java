package oracle.spatial.elocation.ws;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import oracle.spatial.elocation.TestWebapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The SOAP web service published in the webapp, over the running dispatcher. */
public class WebServiceTest {
    private static HttpServer services;
    private static TestWebapp app;

    static final String OPTIONS = "<options><id>7</id><preGeocodedLocations>false</preGeocodedLocations><optimizeRoute>false</optimizeRoute>"
            + "<distanceUnit>km</distanceUnit><returnLocations>false</returnLocations><returnSubroutes>true</returnSubroutes>"
            + "<returnDrivingDirections>true</returnDrivingDirections><returnHierarchicalDirections>false</returnHierarchicalDirections>"
            + "<returnRouteGeometry>true</returnRouteGeometry><returnSubrouteGeometry>false</returnSubrouteGeometry>"
            + "<returnSegmentGeometry>false</returnSegmentGeometry><returnDetailedGeometry>false</returnDetailedGeometry>"
            + "<returnRouteEdgeIds>false</returnRouteEdgeIds><returnSubrouteEdgeIds>false</returnSubrouteEdgeIds>"
            + "<returnSegmentEdgeIds>false</returnSegmentEdgeIds><truckHeight>0</truckHeight><truckLength>0</truckLength>"
            + "<truckPerAxleWeight>0</truckPerAxleWeight><truckWeight>0</truckWeight><truckWidth>0</truckWidth></options>";
    static final String LOCATIONS = "<FreeStyleLocation><id>1</id><city>Boston</city><state>MA</state><startLocation>true</startLocation><endLocation>false</endLocation></FreeStyleLocation>"
            + "<Location><id>2</id><latitude>42.71004</latitude><longitude>-71.46006</longitude><startLocation>false</startLocation><endLocation>true</endLocation></Location>";

    @BeforeClass
    public static void start() throws Exception {
        services = TestWebapp.standIn(0);
        app = new TestWebapp("soap", services.getAddress().getPort(), TestWebapp::defaultProtocolOnly);
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        services.stop(0);
    }

    private static String call(String operation, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.url("/ELocationService")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:el=\"http://elocation.oracle.com/elocation/wsdl\">"
                    + "<soapenv:Body><el:" + operation + ">" + body + "</el:" + operation + "></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        TestWebapp.Reply r = TestWebapp.read(c);
        assertEquals(r.body(), 200, r.status);
        return r.body();
    }

    @Test
    public void wsdlNamesTheFourOperations() throws Exception {
        String wsdl = new String(new URL(app.url("/ELocationService?wsdl")).openStream().readAllBytes(), StandardCharsets.UTF_8);
        for (String op : new String[] {"geocode", "reverseGeocode", "route", "batchRoute"}) {
            assertTrue(op, wsdl.contains("<operation name=\"" + op + "\">"));
        }
        assertTrue(wsdl, wsdl.contains("<service name=\"ELocationService\">") && wsdl.contains("<port name=\"ELocationPort\""));
    }

    @Test
    public void geocodeAndReverseGeocode() throws Exception {
        String answer = call("geocode", "<FreeStyleLocation><id>1</id><street>1 Oracle Dr</street><city>Nashua</city><state>NH</state><startLocation>false</startLocation><endLocation>false</endLocation></FreeStyleLocation>"
                + "<FreeStyleLocation><id>2</id><city>Springfield</city><state>IL</state><startLocation>false</startLocation><endLocation>false</endLocation></FreeStyleLocation>");
        assertTrue(answer, answer.contains("<ns2:GeocodedAddress><id>1</id><matches><sequence>0</sequence><longitude>-71.46006</longitude>"));
        assertTrue(answer, answer.contains("<ns2:GeocodedAddress><id>2</id><errorMessage>No geocode results were found.</errorMessage>"));
        String reverse = call("reverseGeocode", "<Location><id>5</id><latitude>42.36</latitude><longitude>-71.06</longitude><startLocation>false</startLocation><endLocation>false</endLocation></Location>");
        assertTrue(reverse, reverse.contains("<id>5</id>") && reverse.contains("<name>BOSTON COMMON</name>"));
    }

    @Test
    public void routeOrItsErrorRoute() throws Exception {
        String route = call("route", "<RouteRequest>" + OPTIONS + LOCATIONS + "</RouteRequest>");
        assertTrue(route, route.contains("<ns2:CalculatedRoute id=\"7\" stepCount=\"1\" distance=\"51.0272\" distanceUnit=\"km\""));
        assertTrue(route, route.contains("<instruction>Drive to Nashua Office Park, Nashua</instruction>"));
        String noOptions = call("route", "<RouteRequest>" + LOCATIONS + "</RouteRequest>");
        assertTrue(noOptions, noOptions.contains("<routeError><errorMessage>Error processing Route request</errorMessage><errorCode>3</errorCode></routeError>"));
    }

    @Test
    public void batchRouteOrEmptyRequest() throws Exception {
        String second = OPTIONS.replace("<id>7</id>", "<id>8</id>");
        String batch = call("batchRoute", "<RouteRequest>" + OPTIONS + LOCATIONS + "</RouteRequest><RouteRequest>" + second + LOCATIONS + "</RouteRequest>");
        assertTrue(batch, batch.contains("<ns2:CalculatedRoute id=\"7\"") && batch.contains("<ns2:CalculatedRoute id=\"8\""));
        String empty = call("batchRoute", "");
        assertTrue(empty, empty.contains("<errorMessage>Empty request.</errorMessage><errorCode>3</errorCode>"));
    }
}
