/*
 * Serves files from a root directory over HTTP for one page id. start picks a free port from 8000
 * upward, listens, and maps "/" to index.html, while registerResourceRoute maps further GET
 * patterns to files below rootDir. server exists only between start and stop, so both route
 * methods must be called inside that window. The static helpers only attach logging callbacks to
 * multipart bodies.
 */
package app.server;

import android.text.TextUtils;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.talterio.toolkit.utils.NetworkUtils;
import com.talterio.toolkit.utils.log.L;
import com.talterio.toolkit.utils.net.AvailablePortFinder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class EsHttpServer {
    private AsyncHttpServer server;
    private AsyncServer asyncServer;
    // pageId和server绑定在一起
    private int pageId;
    /**
     * Zero until start has chosen a port.
     */
    private int port;
    //客户端访问路径根目录
    private File rootDir;

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setRootDir(File root) {
        this.rootDir = root;
    }

    /**
     * Error callback of the HTTP server: null means no error, and any other exception is rethrown
     * wrapped in a RuntimeException.
     */
    private static void rethrowIfNotNull(Exception ex) {
        if (ex != null) {
            throw new RuntimeException(ex);
        }
    }

    private static void onCompleted(Exception ex) {
        if (L.DEBUG) {
            L.logD("onCompleted");
        }
    }

    /**
     * Reads the chunk's bytes, logs in debug builds, and recycles the buffer list once done with
     * it.
     */
    private static void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        String data = new String(bb.getAllByteArray());
        if (L.DEBUG) {
            L.logD("onDataAvailable emitter");
        }
        bb.recycle();
    }

    public static void dealBody(MultipartFormDataBody body) {
        body.setMultipartCallback((part) -> EsHttpServer.dealMultipartBody(body, part));
        body.setEndCallback((ex) -> EsHttpServer.onCompleted(ex));
        if (L.DEBUG) {
            L.logD("dealBodyWithMultipart body");
        }
    }

    /**
     * Non-file parts get a data callback that consumes their chunks; file parts return with no
     * callback set.
     */
    private static void dealMultipartBody(MultipartFormDataBody body, Part part) {
        if (!part.isFile()) {
            body.setDataCallback((emitter, bb)-> EsHttpServer.onDataAvailable(emitter, bb));
            if (L.DEBUG) {
                L.logD("dealBodyWithMultipart body");
            }
            return;
        }
    }

    public void registerResourceRoute(String requestPath) {
        // requestPath is a regex matched against GET paths, and every match is answered by
        // serveResource.
        addRoute(requestPath, ((request, response) -> EsHttpServer.this.serveResource(request, response)));
    }

    /**
     * Reads index.html from rootDir fully into memory in 10 KB chunks and sends it as one UTF-8
     * string. Any exception, including a missing file, answers 500 with the exception message.
     */
    private void serveIndex(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        //先处理入口页面index.html
        try {
            File indexFile = new File(rootDir, "index.html");
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(indexFile));
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[10240];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                byte[] content = bos.toByteArray();
                //响应数据给客户端
                response.send(new String(content, "UTF-8"));
            } catch (Throwable tr) {
                // Closes the stream when reading or sending fails, then rethrows so the outer
                // catch still produces the 500 reply.
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
                throw tr;
            }
            is.close();
        } catch (Exception e) {
            response.code(500).send(e.getMessage());
            L.logW("response index", e);
        }
    }

    //处理静态文件
    private void serveResource(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            // Only %20 is decoded. For example, "/img/a%20b.png" becomes "img/a b.png" once the
            // leading slash is dropped, so it resolves relative to rootDir.
            String relativePath = request.getPath().replace("%20", " ");
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            //去除参数
            if (relativePath.indexOf("?") > 0) {
                relativePath = relativePath.substring(0, relativePath.indexOf("?"));
            }
            // Unknown extensions give an empty string, and then no content type is set.
            if (!TextUtils.isEmpty(getMimeType(relativePath))) {
                response.setContentType(getMimeType(relativePath));
            }

            File file = new File(rootDir, relativePath);
            //不允许访问根目录之外的文件
            if (rootDir != null && !file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(relativePath);
            }
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            //响应数据给客户端
            response.sendStream(bis, bis.available());
        } catch (IOException e) {
            // Missing files and paths rejected above both end here as a 404 with the exception
            // message.
            response.code(404).send(e.getMessage());
            L.logW("response resource", e);
        }
    }

    /**
     * Case-sensitive suffix match where the first hit wins, so "a.PNG" and any unlisted extension
     * give "".
     */
    private String getMimeType(String relativePath) {
        if (relativePath.endsWith(".css")) {
            return "text/css;charset=utf-8";
        }
        if (relativePath.endsWith(".js")) {
            return "application/javascript";
        }
        if (relativePath.endsWith(".swf")) {
            return "application/x-shockwave-flash";
        }
        if (relativePath.endsWith(".png")) {
            return "image/png";
        }
        if (relativePath.endsWith(".jpg") || relativePath.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (relativePath.endsWith(".woff")) {
            return "application/x-font-woff";
        }
        if (relativePath.endsWith(".ttf")) {
            return "application/x-font-truetype";
        }
        if (relativePath.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (relativePath.endsWith(".eot")) {
            return "image/vnd.ms-fontobject";
        }
        if (relativePath.endsWith(".mp3")) {
            return "audio/mp3";
        }
        if (relativePath.endsWith(".mp4")) {
            return "video/mpeg4";
        }
        return "";
    }

    public void addRoute(String regex, HttpServerRequestCallback action) {
        // Registers GET only; server is null before start and after stop, and then this throws
        // NullPointerException.
        server.get(regex, action);
    }

    public String getLocalIp() {
        return NetworkUtils.getIPAddress(true);
    }

    public int getPort() {
        return port;
    }

    /**
     * Each call builds a fresh server and event loop. If listen returns null, no route is added
     * and the call fails with RuntimeException.
     */
    public void start() {
        server = new AsyncHttpServer();
        asyncServer = new AsyncServer("EsHttpService");
        server.setErrorCallback((ex) -> EsHttpServer.rethrowIfNotNull(ex));
        port = AvailablePortFinder.getNextAvailable(8000);
        if (server.listen(asyncServer, port) == null) {
            throw new RuntimeException("start http server fail");
        }
        if (L.DEBUG) {
            L.logD("start es http server on " + port);
        }
        //处理入口页面请求
        addRoute("/", (request, response) -> {
            EsHttpServer.this.serveIndex(request, response);
        });
    }

    public void stop() {
        if (asyncServer != null) {
            asyncServer.stop();
            asyncServer = null;
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
