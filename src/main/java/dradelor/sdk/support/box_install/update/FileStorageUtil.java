/*
 * Finds storage volumes and lists directory contents as StorageDevice entries. It relies on
 * reflection into hidden StorageManager and StorageVolume methods, which give null, 0 or an empty
 * result when they fail. getDevices walks the volume list, resolving each path through getPath,
 * sizing it with getDiskSize and tagging its filesystem through getStorageVolumeFsType. The
 * getFileList(path, ...) overloads append children through makeFileList into the shared
 * storageList and fileList, which keep growing across calls until resetDevices clears them.
 * getFileList(rules) then sorts fileList in place. Holder.Instance lets callers share one
 * instance, and with it those accumulated lists.
 */
package dradelor.sdk.support.box_install.update;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import com.talterio.toolkit.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @Description 文件助手类
 */

public class FileStorageUtil {
    private static final String TAG = "FileStorageList";
    /**
     * Shared result list for every getFileList(path, ...) call. Entries are only ever appended, so
     * scanning the same folder twice without resetDevices lists each child twice.
     */
    private List<StorageDevice> storageList = new ArrayList<>();
    /**
     * makeFileList fills this in the same order as storageList. getFileList(rules) reorders it in
     * place, and after that its positions no longer line up with storageList.
     */
    private List<File> fileList    = new ArrayList<>();
    /**
     * Fetched once at construction through the app context. getDevices and getUsbState fetch it
     * again if it is null, while getUmsLabel always fetches its own.
     */
    private StorageManager mStorageManager = (StorageManager)Utils.getApp().getSystemService(Context.STORAGE_SERVICE);
    /**
     * U盘设备名称前缀
     */
    public static final String U = "U盘";

    /**
     * Orders entries by kind first, then by case-insensitive name. With rules "folder", [b.txt,
     * Apps/] sorts to [Apps/, b.txt]. With any other rule string files come first, giving [b.txt,
     * Apps/].
     */
    static class FileComparator implements Comparator<File> {
        private String mRules;

        public FileComparator(String rules) {
            mRules = rules;
        }

        @Override public int compare(File pFile, File cFile) {
            // Two directories fall through to the name comparison. So do two files, and any path
            // that is neither, such as one that no longer exists.
            if (pFile.isDirectory() && cFile.isDirectory()) {
            } else {
                if (pFile.isDirectory() && cFile.isFile()) {
                    return (mRules.equals("folder")) ? -1 : 1;
                } else {
                    if (cFile.isDirectory() && pFile.isFile()) {
                        return (mRules.equals("folder")) ? 1 : -1;
                    }
                }
            }
            // Ties within a kind compare case-insensitively: "apk" against "Backup" compares as
            // "apk" < "backup", so letter case does not split the order.
            return pFile.getName().compareToIgnoreCase(cFile.getName());
        }
    }
    /**
     * Sorts the caller's list in place, so the list passed in is itself reordered.
     */
    private void dealWithFileList(List<File> fileList, String rules) {
        Collections.sort(fileList, new FileComparator(rules));
    }

