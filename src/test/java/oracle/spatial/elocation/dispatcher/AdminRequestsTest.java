/*
 * Runs the webapp with every 8090 service URL on a port nothing listens on, so the dispatcher
 * starts but no component is alive. Tests post admin_request XML to /dispatcher, which answers
 * get_status without credentials, and to /lbsadmin, which needs the admin Basic login for
 * get_config and restart. They also cover operator parameters sent without xml_request and the
 * servlet's error replies in XML and JSON. operatorRequestsWithoutXmlRequest edits the shared
 * config file and restores it in finally, because every test uses the same webapp.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.nio.file.Files;

import oracle.spatial.elocation.TestWebapp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Admin and operator requests and error replies of the servlet, with no service answering. */
public class AdminRequestsTest {
    private static TestWebapp app;
    private static final String ADMIN = "lbsadmin:lbsadmin";

    @BeforeClass
    public static void start() throws Exception {
        app = new TestWebapp("admin", TestWebapp.deadPort());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.close();
    }

    private static String admin(String path, String credentials, String type) throws Exception {
        return app.post(path, credentials, "xml_request", "<admin_request request_type=\"" + type + "\"/>").body();
    }

    @Test
    public void statusListsTheDispatcherAndEveryComponent() throws Exception {
        String status = admin("/dispatcher", null, "get_status");
        // The two spaces are part of the expected text.
        assertTrue(status, status.contains("<status name=\"dispatcher\"  poll_interval=\"60s\""));
        for (String type : new String[] {"Mapper", "Router", "LocationRouter", "Geocoder", "YP"}) {
            assertTrue(status, status.contains("<status component_type=\"" + type + "\""));
        }
        // With no service reachable, no component may report alive="true".
        assertFalse(status, status.contains("alive=\"true\""));
    }

    @Test
    public void configAndRestartNeedTheAdminRole() throws Exception {
        String config = admin("/lbsadmin", ADMIN, "get_config");
        assertTrue(config, config.startsWith("<?xml version=\"1.0\" ?>\n<admin_response>") && config.contains("<DispatcherConfig"));
        // /dispatcher refuses get_config without credentials and refuses restart even with the
        // admin login.
        assertTrue(admin("/dispatcher", null, "get_config").contains("You are not authorized to access this page!"));
        assertTrue(admin("/dispatcher", ADMIN, "restart").contains("You are not authorized"));
        // /lbsadmin without credentials is refused at the HTTP level with 401, not with an error
        // document.
        assertEquals(401, app.post("/lbsadmin", null, "xml_request", "<admin_request request_type=\"get_config\"/>").status);

        String restarted = admin("/lbsadmin", ADMIN, "restart");
        assertTrue(restarted, restarted.startsWith("<html><head><title>eLocation dispatcher administration</title>"));
        assertTrue(restarted, restarted.contains("eLocation Dispatcher is restarted!"));
        // Restart replaces the dispatcher, so the test waits for a valid one before the next
        // request.
        app.waitForDispatcher();
        assertTrue(admin("/dispatcher", null, "get_status").contains("component_type=\"Geocoder\""));
    }

    @Test
    public void operatorRequestsWithoutXmlRequest() throws Exception {
        assertTrue(app.dispatch("getstatus", "1").contains("<status name=\"dispatcher\""));
        // A post with no parameters at all gets the usage error.
        assertTrue(app.dispatch().contains("request MUST be in the form of xml_request=[...]"));

        // reload reads the configuration again: here one that denies this client; update restores it
        String cfg = Files.readString(app.config);
        try {
            // Relies on the shipped config holding an empty denied_ips element; the replacement
            // lists the loopback address the test posts from.
            Files.writeString(app.config, cfg.replace("<denied_ips/>", "<denied_ips><ip>127.0.0.1</ip></denied_ips>"));
            // reload rereads the file, so IPMonitor now denies the test's own address.
            assertTrue(app.dispatch("reload", "immediately").contains("<reload> issued/completed. </reload>"));
            assertTrue(app.dispatch("xml_request", "<admin_request request_type=\"get_status\"/>")
                    .contains("You are not authorized to access this page."));
        } finally {
            Files.writeString(app.config, cfg);
            // Being in finally, the file is restored even after a failed assertion; the update
            // request is still answered while the address is denied, and it makes the dispatcher
            // read the restored file.
            assertTrue(app.dispatch("update", "1").contains("<update> completed. </update>"));
        }
        // After update the denial is gone and xml requests are served again.
        assertTrue(app.dispatch("xml_request", "<admin_request request_type=\"get_status\"/>").contains("<admin_response>"));
    }

    @Test
    public void errorReplies() throws Exception {
        // An empty xml_request gives the whole error document, compared exactly after trimming.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><elocation_error>Dispatcher received null/empty string for xml_request.</elocation_error>",
                app.dispatch("xml_request", "").trim());
        // A DOCTYPE that declares an external entity is refused as an invalid type.
        assertTrue(app.dispatch("xml_request", "<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>")
                .contains("Invalid XML types found in request."));
        // A callback that is not a plain id is refused.
        assertTrue(app.dispatch("xml_request", "<a/>", "callback", "alert(1)").contains("Invalid callback id. Please verify."));
        assertTrue(app.dispatch("xml_request", "<no_such_request/>").contains("Unknown XML request type."));
        assertTrue(app.dispatch("xml_request", "not <xml").contains("<elocation_error>Cannot parse the XML request. </elocation_error>"));
        TestWebapp.Reply json = app.post("/dispatcher", null, "xml_request", "not <xml", "format", "JSON");
        // With format JSON the same parse error comes back as a JSON object, trailing space kept,
        // with an application/json content type.
        assertEquals("{\"elocation_error\":\"Cannot parse the XML request. \"}", json.body().trim());
        assertTrue(json.contentType.startsWith("application/json"));
    }
}
