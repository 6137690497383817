/*
 * Checks a published JSON file for a newer version code, offers the update in a dialog, downloads
 * and fingerprints the APK, and hands it to the system PackageInstaller. Control runs from check
 * on a background thread to propose on the main thread, then download on another thread, then
 * install on the main thread. It resumes through onActivityResult after the install-permission
 * screen and through onInstallStatus when the installer reports back, so the hosting activity must
 * forward both to these methods. The busy flag, shared by every step, blocks a new check until the
 * current flow ends.
 */
package eu.garrodex.ciblesmart;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Checks for updates itself: the project's website publishes a small file
 * (version.json) describing the latest version; the downloaded APK is checked
 * against its SHA-256 fingerprint and by Android's own installation check
 * (signature).
 */
final class Updater {

    /** File published on the site; editing it is enough to announce an update. */
    static final String INFO_URL = "https://www.target-darts.example/app/version.json";

    /** Interval between two automatic checks (anti-spam); the request is also cache-busted. */
    private static final long CHECK_EVERY_MS = 15L * 60 * 1000;

    /**
     * Activity used as the context for dialogs, toasts, preferences and the package manager, and
     * as the target of the install-result PendingIntent.
     */
    private final MainActivity act;
    /**
     * Bound to the main looper so the check and download threads can post dialog, toast and
     * progress work to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a check until the flow ends: no update, an error, the user declining,
     * or a final installer status. It stays true while the installer waits for the user's
     * confirmation.
     */
    private boolean busy = false;

    Updater(MainActivity act) {
        this.act = act;
        AppLog.init(act);
    }

