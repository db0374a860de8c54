/*
 * Runs admin.jsp against a webapp copy whose router cluster gains one extra router on a port
 * nothing listens on, while the other services answer from the service server. Tests post the
 * page's form with the admin login and check both the returned component table and the rewritten
 * dispatchercfg.xml; one test drives DispatcherConfig directly on a copy of that file. The webapp
 * and service server are shared by all tests and whatever a test writes to the config stays for
 * the tests after it, which is why addReplaceAndDeleteARouter removes its router again.
 */
package oracle.spatial.elocation.admin;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import oracle.spatial.elocation.TestWebapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** admin.jsp over DispatcherConfig: status of every component, edits written to the config. */
public class AdminPageTest {
    private static final String ADMIN = "lbsadmin:lbsadmin";
    private static HttpServer services;
    private static TestWebapp app;
    private static String deadRouter;

    @BeforeClass
    public static void start() throws Exception {
        services = TestWebapp.standIn(0);
        // Country ZZ makes the dead router's row easy to match exactly; it is the one component
        // expected not to be Ready.
        deadRouter = "http://127.0.0.1:" + TestWebapp.deadPort() + "/routeserver/servlet/RouteServerServlet";
        app = new TestWebapp("adminpage", services.getAddress().getPort(),
                cfg -> cfg.replace("</router_cluster>", "<router url=\"" + deadRouter + "\" supportedCountries=\"ZZ\"/></router_cluster>"));
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
        services.stop(0);
    }

    private static String page(String... params) throws Exception {
        TestWebapp.Reply r = app.post("/admin.jsp", ADMIN, params);
        // Using the body as the failure message shows what the page returned when the status is
        // not 200.
        assertEquals(r.body(), 200, r.status);
        return r.body();
    }

    @Test
    public void listsEveryComponentWithItsStatus() throws Exception {
        String page = page();
        assertTrue(page, page.contains("<title>eLocation dispatcher administration</title>"));
        assertTrue(page, page.contains("Dispatcher: Ready"));
        String config = Files.readString(app.config);
        // Counts component start tags in the config with comments removed; "<router\s" does not
        // match router_cluster. E.g. two mapper and one router element split into 4 pieces, giving
        // 3.
        int components = config.replaceAll("(?s)<!--.*?-->", "").split("<(mapper|geocoder|router|location_router)\\s").length - 1;
        assertEquals(page, components, page.split("<tr><td>").length - 1);
        // Every component but the dead router is Ready.
        assertEquals(page, components - 1, page.split("<td>Ready</td></tr>").length - 1);
        assertTrue(page, page.contains("<td>" + deadRouter + "</td><td>Oracle</td><td>ZZ</td><td>Not responding</td>"));
    }

    @Test
    public void addReplaceAndDeleteARouter() throws Exception {
        String url = "http://127.0.0.1:" + services.getAddress().getPort() + "/routeserver/servlet/RouteServerServlet?copy=1";
        // The query part makes this URL differ from every router already configured while still
        // reaching the service server.
        String page = page("action", "add", "type", "2", "url", url, "countries", "QQ");
        assertTrue(page, page.contains("<td>" + url + "</td><td>Oracle</td><td>QQ</td><td>Ready</td>"));
        assertTrue(Files.readString(app.config).contains("<router supportedCountries=\"QQ\" url=\"" + url + "\"/>"));
        String status = app.dispatch("xml_request", "<admin_request request_type=\"get_status\"/>");
        // The running dispatcher reports the added router as alive without a restart.
        assertTrue(status, status.contains("url=\"" + url + "\" alive=\"true\""));

        page("action", "replace", "type", "2", "url", url, "new_value", url + "2", "countries", "QQ");
        String config = Files.readString(app.config);
        // The old URL must be gone, not kept beside the new one.
        assertTrue(config, config.contains("url=\"" + url + "2\"") && !config.contains("url=\"" + url + "\""));

        page("action", "delete", "type", "2", "url", url + "2");
        assertFalse(Files.readString(app.config).contains(url));
    }

    @Test
    public void batchSizeReachesTheDispatcher() throws Exception {
        // The value 5 goes in both url and new_value; the check is that it lands on router_cluster
        // as maxRoutesPerRequest and is then reported by the dispatcher as
        // maxBatchRequestSizeAllowed.
        page("action", "add", "type", String.valueOf(DispatcherConfig.BATCHSIZE), "url", "5", "new_value", "5");
        assertTrue(Pattern.compile("<router_cluster[^>]*maxRoutesPerRequest=\"5\"").matcher(Files.readString(app.config)).find());
        assertTrue(app.dispatch("xml_request", "<get_batch_route_properties><property>maxBatchRequestSizeAllowed</property></get_batch_route_properties>")
                .contains("<property maxBatchRequestSizeAllowed=\"5\"/>"));
    }

    @Test
    public void firstProxyPasswordIsWrittenObfuscated() throws Exception {
        // A copy keeps the proxy entry out of the running webapp's configuration.
        Path copy = Files.copy(app.config, app.config.resolveSibling("proxycopy.xml"));
        DispatcherConfig cfg = new DispatcherConfig(app.url("/dispatcher"), copy.toString());
        cfg.replaceComponent(DispatcherConfig.PROXY, "", "127.0.0.1", "Unknown", "3128", "Global", "scott", "tiger");
        cfg.writeConfig();
        String config = Files.readString(copy);
        assertTrue(config, config.contains("proxyUser=\"scott\"") && config.contains("proxyPassword=\"" + KeyObfuscation.encrypt("tiger") + "\""));
    }

    @Test
    public void refusedWithoutTheAdminLogin() throws Exception {
        // Missing and wrong credentials both get 401.
        assertEquals(401, app.post("/admin.jsp", null).status);
        assertEquals(401, app.post("/admin.jsp", "lbsadmin:wrong").status);
    }
}
