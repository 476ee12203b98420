/*
 * Runs a small blocking HTTP/1.1 server in which every connection carries exactly one request.
 * start binds a ServerSocket and hands an accept loop to a cached thread pool, and each accepted
 * socket is then served on its own pool task. A client task reads the request line and headers
 * byte by byte and builds an HttpRequest whose body is still the unread socket stream. It asks the
 * RouteTable for a response, writes the status line, headers and body, and always closes the
 * socket. The running flag is shared by start, stop and the accept loop.
 */
package app.debug.server;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP 调试服务。
 * <p>
 * 协议解析、请求路由、输入输出和线程管理都在内部完成。
 */
public class DebugServer {

    private static final String TAG = "DebugServer";

    /**
     * The status line and headers are always encoded as US-ASCII; UTF-8 is only the fallback
     * charset handed to requests.
     */
    private static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private final RouteTable router;
    /**
     * Not final because start replaces it with a fresh pool after stop has shut the old one down.
     */
    private ExecutorService executor;
    private final int port;
    /**
     * Volatile because stop writes it on the caller's thread while acceptLoop reads it on a pool
     * thread.
     */
    private volatile boolean running;
    private ServerSocket serverSocket;

    public DebugServer(RouteTable router) {
        this(router, 36366);
    }

    public DebugServer(RouteTable router, int port) {
        this.router = router;
        // The pool is created here, but no task runs on it until start is called.
        this.executor = Executors.newCachedThreadPool();
        this.port = port;
    }

