/*
 * Checks the sign-in path: a DarleAuth open call posted through the bridge may start
 * DarleAuthActivity only for a URL on the issuer's origin. That activity loads the URL in a
 * WebView whose client keeps navigation on the issuer, shows or hides a notice, and hands the
 * app-scheme callback back to MainActivity once. Screen builds the activity from its two extras
 * and reaches its views by child position, and request fakes what the client receives, so the
 * client's callbacks can be driven directly. The static sameOrigin and callback checks are tested
 * with inputs they accept and inputs they refuse.
 */
package app.darle.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
  /**
   * Local plain-http origin with an explicit port; open and the sign-in screen accept it, while
   * the sameOrigin cases below refuse plain http on a public host.
   */
  static final String ISSUER = "http://localhost:8787";
  static final String URL = ISSUER + "/authorize?client=darle";
  /**
   * Single slash and no authority, the one shape callback accepts; a double slash, a fragment or
   * another path is refused below.
   */
  static final String CALLBACK = "app.darle.mobile:/auth/callback?code=1";

  @Test
  public void openStartsSignInOnTheIssuerOrigin() throws Exception {
    DarleApp app = new DarleApp();
    // call returns the script the bridge evaluated for this call, so success is checked as a
    // substring of that text.
    assertTrue(app.call("DarleAuth", "open", "{\"url\":\"" + URL + "\"}").contains("\"success\":true"));
    // The plugin starts the activity from MainActivity, whose shadow records it; the issuer extra
    // is the URL's scheme, host and port.
    Intent started = shadowOf(app.controller.get()).getNextStartedActivity();
    assertEquals(DarleAuthActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(URL, started.getStringExtra("url"));
    assertEquals(ISSUER, started.getStringExtra("issuer"));
    app.close();
  }

  @Test
  public void openRejectsOtherUrls() throws Exception {
    DarleApp app = new DarleApp();
    // Each URL differs from ISSUER in one part: the scheme, the host (even one naming the same
    // machine), the port, added user info, or it is empty.
    for (String url : new String[] {"https://localhost:8787/", "http://127.0.0.1:8787/", "http://localhost:9999/", "http://user@localhost:8787/", ""}) {
      String answer = app.call("DarleAuth", "open", "{\"url\":\"" + url + "\"}");
      assertTrue(url, answer.contains("\"message\":\"Unable to open sign in\""));
    }
    assertNull(shadowOf(app.controller.get()).getNextStartedActivity());
    app.close();
  }

  @Test
  public void signInScreenHandsTheCallbackToMainActivityOnce() throws Exception {
    DarleApp app = new DarleApp();
    Screen screen = new Screen(URL, ISSUER);
    assertEquals("Открываем вход…", screen.message());
    assertEquals(URL, shadowOf(screen.web).getLastLoadedUrl());
    // A committed page off the issuer shows the notice, and one on the issuer hides it again.
    screen.client.onPageCommitVisible(screen.web, "https://elsewhere.example/");
    assertEquals(View.VISIBLE, screen.notice.getVisibility());
    screen.client.onPageCommitVisible(screen.web, ISSUER + "/login");
    assertEquals(View.GONE, screen.notice.getVisibility());
    // Returning true keeps the WebView from loading: a foreign page is blocked, an issuer page
    // loads, and the callback is taken over.
    assertTrue(screen.client.shouldOverrideUrlLoading(screen.web, request("https://elsewhere.example/", true)));
    assertFalse(screen.client.shouldOverrideUrlLoading(screen.web, request(ISSUER + "/consent", true)));
    assertTrue(screen.client.shouldOverrideUrlLoading(screen.web, request(CALLBACK, true)));
    // A second callback is also swallowed, yet only one intent is started, as the empty queue
    // below shows.
    assertTrue(screen.client.shouldOverrideUrlLoading(screen.web, request(CALLBACK, true)));
    Intent back = shadowOf(screen.activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, back.getAction());
    assertEquals(Uri.parse(CALLBACK), back.getData());
    // CLEAR_TOP with SINGLE_TOP makes a running MainActivity receive the callback as a new intent
    // rather than as a second instance.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    assertNull(shadowOf(screen.activity).getNextStartedActivity());
    assertTrue(screen.activity.isFinishing());
    // The callback was taken: a late main-frame error leaves the screen as it is.
    screen.client.onReceivedError(screen.web, request(ISSUER + "/", true), null);
    assertEquals(View.GONE, screen.notice.getVisibility());
    app.controller.newIntent(back);
    // The manifest hands the callback scheme to MainActivity too.
    assertEquals(MainActivity.class.getName(), app.controller.get().getPackageManager().resolveActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK)).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
    app.close();
  }

  @Test
  public void loadErrorOffersRetryOfTheFirstUrlAndBack() {
    Screen screen = new Screen(URL, ISSUER);
    // Navigating away first lets retry be told apart: it must reload the first URL, not the last
    // one loaded.
    screen.web.loadUrl(ISSUER + "/second");
    screen.client.onReceivedError(screen.web, request(ISSUER + "/frame", false), null);
    assertEquals("Открываем вход…", screen.message());
    // A subframe error left the opening message alone; a main-frame error swaps in the connection
    // message and shows retry, the notice's second child.
    screen.client.onReceivedError(screen.web, request(ISSUER + "/second", true), null);
    assertEquals("Не удалось загрузить вход. Проверьте подключение к интернету.", screen.message());
    assertEquals(View.VISIBLE, screen.notice.getChildAt(1).getVisibility());
    // Retry restores the opening message, hides itself and reloads URL; the third child then
    // closes the screen.
    screen.notice.getChildAt(1).performClick();
    assertEquals("Открываем вход…", screen.message());
    assertEquals(View.GONE, screen.notice.getChildAt(1).getVisibility());
    assertEquals(URL, shadowOf(screen.web).getLastLoadedUrl());
    screen.notice.getChildAt(2).performClick();
    assertTrue(screen.activity.isFinishing());
  }

  @Test
  public void backGoesBackInThePageHistoryThenCloses() {
    Screen screen = new Screen(URL, ISSUER);
    // While the page has history, back steps the WebView back once and the screen stays open.
    shadowOf(screen.web).setCanGoBack(true);
    screen.activity.onBackPressed();
    assertEquals(1, shadowOf(screen.web).getGoBackInvocations());
    assertFalse(screen.activity.isFinishing());
    shadowOf(screen.web).setCanGoBack(false);
    screen.activity.onBackPressed();
    assertTrue(screen.activity.isFinishing());
  }

  @Test
  public void missingOrForeignExtrasFinishAtOnce() {
    // With no extras, or with a URL off the issuer's origin, the activity finishes during setup.
    assertTrue(Robolectric.buildActivity(DarleAuthActivity.class, new Intent()).setup().get().isFinishing());
    assertTrue(Robolectric.buildActivity(DarleAuthActivity.class,
        new Intent().putExtra("url", "https://elsewhere.example/").putExtra("issuer", ISSUER)).setup().get().isFinishing());
  }

  @Test
  public void sameOriginNeedsTheIssuersSchemeHostAndPortOverHttpsOrLocalHttp() {
    // https passes for any host and plain http only for the local address; an explicit default
    // port, another host or user info breaks the match, and a null URL gives false.
    assertTrue(DarleAuthActivity.sameOrigin("https://id.example/a", "https://id.example"));
    assertTrue(DarleAuthActivity.sameOrigin("http://127.0.0.1:8787/a", "http://127.0.0.1:8787"));
    assertFalse(DarleAuthActivity.sameOrigin("http://id.example/a", "http://id.example"));
    assertFalse(DarleAuthActivity.sameOrigin("https://id.example:443/a", "https://id.example"));
    assertFalse(DarleAuthActivity.sameOrigin("https://other.example/a", "https://id.example"));
    assertFalse(DarleAuthActivity.sameOrigin("https://user@id.example/a", "https://id.example"));
    assertFalse(DarleAuthActivity.sameOrigin(null, "https://id.example"));
  }

  @Test
  public void callbackIsOnlyTheAppSchemePathWithoutAuthorityOrFragment() {
    assertTrue(DarleAuthActivity.callback(Uri.parse(CALLBACK)));
    assertFalse(DarleAuthActivity.callback(Uri.parse("app.darle.mobile://auth/callback")));
    assertFalse(DarleAuthActivity.callback(Uri.parse(CALLBACK + "#x")));
    assertFalse(DarleAuthActivity.callback(Uri.parse("app.darle.mobile:/auth/other")));
    assertFalse(DarleAuthActivity.callback(Uri.parse("https://id.example/auth/callback")));
  }

  @Test
  public void subframeCallbackIsBlockedWithoutStartingTheApp() {
    Screen screen = new Screen(URL, ISSUER);
    // A callback asked for by a subframe is blocked, but it neither starts MainActivity nor closes
    // the screen.
    assertTrue(screen.client.shouldOverrideUrlLoading(screen.web, request(CALLBACK, false)));
    assertNull(shadowOf(screen.activity).getNextStartedActivity());
    assertFalse(screen.activity.isFinishing());
  }

  /** The sign-in screen started with its extras, and the views and WebView client it set up. */
  static final class Screen {
    final DarleAuthActivity activity;
    final WebView web;
    final ViewGroup notice;
    final WebViewClient client;

    Screen(String url, String issuer) {
      ActivityController<DarleAuthActivity> controller = Robolectric.buildActivity(DarleAuthActivity.class,
          new Intent().putExtra("url", url).putExtra("issuer", issuer)).setup();
      activity = controller.get();
      // The content view's first child is a layer holding the WebView at index 0 and the notice at
      // index 1; these positions tie the test to that layout.
      ViewGroup layer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      web = (WebView) layer.getChildAt(0);
      notice = (ViewGroup) layer.getChildAt(1);
      client = shadowOf(web).getWebViewClient();
    }

    String message() {
      // The notice's first child holds its message text.
      return ((TextView) notice.getChildAt(0)).getText().toString();
    }
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; the rest is a plain GET with no gesture, redirect
    // or headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
