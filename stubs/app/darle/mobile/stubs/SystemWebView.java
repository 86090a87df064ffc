/*
 * Lets WebView code run under Robolectric and records the scripts it evaluates; install also
 * empties that record.
 */
package app.darle.mobile.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView, a host program that Robolectric has only in part: it names an
 * installed WebView package, gives the bridge a service worker controller that does nothing, and
 * keeps every script evaluated in a WebView so that a run can read the bridge's answers and events.
 * It loads and runs no page.
 */
@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {
  public static final List<String> scripts = new CopyOnWriteArrayList<>();

  public static void install() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "131.0.6778.200";
    setCurrentWebViewPackage(info);
    scripts.clear();
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implements(ServiceWorkerController.class)
  public static class WorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        // Service worker settings are null in this stub, unlike Android, which returns a settings
        // object.
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
