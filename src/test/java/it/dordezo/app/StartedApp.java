package it.dordezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a launcher does, on a device with a current WebView, and talks to the started
 * bridge as the web page does.
 */
final class StartedApp {
  final Context context = RuntimeEnvironment.getApplication();
  final Intent launch;
  final MainActivity activity;
  private int callbacks;

  StartedApp() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  /** Installs the app with a launcher activity, as the device would have it. */
  void install(String pkg) throws Exception {
    ShadowPackageManager pm = shadowOf(context.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    pm.installPackage(info);
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    pm.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(main, launcher);
  }

  WebView webView() {
    return activity.getBridge().getWebView();
  }

  /** Posts the call to androidBridge and returns the message that the bridge sends back. */
  JSONObject call(String method, JSONObject options) throws Exception {
    JSONObject message = new JSONObject()
        .put("callbackId", String.valueOf(++callbacks))
        .put("pluginId", "WhatsAppStickers")
        .put("methodName", method)
        .put("options", options);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return answer();
  }

  /** Runs what the plugin's thread and the main thread have queued, then reads the last answer. */
  JSONObject answer() throws Exception {
    for (int round = 0; round < 2; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
    String js = shadowOf(webView()).getLastEvaluatedJavascript();
    if (js == null) return null;
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }
}
