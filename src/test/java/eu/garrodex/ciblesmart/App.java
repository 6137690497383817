package eu.garrodex.ciblesmart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import eu.garrodex.ciblesmart.stubs.ShadowWebViewDelegate;
import eu.garrodex.ciblesmart.stubs.SiteStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Test helpers: the app launched as Android would, and the page's side of the WebView. */
final class App {

    private App() {
    }

    /** Launches MainActivity with the site's stand-in serving stubs/site/ and a fresh pack state. */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        SiteStub.start();
        SiteStub.serve(null);
        for (String f : new String[] {"lastRefresh", "live", "netFailed"}) {
            Field field = Pack.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, field.getType() == long.class ? 0L : field.getType() == boolean.class ? false : null);
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(Intent.ACTION_MAIN)).setup();
        // The start's update check answers within the test, not in the next one's looper.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("maj")));
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Runs the main looper until cond holds, letting the app's background threads work (10 s at most). */
    static boolean await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper's due tasks and returns the scripts the app sent the page since the last call. */
    static List<String> js(WebView web) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = ((ShadowWebViewDelegate) Shadow.extract(web)).scripts;
        List<String> out = new ArrayList<>(scripts);
        scripts.clear();
        return out;
    }

    /** The journal as written to the app's storage. */
    static String journal(MainActivity act) throws Exception {
        AppLog.flushSoon();
        File f = new File(act.getFilesDir(), AppLog.FICHIER);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceRequest get(String url) {
        return request(url, "GET", true, Collections.emptyMap());
    }
}
