/*
 * Takes an HTTP upload of a zip archive, stores it under a directory chosen by tag and ABI,
 * records it, and passes its file URL to the library manager. The response is JSON. The tag, ABI
 * and optional file name start from query parameters; the body may then override them, and every
 * body format validates them before anything is stored. A body can be multipart form data, JSON
 * carrying base64, or a raw zip stream. Each is written first to a temp file in the cache
 * directory, and storeZip then moves that file into place. Bad input raises
 * IllegalArgumentException, which handle turns into a 400 response.
 */
package app.debug.handler;

import app.debug.server.HttpRequest;
import app.debug.server.HttpResponse;
import app.debug.server.RequestHandler;

import store.SoFileStore;

import android.text.TextUtils;
import android.util.Base64;

import com.talterio.toolkit.utils.FileUtils;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.internal.a;
import dradelor.sdk.support.core.EsProxy;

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
 * Holds no per-request state, so one instance can serve many requests: everything a request needs
 * lives in the SoInfo and UploadState objects created inside it.
 */
public class SoUploadHandler implements RequestHandler {

    /**
     * Decodes multipart text field values.
     */
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Encodes the boundary bytes and decodes part header lines, which are read byte by byte.
     */
    private static final Charset US_ASCII_CHARSET = Charset.forName("US-ASCII");

    /**
     * The steps must run in this order: query defaults, then upload and validation, then the local
     * record, then registration. Registration needs the final stored file, and the local record
     * needs the validated tag and ABI.
     */
    @Override
    public HttpResponse handle(HttpRequest request) throws IOException, JSONException {
        long startTs = System.currentTimeMillis();
        try {
            // Each timestamp marks the start of a phase, so the differences below give the time
            // spent reading context, saving the zip, saving local info and registering.
            long contextStart = System.currentTimeMillis();
            SoInfo soInfo = readRequestInfo(request);

            long zipStart = System.currentTimeMillis();
            File zipFile = handleUpload(request, soInfo);

            long saveStart = System.currentTimeMillis();
            saveLocalInfo(soInfo, zipFile);

            long registerStart = System.currentTimeMillis();
            boolean registered = registerSo(soInfo, zipFile);
            long endTs = System.currentTimeMillis();
            L.logIF("uploadSo cost(ms) total=" + (endTs - startTs)
                    + ", context=" + (zipStart - contextStart)
                    + ", saveZip=" + (saveStart - zipStart)
                    + ", saveLocalInfo=" + (registerStart - saveStart)
                    + ", register=" + (endTs - registerStart)
                    + ", size=" + zipFile.length()
                    + ", contentLength=" + request.getContentLength()
                    + ", tag=" + soInfo.tag
                    + ", abi=" + soInfo.abi);

            // The size is read from the moved file, so it reports what actually landed on disk
            // rather than the request's Content-Length.
            JSONObject result = new JSONObject();
            result.putOpt("tag", soInfo.tag);
            result.putOpt("abi", soInfo.abi);
            result.putOpt("fileName", zipFile.getName());
            result.putOpt("filePath", zipFile.getAbsolutePath());
            result.putOpt("size", zipFile.length());
            result.putOpt("registered", registered);
            return HttpResponse.success(result);
        } catch (IllegalArgumentException e) {
            return HttpResponse.badRequest(e.getMessage());
        }
    }

    private boolean registerSo(SoInfo info, File zipFile) {
        dradelor.sdk.support.i soManager = EsProxy.get().getSoManager();
        if (soManager == null) {
            return false;
        }

        soManager.d(info.tag, info.abi, "file://" + zipFile.getAbsolutePath());
        return true;
    }

    private void saveLocalInfo(SoInfo info, File zipFile) throws IOException, JSONException {
        SoFileStore.saveLocalInfo(info.tag, info.abi, zipFile);
    }

    /**
     * The header is lowercased only to pick the branch. The multipart branch gets the original
     * header because the boundary value is case-sensitive. A missing Content-Type becomes an empty
     * string, so it falls through to the raw zip path.
     */
    private File handleUpload(HttpRequest request, SoInfo info) throws IOException, JSONException {
        String contentType = lowerCase(request.getHeader("Content-Type"));
        if (contentType.contains("multipart/form-data")) {
            return handleMultipartUpload(request, info, request.getHeader("Content-Type"));
        } else if (contentType.contains("application/json")) {
            return handleJsonUpload(request, info);
        } else {
            return handleRawZipUpload(request, info);
        }
    }

