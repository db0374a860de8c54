package examples;

import java.util.ArrayList;

import oracle.spatial.elocation.client.RouterClient;
import oracle.spatial.geocoder.client.GeocoderAddress;

/**
 * Routes between three pre-geocoded addresses with the client library and prints the route.
 * Argument: the dispatcher's URL (default http://localhost:8080/dispatcher). The edge ids are
 * places of the stand-in server's table (stubs/server/places.csv): Boston Common, Salem Common,
 * and 1 Oracle Dr, Nashua.
 */
public class RouterClientExample {
    public static void main(String[] args) {
        // Without an argument the dispatcher is expected on the local host at port 8080.
        String url = args.length > 0 ? args[0] : "http://localhost:8080/dispatcher";
        ArrayList<GeocoderAddress> stops = new ArrayList<GeocoderAddress>();
        // The array order is the stop order, so the route goes 10002, then 10003, then 10001,
        // giving two legs.
        for (long edge : new long[] {10002, 10003, 10001}) {
            GeocoderAddress a = new GeocoderAddress();
            a.setEdgeId(edge);
            a.setPercent(0.5);
            a.setSide("L");
            a.setCountry("US");
            stops.add(a);
        }

        RouterClient client = new RouterClient(url);
        // metric, highways, fastest route, English directions
        if (!client.getRoute(true, true, false, "english", stops)) {
            // On false the reason is read from getErrorMessage and nothing else is printed.
            System.out.println("No route: " + client.getErrorMessage());
            return;
        }
        System.out.println("Distance: " + client.getTotalDistanceAsString());
        System.out.println("Time: " + client.getDrivingTimeAsString());
        double[] mbr = client.getRouteMBR();
        System.out.println("MBR: " + mbr[0] + "," + mbr[1] + " " + mbr[2] + "," + mbr[3]);
        System.out.println("Directions: " + client.getDrivingDirectionsAsHTMLTable());
        // Sub-route numbers start at 1, so the loop runs up to getSubRouteCount inclusive.
        for (int i = 1; i <= client.getSubRouteCount(); i++) {
            System.out.println("Leg " + i + ": " + client.getSubRouteDistanceAsString(i) + ", " + client.getSubRouteDrivingTimeAsString(i));
        }
    }
}
