/*
 * Accepts a plugin APK over HTTP, stores it as the only APK in a per-package directory, records it
 * in the local store and registers it with the plugin manager. handle runs these steps in a fixed
 * order. Package and file name are first read from query parameters. readUpload then picks a raw,
 * JSON base64 or multipart reader by Content-Type. Each reader writes the bytes to a temp file,
 * checks the 'PK' zip signature and lets storeApk move the file into place. The shared UploadInfo
 * starts with the query values and is then overridden by body fields, and bad input becomes a
 * bad-request response.
 */
package app.debug.handler;

import app.debug.server.HttpRequest;
import app.debug.server.HttpResponse;
import app.debug.server.RequestHandler;

import android.text.TextUtils;
import android.util.Base64;

import app.download.LocalPluginStore;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.plugin.PluginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request fields; all per-upload state lives in the local UploadInfo and
 * UploadRequest objects each call creates.
 */
public class UploadPluginHandler implements RequestHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset ASCII = Charset.forName("US-ASCII");

    @Override
    public HttpResponse handle(HttpRequest request) throws IOException, JSONException {
        long startAt = System.currentTimeMillis();
        try {
            long startReadInfoAt = System.currentTimeMillis();
            UploadInfo info = readRequestInfo(request);

            long startPersistAt = System.currentTimeMillis();
            File apk = readUpload(request, info);

            long startSaveLocalInfoAt = System.currentTimeMillis();
            // Local info is saved before registration, so a result with registered=false still has
            // the apk stored and recorded.
            saveLocalInfo(info, apk);

            long startReloadAt = System.currentTimeMillis();
            boolean registered = registerPlugin(info, apk);
            long endAt = System.currentTimeMillis();
            L.logIF("uploadPlugin cost(ms) total=" + (endAt - startAt)
                    + ", context=" + (startPersistAt - startReadInfoAt)
                    + ", saveApk=" + (startSaveLocalInfoAt - startPersistAt)
                    + ", saveLocalInfo=" + (startReloadAt - startSaveLocalInfoAt)
                    + ", register=" + (endAt - startReloadAt)
                    + ", size=" + apk.length()
                    + ", contentLength=" + request.getContentLength()
                    + ", pkg=" + info.pkg);

            JSONObject result = new JSONObject();
            result.putOpt("pkg", info.pkg);
            result.putOpt("fileName", apk.getName());
            result.putOpt("filePath", apk.getAbsolutePath());
            result.putOpt("size", apk.length());
            result.putOpt("registered", registered);
            return HttpResponse.success(result);
        } catch (IllegalArgumentException e) {
            return HttpResponse.badRequest(e.getMessage());
        }
    }

    /**
     * Matching uses the lower-cased header so mixed-case media types are recognised, but the
     * original header is passed on because the boundary value is case-sensitive. Anything not
     * multipart or JSON, including a missing header, is read as a raw apk body.
     */
    private File readUpload(HttpRequest request, UploadInfo info) throws IOException, JSONException {
        String contentType = toLowerCase(request.getHeader("Content-Type"));
        if (contentType.contains("multipart/form-data")) {
            return readMultipart(request, info, request.getHeader("Content-Type"));
        }
        if (contentType.contains("application/json")) {
            return readJsonUpload(request, info);
        }
        return readRawApk(request, info);
    }

    private File readRawApk(HttpRequest request, UploadInfo info) throws IOException {
        // A fileName or name query parameter wins over the filename in the Content-Disposition
        // header.
        info.fileName = firstNonEmpty(info.fileName, extractFileName(request.getHeader("Content-Disposition")));
        requirePkg(info);

        File tmpFile = createTempApkFile();
        boolean success = false;
        try (InputStream input = request.openBodyStream();
             OutputStream output = new FileOutputStream(tmpFile)) {
            if (copyApk(input, output) <= 0) {
                throw new IllegalArgumentException("apk body is empty");
            }
            success = true;
        } finally {
            if (!success) {
                FileUtils.delete(tmpFile);
            }
        }
        return storeApk(info, tmpFile);
    }

    private File readJsonUpload(HttpRequest request, UploadInfo info) throws IOException, JSONException {
        JSONObject json = new JSONObject(request.getBody());
        // Body fields take precedence over the query values already in info; optString yields an
        // empty string for absent keys, which firstNonEmpty skips.
        info.pkg = firstNonEmpty(json.optString("pkg"), json.optString("packageName"), info.pkg);
        info.fileName = firstNonEmpty(json.optString("fileName"), json.optString("name"), info.fileName);
        requirePkg(info);

        String base64 = firstNonEmpty(json.optString("apkBase64"), json.optString("base64"), json.optString("data"));
        if (TextUtils.isEmpty(base64)) {
            throw new IllegalArgumentException("apk base64 is missing");
        }

        // strip a "data:...;base64," prefix
        int marker = base64.indexOf(',');
        // Only a string starting with 'data:' loses its prefix, so plain base64 is never cut at a
        // comma; 'data:x;base64,AAAA' becomes 'AAAA'.
        if (base64.startsWith("data:") && marker >= 0) {
            base64 = base64.substring(marker + 1);
        }

        byte[] payload;
        try {
            // Any decoding failure is reported as a bad request instead of propagating.
            payload = Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalArgumentException("apk base64 is invalid");
        }
        if (!isApkBytes(payload)) {
            throw new IllegalArgumentException("json payload is not an apk");
        }

        File tmpFile = createTempApkFile();
        boolean success = false;
        try (OutputStream output = new FileOutputStream(tmpFile)) {
            output.write(payload);
            output.flush();
            success = true;
        } finally {
            if (!success) {
                FileUtils.delete(tmpFile);
            }
        }
        return storeApk(info, tmpFile);
    }

    /**
     * Reads the body as a stream. The first line must be exactly '--' plus the boundary, and each
     * part is headers, a blank line and a body ending at CRLF plus the delimiter. The apk part
     * goes straight to a temp file, while other parts are buffered in memory as form fields. Any
     * exception deletes the temp apk before rethrowing.
     */
    private File readMultipart(HttpRequest request, UploadInfo info, String contentType) throws IOException {
        String boundary = extractBoundary(contentType);
        if (TextUtils.isEmpty(boundary)) {
            throw new IllegalArgumentException("multipart boundary is missing");
        }

        UploadRequest upload = new UploadRequest(info);
        String marker = "--" + boundary;
        // Part bodies end at CRLF followed by the delimiter, so that CRLF belongs to the delimiter
        // and is never written into a part.
        byte[] partEnd = ("\r\n" + marker).getBytes(ASCII);
        try {
            // The 32768-byte pushback capacity must hold bytes read past a delimiter; readPartBody
            // pushes back at most 16383 bytes, one less than its 16384-byte read buffer.
            try (PushbackInputStream input = new PushbackInputStream(request.openBodyStream(), 32768)) {
                // Any preamble before the first delimiter is rejected.
                if (!marker.equals(readLine(input))) {
                    throw new IllegalArgumentException("multipart body is malformed");
                }

                boolean last = false;
                // last becomes true once readBoundaryEnd sees the closing '--' after a delimiter.
                while (!last) {
                    PartHeaders headers = readPartHeaders(input);
                    if (headers.isEmpty()) {
                        throw new IllegalArgumentException("multipart part headers are missing");
                    }

                    String fieldName = extractFieldName(headers.disposition);
                    String fileName = extractFileName(headers.disposition);
                    if (isApkPart(fieldName, fileName, headers.contentType)) {
                        // apkFile doubles as the marker that an apk part was already read.
                        if (upload.apkFile != null) {
                            throw new IllegalArgumentException("only one apk file is supported");
                        }
                        upload.apkName = fileName;
                        upload.apkFile = createTempApkFile();
                        boolean apkSuccess = false;
                        try (OutputStream output = new FileOutputStream(upload.apkFile)) {
                            last = readPartBody(input, output, partEnd, true).finished;
                            apkSuccess = true;
                        } finally {
                            if (!apkSuccess) {
                                FileUtils.delete(upload.apkFile);
                                upload.apkFile = null;
                            }
                        }
                        // The apk part is never also applied as a form field.
                        continue;
                    }

                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    last = readPartBody(input, body, partEnd, false).finished;
                    // Field values are decoded as UTF-8 and trimmed before use.
                    applyFormField(upload, fieldName, new String(body.toByteArray(), UTF8).trim());
                }
            }

            if (upload.apkFile == null) {
                throw new IllegalArgumentException("multipart apk file not found");
            }
            // upload.pkg holds the form field or else the query value, and firstNonEmpty falls
            // back to the query if the field was empty. For the name, a form or query fileName
            // beats the apk part's own filename.
            info.pkg = firstNonEmpty(upload.pkg, info.pkg);
            info.fileName = firstNonEmpty(upload.fileName, upload.apkName, info.fileName);
            requirePkg(info);
            return storeApk(info, upload.apkFile);
        } catch (Exception e) {
            FileUtils.delete(upload.apkFile);
            throw e;
        }
    }

    /**
     * The whole per-package directory is deleted and recreated first, so an earlier upload for the
     * same package is removed even when the new file name differs.
     */
    private File storeApk(UploadInfo info, File tmpFile) throws IOException {
        File pluginDir = LocalPluginStore.getPluginDir(info.pkg);
        FileUtils.delete(pluginDir);
        if (!pluginDir.exists() && !pluginDir.mkdirs()) {
            throw new IllegalStateException("create cache dir failed");
        }

        // '../my plugin.zip' becomes 'my_plugin.zip.apk'; with no name, pkg 'com.x' gives
        // 'com.x.apk'.
        String fileName = firstNonEmpty(info.fileName, info.pkg + ".apk");
        fileName = toApkFileName(fileName);
        File finalFile = new File(pluginDir, fileName);
        moveFile(tmpFile, finalFile);

        L.logIF("uploadPlugin apk saved: " + finalFile.getAbsolutePath() + ", pkg=" + info.pkg);
        return finalFile;
    }

    private void saveLocalInfo(UploadInfo info, File apk) throws IOException, JSONException {
        LocalPluginStore.savePluginInfo(info.pkg, apk);
    }

    private boolean registerPlugin(UploadInfo info, File apk) {
        PluginManager pluginManager = PluginManager.getInstance();
        if (pluginManager == null) {
            return false;
        }
        pluginManager.addLocalPlugin(info.pkg, "file://" + apk.getAbsolutePath());
        return true;
    }

    /**
     * The directory is created on demand, and createTempFile gives each upload a distinct
     * 'upload-plugin-' name.
     */
    private File createTempApkFile() throws IOException {
        File cacheDir = LocalPluginStore.getLocalPluginDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("create cache dir failed");
        }
        return File.createTempFile("upload-plugin-", ".tmp", cacheDir);
    }

    /**
     * An existing target is deleted first, so both the rename and the copy start with no file at
     * the target path.
     */
    private void moveFile(File source, File target) throws IOException {
        if (target.exists()) {
            FileUtils.delete(target);
        }
        if (source.renameTo(target)) {
            return;
        }

        // rename failed, fall back to copying
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            output.flush();
        } finally {
            // The source is deleted whether or not the copy succeeds.
            FileUtils.delete(source);
        }
    }

    /**
     * 'pkg' beats 'packageName' and 'fileName' beats 'name'. Both may stay null here, because pkg
     * is only required after each reader has had a chance to fill it from the body.
     */
    private UploadInfo readRequestInfo(HttpRequest request) {
        UploadInfo info = new UploadInfo();
        info.pkg = firstNonEmpty(request.getQueryParam("pkg"), request.getQueryParam("packageName"));
        info.fileName = firstNonEmpty(request.getQueryParam("fileName"), request.getQueryParam("name"));
        return info;
    }

    /**
     * Every reader calls this after applying body overrides, so the final pkg is what gets
     * validated before getPluginDir receives it.
     */
    private void requirePkg(UploadInfo info) {
        if (TextUtils.isEmpty(info.pkg)) {
            throw new IllegalArgumentException("pkg is required");
        }
        if (!isValidPkgName(info.pkg)) {
            throw new IllegalArgumentException("pkg is invalid");
        }
    }

    /**
     * Rejects '/', '\', '..' anywhere, a lone '.' and NUL; 'com.demo' passes, while 'a/b' and
     * 'com..demo' fail.
     */
    private boolean isValidPkgName(String pkg) {
        return !pkg.contains("/")
                && !pkg.contains("\\")
                && !pkg.contains("..")
                && !".".equals(pkg)
                && pkg.indexOf('\0') < 0;
    }

    /**
     * Checks only the two-byte 'PK' zip signature, not the archive contents.
     */
    private boolean isApkBytes(byte[] payload) {
        return payload != null && payload.length >= 2 && payload[0] == 'P' && payload[1] == 'K';
    }

    /**
     * A part counts as the apk if it is named 'file', carries any filename, or has an apk or
     * octet-stream type. contentType is already lower-cased by readPartHeaders and never null.
     */
    private boolean isApkPart(String fieldName, String fileName, String contentType) {
        return "file".equals(fieldName)
                || !TextUtils.isEmpty(fileName)
                || contentType.contains("application/vnd.android.package-archive")
                || contentType.contains("application/octet-stream");
    }

    /**
     * Only 'pkg' and 'fileName' fields are taken, matched case-sensitively; other names and
     * unnamed parts are ignored.
     */
    private void applyFormField(UploadRequest upload, String fieldName, String value) {
        if (TextUtils.isEmpty(fieldName)) {
            return;
        }
        if ("pkg".equals(fieldName)) {
            upload.pkg = value;
        } else if ("fileName".equals(fieldName)) {
            upload.fileName = value;
        }
    }

    /**
     * Reads lines up to the blank separator line or end of stream, skipping lines with no name
     * before a colon. Only Content-Disposition and Content-Type are kept, matched
     * case-insensitively, and a later duplicate overwrites an earlier one.
     */
    private PartHeaders readPartHeaders(InputStream input) throws IOException {
        PartHeaders headers = new PartHeaders();
        while (true) {
            String line = readLine(input);
            if (line == null || line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if ("Content-Disposition".equalsIgnoreCase(name)) {
                headers.disposition = value;
            } else if ("Content-Type".equalsIgnoreCase(name)) {
                headers.contentType = toLowerCase(value);
            }
        }
        return headers;
    }

    /**
     * Reads what follows a delimiter. CRLF means another part follows (NEXT), and '--' followed by
     * CRLF or end of stream means the closing delimiter (LAST). Anything else, including end of
     * stream right after the delimiter, is malformed.
     */
    private BoundaryState readBoundaryEnd(InputStream input) throws IOException {
        int first = input.read();
        if (first == '\r') {
            int second = input.read();
            if (second != '\n') {
                throw new IllegalArgumentException("multipart boundary is malformed");
            }
            return BoundaryState.NEXT;
        }
        if (first != '-') {
            throw new IllegalArgumentException("multipart boundary is malformed");
        }
        if (input.read() != '-') {
            throw new IllegalArgumentException("multipart boundary is malformed");
        }

        int next = input.read();
        if (next == '\r') {
            if (input.read() != '\n') {
                throw new IllegalArgumentException("multipart boundary is malformed");
            }
            return BoundaryState.LAST;
        }
        if (next == -1) {
            return BoundaryState.LAST;
        }
        throw new IllegalArgumentException("multipart boundary is malformed");
    }

    /**
     * Checks 'PK' in the first two bytes before writing anything, then writes them and streams the
     * rest, returning the total byte count; a one-byte body fails as not an apk.
     */
    private long copyApk(InputStream input, OutputStream output) throws IOException {
        int first = input.read();
        if (first < 0) {
            throw new IllegalArgumentException("apk body is empty");
        }
        int second = input.read();
        if (second < 0 || first != 'P' || second != 'K') {
            throw new IllegalArgumentException("request body is not an apk");
        }

        output.write(first);
        output.write(second);
        long size = 2L;
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            size += n;
        }
        output.flush();
        return size;
    }

    /**
     * Reuses the caller's pushback stream, so bytes unread after a delimiter are read by the next
     * readPartHeaders; a fresh wrapper would hold them where the caller never reads.
     */
    private PushbackInputStream toPushbackStream(InputStream input) {
        if (input instanceof PushbackInputStream) {
            return (PushbackInputStream) input;
        }
        return new PushbackInputStream(input, 32768);
    }

    /**
     * Streams one part body to output until the delimiter, carrying the last boundary.length - 1
     * bytes between reads. With boundary 'abc', the 7-byte delimiter CRLF--abc gives overlap 6.
     * Each read is joined to the 6-byte tail, all but the last 6 bytes are written, and those 6
     * become the next tail. Once the delimiter is found, the bytes before it are written and the
     * bytes after it are pushed back.
     */
    private BoundaryState readPartBody(InputStream input, OutputStream output, byte[] boundary, boolean apk)
            throws IOException {
        PushbackInputStream pushback = toPushbackStream(input);
        // keep the last boundary.length - 1 bytes so a boundary split across reads is still found
        int overlap = Math.max(0, boundary.length - 1);
        byte[] tail = new byte[overlap];
        byte[] buffer = new byte[16384];
        byte[] firstBytes = new byte[2];
        int tailLength = 0;
        int firstLength = 0;

        while (true) {
            int read = pushback.read(buffer);
            // End of stream before a delimiter means the part was never closed.
            if (read < 0) {
                throw new IllegalArgumentException("multipart body is malformed");
            }
            if (read == 0) {
                continue;
            }

            int dataLength = tailLength + read;
            byte[] data = new byte[dataLength];
            if (tailLength > 0) {
                System.arraycopy(tail, 0, data, 0, tailLength);
            }
            System.arraycopy(buffer, 0, data, tailLength, read);

            int index = indexOfBoundary(data, dataLength, boundary);
            if (index >= 0) {
                firstLength = writeChunk(output, data, 0, index, apk, firstBytes, firstLength);
                // leftover starts after the delimiter, so readBoundaryEnd next reads the CRLF or
                // '--' that follow it.
                int leftover = dataLength - index - boundary.length;
                if (leftover > 0) {
                    pushback.unread(data, index + boundary.length, leftover);
                }

                // For apk parts, the first two bytes gathered across all chunks must be 'PK'; an
                // empty apk part fails here.
                if (apk && (firstLength < 2 || firstBytes[0] != 'P' || firstBytes[1] != 'K')) {
                    throw new IllegalArgumentException("multipart apk payload is invalid");
                }
                output.flush();
                return readBoundaryEnd(pushback);
            }

            if (overlap <= 0) {
                firstLength = writeChunk(output, data, 0, dataLength, apk, firstBytes, firstLength);
                tailLength = 0;
                continue;
            }

            // A delimiter starting before safeLength would end inside data and would already have
            // been found, so these bytes can be written now.
            int safeLength = Math.max(0, dataLength - overlap);
            if (safeLength > 0) {
                firstLength = writeChunk(output, data, 0, safeLength, apk, firstBytes, firstLength);
            }
            tailLength = dataLength - safeLength;
            if (tailLength > 0) {
                System.arraycopy(data, safeLength, tail, 0, tailLength);
            }
        }
    }

    // For apk parts, also records the first two written bytes to check the zip signature.
    private int writeChunk(OutputStream output, byte[] data, int offset, int length, boolean apk,
                           byte[] firstBytes, int firstLength) throws IOException {
        if (length <= 0) {
            return firstLength;
        }
        // Collects signature bytes across calls: if the first chunk is just 'P', needed is 1 and
        // the next chunk's first byte fills firstBytes[1].
        if (apk && firstLength < 2) {
            int needed = Math.min(2 - firstLength, length);
            for (int i = 0; i < needed; i++) {
                firstBytes[firstLength++] = data[offset + i];
            }
        }
        output.write(data, offset, length);
        return firstLength;
    }

    /**
     * Byte-by-byte search that returns the first match start, or -1; an empty boundary matches at
     * 0.
     */
    private int indexOfBoundary(byte[] data, int length, byte[] boundary) {
        if (boundary == null || boundary.length == 0) {
            return 0;
        }
        if (length < boundary.length) {
            return -1;
        }

        int max = length - boundary.length;
        for (int i = 0; i <= max; i++) {
            boolean matched = true;
            for (int j = 0; j < boundary.length; j++) {
                if (data[i + j] != boundary[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads up to LF, dropping every CR, and decodes as ASCII. Returns null only when the stream
     * is already at its end, and an empty string for a blank line.
     */
    private String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        boolean seen = false;
        int b;
        while ((b = input.read()) != -1) {
            seen = true;
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (!seen && line.size() == 0) {
            return null;
        }
        return line.toString(ASCII.name());
    }

    /**
     * Finds 'boundary=' case-insensitively and strips one pair of surrounding quotes;
     * 'multipart/form-data; boundary="x y"' gives 'x y'.
     */
    private String extractBoundary(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }
        String[] parts = contentType.split(";");
        for (String part : parts) {
            String item = part.trim();
            if (item.regionMatches(true, 0, "boundary=", 0, "boundary=".length())) {
                String value = item.substring("boundary=".length()).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    return value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * filename* is preferred. The text after its first '' is returned as is, without
     * percent-decoding, so UTF-8''demo.apk gives demo.apk. Otherwise plain filename= is used.
     */
    private String extractFileName(String disposition) {
        String fileName = extractParam(disposition, "filename*=");
        if (!TextUtils.isEmpty(fileName)) {
            int marker = fileName.indexOf("''");
            if (marker >= 0 && marker < fileName.length() - 2) {
                return fileName.substring(marker + 2);
            }
            return fileName;
        }
        return extractParam(disposition, "filename=");
    }

    /**
     * Items are trimmed and matched from their start, so 'filename=' is never taken for 'name='.
     */
    private String extractFieldName(String disposition) {
        return extractParam(disposition, "name=");
    }

    /**
     * Returns null for an empty header or a missing parameter; only the first matching item
     * counts, and the prefix is matched case-insensitively.
     */
    private String extractParam(String disposition, String marker) {
        if (TextUtils.isEmpty(disposition)) {
            return null;
        }
        String[] parts = disposition.split(";");
        for (String part : parts) {
            String item = part.trim();
            if (item.regionMatches(true, 0, marker, 0, marker.length())) {
                String value = item.substring(marker.length()).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    return value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first value that is neither null nor empty, or null; callers use it to express
     * precedence, with the earliest argument winning.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Maps null to an empty string so callers can use contains without null checks; Locale.US
     * keeps lower-casing independent of the device locale.
     */
    private String toLowerCase(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Guarantees a non-empty name ending in .apk in any case. 'Demo.APK' stays, 'demo' becomes
     * 'demo.apk', and an empty result becomes 'upload-plugin.apk'.
     */
    private String toApkFileName(String name) {
        name = sanitizeFileName(name);
        if (TextUtils.isEmpty(name)) {
            name = "upload-plugin";
        }
        if (!name.toLowerCase(Locale.US).endsWith(".apk")) {
            name += ".apk";
        }
        return name;
    }

    /**
     * Keeps only the text after the last slash or backslash, then replaces every character outside
     * letters, digits, '.', '_' and '-' with '_'. A name ending in a slash keeps its path, so
     * 'dir/' becomes 'dir_'.
     */
    private String sanitizeFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        name = name.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash < name.length() - 1) {
            name = name.substring(slash + 1);
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Package and file name for one upload, seeded from the query and overwritten by each reader
     * before storeApk reads them.
     */
    private static final class UploadInfo {
        private String pkg;
        private String fileName;
    }

    /**
     * pkg and fileName start from the query values and are overwritten by form fields. apkName is
     * the apk part's own filename, and apkFile is its temp file, null until an apk part is read.
     */
    private static final class UploadRequest {
        private String pkg;
        private String fileName;
        private String apkName;
        private File apkFile;

        private UploadRequest(UploadInfo info) {
            this.pkg = info.pkg;
            this.fileName = info.fileName;
        }
    }

    /**
     * contentType defaults to empty and is stored lower-cased, so isApkPart can call contains
     * directly; disposition may stay null.
     */
    private static final class PartHeaders {
        private String disposition;
        private String contentType = "";

        private boolean isEmpty() {
            return TextUtils.isEmpty(disposition) && TextUtils.isEmpty(contentType);
        }
    }

    /**
     * Result of readBoundaryEnd. The two shared instances differ only in finished, which tells
     * readMultipart that the closing delimiter was reached.
     */
    private static final class BoundaryState {
        private static final BoundaryState NEXT = new BoundaryState(false);
        private static final BoundaryState LAST = new BoundaryState(true);

        private final boolean finished;

        private BoundaryState(boolean finished) {
            this.finished = finished;
        }
    }
}
