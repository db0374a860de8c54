package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import oracle.spatial.elocation.TestWebapp;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The services reached through the configured HTTP proxy, its password kept obfuscated. */
public class ProxyTest {

    @Test
    public void requestsGoThroughTheProxyWithTheConfiguredCredentials() throws Exception {
        HttpServer services = TestWebapp.standIn(0);
        int port = services.getAddress().getPort();
        String proxy = "<proxy_settings><proxy proxyURL=\"127.0.0.1\" proxyPort=\"" + port + "\" proxyUser=\"scott\" proxyPassword=\"tiger\"/></proxy_settings>";
        try (TestWebapp app = new TestWebapp("proxy", port, cfg -> TestWebapp.defaultProtocolOnly(cfg).replace("<denied_ips/>", "<denied_ips/>" + proxy))) {
            String config = Files.readString(app.config);
            assertFalse(config, config.contains("proxyPassword=\"tiger\""));
            assertTrue(config, config.matches("(?s).*proxyPassword=\"[^\"]+\".*") && config.contains("proxyUser=\"scott\""));

            String geocode = app.dispatch("xml_request", DefaultServicesTest.GEOCODE);
            assertTrue(geocode, geocode.contains("<geocode id=\"1\" match_count=\"1\">"));
            String route = app.dispatch("xml_request", DefaultServicesTest.route("", "boston, ma", "salem, ma"));
            assertTrue(route, route.contains("distance=\"14.6458\""));

            String seen = new String(new URL("http://127.0.0.1:" + port + "/proxy/log").openStream().readAllBytes(), StandardCharsets.UTF_8);
            String basic = "Basic " + Base64.getEncoder().encodeToString("scott:tiger".getBytes(StandardCharsets.UTF_8));
            assertTrue(seen, seen.lines().filter(basic::equals).count() >= 2);
            assertFalse(seen, seen.contains("(none)"));
        } finally {
            services.stop(0);
        }
    }
}
