/*
 * Checks that the webapp's daemons notice a dead component, log it and mail it. The test starts a
 * local SMTP server and a local HTTP server for the services, then builds the webapp with a
 * one-second poll interval and an admin mailbox. It first confirms no mail arrives while
 * everything answers. It then stops the services and looks for the geocoder URL in both the mails
 * and captured standard error.
 */
package oracle.spatial.elocation.dispatcher;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.mail.internet.MimeMessage;

import oracle.spatial.elocation.TestWebapp;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/** The pools' daemons find a dead component within one poll interval, log it and mail it. */
public class ComponentWatchTest {

    @Test
    public void deadComponentIsLoggedAndMailed() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(TestWebapp.deadPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Standard error is captured so the log line can be checked at the end; autoflush makes
        // each println reach the buffer at once.
        System.setErr(new PrintStream(log, true));
        HttpServer services = TestWebapp.standIn(0);
        String geocoder = "http://127.0.0.1:" + services.getAddress().getPort() + "/geocoder/gcserver";
        try (TestWebapp app = new TestWebapp("watch", services.getAddress().getPort(), cfg -> TestWebapp.defaultProtocolOnly(cfg).replace("poll_interval=\"60\"",
                "poll_interval=\"1\" admin_email=\"admin@example.com\" smtp_host=\"127.0.0.1:" + smtp.getSmtp().getPort() + "\""))) {
            // 1.5 s covers at least one 1-second poll while every service still answers.
            Thread.sleep(1500);
            assertEquals("no mail while every component answers", 0, smtp.getReceivedMessages().length);

            services.stop(0);
            // Waits up to 5000 ms for five messages; a timeout returns false and fails the test.
            assertTrue("one mail per component", smtp.waitForIncomingEmail(5000, 5));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("[ELOCATION ERROR] component(s) down", mail.getSubject());
            assertEquals("admin@example.com", mail.getAllRecipients()[0].toString());
            StringBuilder bodies = new StringBuilder();
            // The mails may arrive in any order, so all bodies are joined before the geocoder URL
            // is looked for.
            for (MimeMessage m : smtp.getReceivedMessages()) {
                bodies.append(GreenMailUtil.getBody(m));
            }
            assertTrue(bodies.toString(), bodies.toString().contains("detected a dead component [" + geocoder + "]"));
            assertTrue(log.toString().contains("detected a dead component [" + geocoder + "]"));
        } finally {
            System.setErr(err);
            smtp.stop();
        }
    }
}