    /** Version name, from the manifest itself. */
    static String versionName(Context c) {
        try {
            // Falls back to "?" when the package lookup throws.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /** Integer version code used for the comparison, from the manifest itself. */
    static long versionCode(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode exists only from API 28, so older devices read the int field. A
            // lookup failure returns 0, which makes any published positive code count as newer.
            return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    /**
     * Automatic check (silent if everything is fine). If force=true, we ignore
     * the anti-spam delay. For the manual check, see the method with the 'notify' flag.
     */
    void check(boolean force) {
        // Automatic path: no toast is shown for any outcome.
        check(force, false);
    }

    /**
     * Check for updates.
     * @param force ignore the anti-spam interval.
     * @param notify if true (manual check): the user always gets a message (up to date,
     *               no network, in progress), unlike the automatic check which stays
     *               silent when there's nothing to say.
     */
    void check(boolean force, boolean notify) {
        SharedPreferences prefs = act.getSharedPreferences("app", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Tested before the interval so that a rejected call does not overwrite lastCheck.
        if (busy) { // a check is already running
            if (notify) say(L.t("Vérification déjà en cours.", "An update check is already in progress.", "Er loopt al een controle op updates.", "Die Update-Prüfung läuft bereits."));
            return;
        }
        // Example: last check at 10:00 and an unforced call at 10:10 gives 600000 ms < 900000, so
        // it returns silently; a call at 10:16 proceeds. A missing key reads as 0, so the first
        // check always runs.
        if (!force && now - prefs.getLong("lastCheck", 0) < CHECK_EVERY_MS) return;
        // Stored before the request, so a failed request still counts against the interval.
        prefs.edit().putLong("lastCheck", now).apply();
        busy = true;

        new Thread(() -> {
            try {
                // now / 60000 is the current minute number, so the query changes every minute and
                // a cache cannot keep serving an older version.json; calls within the same minute
                // share one URL.
                HttpURLConnection c = (HttpURLConnection) new URL(INFO_URL + "?t=" + now / 60000).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setUseCaches(false);
                c.setRequestProperty("User-Agent", "CibleSmartApp/" + versionName(act));
                // Any status other than 200 is treated as the site being unreachable.
                if (c.getResponseCode() != 200) { // site unreachable
                    busy = false;
                    if (notify) say(L.t("Impossible de vérifier les mises à jour. Réessayez plus tard.", "Could not check for updates. Try again later.", "Controleren op updates is mislukt. Probeer het later opnieuw.", "Die Suche nach Updates ist fehlgeschlagen. Versuchen Sie es später erneut."));
                    return;
                }
                // The body is capped by readAll before parsing. Invalid JSON throws and lands in
                // the catch below, which reports the no-network message.
                JSONObject info = new JSONObject(readAll(c.getInputStream(), 64 * 1024));
                c.disconnect();

                // A missing versionCode reads as 0 and so is never greater than the installed
                // code.
                long latest = info.optLong("versionCode", 0);
                String url = info.optString("url", "");
                if (latest > versionCode(act) && !url.isEmpty()) {
                    // busy stays true; the dialog's buttons and cancel listener take over clearing
                    // it. Dialogs must be built on the main thread, hence the post.
                    main.post(() -> propose(info)); // newer version available
                } else {
                    busy = false; // no update (already the latest, or no download link)
                    if (notify) say(L.t("Cible Smart est à jour (version ", "Cible Smart is up to date (version ", "Cible Smart is up-to-date (versie ", "Cible Smart ist aktuell (Version ") + versionName(act) + ").");
                }
            } catch (Exception e) {
                busy = false; // no network: silent unless the check is manual
                if (notify) say(L.t("Pas de réseau : impossible de vérifier les mises à jour.", "No network: could not check for updates.", "Geen netwerk: controleren op updates is niet gelukt.", "Kein Netzwerk: Die Suche nach Updates war nicht möglich."));
            }
        }, "maj").start();
    }

    /** Toast on the main thread (usable in a background thread). */
    private void say(String message) {
        // Posted rather than shown directly because most callers run on the check thread.
        main.post(() -> Toast.makeText(act, message, Toast.LENGTH_LONG).show());
    }

    private void propose(JSONObject info) {
        String langue = L.code();
        // French reads "notes" directly. Other codes try "notes_<code>", then "notes_en", then
        // "notes". For example, code "de" with only notes_en present shows the English notes.
        String notes = langue.equals("fr")
                ? info.optString("notes", "")
                : info.optString("notes_" + langue, info.optString("notes_en", info.optString("notes", "")));
        // The message joins the version, the optional size from "mo", the notes and the
        // install-over text. The positive button starts the download with busy still true; the
        // negative button and back-cancel clear busy so that a later check can run.
        new AlertDialog.Builder(act)
                .setTitle(L.t("Mise à jour disponible", "Update available", "Update beschikbaar", "Update verfügbar"))
                .setMessage("Cible Smart " + info.optString("version")
                        + (info.has("mo") ? " (" + info.optString("mo") + L.t(" Mo)", " MB)", " MB)", " MB)") : "")
                        + (notes.isEmpty() ? "" : "\n\n" + notes)
                        + L.t("\n\nElle s’installe par-dessus la version actuelle : "
                                + "rien à désinstaller, vos données sont conservées.",
                                "\n\nIt installs over the current version: "
                                + "nothing to uninstall, your data is kept.",
                                "\n\nDe update wordt over de huidige versie heen geïnstalleerd: "
                                + "niets te verwijderen, je gegevens blijven bewaard.",
                                "\n\nSie wird über die aktuelle Version installiert: "
                                + "Es muss nichts deinstalliert werden, Ihre Daten bleiben erhalten."))
                .setPositiveButton(L.t("Mettre à jour", "Update", "Updaten", "Aktualisieren"), (d, w) -> download(info))
                .setNegativeButton(L.t("Plus tard", "Later", "Later", "Später"), (d, w) -> busy = false)
                .setOnCancelListener(d -> busy = false)
                .show();
    }

    private void download(JSONObject info) {
        // Not cancelable so the user cannot dismiss it while the download thread runs; only that
        // thread's posted callbacks dismiss it.
        AlertDialog prog = new AlertDialog.Builder(act)
                .setTitle(L.t("Téléchargement…", "Downloading…", "Downloaden…", "Wird heruntergeladen …"))
                .setMessage("0 %")
                .setCancelable(false)
                .create();
        prog.show();

        new Thread(() -> {
            // Fixed name in the cache directory, so each download overwrites the previous file.
            File apk = new File(act.getCacheDir(), "maj.apk");
            try {
                URL site = new URL("https://www.target-darts.example/");
                // Resolving against the site root lets version.json give a relative path such as
                // "app/x.apk", while an absolute URL replaces the base entirely.
                URL url = new URL(site, info.getString("url"));
                // Defence in depth: even if the file returned by the server were malicious,
                // we never follow a download link that points outside our own sites.
                if (!"https".equals(url.getProtocol()) || !MainActivity.isOurs(Uri.parse(url.toString()))) {
                    // Caught below, logged, and reported with the generic failure toast.
                    throw new SecurityException("adresse hors de nos serveurs : " + url);
                }
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "CibleSmartApp/" + versionName(act));
                // An error status aborts before the file is opened for writing.
                if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP " + c.getResponseCode());

                // Returns -1 when the server sends no length; progress then stays at "0 %".
                long total = c.getContentLengthLong();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[65536];
                    long done = 0;
                    int n, pct = -1;
                    // Each chunk goes to both the file and the digest, so the hash covers exactly
                    // the bytes written.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // Example: 3276800 of 13107200 bytes gives 25. The dialog is updated
                            // only when the integer percent changes, which limits posts to about
                            // 101.
                            int p = (int) (done * 100 / total);
                            if (p != pct) { pct = p; main.post(() -> prog.setMessage(p >= 0 ? p + " %" : "…")); }
                        }
                    }
                }
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte give 64 characters. The published value is
                // lowercased before comparison, so uppercase hex in version.json still matches.
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                String attendu = info.optString("sha256", "").toLowerCase(Locale.ROOT);
                // A published fingerprint that differs from the computed one aborts the update;
                // the file is not installed.
                if (!attendu.isEmpty() && !attendu.equals(hex.toString())) {
                    throw new SecurityException("empreinte SHA-256 différente");
                }
                // install runs on the main thread because it may show a dialog or a toast.
                main.post(() -> { prog.dismiss(); install(apk); });
            } catch (Exception e) {
                // Every download failure ends here: a rejected URL, an HTTP error, I/O or a hash
                // mismatch. busy is cleared on the main thread together with the dismissal.
                AppLog.log("error", "maj", "téléchargement de la mise à jour : " + e, "", "");
                main.post(() -> {
                    prog.dismiss();
                    busy = false;
                    Toast.makeText(act, L.t("Mise à jour impossible, elle sera reproposée.", "Update failed, it will be offered again.", "Updaten is mislukt, de update wordt opnieuw aangeboden.", "Die Aktualisierung ist fehlgeschlagen, sie wird erneut angeboten."), Toast.LENGTH_LONG).show();
                });
            }
        }, "maj-dl").start();
    }

