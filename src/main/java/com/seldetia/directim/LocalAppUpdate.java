/*
 * Checks a signed update catalog, downloads the Android package it names, verifies that package
 * and hands it to the system installer, all driven by JSON messages from one bundled web page. The
 * WebView listener reads an action and an id. It answers state at once. It runs check and download
 * on a single background thread, with busy turning away further work. For install it verifies the
 * file first and then starts the installer on the UI thread. The volatile fields form the shared
 * state that state() snapshots and reply() posts back under the caller's id. Calls must come in
 * order: check sets artifact and available, download sets installer, and only then can install
 * succeed.
 */
package com.seldetia.directim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalAppUpdate {
  /**
   * The only address check() accepts for the catalog; open() compares the whole string, so it must
   * match the published location exactly.
   */
  private static final String CATALOG = "https://updates.example/downloads/ZCHAT-updates.json";
  private final Activity activity;
  private final String current;
  /**
   * Runs check, download and install verification one after another, off the UI thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Set before work is queued and cleared when it ends; while true, check, download and install
   * calls only get the current state back.
   */
  private volatile boolean busy = false;
  /**
   * Set by close(); the listener then ignores messages, reply() stops posting, and a running
   * download aborts at its next chunk.
   */
  private volatile boolean closed = false;
  private volatile boolean available = false;
  /**
   * One of idle, checking, available, current, downloading, ready, permission or error; the page
   * reads it through state().
   */
  private volatile String status = "idle";
  private volatile String version = "";
  private volatile String error = "";
  private volatile int progress = 0;
  private JSONArray notes = new JSONArray();
  /**
   * The android entry from the last fully validated catalog; download and verifyPackage read its
   * file, url, bytes and sha256.
   */
  private JSONObject artifact;
  /**
   * Set only after a download passes verifyPackage and is renamed; each successful check resets it
   * to null.
   */
  private File installer;

  /**
   * If the installed versionName cannot be read, it stays empty, and newer() then never reports an
   * update; without web message listener support no listener is registered and the object stays
   * idle.
   */
  LocalAppUpdate(Activity activity, WebView web) {
    this.activity = activity;
    String value = "";
    try {
      value = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (Exception ignored) {
    }
    current = value;
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      return;
    }
    WebViewCompat.addWebMessageListener(
        web,
        "zchatAppUpdate",
        Collections.singleton("https://appassets.androidplatform.net"),
        (view, message, source, main, reply) -> {
          // Only accept messages from the bundled guest page in the main frame.
          if (closed || !main || !"https://appassets.androidplatform.net".equals(source.toString()) || view.getUrl() == null) {
            return;
          }
          // The path check stops other bundled pages on the same origin from driving updates.
          String path = Uri.parse(view.getUrl()).getPath();
          if (!"/assets/direct-im/guest.html".equals(path)) {
            return;
          }
          try {
            String raw = message.getData();
            // Messages over 200 characters are dropped before parsing; a missing action or id
            // throws, and the outer catch drops the message without a reply.
            if (raw == null || raw.length() > 200) return;
            JSONObject call = new JSONObject(raw);
            String action = call.getString("action");
            String id = call.getString("id");
            // The page matches replies by this id, so it is limited to 20 to 64 letters, digits or
            // dashes.
            if (!id.matches("[a-zA-Z0-9-]{20,64}")) return;
            if ("state".equals(action)) {
              reply(reply, id, view);
              return;
            }
            // Unknown actions, and any work request while busy, only get the current state back.
            if (!Arrays.asList("check", "download", "install").contains(action) || busy) {
              reply(reply, id, view);
              return;
            }
            if ("install".equals(action)) {
              install(reply, id, view);
              return;
            }
            // busy is set here, before queuing, so a second request arriving meanwhile is turned
            // away by the check above.
            busy = true;
            executor.execute(
                () -> {
                  try {
                    if ("check".equals(action)) check();
                    else download(reply, view);
                  } catch (Exception failure) {
                    status = "error";
                    // Keep localized messages raised by this class, replace anything else.
                    error = failure.getMessage() != null && failure.getMessage().matches(".*[\\u4e00-\\u9fa5].*")
                        ? failure.getMessage()
                        : "更新暂未完成，请检查网络后重试。";
                  } finally {
                    busy = false;
                    // Replying in finally means the page always gets the final state for its id,
                    // whether the work succeeded or failed.
                    reply(reply, id, view);
                  }
                });
          } catch (Exception ignored) {
          }
        });
  }

  /**
   * Builds the JSON snapshot the page receives; notes is the same JSONArray that check() stored.
   */
  private synchronized JSONObject state() throws Exception {
    return new JSONObject()
        .put("currentVersion", current)
        .put("version", version)
        .put("status", status)
        .put("available", available)
        .put("progress", progress)
        .put("notes", notes)
        .put("error", error);
  }

  /**
   * Builds the message on the calling thread, then posts it on the UI thread, where WebView calls
   * belong. closed and the page path are checked again there, because the page may have navigated
   * while work ran.
   */
  private void reply(JavaScriptReplyProxy proxy, String id, WebView web) {
    try {
      String message =
          new JSONObject().put("id", id).put("state", state()).toString();
      activity.runOnUiThread(
          () -> {
            if (closed || web.getUrl() == null || !"/assets/direct-im/guest.html".equals(Uri.parse(web.getUrl()).getPath())) {
              return;
            }
            try {
              proxy.postMessage(message);
            } catch (Exception ignored) {
            }
          });
    } catch (Exception ignored) {
    }
  }

  /**
   * Reads the stream into memory and closes it, throwing once the total would pass limit: with a
   * limit of 100000 and 98000 bytes read, another 8192-byte chunk fails.
   */
  private byte[] read(InputStream input, int limit) throws Exception {
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        if (output.size() + count > limit) throw new Exception("更新说明过大。");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Rejects non-HTTPS URLs, explicit ports, user info, queries and fragments before connecting. A
   * null expectedFile means the catalog, which must equal CATALOG; otherwise host and path must
   * name exactly the expected package file.
   */
  private HttpsURLConnection open(String value, String expectedFile, int redirects) throws Exception {
    URL url = new URL(value);
    if (!"https".equals(url.getProtocol())
        || url.getUserInfo() != null
        || url.getQuery() != null
        || url.getRef() != null
        || url.getPort() != -1) {
      throw new Exception("更新地址不可信。");
    }
    // The catalog must come from its fixed address; packages only from the downloads path.
    if (expectedFile == null) {
      if (!CATALOG.equals(value)) throw new Exception("更新说明来源不可信。");
    } else if (!"updates.example".equals(url.getHost()) || !url.getPath().equals("/downloads/" + expectedFile)) {
      throw new Exception("更新地址不可信。");
    }
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    // getResponseCode sends the request, so the status is known before any body is read.
    int status = connection.getResponseCode();
    if (status >= 300 && status < 400) {
      // Redirects are followed manually so every hop is re-validated.
      String location = connection.getHeaderField("Location");
      connection.disconnect();
      // A catalog redirect fails at once; a package may follow three hops, and a fourth redirect,
      // reached with redirects at 3, throws.
      if (expectedFile == null || redirects >= 3) throw new Exception("更新地址跳转无效。");
      // A relative Location resolves against the current URL, and the result passes the same
      // checks again.
      return open(new URL(url, location).toString(), expectedFile, redirects + 1);
    }
    if (status != 200) {
      connection.disconnect();
      throw new Exception("更新服务暂时不可用，请稍后重试。");
    }
    return connection;
  }

  private void check() throws Exception {
    // A finished download is kept: once status is ready, further checks return without contacting
    // the server.
    if ("ready".equals(status)) return;
    status = "checking";
    error = "";
    HttpsURLConnection connection = open(CATALOG, null, 0);
    byte[] rawCatalog;
    try {
      rawCatalog = read(connection.getInputStream(), 100_000);
    } finally {
      connection.disconnect();
    }
    JSONObject catalog = new JSONObject(new String(rawCatalog, StandardCharsets.UTF_8));
    String payloadText = catalog.getString("payload");
    // Caps the signed payload at 65536 characters before any crypto work.
    if (payloadText.length() > 65_536) throw new Exception("更新说明过大。");
    // The verifying key comes from app assets as base64url modulus and exponent, so the catalog
    // cannot choose the key it is checked against.
    byte[] rawKey = read(activity.getAssets().open("direct-im/release-key.json"), 10_000);
    JSONObject key = new JSONObject(new String(rawKey, StandardCharsets.UTF_8));
    PublicKey publicKey =
        KeyFactory.getInstance("RSA")
            .generatePublic(
                new RSAPublicKeySpec(
                    new BigInteger(1, Base64.decode(key.getString("n"), Base64.URL_SAFE | Base64.NO_WRAP)),
                    new BigInteger(1, Base64.decode(key.getString("e"), Base64.URL_SAFE | Base64.NO_WRAP))));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    // The signature covers the exact payload string bytes; the payload is parsed only after verify
    // succeeds.
    verifier.update(payloadText.getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(Base64.decode(catalog.getString("signature"), Base64.DEFAULT))) {
      throw new Exception("更新说明签名无效。");
    }
    JSONObject payload = new JSONObject(payloadText);
    String latest = payload.getString("version");
    if (!"zchat-update-v1".equals(payload.getString("format")) || !latest.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) {
      throw new Exception("更新说明不完整。");
    }
    JSONObject android = payload.getJSONObject("platforms").getJSONObject("android");
    // The file name comes from the signed version. For example, 1.2.3 gives
    // ZCHAT-android-1.2.3.apk, and both file and url must match it. bytes must lie in 1 to
    // 268435456, which is 256 MiB.
    String file = "ZCHAT-android-" + latest + ".apk";
    if (!file.equals(android.getString("file"))
        || !android.getString("url").equals("https://updates.example/downloads/" + file)
        || android.getLong("bytes") < 1
        || android.getLong("bytes") > 268_435_456L
        || !android.getString("sha256").matches("[a-f0-9]{64}")) {
      throw new Exception("更新文件信息无效。");
    }
    // At most 12 notes, each up to 300 characters.
    JSONArray list = payload.getJSONArray("notes");
    if (list.length() > 12) throw new Exception("更新说明过大。");
    for (int i = 0; i < list.length(); i++) {
      if (list.getString(i).length() > 300) throw new Exception("更新说明过大。");
    }
    // Fields change only after every check passes, so a failing catalog leaves the previous
    // artifact and availability as they were while status becomes error.
    artifact = android;
    version = latest;
    notes = list;
    available = newer(latest, current);
    status = available ? "available" : "current";
    // A new check drops any earlier download, so the package must be fetched again.
    installer = null;
  }

  /**
   * Compares three numeric parts from left to right. 1.10.0 against 1.9.9 gives 10 > 9, so true;
   * equal versions give false. A baseline without three parts gives false, and a non-numeric part
   * throws NumberFormatException.
   */
  private static boolean newer(String value, String baseline) {
    String[] next = value.split("\\.");
    String[] base = baseline.split("\\.");
    if (next.length != 3 || base.length != 3) return false;
    for (int i = 0; i < 3; i++) {
      int left = Integer.parseInt(next[i]);
      int right = Integer.parseInt(base[i]);
      if (left != right) return left > right;
    }
    return false;
  }

  private static String hex(byte[] value) {
    StringBuilder out = new StringBuilder();
    // item & 255 maps signed bytes to 0 to 255, so -1 prints as ff; the lowercase output matches
    // the catalog's [a-f0-9] pattern.
    for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

  /**
   * Streams the file through SHA-256 in 64 KiB chunks, so the whole package never sits in memory.
   */
  private String digest(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    return hex(digest.digest());
  }

  /**
   * Checks size and hash against the catalog, then requires this app's package name, the catalog's
   * version name, a higher versionCode than installed, and the same signing certificates.
   */
  private void verifyPackage(File file) throws Exception {
    if (artifact == null || file.length() != artifact.getLong("bytes") || !digest(file).equals(artifact.getString("sha256"))) {
      throw new Exception("更新文件校验失败，请重新下载。");
    }
    PackageManager manager = activity.getPackageManager();
    PackageInfo update = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    if (update == null
        || !activity.getPackageName().equals(update.packageName)
        || !version.equals(update.versionName)
        || update.versionCode <= installed.versionCode
        || update.signatures == null
        || installed.signatures == null
        || update.signatures.length != installed.signatures.length) {
      throw new Exception("更新包的应用或版本不匹配。");
    }
    // Certificates are compared by position, so the same set in a different order fails.
    for (int i = 0; i < installed.signatures.length; i++) {
      if (!installed.signatures[i].equals(update.signatures[i])) throw new Exception("更新包的安装签名不匹配。");
    }
  }

  private void download(JavaScriptReplyProxy reply, WebView web) throws Exception {
    // Needs a successful check first; the empty-id replies below are progress updates, not answers
    // to a call.
    if (!available || artifact == null) throw new Exception("请先检查可用更新。");
    status = "downloading";
    progress = 0;
    error = "";
    reply(reply, "", web);
    File updateDir = new File(activity.getCacheDir(), "zchat-updates");
    if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new Exception("无法准备更新目录。");
    // Data goes to a .part file and only gets its final name after verification, so installer
    // never points at an unchecked file.
    File temp = new File(updateDir, artifact.getString("file") + ".part");
    HttpsURLConnection connection = open(artifact.getString("url"), artifact.getString("file"), 0);
    try {
      long expected = artifact.getLong("bytes");
      // The whole transfer has a 15-minute limit, on top of the per-read timeout.
      long deadline = System.currentTimeMillis() + 15 * 60_000L;
      // The header must equal the catalog size exactly: 1048576 expected needs Content-Length
      // 1048576, and a missing header fails.
      if (!String.valueOf(expected).equals(connection.getHeaderField("Content-Length"))) {
        throw new Exception("更新文件大小不匹配。");
      }
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
        byte[] buffer = new byte[65536];
        long total = 0;
        int count;
        int reported = -1;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          if (closed || total > expected || System.currentTimeMillis() > deadline) {
            throw new Exception("更新下载未完成，请重试。");
          }
          output.write(buffer, 0, count);
          // Integer percent: 32768 of 65536 bytes gives 50. A reply goes out only when the value
          // changes, so there are at most 101 progress messages.
          progress = (int) (total * 100 / expected);
          if (progress != reported) {
            reported = progress;
            reply(reply, "", web);
          }
        }
      }
      verifyPackage(temp);
      File destination = new File(updateDir, artifact.getString("file"));
      if (!temp.renameTo(destination)) throw new Exception("无法保存更新文件。");
      installer = destination;
      status = "ready";
      progress = 100;
    } finally {
      connection.disconnect();
      // After a successful rename the .part file no longer exists; on any failure the partial data
      // is removed here.
      if (temp.exists()) temp.delete();
    }
  }

  private void install(JavaScriptReplyProxy reply, String id, WebView web) {
    // Runs on the listener thread; without a completed download it reports an error at once and
    // queues nothing.
    if (installer == null || !available) {
      status = "error";
      error = "请先下载更新。";
      reply(reply, id, web);
      return;
    }
    busy = true;
    executor.execute(
        () -> {
          try {
            // Verifies the stored file again, so it is checked at install time as well as after
            // the download.
            verifyPackage(installer);
            activity.runOnUiThread(
                () -> {
                  try {
                    // From Android 8.0 the app needs the user's permission to install packages.
                    // Without it, this app's settings page opens and status becomes permission,
                    // and the page must call install again afterwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !activity.getPackageManager().canRequestPackageInstalls()) {
                      status = "permission";
                      activity.startActivity(
                          new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                    } else {
                      // A content URI with a read grant lets the system installer open a file in
                      // the app's private cache.
                      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", installer);
                      Intent intent =
                          new Intent(Intent.ACTION_VIEW)
                              .setDataAndType(uri, "application/vnd.android.package-archive")
                              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      activity.startActivity(intent);
                      status = "ready";
                    }
                  } catch (Exception startError) {
                    status = "error";
                    error = "无法打开系统安装程序，请重试。";
                  } finally {
                    // busy clears only after the installer or settings screen has been started, so
                    // a second install cannot slip in earlier.
                    busy = false;
                    reply(reply, id, web);
                  }
                });
          } catch (Exception verifyError) {
            status = "error";
            error = "更新包验证失败，请重新下载。";
            busy = false;
            reply(reply, id, web);
          }
        });
  }

  /**
   * Stops queued tasks and attempts to interrupt the running one; a download also checks closed at
   * each chunk.
   */
  void close() {
    closed = true;
    executor.shutdownNow();
  }
}
