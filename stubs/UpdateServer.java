// Stand-in for the update server at https://updates.example/downloads/: publishes an APK under the
// catalog ZCHAT-updates.json, signed by the stand-in release key stubs/release.p12, and serves its
// folder over HTTPS on 127.0.0.1:443 with the certificate for updates.example in stubs/tls.p12.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes an APK copy and a catalog whose payload JSON is signed with SHA256withRSA using the
 * release.p12 key, then serves files from the same folder over HTTPS. publish and serve share
 * FOLDER, and Start calls publish before serve. The handler looks up only the last name of the
 * request path in the folder and gives 404 when that is not a file; serve starts at most one
 * server.
 */
public final class UpdateServer {
  public static final File FOLDER = new File("target/updates");
  private static final char[] PASSWORD = "release".toCharArray();
  private static HttpsServer server;

  /** Copies apk into the folder as ZCHAT-android-<version>.apk and writes its signed catalog. */
  public static void publish(File apk, String version, String... notes) throws Exception {
    String file = "ZCHAT-android-" + version + ".apk";
    byte[] bytes = Files.readAllBytes(apk.toPath());
    FOLDER.mkdirs();
    Files.write(new File(FOLDER, file).toPath(), bytes);
    JSONObject android =
        new JSONObject()
            .put("file", file)
            .put("url", "https://updates.example/downloads/" + file)
            .put("bytes", bytes.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
    String payload =
        new JSONObject()
            .put("format", "zchat-update-v1")
            .put("version", version)
            .put("notes", new JSONArray(Arrays.asList(notes)))
            .put("platforms", new JSONObject().put("android", android))
            .toString();
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign((PrivateKey) keys("release.p12").getKey("release", PASSWORD));
    signer.update(payload.getBytes(StandardCharsets.UTF_8));
    String catalog =
        new JSONObject().put("payload", payload).put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    Files.writeString(new File(FOLDER, "ZCHAT-updates.json").toPath(), catalog);
  }

  /** Serves the folder at /downloads/, once per process. */
  public static synchronized void serve() throws Exception {
    if (server != null) return;
    KeyManagerFactory manager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    manager.init(keys("tls.p12"), PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(manager.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext(
        "/downloads/",
        exchange -> {
          File file = new File(FOLDER, new File(exchange.getRequestURI().getPath()).getName());
          if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
          }
          exchange.sendResponseHeaders(200, file.length());
          try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(file.toPath(), output);
          }
        });
    server.start();
  }

  /** A keystore of stubs/, all with the password "release". */
  static KeyStore keys(String name) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/" + name)) {
      store.load(input, PASSWORD);
    }
    return store;
  }
}
