/*
 * Shared harness for the Robolectric tests. It installs the SystemWebView stub, builds
 * MainActivity, posts JSON messages to the bridge's androidBridge interface and scans
 * SystemWebView.scripts for the answers. All waiting goes through until, which idles the main
 * looper and sleeps between polls so plugin and frame threads can progress. The capture helpers
 * follow Android's order: post start, answer the screens opened for result, build the started
 * service, then read the answer; stopped and close tear the service and activity down.
 */
package app.darle.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.darle.mobile.stubs.ScreenConsent;
import app.darle.mobile.stubs.SystemWebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app in Robolectric as Android starts it, and plays the web layer's part through
 * Capacitor's bridge: posts its messages and reads the scripts the bridge evaluates in the WebView.
 */
final class DarleApp {
  final ActivityController<MainActivity> controller;
  final Bridge bridge;
  ScreenConsent consent;
  ServiceController<DarleCaptureService> service;
  /**
   * Numbers callback ids, so each post on this app gets its own id, starting at cb-1.
   */
  private int calls;

  DarleApp() {
    // Installed before MainActivity is built, so the bridge's WebView is the stub whose evaluated
    // scripts await reads.
    SystemWebView.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
  }

  /** Posts a plugin call as the web layer does and returns its callback id. */
  String post(String plugin, String method, String options) throws JSONException {
    String id = "cb-" + ++calls;
    // Builds the message the page's script would send and hands it straight to the bridge's
    // JavaScript interface.
    JSObject message = new JSObject()
        .put("callbackId", id).put("pluginId", plugin).put("methodName", method).put("options", new JSObject(options));
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Posts a plugin call and returns the answer that the bridge evaluated. */
  String call(String plugin, String method, String options) throws JSONException {
    return answer(post(plugin, method, options));
  }

  static String answer(String callbackId) {
    return await("\"callbackId\":\"" + callbackId + "\"");
  }

  /** Runs the main looper until a script holding every part has been evaluated, and returns it. */
  static String await(String... parts) {
    return until(() -> {
      search:
      for (String script : SystemWebView.scripts) {
        for (String part : parts) if (!script.contains(part)) continue search;
        return script;
      }
      return null;
    }, String.join(", ", parts));
  }

  /** Runs the main looper, letting the plugin and frame threads work, until value gives something. */
  static <T> T until(Supplier<T> value, String what) {
    // Up to 500 polls with 10 ms sleeps, about five seconds of real time, before failing with
    // every script seen.
    for (int round = 0; round < 500; round++) {
      // idle runs only tasks already due; delayed ones need the callers' idleFor.
      shadowOf(Looper.getMainLooper()).idle();
      T result = value.get();
      if (result != null) return result;
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("Nothing came for " + what + "; scripts: " + SystemWebView.scripts);
  }

  /** The next screen that the pending start opened for result. */
  IntentForResult screen() {
    // Each intent found is taken off the queue, so the next call waits for the next screen.
    return until(() -> shadowOf(controller.get()).getNextStartedActivityForResult(), "a screen for result");
  }

  void reply(IntentForResult screen, int resultCode, Intent data) {
    shadowOf(controller.get()).receiveResult(screen.intent, resultCode, data);
  }

  /** Android's part once the plugin starts the foreground service: builds it with that intent. */
  DarleCaptureService startService() {
    Intent intent = until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), "a started service");
    // Flags 0 and start id 1, as for a first start.
    service = Robolectric.buildService(DarleCaptureService.class, intent).create().startCommand(0, 1);
    return service.get();
  }

  /** Turns the translator on as a user does: overlay permission already given, consent allowed. */
  DarleCaptureService turnOn() throws JSONException {
    ShadowSettings.setCanDrawOverlays(true);
    consent = new ScreenConsent();
    String start = post("DarleCapture", "start", "{}");
    // With the permission already set, the capture consent is the only screen opened.
    reply(screen(), Activity.RESULT_OK, consent.answer());
    DarleCaptureService running = startService();
    // Waits for start's answer, so the service is running when this returns.
    answer(start);
    return running;
  }

  /** The shown view, in any window, whose text or description is (else holds) this text; a window's root may be hidden. */
  static View view(String text) {
    ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
    ArrayList<View> found = new ArrayList<>();
    for (View root : windows.getViews())
      if (root.isAttachedToWindow()) root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    for (View view : found)
      if (text.equals(view.getContentDescription()) || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    // findViewsWithText matches text it contains, ignoring case, so when no exact match exists the
    // last view found is returned.
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  /** A finger going down at one point and up at another, in screen pixels. */
  static void swipe(View view, float fromX, float fromY, float toX, float toY) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    // Four moves 10 ms apart split the path evenly: from x 250 to -100 they land at 162.5, 75,
    // -12.5 and -100.
    for (int step = 1; step <= 4; step++)
      view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0));
  }

  /** Taps the bubble and lets the screen deliver a frame; returns the captured event. */
  static String capture() {
    // Cleared first so await finds this tap's captured event, not an earlier one.
    SystemWebView.scripts.clear();
    swipe(view("Перевести экран"), 10, 10, 10, 10);
    // Gives the frame 120 ms of looper time to be delivered.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    return await("\"type\":\"captured\"");
  }

  /** Android's part when the service asks to stop: it is destroyed. */
  void stopped() {
    // A stop counts whether the service stopped itself or was stopped from outside; null keeps
    // until polling.
    until(() -> shadowOf(service.get()).isStoppedBySelf() || shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null ? true : null, "a stop");
    service.destroy();
  }

  void close() {
    // Skips the service once stopped has destroyed it and the instance is cleared.
    if (service != null && DarleCaptureService.instance != null) service.destroy();
    controller.pause().stop().destroy();
    // Runs what the teardown posted on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
