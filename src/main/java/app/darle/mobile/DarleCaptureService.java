/*
 * Runs a foreground service that holds a screen-capture projection, shows a draggable floating
 * button and, on a tap, grabs one screen frame, shows it frozen in an overlay and sends it as a
 * PNG data URL to the web layer for recognition. onStartCommand builds the notification,
 * projection and a mirrored virtual display; capture() attaches a fresh ImageReader after a short
 * delay, its listener hands the frame to a background thread for encoding, and the result returns
 * to the main thread. The capture flags and captureId are read and written on the main thread, and
 * each new capture, dismissal or size restart bumps captureId so stale callbacks drop out.
 * Recognition progress and its timeouts are tracked through CaptureProgress, keyed by request id
 * and revision.
 */
package app.darle.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class DarleCaptureService extends Service {
  /**
   * Set in onCreate and cleared in onDestroy; active() also requires a live projection.
   */
  static DarleCaptureService instance;
  private static final int ACCENT = Color.rgb(162, 63, 103), INK = Color.rgb(56, 43, 52);
  private final Handler main = new Handler(Looper.getMainLooper());
  private Handler captureWorker;
  private HandlerThread captureThread;
  private WindowManager windows;
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  private View bubble;
  private DarleCaptureOverlay overlay;
  private int captureWidth;
  private int captureHeight;
  /**
   * The captured frame and its PNG bytes stay until dismiss(), so the overlay can show them and a
   * retry can resend them without a new capture.
   */
  private Bitmap frozen;
  private byte[] frozenPng;
  /**
   * True from the moment a reader is attached until a frame is accepted, the 3 s watchdog fires,
   * or the capture is dismissed or restarted.
   */
  private boolean requested = false;
  /**
   * True from a tap until the result is dismissed or the capture fails; while set, further taps
   * are ignored.
   */
  private boolean taking = false;
  private boolean closing = false;
  /**
   * Generation counter: delayed tasks, reader listeners and encode results capture the id at start
   * and drop their work if it has moved on.
   */
  private int captureId = 0;
  private final CaptureProgress progress = new CaptureProgress();

  static boolean active() { return instance != null && instance.projection != null; }

  /**
   * Rounds to the nearest pixel, e.g. 48 dp at density 2.75 gives 132.0 + 0.5, truncated to 132.
   */
  int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    captureThread = new HandlerThread("Darle-frame");
    captureThread.start();
    captureWorker = new Handler(captureThread.getLooper());
    windows = (WindowManager) getSystemService(WINDOW_SERVICE);
    overlay = new DarleCaptureOverlay(
      this, windows, this::overlayEvent, this::done, this::retryRecognition, this::recaptureAll);
    registerReceiver(screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent arrives when the system restarts the service without the consent result, so it
    // stops rather than run without a projection.
    if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    if (projection != null) return START_NOT_STICKY;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel("darle_capture", "Перевод экрана", NotificationManager.IMPORTANCE_LOW));
    PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, DarleCaptureService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "darle_capture") : new Notification.Builder(this))
      .setContentTitle("Darle включён").setContentText("Нажмите на квадратик, чтобы перевести текст")
      .setSmallIcon(android.R.drawable.ic_menu_view).setContentIntent(open).setOngoing(true)
      .addAction(new Notification.Action.Builder(null, "Выключить", stop).build()).build();
    // The service enters the foreground with the media-projection type before asking for the
    // projection, which recent Android versions require.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(41, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      else startForeground(41, notification);
      MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      // The consent result code and data come from the starter's intent; a missing code defaults
      // to 0.
      Intent result = intent.getParcelableExtra("resultData");
      projection = projectionManager.getMediaProjection(intent.getIntExtra("resultCode", 0), result);
      projection.registerCallback(new MediaProjection.Callback() {
        @Override public void onCapturedContentResize(int width, int height) { resize(width, height); }
        @Override public void onStop() { stopSelf(); }
      }, main);
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      captureWidth = metrics.widthPixels;
      captureHeight = metrics.heightPixels;
      // The virtual display is created with no surface, so no frames are produced until capture()
      // attaches a reader.
      display = projection.createVirtualDisplay("Darle", captureWidth, captureHeight, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, main);
      showBubble();
      DarleCapturePlugin.started(true, "");
      emit("state", "enabled", true);
    } catch (Exception error) {
      DarleCapturePlugin.started(false, "Не удалось включить захват экрана. Повторите запуск.");
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Each reader is tied to one capture id and holds at most three images.
   */
  private ImageReader makeReader(int width, int height, int id) {
    ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
    reader.setOnImageAvailableListener(source -> {
      // Only the reader of the current, still-pending capture may deliver a frame.
      if (closing || source != this.reader || !requested || id != captureId) return;
      Image image = source.acquireLatestImage();
      if (image == null) return;
      // The field is cleared before encoding so detachReader() will not close this reader while
      // the worker still reads its image; encodeFrame closes it instead.
      requested = false;
      this.reader = null;
      source.setOnImageAvailableListener(null, null);
      display.setSurface(null);
      captureWorker.post(() -> encodeFrame(image, source, id));
    }, main);
    return reader;
  }

  /**
   * Runs on the capture thread and touches only its arguments; all shared state is changed in the
   * tasks it posts to the main thread.
   */
  private void encodeFrame(Image image, ImageReader source, int id) {
    try (image) {
      Image.Plane plane = image.getPlanes()[0];
      ByteBuffer buffer = plane.getBuffer();
      // Rows may be padded beyond the visible width; copy the padded buffer, then crop.
      int pixel = plane.getPixelStride(), padding = plane.getRowStride() - image.getWidth() * pixel;
      Bitmap padded = Bitmap.createBitmap(image.getWidth() + padding / pixel, image.getHeight(), Bitmap.Config.ARGB_8888);
      padded.copyPixelsFromBuffer(buffer);
      Bitmap captured = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
      // The source is recycled only when the crop produced a separate bitmap.
      if (captured != padded) padded.recycle();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      captured.compress(Bitmap.CompressFormat.PNG, 100, bytes);
      byte[] png = bytes.toByteArray();
      // The result is applied only if the capture is still current and the service is not closing.
      main.post(() -> {
        if (closing || id != captureId) return;
        frozen = captured;
        frozenPng = png;
        showOverlay();
        sendForRecognition(png);
      });
    } catch (Exception error) {
      main.post(() -> {
        if (closing || id != captureId) return;
        taking = false;
        if (bubble != null) bubble.setVisibility(View.VISIBLE);
        emit("error", "message", "Не удалось получить снимок экрана.");
      });
    } finally {
      // The try-with-resources closes the image before this runs, so the reader is closed after
      // its last image.
      source.close();
    }
  }

  private void detachReader() {
    if (display != null) display.setSurface(null);
    if (reader != null) {
      reader.setOnImageAvailableListener(null, null);
      reader.close();
      reader = null;
    }
  }

  /**
   * Ignores zero or negative sizes and calls that repeat the current size.
   */
  private void resize(int width, int height) {
    if (display == null || width < 1 || height < 1 || captureWidth == width && captureHeight == height) return;
    try {
      // A capture still waiting for its frame is restarted at the new size; a shown result is closed.
      boolean retry = taking && frozen == null;
      if (retry) { captureId += 1; requested = false; taking = false; }
      else if (taking) done();
      detachReader();
      captureWidth = width;
      captureHeight = height;
      display.resize(width, height, getResources().getDisplayMetrics().densityDpi);
      // capture() starts again because taking was just cleared above.
      if (retry) capture();
    } catch (Exception error) {
      stopSelf();
    }
  }

  /**
   * Top-left gravity makes layout x and y plain pixel offsets from the screen's top-left corner.
   */
  private WindowManager.LayoutParams params(int width, int height, boolean focusable) {
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    WindowManager.LayoutParams value = new WindowManager.LayoutParams(width, height, type, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | (focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE), PixelFormat.TRANSLUCENT);
    value.gravity = Gravity.TOP | Gravity.LEFT;
    return value;
  }

  private GradientDrawable surface(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private void showBubble() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    // Decodes the brand image at one eighth of its width and height, enough for a 48 dp button.
    options.inSampleSize = 8;
    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.darle_brand, options);
    ImageView image = new ImageView(this) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      @Override protected void onDraw(Canvas canvas) {
        // Draws the middle of the icon, trimming about 4.3% from each edge, stretched to fill the
        // view.
        canvas.drawBitmap(icon, new Rect(Math.round(icon.getWidth() * 0.043f), Math.round(icon.getHeight() * 0.043f), Math.round(icon.getWidth() * 0.957f), Math.round(icon.getHeight() * 0.957f)), new RectF(0, 0, getWidth(), getHeight()), paint);
      }
    };
    image.setContentDescription("Перевести экран");
    image.setClickable(true);
    image.setBackground(surface(ACCENT, 12));
    image.setClipToOutline(true);
    image.setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams layout = params(dp(48), dp(48), false);
    // Starts 58 dp from the right edge, leaving a 10 dp margin beside the 48 dp button.
    layout.x = getResources().getDisplayMetrics().widthPixels - dp(58);
    layout.y = dp(180);
    image.setOnTouchListener(new View.OnTouchListener() {
      float x, y; int left, top; boolean dragged;
      @Override public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            x = event.getRawX(); y = event.getRawY(); left = layout.x; top = layout.y; dragged = false; return true;
          case MotionEvent.ACTION_MOVE:
            float moveX = event.getRawX() - x, moveY = event.getRawY() - y;
            // Movement under 8 dp, summed over both axes, still counts as a tap.
            dragged = dragged || Math.abs(moveX) + Math.abs(moveY) > dp(8);
            if (dragged) {
              // While dragging, the button may hang up to half off either side; vertically it
              // stays between 24 dp from the top and 70 dp from the bottom.
              layout.x = Math.max(-dp(24), Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), left + (int) moveX));
              layout.y = Math.max(dp(24), Math.min(getResources().getDisplayMetrics().heightPixels - dp(70), top + (int) moveY));
              // The button is dimmed to 40% while shouldDismiss reports that releasing here would
              // dismiss it.
              view.setAlpha(BubbleDismissGesture.shouldDismiss(x, y, event.getRawX(), event.getRawY(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().density) ? 0.4f : 1f);
              windows.updateViewLayout(view, layout);
            }
            return true;
          case MotionEvent.ACTION_UP:
            boolean dismiss = dragged && BubbleDismissGesture.shouldDismiss(x, y, event.getRawX(), event.getRawY(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().density);
            if (dismiss) { view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM); stopSelf(); return true; }
            view.setAlpha(1f);
            // On release the button is pulled back fully on screen horizontally.
            layout.x = Math.max(0, Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), layout.x));
            windows.updateViewLayout(view, layout);
            // Only a release without a drag starts a capture.
            if (!dragged) capture();
            return true;
          case MotionEvent.ACTION_CANCEL:
            view.setAlpha(1f);
            layout.x = Math.max(0, Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), layout.x));
            windows.updateViewLayout(view, layout);
            return true;
        }
        return false;
      }
    });
    bubble = image;
    windows.addView(bubble, layout);
  }

  /**
   * The recapture event is sent before dismiss() so it carries the request id in progress at that
   * moment.
   */
  private void recaptureAll() {
    JSObject event = new JSObject();
    event.put("type", "recapture");
    overlayEvent(event);
    dismiss();
    capture();
  }

  private void capture() {
    if (taking) return;
    taking = true;
    // A fresh id makes callbacks from any earlier capture stale.
    int id = captureId + 1;
    captureId = id;
    bubble.setVisibility(View.INVISIBLE);
    // Give the hidden bubble a moment to leave the screen before grabbing a frame.
    main.postDelayed(() -> {
      if (closing || id != captureId) return;
      try {
        detachReader();
        requested = true;
        reader = makeReader(captureWidth, captureHeight, id);
        display.setSurface(reader.getSurface());
      } catch (Exception error) {
        requested = false;
        taking = false;
        detachReader();
        if (bubble != null) bubble.setVisibility(View.VISIBLE);
        emit("error", "message", "Не удалось получить снимок экрана.");
      }
    }, 120);
    // Watchdog: if no frame arrived within 3 s, the capture is abandoned, the reader detached and
    // the button restored.
    main.postDelayed(() -> {
      if (id != captureId || !requested) return;
      requested = false;
      taking = false;
      detachReader();
      if (bubble != null) bubble.setVisibility(View.VISIBLE);
      emit("error", "message", "Кадр недоступен. Возможно, приложение запрещает снимки.");
    }, 3000);
  }

  private void showOverlay() { overlay.show(frozen); }

  private void sendForRecognition(byte[] png) {
    // Every send, retries included, gets a new request id, so replies to an earlier send no longer
    // match.
    String id = UUID.randomUUID().toString();
    progress.begin(id);
    int revision = progress.revision();
    JSObject event = new JSObject();
    event.put("type", "captured");
    event.put("requestId", id);
    event.put("image", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
    DarleCapturePlugin.emit(event);
    // Early check at 5 s: if the request is still current and in the DELIVERY stage, the overlay
    // offers a retry; timeout(id) is evaluated last, only after the other checks pass.
    main.postDelayed(() -> {
      if (progress.revision() == revision && progress.current(id) && progress.stage() == CaptureProgress.Stage.DELIVERY && progress.timeout(id))
        overlay.fail("Не удалось запустить распознавание. Повторите попытку.", true);
    }, 5000);
    // Overall 45 s limit, skipped if the progress revision has changed since this send.
    main.postDelayed(() -> {
      if (progress.revision() == revision && progress.timeout(id))
        overlay.fail("Распознавание заняло слишком много времени. Проверьте подключение и повторите попытку.", true);
    }, 45000);
  }

  private void retryRecognition() {
    if (frozenPng == null || closing) return;
    overlay.loading();
    sendForRecognition(frozenPng);
  }

  /**
   * A request still in the READY stage restarts tracking with loading shown and its own 45 s
   * limit; the return value is whatever acknowledge reports.
   */
  boolean recognizing(String id) {
    if (progress.current(id) && progress.stage() == CaptureProgress.Stage.READY) {
      progress.begin(id);
      int revision = progress.revision();
      overlay.loading();
      main.postDelayed(() -> {
        if (progress.revision() == revision && progress.timeout(id))
          overlay.fail("Распознавание заняло слишком много времени. Повторите попытку.", true);
      }, 45000);
    }
    return progress.acknowledge(id);
  }

  /**
   * Snapshot of the tracked request id and stage name for the web layer.
   */
  JSObject progress() {
    JSObject event = new JSObject();
    event.put("requestId", progress.id());
    event.put("stage", progress.stage().name());
    return event;
  }

  void present(JSObject result) {
    // A result without a requestId is checked as the empty id, and it reaches the overlay only if
    // progress accepts it.
    if (progress.present(result.optString("requestId", ""))) overlay.present(result);
  }

  void fail(String message, String id) {
    // Failures for any request other than the current one are ignored.
    if (!progress.current(id)) return;
    // A failure in the READY stage is shown without a retry; in other stages progress is marked
    // timed out and the overlay offers a retry.
    boolean recoverable = progress.stage() != CaptureProgress.Stage.READY;
    if (recoverable) progress.timeout(id);
    overlay.fail(message, recoverable);
  }

  /**
   * Every event sent from the overlay is stamped with the current request id.
   */
  private void overlayEvent(JSObject event) { event.put("requestId", progress.id()); DarleCapturePlugin.emit(event); }

  private void done() {
    JSObject event = new JSObject();
    event.put("type", "action");
    event.put("action", "done");
    overlayEvent(event);
    dismiss();
  }

  void dismiss() {
    // Bumping the id cancels the pending delay, watchdog, reader listener and encode result of any
    // capture in flight.
    captureId += 1;
    requested = false;
    detachReader();
    progress.cancel();
    overlay.dismiss();
    taking = false;
    frozen = null;
    frozenPng = null;
    if (bubble != null) bubble.setVisibility(View.VISIBLE);
  }

  /**
   * Real metrics, including system bars, set the capture size, while the bubble is clamped to the
   * app's display metrics.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    DisplayMetrics metrics = new DisplayMetrics();
    windows.getDefaultDisplay().getRealMetrics(metrics);
    resize(metrics.widthPixels, metrics.heightPixels);
    overlay.refresh();
    if (bubble == null) return;
    WindowManager.LayoutParams layout = (WindowManager.LayoutParams) bubble.getLayoutParams();
    DisplayMetrics current = getResources().getDisplayMetrics();
    layout.x = Math.max(0, Math.min(layout.x, current.widthPixels - dp(48)));
    // Keeps the bubble on screen after rotation, using the same vertical limits as dragging.
    layout.y = Math.max(dp(24), Math.min(layout.y, current.heightPixels - dp(70)));
    windows.updateViewLayout(bubble, layout);
  }

  private void emit(String type, String key, Object value) {
    JSObject event = new JSObject();
    event.put("type", type);
    event.put(key, value);
    DarleCapturePlugin.emit(event);
  }

  /**
   * Turning the screen off ends the whole session.
   */
  private final BroadcastReceiver screenOff = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { stopSelf(); } };

  @Override public void onDestroy() {
    // Set first so results the worker posts after this point are dropped, since
    // removeCallbacksAndMessages only clears tasks already queued.
    closing = true;
    unregisterReceiver(screenOff);
    main.removeCallbacksAndMessages(null);
    dismiss();
    if (bubble != null) { windows.removeView(bubble); bubble = null; }
    // The virtual display is released before the projection is stopped.
    if (display != null) { display.release(); display = null; }
    captureThread.quitSafely();
    if (projection != null) { projection.stop(); projection = null; }
    instance = null;
    emit("state", "enabled", false);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * The service is started only, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
