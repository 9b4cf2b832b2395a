/*
 * Shows the pilot web app in one WebView and swaps to a native retry panel when the main page
 * fails. onCreate builds the fallback and configures the client before the first open, because
 * open and unavailable toggle both views. Every request passes through Destino: disallowed
 * main-frame navigations are cancelled and disallowed loads get an empty 403.
 */
package br.com.prisazo.piloto;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;

public final class Piloto extends Activity {
    /**
     * The start page must itself pass Destino.permite with app true, or onPageFinished would
     * switch straight to the fallback.
     */
    private static final String APP = Destino.ORIGEM + "/app";
    private static final int PAPER = Color.rgb(250, 248, 239), FOREST = Color.rgb(0, 88, 71);
    private WebView web;
    private LinearLayout fallback;
    private TextView message;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PAPER);
        // From Android R on, the window draws behind the system bars, so the root is padded by the
        // bar, cutout and keyboard insets. Returning CONSUMED stops children from applying them
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        WebView.setWebContentsDebuggingEnabled(false);

        web = new WebView(this); web.setBackgroundColor(PAPER);
        root.addView(web);
        // The fallback must exist before open runs, since open and the client callbacks change its
        // visibility.
        makeFallback(root); configure();
        // On Android 13 and later the dispatcher delivers back; older versions use onBackPressed,
        // and both end in back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        open();
    }

    private void makeFallback(FrameLayout root) {
        fallback = new LinearLayout(this); fallback.setOrientation(LinearLayout.VERTICAL);
        fallback.setGravity(Gravity.CENTER); fallback.setBackgroundColor(PAPER);
        // This is 24 dp in pixels, for example 72 px at density 3.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        fallback.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this); title.setText("No caminho");
        title.setTextSize(28); title.setTextColor(FOREST); title.setTypeface(Typeface.DEFAULT_BOLD);
        fallback.addView(title);
        message = new TextView(this); message.setPadding(0, pad, 0, pad);
        message.setGravity(Gravity.CENTER); message.setTextColor(Color.rgb(38, 59, 54));
        message.setTextSize(17); fallback.addView(message);
        Button retry = new Button(this); retry.setText("Tentar de novo"); retry.setAllCaps(false);
        retry.setTextColor(Color.WHITE); retry.setBackgroundTintList(ColorStateList.valueOf(FOREST));
        retry.setOnClickListener(view -> open());
        fallback.addView(retry); root.addView(fallback);
    }

    private void open() {
        fallback.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(APP);
    }

    private void unavailable() {
        message.setText("Não foi possível abrir o piloto. Confira a conexão e tente de novo.");
        web.setVisibility(View.GONE); fallback.setVisibility(View.VISIBLE);
        // Announcing the text lets screen-reader users hear about the failure without moving
        // focus.
        message.announceForAccessibility(message.getText());
    }

    private void configure() {
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // With LOAD_NO_CACHE every load goes to the network, so offline use ends in
        // onReceivedError and the fallback.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false); s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Service workers cannot fetch from the network, and this WebView refuses third-party
        // cookies.
        ServiceWorkerController.getInstance().getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        web.setDownloadListener((url, agent, disposition, mime, length) -> { });
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation. Every subframe navigation is cancelled, and a
            // main-frame one proceeds only under /app on the origin.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest where) {
                return !where.isForMainFrame() || !Destino.permite(where.getUrl().toString(), true);
            }
            // A null result lets the load go ahead. Otherwise the request gets an empty 403.
            // Subresources only need the same origin, while main-frame documents also need the
            // /app path.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest where) {
                return Destino.permite(where.getUrl().toString(), where.isForMainFrame()) ? null :
                    new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures switch to the fallback, so a broken image or script
                // leaves the page up.
                if (r.isForMainFrame()) unavailable();
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) {
                if (r.isForMainFrame()) unavailable();
            }
            @Override public void onPageFinished(WebView v, String current) {
                // Rechecks the finished URL, so a page that ended outside /app, for example
                // through a redirect, is replaced by the fallback.
                if (!Destino.permite(current, true)) unavailable();
            }
        });
    }

    private void back() {
        // While the fallback shows, back closes the activity instead of walking a history the user
        // cannot see.
        if (fallback.getVisibility() != View.VISIBLE && web.canGoBack()) web.goBack(); else finish();
    }

    @Override public void onBackPressed() { back(); }
    /**
     * flush writes the cookie store to disk, so cookies survive if the process is killed while
     * paused.
     */
    @Override protected void onPause() { web.onPause(); CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }
    /**
     * The WebView is detached from the root first because destroy expects a view that is no longer
     * in the hierarchy.
     */
    @Override protected void onDestroy() {
        ((FrameLayout) web.getParent()).removeView(web);
        web.destroy(); super.onDestroy();
    }
}
