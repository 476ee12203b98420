/*
 * Checks that EsHttpServerManager hands out servers under rising page ids and keeps them
 * registered after they stop. The test serves an index and files under one root, refuses a path
 * that climbs out of it, and reports a port of at least 8000 and an IP that is either empty or not
 * loopback. Asking for an unknown id throws with that id in the message.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EsHttpServerTest {

    private HttpURLConnection get(EsHttpServer server, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        // Timeouts make a hung server fail the test instead of blocking it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // Replies of 400 and above are read from the error stream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesIndexAndFilesUnderTheRootOnlyThenStops() throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www");
        // The root is www/page. secret.txt sits one level above it in www, as the target for the
        // escape check.
        File root = new File(base, "page");
        new File(root, "static").mkdirs();
        Files.writeString(new File(root, "index.html").toPath(), "<html>index</html>");
        Files.writeString(new File(root, "static/app.css").toPath(), "body{}");
        Files.writeString(new File(base, "secret.txt").toPath(), "secret");

        EsHttpServerManager manager = EsHttpServerManager.getInstance();
        EsHttpServer server = manager.createServer(root);
        assertSame(server, manager.getServer(server.getPageId()));
        // A second server for the same root gets a new, larger id rather than reusing one.
        assertTrue(manager.createServer(root).getPageId() > server.getPageId());
        server.start();
        // The resource route is a regex and is registered after start.
        server.registerResourceRoute("/static/.*");
        assertTrue(server.getPort() >= 8000);
        String ip = server.getLocalIp();
        // getByName parses an IP literal without a lookup. An empty ip is allowed.
        assertTrue(ip, ip.isEmpty() || !InetAddress.getByName(ip).isLoopbackAddress());

        assertEquals("<html>index</html>", body(get(server, "/")));
        HttpURLConnection css = get(server, "/static/app.css");
        assertEquals(200, css.getResponseCode());
        assertEquals("text/css;charset=utf-8", css.getContentType());
        assertEquals("body{}", body(css));
        assertEquals(404, get(server, "/static/missing.css").getResponseCode());
        // The path matches the route regex, but static/.. leads back to the root and the second ..
        // leads to www/secret.txt, outside the root, so the reply is 404.
        assertEquals(404, get(server, "/static/../../secret.txt").getResponseCode());

        manager.stopServer(server.getPageId());
        // Stopping keeps the server in the manager under the same id.
        assertSame(server, manager.getServer(server.getPageId()));
        try {
            get(server, "/").getResponseCode();
            // A closed port refuses the connection, which surfaces as an IOException.
            fail("server still answers");
        } catch (IOException expected) {
            // stopped
        }
        try {
            // -1 has never been handed out, so the lookup throws.
            manager.getServer(-1);
            fail("unknown id");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("-1"));
        }
    }
}