    /**
     * Builds a "free / total" text in GiB with two decimals. For example, 2,621,440 available
     * blocks of 4,096 bytes give 10,737,418,240 bytes, shown as "10.00G". Any exception from
     * StatFs yields an empty string instead.
     */
    public static String getDiskFreeSize(String strPath) {
        try {
            StatFs statfs = new StatFs(strPath);
            long nTotalBlocks = statfs.getBlockCount();
            long nAvailableBlock = statfs.getAvailableBlocks();
            long nBlocSize = statfs.getBlockSize();

            // The block counts are held in long variables before multiplying, so the byte product
            // is computed in long and does not wrap at int range on large volumes.
            long freeSize = nAvailableBlock * nBlocSize;
            String freeText = String.format("%.2f", freeSize / 1024f / 1024f / 1024f) + "G";
            long totalSize = nTotalBlocks * nBlocSize;
            String totalText = String.format("%.2f", totalSize / 1024f / 1024f / 1024f) + "G";
            return freeText + " / " + totalText;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取磁盘大小
     *
     * @param strPath
     * @return
     */
    public static long getDiskSize(String strPath) {
        // Stays 0 when StatFs throws, and getDevices relies on this 0 to drop volumes it cannot
        // measure. Example: 1,000,000 blocks × 4,096 bytes = 4,096,000,000.
        long diskSize = 0;
        try {
            StatFs statfs = new StatFs(strPath);
            long nTotalBlocks = statfs.getBlockCount();
            long nBlocSize = statfs.getBlockSize();
            diskSize = nTotalBlocks * nBlocSize;
        } catch (Exception e) {
            return diskSize;
        }
        return diskSize;
    }

    /**
     * From API 30 this uses the public getDirectory, which is null for a volume with no mount
     * directory. Earlier releases call the hidden getPath by reflection, and any reflection
     * failure leaves the result null.
     */
    private String getPath(StorageVolume storageVolume) {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File directory = storageVolume.getDirectory();
            path = directory == null ? null : directory.getAbsolutePath();
        } else {
            try {
                Class<?> cls = Class.forName("android.os.storage.StorageVolume");
                Method method = cls.getMethod("getPath");
                path = (String) method.invoke(storageVolume);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    //判断sd卡挂载状态是否正常
    public static String getSDPath() {
        // Only the fully mounted state counts. A read-only or any other state returns null, as
        // does a null directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            if (sdDir != null) {
                return sdDir.toString();
            }
        }
        return null;
    }


    /**
     * Reads StorageManager's hidden VolumeInfo list by reflection and returns the fsType of the
     * first volume whose path contains volumePath or is contained in it. For example, volumePath
     * "/storage/usb1/Download" matches a VolumeInfo path "/storage/usb1". Because matching is by
     * substring in both directions, list order decides the winner when several paths overlap. An
     * empty argument, no match or any reflection failure returns null.
     */
    private String getStorageVolumeFsType(String volumePath) {
        if (TextUtils.isEmpty(volumePath)) {
            return null;
        }
        try {
            Method method = mStorageManager.getClass().getMethod("getVolumes");
            List<Object> volumeList = (List<Object>) method.invoke(mStorageManager);
            for (Object volumeInfo : volumeList) {
                Class<?> volumeClass = Class.forName("android.os.storage.VolumeInfo");

                Field fsTypeField = volumeClass.getDeclaredField("fsType");
                Field pathField = volumeClass.getField("path");
                String fsType = (String) fsTypeField.get(volumeInfo);
                String path = (String) pathField.get(volumeInfo);
                Log.i("getStorageVolumeFsType", "devices fsType is " + fsType + " | path = " + path);
                if (path != null) {
                    // An empty path is contained in every string and would match any volumePath,
                    // so it is skipped.
                    if (!TextUtils.isEmpty(path)) {
                        if (volumePath.contains(path) || path.contains(volumePath)) {
                            return fsType;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Adds one entry to both storageList and fileList, named by the last path segment. Files are
     * always added, directories only when readable. A path that is neither a file nor a directory
     * is ignored.
     */
    private void makeFileList(File filePath) {
        if (filePath.isFile()) {

            Log.e(TAG, "filePath: ------>" + filePath.getPath());

            StorageDevice dev = new StorageDevice();
            dev.setPath(filePath.getPath());
            dev.setFileName(filePath.getName());

            storageList.add(dev);
            fileList.add(filePath);

        } else if (filePath.isDirectory() && filePath.exists()) {
            Log.e("Path", filePath.getPath());

            if (!filePath.canRead()) {
                return;
            }

            StorageDevice dev = new StorageDevice();
            dev.setPath(filePath.getPath());
            dev.setFileName(filePath.getName());

            storageList.add(dev);
            fileList.add(filePath);
        }
    }

    /**
     * Takes the label from the mUserLabel token in StorageVolume.toString(). The text is split on
     * spaces, and the first token containing mUserLabel is split on "=", so "mUserLabel=BACKUP"
     * gives "BACKUP". A label holding a space or "=" therefore comes back cut at that character.
     * With no non-empty label it falls back to getUmsLabel on the volume path. An exception
     * returns whatever label was reached so far.
     */
    public String getDeviceName(StorageVolume storageVolume) {
        String deviceLabel = null;
        try {
            String result= storageVolume.toString();
            if(result.contains("mUserLabel")){
                String label = null;
                String[] volumeInfos = result.split(" ");
                if (volumeInfos != null && volumeInfos.length > 0) {
                    for (String info : volumeInfos) {
                        if (info.contains("mUserLabel")) {
                            String[] tokens = info.split("=");
                            if (tokens != null && tokens.length > 1) {
                                label = tokens[1];
                            }
                            // Stops at the first matching token even when it has no "=". In that
                            // case label stays null and control goes to the fallback.
                            break;
                        }
                    }
                }
                if(null != label && !"".equals(label)){
                    deviceLabel = label;
                    return deviceLabel;
                }
            }
            deviceLabel = getUmsLabel(getPath(storageVolume));
            if(null == deviceLabel && "".equals(deviceLabel)){
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceLabel;
    }


    /**
     * Lists every volume from the hidden getVolumeList whose size is above 0, naming each with U
     * plus a counter. Volumes [primary 64 GB, unmounted, stick 8 GB] become "U盘1" and "U盘2"; the
     * primary volume is not filtered out. A null volume array returns null. An exception returns
     * an empty list, because collected entries are copied into devices only after the loop.
     */
    public List<StorageDevice> getDevices() {
        List<StorageDevice> devices = new ArrayList<>();
        try {
            if (mStorageManager == null) {
                mStorageManager = (StorageManager) Utils.getApp().getSystemService(Context.STORAGE_SERVICE);
            }
            Class<?> cls = mStorageManager.getClass();
            Method method = cls.getMethod("getVolumeList");
            final StorageVolume[] volumeList = (StorageVolume[]) method.invoke(mStorageManager);
            Log.i(TAG, "arrayOfStorageVolume size is " + (volumeList == null ? 0 : volumeList.length));
            if (volumeList == null) {
                return null;
            }
            List<StorageDevice> udisks = new ArrayList<>();
            String path = null;
            Log.i(TAG, "过滤U盘");
            // Counts accepted volumes only, so a skipped volume leaves no gap in the numbering.
            int uIdx = 1;
            for (int i = 0; i < volumeList.length; i++) {
                path = getPath(volumeList[i]);
                Log.i(TAG, "localStorageVolume ------- " + path);

                // A path that cannot be resolved or measured reports size 0 here, and the volume
                // is skipped.
                long size = getDiskSize(path);
                if (size <= 0) {
                    Log.i(TAG, "getDiskSize is 0 : " + path);
                    continue;
                }
                StorageDevice dev = new StorageDevice();
                dev.setPath(path);
                dev.setFileName(U + uIdx);
                // If the reflective VolumeInfo lookup finds nothing, fsType stays null for this
                // device.
                dev.setFsType(getStorageVolumeFsType(path));
                udisks.add(dev);
                uIdx++;
            }
            devices.addAll(udisks);
            Log.i(TAG, "size is " + devices.size());
            for (StorageDevice device : devices) {
                Log.i(TAG, "devices path is " + device.getPath());
                Log.i(TAG, "devices name is " + device.getFileName());
                Log.i(TAG, "devices fsType is " + device.getFsType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return devices;
    }

    /**
     * 获取指定路径下的文件夹文件列表
     *
     * @param path 指定路径
     * @return 返回文件列表
     */
    public List<StorageDevice> getDevices1(String path, boolean writableCheck) {
        // Returns a new list of the readable immediate subdirectories of path, also dropping
        // unwritable ones when writableCheck is set. Files are ignored, and only setPath is
        // filled. A missing or unlistable path gives an empty list. Unlike getFileList, nothing is
        // added to the shared lists.
        List<StorageDevice> devices = new ArrayList<StorageDevice>();

        File f = new File(path);
        if (!f.exists()) {
            return devices;
        }
        File[] files = f.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory() && file.exists()) {
                    Log.e("Path", file.getPath());

                    if (!file.canRead()) {
                        continue;
                    }
                    if (writableCheck && !file.canWrite()) {
                        continue;
                    }

                    StorageDevice dev = new StorageDevice();
                    dev.setPath(file.getPath());

                    devices.add(dev);
                }
            }
        }

        return devices;
    }

    /**
     * Returns the shared fileList itself. It stays in insertion order when rules is null or empty;
     * otherwise FileComparator sorts it in place.
     */
    public List getFileList(String rules) {
        if (!TextUtils.isEmpty(rules)) {
            dealWithFileList(fileList, rules);
        }
        return fileList;
    }

    /**
     * 获取指定路径下的文件列表
     *
     * @param path 指定路径
     * @return 返回文件列表
     */
    public List<StorageDevice> getFileList(String path, String name, boolean writableCheck) {
        // Appends the children of path to the shared storageList and returns that list, so earlier
        // results remain unless resetDevices ran first. A missing path returns the list unchanged.
        // writableCheck drops unwritable children of both kinds. When name is non-empty, files
        // must end in "." plus name: "apk" keeps "app.apk" but not "app.APK" or "myapk". Readable
        // directories are kept whatever name is.
        File f = new File(path);
        if (!f.exists()) {
            return storageList;
        }
        File[] files = f.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (writableCheck && !file.canWrite()) {
                    continue;
                }
                if (file.isFile()) {
                    Log.e(TAG, "filePath: ------>" + file.getPath());
                    if (!TextUtils.isEmpty(name)) {
                        if (file.getName().endsWith("." + name)) {
                            makeFileList(file);
                        }
                    } else {
                        makeFileList(file);
                    }
                }

                // A path is never both a file and a directory, so no child is added twice in one
                // pass.
                if (file.isDirectory() && file.exists()) {
                    Log.e("Path", file.getPath());

                    if (file.canRead()) {
                        makeFileList(file);
                    }
                }
            }
        }

        return storageList;
    }

    /**
     * An empty extension means every file is accepted.
     */
    public List<StorageDevice> getFileList(String path, boolean writableCheck) {
        return getFileList(path, "", writableCheck);
    }

    /**
     * Calls the hidden getVolumeLabel(String) by reflection and trims the result. A
     * whitespace-only label, an absent label or a reflection failure all return null.
     */
    public String getUmsLabel(String mountPoint){
        StorageManager sm = (StorageManager) Utils.getApp().getSystemService(Context.STORAGE_SERVICE);
        String label = null;
        try {
            Method getVolumeLabel = sm.getClass().getDeclaredMethod("getVolumeLabel", String.class);
            label = (String) getVolumeLabel.invoke(sm,mountPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (label != null) {
            Log.d("DeviceManager", "getlabel: " + label + "(" + label.length() + ")");
            label=label.trim();
            if(label.equals("")){
                return null;
            }
        }
        return label;
    }


    /**
     * Returns the Environment state string reported by the hidden getVolumeState(String), or null
     * when the reflective call fails.
     */
    public String getUsbState(String mountPoint){
        if (mStorageManager == null) {
            mStorageManager = (StorageManager) Utils.getApp().getSystemService(Context.STORAGE_SERVICE);
        }
        String state = null;
        try {
            Method method = mStorageManager.getClass().getDeclaredMethod("getVolumeState", String.class);
            state = (String) method.invoke(mStorageManager, mountPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * True for both read-write and read-only mounts. A null state from a failed lookup counts as
     * not mounted.
     */
    public boolean isMounted(String mountPoint){
        String state = getUsbState(mountPoint);
        Log.i(TAG, "usb  state is " + state);
        Log.i(TAG, "sdcard path is " + Environment.getExternalStorageDirectory().getPath());
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Needed before a fresh getFileList scan, since otherwise both lists keep every earlier
     * result.
     */
    public void resetDevices(){
        storageList.clear();
        fileList.clear();
    }


    /**
     * The instance is created when Holder is first accessed. Every caller going through
     * Holder.Instance shares the same storageList and fileList.
     */
    public static class Holder{
        public static FileStorageUtil Instance = new FileStorageUtil();
    }

}
