/*
 * Loads the bundled guest page in a JavaScript-enabled WebView. Requests are routed through a
 * WebViewAssetLoader, so the page is served from the app's assets under the fixed
 * appassets.androidplatform.net origin. A LocalAppUpdate is built around the WebView before the
 * page loads, and it is closed when the activity is destroyed.
 */
package com.seldetia.directim;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

/** Shows the bundled guest page and joins it to the update flow before it loads. */
public final class MainActivity extends Activity {
  private LocalAppUpdate update;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebViewAssetLoader loader =
        new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(
        new WebViewClient() {
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The loader returns null for anything outside /assets/, and the WebView then fetches
            // such requests normally; guest.html maps to assets/direct-im/guest.html.
            return loader.shouldInterceptRequest(request.getUrl());
          }
        });
    // Kept in a field so onDestroy can close the same instance.
    update = new LocalAppUpdate(this, web);
    web.loadUrl("https://appassets.androidplatform.net/assets/direct-im/guest.html");
    setContentView(web);
  }

  @Override
  protected void onDestroy() {
    // Once closed, messages from the page get no reply, as closeStopsReplies checks.
    update.close();
    super.onDestroy();
  }
}
