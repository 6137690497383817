/*
 * Tests how the app answers web requests from its bundled pack: which requests the cached manifest
 * lets Pack.open serve locally, when home may come from the pack, and how the manifest is fetched,
 * cached in pack-live.json, withdrawn and retried. Each test launches MainActivity through
 * App.launch, and most first wait for pack-live.json, because the served answers depend on that
 * cached manifest. SiteStub can be pointed at a temporary folder built by siteWith to change what
 * the manifest fetch finds. The private lastRefresh field is reset through reflection so a refresh
 * runs without waiting, and PackRule's pure helpers are checked directly at the end.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import eu.garrodex.ciblesmart.stubs.ShadowServiceWorkerController;
import eu.garrodex.ciblesmart.stubs.SiteStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PackTest {

    static final String HOME = MainActivity.HOME;

    @Rule public TemporaryFolder site = new TemporaryFolder();

    /**
     * Reads the whole stream as UTF-8, which consumes it, so each response can be read this way
     * only once.
     */
    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    static boolean manifestCached(MainActivity act) throws Exception {
        // Polls through App.await until the start-up fetch has written its copy into the files
        // dir, returning false if the file never appears.
        return App.await(() -> new File(act.getFilesDir(), "pack-live.json").exists());
    }

    /** A site folder whose app/pack.json holds the given text (none when null). */
    File siteWith(String packJson) throws Exception {
        // newFolder fails if "app" already exists, so siteWith can be called once per test; the
        // rule deletes the folder afterwards.
        File app = site.newFolder("app");
        // With null the folder holds no pack.json, standing for a withdrawn manifest.
        if (packJson != null) Files.write(new File(app, "pack.json").toPath(), packJson.getBytes("UTF-8"));
        return site.getRoot();
    }

    @Test
    public void currentPagesAndFilesAreServedFromTheApk() throws Exception {
        MainActivity act = App.launch(null).get();
        assertTrue(manifestCached(act));
        WebViewClient client = shadowOf(act.web).getWebViewClient();
        // The page goes through the WebView client, as a navigation would, rather than through
        // Pack.open directly.
        WebResourceResponse page = client.shouldInterceptRequest(act.web, App.get(HOME + "regles"));
        String csp = page.getResponseHeaders().get("Content-Security-Policy");
        // The nonce is read back from the header, then must differ from the fixed value "regles01"
        // and appear on the inline script tag, so header and body are rewritten with the same
        // value.
        Matcher nonce = Pattern.compile("'nonce-([^']+)'").matcher(csp);
        assertTrue(nonce.find());
        assertNotEquals("regles01", nonce.group(1));
        assertTrue(body(page).contains("<script nonce=\"" + nonce.group(1) + "\">"));
        // Subresources are asked through the service-worker client the shadow exposes; "?v=1" is
        // the query the manifest vouches for, since "?v=2" is refused in the next test.
        WebResourceResponse file = ShadowServiceWorkerController.client
                .shouldInterceptRequest(App.get(HOME + "app.js?v=1"));
        assertEquals("text/javascript", file.getMimeType());
        assertTrue(body(file).contains("crqDemarrer"));
        assertNotNull(Pack.open(App.get(HOME + "app.js")));
    }

    @Test
    public void requestsTheManifestDoesNotVouchForGoToTheNetwork() throws Exception {
        App.launch(null).get();
        // Each of these must give null so the WebView goes to the network: another version, an
        // extra parameter, an unknown path, another host, a POST, and a Range request.
        assertNull(Pack.open(App.get(HOME + "app.js?v=2")));
        assertNull(Pack.open(App.get(HOME + "app.js?v=1&x=1")));
        assertNull(Pack.open(App.get(HOME + "regles?x=1")));
        assertNull(Pack.open(App.get(HOME + "inconnue")));
        assertNull(Pack.open(App.get("https://evil.example/regles")));
        assertNull(Pack.open(App.request(HOME + "regles", "POST", true, Collections.emptyMap())));
        assertNull(Pack.open(App.request(HOME + "app.js", "GET", false,
                Collections.singletonMap("Range", "bytes=0-9"))));
        // Home itself is not served while the network is up and no home load has failed.
        assertNull(Pack.open(App.get(HOME)));
    }

    @Test
    public void homeComesFromThePackOfflineOrAfterAFailedHomeLoad() throws Exception {
        MainActivity act = App.launch(null).get();
        assertTrue(manifestCached(act));
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default-network flag and the active network info are cleared, so the app sees
        // no network whichever of them it checks.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(body(Pack.open(App.get(HOME))).contains("<h1>Cible Smart</h1>"));
        // Even offline, home with a query string is not in the pack.
        assertNull(Pack.open(App.get(HOME + "?utm=1")));
    }

    @Test
    public void failedHomeLoadServesHomeFromThePackOnce() throws Exception {
        MainActivity act = App.launch(null).get();
        // Home is refused at first; fallBackHome returns true once for home and makes open serve
        // it, then returns false on a second call and for any other path.
        assertNull(Pack.open(App.get(HOME)));
        assertTrue(Pack.fallBackHome(android.net.Uri.parse(HOME)));
        assertNotNull(Pack.open(App.get(HOME)));
        assertFalse(Pack.fallBackHome(android.net.Uri.parse(HOME)));
        assertFalse(Pack.fallBackHome(android.net.Uri.parse(HOME + "regles")));
    }

    @Test
    public void manifestIsFetchedAtStartAndCached() throws Exception {
        MainActivity act = App.launch(null).get();
        assertTrue(manifestCached(act));
        // The cached file must hold exactly the text of the stubs' pack.json, compared as UTF-8
        // strings.
        assertEquals(new String(Files.readAllBytes(new File("stubs/site/app/pack.json").toPath()), "UTF-8"),
                new String(Files.readAllBytes(new File(act.getFilesDir(), "pack-live.json").toPath()), "UTF-8"));
    }

    /** When the pack last started a manifest fetch (Pack.lastRefresh). */
    static java.lang.reflect.Field lastRefresh() throws Exception {
        // The field is private and static, so it is made accessible and later read and set with a
        // null instance.
        java.lang.reflect.Field last = Pack.class.getDeclaredField("lastRefresh");
        last.setAccessible(true);
        return last;
    }

    /** Lets the next refreshIfOld fetch at once, as ten minutes later. */
    static void tenMinutesLater() throws Exception {
        // Zero puts the last fetch at the epoch, so any age check in refreshIfOld passes.
        lastRefresh().set(null, 0L);
    }

    @Test
    public void withdrawnManifestEmptiesItAndDeletesTheCache() throws Exception {
        MainActivity act = App.launch(null).get();
        assertTrue(manifestCached(act));
        // The site now has no pack.json; the refresh must delete the cached copy, after which
        // pages are no longer served from the pack.
        SiteStub.serve(siteWith(null));
        tenMinutesLater();
        Pack.refreshIfOld();
        assertTrue(App.await(() -> !new File(act.getFilesDir(), "pack-live.json").exists()));
        assertNull(Pack.open(App.get(HOME + "regles")));
    }

    @Test
    public void failedFetchIsRetriedAtTheNextResumeAndRecentOnesAreNot() throws Exception {
        ActivityController<MainActivity> c = App.launch(null);
        File cache = new File(c.get().getFilesDir(), "pack-live.json");
        assertTrue(manifestCached(c.get()));
        // The cache is deleted, but the start-up fetch is recent, so this resume must not refetch
        // and the file is still missing after 300 ms.
        cache.delete();
        c.pause().resume();
        Thread.sleep(300);
        assertFalse(cache.exists());
        // Text that is not JSON makes the next fetch fail.
        SiteStub.serve(siteWith("{pas du json"));
        tenMinutesLater();
        c.pause().resume();
        // Waits until lastRefresh reads 0 again, which shows a failed fetch clears the timestamp
        // so the next resume retries; a reflection error counts as not yet.
        assertTrue(App.await(() -> { try { return lastRefresh().getLong(null) == 0; } catch (Exception e) { return false; } }));
        assertFalse(cache.exists());
        // Back to the stubs' own site, the very next resume retries and the manifest is cached
        // again.
        SiteStub.serve(null);
        c.pause().resume();
        assertTrue(manifestCached(c.get()));
    }

    @Test
    public void serveRuleNeedsEqualHashesNoGateAndTheRightVersion() {
        // serve takes two hashes, two versions and a gate flag: equal hashes with either version
        // null pass, while unequal hashes, both hashes null, versions "2" and "3", or the flag set
        // all fail.
        assertTrue(PackRule.serve("h1", "h1", null, "3", false));
        assertTrue(PackRule.serve("h1", "h1", "3", null, false));
        assertFalse(PackRule.serve("h1", "h2", null, null, false));
        assertFalse(PackRule.serve(null, null, null, null, false));
        assertFalse(PackRule.serve("h1", "h1", "2", "3", false));
        assertFalse(PackRule.serve("h1", "h1", null, null, true));
        // key drops the leading slash, so "/" and null both give "" and "/js/app.js" gives
        // "js/app.js".
        assertEquals("", PackRule.key("/"));
        assertEquals("", PackRule.key(null));
        assertEquals("js/app.js", PackRule.key("/js/app.js"));
    }
}
