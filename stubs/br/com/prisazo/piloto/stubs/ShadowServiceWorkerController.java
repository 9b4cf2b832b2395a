/*
 * Stand-in for the host: Robolectric has no shadow of android.webkit.ServiceWorkerController, whose
 * getInstance() needs a real WebView provider. This shadow hands out one controller whose service
 * worker settings keep what they are given. Registered by shadows= in robolectric.properties.
 */
package br.com.prisazo.piloto.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
        // The abstract class asks for every pair; Piloto only calls setBlockNetworkLoads.
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean content = true, file = true, block;
        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { content = allow; }
        @Override public boolean getAllowContentAccess() { return content; }
        @Override public void setAllowFileAccess(boolean allow) { file = allow; }
        @Override public boolean getAllowFileAccess() { return file; }
        @Override public void setBlockNetworkLoads(boolean flag) { block = flag; }
        @Override public boolean getBlockNetworkLoads() { return block; }
    };
    private static final ServiceWorkerController controller = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
    };

    @Implementation protected static ServiceWorkerController getInstance() { return controller; }
}
