/*
 * Uncomments the provider geocoders in the shipped configuration so four geocoders share one
 * cluster, then runs geocode and route requests against a local server that imitates the
 * providers. Because the geocoders take turns, fromEachGeocoder sends the same request four times.
 * answerWith then finds the single answer written in one provider's style, while checks common to
 * all run on every answer. The route helper builds route requests, and its first location's
 * country selects which provider's router answers; threeStops varies its options.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.elocation.TestWebapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Geocoding and routing through the providers Nokia, TomTom and ALK of the shipped configuration,
 * its commented-out provider geocoders put into the cluster beside the default one: the four take
 * turns, so four requests in a row reach each of them once.
 */
public class ProvidersTest {
    private static HttpServer services;
    private static TestWebapp app;

    static final String GEOCODE = "<geocode_request><address_list>"
            + "<input_location id=\"1\"><input_address><us_form2 street=\"1 Market St\" city=\"San Francisco\" state=\"CA\"/></input_address></input_location>"
            + "<input_location id=\"2\" longitude=\"-79.39\" latitude=\"43.64\"/>"
            + "</address_list></geocode_request>";

    /** A route whose first location names the country; a location is "street|city|state" or "lon,lat". */
    static String route(String country, String... locations) {
        // Every route asks for km, fastest, directions and geometry; threeStops swaps out the
        // geometry option.
        StringBuilder b = new StringBuilder("<route_request id=\"4\" distance_unit=\"km\" route_preference=\"fastest\" return_driving_directions=\"true\" return_route_geometry=\"true\">");
        for (int i = 0; i < locations.length; i++) {
            String tag = i == 0 ? "start_location" : i == locations.length - 1 ? "end_location" : "location";
            // Splitting on | or , tells the two forms apart. -99.1332,19.4326 gives two parts,
            // read as lon then lat. A street|city|state stop gives three, read in that order. A
            // street must hold no comma, or the parts shift.
            String[] a = locations[i].split("[|,]");
            // Only the first location carries the country.
            b.append("<").append(tag).append("><input_location id=\"").append(i + 1).append("\"").append(i == 0 ? " country=\"" + country + "\"" : "")
             .append(a.length == 2 ? " longitude=\"" + a[0] + "\" latitude=\"" + a[1] + "\"/>"
                     : "><input_address><us_form2 street=\"" + a[0] + "\" city=\"" + a[1] + "\" state=\"" + a[2] + "\"/></input_address></input_location>")
             .append("</").append(tag).append(">");
        }
        return b.append("</route_request>").toString();
    }

    /**
     * Stops written in the street|city|state form.
     */
    static final String NASHUA = "1 Oracle Dr|Nashua|NH", SAN_FRANCISCO = "1 Market St|San Francisco|CA";

    /** The answers of the four geocoders to the same request. */
    static List<String> fromEachGeocoder(String... params) throws Exception {
        List<String> answers = new ArrayList<>();
        // Four requests in a row reach all four geocoders whichever one is next, so requests from
        // earlier tests do not change the result.
        for (int i = 0; i < 4; i++) {
            answers.add(app.dispatch(params));
        }
        return answers;
    }

    /** The one answer containing the text. */
    static String answerWith(List<String> answers, String text) {
        List<String> found = new ArrayList<>();
        for (String a : answers) {
            if (a.contains(text)) {
                found.add(a);
            }
        }
        // Exactly one answer must match: none or two fail, and the message lists all answers.
        assertEquals(text + " in " + answers, 1, found.size());
        return found.get(0);
    }

