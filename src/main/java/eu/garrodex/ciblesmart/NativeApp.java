package eu.garrodex.ciblesmart;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Ce que la page demande à l'application, et rien de plus. Les actions ne
 *  s'exécutent que si la page affichée est la nôtre. */
public final class NativeApp {
    private final MainActivity act;
    private final WebView web;

    NativeApp(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    /** Exécute l'action sur le fil UI, seulement si la page affichée est la nôtre. */
    private void onPage(Runnable faire) {
        // Bridge methods are called off the UI thread, so getUrl and window changes must run here.
        // The page is checked when the action runs, not when it was asked for.
        act.runOnUiThread(() -> {
            String url = web.getUrl();
            // An action arriving while the activity is finishing is dropped.
            if (act.isFinishing() || url == null || !MainActivity.isOurs(Uri.parse(url))) return;
            faire.run();
        });
    }

    @JavascriptInterface
    public void share(String titre, String texte, String url) {
        onPage(() -> {
            String message = texte == null ? "" : texte;
            if (url != null && !url.isEmpty() && !message.contains(url))
                message = message.isEmpty() ? url : message + "\n" + url;
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message);
            if (titre != null && !titre.isEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, titre);
            try {
                act.startActivity(Intent.createChooser(i, titre));
            } catch (Exception e) {
                AppLog.log("warn", "partage", String.valueOf(e), "", url); // l'adresse, pas le message
            }
        });
    }

    @JavascriptInterface
    public void copy(String texte) {
        onPage(() -> {
            ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("Cible Smart", texte));
        });
    }

    /** Garde l'écran allumé tant que la page le demande. */
    @JavascriptInterface
    public void keepScreen(boolean on) {
        onPage(() -> {
            if (on) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** Recherche manuelle d'une mise à jour de l'appli. */
    @JavascriptInterface
    public void checkUpdate() {
        onPage(() -> { if (act.updater != null) act.updater.check(true, true); });
    }

    /** Version de l'appli installée. */
    @JavascriptInterface
    public String appVersion() { return Updater.versionName(act); }
}
