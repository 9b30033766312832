package com.jalvemex.recorder.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance() throws there, and Capacitor's bridge calls it at start).
 * Registered in robolectric.properties. It keeps the client that the bridge sets.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller INSTANCE = new Controller();

    @Implementation
    public static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    private static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Gives null in this stub, whereas the controller of a real WebView provider returns a
            // settings object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