    @BeforeClass
    public static void start() throws Exception {
        services = TestWebapp.standIn(0);
        // (?s) lets the pattern span lines. The first comment starting with that text is replaced
        // by the lines it wraps, which puts the provider geocoders into service. If the text is
        // missing, the configuration stays as shipped and the turn-based checks fail.
        app = new TestWebapp("providers", services.getAddress().getPort(),
                cfg -> cfg.replaceFirst("(?s)<!-- the geocoders of a cluster take.*?one\\n(.*?)\\s*-->", "$1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        services.stop(0);
    }

    @Test
    public void geocodeAndReverseGeocodeThroughEachProvider() throws Exception {
        List<String> xml = fromEachGeocoder("xml_request", GEOCODE);
        for (String a : xml) {
            // Providers may write latitude and longitude in either order, so both orders are
            // accepted.
            assertTrue(a, a.matches("(?s).*<geocode id=\"1\" match_count=\"1\"><match [^>]*(latitude=\"37.7955\" longitude=\"-122.3942\"|longitude=\"-122.3942\" latitude=\"37.7955\").*"));
            assertTrue(a, a.matches("(?s).*<geocode id=\"2\" match_count=\"1\"><match [^>]*(latitude=\"43.6426\" longitude=\"-79.3871\"|longitude=\"-79.3871\" latitude=\"43.6426\").*"));
        }
        // Each distinctive text below singles out one geocoder's answer by its naming style.
        answerWith(xml, "name=\"FERRY BUILDING\" house_number=\"1\"");
        assertTrue(answerWith(xml, "match_vector=\"??010?0?010??004?\"").contains("edge_id=\"10005\" house_number=\"1\""));
        assertTrue(answerWith(xml, "name=\"1 MARKET ST, SAN FRANCISCO, CA 94105, USA\"").contains("name=\"301 FRONT ST W, TORONTO, ON M5V 2T6, CAN\""));
        assertTrue(answerWith(xml, "name=\"Ferry Building\"").contains("name=\"CN Tower\""));
        assertTrue(answerWith(xml, "name=\"Ferry Building\"").contains("match_code=\"1\""));

        List<String> json = fromEachGeocoder("xml_request", GEOCODE, "format", "JSON");
        for (String a : json) {
            assertTrue(a, a.startsWith("[[{\"x\":-122.3942,\"y\":37.7955,") && a.contains("],[{\"x\":-79.3871,\"y\":43.6426,"));
        }
        answerWith(json, "\"name\":\"FERRY BUILDING\"");
        answerWith(json, "\"matchVector\":\"??010?0?010??004?\"");
        answerWith(json, "\"name\":\"301 FRONT ST W, TORONTO, ON M5V 2T6, CAN\"");
        answerWith(json, "\"name\":\"CN Tower\"");
    }

    @Test
    public void alkFindsNothingForAnAddressWithoutCityAndState() throws Exception {
        String lines = "<geocode_request><address_list><input_location id=\"7\"><input_address><unformatted><address_line value=\"1 Market St\"/>"
                + "<address_line value=\"San Francisco, CA\"/></unformatted></input_address></input_location></address_list></geocode_request>";
        List<String> xml = fromEachGeocoder("xml_request", lines);
        answerWith(xml, "<geocode id=\"7\" match_count=\"0\"/>");
        // The other three geocoders do match the address, so match_count="1" appears three times
        // across the joined answers.
        assertEquals(xml.toString(), 3, String.join("", xml).split("match_count=\"1\"").length - 1);
        List<String> json = fromEachGeocoder("xml_request", lines, "format", "JSON");
        // The geocoder that finds nothing answers with an empty JSON array.
        assertEquals(json.toString(), "[]", answerWith(json, "[]").trim());
    }

    @Test
    public void unknownAddressFindsNothingThroughEachProvider() throws Exception {
        // Dropping the coordinate location leaves only the unknown address, so every answer must
        // report no match.
        String nowhere = GEOCODE.replace("1 Market St", "999 Nowhere Rd").replace("<input_location id=\"2\" longitude=\"-79.39\" latitude=\"43.64\"/>", "");
        for (String a : fromEachGeocoder("xml_request", nowhere)) {
            assertTrue(a, a.contains("match_count=\"0\""));
        }
        for (String a : fromEachGeocoder("xml_request", nowhere, "format", "JSON")) {
            assertEquals("[]", a.trim());
        }
    }

    @Test
    public void nokiaRatesACityMatchWithoutStreetAsCode4() throws Exception {
        String boston = GEOCODE.replace("street=\"1 Market St\" city=\"San Francisco\" state=\"CA\"", "city=\"Boston\" state=\"MA\"");
        assertTrue(answerWith(fromEachGeocoder("xml_request", boston), "match_vector=\"???1??1??10??004?\"").contains("match_code=\"4\""));
    }

    @Test
    public void eachProvidersRouterIsChosenByCountry() throws Exception {
        // Nokia (CA)
        String nokia = app.dispatch("xml_request", route("CA", "301 Front St W|Toronto|ON", NASHUA, SAN_FRANCISCO));
        assertTrue(nokia, nokia.contains("<coordinates>-79.3871,43.6426 -71.46006,42.71004 -122.3942,37.7955</coordinates>"));
        // The first subroute runs from location 1 to 2; the two-stop JSON route below shows the
        // same 650.845 km and 390.5 time.
        assertTrue(nokia, nokia.contains("<subroute distance=\"650.845\" distance_unit=\"km\" end_location=\"2\" id=\"1\" start_location=\"1\" step_count=\"2\" time=\"390.5\""));
        assertTrue(nokia, nokia.contains("instruction=\"Drive to Ferry Building, San Francisco\""));
        assertTrue(app.dispatch("xml_request", route("CA", "301 Front St W|Toronto|ON", NASHUA), "format", "JSON")
                .startsWith("[{\"id\":4,\"routeGeom\":[-79.3871,43.6426,-71.46006,42.71004],\"stepCnt\":2,\"dist\":650.845,\"distUnit\":\"km\",\"time\":390.5,"));

        // TomTom (MX): one request a leg, whose geometries are joined
        String tomtom = app.dispatch("xml_request", route("MX", "-99.1332,19.4326", NASHUA, SAN_FRANCISCO));
        // Nashua appears twice because the first leg ends there and the second starts there.
        assertTrue(tomtom, tomtom.contains("<coordinates>-99.1332,19.4326 -71.46006,42.71004 -71.46006,42.71004 -122.3942,37.7955</coordinates>"));
        // The total is the sum of the legs: 3661.623 km to Nashua plus 4291.201 km to San
        // Francisco gives 7952.824.
        assertTrue(tomtom, tomtom.contains("<route distance=\"7952.824\" distance_unit=\"km\" end_location=\"3\" id=\"4\""));
        assertTrue(app.dispatch("xml_request", route("MX", "-99.1332,19.4326", NASHUA), "format", "JSON")
                .startsWith("[{\"id\":4,\"routeGeom\":[-99.1332,19.4326,-71.46006,42.71004],\"stepCnt\":1,\"dist\":3661.623,"));

        // ALK (PR): times in whole minutes
        String alk = app.dispatch("xml_request", route("PR", "501 Calle Norzagaray|San Juan|PR", NASHUA, SAN_FRANCISCO));
        // Again the legs add up: 2741.895 + 4291.201 = 7033.096 km. Of the 4220 minutes, the first
        // leg takes 1645.
        assertTrue(alk, alk.contains("<route distance=\"7033.096\" distance_unit=\"km\" end_location=\"3\" id=\"4\""));
        assertTrue(alk, alk.contains("step_count=\"2\" time=\"4220.0\" time_unit=\"minute\"><route_geometry><LineString><coordinates>-66.1185,18.4706 "));
        assertTrue(alk, alk.contains("<subroute distance=\"2741.895\" distance_unit=\"km\" end_location=\"2\" id=\"1\" start_location=\"1\" step_count=\"1\" time=\"1645.0\""));
        // The JSON time is the whole number 1645.
        assertTrue(app.dispatch("xml_request", route("PR", "501 Calle Norzagaray|San Juan|PR", NASHUA), "format", "JSON")
                .startsWith("[{\"id\":4,\"routeGeom\":[-66.1185,18.4706,-71.46006,42.71004],\"stepCnt\":1,\"dist\":2741.895,\"distUnit\":\"km\",\"time\":1645,"));
    }

    /** A route of three stops with the given options in place of return_route_geometry="true". */
    static String threeStops(String country, String start, String options) {
        // Geometry is then requested only if the options ask for it.
        return route(country, start, NASHUA, SAN_FRANCISCO).replace("return_route_geometry=\"true\"", options);
    }

    @Test
    public void directionsWithoutSubroutesCoverEveryLeg() throws Exception {
        String alk = app.dispatch("xml_request", threeStops("PR", "501 Calle Norzagaray|San Juan|PR", "return_subroutes=\"false\""));
        // Without subroutes, segments are numbered across the whole route, so after one step in
        // the first leg the drive to San Francisco is sequence 2.
        assertTrue(alk, alk.contains("<segment distance=\"4291.201\" instruction=\"Drive to Ferry Building, San Francisco\" sequence=\"2\""));
        String nokia = app.dispatch("xml_request", threeStops("CA", "301 Front St W|Toronto|ON", "return_subroutes=\"false\""));
        // Here each leg has two steps, which puts the final instruction at sequence 4.
        assertTrue(nokia, nokia.contains("instruction=\"Drive to Ferry Building, San Francisco\" sequence=\"4\""));
        String tomtom = app.dispatch("xml_request", threeStops("MX", "-99.1332,19.4326", "return_subroutes=\"false\""));
        assertTrue(tomtom, tomtom.contains("<segment distance=\"4291.201\" instruction=\"Drive to Ferry Building, San Francisco\" sequence=\"2\""));
    }

    @Test
    public void subroutesKeepTheirOwnDirectionsAndGeometry() throws Exception {
        String alk = app.dispatch("xml_request", threeStops("PR", "501 Calle Norzagaray|San Juan|PR", "return_subroute_geometry=\"true\""));
        // With subroutes, each leg keeps its own numbering, so the second leg's instruction is
        // sequence 1.
        assertTrue(alk, alk.contains("<segment distance=\"4291.201\" instruction=\"Drive to Ferry Building, San Francisco\" sequence=\"1\""));
        assertTrue(alk, alk.contains("<subroute_geometry><LineString><coordinates>-71.46006,42.71004 -122.3942,37.7955</coordinates>"));
        String nokia = app.dispatch("xml_request", threeStops("CA", "301 Front St W|Toronto|ON", "return_subroute_geometry=\"true\""));
        // The middle point is halfway between Toronto and Nashua: (-79.3871 + -71.46006) / 2 =
        // -75.42358 and (43.6426 + 42.71004) / 2 = 43.17632.
        assertTrue(nokia, nokia.contains("<coordinates>-79.3871,43.6426 -75.42358,43.17632 -71.46006,42.71004</coordinates>"));
    }

    @Test
    public void europeanCountriesGoToTheEuRouter() throws Exception {
        // Starts in GB with an unformatted address and ends in FR with gdf_form, neither of which
        // the other route tests use.
        String req = "<route_request id=\"5\" distance_unit=\"km\" return_driving_directions=\"true\"><start_location><input_location id=\"1\" country=\"GB\"><input_address>"
                + "<unformatted><address_line value=\"Trafalgar Square\"/><address_line value=\"London\"/></unformatted></input_address></input_location></start_location>"
                + "<end_location><input_location id=\"2\"><input_address><gdf_form street=\"5 Avenue Anatole France\" builtup_area=\"Paris\" country=\"FR\"/></input_address></input_location></end_location></route_request>";
        String xml = app.dispatch("xml_request", req);
        assertTrue(xml, xml.contains("<route id=\"5\" step_count=\"1\" distance=\"341.3588\" distance_unit=\"km\""));
        assertTrue(xml, xml.contains("instruction=\"Drive to Eiffel Tower, Paris\""));
    }

    @Test
    public void statusShowsTheProvidersAgentsAlive() throws Exception {
        String status = app.dispatch("xml_request", "<admin_request request_type=\"get_status\"/>");
        int port = services.getAddress().getPort();
        // Seven agents: the three provider geocoders, the three provider routers and the EU
        // router, each URL on the local server's port.
        for (String path : new String[] {"nokia/geocoder/search.xml", "tomtom/geocode", "alk/geocode",
                "nokia/router/calculateroute.xml", "tomtom/routing", "alk/route", "eu/routeserver/servlet/RouteServerServlet"}) {
            assertTrue(path + " in " + status, status.contains("url=\"http://127.0.0.1:" + port + "/" + path + "\" alive=\"true\""));
        }
    }
}
