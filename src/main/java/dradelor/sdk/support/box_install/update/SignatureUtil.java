/*
 * Decides whether an APK file may replace an installed package by comparing signing certificates
 * as hex strings. equalsSignature takes the installed package's first signature from
 * PackageManager and the APK's first certificate from its AndroidManifest.xml jar entry.
 * toCharsString encodes certificate bytes in the same lowercase hex form as
 * Signature.toCharsString, so equal certificates give equal strings.
 */
package dradelor.sdk.support.box_install.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talterio.toolkit.utils.log.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * @Description    签名校验工具类
 */
public class SignatureUtil {

    /**
     * Only the first certificate on each side is compared, so a second signer is never checked.
     */
    public static boolean equalsSignature(Context ctx, String packageName, String filePath) {
        String sign1 = getPackageSignature(ctx, packageName);
        String sign2 = getApkSignatureByFilePath(ctx, filePath);

        L.d("PackageUtil", "sign1:" + sign1);
        L.d("PackageUtil", "sign2:" + sign2);
        if (sign1 != null && sign2 != null) {
            return sign1.equals(sign2);
        }
        // 未安装时只要求安装包已签名；安装包签名读取失败时拦截安装
        return sign1 == null && sign2 != null;
    }

    public static String getApkSignatureByFilePath(Context ctx, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // Error is caught as well as Exception, so a failure deep in archive parsing still
                // yields null instead of propagating. An empty list also gives null.
                List<String> signatureList = SignatureUtil.getSignaturesFromApk(file);
                if (signatureList.size() > 0)
                    return signatureList.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                //  In case it died
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 获取手机已安装的应用的signature信息
     */
    public static String getPackageSignature(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        // Scans every installed package for a name match. A null result means the package is not
        // installed.
        for (PackageInfo packageInfo : pm.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            if (packageInfo.packageName.equals(packageName)) {
                return packageInfo.signatures[0].toCharsString();
            }
        }
        return null;
    }

    /**
     * Returns one hex string per certificate on the AndroidManifest.xml entry, or an empty list
     * when the archive cannot be opened or read.
     */
    @SuppressWarnings("deprecation")
    private static List<String> getSignaturesFromApk(File apkFile) {
        List<String> retList = new ArrayList<String>();
        Certificate[] certs;
        try (JarFile jarFile = new JarFile(apkFile)) {

            JarEntry je = jarFile.getJarEntry("AndroidManifest.xml");
            final int BUFFER = 8192;
            byte[] readBuffer = new byte[BUFFER];
            certs = loadCertificates(jarFile, je, readBuffer);
            if (certs != null) {
                for (Certificate c : certs) {
                    retList.add(toCharsString(c.getEncoded()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retList;
    }

    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je,
                                                  byte[] readBuffer) {
        try {
            InputStream is = jarFile.getInputStream(je);
            // A JarEntry reports its certificates only after its data has been read to the end, so
            // the stream is read through and discarded before getCertificates is called.
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {

            }
            is.close();
            return je != null ? je.getCertificates() : null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hex-encodes two characters per byte, so 0x3A gives "3a". For -1 (0xFF), v is -1, and both (v
     * >> 4) & 0xf and v & 0xf are 15, giving "ff". The masks strip the sign extension that a
     * negative byte brings.
     */
    private static String toCharsString(byte[] sigBytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f'};
        final int N = sigBytes.length;
        final int N2 = N * 2;
        char[] text = new char[N2];
        for (int j = 0; j < N; j++) {
            int v = sigBytes[j];
            int d = (v >> 4) & 0xf;
            text[j * 2] = hexArray[d];
            d = v & 0xf;
            text[j * 2 + 1] = hexArray[d];
        }
        return new String(text);
    }
}
