/*
 * Callbacks for one download, each keyed by its URL: byte progress, failure with a code and
 * message, or success.
 */
package app.download;

public interface DownloadListener {

    void onProgress(String url, long totalBytes, long currentBytes);

    void onError(String url, int err, String msg);

    void onSuccess(String url);

}
