/*
 * Shows a sign-in page in its own WebView, which may only load pages on the issuer's origin; the
 * start URL and issuer arrive as intent extras. The first main-frame navigation to the app's
 * callback URI is handed to MainActivity as a VIEW intent, and this activity then finishes. A
 * notice panel over the WebView shows a loading message, or an error with retry and back buttons,
 * and hides once an issuer page becomes visible. WebView state is saved and restored across
 * recreation, so a restored page skips the initial load.
 */
package app.darle.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DarleAuthActivity extends Activity {
    /**
     * Static, so the data directory suffix is set only on the first creation in the process, since
     * WebView accepts it only before any WebView has been created.
     */
    private static boolean webConfigured;
    private WebView web;
    private LinearLayout notice;
    private TextView message;
    private Button retry;
    private String initialUrl;
    private String issuer;
    /**
     * Set once the callback has been handed off; after that, further callback navigations and
     * main-frame load errors are ignored.
     */
    private boolean returning;

    static boolean sameOrigin(String value, String expected) {
        try {
            Uri url = Uri.parse(value);
            Uri account = Uri.parse(expected);
            boolean secure = "https".equals(url.getScheme()) || "http".equals(url.getScheme())
                    && ("localhost".equals(url.getHost()) || "127.0.0.1".equals(url.getHost()));
            return secure && url.getUserInfo() == null && url.getHost() != null
                    && url.getScheme().equals(account.getScheme())
                    && url.getHost().equals(account.getHost())
                    && url.getPort() == account.getPort();
        } catch (Exception ignored) {
            // Any exception during parsing or comparison counts as a mismatch.
            return false;
        }
    }

    /**
     * Matches only the custom scheme with no authority, such as
     * app.darle.mobile:/auth/callback?code=x. With a double slash, auth becomes the authority and
     * the path becomes /callback, so that form fails.
     */
    static boolean callback(Uri url) {
        return "app.darle.mobile".equals(url.getScheme()) && url.getAuthority() == null
                && "/auth/callback".equals(url.getPath()) && url.getFragment() == null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The same surface colour backs the bars, container, WebView and notice, so no contrasting
        // gap shows while pages load.
        int surface = Color.rgb(252, 247, 249);
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setNavigationBarContrastEnforced(false);
        initialUrl = getIntent().getStringExtra("url");
        issuer = getIntent().getStringExtra("issuer");
        // The plugin checks the same pair, but the activity checks again before building any view;
        // a mismatch or a missing extra finishes it at once.
        if (!sameOrigin(initialUrl, issuer)) {
            finish();
            return;
        }
        if (!webConfigured) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix("darle-auth");
            webConfigured = true;
        }
        // Remote debugging of web contents is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(surface);
        // Pads the container by the system bars and, from API 30, the keyboard, so the page and
        // notice stay clear of them; the insets are passed on unconsumed.
        layer.setOnApplyWindowInsetsListener((view, window) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets inset = window.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            } else {
                view.setPadding(window.getSystemWindowInsetLeft(),
                        window.getSystemWindowInsetTop(),
                        window.getSystemWindowInsetRight(),
                        window.getSystemWindowInsetBottom());
            }
            return window;
        });
        web = new WebView(this);
        web.setBackgroundColor(surface);
        WebSettings settings = web.getSettings();
        // Scripts and DOM storage are enabled for the sign-in page, while file and content access,
        // mixed content and extra windows are off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        layer.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The notice fills the layer and is added after the WebView, so it covers the page until
        // it is hidden.
        notice = new LinearLayout(this);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(dp(24), dp(24), dp(24), dp(24));
        notice.setBackgroundColor(surface);
        message = new TextView(this);
        message.setTextSize(16);
        message.setTextColor(Color.rgb(56, 43, 52));
        message.setGravity(Gravity.CENTER);
        notice.addView(message);
        retry = new Button(this);
        retry.setText("Повторить");
        // Retry reloads the original start URL, not the page that failed.
        retry.setOnClickListener(value -> load());
        notice.addView(retry);
        Button close = new Button(this);
        close.setText("Назад");
        close.setOnClickListener(value -> finish());
        notice.addView(close);
        layer.addView(notice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layer);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation. Callback URIs in the main frame are always
            // cancelled and forwarded once; any other URL, including a callback in a subframe,
            // loads only when it is on the issuer's origin.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (request.isForMainFrame() && callback(url)) {
                    if (!returning) {
                        returning = true;
                        Intent intent = new Intent(DarleAuthActivity.this, MainActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(url);
                        // CLEAR_TOP with SINGLE_TOP delivers the callback to an existing
                        // MainActivity instead of stacking a new one, and clears anything above
                        // it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                    return true;
                }
                return !sameOrigin(url.toString(), issuer);
            }

            public void onPageCommitVisible(WebView view, String url) {
                // Only pages on the issuer's origin hide the notice; otherwise the loading or
                // error text stays up.
                if (sameOrigin(url, issuer)) notice.setVisibility(View.GONE);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored, and once returning, errors no longer bring the
                // notice back.
                if (request.isForMainFrame() && !returning) {
                    message.setText("Не удалось загрузить вход. Проверьте подключение к интернету.");
                    retry.setVisibility(View.VISIBLE);
                    notice.setVisibility(View.VISIBLE);
                }
            }
        });
        // restoreState returns null when the bundle holds no WebView state, which falls back to a
        // fresh load; a successful restore only hides the notice.
        if (state == null || web.restoreState(state) == null) load();
        else notice.setVisibility(View.GONE);
    }

    private int dp(int value) {
        // Example: 24dp at density 2.75 becomes 66px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void load() {
        // Each load resets the notice to its loading form, hiding retry until an error shows it
        // again.
        message.setText("Открываем вход…");
        retry.setVisibility(View.GONE);
        notice.setVisibility(View.VISIBLE);
        web.loadUrl(initialUrl);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history before leaving the activity.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // web is null when onCreate finished early, so nothing is saved then.
        if (web != null) web.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onDestroy() {
        if (web != null) {
            web.stopLoading();
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