    /**
     * Returns 0 when the header is missing, blank or not a valid int, e.g. "abc" or "99999999999".
     * A negative value such as "-5" passes through here and is clamped to 0 later by the request
     * builder.
     */
    private int parseContentLength(Map<String, String> headers) {
        String value = getHeader(headers, "Content-Length");
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            Log.w(TAG, "Invalid Content-Length: " + value);
            return 0;
        }
    }

    /**
     * Returns null, which the caller turns into a 400, when the first line is missing or blank or
     * has no space, e.g. "GET" alone. The split limit of 3 leaves the protocol version in a third
     * part that is never read. Afterwards the stream sits at the first body byte and is handed to
     * the request unread, so the body is only consumed if a handler asks for it.
     */
    private HttpRequest parseRequest(BufferedInputStream input, Socket socket)
            throws IOException {
        String requestLine = readLine(input);
        if (requestLine == null || requestLine.trim().isEmpty()) {
            return null;
        }

        String[] requestParts = requestLine.split(" ", 3);
        if (requestParts.length < 2) {
            return null;
        }

        String method = requestParts[0];
        String rawUrl = requestParts[1];
        // Headers must be read before the body position is reached, and Content-Length and charset
        // are both taken from them.
        Map<String, String> headers = readHeaders(input);
        int contentLength = parseContentLength(headers);

        return HttpRequest.builder()
                .setMethod(method)
                .setUrl(rawUrl)
                .setPath(normalizePath(rawUrl))
                .setQueryParams(parseQuery(rawUrl))
                .setHeaders(headers)
                .setCharset(parseCharset(headers))
                .setContentLength(contentLength)
                .setBodyStream(input)
                .setRemoteAddress(socket.getInetAddress() == null
                        ? ""
                        : socket.getInetAddress().getHostAddress())
                .build();
    }

    /**
     * Only 200, 400, 404 and 500 get their standard phrase. Any other code maps to "Error" from
     * 400 up and to "OK" below, e.g. 201 gives "OK" and 403 gives "Error".
     */
    private String reasonPhrase(int status) {
        switch (status) {
            case HttpURLConnection.HTTP_OK:
                return "OK";
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return "Bad Request";
            case HttpURLConnection.HTTP_NOT_FOUND:
                return "Not Found";
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                return "Internal Server Error";
            default:
                return status >= 400 ? "Error" : "OK";
        }
    }

    /**
     * Falls back to the raw text when decoding throws, e.g. on a broken escape such as "a%zz".
     * URLDecoder also turns "+" into a space.
     */
    private String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * The lookup is a linear, case-insensitive scan because header names are stored exactly as
     * sent. When spellings differ only in case, the first one in arrival order wins.
     */
    private String getHeader(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Reads lines until the blank line that ends the header block, or until end of stream. Lines
     * with no colon, or starting with one, are dropped. A name repeated with identical spelling
     * keeps only its last value.
     */
    private Map<String, String> readHeaders(BufferedInputStream input) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();

        while (true) {
            String line = readLine(input);
            if (line == null || line.isEmpty()) {
                break;
            }

            int separator = line.indexOf(':');
            if (separator > 0) {
                String name = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                headers.put(name, value);
            }
        }

        return headers;
    }

    /**
     * Occupies one pool thread until stop clears running. Each accepted socket goes to another
     * pool task, so a slow client never blocks accept. An IOException while still running is
     * logged and the loop keeps accepting.
     */
    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handleClient(client);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    Log.e(TAG, "Accept error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A null stream means the socket's output could not be obtained, so nothing is written. A null
     * response becomes a 500 JSON error. The whole head is written in one call before the body
     * bytes.
     */
    private void writeResponse(OutputStream outputStream, HttpResponse response)
            throws IOException {
        if (outputStream == null) {
            return;
        }

        HttpResponse safeResponse = response == null
                ? HttpResponse.serverError("response == null")
                : response;
        byte[] bodyBytes = safeResponse.getBody();
        StringBuilder responseText = new StringBuilder();
        responseText.append("HTTP/1.1 ")
                .append(safeResponse.getStatus())
                .append(' ')
                .append(reasonPhrase(safeResponse.getStatus()))
                .append("\r\n");

        writeHeaders(responseText, safeResponse.getHeaders(), bodyBytes.length);
        responseText.append("\r\n");

        outputStream.write(responseText.toString().getBytes(ASCII_CHARSET));
        outputStream.write(bodyBytes);
        outputStream.flush();
    }

    /**
     * Writes the response's headers in insertion order. Content-Length, taken from the body size,
     * and "Connection: close" are added only when the response lacks them; the check ignores case.
     * Example: a 12-byte body with only Content-Type yields Content-Type, then Content-Length: 12,
     * then Connection: close.
     */
    private void writeHeaders(StringBuilder builder, Map<String, String> headers,
            int bodyLength) {
        boolean hasContentLength = false;
        boolean hasConnection = false;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            if ("Content-Length".equalsIgnoreCase(key)) {
                hasContentLength = true;
            } else if ("Connection".equalsIgnoreCase(key)) {
                hasConnection = true;
            }
            builder.append(key).append(": ").append(entry.getValue()).append("\r\n");
        }

        if (!hasContentLength) {
            builder.append("Content-Length: ").append(bodyLength).append("\r\n");
        }
        if (!hasConnection) {
            builder.append("Connection: close\r\n");
        }
    }

    /**
     * Close failures are ignored because the connection is finished either way.
     */
    private void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads one line a byte at a time up to LF, dropping every CR, so the shared buffered stream
     * stops right after the line and body bytes stay unread. Returns null only at end of stream
     * with nothing read. A bare line ending gives "", which ends the header block.
     */
    private String readLine(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
        int value;
        boolean hasData = false;

        while ((value = input.read()) != -1) {
            hasData = true;
            if (value == '\n') {
                break;
            }
            if (value != '\r') {
                lineBuffer.write(value);
            }
        }

        if (!hasData && lineBuffer.size() == 0) {
            return null;
        }

        return lineBuffer.toString(ASCII_CHARSET.name());
    }

    /**
     * Cuts the query and forces a leading slash, e.g. "api/x?y=1" becomes "/api/x"; a blank URL
     * becomes "/".
     */
    private String normalizePath(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return "/";
        }

        String path = rawUrl;
        int queryStart = path.indexOf('?');
        if (queryStart > 0) {
            path = path.substring(0, queryStart);
        }

        if (path.isEmpty()) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * Uses the charset parameter of Content-Type, e.g. "text/plain; charset=GBK" gives GBK. It
     * falls back to UTF-8 when the header or the parameter is missing, or when Charset.forName
     * rejects the name.
     */
    private Charset parseCharset(Map<String, String> headers) {
        String contentType = getHeader(headers, "Content-Type");
        if (contentType != null) {
            String[] parts = contentType.split(";");
            for (String part : parts) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && "charset".equalsIgnoreCase(pair[0].trim())) {
                    try {
                        return Charset.forName(pair[1].trim());
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return UTF8_CHARSET;
    }

    /**
     * Used on the error path, where a second failure while writing the 500 must not escape the
     * client task.
     */
    private void writeResponseQuietly(OutputStream outputStream, HttpResponse response) {
        try {
            writeResponse(outputStream, response);
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs once per connection on a pool thread. Any exception from parsing, routing or writing is
     * logged and answered, best-effort, with a 500 that carries the exception message. The socket
     * is closed in every case.
     */
    private void handleClient(Socket client) {
        OutputStream outputStream = null;
        try {
            BufferedInputStream input = new BufferedInputStream(client.getInputStream());
            outputStream = client.getOutputStream();

            HttpRequest request = parseRequest(input, client);
            HttpResponse response;
            if (request == null) {
                response = HttpResponse.badRequest("Malformed request");
            } else {
                Log.i(TAG, String.format(Locale.US, "[%s] %s",
                        request.getMethod(), request.getPath()));
                response = router.route(request);
            }

            writeResponse(outputStream, response);
        } catch (Exception e) {
            Log.e(TAG, "Handle error: " + e.getMessage(), e);
            writeResponseQuietly(outputStream, HttpResponse.serverError(e.getMessage()));
        } finally {
            closeQuietly(client);
        }
    }

    /**
     * Splits the part after "?" on "&", and each pair at its first "=", URL-decoding both sides. A
     * key without "=" maps to "", empty keys are dropped, and a repeated key keeps its last value.
     * Example: "/a?x=1&y&x=%202" gives x=" 2" and y="".
     */
    private Map<String, String> parseQuery(String rawUrl) {
        Map<String, String> queryParams = new LinkedHashMap<>();
        int queryStart = rawUrl.indexOf('?');
        if (queryStart <= 0) {
            return queryParams;
        }

        String query = rawUrl.substring(queryStart + 1);
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }

            String[] keyValue = pair.split("=", 2);
            String key = urlDecode(keyValue[0]);
            String value = keyValue.length > 1 ? urlDecode(keyValue[1]) : "";
            if (!key.isEmpty()) {
                queryParams.put(key, value);
            }
        }
        return queryParams;
    }

    /**
     * 启动服务。
     */
    public void start() throws IOException {
        // A second start while running only logs a warning.
        if (running) {
            Log.w(TAG, "Server already running");
            return;
        }

        // Binding happens on the caller's thread, so a port already in use throws here before
        // running is set.
        serverSocket = new ServerSocket(port);
        serverSocket.setReuseAddress(true);
        running = true;
        // A shut-down executor rejects new tasks, so a restart after stop needs a new pool.
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        Log.i(TAG, "DebugServer started on port " + port);
    }

    /**
     * 停止服务。
     */
    public void stop() {
        // Cleared first so that the accept loop exits and treats the exception caused by closing
        // the socket as shutdown rather than an error. shutdown lets in-flight client tasks finish
        // but takes no new ones.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            executor.shutdown();
            Log.i(TAG, "DebugServer stopped");
        } catch (Exception e) {
            Log.e(TAG, "Stop error: " + e.getMessage());
        }
    }
}
