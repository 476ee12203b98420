/*
 * Moves two native libraries from an apollotv folder on external storage into the app's private
 * files directory. Once both are in place, it points the Apollo SDK at that directory.
 * copyLibsAsync runs the work on a new thread. copyNativeLibs finds each source, copies it with
 * copyFile, deletes the source only after a successful copy, and then checks that both destination
 * files exist. copyFile opens the source and hands the byte transfer to copyStream, which writes
 * and syncs the target.
 */
package dradelor.sdk.support.player.ijk.player.third;

import android.content.Context;
import android.os.Environment;

import com.MelvaLor.Apollo.ApolloSDK;

import dradelor.sdk.huan.log.HLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ApolloSoLoader {

    public static boolean copyFile(File source, File target) {
        // Any IOException from opening, copying or closing the source is swallowed and reported as
        // false. The input stream is closed whether copyStream returns or throws.
        try {
            InputStream src = new FileInputStream(source);
            boolean ret;
            try {
                ret = copyStream(src, target);
            } finally {
                src.close();
            }
            return ret;
        } catch (IOException ignore) {
        }
        return false;
    }

    private static void copyNativeLibs(Context context) {
        boolean copyRes;
        File u3player = findExternalLib("libu3player.so");
        File apolloffmpeg = findExternalLib("libapolloffmpeg.so");
        // The destination folder is getFilesDir()/apollotv, created if it is missing.
        File apollotvLib = new File(context.getFilesDir(), "apollotv");
        if (!apollotvLib.exists()) {
            apollotvLib.mkdirs();
        }
        File destU3player = new File(apollotvLib, "libu3player.so");
        File destFfmpeg = new File(apollotvLib, "libapolloffmpeg.so");

        if (u3player != null && u3player.exists()) {
            HLog.d("Apollo", "检测到libu3player.so, copy中。。。");
            copyRes = ApolloSoLoader.copyFile(u3player, destU3player);
            HLog.d("Apollo", "libu3player.so复制 " + (copyRes ? "成功" : "失败"));
            if (copyRes) {
                // The source is deleted only after a successful copy, so a failed copy leaves it
                // in place for the next run.
                u3player.delete();
            }
        }

        if (apolloffmpeg != null && apolloffmpeg.exists()) {
            HLog.d("Apollo", "检测到libapolloffmpeg.so, copy中。。。");
            copyRes = ApolloSoLoader.copyFile(apolloffmpeg, destFfmpeg);
            HLog.d("Apollo", "libapolloffmpeg.so复制 " + (copyRes ? "成功" : "失败"));
            if (copyRes) {
                apolloffmpeg.delete();
            }
        }

        // Checks the destination files rather than this run's copy results, so libraries copied
        // earlier still switch the SDK over. If either file is missing, no SDK setting changes.
        if (destU3player.exists() && destFfmpeg.exists()) {
            ApolloSDK.setLoadLibraryFromAppLibPath(false);
            ApolloSDK.setEnableFFmpegSpecialSoName(true);
            ApolloSDK.setApolloSoPath(apollotvLib.getAbsolutePath());
            ApolloSdkManager.setSoLoadEnabled(false);
        }
    }

    private static File findExternalLib(String filename) {
        // 只在这个路径查找。
        File lib = new File(Environment.getExternalStorageDirectory(), "apollotv");
        // Returns a File whether or not the library exists inside the folder, so callers must
        // still call exists; it returns null only when the folder itself is missing.
        if (lib.exists() && lib.isDirectory()) {
            return new File(lib, filename);
        }
        return null;
    }

    public static void copyLibsAsync(Context context) {
        // Runs on a plain background thread with no completion signal, so the SDK settings change
        // at some later, unknown point.
        new Thread(() -> {
            copyNativeLibs(context);
        }).start();

    }

    public static boolean copyStream(InputStream is, File output) throws IOException {
        if (is == null || output == null) return false;

        FileOutputStream dest = null;
        try {
            // An existing target is removed first; if that delete fails, no copy is attempted and
            // false is returned.
            if (output.exists()) {
                boolean deleted = output.delete();
                if (!deleted) return false;
            }

            dest = new FileOutputStream(output);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) >= 0) dest.write(buffer, 0, n);
            dest.flush();
            // The flush and the fd sync push the bytes to storage before true is returned.
            dest.getFD().sync();
        } catch (IOException e) {
            // Partial output is deleted on a write error. An IOException from close in the finally
            // block still propagates to the caller.
            output.delete();
            return false;
        } finally {
            if (dest != null) {
                dest.close();
            }
        }
        return true;
    }
}