    /**
     * Body keys win over query values. For example, a JSON "pkg" overrides a query "soTag", and
     * the query value is used only when none of the body keys are non-empty.
     */
    private File handleJsonUpload(HttpRequest request, SoInfo info) throws IOException, JSONException {
        JSONObject json = new JSONObject(request.getBody());
        info.tag = firstNonEmpty(json.optString("pkg"), json.optString("soTag"), json.optString("packageName"), info.tag);
        info.abi = firstNonEmpty(json.optString("abi"), json.optString("osCpuAbi"), info.abi);
        info.fileName = firstNonEmpty(json.optString("fileName"), json.optString("name"), info.fileName);
        // Validation runs before the base64 decode, so a request missing its tag or ABI is
        // rejected without decoding a possibly large payload.
        validateSoInfo(info);

        String zipBase64 = firstNonEmpty(json.optString("zipBase64"), json.optString("base64"), json.optString("data"));
        if (TextUtils.isEmpty(zipBase64)) {
            throw new IllegalArgumentException("zip base64 is missing");
        }
        // strip a "data:...;base64," prefix
        int commaIndex = zipBase64.indexOf(',');
        // Only a data URL such as "data:application/zip;base64,<payload>" is cut at its first
        // comma. A plain base64 string is left whole even if it contains a comma.
        if (zipBase64.startsWith("data:") && commaIndex >= 0) {
            zipBase64 = zipBase64.substring(commaIndex + 1);
        }
        byte[] zipBytes;
        try {
            zipBytes = Base64.decode(zipBase64, Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalArgumentException("zip base64 is invalid");
        }
        // Only the two-byte "PK" signature is checked. The rest of the archive is not inspected
        // here.
        if (!isZipBytes(zipBytes)) {
            throw new IllegalArgumentException("json payload is not a zip");
        }

        File tempFile = createCacheTempFile();
        // The success flag tells the finally block whether the temp file is still needed. Any
        // failure while writing deletes it, so no partial file is left in the cache directory.
        boolean success = false;
        try {
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            try {
                outputStream.write(zipBytes);
                outputStream.flush();
                success = true;
            } catch (Throwable e) {
                try {
                    outputStream.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            outputStream.close();
        } finally {
            if (!success) {
                FileUtils.delete(tempFile);
            }
        }

        // storeZip takes ownership of the temp file and moves it away, so it must not be deleted
        // after this call.
        return storeZip(info, tempFile);
    }

    private File handleRawZipUpload(HttpRequest request, SoInfo info) throws IOException {
        String disposition = request.getHeader("Content-Disposition");
        // A query fileName takes precedence over the Content-Disposition header, which is
        // consulted only as a fallback.
        info.fileName = firstNonEmpty(info.fileName, parseFileName(disposition));
        validateSoInfo(info);

        File tempFile = createCacheTempFile();
        boolean success = false;
        try {
            InputStream inputStream = request.openBodyStream();
            try {
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                try {
                    // copyZipBody checks the "PK" header before writing anything, so a non-zip
                    // body fails without producing a partial zip.
                    long bytesCopied = copyZipBody(inputStream, outputStream);
                    if (bytesCopied <= 0) {
                        throw new IllegalArgumentException("zip body is empty");
                    }
                } catch (Throwable e) {
                    try {
                        outputStream.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                success = true;
                outputStream.close();
            } catch (Throwable e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw e;
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            // The temp file is deleted if reading the body, copying it or closing the output
            // failed before success was set.
            if (!success) {
                FileUtils.delete(tempFile);
            }
        }

        return storeZip(info, tempFile);
    }

    /**
     * defaultInfo comes in holding the query values and is updated in place with the form fields
     * before it is validated and stored.
     */
    private File handleMultipartUpload(HttpRequest request, SoInfo defaultInfo, String contentType) throws IOException {
        String boundary = parseBoundary(contentType);
        if (TextUtils.isEmpty(boundary)) {
            throw new IllegalArgumentException("multipart boundary is missing");
        }

        UploadState uploadState = new UploadState(defaultInfo);
        String marker = "--" + boundary;
        // The delimiter searched for inside a part includes the leading CRLF, because that CRLF
        // belongs to the delimiter and not to the part data. With boundary "abc", the search bytes
        // are CRLF followed by "--abc", 7 bytes in all.
        byte[] boundaryEnd = ("\r\n" + marker).getBytes(US_ASCII_CHARSET);
        try {
            // The pushback capacity must hold one 16 KiB read plus the overlap that
            // copyPartUntilBoundary pushes back after a match. That holds for any boundary shorter
            // than 16 KiB.
            PushbackInputStream inputStream = new PushbackInputStream(request.openBodyStream(), 32 * 1024);
            try {
                // The body must begin exactly with "--boundary". A preamble before the first
                // delimiter is treated as malformed.
                String firstLine = readLine(inputStream);
                if (!marker.equals(firstLine)) {
                    throw new IllegalArgumentException("multipart body is malformed");
                }

                // Each pass reads one part's headers and then its data up to the next delimiter.
                // readBoundaryEnd decides whether another part follows, and the loop ends only at
                // the closing delimiter.
                while (true) {
                    PartHeaders headers = readPartHeaders(inputStream);
                    // This check fires when a part's header block has neither Content-Disposition
                    // nor Content-Type.
                    if (headers.hasNoHeaders()) {
                        throw new IllegalArgumentException("multipart part headers are missing");
                    }

                    String formName = parseFormName(headers.disposition);
                    String uploadedFileName = parseFileName(headers.disposition);
                    // Any part that qualifies as a zip becomes the archive. Only one is accepted,
                    // and a second one fails the whole request rather than replacing the first.
                    if (isZipPart(formName, uploadedFileName, headers.contentType)) {
                        if (uploadState.zipTempFile != null) {
                            throw new IllegalArgumentException("only one zip file is supported");
                        }
                        uploadState.uploadedFileName = uploadedFileName;
                        uploadState.zipTempFile = createCacheTempFile();
                        FileOutputStream outputStream = new FileOutputStream(uploadState.zipTempFile);
                        BoundaryMarker endMarker;
                        try {
                            // Passing true makes the copy record the first two bytes, so the "PK"
                            // check spans chunk edges.
                            endMarker = copyPartUntilBoundary(inputStream, outputStream, boundaryEnd, true);
                        } catch (Throwable e) {
                            try {
                                outputStream.close();
                            } catch (Throwable ignored) {
                            }
                            throw e;
                        }
                        outputStream.close();
                        if (endMarker.last) {
                            break;
                        }
                    } else {
                        // Non-zip parts are buffered whole in memory and decoded as UTF-8. Only
                        // the pkg, abi and fileName names are kept.
                        ByteArrayOutputStream fieldData = new ByteArrayOutputStream();
                        BoundaryMarker endMarker = copyPartUntilBoundary(inputStream, fieldData, boundaryEnd, false);
                        setUploadField(uploadState, formName, new String(fieldData.toByteArray(), UTF8_CHARSET).trim());
                        if (endMarker.last) {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            inputStream.close();

            // A multipart body with only text fields is rejected here, after the whole stream has
            // been consumed.
            if (uploadState.zipTempFile == null) {
                throw new IllegalArgumentException("multipart zip file not found");
            }

            // Non-empty form fields win over the query values. An empty field falls back to the
            // query value because UploadState was seeded with them. The file name falls back from
            // the form field, to the part's filename, to the query.
            defaultInfo.tag = firstNonEmpty(uploadState.pkg, defaultInfo.tag);
            defaultInfo.abi = firstNonEmpty(uploadState.abi, defaultInfo.abi);
            defaultInfo.fileName = firstNonEmpty(uploadState.fileName, uploadState.uploadedFileName, defaultInfo.fileName);
            validateSoInfo(defaultInfo);
            return storeZip(defaultInfo, uploadState.zipTempFile);
        } catch (Exception e) {
            FileUtils.delete(uploadState.zipTempFile);
            throw e;
        }
    }

    /**
     * Reads lines until a blank line or the end of the stream. Lines without a colon, or starting
     * with one, are skipped. Only Content-Disposition and Content-Type are kept, and a repeated
     * header overwrites the earlier value.
     */
    private PartHeaders readPartHeaders(InputStream inputStream) throws IOException {
        PartHeaders headers = new PartHeaders();
        while (true) {
            String line = readLine(inputStream);
            if (line == null || line.isEmpty()) {
                return headers;
            }
            int separator = line.indexOf(':');
            if (separator <= 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            if ("Content-Disposition".equalsIgnoreCase(key)) {
                headers.disposition = value;
            } else if ("Content-Type".equalsIgnoreCase(key)) {
                // The value is lowercased so isZipPart can match media types with plain contains
                // checks.
                headers.contentType = lowerCase(value);
            }
        }
    }

    /**
     * The part is streamed out in chunks while the last boundaryEnd.length minus 1 bytes are held
     * back, so a delimiter split across two reads is still found. Example with a 7-byte delimiter:
     * a 100-byte first read writes 94 bytes and keeps 6. A 50-byte second read is searched as 56
     * combined bytes.
     */
    private BoundaryMarker copyPartUntilBoundary(InputStream source, OutputStream output, byte[] boundaryEnd, boolean verifyZip) throws IOException {
        // When handleMultipartUpload calls this, the stream is already a PushbackInputStream and
        // is used as is. Bytes pushed back after a match are therefore seen by the next readLine
        // or header read.
        PushbackInputStream inputStream = toPushbackStream(source);
        // tail kept between reads so a boundary split across two reads is still found
        int overlapSize = Math.max(0, boundaryEnd.length - 1);
        byte[] overlap = new byte[overlapSize];
        byte[] buffer = new byte[16 * 1024];
        int overlapLen = 0;
        int zipHeadLen = 0;
        byte[] zipHead = new byte[2];

        while (true) {
            int read = inputStream.read(buffer);
            // Reaching the end of the stream before a delimiter means the part was never closed,
            // which is reported as malformed.
            if (read < 0) {
                throw new IllegalArgumentException("multipart body is malformed");
            }
            if (read == 0) {
                continue;
            }

            int combinedLen = overlapLen + read;
            byte[] combined = new byte[combinedLen];
            if (overlapLen > 0) {
                System.arraycopy(overlap, 0, combined, 0, overlapLen);
            }
            System.arraycopy(buffer, 0, combined, overlapLen, read);

            int matchIndex = indexOfBoundary(combined, combinedLen, boundaryEnd);
            if (matchIndex >= 0) {
                // Only the bytes before the match are written, so the CRLF and delimiter never
                // reach the output.
                zipHeadLen = writePartData(output, combined, 0, matchIndex, verifyZip, zipHead, zipHeadLen);
                int remainStart = matchIndex + boundaryEnd.length;
                int remainLen = combinedLen - remainStart;
                if (remainLen > 0) {
                    // Everything after the delimiter is pushed back, because it already holds the
                    // next part's headers or the closing dashes.
                    inputStream.unread(combined, remainStart, remainLen);
                }
                // The zip check runs after the part data has been written. The caller deletes the
                // temp file when this throws.
                if (verifyZip && (zipHeadLen < 2 || zipHead[0] != 'P' || zipHead[1] != 'K')) {
                    throw new IllegalArgumentException("multipart zip payload is invalid");
                }
                output.flush();
                return readBoundaryEnd(inputStream);
            }

            // With no overlap to hold back, a delimiter cannot be split across reads, so the whole
            // chunk is written.
            if (overlapSize <= 0) {
                zipHeadLen = writePartData(output, combined, 0, combinedLen, verifyZip, zipHead, zipHeadLen);
                overlapLen = 0;
                continue;
            }

            int writeLen = Math.max(0, combinedLen - overlapSize);
            if (writeLen > 0) {
                zipHeadLen = writePartData(output, combined, 0, writeLen, verifyZip, zipHead, zipHeadLen);
            }
            // The held-back tail becomes the front of the next combined buffer.
            overlapLen = combinedLen - writeLen;
            if (overlapLen > 0) {
                System.arraycopy(combined, writeLen, overlap, 0, overlapLen);
            }
        }
    }

    /**
     * Reads the first two bytes one at a time to check the "PK" signature before anything is
     * written. A 1-byte body, or one starting with other bytes, is rejected as not a zip. The
     * returned count includes those two bytes, so a body that passes the check yields at least 2.
     */
    private long copyZipBody(InputStream source, OutputStream output) throws IOException {
        int firstByte = source.read();
        if (firstByte < 0) {
            throw new IllegalArgumentException("zip body is empty");
        }

        int secondByte = source.read();
        if (secondByte < 0 || firstByte != 'P' || secondByte != 'K') {
            throw new IllegalArgumentException("request body is not a zip");
        }

        long totalBytes = 0L;
        output.write(firstByte);
        output.write(secondByte);
        totalBytes += 2;

        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = source.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            totalBytes += read;
        }
        output.flush();
        return totalBytes;
    }

    /**
     * Collects the first two bytes of a zip part across calls while writing the whole slice. For
     * example, a first slice of 1 byte moves zipHeadLen to 1, and the next slice supplies the
     * second byte. The updated count must be fed back in on each call.
     */
    private int writePartData(OutputStream output, byte[] buffer, int offset, int length, boolean verifyZip, byte[] zipHead, int zipHeadLen) throws IOException {
        if (length <= 0) {
            return zipHeadLen;
        }
        if (verifyZip && zipHeadLen < 2) {
            int headNeed = Math.min(2 - zipHeadLen, length);
            for (int i = 0; i < headNeed; i++) {
                zipHead[zipHeadLen + i] = buffer[offset + i];
            }
            zipHeadLen += headNeed;
        }
        output.write(buffer, offset, length);
        return zipHeadLen;
    }

    /**
     * Reads what follows a delimiter. CRLF means another part follows. "--" followed by CRLF, or
     * by the end of the stream, marks the closing delimiter. Any other byte makes the body
     * malformed.
     */
    private BoundaryMarker readBoundaryEnd(InputStream inputStream) throws IOException {
        int first = inputStream.read();
        if (first == '\r') {
            int second = inputStream.read();
            if (second != '\n') {
                throw new IllegalArgumentException("multipart boundary is malformed");
            }
            return BoundaryMarker.crlf;
        }
        if (first == '-') {
            int second = inputStream.read();
            if (second != '-') {
                throw new IllegalArgumentException("multipart boundary is malformed");
            }
            int third = inputStream.read();
            if (third == '\r') {
                int fourth = inputStream.read();
                if (fourth != '\n') {
                    throw new IllegalArgumentException("multipart boundary is malformed");
                }
            } else if (third != -1) {
                throw new IllegalArgumentException("multipart boundary is malformed");
            }
            return BoundaryMarker.end;
        }
        throw new IllegalArgumentException("multipart boundary is malformed");
    }

    /**
     * A plain byte-by-byte scan that returns the first match within the first dataLen bytes, or
     * -1. An empty pattern matches at 0.
     */
    private int indexOfBoundary(byte[] data, int dataLen, byte[] boundary) {
        if (boundary == null || boundary.length == 0) {
            return 0;
        }
        if (dataLen < boundary.length) {
            return -1;
        }

        int limit = dataLen - boundary.length;
        for (int i = 0; i <= limit; i++) {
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
     * Each field takes the first non-empty alias, so "pkg" beats "soTag", which beats
     * "packageName". Missing values stay null until the body fills them in or validation rejects
     * them.
     */
    private SoInfo readRequestInfo(HttpRequest request) {
        SoInfo info = new SoInfo();
        info.tag = firstNonEmpty(request.getQueryParam("pkg"), request.getQueryParam("soTag"), request.getQueryParam("packageName"));
        info.abi = firstNonEmpty(request.getQueryParam("abi"), request.getQueryParam("osCpuAbi"));
        info.fileName = firstNonEmpty(request.getQueryParam("fileName"), request.getQueryParam("name"));
        return info;
    }

    /**
     * Temp files get unique names from File.createTempFile, so concurrent uploads do not collide
     * before they are moved.
     */
    private File createCacheTempFile() throws IOException {
        File cacheDir = a.a();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("create cache dir failed");
        }
        return File.createTempFile("install-so-", ".tmp", cacheDir);
    }

    private File storeZip(SoInfo info, File tempFile) throws IOException {
        // The whole tag/ABI directory is cleared before the move, so it keeps only the most recent
        // upload for that pair.
        File targetDir = SoFileStore.getSoDir(info.tag, info.abi);
        FileUtils.delete(targetDir);
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IllegalStateException("create cache dir failed");
        }

        // Without a supplied name, tag "demo" and ABI "arm64-v8a" give "demo-arm64-v8a.zip".
        String fileName = zipFileName(firstNonEmpty(info.fileName, info.tag + "-" + info.abi + ".zip"));
        File targetFile = new File(targetDir, fileName);
        moveFile(tempFile, targetFile);
        L.logIF("uploadSo zip saved: " + targetFile.getAbsolutePath()
                + ", tag=" + info.tag
                + ", abi=" + info.abi);
        return targetFile;
    }

    /**
     * Splits on semicolons and matches "boundary=" case-insensitively, removing one pair of
     * surrounding quotes. For example, 'multipart/form-data; boundary="xyz"' yields xyz.
     */
    private String parseBoundary(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }
        String[] parts = contentType.split(";");
        for (String part : parts) {
            String value = part.trim();
            if (value.regionMatches(true, 0, "boundary=", 0, 9)) {
                String boundary = value.substring(9).trim();
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary;
            }
        }
        return null;
    }

    private String parseFormName(String disposition) {
        return extractParam(disposition, "name=");
    }

    /**
     * The extended filename* form is preferred. Its text after the first "''" is returned as is,
     * without percent-decoding, so "UTF-8''a.zip" gives "a.zip".
     */
    private String parseFileName(String disposition) {
        String fileNameStar = extractParam(disposition, "filename*=");
        if (!TextUtils.isEmpty(fileNameStar)) {
            // RFC 5987 form: charset'lang'value
            int index = fileNameStar.indexOf("''");
            if (index >= 0 && index < fileNameStar.length() - 2) {
                return fileNameStar.substring(index + 2);
            }
            return fileNameStar;
        }
        return extractParam(disposition, "filename=");
    }

    /**
     * The key must start a semicolon-separated segment. So "name=" does not match inside
     * "filename=", and "filename=" does not match "filename*=".
     */
    private String extractParam(String disposition, String key) {
        if (TextUtils.isEmpty(disposition)) {
            return null;
        }
        String[] parts = disposition.split(";");
        for (String part : parts) {
            String value = part.trim();
            if (value.regionMatches(true, 0, key, 0, key.length())) {
                String rawValue = value.substring(key.length()).trim();
                if (rawValue.startsWith("\"") && rawValue.endsWith("\"") && rawValue.length() > 1) {
                    return rawValue.substring(1, rawValue.length() - 1);
                }
                return rawValue;
            }
        }
        return null;
    }

    /**
     * A part counts as the zip if it is named "file", has any filename, or declares a zip or
     * octet-stream content type. contentType is never null here because PartHeaders defaults it to
     * an empty string.
     */
    private boolean isZipPart(String formName, String fileName, String contentType) {
        return "file".equals(formName)
                || !TextUtils.isEmpty(fileName)
                || contentType.contains("application/zip")
                || contentType.contains("application/octet-stream");
    }

    private boolean isZipBytes(byte[] bytes) {
        return bytes != null && bytes.length >= 2 && bytes[0] == 'P' && bytes[1] == 'K';
    }

    /**
     * Later fields with the same name overwrite earlier ones. An empty value overwrites too, and
     * the fallback happens later through firstNonEmpty.
     */
    private void setUploadField(UploadState state, String formName, String value) {
        if (TextUtils.isEmpty(formName)) {
            return;
        }
        if ("pkg".equals(formName)) {
            state.pkg = value;
        } else if ("abi".equals(formName)) {
            state.abi = value;
        } else if ("fileName".equals(formName)) {
            state.fileName = value;
        }
    }

    /**
     * Always ends with ".zip", matched case-insensitively. "lib" becomes "lib.zip", "A.ZIP" is
     * kept, and an empty name becomes "install-so.zip".
     */
    private String zipFileName(String requestedFileName) {
        String fileName = sanitizeFileName(requestedFileName);
        if (TextUtils.isEmpty(fileName)) {
            fileName = "install-so";
        }
        if (!fileName.toLowerCase(Locale.US).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }
        return fileName;
    }

    /**
     * Keeps only the text after the last slash or backslash, then replaces every character outside
     * letters, digits, dot, underscore and hyphen. For example, "../x y.zip" becomes "x_y.zip". A
     * name ending in a slash keeps it, so "dir/" becomes "dir_".
     */
    private String sanitizeFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String value = fileName.trim();
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0 && slash < value.length() - 1) {
            value = value.substring(slash + 1);
        }
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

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

    private String lowerCase(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Every CR is dropped, wherever it appears in the line, and reading stops at LF. A blank
     * "\r\n" line returns an empty string. null is returned only when the stream ends before any
     * byte is read.
     */
    private String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean hasData = false;
        while (true) {
            int value = inputStream.read();
            if (value == -1) {
                break;
            }
            hasData = true;
            if (value == '\n') {
                break;
            }
            if (value != '\r') {
                buffer.write(value);
            }
        }
        if (!hasData && buffer.size() == 0) {
            return null;
        }
        return buffer.toString(US_ASCII_CHARSET.name());
    }

    /**
     * Runs on every upload path before storeZip, because storeZip builds directories from tag and
     * ABI.
     */
    private void validateSoInfo(SoInfo info) {
        if (TextUtils.isEmpty(info.tag)) {
            throw new IllegalArgumentException("tag is required");
        }
        if (TextUtils.isEmpty(info.abi)) {
            throw new IllegalArgumentException("abi is required");
        }
        if (!isSinglePathSegment(info.tag)) {
            throw new IllegalArgumentException("tag is invalid");
        }
        if (!isSinglePathSegment(info.abi)) {
            throw new IllegalArgumentException("abi is invalid");
        }
    }

    /**
     * Rejects ".", "..", forward and back slashes, and NUL, so each value can only name a single
     * directory level.
     */
    private boolean isSinglePathSegment(String value) {
        return !".".equals(value)
                && !"..".equals(value)
                && value.indexOf('/') < 0
                && value.indexOf('\\') < 0
                && value.indexOf('\0') < 0;
    }

    /**
     * Tries a rename first. If the rename fails, the bytes are copied and the source is deleted in
     * the finally block even when the copy throws. The caller then has no temp file left to clean
     * up.
     */
    private void moveFile(File source, File target) throws IOException {
        if (target.exists()) {
            FileUtils.delete(target);
        }
        if (source.renameTo(target)) {
            return;
        }

        // the source is removed whether the copy succeeds or not
        try {
            InputStream inputStream = new FileInputStream(source);
            try {
                FileOutputStream outputStream = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                } catch (Throwable e) {
                    try {
                        outputStream.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                outputStream.close();
            } catch (Throwable e) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            inputStream.close();
        } finally {
            FileUtils.delete(source);
        }
    }

    /**
     * Wraps a plain stream with the same 32 KiB capacity as the multipart reader, so the pushback
     * after a match has room.
     */
    private PushbackInputStream toPushbackStream(InputStream inputStream) {
        if (inputStream instanceof PushbackInputStream) {
            return (PushbackInputStream) inputStream;
        }
        return new PushbackInputStream(inputStream, 32 * 1024);
    }

    private static final class SoInfo {
        private String tag;
        private String abi;
        private String fileName;
    }

    private static final class PartHeaders {
        private String disposition;
        /**
         * Defaults to an empty string so the contains checks in isZipPart never see null.
         */
        private String contentType = "";

        private boolean hasNoHeaders() {
            return TextUtils.isEmpty(disposition) && TextUtils.isEmpty(contentType);
        }
    }

    /**
     * Two shared instances: last is true only for the closing "--" delimiter, which ends the
     * multipart loop.
     */
    private static final class BoundaryMarker {
        private static final BoundaryMarker crlf = new BoundaryMarker(false);
        private static final BoundaryMarker end = new BoundaryMarker(true);

        private final boolean last;

        private BoundaryMarker(boolean last) {
            this.last = last;
        }
    }

    /**
     * Collects multipart form values and the temp zip. It is seeded from the query values, so form
     * fields only need to override them.
     */
    private static final class UploadState {
        private String pkg;
        private String abi;
        private String fileName;
        /**
         * The filename from the zip part's disposition header, used when no fileName form field is
         * given.
         */
        private String uploadedFileName;
        private File zipTempFile;

        private UploadState(SoInfo info) {
            this.pkg = info.tag;
            this.abi = info.abi;
            this.fileName = info.fileName;
        }
    }
}
