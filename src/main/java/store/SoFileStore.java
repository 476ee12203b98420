/*
 * Lays out uploaded so zips by tag and abi. The zip folder is local_upload_so/<tag>/<abi> and its
 * record is <abi>.json next to that folder. For example, tag so.one with abi x86 gives folder
 * .../so.one/x86 and record .../so.one/x86.json.
 */
package store;

import android.text.TextUtils;

import dradelor.sdk.core.internal.SdkDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each uploaded so zip in a folder per tag and abi under local_upload_so in the SDK root,
 * with one JSON record beside that folder.
 */
public final class SoFileStore {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static File getTagDir(String tag) {
        return new File(new File(SdkDirs.getRootDir(), "local_upload_so"), tag);
    }

    /**
     * The folder for the zip of this tag and abi; it is not created here.
     */
    public static File getSoDir(String tag, String abi) {
        return new File(getTagDir(tag), abi);
    }

    /**
     * Replaces the record of this tag and abi.
     */
    public static void saveLocalInfo(String tag, String abi, File zipFile) throws IOException, JSONException {
        // Bad input throws before anything is written.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(abi) || zipFile == null) {
            throw new IllegalArgumentException("save local so info failed: invalid params");
        }
        JSONObject info = new JSONObject();
        info.put("tag", tag);
        info.put("abi", abi);
        info.put("filePath", "file://" + zipFile.getAbsolutePath());
        info.put("fileName", zipFile.getName());
        // Milliseconds since the epoch.
        info.put("updateTime", System.currentTimeMillis());
        File json = new File(getTagDir(tag), abi + ".json");
        // Creates the tag folder so the first save for a tag works. If that fails, the next line
        // throws FileNotFoundException.
        json.getParentFile().mkdirs();
        // Opening without append truncates any earlier record.
        try (FileOutputStream out = new FileOutputStream(json)) {
            out.write(info.toString().getBytes(UTF8_CHARSET));
        }
    }
}
