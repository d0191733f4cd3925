package it.dordezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start; the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartsTheBridgeWithThePluginAndThePage() throws Exception {
    StartedApp app = new StartedApp();
    Bridge bridge = app.activity.getBridge();
    assertNotNull("bridge up", bridge);
    // The package's launch intent must resolve to MainActivity, so a launcher opens this activity
    // and no other.
    assertEquals(MainActivity.class.getName(), app.launch.getComponent().getClassName());
    assertNotNull(bridge.getPlugin("WhatsAppStickers"));
    String url = shadowOf(app.webView()).getLastLoadedUrl();
    assertEquals("https://localhost", url);

    // The WebView asks the bridge's client for the page, which serves public/index.html.
    WebResourceResponse page = shadowOf(app.webView()).getWebViewClient()
        .shouldInterceptRequest(app.webView(), new PageRequest(Uri.parse(url + "/")));
    // readAllBytes drains the response stream to its end and the try block closes it; the byte
    // count is kept for the printed summary.
    byte[] html;
    try (InputStream in = page.getData()) {
      html = in.readAllBytes();
    }
    String text = new String(html, StandardCharsets.UTF_8);
    assertTrue(text.contains("<h1>Sticker+</h1>"));
    assertTrue("the bridge's script is injected", text.contains("window.Capacitor"));
    // Only prints a summary for whoever runs the test by hand; it asserts nothing.
    System.out.println("Started " + app.launch.getComponent().getClassName() + ": bridge up, plugin "
        + bridge.getPlugin("WhatsAppStickers").getId() + " registered, loaded " + url + " ("
        + page.getMimeType() + ", " + html.length + " bytes)");
  }

  /** A main-frame GET, as the WebView sends it for the page. */
  private static final class PageRequest implements WebResourceRequest {
    /**
     * The URL as the caller gives it, here with a trailing slash so the path is the site root.
     */
    private final Uri url;

    PageRequest(Uri url) {
      this.url = url;
    }

    @Override public Uri getUrl() { return url; }
    /**
     * These fixed answers model the page load itself: a main-frame GET with no headers.
     */
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
  }
}
