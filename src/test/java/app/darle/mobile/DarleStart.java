/*
 * Smoke run that starts the app through DarleApp, prints the class each of the two plugin names
 * resolves to (or none), and prints the raw script the bridge evaluated for one status call.
 */
package app.darle.mobile;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app in its host, Robolectric, posts one bridge message as
 * the web layer would and prints what the bridge registered and answered.
 */
@RunWith(RobolectricTestRunner.class)
public class DarleStart {
  @Test
  public void start() throws Exception {
    DarleApp app = new DarleApp();
    for (String name : new String[] {"DarleCapture", "DarleAuth"}) {
      PluginHandle plugin = app.bridge.getPlugin(name);
      System.out.println("Registered plugin " + name + ": " + (plugin == null ? "none" : plugin.getInstance().getClass().getName()));
    }
    System.out.println("DarleCapture.status answered: " + app.call("DarleCapture", "status", "{}"));
    app.close();
  }
}
