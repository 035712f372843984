/*
 * Handles in-app updates: fetchInfo reads the update JSON, compareVersions tells whether its
 * version is newer than localVersion, download saves and hash-checks the named APK in the cache,
 * and installIntent builds the system install request. fetchInfo and download block on the
 * network, so they belong on a background thread. download stores its directory in a static field
 * for apkDir, which returns null until a download has created that directory.
 */
package com.seltabex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 应用内更新：读服务器上的 apk.json、比版本、下载 APK、生成系统安装 Intent。
 */
final class NativeUpdate {

  /**
   * The seltabex.updates system property overrides the base; both the JSON name and the APK name
   * are appended to it.
   */
  static final String APK_BASE = System.getProperty("seltabex.updates", "https://app-updates.example/downloads/");
  static final String JSON_URL = APK_BASE + "apk.json";

  private NativeUpdate() {}

  /** 当前安装的 App 版本名；取不到时返回空串。 */
  static String localVersion(Context c) {
    try {
      PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
      return pi.versionName;
    } catch (Exception e) {
      return "";
    }
  }

  /** 读取并解析 apk.json。应在后台线程调用。 */
  static JSONObject fetchInfo() throws Exception {
    HttpURLConnection cn = (HttpURLConnection) new URL(JSON_URL).openConnection();
    try {
      cn.setConnectTimeout(7000);
      cn.setReadTimeout(15000);
      cn.setRequestProperty("Cache-Control", "no-cache");
      int code = cn.getResponseCode();
      // Only status 400 and above is rejected; lower codes fall through and their body is parsed.
      if (code >= 400) throw new IOException("站点返回 " + code);
      try (InputStream in = new BufferedInputStream(cn.getInputStream());
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        JSONObject info = new JSONObject(out.toString("UTF-8"));
        if (info.optString("version").isEmpty()) throw new IOException("版本信息为空");
        return info;
      }
    } finally {
      cn.disconnect();
    }
  }

  /**
   * 版本比较："0.5.10" 比 "0.5.9" 大（逐段按数值比，不是按字符串）。
   * a 小于 b 返回 -1、相等返回 0、大于返回 1。
   */
  static int compareVersions(String a, String b) {
    // Missing or blank versions count as having no segments, and absent segments compare as 0, so
    // "1.2" equals "1.2.0".
    String[] as = (a == null || a.trim().isEmpty()) ? new String[0] : a.trim().split("\\.");
    String[] bs = (b == null || b.trim().isEmpty()) ? new String[0] : b.trim().split("\\.");
    int len = Math.max(as.length, bs.length);
    for (int i = 0; i < len; i++) {
      int ai = i < as.length ? segment(as[i]) : 0;
      int bi = i < bs.length ? segment(bs[i]) : 0;
      if (ai != bi) return ai < bi ? -1 : 1;
    }
    return 0;
  }

  private static int segment(String s) {
    try {
      // Non-digits are stripped first, so "10-beta" reads as 10; a segment with no digits or too
      // large for int becomes 0.
      return Integer.parseInt(s.replaceAll("[^0-9]", ""));
    } catch (Exception e) {
      return 0;
    }
  }

  /** 最近一次下载所用的目录。 */
  private static File dir;
  static File apkDir() { return dir; }

  /**
   * 下载 APK 到 cache/updates/，边下边累计 SHA-256；完成后与 apk.json 的 sha256 比对，
   * 不符就删掉。目录里其他旧文件会先清掉。
   */
  static File download(Context c, JSONObject info, Progress progress) throws Exception {
    String name = info.optString("name").trim();
    if (name.isEmpty()) name = "zhuanmale-latest.apk";
    // Keeping only the last path component stops separators in the server-given name from placing
    // the file outside the updates directory.
    name = new File(name).getName();

    File cache = new File(c.getCacheDir(), "updates");
    // Other names are deleted first, so the target is the only file left, and the stream below
    // overwrites it; listFiles is null while the directory does not exist.
    File[] old = cache.listFiles();
    if (old != null) {
      for (File f : old) {
        if (!f.getName().equals(name)) f.delete();
      }
    }
    if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("建不了下载目录");
    dir = cache;

    File out = new File(cache, name);

    long size = info.optLong("size", 0);
    HttpURLConnection cn = (HttpURLConnection) new URL(APK_BASE + name).openConnection();
    try {
      cn.setConnectTimeout(10000);
      cn.setReadTimeout(30000);
      cn.setRequestProperty("Cache-Control", "no-cache");
      int code = cn.getResponseCode();
      if (code >= 400) throw new IOException("下载失败：" + code);

      MessageDigest md = MessageDigest.getInstance("SHA-256");
      try (InputStream in = new BufferedInputStream(cn.getInputStream());
           FileOutputStream fo = new FileOutputStream(out)) {
        byte[] buf = new byte[16384];
        long got = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
          fo.write(buf, 0, n);
          md.update(buf, 0, n);
          got += n;
          if (progress != null && size > 0) {
            // Long arithmetic, e.g. 5,000,000 of 20,000,000 bytes gives 25; without a positive
            // size no progress is reported.
            progress.onProgress((int) (got * 100 / size));
          }
        }
      }

      // Compared as lowercase hex after the streams close; an empty sha256 field skips the check
      // and the file is returned as downloaded.
      String want = info.optString("sha256").trim().toLowerCase();
      if (!want.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        if (!want.equals(sb.toString())) {
          out.delete();
          throw new IOException("安装包校验不通过，已删除");
        }
      }
      return out;
    } finally {
      cn.disconnect();
    }
  }

  interface Progress {
    void onProgress(int percent);
  }

  /** 是否已获准安装未知来源应用。 */
  static boolean canInstall(Context c) {
    return c.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * 发起安装：用 content:// URI，并授予读权限，让安装器能读这个文件。
   */
  static Intent installIntent(File apk) {
    // The URI carries only the file name; read permission goes to the installer, and NEW_TASK lets
    // the intent start from a non-Activity context.
    Uri uri = Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + apk.getName());
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, "application/vnd.android.package-archive");
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return i;
  }
}
