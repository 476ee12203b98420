/*
 * Static helpers that put an APK through the system installer and handle the files around it.
 * appInstall makes the archive world-readable with chmodPath, refuses it when SignatureUtil
 * reports a certificate clash with the installed package, then hands it to installBySystem.
 * installBySystem opens the package installer with an ACTION_VIEW intent. The remaining methods
 * measure free space, copy a file, read an archive's PackageInfo and read an installed package's
 * version code.
 */
package dradelor.sdk.support.box_install.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.talterio.toolkit.utils.log.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PFileUtils {
    private static final String TAG = "PFileUtils";

    /**
     * 全路径安装
     *
     * @param context
     * @param packageName
     * @param filePath    安装包路径
     */
    public static boolean appInstall(Context context, String packageName, String filePath) {
        // Mode 644 (rw-r--r--) lets other processes, such as the installer, read the file. It runs
        // first so the signature check can read the file too. A failed chmod is only logged, and
        // the install still proceeds.
        chmodPath("644", filePath);
        // A clash returns false before any installer screen is opened.
        if (!SignatureUtil.equalsSignature(context, packageName, filePath)) {
            L.d(TAG, "签名冲突，无法安装！");
            return false;
        }
        return installBySystem(context, filePath);
    }


    /**
     * Errors are caught and logged, so callers get no signal whether the mode actually changed.
     */
    public static void chmodPath(String auth, String copyFilePath) {
        try {
            PathAuthUtil.getInstance().chmodPath(auth, copyFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(TAG, "chmodPath fault1 msg = " + e.getMessage());
        }
    }


    public static boolean installBySystem(Context context, String filePath) {
        L.d(TAG, "installBySystem--- | filePath = " + filePath);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        context, context.getPackageName() + ".boxInstallProvider", file);
                context.grantUriPermission(context.getPackageName(),
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Lets the receiving installer activity read the content URI it is given.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            L.e(TAG, throwable.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Available bytes, e.g. 262,144 blocks × 4,096 = 1,073,741,824. A StatFs failure returns 0,
     * the same value as a full disk.
     */
    public static long getDiskLongFreeSize(String strPath) {
        long freeSize = 0;
        try {
            StatFs statfs = new StatFs(strPath);
            long nAvailableBlock = statfs.getAvailableBlocks();
            long nBlocSize = statfs.getBlockSize();

            freeSize = nAvailableBlock * nBlocSize;
        } catch (Exception e) {
            return 0;
        }
        return freeSize;
    }

    /**
     * 复制单个文件
     *
     * @param oldFile   原文件
     * @param newPath   String 复制后路径 如：f:/fqf.txt
     * @return boolean
     */
    public static boolean copyFile(File oldFile, String newPath) {
        // Copies the whole source into newPath, creating missing parent folders and deleting any
        // existing target first. Returns false for a null source, an empty path, a missing source
        // or an IO error while copying. A failed createNewFile is only logged, since opening the
        // output stream then either creates the file or fails into the IO branch.
        if (oldFile == null || TextUtils.isEmpty(newPath)) {
            return false;
        }
        if (!oldFile.exists()) {
            return false;
        }
        File newFile = new File(newPath);
        if (!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }
        if (newFile.exists()) {
            newFile.delete();
        }
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            L.e(TAG, e.getLocalizedMessage());
        }

        // try-with-resources closes both channels even when the transfer throws.
        try (FileChannel inputChannel = new FileInputStream(oldFile).getChannel();
             FileChannel outputChannel = new FileOutputStream(newFile).getChannel()) {
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            L.e(TAG, e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            L.e(TAG, e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Applies mode 644 first so the archive can be read, then parses it with activity data
     * included. Returns null for an empty path, a null manager or an exception.
     */
    public static PackageInfo getPackageInfoByPath(PackageManager packageManager, String apkPath) {
        L.d(TAG, "getPackageInfoByPath -- filePath = " + apkPath);
        if (TextUtils.isEmpty(apkPath) || packageManager == null) {
            return null;
        }
        PackageInfo retinfo = null;
        try {
            PFileUtils.chmodPath("644", apkPath);
            retinfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            L.e(TAG, "getPackageInfoByPath -- onError : " + e.getMessage());
            retinfo = null;
        }
        return retinfo;
    }

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getVersionCode(Context ctx, String apkPackageName) {
        int versionCode = -1;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(apkPackageName, 0);
            versionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
