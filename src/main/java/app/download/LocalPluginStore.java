/*
 * Records locally supplied plugin files as small JSON files in a directory under the SDK root, and
 * later registers them again with a PluginManager. savePluginInfo writes one record per package,
 * named after the sanitized package. restoreLocalPlugins lists the records, resolves each stored
 * path and registers the packages whose file still exists. An exception on one record is logged
 * and skipped, so the remaining records still load.
 */
package app.download;

import android.text.TextUtils;

import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.internal.SdkDirs;
import dradelor.sdk.core.plugin.PluginManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalPluginStore {

  private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /**
   * Returns how many plugins were registered, and 0 when the manager is null, the directory is
   * absent or it holds no .json files.
   */
  public static int restoreLocalPlugins(PluginManager pluginManager) {
    if (pluginManager == null) {
      return 0;
    }
    File pluginDir = new File(SdkDirs.getRootDir(), "local_upload_plugin");
    if (!pluginDir.exists() || !pluginDir.isDirectory()) {
      return 0;
    }
    File[] jsonFiles = pluginDir.listFiles((dir, name) -> isJsonFile(dir, name));
    if (jsonFiles == null || jsonFiles.length == 0) {
      return 0;
    }
    int restored = 0;
    for (File jsonFile : jsonFiles) {
      try {
        JSONObject json = readJsonFile(jsonFile);
        String pkg = json.optString("pkg");
        if (TextUtils.isEmpty(pkg)) {
          // A record without pkg falls back to its file name, so com.foo.json gives com.foo.
          pkg = jsonFile.getName().replace(".json", "");
        }
        File localFile = toLocalFile(json.optString("filePath"));
        // Records whose file no longer exists are skipped and not counted.
        if (!TextUtils.isEmpty(pkg) && localFile != null && localFile.exists()) {
          pluginManager.addLocalPlugin(pkg, "file://" + localFile.getAbsolutePath());
          restored++;
        }
      } catch (Exception e) {
        L.logW("restore local plugin", e);
      }
    }
    return restored;
  }

  public static File getLocalPluginDir() {
    File pluginDir = new File(SdkDirs.getRootDir(), "local_upload_plugin");
    if (!pluginDir.exists()) {
      pluginDir.mkdirs();
    }
    return pluginDir;
  }

  public static File getPluginDir(String pkg) {
    String safeName = toSafeFileName(pkg);
    return new File(getLocalPluginDir(), safeName);
  }

  /**
   * A missing file or empty text yields an empty object, which restore treats as a record with no
   * path.
   */
  private static JSONObject readJsonFile(File file) throws IOException, JSONException {
    if (file == null || !file.exists() || !file.isFile()) {
      return new JSONObject();
    }
    try (FileInputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int len;
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
      String text = out.toString(UTF8_CHARSET.name());
      return TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
    }
  }

  private static void writeJsonFile(File file, JSONObject json) throws IOException {
    if (file == null) {
      return;
    }
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(json.toString().getBytes(UTF8_CHARSET));
      out.flush();
    }
  }

  /**
   * Overwrites any earlier record for the same package. An empty pkg or a null file throws
   * IllegalArgumentException before anything is written.
   */
  public static void savePluginInfo(String pkg, File file) throws IOException, JSONException {
    if (TextUtils.isEmpty(pkg) || file == null) {
      throw new IllegalArgumentException("save local plugin info failed: invalid params");
    }
    File json = new File(getLocalPluginDir(), toSafeFileName(pkg) + ".json");
    JSONObject info = new JSONObject();
    info.put("pkg", pkg);
    info.put("filePath", "file://" + file.getAbsolutePath());
    info.put("fileName", file.getName());
    info.put("updateTime", System.currentTimeMillis());
    writeJsonFile(json, info);
  }

  private static boolean isJsonFile(File dir, String name) {
    return name.endsWith(".json");
  }

  /**
   * Trims the text, keeps the last path segment and replaces other characters with underscores, so
   * " com/foo bar " becomes foo_bar. A trailing slash keeps the whole text, so abc/ becomes abc_.
   */
  private static String toSafeFileName(String text) {
    if (TextUtils.isEmpty(text)) {
      return "";
    }
    String name = text.trim();
    // keep only the last path segment
    int s = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (s >= 0 && s < name.length() - 1) {
      name = name.substring(s + 1);
    }
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private static File toLocalFile(String url) {
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    if (url.startsWith("file://")) {
      return new File(url.substring("file://".length()));
    }
    return new File(url);
  }
}
