// Stand-in for the WebView provider behind ServiceWorkerController, which Robolectric lacks: a
// Robolectric shadow whose getInstance() returns a controller that keeps the client it is handed.
package eu.garrodex.ciblesmart.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /** The client the app handed in, so that tests can drive the service worker's requests. */
    public static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override public void setServiceWorkerClient(ServiceWorkerClient c) {
                client = c;
            }
        };
    }
}
