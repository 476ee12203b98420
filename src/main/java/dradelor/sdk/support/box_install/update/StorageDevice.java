/*
 * Mutable record for one storage entry: either a volume or a file or directory found by
 * FileStorageUtil. FileStorageUtil fills path and fileName, plus fsType for volumes. isFolder
 * stays false and fileType stays null unless some caller sets them.
 */
package dradelor.sdk.support.box_install.update;

/**
 * @Description 外置存储、前置存储 数据模型
 */

public class StorageDevice {

    /**
     * 文件或磁盘路径
     */
    private String path;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件系统类型
     */
    private String fsType;

    /**
     * 是否为目录,false 为文件
     */
    private boolean isFolder;
    /**
     * 文件格式 eg. apk
     */
    private String fileType;

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFsType() {
        return fsType;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public void setFsType(String fsType) {
        this.fsType = fsType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Prints all five fields, including the ones FileStorageUtil leaves unset, which suits log
     * output.
     */
    @Override
    public String toString() {
        return "StorageDevice{" +
                "path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fsType='" + fsType + '\'' +
                ", isFolder=" + isFolder +
                ", fileType='" + fileType + '\'' +
                '}';
    }
}