    /**
     * Keeps the file across the round trip to the settings screen; onActivityResult consumes it
     * once.
     */
    private File pendingApk; // in case we have to ask for permission first

    private void install(File apk) {
        // Android requires the right to "install other apps" first.
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            pendingApk = apk;
            new AlertDialog.Builder(act)
                    .setTitle(L.t("Autorisation (une seule fois)", "One-time permission", "Toestemming (eenmalig)", "Berechtigung (einmalig)"))
                    .setMessage(L.t("Autorisez Cible Smart à installer ses propres mises à jour, "
                                    + "puis revenez dans l’appli.",
                                    "Allow Cible Smart to install its own updates, "
                                    + "then come back to the app.",
                                    "Sta toe dat Cible Smart zijn eigen updates installeert en kom dan terug naar de app.",
                                    "Erlauben Sie Cible Smart, seine eigenen Updates zu installieren, und kehren Sie dann zur App zurück."))
                    .setPositiveButton("OK", (d, w) -> act.startActivityForResult(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName())), REQ_UNKNOWN_SOURCES))
                    .setNegativeButton(L.t("Plus tard", "Later", "Later", "Später"), (d, w) -> busy = false)
                    .setOnCancelListener(d -> busy = false)
                    .show();
            // busy stays true while the settings screen is open; the flow resumes in
            // onActivityResult.
            return;
        }
        // PackageInstaller session: the result comes back to MainActivity as an
        // Intent with ACTION_INSTALL. On Android 12+ we ask for no user action.
        try {
            PackageInstaller inst = act.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Restricts the session to this app's package, so the installer rejects an APK for any
            // other package.
            params.setAppPackageName(act.getPackageName());
            if (Build.VERSION.SDK_INT >= 31) {
                // The system may still require confirmation; that case arrives as
                // STATUS_PENDING_USER_ACTION in onInstallStatus.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int sessionId = inst.createSession(params);
            try (PackageInstaller.Session session = inst.openSession(sessionId)) {
                // The declared size is the file's full length, written from offset 0.
                try (OutputStream out = session.openWrite("cible-smart.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                Intent result = new Intent(act, MainActivity.class)
                        .setAction(ACTION_INSTALL);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id serves as the request code, giving each session a distinct
                // PendingIntent. It must be mutable on API 31+ because the installer fills in the
                // status extras.
                PendingIntent pi = PendingIntent.getActivity(act, sessionId, result, flags);
                // Returns at once; the installation proceeds asynchronously.
                session.commit(pi.getIntentSender());
            } catch (Exception e) { inst.abandonSession(sessionId); throw e; }
            // the outcome arrives later through onInstallStatus
            AppLog.log("info", "maj", "installation lancée", "", "");
            AppLog.flushSoon();
        } catch (Exception e) {
            // Reached when creating, writing or committing the session fails. The inner catch has
            // already abandoned the session.
            busy = false; // the update will be offered again on the next check
            AppLog.crash("maj", e);
            Toast.makeText(act, L.t("Mise à jour impossible, elle sera reproposée.", "Update failed, it will be offered again.", "Updaten is mislukt, de update wordt opnieuw aangeboden.", "Die Aktualisierung ist fehlgeschlagen, sie wird erneut angeboten."),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code matched in onActivityResult. ACTION_INSTALL marks the installer's result
     * intents so onInstallStatus can recognise them.
     */
    static final int REQ_UNKNOWN_SOURCES = 51;
    static final String ACTION_INSTALL = "eu.garrodex.ciblesmart.INSTALL_STATUS";

    /** Back from the permission screen: we retry the installation. */
    void onActivityResult(int requestCode) {
        // Cleared before retrying, so a repeated result cannot start a second install.
        if (requestCode == REQ_UNKNOWN_SOURCES && pendingApk != null) {
            File apk = pendingApk;
            pendingApk = null;
            // If the permission is still missing, the flow ends with busy cleared.
            if (Build.VERSION.SDK_INT >= 26 && act.getPackageManager().canRequestPackageInstalls()) {
                install(apk);
            } else {
                busy = false;
            }
        }
    }

    /** Result of the PackageInstaller (an Intent that brought us back into the program). */
    boolean onInstallStatus(Intent intent) {
        // Returns false for intents this installer did not produce, so the caller can handle them;
        // true means the intent was consumed.
        if (intent == null || !ACTION_INSTALL.equals(intent.getAction())) return false;
        // A missing status is read as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android needs the user's confirmation: show its screen
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // busy stays true; another status intent arrives once the user answers the
            // confirmation screen.
            if (confirmation != null) act.startActivity(confirmation);
        } else {
            busy = false;
            if (status == PackageInstaller.STATUS_SUCCESS) {
                AppLog.log("info", "maj", "mise à jour installée", "", "");
            } else {
                // The status message explains the failure; we keep it in the log.
                AppLog.log(status == PackageInstaller.STATUS_FAILURE_ABORTED ? "warn" : "error",
                        "maj", "installation refusée (statut " + status + ") : "
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), "", "");
                Toast.makeText(act, L.t("Mise à jour non installée.", "Update not installed.", "Update niet geïnstalleerd.", "Update nicht installiert."),
                        Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    /**
     * The limit is checked before each write, so the result can exceed max by up to one buffer
     * (8192 bytes). The bytes are decoded as UTF-8.
     */
    private static String readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && b.size() < max) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
