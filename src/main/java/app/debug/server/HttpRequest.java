/*
 * Holds one parsed request: fixed metadata plus a body that is read lazily from the connection's
 * stream. getBody reads at most contentLength bytes once and caches them as bytes and text.
 * openBodyStream instead hands out the live stream, capped at contentLength. Either path marks the
 * stream consumed, so getBody after openBodyStream throws. After getBody, further streams are
 * served from the cached bytes. The body methods are synchronized, and the other fields are final
 * or unmodifiable maps.
 */
package app.debug.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP 请求对象。
 */
public class HttpRequest {

    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    private final String method;
    private final String url;
    private final String path;
    private final Map<String, String> queryParams;
    private final Map<String, String> headers;

    private final Charset charset;
    private final int contentLength;
    private final String remoteAddress;
    /**
     * Set to null once readBodyBytes has drained it.
     */
    private InputStream bodyStream;
    private String bodyText;
    private byte[] bodyBytes;
    /**
     * Becomes true on the first read of bodyStream by either path, so the connection is never read
     * twice.
     */
    private boolean bodyConsumed;

    /**
     * The builder's maps are copied into unmodifiable maps, so later builder changes don't reach
     * the request. A negative content length becomes 0.
     */
    private HttpRequest(RequestBuilder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.path = builder.path;
        this.queryParams = Collections.unmodifiableMap(new LinkedHashMap<>(builder.queryParams));
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.charset = builder.charset != null ? builder.charset : DEFAULT_CHARSET;
        this.contentLength = Math.max(0, builder.contentLength);
        this.remoteAddress = builder.remoteAddress;
        this.bodyStream = builder.bodyStream;
        this.bodyText = builder.bodyText;
        this.bodyBytes = builder.bodyBytes == null ? null : builder.bodyBytes.clone();
    }

    /**
     * 创建请求构建器。
     */
    public static RequestBuilder builder() {
        return new RequestBuilder();
    }

    /**
     * Resolves the body in this order: cached bytes, then text encoded in the request charset,
     * then the stream. Reads at most contentLength bytes in chunks of up to 8192. An early end of
     * stream returns what arrived, e.g. a Content-Length of 10000 with 300 bytes sent gives 300
     * bytes. Only getBody calls it, which holds the lock.
     */
    private byte[] readBodyBytes() {
        if (bodyBytes != null) {
            return bodyBytes;
        }

        if (bodyText != null) {
            bodyBytes = bodyText.getBytes(charset);
            return bodyBytes;
        }

        if (bodyConsumed) {
            throw new IllegalStateException("request body stream already consumed");
        }

        bodyConsumed = true;
        // No stream, or a zero length, yields an empty body without touching the connection.
        if (bodyStream == null || contentLength <= 0) {
            bodyBytes = new byte[0];
            return bodyBytes;
        }

        try {
            ByteArrayOutputStream output =
                    new ByteArrayOutputStream(Math.max(32, contentLength));
            byte[] buffer = new byte[8192];
            int remaining = contentLength;
            while (remaining > 0) {
                int read = bodyStream.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                remaining -= read;
            }
            bodyBytes = output.toByteArray();
            return bodyBytes;
        } catch (IOException e) {
            throw new IllegalStateException("read request body failed", e);
        } finally {
            // The reference is dropped even when the read fails. A later call then hits the
            // consumed check instead of retrying.
            bodyStream = null;
        }
    }

    /**
     * Case-insensitive; returns the first match in arrival order, or null for a null name.
     */
    public String getHeader(String name) {
        if (name == null) {
            return null;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public synchronized String getBody() {
        if (bodyText != null) {
            return bodyText;
        }

        // Decoded with the request charset, by default UTF-8 or the Content-Type parameter.
        bodyText = new String(readBodyBytes(), charset);
        return bodyText;
    }

    public String getQueryParam(String name) {
        return queryParams.get(name);
    }

    public int getContentLength() {
        return contentLength;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /**
     * 打开 request body 输入流。
     */
    public synchronized InputStream openBodyStream() {
        if (bodyBytes != null) {
            return new ByteArrayInputStream(bodyBytes.clone());
        }

        if (bodyText != null) {
            return new ByteArrayInputStream(bodyText.getBytes(charset));
        }

        if (bodyStream == null || contentLength <= 0) {
            return new ByteArrayInputStream(new byte[0]);
        }

        if (bodyConsumed) {
            throw new IllegalStateException("request body stream already consumed");
        }

        bodyConsumed = true;
        return new LimitedInputStream(bodyStream, contentLength);
    }

    /**
     * Caps reads at a byte count. When the underlying stream ends, remaining is set to 0, so later
     * calls return -1 at once.
     */
    private static final class LimitedInputStream extends FilterInputStream {

        private int remaining;

        private LimitedInputStream(InputStream in, int length) {
            super(in);
            this.remaining = Math.max(0, length);
        }

        @Override
        public int available() throws IOException {
            return Math.min(super.available(), remaining);
        }

        /**
         * 读完剩余内容，不关闭底层流。
         */
        @Override
        public void close() throws IOException {
            // Drains the rest instead of closing, so the socket stays open for the response. read
            // lowers remaining, which ends the loop at the limit or at end of stream.
            byte[] buffer = new byte[1024];
            while (remaining > 0) {
                int read = read(buffer, 0, Math.min(buffer.length, remaining));
                if (read < 0) {
                    return;
                }
            }
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }

            int value = super.read();
            if (value < 0) {
                remaining = 0;
                return -1;
            }

            remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }

            int result = super.read(buffer, offset, Math.min(length, remaining));
            if (result < 0) {
                remaining = 0;
                return -1;
            }
            remaining -= result;
            return result;
        }

        @Override
        public long skip(long n) throws IOException {
            if (remaining <= 0) {
                return 0;
            }

            long skipped = super.skip(Math.min(n, remaining));
            // skipped never exceeds remaining, an int, so the cast keeps the value.
            remaining -= (int) skipped;
            return skipped;
        }
    }

    /**
     * HTTP 请求构建器。
     */
    public static final class RequestBuilder {

        private InputStream bodyStream;
        private String bodyText;
        private byte[] bodyBytes;
        private String method = "";
        private String url = "/";
        private String path = "/";
        private final Map<String, String> queryParams = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Charset charset = DEFAULT_CHARSET;
        private String remoteAddress = "";
        private int contentLength;

        public RequestBuilder setContentLength(int contentLength) {
            this.contentLength = Math.max(0, contentLength);
            return this;
        }

        /**
         * Setting a stream clears text and bytes, making the stream the only body source.
         */
        public RequestBuilder setBodyStream(InputStream bodyStream) {
            this.bodyStream = bodyStream;
            this.bodyText = null;
            this.bodyBytes = null;
            return this;
        }

        public RequestBuilder setMethod(String method) {
            this.method = method == null ? "" : method;
            return this;
        }

        public RequestBuilder setCharset(Charset charset) {
            this.charset = charset != null ? charset : DEFAULT_CHARSET;
            return this;
        }

        public RequestBuilder setHeaders(Map<String, String> headers) {
            this.headers.clear();
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }

        public RequestBuilder setPath(String path) {
            this.path = path == null ? "/" : path;
            return this;
        }

        public RequestBuilder setQueryParams(Map<String, String> queryParams) {
            this.queryParams.clear();
            if (queryParams != null) {
                this.queryParams.putAll(queryParams);
            }
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url == null ? "/" : url;
            return this;
        }

        public RequestBuilder setRemoteAddress(String remoteAddress) {
            this.remoteAddress = remoteAddress == null ? "" : remoteAddress;
            return this;
        }
    }
}
