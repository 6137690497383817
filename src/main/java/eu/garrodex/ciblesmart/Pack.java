package eu.garrodex.ciblesmart;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Pages et fichiers de l'interface servis depuis l'APK (pack/index.json), validés par le manifeste
 * en ligne (mis en cache). Seul le manifeste JSON est téléchargé.
 */
final class Pack {

    private static Context app;
    private static volatile JSONObject apk;
    private static volatile JSONObject live;
    private static volatile long lastRefresh;
    private static volatile boolean netFailed;
    private static final String FICHIER_LIVE = "pack-live.json";
    private static final String MANIFESTE = "app/pack.json";

    private Pack() {
    }

    static void start(Context context) {
        app = context.getApplicationContext();
        try {
            // If the bundled index cannot be read, apk stays null and no cached manifest is
            // loaded, so open and fallBackHome always return null or false.
            apk = new JSONObject(readAll(app.getAssets().open("pack/index.json")));
            File manifeste = new File(app.getFilesDir(), FICHIER_LIVE);
            if (manifeste.exists()) live = new JSONObject(readAll(new FileInputStream(manifeste)));
        } catch (Exception e) {
            AppLog.log("warn", "pack", "index illisible : " + e, "", "");
        }
        refreshIfOld();
    }

    static void refreshIfOld() {
        long now = System.currentTimeMillis();
        // At most one refresh per 10 minutes (600000 ms). lastRefresh is set before the thread
        // starts, so calls inside that window return early. Failures reset it to 0 to allow an
        // immediate retry.
        if (app == null || now - lastRefresh < 10 * 60 * 1000L) return;
        lastRefresh = now;
        new Thread(Pack::refresh, "pack").start();
    }

