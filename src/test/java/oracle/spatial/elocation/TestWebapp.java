/*
 * Builds a fresh copy of the webapp under target/webapps/<name>, rewrites the service address on
 * port 8090 in its dispatchercfg.xml to the given port, runs it in an embedded Jetty on a free
 * port and offers tests helpers to post forms and read replies. The constructor deletes the old
 * copy, copies the files, edits the config, starts Jetty and then waits for the dispatcher to
 * report a valid status, so tests may send requests as soon as it returns. The static helpers
 * start the service server from stubs/server and find a port nothing listens on. close stops
 * Jetty; the copied directory stays until the next run with the same name.
 */
package oracle.spatial.elocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import oracle.spatial.elocation.dispatcher.server;
import standin.StandInServer;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp of src/main/webapp, copied so that a test may change its configuration, running in
 * embedded Jetty; its services are the stand-ins on servicePort instead of 8090.
 */
public class TestWebapp implements AutoCloseable {
    public final Path dir;
    public final Path config;
    /**
     * Port 0 lets Jetty choose a free port; port() reads the chosen one after start.
     */
    private final Server jetty = new Server(0);

    /**
     * Status, content type and raw body of one HTTP reply, as filled in by read.
     */
    public static class Reply {
        public int status;
        public String contentType;
        public byte[] bytes;

        public String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public TestWebapp(String name, int servicePort, UnaryOperator<String> editConfig) throws Exception {
        dir = Paths.get("target", "webapps", name);
        if (Files.exists(dir)) {
            try (Stream<Path> old = Files.walk(dir)) {
                // Sorting paths in reverse order puts every entry before the directory that holds
                // it, so each directory is already empty when File.delete reaches it.
                old.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
        Path src = Paths.get("src", "main", "webapp");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(src.relativize(p).toString());
                // Files.walk visits a directory before its entries, so each target directory
                // exists before any file is copied into it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else if (!p.getFileName().toString().startsWith("elocation_")) {
                    Files.copy(p, to);
                }
            }
        }
        config = dir.resolve("WEB-INF/config/dispatchercfg.xml");
        // Only the exact 8090 address text is rewritten, and before editConfig runs, so a test's
        // edit sees and may refer to the new port.
        String cfg = Files.readString(config).replace("127.0.0.1:8090", "127.0.0.1:" + servicePort);
        Files.writeString(config, editConfig.apply(cfg));

        WebAppContext context = new WebAppContext(dir.toString(), "/");
        // Parent-first class loading makes classes on the test classpath, such as server, the ones
        // the webapp uses, so the static dispatcher that waitForDispatcher reads is the webapp's
        // own.
        context.setParentLoaderPriority(true);
        // JSP (admin.jsp): Jasper's initializer is found by the annotation configuration
        Configuration.ClassList.setServerDefault(jetty).addBefore(JettyWebXmlConfiguration.class.getName(),
                AnnotationConfiguration.class.getName());
        jetty.setHandler(context);
        jetty.start();
        // Waiting here lets every test post straight after construction.
        waitForDispatcher();
    }

    public TestWebapp(String name, int servicePort) throws Exception {
        this(name, servicePort, c -> c);
    }

    /** Waits until the dispatcher answers requests. */
    public void waitForDispatcher() throws InterruptedException {
        // Polls every 100 ms for at most 300 rounds, about 30 seconds; when time runs out it
        // returns without an error, so a dispatcher that never becomes valid shows up as failing
        // requests instead.
        for (int i = 0; i < 300 && (server.getDispatcher() == null || !server.getDispatcher().isInValidStatus()); i++) {
            Thread.sleep(100);
        }
    }

    /** The shipped configuration without its provider and EU services: the default protocol only. */
    public static String defaultProtocolOnly(String cfg) {
        // Removes each geocoder or router start tag whose url attribute is followed by a provider
        // or region attribute, with the whitespace before it; e.g. <router url="x" region="EU"/>
        // goes, <router url="x"/> stays.
        return cfg.replaceAll("\\s*<(geocoder|router) url=\"[^\"]*\"\\s+(provider|region)=[^>]*>", "");
    }

    /** The stand-in services of stubs/server on a free loopback port. */
    public static HttpServer standIn(int port) throws Exception {
        // With port 0 the server binds a free port; callers read it from getAddress().getPort().
        return StandInServer.start(port, Paths.get("stubs", "server", "places.csv"));
    }

    /** A loopback port on which nothing listens. */
    public static int deadPort() throws Exception {
        // The socket is closed on return, so the port was free a moment ago and nothing listens on
        // it now.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public int port() {
        // The first connector is the one new Server(0) created; its local port is only known once
        // Jetty has started.
        return ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** POSTs the name/value pairs as a form, with Basic credentials "user:password" unless null. */
    public Reply post(String path, String credentials, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // Arguments are taken as name, value pairs; a final name without a value is dropped, and
        // only values are URL-encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
                .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST, so no method needs
        // to be set.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (credentials != null) {
            // Basic credentials are the Base64 of the whole "user:password" text, e.g.
            // "lbsadmin:lbsadmin".
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    /** The dispatcher's answer to the parameters, posted to /dispatcher. */
    public String dispatch(String... params) throws Exception {
        return post("/dispatcher", null, params).body();
    }

    public static Reply read(HttpURLConnection c) throws Exception {
        Reply r = new Reply();
        r.status = c.getResponseCode();
        r.contentType = c.getContentType();
        // For codes of 400 and above the body is in the error stream, since getInputStream throws
        // for them; getErrorStream may be null when there is no body, which leaves bytes empty.
        try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
            }
            r.bytes = out.toByteArray();
        }
        return r;
    }

    public void close() throws Exception {
        jetty.stop();
    }
}
