/*
 * Calls library helpers directly under Robolectric: the box-install storage, file and signature
 * utilities, the runtime preference store and debug config, the view scaler and the activity
 * stack. Volumes and disk sizes come from Robolectric's StorageManager and StatFs shadows. APKs
 * are copies of the build's resource package, and they are signed by running the JDK's keytool and
 * jarsigner as child processes. Whether an install was handed off is read back from the activity
 * starts recorded on the application shadow.
 */
package com.jalrevio.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;



import com.jalrevio.runtime.debug.DebugConfig;
import com.jalrevio.runtime.utils.ActivityStack;
import com.jalrevio.runtime.utils.RuntimePrefs;
import com.jalrevio.runtime.utils.ScreenScaler;
import com.talterio.toolkit.utils.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import dradelor.sdk.support.box_install.update.FileStorageUtil;
import dradelor.sdk.support.box_install.update.PFileUtils;
import dradelor.sdk.support.box_install.update.SignatureUtil;
import dradelor.sdk.support.box_install.update.StorageDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates or overwrites the file with its own name as content, so every file is non-empty.
     */
    private static File touch(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        return f;
    }

    /**
     * Reduces a list of File objects to their names so orderings can be compared; an element that
     * is not a File throws ClassCastException.
     */
    private static List<String> names(List<?> files) {
        List<String> names = new ArrayList<>();
        for (Object f : files) {
            names.add(((File) f).getName());
        }
        return names;
    }

    @Test
    public void boxInstallListsDevicesAndFilesSortedByRule() throws Exception {
        // The folder holds one subfolder, two APKs whose names differ in case, and one text file,
        // which exercises both filtering and sorting.
        File dir = new File(app.getFilesDir(), "usb");
        new File(dir, "b_dir").mkdirs();
        touch(dir, "c.apk");
        touch(dir, "A.apk");
        touch(dir, "x.txt");
        StorageManager sm = app.getSystemService(StorageManager.class);
        // an unmounted volume has no directory; the listing goes on past it
        shadowOf(sm).addStorageVolume(new StorageVolume("gone", dir, dir, "USB", false, true, false,
                false, false, 0, UserHandle.getUserHandleForUid(0), null, null, "unmounted"));
        // The mounted volume uses the same folder, so the devices and the disk sizes checked below
        // all point there.
        shadowOf(sm).addStorageVolume(new StorageVolume("usb", dir, dir, "USB", false, true, false,
                false, false, 0, UserHandle.getUserHandleForUid(0), null, null, "mounted"));
        // Registers 100 total, 20 free and 10 available blocks for the folder; the size checks
        // below multiply these counts by ShadowStatFs.BLOCK_SIZE.
        ShadowStatFs.registerStats(dir, 100, 20, 10);

        List<StorageDevice> devices = new FileStorageUtil().getDevices();
        // The mounted volume is expected last in the device list, and its file name is built from
        // FileStorageUtil.U and the number of devices listed.
        assertEquals(dir.getAbsolutePath(), devices.get(devices.size() - 1).getPath());
        assertEquals(FileStorageUtil.U + devices.size(), devices.get(devices.size() - 1).getFileName());

        FileStorageUtil util = new FileStorageUtil();
        // Three entries come back: the two APKs and the subfolder, while x.txt is left out, as the
        // names below show.
        List<StorageDevice> found = util.getFileList(dir.getPath(), "apk", false);
        assertEquals(3, found.size());
        // The one-argument getFileList takes no path, so it sorts the entries from this instance's
        // earlier search: folder puts the directory first, file puts it last, and A.apk comes
        // before c.apk either way.
        assertEquals(List.of("b_dir", "A.apk", "c.apk"), names(util.getFileList("folder")));
        assertEquals(List.of("A.apk", "c.apk", "b_dir"), names(util.getFileList("file")));
        // getDevices1 yields one entry for an existing path and an empty list for a path that does
        // not exist.
        assertEquals(1, util.getDevices1(dir.getPath(), false).size());
        assertTrue(util.getDevices1(new File(dir, "none").getPath(), false).isEmpty());
        // The disk size is the 100 total blocks times the block size, not the free count.
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, FileStorageUtil.getDiskSize(dir.getPath()));
        // The free size uses the 10 available blocks, not the 20 free ones; an unknown path gives
        // 0 instead of throwing.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, PFileUtils.getDiskLongFreeSize(dir.getPath()));
        assertEquals(0, PFileUtils.getDiskLongFreeSize("/no/such/dir"));
    }

    @Test
    public void boxInstallCopiesAndInstallsThroughTheProvider() throws Exception {
        File dir = app.getFilesDir();
        File apk = builtApk("app.apk");
        File copy = new File(dir, "copy/app.apk");
        // copyFile creates the missing copy/ parent folder and copies every byte; with an absent
        // source it returns false instead of throwing.
        assertTrue(PFileUtils.copyFile(apk, copy.getPath()));
        assertEquals(apk.length(), copy.length());
        assertFalse(PFileUtils.copyFile(new File(dir, "missing.apk"), copy.getPath()));

        // The copy is the app's own resource package, so its package name matches the running app.
        // The installed app reports version code 1, and an unknown package gives -1.
        PackageInfo info = PFileUtils.getPackageInfoByPath(app.getPackageManager(), copy.getPath());
        assertEquals(app.getPackageName(), info.packageName);
        assertEquals(1, PFileUtils.getVersionCode(app, app.getPackageName()));
        assertEquals(-1, PFileUtils.getVersionCode(app, "no.such.app"));

        // an unsigned package is refused, installed or not
        assertFalse(PFileUtils.appInstall(app, "no.such.app", copy.getPath()));
        // No install screen was started for the refused package.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A copy of the resource APK that the build made. */
    private File builtApk(String name) throws Exception {
        File apk = new File(app.getFilesDir(), name);
        // Needs target/resources.ap_ from the build, relative to the working folder; Files.copy
        // without options throws if the target name already exists.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        return apk;
    }

    /**
     * Replaces the first argument with the tool's full path under the running Java home, so the
     * caller's array is changed; a non-zero exit code fails the test.
     */
    private static void run(String... command) throws Exception {
        command[0] = System.getProperty("java.home") + "/bin/" + command[0];
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void boxInstallRefusesAnApkSignedByAnotherKey() throws Exception {
        File apk = builtApk("signed.apk");
        File keystore = new File(app.getFilesDir(), "keys.p12");
        // Makes a throwaway 2048-bit RSA key pair in a PKCS12 store inside the app's files folder,
        // valid for two days.
        run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "secret1", "-alias", "box",
                "-dname", "CN=box", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2");
        run("jarsigner", "-keystore", keystore.getPath(), "-storepass", "secret1", apk.getPath(), "box");
        // The library's own reading of the APK's signature, used below to fake an installed app
        // signed with the same key.
        String apkSignature = SignatureUtil.getApkSignatureByFilePath(app, apk.getPath());

        // With no installed package of that name, a signed APK is handed on for install, and the
        // file is left without write access for others.
        assertTrue(PFileUtils.appInstall(app, "no.such.app", apk.getPath()));
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // The hand-off is a VIEW intent with the APK MIME type on a content URI from the app's
        // boxInstallProvider authority, and it grants read permission to the receiver.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals(app.getPackageName() + ".boxInstallProvider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An installed package with an unrelated signature blocks the install and starts nothing.
        // Registering it again with the APK's own signature lets the install go through.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "es.box";
        installed.signatures = new Signature[] {new Signature("0badcafe")};
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertFalse(PFileUtils.appInstall(app, "es.box", apk.getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());

        installed.signatures = new Signature[] {new Signature(apkSignature)};
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertTrue(PFileUtils.appInstall(app, "es.box", apk.getPath()));
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void runtimePrefsKeepPrivacyShowOnceAndLicences() {
        // A fresh preference store reports no privacy shown and licence NONE for an app it has
        // never stored.
        assertFalse(RuntimePrefs.isShowPrivacy());
        assertEquals("NONE", RuntimePrefs.getAppLicense("es.app"));
        RuntimePrefs.setPrivacyShow("es.app", true);
        RuntimePrefs.setShowOnce(true);
        RuntimePrefs.setAppLicense("es.app", "L1");
        assertTrue(RuntimePrefs.isShowPrivacy());
        assertTrue(RuntimePrefs.isShowOnce());
        // setPrivacyShow stores the package along with the flag; clearing it with false also
        // empties the stored package name.
        assertEquals("es.app", RuntimePrefs.getPackageName());
        assertEquals("L1", RuntimePrefs.getAppLicense("es.app"));
        RuntimePrefs.setPrivacyShow("es.app", false);
        assertEquals("", RuntimePrefs.getPackageName());
        assertFalse(RuntimePrefs.isShowPrivacy());

        // The host set on the DebugConfig singleton is read back unchanged.
        DebugConfig.getInstance().setApiHost("http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", DebugConfig.getInstance().getApiHost());
    }

    @Test
    public void screenScalerScalesViewsMarginsPaddingAndText() {
        // With the design width at half the screen width, every size doubles: width 100 becomes
        // 200, margin 10 becomes 20, padding 4 becomes 8, text 20 px becomes 40 px and height 50
        // becomes 100, while MATCH_PARENT stays as it is.
        ScreenScaler.setDesignWidth(ScreenUtils.getAppScreenWidth() / 2F);
        LinearLayout group = new LinearLayout(app);
        group.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        TextView text = new TextView(app);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = 10;
        group.addView(text, lp);
        text.setPadding(4, 0, 0, 0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        // Only the group is passed in, yet its TextView child is scaled as well, so scaleView
        // walks into children.
        ScreenScaler.scaleView(group);
        assertEquals(200, text.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, text.getLayoutParams().height);
        assertEquals(20, ((ViewGroup.MarginLayoutParams) text.getLayoutParams()).leftMargin);
        assertEquals(8, text.getPaddingLeft());
        assertEquals(40F, text.getTextSize(), 0.01F);
        assertEquals(100, group.getLayoutParams().height);
        // Sets the static design width back to 1920 so the doubled scale does not reach later
        // tests in the same JVM.
        ScreenScaler.setDesignWidth(1920F);
    }

    @Test
    public void activityStackFinishesEveryLiveActivity() {
        // Both activities are only created, never resumed, and finishAll still finishes them.
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStack.getInstance().finishAll();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }
}
