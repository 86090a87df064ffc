/*
 * Drives screen capture through the DarleCapture plugin. Start asks for the overlay permission and
 * then for capture consent; Android then starts DarleCaptureService, which shows a bubble, and a
 * tap on the bubble turns a frame from the stub Screen into a captured event carrying a base64
 * PNG. Each test gets a fresh DarleApp, loads the image into Screen first and closes the app
 * afterwards. The steps in each test follow the order in which Android answers, and DarleApp's
 * helpers do the waiting.
 */
package app.darle.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import app.darle.mobile.stubs.Screen;
import app.darle.mobile.stubs.ScreenConsent;
import app.darle.mobile.stubs.SystemWebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
  private final DarleApp app = new DarleApp();

  @Before
  public void screen() {
    Screen.show(getClass().getResourceAsStream("/screen.png"));
  }

  @After
  public void close() {
    app.close();
  }

  static Bitmap png(String captured) {
    // Takes the text after "base64," (7 characters) up to the next quote and decodes it with
    // default flags.
    String data = captured.substring(captured.indexOf("base64,") + 7);
    byte[] png = Base64.decode(data.substring(0, data.indexOf('"')), 0);
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  /**
   * Looked up afresh on each call, so it is null once the bubble's window is gone.
   */
  static View bubble() {
    return DarleApp.view("Перевести экран");
  }

  @Test
  public void startAsksForBothPermissionsThenRunsTheService() throws Exception {
    // Without the overlay permission, start first opens the system settings screen.
    ShadowSettings.setCanDrawOverlays(false);
    String start = app.post("DarleCapture", "start", "{}");
    IntentForResult settings = app.screen();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
    ShadowSettings.setCanDrawOverlays(true);
    // The settings screen comes back cancelled, yet start goes on because the permission is now
    // granted.
    app.reply(settings, Activity.RESULT_CANCELED, null);
    app.consent = new ScreenConsent();
    app.reply(app.screen(), Activity.RESULT_OK, app.consent.answer());
    DarleCaptureService service = app.startService();
    assertTrue(DarleApp.answer(start).contains("\"success\":true"));
    DarleApp.await("\"type\":\"state\"", "\"enabled\":true");
    // The service is expected in the foreground under notification id 41.
    assertEquals(41, shadowOf(service).getLastForegroundNotificationId());
    assertEquals(View.VISIBLE, bubble().getVisibility());
    assertTrue(DarleApp.answer(app.post("DarleCapture", "start", "{}")).contains("\"success\":true"));
  }

  @Test
  public void startIsRejectedWhenRefusedCancelledOrAlreadyPending() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    String first = app.post("DarleCapture", "start", "{}");
    IntentForResult settings = app.screen();
    // A second start while the first still waits is refused.
    assertTrue(DarleApp.answer(app.post("DarleCapture", "start", "{}")).contains("Переводчик уже запускается."));
    // Settings returns OK but the permission is still off, so the first start fails with the
    // overlay message.
    app.reply(settings, Activity.RESULT_OK, null);
    assertTrue(DarleApp.answer(first).contains("Разрешите Darle показываться поверх других приложений."));
    ShadowSettings.setCanDrawOverlays(true);
    String second = app.post("DarleCapture", "start", "{}");
    app.reply(app.screen(), Activity.RESULT_CANCELED, null);
    assertTrue(DarleApp.answer(second).contains("Захват экрана отменён."));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void statusReportsTheCaptureAndStopTurnsEverythingOff() throws Exception {
    app.turnOn();
    // Before any capture, the status carries an empty request id and stage IDLE.
    assertTrue(app.call("DarleCapture", "status", "{}").contains("\"data\":{\"enabled\":true,\"capture\":{\"requestId\":\"\",\"stage\":\"IDLE\"}}"));
    String captured = DarleApp.capture();
    // 13 is the length of the requestId key with its quotes and colon; the id ends where the image
    // field begins.
    String id = captured.substring(captured.indexOf("\"requestId\":\"") + 13, captured.indexOf("\",\"image\""));
    assertTrue(app.call("DarleCapture", "status", "{}").contains("{\"requestId\":\"" + id + "\",\"stage\":\"DELIVERY\"}"));
    assertTrue(app.call("DarleCapture", "stop", "{}").contains("\"success\":true"));
    app.stopped();
    DarleApp.await("\"type\":\"state\"", "\"enabled\":false");
    assertNull(bubble());
    assertFalse(app.consent.isValid());
    assertTrue(app.call("DarleCapture", "status", "{}").contains("\"data\":{\"enabled\":false}"));
  }

  @Test
  public void notificationScreenOffProjectionStopAndFlingStopTheService() throws Exception {
    // Four ways to stop: the notification's first action delivered as start command 2, a
    // screen-off broadcast, the projection stopping, and a quick swipe from x 260 to 299, near the
    // right edge of the 300-pixel-wide frame.
    Runnable[] stops = {
      () -> app.service.withIntent(shadowOf(shadowOf(app.service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2),
      () -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)),
      () -> { try { app.consent.stop(); } catch (Exception e) { throw new AssertionError(e); } },
      () -> DarleApp.swipe(bubble(), 260, 200, 299, 202),
    };
    for (Runnable stop : stops) {
      app.turnOn();
      stop.run();
      app.stopped();
      assertNull(bubble());
      // The instance must be cleared before the next round turns the service on again.
      assertNull(DarleCaptureService.instance);
    }
  }

  @Test
  public void tapOnTheBubbleCapturesTheScreen() throws Exception {
    app.turnOn();
    String captured = DarleApp.capture();
    Bitmap frame = png(captured);
    assertEquals(300, frame.getWidth());
    // Pixel values expected from the screen.png resource at three points.
    assertEquals(0xffc81e28, frame.getPixel(150, 80));
    assertEquals(0xff1e3cc8, frame.getPixel(100, 220));
    assertEquals(0xfffafafa, frame.getPixel(5, 5));
    assertEquals(View.INVISIBLE, bubble().getVisibility());
    assertTrue(DarleApp.view("Поменять языки местами") != null);
  }

  @Test
  public void blankScreenGivesTheNoFrameErrorAndTheBubbleBack() throws Exception {
    Screen.show(null);
    app.turnOn();
    DarleApp.swipe(bubble(), 10, 10, 10, 10);
    // With no frame coming, three seconds of looper time let the capture give up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    DarleApp.await("\"type\":\"error\"", "Кадр недоступен. Возможно, приложение запрещает снимки.");
    assertEquals(View.VISIBLE, bubble().getVisibility());
  }

  @Test
  public void dragMovesTheBubbleAndKeepsItOnScreen() throws Exception {
    app.turnOn();
    SystemWebView.scripts.clear();
    DarleApp.swipe(bubble(), 250, 190, -100, 500);
    WindowManager.LayoutParams layout = (WindowManager.LayoutParams) bubble().getLayoutParams();
    assertEquals(0, layout.x);
    // The drop point far off screen leaves x clamped to 0 and y at 430, inside the screen.
    assertEquals(430, layout.y);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(View.VISIBLE, bubble().getVisibility());
    // A drag is not a tap, so no script was evaluated.
    assertTrue(SystemWebView.scripts.isEmpty());
  }

  @Test
  public void rotationResizesTheCaptureRestartsItAndKeepsTheBubbleOnScreen() throws Exception {
    app.turnOn();
    DarleApp.swipe(bubble(), 250, 190, 250, 500);
    SystemWebView.scripts.clear();
    // There is no idling between this tap and the rotation, so the captured event awaited below
    // must carry the landscape-sized frame.
    DarleApp.swipe(bubble(), 10, 10, 10, 10);
    RuntimeEnvironment.setQualifiers("+land");
    app.service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    Bitmap frame = png(DarleApp.await("\"type\":\"captured\""));
    assertEquals(500, frame.getWidth());
    assertEquals(300, frame.getHeight());
    // The bubble, dragged low in portrait, is pulled up to y 230 to fit the 300-pixel landscape
    // height.
    assertEquals(230, ((WindowManager.LayoutParams) bubble().getLayoutParams()).y);
  }

  @Test
  public void rotationClosesAShownResult() throws Exception {
    app.turnOn();
    DarleApp.capture();
    RuntimeEnvironment.setQualifiers("+land");
    app.service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    // Rotating while a result is shown sends a done action and brings the bubble back.
    DarleApp.await("\"type\":\"action\"", "\"action\":\"done\"");
    assertNull(DarleApp.view("Поменять языки местами"));
    assertEquals(View.VISIBLE, bubble().getVisibility());
  }
}
