package app.darle.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.darle.mobile.stubs.SystemWebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as Android starts it, and plays the web layer's part through
 * Capacitor's bridge: posts its messages and reads the scripts the bridge evaluates in the WebView.
 */
final class DarleApp {
  final ActivityController<MainActivity> controller;
  final Bridge bridge;
  private int calls;

  DarleApp() {
    SystemWebView.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
  }

  /** Posts a plugin call as the web layer does and returns the answer that the bridge evaluated. */
  String call(String plugin, String method, String options) throws JSONException {
    String id = "cb-" + ++calls;
    JSObject message = new JSObject()
        .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", new JSObject(options));
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return await("\"callbackId\":\"" + id + "\"");
  }

  /** Runs the main looper until a script holding every part has been evaluated, and returns it. */
  static String await(String... parts) {
    for (int round = 0; round < 500; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      search:
      for (String script : SystemWebView.scripts) {
        for (String part : parts) if (!script.contains(part)) continue search;
        return script;
      }
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    fail("No script with " + String.join(", ", parts) + " in " + SystemWebView.scripts);
    return null;
  }

  void close() {
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
