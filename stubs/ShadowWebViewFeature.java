// Stand-in for the phone's WebView provider: it supports WEB_MESSAGE_LISTENER.
package stubs;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
  }
}
