/*
 * Robolectric tests drive MainActivity through its WebView client, chrome client, download
 * listener, key handling and incoming intents. They check what it loads, starts, grants, denies or
 * writes to the journal. Each test launches a fresh activity with App.launch and reads the results
 * through Robolectric shadows: the last loaded URL, the next started activity, the last permission
 * request, and the journal file that App.journal flushes first. The nested Media class and the
 * FAILED error play the page's and the network's side of these calls.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    static final String HOME = MainActivity.HOME;

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static String loaded(MainActivity act) {
        return shadowOf(act.web).getLastLoadedUrl();
    }

    /** The page's side of a camera or microphone request. */
    static class Media extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Media(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /**
     * A fixed network error handed to onReceivedError. Only its presence matters to these tests.
     */
    static final WebResourceError FAILED = new WebResourceError() {
        @Override public int getErrorCode() { return -2; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void deepLinksLoadOurAddressesOnly() throws Exception {
        // A view intent for one of our addresses is loaded as given.
        ActivityController<MainActivity> c = App.launch(view(HOME + "regles"));
        assertEquals(HOME + "regles", loaded(c.get()));
        // A new intent for a foreign host leaves the page unchanged; launching with one loads HOME
        // instead.
        c.newIntent(view("https://evil.example/piege"));
        assertEquals(HOME + "regles", loaded(c.get()));
        c.newIntent(view(HOME + "parties/7"));
        assertEquals(HOME + "parties/7", loaded(c.get()));
        assertEquals(HOME, loaded(App.launch(view("https://evil.example/")).get()));
    }

    @Test
    public void loginGoesThroughTheBrowserAndASecretServesOneReturn() throws Exception {
        ActivityController<MainActivity> c = App.launch(null);
        MainActivity act = c.get();
        // Opening auth.php is taken out of the WebView (returns true) and handed to another
        // activity.
        assertTrue(shadowOf(act.web).getWebViewClient()
                .shouldOverrideUrlLoading(act.web, App.get(HOME + "auth.php?p=jeu")));
        Uri out = shadowOf(act).getNextStartedActivity().getData();
        // The secret is read from the "auth" preferences after the app has created it.
        String secret = act.getSharedPreferences("auth", 0).getString("secret", "");
        // Hex form of the SHA-256 digest: 32 bytes at two lowercase hex digits each give 64
        // characters.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8")))
            hash.append(String.format("%02x", b));
        // The outgoing address carries "p" unchanged and the secret's hash as "appli", never the
        // secret itself.
        assertEquals(64, secret.length());
        assertEquals("jeu", out.getQueryParameter("p"));
        assertEquals(hash.toString(), out.getQueryParameter("appli"));
        // The return intent loads auth.php with the code as "retour" and the secret as "v". The
        // same return a second time gets an empty "v", so one secret serves one return only.
        c.newIntent(view("ciblesmart://auth?code=X1"));
        assertEquals(HOME + "auth.php?retour=X1&v=" + secret, loaded(act));
        c.newIntent(view("ciblesmart://auth?code=X1"));
        assertEquals(HOME + "auth.php?retour=X1&v=", loaded(act));
    }

    @Test
    public void foreignLinksGoToAnotherAppAndOursStay() throws Exception {
        MainActivity act = App.launch(null).get();
        WebViewClient client = shadowOf(act.web).getWebViewClient();
        // Our own pages stay in the WebView (false). A foreign https page is handed to another
        // activity with the same address.
        assertFalse(client.shouldOverrideUrlLoading(act.web, App.get(HOME + "regles")));
        assertTrue(client.shouldOverrideUrlLoading(act.web, App.get("https://evil.example/x")));
        assertEquals("https://evil.example/x", shadowOf(act).getNextStartedActivity().getDataString());
        // A plain-http address on the club's host is also taken out of the WebView, and the last
        // loaded URL stays HOME.
        assertTrue(client.shouldOverrideUrlLoading(act.web, App.get("http://www.club-target.example/")));
        assertEquals(HOME, loaded(act));
    }

    @Test
    @Config(qualifiers = "fr")
    public void failedHomeReloadsOnceThenOtherFailuresShowTheOfflinePage() throws Exception {
        MainActivity act = App.launch(null).get();
        WebViewClient client = shadowOf(act.web).getWebViewClient();
        // A failed sub-resource (mainFrame false) does not count as a page failure.
        client.onReceivedError(act.web, App.request(HOME + "logo.png", "GET", false, null), FAILED);
        act.web.loadUrl(HOME + "regles");
        client.onReceivedError(act.web, App.get(HOME), FAILED);
        // Idles the main looper once, so that a posted reload has run before the checks.
        App.await(() -> true);
        // The first failure of HOME reloads HOME and shows no offline page. The second one shows
        // the offline HTML, with a retry link back to HOME.
        assertEquals(HOME, loaded(act));
        assertNull(shadowOf(act.web).getLastLoadDataWithBaseURL());
        client.onReceivedError(act.web, App.get(HOME), FAILED);
        String page = shadowOf(act.web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Pas de connexion au serveur Cible Smart."));
        assertTrue(page.contains("<a href='" + HOME + "'"));
        assertTrue(page.contains("Réessayer"));
    }

    @Test
    public void cameraAndMicrophoneOnlyForOurOriginAfterAndroidsDialog() throws Exception {
        MainActivity act = App.launch(null).get();
        WebChromeClient chrome = shadowOf(act.web).getWebChromeClient();
        Media foreign = new Media("https://evil.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Media midi = new Media(HOME, PermissionRequest.RESOURCE_MIDI_SYSEX);
        // A foreign origin is denied, and so is a MIDI request from our own origin.
        chrome.onPermissionRequest(foreign);
        chrome.onPermissionRequest(midi);
        assertTrue(foreign.denied && midi.denied);
        Media both = new Media(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        // Camera, microphone and protected media ID together open Android's permission dialog
        // under REQ_MEDIA.
        chrome.onPermissionRequest(both);
        assertEquals(MainActivity.REQ_MEDIA, shadowOf(act).getLastRequestedPermission().requestCode);
        // While that dialog is pending, a further request is denied at once.
        Media second = new Media(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(second);
        assertTrue(second.denied);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        act.onRequestPermissionsResult(MainActivity.REQ_MEDIA,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After Android grants both permissions, only camera and microphone are granted to the
        // page; the protected media ID is dropped.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
        // Once the permission is already held, a request is granted without any dialog.
        Media held = new Media(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, held.granted);
    }

    @Test
    public void refusedDialogDeniesTheRequest() throws Exception {
        MainActivity act = App.launch(null).get();
        Media cam = new Media(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(act.web).getWebChromeClient().onPermissionRequest(cam);
        // Empty result arrays, as when the dialog is dismissed, deny the pending request and grant
        // nothing.
        act.onRequestPermissionsResult(MainActivity.REQ_MEDIA, new String[0], new int[0]);
        assertTrue(cam.denied);
        assertNull(cam.granted);
    }

    @Test
    public void customViewCoversTheWindowAndBackLeavesItThenGoesBack() throws Exception {
        MainActivity act = App.launch(null).get();
        View video = new View(act);
        int[] hidden = {0};
        // The custom view is added to the window's decor view. The callback counts how many times
        // the page is told the view has closed.
        shadowOf(act.web).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertSame(act.getWindow().getDecorView(), video.getParent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back removes the custom view and calls the callback once, without going back
        // in history. The next Back, with history available, calls goBack.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(0, shadowOf(act.web).getGoBackInvocations());
        shadowOf(act.web).setCanGoBack(true);
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(act.web).getGoBackInvocations());
    }

    @Test
    public void downloadsGoToTheDownloadManagerAndRefusalsAreLogged() throws Exception {
        MainActivity act = App.launch(null).get();
        // An https link on our host is queued in DownloadManager with its address unchanged.
        shadowOf(act.web).getDownloadListener().onDownloadStart(HOME + "docs/regles.pdf", "ua",
                "attachment", "application/pdf", 1200);
        DownloadManager dm = (DownloadManager) act.getSystemService(MainActivity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(HOME + "docs/regles.pdf"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        // An ftp address is not queued; the refusal is written to the journal under category
        // "telechargement".
        shadowOf(act.web).getDownloadListener().onDownloadStart("ftp://x.example/a.pdf", "ua", "", "", 1);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(App.journal(act).contains("\"cat\":\"telechargement\""));
    }

    /**
     * The limit -1 keeps trailing empty parts, so a match at the very end still counts. For
     * example, "a,b," split on "," gives ["a","b",""], and 3 - 1 = 2.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void journalKeepsJsErrorsOnceEachAndFortyAtMostServerErrorsAndLostRenderer() throws Exception {
        MainActivity act = App.launch(null).get();
        WebChromeClient chrome = shadowOf(act.web).getWebChromeClient();
        // 45 distinct JS errors, then a repeat of "erreur 0" and one LOG-level message.
        for (int i = 0; i < 45; i++)
            chrome.onConsoleMessage(new ConsoleMessage("erreur " + i, "app.js", i, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("erreur 0", "app.js", 0, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("note", "app.js", 1, ConsoleMessage.MessageLevel.LOG));
        WebViewClient client = shadowOf(act.web).getWebViewClient();
        // A 503 on our page, a 500 from a foreign host and a 404 on our page: only one HTTP entry
        // is logged, the 503, labelled as a page error.
        client.onReceivedHttpError(act.web, App.get(HOME + "scores"),
                new WebResourceResponse("text/html", "utf-8", 503, "KO", null, null));
        client.onReceivedHttpError(act.web, App.get("https://evil.example/"),
                new WebResourceResponse("text/html", "utf-8", 500, "KO", null, null));
        client.onReceivedHttpError(act.web, App.get(HOME + "absent"),
                new WebResourceResponse("text/html", "utf-8", 404, "KO", null, null));
        String log = App.journal(act);
        // At most 40 JS entries are kept, and a repeated error is logged once.
        assertEquals(40, count(log, "\"cat\":\"js\""));
        assertEquals(1, count(log, "\"msg\":\"erreur 0\""));
        assertEquals(1, count(log, "HTTP "));
        assertTrue(log.contains("HTTP 503 (page)"));

        // Returning true reports the lost renderer as handled. The file is then read without
        // calling flushSoon, so the crash entry must already be on disk.
        assertTrue(client.onRenderProcessGone(act.web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        File f = new File(act.getFilesDir(), AppLog.FICHIER);
        assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("moteur de la page planté"));
    }

    static KeyEvent key(int code) {
        // A key-down event from a keyboard source (device 1, no repeat), so the activity sees it
        // as coming from a hardware keyboard.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD);
    }

    @Test
    public void hardwareKeysReachThePageAndTheFirstFiveAreLogged() throws Exception {
        MainActivity act = App.launch(null).get();
        WebView web = act.web;
        View other = new View(act);
        other.setFocusable(true);
        other.setFocusableInTouchMode(true);
        ((android.view.ViewGroup) act.findViewById(android.R.id.content)).addView(other);
        App.await(() -> true);
        // Focus is moved to another view first, to show that a typed key brings it back to the
        // WebView.
        other.requestFocus();
        assertFalse(web.hasFocus());
        act.dispatchKeyEvent(key(KeyEvent.KEYCODE_A));
        assertTrue(web.hasFocus());
        // After the first key, six more letters and a volume key are dispatched, yet the journal
        // holds only five hardware-key entries.
        for (int i = 0; i < 6; i++) act.dispatchKeyEvent(key(KeyEvent.KEYCODE_B));
        act.dispatchKeyEvent(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, count(App.journal(act), "clavier-materiel"));
    }

    @Test
    public void isOursTakesOnlyHttpsOnTheClubsHosts() {
        // Only https on the club's hosts is accepted. Plain http, a longer host that merely starts
        // with the club's name, and the app's own scheme are all refused.
        assertTrue(MainActivity.isOurs(Uri.parse("https://club-target-be.example/a")));
        assertFalse(MainActivity.isOurs(Uri.parse("http://www.club-target.example/")));
        assertFalse(MainActivity.isOurs(Uri.parse("https://www.club-target.example.evil.example/")));
        assertFalse(MainActivity.isOurs(Uri.parse("ciblesmart://auth?code=1")));
    }
}
