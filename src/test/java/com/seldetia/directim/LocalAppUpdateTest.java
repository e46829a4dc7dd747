/*
 * Drives the update flow end to end under Robolectric by posting guest-page messages through
 * ShadowWebViewCompat and reading the state in each reply. Before each test a 1.0.1 release is
 * served and published afresh. Tests that need a failure edit the published catalog or package on
 * disk, or the installed version name, before start(). The app must be driven check, then
 * download, then install, and the installed app reports 1.0.0 unless a test changes it.
 */
package com.seldetia.directim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowWebViewCompat.ORIGIN;
import static stubs.ShadowWebViewCompat.replies;
import static stubs.ShadowWebViewCompat.send;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.ShadowWebViewCompat;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LocalAppUpdateTest {
  /**
   * The APK published as the update; the downloads built from it pass the install-signature check.
   */
  private static final File RELEASE = new File("target/directim-1.0.1.apk");
  /**
   * The copy that publish writes and the server hands out; editing it changes what the app
   * downloads.
   */
  private static final File PACKAGE = new File(UpdateServer.FOLDER, "ZCHAT-android-1.0.1.apk");
  /**
   * A state request that gets an answer from the right origin and main frame; the same message
   * with the ten-character id posted later gets none.
   */
  private static final String STATE = "{\"action\":\"state\",\"id\":\"0123456789-0123456789\"}";
  private ActivityController<MainActivity> app;

  @Before
  public void serve() throws Exception {
    // The server starts once per process, but publishing in every @Before rewrites the catalog and
    // package, undoing any edits an earlier test made.
    UpdateServer.serve();
    UpdateServer.publish(RELEASE, "1.0.1", "修复消息延迟", "新增更新提示");
  }

  private MainActivity start() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    return app.get();
  }

  /**
   * The cache subfolder where downloads are expected to land.
   */
  private File updates() {
    return new File(app.get().getCacheDir(), "zchat-updates");
  }

  @Test
  public void stateAnswersWithTheInstalledVersion() throws Exception {
    start();
    JSONObject state = send("state");
    assertEquals("1.0.0", state.getString("currentVersion"));
    assertEquals("idle", state.getString("status"));
  }

  @Test
  public void checkReadsTheSignedCatalog() throws Exception {
    start();
    JSONObject state = send("check");
    assertEquals("available", state.getString("status"));
    assertEquals("1.0.1", state.getString("version"));
    // Notes come back as a JSON array in the order they were published.
    assertEquals("[\"修复消息延迟\",\"新增更新提示\"]", state.getJSONArray("notes").toString());
    // Republishing the installed version makes the next check on the same activity report current,
    // so each check rereads the catalog.
    UpdateServer.publish(RELEASE, "1.0.0");
    assertEquals("current", send("check").getString("status"));
  }

  @Test
  public void checkComparesVersionsNumerically() throws Exception {
    // Set before start() so the app reads 1.9.3. Compared as text, "1.10.0" would sort below it
    // ('1' < '9'); compared numerically, 10 > 9, so the update is available.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("com.seldetia.directim").versionName = "1.9.3";
    UpdateServer.publish(RELEASE, "1.10.0");
    start();
    assertEquals("available", send("check").getString("status"));
  }

  @Test
  public void checkRejectsACatalogWhoseSignatureFails() throws Exception {
    File catalog = new File(UpdateServer.FOLDER, "ZCHAT-updates.json");
    JSONObject signed = new JSONObject(Files.readString(catalog.toPath()));
    // Changes the payload but keeps the old signature, so verification against the release key
    // fails.
    signed.put("payload", signed.getString("payload").replace("1.0.1", "1.0.2"));
    Files.writeString(catalog.toPath(), signed.toString());
    start();
    JSONObject state = send("check");
    assertEquals("error", state.getString("status"));
    assertEquals("更新说明签名无效。", state.getString("error"));
  }

  @Test
  public void downloadKeepsAVerifiedPackage() throws Exception {
    start();
    send("check");
    JSONObject state = send("download");
    assertEquals("ready", state.getString("status"));
    assertEquals(100, state.getInt("progress"));
    // Reply 0 answers check; reply 1 is a progress push sent during download, with an empty id
    // because it answers no request.
    JSONObject push = new JSONObject(replies.get(1));
    assertEquals("", push.getString("id"));
    assertEquals("downloading", push.getJSONObject("state").getString("status"));
    assertTrue(new File(updates(), "ZCHAT-android-1.0.1.apk").isFile());
  }

  @Test
  public void downloadRejectsPackagesThatFailVerification() throws Exception {
    byte[] bytes = Files.readAllBytes(PACKAGE.toPath());
    // Flipping one bit keeps the size but breaks the sha256, and the failed file must not be kept.
    bytes[bytes.length / 2] ^= 1;
    Files.write(PACKAGE.toPath(), bytes);
    start();
    send("check");
    assertEquals("更新文件校验失败，请重新下载。", send("download").getString("error"));
    assertEquals(0, updates().list().length);

    // Publishing another APK rewrites the package with a matching sha256, so only its signing
    // certificate now fails.
    UpdateServer.publish(new File("target/directim-other.apk"), "1.0.1");
    send("check");
    assertEquals("更新包的安装签名不匹配。", send("download").getString("error"));
  }

  @Test
  public void actionsOutOfOrderAreRefused() throws Exception {
    start();
    // Each step refuses to run before the one it depends on.
    assertEquals("请先检查可用更新。", send("download").getString("error"));
    assertEquals("请先下载更新。", send("install").getString("error"));
  }

  @Test
  public void installAsksForThePermissionThenOpensTheInstaller() throws Exception {
    MainActivity activity = start();
    send("check");
    send("download");
    // Without the install permission, install answers permission and opens this package's "install
    // unknown apps" Settings page.
    assertEquals("permission", send("install").getString("status"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:com.seldetia.directim"), settings.getData());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("ready", send("install").getString("status"));
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer gets a content URI with a read grant from the app's own authority, not a path
    // into its cache.
    assertEquals("content", installer.getData().getScheme());
    assertEquals("com.seldetia.directim.updates", installer.getData().getAuthority());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void messagesFromElsewhereGetNoReply() throws Exception {
    start();
    // Each post is refused for one reason: a foreign origin, a sub-frame, a short id, then any
    // message after a different page is loaded at the same origin.
    ShadowWebViewCompat.post("https://other.example", true, STATE);
    ShadowWebViewCompat.post(ORIGIN, false, STATE);
    ShadowWebViewCompat.post(ORIGIN, true, "{\"action\":\"state\",\"id\":\"0123456789\"}");
    ShadowWebViewCompat.web.loadUrl(ORIGIN + "/assets/direct-im/other.html");
    ShadowWebViewCompat.post(ORIGIN, true, STATE);
    // Runs anything queued on the main thread, so a late reply would still show up.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(replies.isEmpty());
  }

  @Test
  public void closeStopsReplies() throws Exception {
    start();
    // Destroying the activity runs onDestroy, which closes the update object.
    app.destroy();
    ShadowWebViewCompat.post(ORIGIN, true, STATE);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(replies.isEmpty());
  }
}
