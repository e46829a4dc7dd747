// Stand-in for the phone's WebView message channel: keeps the app's listener, posts to it as the
// guest page would and collects every message the app sends back.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  public static final String ORIGIN = "https://appassets.androidplatform.net";
  public static final List<String> replies = new ArrayList<>();
  public static WebView web;
  private static WebViewCompat.WebMessageListener listener;

  @Implementation
  public static void addWebMessageListener(
      WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener app) {
    web = view;
    listener = app;
    replies.clear();
  }

  /** Posts data from origin, in the main frame or a sub-frame. */
  public static void post(String origin, boolean main, String data) {
    listener.onPostMessage(
        web,
        new WebMessageCompat(data),
        Uri.parse(origin),
        main,
        new JavaScriptReplyProxy() {
          @Override
          public void postMessage(String message) {
            replies.add(message);
          }

          @Override
          public void postMessage(byte[] message) {}
        });
  }

  /** Posts the action with a fresh id, as the guest page does, and gives the state of its reply. */
  public static JSONObject send(String action) throws Exception {
    String id = UUID.randomUUID().toString();
    post(ORIGIN, true, new JSONObject().put("action", action).put("id", id).toString());
    for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String reply : replies) {
        JSONObject message = new JSONObject(reply);
        if (id.equals(message.getString("id"))) return message.getJSONObject("state");
      }
    }
    throw new AssertionError("no reply to " + action);
  }
}