    private static void refresh() {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL("https://www.site-officiel.example/" + MANIFESTE).openConnection();
            http.setConnectTimeout(6000);
            http.setReadTimeout(8000);
            int code = http.getResponseCode();
            // An empty manifest makes every hash lookup return null, so no file or page passes the
            // hash check. Deleting the cache keeps start from reloading the old manifest.
            if (code == 404) { // retiré du serveur : manifeste vide
                live = new JSONObject("{\"files\":{},\"pages\":{}}");
                new File(app.getFilesDir(), FICHIER_LIVE).delete();
                return;
            }
            if (code != 200) {
                lastRefresh = 0; // réessai au prochain appel
                return;
            }
            String texte = readAll(http.getInputStream());
            JSONObject m = new JSONObject(texte);
            // A reply without both sections keeps the previous manifest and does not reset
            // lastRefresh, so the next try waits the full interval.
            if (!m.has("files") || !m.has("pages")) return;
            live = m;
            // netFailed is cleared only after a well-formed manifest arrives, which re-arms
            // fallBackHome.
            netFailed = false; // le serveur répond à nouveau
            // The manifest is written to a temporary file and then renamed, so start never reads a
            // half-written cache file.
            File tmp = new File(app.getFilesDir(), FICHIER_LIVE + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(texte.getBytes("UTF-8"));
            }
            tmp.renameTo(new File(app.getFilesDir(), FICHIER_LIVE));
        } catch (Exception ignored) {
            lastRefresh = 0; // erreur : réessai au prochain appel
        } finally {
            if (http != null) http.disconnect();
        }
    }

    /**
     * Repli hors-ligne : une navigation vers l'accueil (sans query) qui échoue marque le réseau
     * comme défaillant, pour que l'accueil soit ensuite servi depuis le pack. Une seule fois.
     */
    static boolean fallBackHome(Uri url) {
        String route = PackRule.key(url.getPath());
        // Returns true at most once until a successful refresh clears netFailed.
        if (netFailed || apk == null || url.getQuery() != null || !L.isHomeKey(route)) return false;
        netFailed = true;
        return true;
    }

    private static boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // An exception is treated as online, so the home page then goes to the network instead
            // of the pack.
            return cm.getActiveNetwork() != null && !netFailed;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns null if the section, the entry or "h" is missing. serve rejects a null hash.
     */
    private static String hash(JSONObject man, String sec, String route) {
        JSONObject s = man == null ? null : man.optJSONObject(sec);
        JSONObject entry = s == null ? null : s.optJSONObject(route);
        return entry == null ? null : entry.optString("h", null);
    }

    /** Réponse pour une URL du site, ou null pour laisser passer la requête. */
    static android.webkit.WebResourceResponse open(android.webkit.WebResourceRequest request) {
        try {
            JSONObject m = apk;
            // The response is always the whole asset with status 200, so range requests are left
            // to the network.
            if (m == null || !"GET".equals(request.getMethod())
                || request.getRequestHeaders().containsKey("Range")) return null;
            Uri url = request.getUrl();
            if (!MainActivity.isOurs(url)) return null;
            String route = PackRule.key(url.getPath());

            JSONObject apkMan = m.getJSONObject("manifeste");
            // The live manifest only supplies expected hashes and versions. Content, MIME types
            // and section membership always come from the APK.
            JSONObject source = live != null ? live : apkMan; // vérité : manifeste téléchargé
            JSONObject pagesBuilt = m.getJSONObject("corps");

            // Home bypasses the hash check entirely. It is only answered offline and without a
            // query.
            if (L.isHomeKey(route)) {
                // Accueil : servi depuis le pack sans vérification de version, seulement hors-ligne
                // et sans query.
                return (url.getQuery() == null && !online()) ? page(pagesBuilt.optJSONObject(route)) : null;
            }

            // The file or page split comes from the APK manifest, so a route listed only online is
            // looked up under "pages".
            boolean fichier = apkMan.getJSONObject("files").has(route);
            String sec = fichier ? "files" : "pages";
            JSONObject want = source.getJSONObject(sec).optJSONObject(route);
            String expected = want == null ? null : want.optString("v", null);
            // Fichiers : seul ?v=<version> est accepté. Pages : aucune query n'est acceptée.
            boolean gate = fichier ? !isOnlyV(url) : url.getQuery() != null;
            // gate true means refuse. A requested v only matters when the manifest also gives one.
            if (!PackRule.serve(hash(apkMan, sec, route), hash(source, sec, route),
                    url.getQueryParameter("v"), expected, gate)) return null;
            if (!fichier) return page(pagesBuilt.optJSONObject(route));

            JSONObject f = apkMan.getJSONObject("files").getJSONObject(route);
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Cache-Control", "no-store");
            // Le mode cross-origin-isolated exige que chaque ressource s'y déclare.
            headers.put("Cross-Origin-Resource-Policy", "same-origin");
            String mime = f.getString("t");
            // Only text types and JSON get utf-8. Other types are passed as binary with no
            // charset.
            String charset = mime.startsWith("text/") || mime.equals("application/json") ? "utf-8" : null;
            return new android.webkit.WebResourceResponse(mime, charset, 200, "OK", headers,
                app.getAssets().open("pack/f/" + route));
        } catch (Exception e) {
            // This also covers a missing asset, a missing "t" or a malformed index.
            return null; // ressource inconnue : chargement normal par le réseau
        }
    }

    // Vrai si la query ne contient que le paramètre v.
    private static boolean isOnlyV(Uri url) {
        // An empty query returns true, so a file without ?v passes the gate.
        for (String k : url.getQueryParameterNames()) if (!"v".equals(k)) return false;
        return true;
    }

    /** Nonce de la CSP d'une page du pack, réécrit à chaque chargement. */
    private static final java.util.regex.Pattern NONCE_CSP =
        java.util.regex.Pattern.compile("'nonce-([A-Za-z0-9+/=_-]+)'");

    private static android.webkit.WebResourceResponse page(JSONObject meta) throws Exception {
        if (meta == null) return null; // page inconnue du pack : chargement normal par le réseau
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "strict-origin-when-cross-origin");
        headers.put("Permissions-Policy", "camera=(self), microphone=(self), geolocation=(), payment=()");
        // Sans COOP/COEP, le WebView n'est pas cross-origin-isolated et SharedArrayBuffer
        // disparaît.
        headers.put("Cross-Origin-Opener-Policy", "same-origin");
        headers.put("Cross-Origin-Embedder-Policy", "require-corp");
        headers.put("Cross-Origin-Resource-Policy", "same-origin"); // la page est aussi une sous-ressource

        String csp = meta.optString("csp", "");
        java.util.regex.Matcher nonceCsp = NONCE_CSP.matcher(csp);
        // Pages whose CSP carries no nonce are never served from the pack.
        if (!nonceCsp.find()) return null;
        String oldNonce = nonceCsp.group(1);
        byte[] seed = new byte[16];
        new java.security.SecureRandom().nextBytes(seed);
        // 16 random bytes encode to 24 Base64 characters ending in "==", which NONCE_CSP still
        // matches.
        String newNonce = Base64.encodeToString(seed, Base64.NO_WRAP);

        String body = readAll(app.getAssets().open("pack/" + meta.getString("f")));
        // Si la page ne porte pas le nonce de sa CSP, elle n'est pas servie depuis le pack.
        if (!body.contains("nonce=\"" + oldNonce + "\"")) return null;

        // CSP and body get the same fresh nonce, so inline scripts keep running and the stored
        // nonce is never reused.
        headers.put("Content-Security-Policy", csp.replace("'nonce-" + oldNonce + "'", "'nonce-" + newNonce + "'"));
        return new android.webkit.WebResourceResponse("text/html", "utf-8", 200, "OK", headers,
            new java.io.ByteArrayInputStream(body.replace("nonce=\"" + oldNonce + "\"",
                "nonce=\"" + newNonce + "\"").getBytes("UTF-8")));
    }

    /**
     * The stream is always closed here, even on failure. Bytes are decoded as UTF-8.
     */
    private static String readAll(java.io.InputStream in) throws Exception {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
