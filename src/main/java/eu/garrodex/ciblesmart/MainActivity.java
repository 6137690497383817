package eu.garrodex.ciblesmart;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Coeur minimal de l'app : une WebView qui pointe sur le vrai site.
 *  Toute l'interface vient du serveur. */
public class MainActivity extends Activity {

    static final String HOME = "https://www.club-target.example/";

    WebView web;
    BleBridge ble;
    NativeSpeech speech;
    NativeTts tts;

    private View fullView;
    private WebChromeClient.CustomViewCallback fullDone;
    private PermissionRequest pendingMedia;
    private String[] pendingMediaResources;
    private NativePush push;
    Updater updater;

    static final int REQ_BLE = 41, REQ_MEDIA = 42, REQ_BT_ON = 43, REQ_SPEECH = 44;
    /** Erreurs JavaScript déjà transmises (une seule fois chacune : pas de rafale). */
    private final HashSet<String> jsSeen = new HashSet<>();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppLog.init(this);
        // Bandeaux Android sombres, assortis au fond de la page.
        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#0a0a0f"));
        w.setNavigationBarColor(Color.parseColor("#0a0a0f"));
        // Started before the WebView exists, because both interceptors below route every request
        // through Pack.open.
        Pack.start(this);
        web = new WebView(this);
        // Les requêtes du service worker passent elles aussi par le pack local.
        ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new ServiceWorkerClient() {
                    @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
                        return Pack.open(req);
                    }
                });
        // Fond sombre tant que la page n'est pas dessinée.
        web.setBackgroundColor(Color.parseColor("#0a0a0f"));
        // La WebView doit pouvoir prendre le focus pour recevoir les touches.
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        web.requestFocus();
        keepOutOfSystemBars();

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false); // sons et lectures
        ws.setAllowFileAccess(false);         // aucune page n'a besoin d'un fichier du téléphone
        ws.setAllowContentAccess(false);
        // Marque les visites faites depuis l'appli.
        ws.setUserAgentString(ws.getUserAgentString() + " CibleSmartApp/" + Updater.versionName(this));

        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept; third-party cookies are refused for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        ble = new BleBridge(this, web);
        web.addJavascriptInterface(ble, "CrqNativeBle");
        speech = new NativeSpeech(this, web);
        web.addJavascriptInterface(speech, "CrqNativeSpeech");
        tts = new NativeTts(this, web);
        web.addJavascriptInterface(tts, "CrqNativeTts");
        web.addJavascriptInterface(new NativeApp(this, web), "CrqNativeApp");
        web.addJavascriptInterface(new CamHttp(this, web), "CrqNativeCam");

        // Notifications : le relevé périodique n'est planifié que si un jeton existe déjà.
        push = new NativePush(this);
        web.addJavascriptInterface(push, "CrqNativePush");
        if (NativePush.hasToken(this)) PushJob.schedule(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        web.setDownloadListener((url, ua, disp, mime, len) -> {
            try {
                Uri u = Uri.parse(url);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // DownloadManager.Request rejects anything but http and https with an exception.
                // That case and any other failure is logged, not thrown.
                dm.enqueue(new DownloadManager.Request(u).setMimeType(mime)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setTitle(u.getLastPathSegment()));
            } catch (Exception e) {
                AppLog.log("warn", "telechargement", String.valueOf(e), "", url);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return Pack.open(req); // pack local si dispo, sinon réseau
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                if (push != null) push.onPage(url); // le pont est-il sur NOTRE page ?
                // Changer de page coupe la reconnaissance vocale en cours.
                speech.suspend();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Connexion (relais auth.php) : ouverte dans le navigateur du téléphone,
                // le retour se fait par l'adresse ciblesmart://auth.
                if (isOurs(u) && "/auth.php".equals(u.getPath()) && u.getQueryParameter("p") != null) {
                    openLogin(u);
                    return true;
                }
                // A foreign link never loads in the WebView. If no app can open it, the navigation
                // is still cancelled.
                if (isOurs(u)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { /* pas d'app */ }
                return true;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Failed images or scripts are ignored; only the main frame leads to a reload or
                // the offline page.
                if (!req.isForMainFrame()) return;
                // Le pack peut demander de recharger la même adresse plutôt que
                // d'afficher la page hors ligne.
                if (Pack.fallBackHome(req.getUrl())) {
                    String url = req.getUrl().toString();
                    // Posted, so the reload starts after this callback returns rather than inside
                    // it.
                    v.post(() -> v.loadUrl(url));
                    return;
                }
                AppLog.log("warn", "page", "chargement impossible : " + err.getDescription()
                        + " (code " + err.getErrorCode() + ")", "", req.getUrl().toString());
                showOffline();
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                // 5xx = NOTRE serveur en panne : seul le statut est noté, jamais le contenu.
                if (res.getStatusCode() >= 500 && isOurs(req.getUrl()))
                    AppLog.log("error", "page", "HTTP " + res.getStatusCode()
                            + (req.isForMainFrame() ? " (page)" : " (ressource)"), "", req.getUrl().toString());
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Plantage du processus de la page ou arrêt par Android pour
                // libérer de la mémoire : on note lequel et on recrée l'activité.
                AppLog.log("crash", "webview", d.didCrash()
                        ? "moteur de la page planté" : "moteur de la page arrêté par Android (mémoire)", "", v.getUrl());
                // Flushed before recreate() so the crash entry is not lost with the activity.
                AppLog.flushSoon();
                recreate();
                // Returning true tells the WebView the loss is handled; returning false would let
                // the app process be killed.
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                // uniquement NOS origines (vérifié dans askMedia)
                runOnUiThread(() -> askMedia(req));
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest req) {
                // Cleared only if the cancelled request is the one waiting, so a later pending
                // request is left alone.
                if (pendingMedia == req) { pendingMedia = null; pendingMediaResources = null; }
            }
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second custom view while one is shown is dismissed at once.
                if (fullView != null) { cb.onCustomViewHidden(); return; }
                fullView = view; fullDone = cb;
                ViewGroup root = (ViewGroup) getWindow().getDecorView();
                root.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            @Override public void onHideCustomView() { leaveFullscreen(); }
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Seules les ERREURS sont notées, une seule fois chacune et 40 au plus.
                String msg = m.message();
                // Size is tested before add, so after 40 distinct messages nothing more is stored
                // or logged. add() returns false for a repeat.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        && jsSeen.size() < 40 && jsSeen.add(msg))
                    AppLog.log("error", "js", msg, m.sourceId() + ":" + m.lineNumber(),
                            web.getUrl());
                // False keeps the default console handling.
                return false;
            }
        });

        Uri deep = getIntent() != null ? getIntent().getData() : null;
        // Restored state wins: a deep link in the launch intent is ignored on recreation, and a
        // state that can't be restored loads home. An auth return comes next, then one of our
        // addresses, else the home page.
        if (saved != null) {
            if (web.restoreState(saved) == null) web.loadUrl(L.home());
        } else if (!finishLogin(deep)) {
            web.loadUrl(deep != null && isOurs(deep) ? deep.toString() : L.home());
        }

        updater = new Updater(this);
        // Au démarrage : version du moteur Web et présence du Bluetooth LE.
        String moteur = "";
        try {
            PackageInfo pi = WebView.getCurrentWebViewPackage();
            if (pi != null) moteur = pi.packageName + " " + pi.versionName;
        } catch (Exception e) { /* moteur absent ou en mise à jour : rien à noter */ }
        AppLog.log("info", "demarrage", "lancement de l’appli"
                + (saved != null ? " (restauration)" : ""),
                "WebView : " + moteur + "\nBluetooth LE : "
                        + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE), "");
        updater.check(false);
    }

    /** La page chargée est-elle une page d'administration de notre site ?
     *  Sans adresse lisible, la réponse est non. */
    boolean pageEstLaNotre() {
        String u = web != null ? web.getUrl() : null;
        if (u == null) return false;
        Uri p = Uri.parse(u);
        // A prefix test, so "/admin" and "/administration" both match.
        return isOurs(p) && p.getPath() != null && p.getPath().startsWith("/admin");
    }

    /** Les domaines que la WebView ouvre elle-même ; le reste part vers une autre appli. */
    static boolean isOurs(Uri u) {
        String h = u.getHost();
        return "https".equals(u.getScheme()) && h != null
                && (h.equals("www.club-target.example") || h.equals("www.club-target-be.example")
                || h.equals("club-target.example") || h.equals("club-target-be.example"));
    }

    /** Connexion : le navigateur du téléphone fait l'aller-retour. Un secret
     *  aléatoire est gardé ici et seule son empreinte SHA-256 part avec l'adresse. */
    private void openLogin(Uri dest) {
        try {
            // 32 random bytes become 64 hex characters. Each call overwrites the stored secret, so
            // only the latest login can complete.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) sb.append(String.format("%02x", b));
            SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
            prefs.edit().putString("secret", sb.toString()).apply();

            StringBuilder empreinte = new StringBuilder();
            // The hash is taken over the UTF-8 bytes of the 64-character hex text, not the raw
            // bytes. It gives 64 hex characters.
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(sb.toString().getBytes("UTF-8")))
                empreinte.append(String.format("%02x", b));

            Intent i = new Intent(Intent.ACTION_VIEW,
                    dest.buildUpon().appendQueryParameter("appli", empreinte.toString()).build());
            // Vise le navigateur par défaut s'il est identifiable (ni le
            // sélecteur système, ni cette appli) ; sinon le système choisit.
            ResolveInfo defaut = getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (defaut != null && defaut.activityInfo != null
                    && !"android".equals(defaut.activityInfo.packageName)
                    && !getPackageName().equals(defaut.activityInfo.packageName))
                i.setPackage(defaut.activityInfo.packageName);
            startActivity(i);
        } catch (Exception e) {
            AppLog.log("warn", "connexion", String.valueOf(e), "", String.valueOf(dest));
        }
    }

    private boolean finishLogin(Uri u) {
        // ciblesmart://auth?code=… : retour du navigateur après connexion. Le
        // secret créé par openLogin est transmis à auth.php puis effacé.
        if (u == null || !"ciblesmart".equals(u.getScheme()) || !"auth".equals(u.getHost())) return false;
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        // With no stored secret, for example on a second return, v is sent empty.
        String secret = prefs.getString("secret", "");
        // Removed before loading, so a secret serves one return only.
        prefs.edit().remove("secret").apply();
        // A missing code gives String.valueOf(null), so the text "null" is sent.
        web.loadUrl(HOME + "auth.php?retour=" + Uri.encode(String.valueOf(u.getQueryParameter("code")))
                + "&v=" + Uri.encode(secret));
        return true;
    }

    /** Tient la page hors des barres système, de l'encoche et du clavier. */
    private void keepOutOfSystemBars() {
        final View root = findViewById(android.R.id.content);
        root.setBackgroundColor(Color.parseColor("#0a0a0f"));
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30+ the keyboard (ime) is included, so the page is padded above it too.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets in = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(in.left, in.top, in.right, in.bottom);
                // Consumed here, so the WebView does not apply the same insets a second time.
                return WindowInsets.CONSUMED;
            }
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
    }

    private void leaveFullscreen() {
        // Safe to call twice: the second call does nothing.
        if (fullView == null) return;
        ((ViewGroup) getWindow().getDecorView()).removeView(fullView);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        fullView = null;
        // Called after the view is removed, then dropped so the callback runs at most once.
        if (fullDone != null) fullDone.onCustomViewHidden();
        fullDone = null;
    }

    private void showOffline() {
        String html = "<!doctype html><meta name=viewport content='width=device-width'>"
                + "<body style='background:#0a0a0f;color:#eee;font:16px sans-serif;display:flex;"
                + "align-items:center;justify-content:center;height:90vh;text-align:center'>"
                + "<div><p style='font-size:40px'>🎯</p>"
                + "<p>" + L.t("Pas de connexion au serveur Cible Smart.",
                    "No connection to the Cible Smart server.",
                    "Geen verbinding met de Cible Smart-server.",
                    "Keine Verbindung zum Cible-Smart-Server.") + "</p>"
                + "<p><a href='" + L.home() + "' style='color:#ffcc00'>"
                + L.t("Réessayer", "Retry", "Opnieuw proberen", "Erneut versuchen") + "</a></p></div>";
        // HOME is the base URL, so the offline page and its link count as our origin.
        web.loadDataWithBaseURL(HOME, html, "text/html", "utf-8", HOME);
    }

    private void askMedia(PermissionRequest req) {
        // Une origine étrangère ne reçoit jamais la caméra ni le micro, et
        // une seule demande est traitée à la fois.
        if (!isOurs(req.getOrigin()) || pendingMedia != null) { req.deny(); return; }
        List<String> toGrant = new ArrayList<>();
        List<String> toAsk = new ArrayList<>();
        // Resources other than camera and microphone are left out of the grant. A request for only
        // those is denied.
        for (String r : req.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                toGrant.add(r);
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    toAsk.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                toGrant.add(r);
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    toAsk.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if (toGrant.isEmpty()) { req.deny(); return; }
        String[] grantable = toGrant.toArray(new String[0]);
        // If the Android permissions are already held, access is granted with no dialog.
        if (toAsk.isEmpty()) { req.grant(grantable); return; }
        pendingMedia = req;
        pendingMediaResources = grantable;
        requestPermissions(toAsk.toArray(new String[0]), REQ_MEDIA);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_MEDIA && pendingMedia != null) {
            // An empty result, such as a cancelled dialog, counts as a refusal.
            boolean ok = res.length > 0;
            for (int r : res) ok &= r == PackageManager.PERMISSION_GRANTED;
            ok &= isOurs(pendingMedia.getOrigin()); // la page peut avoir changé d'ici
            if (ok) pendingMedia.grant(pendingMediaResources);
            else pendingMedia.deny();
            pendingMedia = null;
            pendingMediaResources = null;
        } else if (code == REQ_SPEECH) {
            speech.onPermission();
        } else if (code == NativePush.REQ_NOTIF) {
            push.onPermission();
        } else if (code == REQ_BLE) {
            // The current permissions are queried again rather than read from res.
            ble.onPermissions(BleBridge.hasPermissions(this));
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == REQ_BT_ON) ble.onBluetoothEnabled(result == RESULT_OK);
        else updater.onActivityResult(code);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (updater.onInstallStatus(intent)) return; // état de l'installation, pas un retour d'auth.php
        Uri u = intent.getData();
        if (finishLogin(u)) return;
        // A foreign address in a new intent is ignored.
        if (u != null && isOurs(u)) web.loadUrl(u.toString());
    }

    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        web.requestFocus();
        Pack.refreshIfOld();
        if (updater != null) updater.check(false);
    }

    @Override protected void onPause() {
        web.onPause();
        CookieManager.getInstance().flush(); // ne rien perdre si l'application est tuée
        super.onPause();
    }

    @Override protected void onStop() {
        // Passage en arrière-plan (appel entrant, bouton Home, changement
        // d'appli) : la reconnaissance est suspendue, pas fermée.
        speech.suspend();
        // Une phrase interrompue ne doit pas continuer à parler en arrière-plan.
        tts.silence();
        super.onStop();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Restored by restoreState in onCreate when the activity is recreated.
        web.saveState(out);
    }

    @Override protected void onDestroy() {
        // The bridges are closed before the WebView they were built with is destroyed.
        ble.closeAll();
        speech.close();
        tts.close();
        web.destroy();
        super.onDestroy();
    }

    /** Nombre de touches matérielles déjà notées dans le journal (5 au plus). */
    private int hwKeys = 0;
    /** Les touches d'un clavier matériel (hors touches système) vont à la
     *  page : si la WebView n'a pas le focus, elle le reprend et reçoit
     *  l'appui en cours. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int k = event.getKeyCode();
        // These keys keep their system behaviour and are never pushed into the page.
        boolean systeme = k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_HOME
                || k == KeyEvent.KEYCODE_VOLUME_UP    || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE || k == KeyEvent.KEYCODE_POWER
                || k == KeyEvent.KEYCODE_APP_SWITCH || k == KeyEvent.KEYCODE_MENU;
        // Both bits must be set. SOURCE_CLASS_BUTTON alone does not count as a keyboard.
        boolean materiel = (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
        if (!systeme && materiel && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0 && hwKeys < 5) {
            hwKeys++;
            InputDevice appareil = event.getDevice();
            AppLog.log("info", "clavier-materiel", "touche reçue : keyCode " + k
                    + (appareil != null ? ", appareil « " + appareil.getName() + " »" : "")
                    + ", WebView avec le focus : " + web.hasFocus(), "", ""); // ni page ni texte : des chiffres
        }
        if (!systeme && materiel && web != null
                && !web.hasFocus() && fullView == null) {
            web.requestFocus();
            return web.dispatchKeyEvent(event); // cet appui-ci aussi
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves fullscreen, then goes back in history, and only then gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && fullView != null) {
            leaveFullscreen();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Vrai si la page est visible et que la fenêtre a le focus. */
    boolean visible() {
        return web.getVisibility() == View.VISIBLE && hasWindowFocus();
    }
}
