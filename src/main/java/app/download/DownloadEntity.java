/*
 * Describes one download as a mutable bean: the source URL, an expected MD5 string, the target
 * file and name, byte counters and an id. Instances come only from the static factory and are
 * filled in by chained setters, each of which returns the same object. Only getters exist for the
 * resume flag and the progress interval, so they keep their field defaults.
 */
package app.download;

import java.io.File;

public class DownloadEntity {
    private String url;
    private String md5;
    private boolean resumeFlag = true;
    private int progressInterval = 1000;

    private File targetFile;
    private String fileName;
    private long totalSize;
    private long currentSize;

    private int id;

    /**
     * The constructor is private, so this factory is the only way to get an instance, and every
     * field starts at its default.
     */
    public static DownloadEntity create() {
        return new DownloadEntity();
    }

    private DownloadEntity() {

    }

    /**
     * Each setter returns this, so calls chain as create().setUrl(u).setTargetFile(f).
     */
    public DownloadEntity setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
        return this;
    }

    public DownloadEntity setTargetFile(File targetFile) {
        this.targetFile = targetFile;
        return this;
    }

    public DownloadEntity setMd5(String md5) {
        this.md5 = md5;
        return this;
    }

    public DownloadEntity setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getMd5() {
        return md5;
    }

    public int getProgressInterval() {
        return progressInterval;
    }

    public DownloadEntity setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public String getUrl() {
        return url;
    }

    public boolean isResumeFlag() {
        return resumeFlag;
    }

    @Override
    public String toString() {
        return "DownloadEntity{" +
                "url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", resumeFlag=" + resumeFlag +
                ", progressInterval=" + progressInterval +
                ", targetFile=" + targetFile +
                ", totalSize=" + totalSize +
                ", currentSize=" + currentSize +
                ", id=" + id +
                '}';
    }
}
