package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.debug.handler.EmptyResponseHandler;
import app.debug.server.DebugServer;
import app.debug.server.RouteTable;

import dradelor.sdk.core.plugin.PluginManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugServerTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own switch.
     */
    private final DebugServerSwitch debugSwitch = new DebugServerSwitch();
    /**
     * Set by post to the last response code, read by the tests afterwards.
     */
    private int status;

    @Before
    public void switchOn() {
        debugSwitch.onCallback(true);
    }

    @After
    public void switchOff() {
        debugSwitch.onCallback(false);
    }

    /**
     * The one entry's name is also its content. For example, zip("lib/one.so") holds entry
     * lib/one.so with those ten bytes. The result starts with the zip signature "PK", which the
     * slow-upload test searches for.
     */
    static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private JSONObject post(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:36366" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        status = c.getResponseCode();
        // getInputStream throws for 4xx and 5xx, so errors are read from the error stream. Every
        // reply, errors included, must parse as a JSON object.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static byte[] multipart(String boundary, String pkgField, String pkg, String abi, String file, byte[] data) {
        // Writes the pkgField part, then an abi part only when abi is not null, then the file
        // part's headers. Each line ends in CRLF.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pkgField + "\"\r\n\r\n" + pkg + "\r\n"
                + (abi == null ? "" : "--" + boundary + "\r\nContent-Disposition: form-data; name=\"abi\"\r\n\r\n" + abi + "\r\n")
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        out.writeBytes(data);
        // The closing boundary ends with "--" to mark the last part.
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private JSONObject status() throws Exception {
        return post("/api/v1/status", "application/json", "{}".getBytes());
    }

    @Test
    public void helloAndUnknownRoute() throws Exception {
        // The reply is a JSON object with no keys.
        assertEquals(0, post("/api/v1/hello", "application/json", "{}".getBytes()).length());
        assertEquals(200, status);
        // An unknown route still answers with a JSON body, which is read from the error stream.
        post("/api/v1/none", "application/json", "{}".getBytes());
        assertEquals(404, status);
    }

    @Test
    public void serverAnswersAgainAfterAStopAndAStart() throws Exception {
        // Uses its own route table and port 36367 so it does not clash with the switched-on server
        // on 36366.
        RouteTable routes = new RouteTable();
        routes.register("POST", "/api/v1/hello", new EmptyResponseHandler());
        DebugServer server = new DebugServer(routes, 36367);
        server.start();
        server.stop();
        server.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:36367/api/v1/hello").openConnection();
            c.setRequestMethod("POST");
            // A POST without doOutput sends no body. Only the status is checked.
            assertEquals(200, c.getResponseCode());
        } finally {
            // Stops the server in finally so the port is free again even when the assertion fails.
            server.stop();
        }
    }

    @Test
    public void uploadSoThreeWaysThenStatusListsTheTags() throws Exception {
        // Multipart form with fields pkg, abi and file. The reply names the pkg value as tag.
        JSONObject data = post("/api/v1/uploadSo", "multipart/form-data; boundary=XyZ",
                multipart("XyZ", "pkg", "so.one", "arm64-v8a", "one.zip", zip("lib/one.so"))).getJSONObject("data");
        assertEquals(200, status);
        assertEquals("so.one", data.getString("tag"));
        assertEquals("one.zip", data.getString("fileName"));
        assertTrue(data.getBoolean("registered"));
        // filePath in the reply is a plain path to a stored file.
        assertTrue(new java.io.File(data.getString("filePath")).isFile());

        // The JSON form uses soTag, osCpuAbi and zipBase64. A data-URL prefix before the Base64 is
        // accepted.
        JSONObject json = new JSONObject().put("soTag", "so.two").put("osCpuAbi", "armeabi-v7a")
                .put("zipBase64", "data:application/zip;base64," + Base64.encodeToString(zip("b.so"), Base64.NO_WRAP));
        assertEquals("so.two", post("/api/v1/uploadSo", "application/json", json.toString().getBytes())
                .getJSONObject("data").getString("tag"));

        // Raw zip body, with pkg, abi and fileName carried in the query string.
        data = post("/api/v1/uploadSo?pkg=so.three&abi=x86&fileName=three.zip", "application/zip", zip("c.so"))
                .getJSONObject("data");
        // size equals the uploaded byte count.
        assertEquals(zip("c.so").length, data.getLong("size"));

        JSONArray tags = status().getJSONArray("soList");
        // Three entries, one per upload above, so the list starts empty within this test.
        assertEquals(3, tags.length());
        assertTrue(tags.toString().contains("so.one") && tags.toString().contains("so.three"));
    }

    @Test
    public void uploadSoRefusesBadInput() throws Exception {
        // A raw upload without abi gets 400 with this message.
        assertEquals("abi is required", post("/api/v1/uploadSo?pkg=so.one", "application/zip", zip("a.so"))
                .getString("message"));
        assertEquals(400, status);
        // A tag of ".." is refused.
        assertEquals("tag is invalid", post("/api/v1/uploadSo?pkg=..&abi=x86", "application/zip", zip("a.so"))
                .getString("message"));
        // A body that is not a zip is refused even with a zip content type.
        assertEquals("request body is not a zip", post("/api/v1/uploadSo?pkg=so.one&abi=x86", "application/zip",
                "plain".getBytes()).getString("message"));
        // A multipart body cut off after its first boundary gets code 400 in the JSON reply.
        assertEquals(400, post("/api/v1/uploadSo", "multipart/form-data; boundary=XyZ", "--XyZ\r\nbroken".getBytes())
                .getInt("code"));
    }

    @Test
    public void uploadPluginThreeWaysThenStatusAndReplayAtStart() throws Exception {
        // Passing null for abi leaves the abi part out. An apk here is a zip holding only
        // AndroidManifest.xml.
        JSONObject data = post("/api/v1/uploadPlugin", "multipart/form-data; boundary=B0und",
                multipart("B0und", "pkg", "plugin.one", null, "one.apk", zip("AndroidManifest.xml"))).getJSONObject("data");
        assertEquals(200, status);
        assertEquals("plugin.one", data.getString("pkg"));
        assertTrue(data.getBoolean("registered"));

        // The JSON form uses packageName and apkBase64, with no data-URL prefix.
        JSONObject json = new JSONObject().put("packageName", "plugin.two")
                .put("apkBase64", Base64.encodeToString(zip("AndroidManifest.xml"), Base64.NO_WRAP));
        assertEquals("plugin.two", post("/api/v1/uploadPlugin", "application/json", json.toString().getBytes())
                .getJSONObject("data").getString("pkg"));
        // Raw apk body with pkg and fileName in the query string. The reply echoes fileName.
        assertEquals("three.apk", post("/api/v1/uploadPlugin?pkg=plugin.three&fileName=three.apk",
                "application/vnd.android.package-archive", zip("AndroidManifest.xml")).getJSONObject("data")
                .getString("fileName"));

        assertEquals(3, status().getJSONArray("pluginList").length());
        // Empties only the in-memory plugin list, so the uploads must survive elsewhere for the
        // replay below to find them.
        PluginManager.getInstance().reset();
        assertEquals(0, status().getJSONArray("pluginList").length());
        // the next start replays the uploads
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(3, status().getJSONArray("pluginList").length());
        assertTrue(status().getJSONArray("pluginList").toString().contains("plugin.two"));
    }

    @Test
    public void uploadPluginTakesAnApkPartThatArrivesInSmallPieces() throws Exception {
        byte[] body = multipart("B0und", "pkg", "plugin.slow", null, "slow.apk", zip("AndroidManifest.xml"));
        // the apk part's first read gets only its first two bytes
        int head = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\nPK") + 4;
        try (Socket socket = new Socket("127.0.0.1", 36366)) {
            OutputStream out = socket.getOutputStream();
            // A raw socket is used so the test controls how the body is split. The request is sent
            // without a Host header.
            out.write(("POST /api/v1/uploadPlugin HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=B0und\r\n"
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Three writes follow: everything before the zip, then "PK", then the rest.
            int[] pieces = {0, head, head + 2, body.length};
            for (int i = 0; i < 3; i++) {
                out.write(body, pieces[i], pieces[i + 1] - pieces[i]);
                out.flush();
                // The pause makes the server likely to see each piece in a separate read.
                Thread.sleep(300);
            }
            // readAllBytes returns only once the server closes the connection.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.contains("plugin.slow"));
        }
    }

    @Test
    public void uploadPluginRefusesBadInput() throws Exception {
        // Without pkg, a raw apk upload gets 400 with this message.
        assertEquals("pkg is required", post("/api/v1/uploadPlugin", "application/vnd.android.package-archive",
                zip("AndroidManifest.xml")).getString("message"));
        assertEquals(400, status);
        // A pkg containing "/" is refused.
        assertEquals("pkg is invalid", post("/api/v1/uploadPlugin?pkg=a/b", "application/vnd.android.package-archive",
                zip("AndroidManifest.xml")).getString("message"));
        // An empty octet-stream body gets code 400.
        assertEquals(400, post("/api/v1/uploadPlugin?pkg=plugin.one", "application/octet-stream", new byte[0])
                .getInt("code"));
        // None of the refused uploads was registered.
        assertEquals(0, status().getJSONArray("pluginList").length());
    }
}
