/*
 * Builds the whole app under Robolectric and checks that both plugins are on the bridge under
 * their names. It also checks that a status call answers success with capture disabled, as in a
 * fresh app, and then closes the app.
 */
package app.darle.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void bridgeRegistersBothPluginsAndAnswersStatus() throws Exception {
    DarleApp app = new DarleApp();
    assertEquals(DarleCapturePlugin.class, app.bridge.getPlugin("DarleCapture").getInstance().getClass());
    assertEquals(DarleAuthPlugin.class, app.bridge.getPlugin("DarleAuth").getInstance().getClass());
    String answer = app.call("DarleCapture", "status", "{}");
    assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"data\":{\"enabled\":false}"));
    app.close();
  }
}
