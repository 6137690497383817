package eu.garrodex.ciblesmart;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.security.SecureRandom;

/** Notifications de l'appli : jeton d'appareil et autorisation du système,
 *  exposés à la page. */
public final class NativePush {
    private final MainActivity act;
    /** Vrai tant que la page chargée est la nôtre. */
    private volatile boolean ours = true;

    NativePush(MainActivity act) { this.act = act; }

    void onPage(String url) {
        // Written by onPageStarted on the UI thread and read on the bridge thread, hence volatile.
        ours = url != null && MainActivity.isOurs(Uri.parse(url));
    }

    static final String PREFS = "push";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ASKED = "asked";
    static final int REQ_NOTIF = 45;

    @JavascriptInterface public String kind() { return "android"; }

    @JavascriptInterface public String token() {
        // A foreign page gets an empty string and does not schedule the job.
        if (!ours) return "";
        // Donner le jeton arme aussi le relevé périodique.
        PushJob.schedule(act);
        return token(act);
    }

    @JavascriptInterface public String permission() {
        // Réponses au format web : "granted" | "denied" | "default".
        if (granted(act)) return "granted";
        // "asked" is set after any permission result, so once asked and not granted the answer is
        // "denied".
        return act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)
                ? "denied" : "default";
    }

    /** Demande l'autorisation de notifier (Android 13 et plus seulement). */
    @JavascriptInterface public void request() {
        // Below API 33 there is no runtime notification permission; granted() is already true
        // there.
        if (granted(act) || Build.VERSION.SDK_INT < 33) return;
        act.runOnUiThread(() -> act.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF));
    }

    void onPermission() {
        act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ASKED, true).apply();
    }

    static boolean hasToken(Context c) {
        // Only tests that a token is stored, whatever its length.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_TOKEN);
    }

    /** Généré une fois, à la demande : 32 octets aléatoires en Base64 URL
     *  sans remplissage, soit 43 caractères. Un jeton d'une autre longueur
     *  est remplacé. */
    static String token(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String t = p.getString(KEY_TOKEN, null);
        // 32 bytes give ceil(32 × 4 / 3) = 43 characters without padding, or 44 with one "=".
        if (t == null || t.length() != 43) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            t = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            p.edit().putString(KEY_TOKEN, t).apply();
        }
        return t;
    }

    static boolean granted(Context c) {
        return Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
