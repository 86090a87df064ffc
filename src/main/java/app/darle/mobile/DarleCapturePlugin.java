/*
 * Bridges the web layer and the screen capture service. start asks for the overlay permission if
 * needed, then for screen capture consent, then starts DarleCaptureService with the consent
 * result, keeping the pending call in starting until started settles it. The other methods pass
 * recognition progress, frames, dismissals and failures to the running service instance, mostly on
 * the main thread. emit sends events back to the page as darleCapture window events through a
 * static reference to the last loaded plugin.
 */
package app.darle.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DarleCapture")
public class DarleCapturePlugin extends Plugin {
    /**
     * Set on load and cleared on destroy only while it still points at this instance, so an older
     * plugin never clears a newer one.
     */
    private static DarleCapturePlugin current;
    /**
     * Most method bodies run through this handler on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pending start call: set when start goes ahead and kept until started settles it, which makes
     * a second start reject meanwhile.
     */
    private PluginCall starting;

    @Override
    public void load() {
        current = this;
    }

    /**
     * Can be called from any thread. The event is posted to the main thread and dropped if no
     * plugin is loaded or the plugin was replaced before the post ran.
     */
    static void emit(JSObject detail) {
        DarleCapturePlugin plugin = current;
        if (plugin == null) return;
        plugin.main.post(() -> {
            if (current != plugin) return;
            // Anything other than a state update needs the web view running to handle it.
            if (!"state".equals(detail.optString("type"))) {
                plugin.getBridge().getWebView().onResume();
                plugin.getBridge().getWebView().resumeTimers();
            }
            // The page receives the given object under detail in the window event's payload.
            JSObject wrapper = new JSObject();
            wrapper.put("detail", detail);
            plugin.getBridge().triggerWindowJSEvent("darleCapture", wrapper.toString());
        });
    }

    /**
     * Settles the pending start at most once; clearing it afterwards makes repeat calls, and calls
     * with nothing pending, do nothing.
     */
    static void started(boolean ok, String reason) {
        DarleCapturePlugin plugin = current;
        if (plugin == null || plugin.starting == null) return;
        if (ok) plugin.starting.resolve();
        else plugin.starting.reject(reason);
        plugin.starting = null;
    }

    @PluginMethod
    public void start(PluginCall call) {
        main.post(() -> {
            // A running service resolves at once, without asking for permissions again.
            if (DarleCaptureService.active()) {
                call.resolve();
                return;
            }
            if (starting != null) {
                call.reject("Переводчик уже запускается.");
                return;
            }
            starting = call;
            // Without overlay permission the settings screen opens first, and overlayPermission
            // continues when it returns.
            if (!Settings.canDrawOverlays(getContext())) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName()));
                startActivityForResult(call, settings, "overlayPermission");
                return;
            }
            requestCapture(call);
        });
    }

    @ActivityCallback
    private void overlayPermission(PluginCall call, ActivityResult result) {
        // The result code is not used; the permission itself is checked again.
        if (!Settings.canDrawOverlays(getContext())) {
            started(false, "Разрешите Darle показываться поверх других приложений.");
            return;
        }
        requestCapture(call);
    }

    private void requestCapture(PluginCall call) {
        MediaProjectionManager manager = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(call, manager.createScreenCaptureIntent(), "capturePermission");
    }

    @ActivityCallback
    private void capturePermission(PluginCall call, ActivityResult result) {
        // A declined consent or missing data rejects the pending start. On success the call is not
        // settled here; the consent code and data travel to the service as extras.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            started(false, "Захват экрана отменён.");
            return;
        }
        Intent service = new Intent(getContext(), DarleCaptureService.class);
        service.putExtra("resultCode", result.getResultCode());
        service.putExtra("resultData", result.getData());
        try {
            // From API 26 the service is started as a foreground service; any start exception
            // rejects the pending call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(service);
            else getContext().startService(service);
        } catch (Exception e) {
            started(false, "Не удалось запустить захват экрана.");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // stopService has no effect when the service is not running, so stop always resolves.
            getContext().stopService(new Intent(getContext(), DarleCaptureService.class));
            call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Runs on the calling thread and reads the service's static state directly; capture
        // appears only while a service instance exists.
        JSObject result = new JSObject();
        result.put("enabled", DarleCaptureService.active());
        if (DarleCaptureService.instance != null)
            result.put("capture", DarleCaptureService.instance.progress());
        call.resolve(result);
    }

    @PluginMethod
    public void recognizing(PluginCall call) {
        main.post(() -> {
            JSObject result = new JSObject();
            // accepted is false when no service runs or the service refuses the id; a missing
            // requestId is passed as an empty string.
            result.put("accepted", DarleCaptureService.instance != null
                    && DarleCaptureService.instance.recognizing(call.getString("requestId", "")));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void present(PluginCall call) {
        JSObject frame = call.getObject("frame");
        // A missing frame rejects at once, before any work is posted.
        if (frame == null) {
            call.reject("Missing frame");
            return;
        }
        main.post(() -> {
            DarleCaptureService service = DarleCaptureService.instance;
            if (service == null) {
                call.reject("Сеанс захвата завершён.");
                return;
            }
            service.present(frame);
            call.resolve();
        });
    }

    @PluginMethod
    public void dismiss(PluginCall call) {
        main.post(() -> {
            if (DarleCaptureService.instance != null) DarleCaptureService.instance.dismiss();
            call.resolve();
        });
    }

    @PluginMethod
    public void fail(PluginCall call) {
        main.post(() -> {
            // A missing message falls back to a default text and a missing requestId to an empty
            // string; the call resolves whether or not a service is running.
            if (DarleCaptureService.instance != null)
                DarleCaptureService.instance.fail(
                        call.getString("message", "Не удалось обработать снимок."),
                        call.getString("requestId", ""));
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Only the current plugin stops the service and clears the static reference, so destroying
        // a replaced instance leaves the newer one working.
        if (current == this) {
            getContext().stopService(new Intent(getContext(), DarleCaptureService.class));
            current = null;
        }
        super.handleOnDestroy();
    }
}
