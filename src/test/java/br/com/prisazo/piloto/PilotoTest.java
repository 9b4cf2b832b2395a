/*
 * Drives the launched Piloto activity under Robolectric and checks how it wires its WebView.
 * Before each test, launch() starts the launcher activity through Inicio. It then keeps the
 * WebView, its shadow, its WebViewClient, its parent root and the retry panel. Tests call the
 * client's callbacks directly with requests built by hand. They then check the WebView and panel
 * visibility, the last loaded URL, back navigation, inset padding and lifecycle forwarding.
 */
package br.com.prisazo.piloto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PilotoTest {
    private static final String APP = "https://servidor.example/app";
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView web;
    private ShadowWebView shadow;
    private WebViewClient client;
    private ViewGroup root, panel;

    /**
     * Every test gets a fresh activity; the panel is read as the root's second child, the same
     * layout that Inicio.start relies on.
     */
    @Before public void launch() throws Exception {
        controller = Inicio.launch(); activity = controller.get();
        web = Inicio.find(activity.getWindow().getDecorView()); shadow = Shadows.shadowOf(web);
        client = shadow.getWebViewClient();
        root = (ViewGroup) web.getParent(); panel = (ViewGroup) root.getChildAt(1);
    }

    /**
     * Only the URL and the main-frame flag vary; the rest is fixed as a plain GET with no headers,
     * no redirect and no gesture.
     */
    private static WebResourceRequest request(String url, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The error state: the WebView is gone and the panel shows its title, message and retry button
     * as children 0, 1 and 2, with exactly these texts.
     */
    private void assertPanel() {
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("No caminho", ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals("Não foi possível abrir o piloto. Confira a conexão e tente de novo.",
            ((TextView) panel.getChildAt(1)).getText().toString());
        assertEquals("Tentar de novo", ((Button) panel.getChildAt(2)).getText().toString());
    }

    @Test public void launchShowsTheAppSecurely() {
        assertTrue(activity instanceof Piloto);
        // A nonzero result means FLAG_SECURE is set among the window flags.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(APP, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test public void urlPolicyCancelsAndForbidsWhatDestinoRefuses() throws Exception {
        // Only a main-frame navigation under /app returns false and lets the WebView load it; the
        // same URL from a subframe, a main-frame path outside /app and another host are all
        // overridden.
        assertFalse(client.shouldOverrideUrlLoading(web, request(APP + "/rota", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(APP + "/rota", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://servidor.example/login", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://outro.example/app", true)));
        // A null result lets the WebView fetch the resource itself; this covers a same-origin
        // subresource and the app page.
        assertNull(client.shouldInterceptRequest(web, request("https://servidor.example/logo.png", false)));
        assertNull(client.shouldInterceptRequest(web, request(APP, true)));
        for (WebResourceRequest refused : new WebResourceRequest[] {
                request("https://outro.example/logo.png", false), request("https://servidor.example/login", true)}) {
            WebResourceResponse response = client.shouldInterceptRequest(web, refused);
            assertEquals(403, response.getStatusCode());
            assertEquals("Forbidden", response.getReasonPhrase());
            // The refused response has an empty body, so the first read() returns -1 at once.
            assertEquals(-1, response.getData().read());
        }
    }

    @Test public void mainFrameFailuresShowThePanelAndRetryReopens() {
        // An error on a subresource leaves the page showing; only the main-frame error on the next
        // call switches to the panel.
        client.onReceivedError(web, request(APP + "/logo.png", false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(web, request(APP, true), null);
        assertPanel();
        // Loading about:blank first means the later APP check can only pass if the retry click
        // reloaded the app.
        web.loadUrl("about:blank");
        panel.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(APP, shadow.getLastLoadedUrl());
        // A main-frame HTTP error also shows the panel; both error callbacks are given a null
        // error object.
        client.onReceivedHttpError(web, request(APP, true), null);
        assertPanel();
        panel.getChildAt(2).performClick();
        // After a retry, a page that finishes at a URL outside /app brings the panel back.
        client.onPageFinished(web, "https://servidor.example/login");
        assertPanel();
    }

    /**
     * With history, back calls goBack once and keeps the activity; once the panel shows, back
     * finishes the activity and the goBack count stays at 1.
     */
    @Test public void backWalksHistoryUnlessThePanelShows() {
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        client.onReceivedError(web, request(APP, true), null);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test public void backWithoutHistoryFinishes() {
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void lifecycleReachesTheWebViewAndInsetsPadTheRoot() {
        // The system bars give 1, 2, 3, 4 and the IME gives bottom 9; the expected padding is 1,
        // 2, 3, 9, so the IME's bottom replaces the bar's 4 and the other sides come from the
        // bars.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 9)).build());
        assertEquals(Insets.of(1, 2, 3, 9),
            Insets.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
        // Pausing and resuming the activity must reach the WebView's own onPause and onResume.
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadow.wasOnResumeCalled());
        // Destroying the activity must remove the WebView from its parent and call its destroy.
        controller.pause().stop().destroy();
        assertNull(web.getParent());
        assertTrue(shadow.wasDestroyCalled());
    }
}
