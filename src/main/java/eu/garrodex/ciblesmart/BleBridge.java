/*
 * Re-creates the Web Bluetooth calls in native code for a WebView page: the page calls the
 * @JavascriptInterface methods with a callback number, and each answer goes back through
 * window.__crqBle as a JSON packet that carries that number. A packet either has ok:true with
 * data, or ok:false with an error name and message; events (value, disconnected, adv) carry an
 * "ev" field instead of a cb. Entry points post their work to the main-thread handler, and
 * withBluetooth holds at most one action while a permission or enable prompt is open.
 * requestDevice scans in a chooser dialog and stores the chosen address in SharedPreferences.
 * connect creates one Conn per address, and read, write and notify calls queue inside that Conn so
 * that one GATT operation at a time is in flight.
 */
package eu.garrodex.ciblesmart;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * L'API Web Bluetooth réimplémentée en natif pour la WebView.
 *
 * Un client GATT Android par connexion ; ses opérations GATT sont
 * sérialisées, une à la fois.
 */
public class BleBridge {

    /**
     * The activity serves as the Context for system services, permission requests, the chooser
     * dialog and preferences.
     */
    private final MainActivity act;
    private final WebView web;
    /**
     * JavaScript interface calls arrive on a WebView background thread; posting to this handler
     * moves the work to the main thread, where the GATT callbacks also re-post their results.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    BleBridge(MainActivity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    // ---------- Délais ------------------------------------------------------
    private static final long OP_TIMEOUT_MS = 6000;     // délai d'une opération GATT
    private static final long SCAN_MS        = 30000;   // durée de la recherche d'appareils

    /**
     * Returns null when the system offers no Bluetooth manager; callers treat null as "Bluetooth
     * absent".
     */
    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    /**
     * On Android 12 (S) and later, both the scan and connect runtime permissions are required;
     * older releases require fine location instead, since BLE scanning needs it there.
     */
    static boolean hasPermissions(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                        == PackageManager.PERMISSION_GRANTED
                    && c.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
        return c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ---------- Ponts de retour vers le JS ---------------------------------

    private void send(JSONObject pkt) {
        // JSON text is a valid JavaScript literal, so the packet is inlined as the call's
        // argument; the && guard turns the call into a no-op when the page has not defined the
        // hook.
        final String js = "window.__crqBle&&window.__crqBle(" + pkt.toString() + ")";
        // evaluateJavascript must run on the UI thread, so the script is always posted, even from
        // the main thread.
        main.post(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Builds {cb, ok:true, data}; a null result becomes JSON null, so the data key is always
     * present.
     */
    private void reply(int cb, Object data) {
        try {
            JSONObject p = new JSONObject();
            p.put("cb", cb); p.put("ok", true);
            p.put("data", data == null ? JSONObject.NULL : data);
            send(p);
        } catch (Exception ignored) {}
    }

    /**
     * Builds {cb, ok:false, name, message}; the names follow the DOMException names that Web
     * Bluetooth uses (NotFoundError, NetworkError, SecurityError…).
     */
    private void fail(int cb, String name, String message) {
        // L'annulation du sélecteur n'est pas journalisée ; le journal est borné à 60 erreurs.
        if (!("NotFoundError".equals(name) && message.startsWith("User cancelled"))
                && logged++ < 60)
            AppLog.log("warn", "ble", name + " : " + message, "", "");
        try {
            JSONObject p = new JSONObject();
            p.put("cb", cb); p.put("ok", false);
            p.put("name", name); p.put("message", message);
            send(p);
        } catch (Exception ignored) {}
    }

    /**
     * Adds "ev" to the caller's object itself and sends it without a cb, for example
     * {"id":"AA:BB:…","ev":"disconnected"}.
     */
    private void event(String ev, JSONObject data) {
        try { data.put("ev", ev); send(data); } catch (Exception ignored) {}
    }

    // ---------- Utilitaires ------------------------------------------------

    static String norm(String uuid) {
        // Null becomes "" so that comparisons never throw; Locale.ROOT keeps the lowercasing the
        // same whatever the device language (no Turkish dotless i).
        return uuid == null ? "" : uuid.toLowerCase(Locale.ROOT);
    }

    // Services et caractéristiques (préfixes d'UUID) sur lesquels l'écriture est refusée.
    private static final String[] FORBIDDEN = {
        "0000fe59-", "00001812-", "8ec90001-",
        "8ec90002-", "8ec90003-", "8ec90004-",
        "00001530-"
    };
    /**
     * Prefix match on the UUID's canonical form, as find reads it. For example "0000FE59-…" or
     * "fe59-0-…" becomes "0000fe59-…" and is refused.
     */
    private static boolean forbidden(String u) {
        // Starts from the lowercased text, so a string that UUID.fromString rejects is still
        // checked as written.
        String x = norm(u);
        try { x = UUID.fromString(u).toString(); } catch (Exception ignored) {}
        // Returns true on the first matching prefix; a UUID that matches none of the entries falls
        // through to false.
        for (String f : FORBIDDEN) if (x.startsWith(f)) return true;
        return false;
    }

    // ---------- Permissions + Bluetooth activé -----------------------------

    private Runnable afterPermission;
    /**
     * -1 means that no action is waiting.
     */
    private int afterPermissionCb = -1;

    /** Lance l'action si le Bluetooth est présent, autorisé et allumé ;
     *  sinon demande la permission ou l'activation, puis reprend l'action. */
    private void withBluetooth(int cb, Runnable action) {
        BluetoothAdapter ad = adapter();
        if (ad == null) { fail(cb, "NotSupportedError", "Bluetooth absent"); return; }
        // Permissions are missing: the action is stored and resumes only when onPermissions is
        // called with the result.
        if (!hasPermissions(act)) {
            afterPermission = action; afterPermissionCb = cb;
            // Asks for the same permission set that hasPermissions checks for this Android
            // version.
            String[] p = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{android.Manifest.permission.BLUETOOTH_SCAN,
                                   android.Manifest.permission.BLUETOOTH_CONNECT}
                    : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};
            act.requestPermissions(p, MainActivity.REQ_BLE);
            return;
        }
        // The radio is off: the system enable prompt is shown, and the stored action waits for
        // onBluetoothEnabled.
        if (!ad.isEnabled()) {
            afterPermission = action; afterPermissionCb = cb;
            try {
                act.startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), MainActivity.REQ_BT_ON);
            } catch (Exception e) {
                afterPermission = null;
                fail(cb, "NotAllowedError", "Bluetooth désactivé");
            }
            return;
        }
        // Bluetooth is present, allowed and on: the action runs at once on the calling (main)
        // thread.
        action.run();
    }

    /**
     * Takes the slot and clears it before acting, so a repeated or unexpected call finds nothing
     * and returns.
     */
    void onPermissions(boolean granted) {
        Runnable a = afterPermission; int cb = afterPermissionCb;
        afterPermission = null;
        if (a == null) return;
        if (!granted) { fail(cb, "NotAllowedError", "Permission Bluetooth refusée"); return; }
        // Permission was granted, but the radio may still be off, so this can store the action
        // again for the enable prompt.
        withBluetooth(cb, a);   // revérifie aussi que le Bluetooth est allumé
    }

    /**
     * Runs the action without checking permissions again, because withBluetooth reaches the enable
     * prompt only after the permission check has passed.
     */
    void onBluetoothEnabled(boolean ok) {
        Runnable a = afterPermission; int cb = afterPermissionCb;
        afterPermission = null;
        if (a == null) return;
        if (!ok) { fail(cb, "NotAllowedError", "Bluetooth désactivé"); return; }
        a.run();
    }

    // ---------- Appareils mémorisés (getDevices) ---------------------------

    private android.content.SharedPreferences prefs() {
        // Preferences file "ble"; its key "devs" holds a JSON array of {id, name} objects, with
        // the most recent first.
        return act.getSharedPreferences("ble", Context.MODE_PRIVATE);
    }

    /**
     * Missing or unreadable data yields an empty array, so getDevices answers [] rather than
     * failing.
     */
    private JSONArray remembered() {
        try { return new JSONArray(prefs().getString("devs", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    // Le dernier appareil choisi passe en tête ; 8 appareils au plus.
    private void remember(String id, String name) {
        try {
            JSONArray list = remembered();
            JSONArray out = new JSONArray();
            JSONObject me = new JSONObject();
            me.put("id", id); me.put("name", name == null ? "" : name);
            out.put(me);
            // Copies the old entries after the new one and skips the same id, so choosing a device
            // again moves it to the front without a duplicate. With 8 stored and a new device
            // chosen, the output is the new one plus the first 7 old entries, and the oldest is
            // dropped.
            for (int i = 0; i < list.length() && out.length() < 8; i++) {
                JSONObject d = list.getJSONObject(i);
                if (!id.equals(d.optString("id"))) out.put(d);
            }
            // apply() writes asynchronously; a read right afterwards already sees the new value in
            // memory.
            prefs().edit().putString("devs", out.toString()).apply();
        } catch (Exception ignored) {}
    }

    // ---------- API publiques (@JavascriptInterface) -----------------------

    @JavascriptInterface
    public String info() {
        // Unlike the other entry points, this answers synchronously with a JSON string and needs
        // no callback.
        BluetoothAdapter ad = adapter();
        try {
            JSONObject o = new JSONObject();
            o.put("available", ad != null);
            // Reports false while permissions are missing, even if the radio itself is on.
            o.put("enabled", ad != null && hasPermissions(act) && ad.isEnabled());
            o.put("version", Updater.versionName(act));
            o.put("engine", 1);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    @JavascriptInterface
    public void getDevices(final int cb) {
        // Needs neither an adapter nor permissions; it only answers with the stored list.
        main.post(() -> reply(cb, remembered()));
    }

    @JavascriptInterface
    public void requestDevice(final int cb, final String optJson) {
        // The chooser may start much later than this call, once the permission or enable prompt
        // has been answered.
        main.post(() -> withBluetooth(cb, () -> chooser(cb, optJson)));
    }

    /**
     * Parses the filters, scans for all advertisers and lists each matching address once. Picking
     * a row answers {id, name} and stores the device; closing without a choice answers
     * NotFoundError. GATT devices already connected to the phone are added as extra rows.
     */
    private void chooser(final int cb, final String optJson) {
        final List<String> namePrefixes = new ArrayList<>();
        final List<String> services = new ArrayList<>();
        boolean acceptAll;
        try {
            JSONObject opt = new JSONObject(optJson);
            acceptAll = opt.optBoolean("acceptAllDevices");
            JSONArray filters = opt.optJSONArray("filters");
            for (int i = 0; filters != null && i < filters.length(); i++) {
                JSONObject f = filters.getJSONObject(i);
                // A "namePrefix" filter is matched with startsWith.
                if (f.has("namePrefix")) namePrefixes.add(f.getString("namePrefix"));
                // An exact "name" filter is also matched as a prefix, so "CibleSmart" would accept
                // "CibleSmart2".
                if (f.has("name")) namePrefixes.add(f.getString("name"));
                JSONArray sv = f.optJSONArray("services");
                for (int j = 0; sv != null && j < sv.length(); j++)
                    services.add(norm(sv.getString(j)));
            }
        } catch (Exception e) {
            // Any JSON error in the options, including a missing or malformed filter entry, ends
            // the request with TypeError before a scan starts.
            fail(cb, "TypeError", "options illisibles"); return;
        }

        BluetoothAdapter ad = adapter();
        // getBluetoothLeScanner returns null while the adapter is off.
        final BluetoothLeScanner scanner = ad.getBluetoothLeScanner();
        if (scanner == null) { fail(cb, "NotAllowedError", "Bluetooth désactivé"); return; }

        final List<BluetoothDevice> found = new ArrayList<>();
        final ArrayAdapter<String> list = new ArrayAdapter<>(
            act, android.R.layout.simple_list_item_1, new ArrayList<String>());
        // Single-element arrays let the lambdas and inner classes change these values. done
        // becomes true once cb has been answered, so the timer and the dismiss listener do not
        // answer it again.
        final boolean[] done = {false};

        // Code d'erreur si Android refuse la recherche.
        final String[] scanError = {null};
        final ScanCallback scanCb = new ScanCallback() {
            @Override public void onScanFailed(int code) {
                // Keeps the raw code for the message shown when the scan window ends; the log
                // entry is written only while the request is still open.
                scanError[0] = String.valueOf(code);
                main.post(() -> { if (!done[0])
                    AppLog.log("warn", "ble", "scan refusé", "code " + code, ""); });
            }
            @Override
            public void onScanResult(int type, ScanResult r) {
                BluetoothDevice d = r.getDevice();
                ScanRecord rec = r.getScanRecord();
                String name = d.getName();
                // When the system has no cached name, the name from the advertisement is used
                // instead.
                if (name == null && rec != null) name = rec.getDeviceName();
                boolean match = acceptAll || matches(name, rec, namePrefixes, services);
                if (!match) return;
                // One row per address: the repeated advertisements of a low-latency scan add
                // nothing, and a row keeps the RSSI of its first report.
                for (BluetoothDevice known : found)
                    if (known.getAddress().equals(d.getAddress())) return;
                // found and list are always added to together, so a row index from the dialog is
                // also the index into found.
                found.add(d);
                // An unnamed device is shown with the app name string, in which "Cible Smart" is
                // replaced by "?", followed by the RSSI, for example "…   (-67 dBm)".
                String shown = (name == null || name.isEmpty()
                    ? act.getString(R.string.app_name).replace("Cible Smart", "?") : name)
                    + "   (" + r.getRssi() + " dBm)";
                list.add(shown);
            }
        };

        // Errors are swallowed because stop can run twice for one choice, once in the click
        // handler and once in the dismiss listener.
        final Runnable stop = () -> {
            try { scanner.stopScan(scanCb); } catch (Exception ignored) {}
        };

        // Kept in an array so that the list observer can reach the dialog created below.
        final AlertDialog[] dlg = new AlertDialog[1];
        dlg[0] = new AlertDialog.Builder(act)
            .setTitle(L.t("Choisissez votre cible", "Choose your dartboard",
                "Kies je dartbord", "Wählen Sie Ihre Dartscheibe"))
            .setAdapter(list, (d, which) -> {
                // Clicking a list row also dismisses the dialog; done is set first so that the
                // dismiss listener does not report a cancellation.
                done[0] = true; stop.run();
                BluetoothDevice chosen = found.get(which);
                // The device's cached name can be null even when the row showed a name from the
                // advertisement; the stored and returned name is then "".
                String nm = chosen.getName() == null ? "" : chosen.getName();
                remember(chosen.getAddress(), nm);
                try {
                    JSONObject o = new JSONObject();
                    o.put("id", chosen.getAddress()); o.put("name", nm);
                    reply(cb, o);
                } catch (Exception ignored) {}
            })
            .setNegativeButton(L.t("Annuler", "Cancel", "Annuleren", "Abbrechen"), (d, w) -> {})
            .setOnDismissListener(d -> {
                // Every way of closing the dialog (choice, Cancel, Back, failed scan start) passes
                // here, so the scan always stops.
                stop.run();
                if (!done[0]) { done[0] = true;
                    // The message starts with "User cancelled" on purpose, so fail leaves it out
                    // of the log.
                    fail(cb, "NotFoundError", "User cancelled the requestDevice() chooser."); }
            })
            .create();
        // The waiting text and the hints have a view of their own: a dialog message would take
        // the list's place, and the devices found would never show.
        final android.widget.TextView msg = new android.widget.TextView(dlg[0].getContext());
        // 24 dp converted to pixels: at density 2.0 this gives 48 px on the sides and 24 px at the
        // top.
        int pad = Math.round(24 * act.getResources().getDisplayMetrics().density);
        dlg[0].setView(msg, pad, pad / 2, pad, 0);
        msg.setText(L.t("Recherche… allumez la cible et réveillez-la.",
            "Searching… switch the board on and wake it up.",
            "Zoeken… zet het dartbord aan en maak het wakker.",
            "Suche läuft … schalten Sie die Dartscheibe ein und wecken Sie sie auf."));
        dlg[0].show();

        ScanSettings st = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Si la recherche ne démarre pas, le dialogue est fermé (annulation).
        try { scanner.startScan(null, st, scanCb); }
        catch (Exception e) { dlg[0].dismiss(); return; }

        // Un appareil déjà connecté n'annonce plus : on liste aussi les appareils
        // GATT déjà connectés au téléphone.
        try {
            // Connected devices do not go through the scan callback, so they are looked up here,
            // once, when the chooser opens.
            BluetoothManager bm = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> conn = bm.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice d : conn) {
                String n = d.getName();
                if (n == null) continue;
                // With acceptAll, only names that start with "CibleSmart" are listed here. Without
                // it, only the name filters can match, because a connected device has no scan
                // record.
                boolean m = acceptAll ? n.startsWith("CibleSmart")
                                      : matches(n, null, namePrefixes, services);
                if (!m) continue;
                // Added to found and list together, which keeps the indexes aligned for the click
                // handler.
                found.add(d);
                list.add(n + "   (" + L.t(
                    "déjà connecté à une autre appli : fermez-la d'abord",
                    "already connected to another app: close it first",
                    "al verbonden met een andere app: sluit die eerst",
                    "bereits mit einer anderen App verbunden: schließen Sie sie zuerst") + ")");
            }
        } catch (Exception ignored) {}

        // Au bout de SCAN_MS, la recherche s'arrête ; si rien n'a été trouvé,
        // le message explique pourquoi.
        main.postDelayed(() -> { if (!done[0]) { stop.run();
            // After SCAN_MS, if nothing was chosen, the scan stops but the dialog stays open. With
            // no devices, the message shows either the Android refusal with its code or the
            // advertising hint; with devices listed, the text is cleared.
            msg.setText(found.isEmpty()
                ? (scanError[0] != null
                    ? L.t("La recherche Bluetooth a été refusée par Android (code "
                            + scanError[0] + "). Attendez 30 secondes, désactivez puis "
                            + "réactivez le Bluetooth si besoin, et réessayez.",
                        "Android refused the Bluetooth search (code " + scanError[0]
                            + "). Wait 30 seconds, toggle Bluetooth off and on if needed, "
                            + "and try again.",
                        "Android weigerde het Bluetooth-zoeken (code " + scanError[0]
                            + "). Wacht 30 seconden, zet Bluetooth zo nodig uit en weer aan "
                            + "en probeer opnieuw.",
                        "Android hat die Bluetooth-Suche abgelehnt (Code " + scanError[0]
                            + "). Warten Sie 30 Sekunden, schalten Sie Bluetooth ggf. aus "
                            + "und wieder ein und versuchen Sie es erneut.")
                    : L.t(
                "Aucune cible trouvée. Un module déjà connecté à un autre "
                + "appareil ou à un autre onglet (Chrome, autre téléphone, banc) "
                + "n'annonce plus : fermez cette autre connexion, ou éteignez puis "
                + "rallumez le module, et réessayez.",
                "No board found. A module that is already connected to another device "
                + "or tab (Chrome, another phone, the test bench) stops advertising: "
                + "close that other connection, or power the module off and on, then "
                + "try again.",
                "Geen dartbord gevonden. Een module die al met een ander apparaat "
                + "of tabblad (Chrome, andere telefoon, testbank) verbonden is, "
                + "adverteert niet meer: sluit die verbinding, of zet de module "
                + "uit en weer aan, en probeer opnieuw.",
                "Keine Dartscheibe gefunden. Ein Modul, das bereits mit einem "
                + "anderen Gerät oder Tab (Chrome, anderes Handy, Prüfstand) "
                + "verbunden ist, sendet nicht mehr: beenden Sie diese Verbindung "
                + "oder schalten Sie das Modul aus und wieder ein und "
                + "versuchen Sie es erneut."))
                : null);
        } }, SCAN_MS);

        // Dès qu'une cible apparaît dans la liste, le message d'attente disparaît.
        list.registerDataSetObserver(new android.database.DataSetObserver() {
            // Runs on every list.add, so the waiting text disappears as soon as a row arrives
            // while the dialog is showing.
            @Override public void onChanged() {
                if (dlg[0].isShowing()) msg.setText(null);
            }
        });
    }

    /**
     * Tries the name prefixes first, then the advertised service UUIDs. An empty prefix "" matches
     * any non-null name; a null name with a null record never matches.
     */
    private static boolean matches(String name, ScanRecord rec,
                                   List<String> prefixes, List<String> services) {
        if (name != null)
            for (String p : prefixes) if (name.startsWith(p)) return true;
        if (rec != null && rec.getServiceUuids() != null)
            for (android.os.ParcelUuid u : rec.getServiceUuids())
                if (services.contains(norm(u.getUuid().toString()))) return true;
        return false;
    }

    /** Surveille les annonces d'un appareil sans s'y connecter : une seule
     *  annonce est remontée (événement « adv »), puis le scan s'arrête. */
    // Un scan de surveillance par appareil, indexé par adresse.
    private final java.util.Map<String, ScanCallback> watches
            = new java.util.HashMap<>();

    /**
     * Any earlier watch on the same address is stopped first, so each address has at most one
     * watch; with on=false the call ends there. Otherwise a scan filtered on that address starts;
     * the first result removes the watch, stops the scan and emits "adv" with {id, rssi}. cb is
     * answered once the scan has started, not when an advertisement arrives.
     */
    @JavascriptInterface
    public void watch(final int cb, final String id, final boolean on) {
        main.post(() -> {
            BluetoothAdapter ad = adapter();
            ScanCallback old = watches.remove(id);
            if (old != null && ad != null && ad.getBluetoothLeScanner() != null)
                try { ad.getBluetoothLeScanner().stopScan(old); } catch (Exception ignored) {}
            // Answers success even when no watch existed for this address.
            if (!on) { reply(cb, null); return; }
            // Unlike connect, a watch never opens a prompt; it fails at once when Bluetooth is not
            // usable.
            if (ad == null || !hasPermissions(act) || !ad.isEnabled()
                    || ad.getBluetoothLeScanner() == null) {
                fail(cb, "NotAllowedError", "Bluetooth indisponible"); return;
            }
            ScanCallback scb = new ScanCallback() {
                @Override public void onScanResult(int t, ScanResult r) {
                    // Removing the entry before stopping the scan lets a later stop or closeAll
                    // skip this scan.
                    ScanCallback mine = watches.remove(id);
                    if (mine != null) try { ad.getBluetoothLeScanner().stopScan(mine); }
                        catch (Exception ignored) {}   // une annonce suffit
                    try {
                        JSONObject o = new JSONObject();
                        o.put("id", id); o.put("rssi", r.getRssi());
                        event("adv", o);
                    } catch (Exception ignored) {}
                }
            };
            watches.put(id, scb);
            android.bluetooth.le.ScanFilter filtre = new android.bluetooth.le.ScanFilter.Builder()
                    .setDeviceAddress(id).build();
            try {
                // Scan filtré sur l'adresse de l'appareil.
                ad.getBluetoothLeScanner().startScan(
                    java.util.Collections.singletonList(filtre),
                    new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(),
                    scb);
                reply(cb, null);
            } catch (Exception e) { watches.remove(id);
                fail(cb, "NotSupportedError", String.valueOf(e.getMessage())); }
        });
    }

    @JavascriptInterface
    public void connect(final int cb, final String id) {
        main.post(() -> withBluetooth(cb, () -> {
            // A previous Conn for the same address is closed without a disconnected event; its
            // queued and running operations fail before the new Conn replaces it.
            Conn old = conns.get(id);
            if (old != null) old.close(false);
            BluetoothDevice d;
            // getRemoteDevice throws on a malformed address string, which becomes NotFoundError.
            try { d = adapter().getRemoteDevice(id); }
            catch (Exception e) { fail(cb, "NotFoundError", "adresse inconnue"); return; }
            Conn c = new Conn(id);
            conns.put(id, c);
            // cb is answered only after service discovery, in onServicesDiscovered, not when the
            // link comes up.
            c.connect(d, cb);
        }));
    }

    /** Connexion automatique (autoConnect) : le système rétablit le lien quand
     *  l'appareil revient, sans délai de connexion. */
    @JavascriptInterface
    public void connectAuto(final int cb, final String id) {
        main.post(() -> withBluetooth(cb, () -> {
            Conn old = conns.get(id);
            if (old != null) old.close(false);
            BluetoothDevice d;
            try { d = adapter().getRemoteDevice(id); }
            catch (Exception e) { fail(cb, "NotFoundError", "adresse inconnue"); return; }
            Conn c = new Conn(id);
            // Must be set before connect, which reads it for connectGatt and to skip the 15 s
            // timer.
            c.auto = true;
            conns.put(id, c);
            c.connect(d, cb);
        }));
    }

    @JavascriptInterface
    public void disconnect(final String id) {
        // Removed from the map first, so calls made afterwards for this id fail; close(true) emits
        // the "disconnected" event. No callback answers the call itself.
        main.post(() -> { Conn c = conns.remove(id); if (c != null) c.close(true); });
    }

    @JavascriptInterface
    public void notify(final int cb, final String id, final String svc,
                       final String chr, final boolean on) {
        main.post(() -> {
            Conn c = conns.get(id);
            // An unknown or closed address fails immediately without being queued.
            if (c == null) { fail(cb, "NetworkError", "GATT Server is disconnected."); return; }
            // cb is answered through done, either at once or when onDescriptorWrite arrives.
            c.enqueue(cb, () -> c.doNotify(cb, svc, chr, on));
        });
    }

    @JavascriptInterface
    public void read(final int cb, final String id, final String svc, final String chr) {
        main.post(() -> {
            Conn c = conns.get(id);
            if (c == null) { fail(cb, "NetworkError", "GATT Server is disconnected."); return; }
            c.enqueue(cb, () -> c.doRead(cb, svc, chr));
        });
    }

    @JavascriptInterface
    public void write(final int cb, final String id, final String svc,
                      final String chr, final String b64, final boolean withResponse) {
        main.post(() -> {
            Conn c = conns.get(id);
            if (c == null) { fail(cb, "NetworkError", "GATT Server is disconnected."); return; }
            // Both UUIDs are checked before any decoding; a match on either the service or the
            // characteristic refuses the write.
            if (forbidden(svc) || forbidden(chr)) {
                fail(cb, "SecurityError", "écriture refusée (service protégé)"); return;
            }
            final byte[] bytes;
            // Base64.decode throws IllegalArgumentException on bad input, which is reported as
            // TypeError.
            try { bytes = Base64.decode(b64, Base64.NO_WRAP); }
            catch (Exception e) { fail(cb, "TypeError", "valeur illisible"); return; }
            // For example, a value that decodes to 513 bytes is refused here and never queued.
            if (bytes.length > 512) { fail(cb, "TypeError", "valeur trop longue"); return; }
            c.enqueue(cb, () -> c.doWrite(cb, svc, chr, bytes, withResponse));
        });
    }

    /**
     * Keyed by the address string exactly as the page passed it to connect.
     */
    private final java.util.Map<String, Conn> conns = new java.util.HashMap<>();

    /**
     * Iterates over a copy, then empties the map; close(false) fails every pending operation but
     * emits no disconnected events. Exceptions are ignored per scan, so one failure does not stop
     * the rest.
     */
    void closeAll() {
        // Closes every link without events, then empties the map; the watch scans stop too.
        for (Conn c : new ArrayList<>(conns.values())) c.close(false);
        conns.clear();
        for (ScanCallback w : watches.values())
            try { adapter().getBluetoothLeScanner().stopScan(w); } catch (Exception ignored) {}
        watches.clear();
    }

    /** Une connexion GATT + sa file d'opérations (une à la fois). */
    private class Conn extends BluetoothGattCallback {
        final String id;
        /**
         * Null until connect; it is set from connectGatt.
         */
        BluetoothGatt gatt;
        int connectCb = -1;      // cb du connect pendant la découverte
        /**
         * Becomes true once, after a successful service discovery; enqueue refuses operations
         * until then.
         */
        boolean ready = false;
        /**
         * Once true, this instance is finished; a later connect creates a new Conn.
         */
        boolean closed = false;
        /**
         * FIFO of operations waiting behind the one in flight.
         */
        final ArrayDeque<Object[]> queue = new ArrayDeque<>(); // [cb, Runnable]
        /**
         * cb of the operation in flight, or -1 when idle; pump starts the next operation only
         * while it is -1.
         */
        int busyCb = -1;
        /**
         * Timer of the current operation; done cancels it.
         */
        Runnable timeout;
        // Connexion automatique (autoConnect) : pas de délai de connexion.
        boolean auto = false;
        // Cibles caméra : MTU 247 demandé une seule fois, avant la découverte.
        private boolean mtuDemande = false;

        /**
         * Makes discovery start only once, since both onMtuChanged and the 1.5 s fallback call
         * decouvrir.
         */
        private boolean decouverte = false;

        Conn(String id) { this.id = id; }

        /**
         * TRANSPORT_LE forces a BLE link on dual-mode devices. For a direct connection, a 15 s
         * timer fails cb if services are not ready by then.
         */
        void connect(BluetoothDevice dev, final int cb) {
            connectCb = cb;
            // connectGatt can return null; the Conn is then dropped from the map before it is ever
            // used.
            gatt = dev.connectGatt(act, auto, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) { conns.remove(id);
                fail(cb, "NetworkError", "connexion impossible"); return; }
            // Une connexion auto attend le retour de l'appareil sans limite de temps.
            if (auto) return;
            main.postDelayed(() -> {
                // connectCb == cb checks that this timer still belongs to the pending connect,
                // which ends when services are reported and connectCb is reset.
                if (!ready && !closed && connectCb == cb) {
                    fail(cb, "NetworkError", "délai de connexion dépassé");
                    // close(true) also emits a disconnected event after the timeout error.
                    close(true); conns.remove(id);
                }
            }, 15000);
        }

        /**
         * Idempotent through closed. It fails the queued operations and the one in flight,
         * releases the GATT client and optionally emits "disconnected". It does not remove itself
         * from conns; each caller does that.
         */
        void close(boolean notify) {
            if (closed) return;
            closed = true;
            // Les opérations en attente ou en cours échouent.
            for (Object[] e : queue) fail((int) e[0], "NetworkError", "GATT Server is disconnected.");
            queue.clear();
            // Resetting busyCb makes the operation's timeout and any late GATT callback do
            // nothing, since both check busyCb.
            if (busyCb >= 0) { fail(busyCb, "NetworkError", "GATT Server is disconnected."); busyCb = -1; }
            try { if (gatt != null) { gatt.disconnect(); gatt.close(); } } catch (Exception ignored) {}
            // Only explicit disconnects and link losses after setup pass true.
            if (notify) try { JSONObject o = new JSONObject(); o.put("id", id);
                event("disconnected", o); } catch (Exception ignored) {}
        }

        /**
         * Operations arriving before the services are ready, or after close, fail immediately.
         */
        void enqueue(int cb, Runnable op) {
            if (closed || !ready) { fail(cb, "NetworkError", "GATT Server is disconnected."); return; }
            queue.add(new Object[]{cb, op});
            pump();
        }

        /**
         * Android's GATT client handles one request at a time, so the next operation starts only
         * when busyCb is free.
         */
        void pump() {
            if (busyCb >= 0 || queue.isEmpty() || closed) return;
            Object[] e = queue.poll();
            // busyCb is set before the operation runs, so a done called synchronously inside it
            // (for example, characteristic not found) finds it.
            final int cb = busyCb = (int) e[0];
            // For example, if operation 7 gets no GATT callback within 6000 ms, cb 7 fails and the
            // next queued operation starts.
            timeout = () -> { if (busyCb == cb) {
                fail(cb, "NetworkError", "délai de l’opération Bluetooth dépassé");
                busyCb = -1; pump(); } };
            main.postDelayed(timeout, OP_TIMEOUT_MS);
            // Exceptions from the operation, such as a malformed UUID in find, become
            // OperationError through done.
            try { ((Runnable) e[1]).run(); }
            catch (Exception ex) { done(false, null, "OperationError", String.valueOf(ex.getMessage())); }
        }

        /**
         * Ignored when nothing is in flight. Otherwise it answers cb, cancels its timer and starts
         * the next operation; operations that fail synchronously chain through pump and done in
         * turn.
         */
        void done(boolean ok, Object data, String errName, String errMsg) {
            if (busyCb < 0) return;
            int cb = busyCb; busyCb = -1;
            if (timeout != null) main.removeCallbacks(timeout);
            if (ok) reply(cb, data); else fail(cb, errName, errMsg);
            pump();
        }

        /**
         * svc and chr must be full UUID strings, and UUID.fromString throws on anything else (the
         * exception is caught in pump). Null means no client, no such service, or no such
         * characteristic.
         */
        BluetoothGattCharacteristic find(String svc, String chr) {
            if (gatt == null) return null;
            BluetoothGattService s = gatt.getService(UUID.fromString(svc));
            return s == null ? null : s.getCharacteristic(UUID.fromString(chr));
        }

        /**
         * First enables or disables delivery locally, then writes the CCCD so that the device
         * starts or stops sending. Without a CCCD, the local change alone counts as success.
         */
        void doNotify(int cb, String svc, String chr, boolean on) {
            BluetoothGattCharacteristic c = find(svc, chr);
            if (c == null) { done(false, null, "NotFoundError", "caractéristique absente"); return; }
            if (!gatt.setCharacteristicNotification(c, on)) {
                done(false, null, "NotSupportedError", "notifications refusées"); return; }
            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
            if (cccd == null) { done(true, null, null, null); return; }
            // Indications are used only when the characteristic supports indicate but not notify;
            // when it supports both, notifications are chosen.
            boolean indicate = (c.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            byte[] value = !on ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                 : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                 : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            boolean ok;
            // From Android 13 (TIRAMISU), the overload takes the value and returns a status code;
            // older releases store the value on the descriptor and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ok = gatt.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS;
            else { cccd.setValue(value); ok = gatt.writeDescriptor(cccd); }
            if (!ok) done(false, null, "NetworkError", "écriture du descripteur refusée");
            // sinon : résultat dans onDescriptorWrite.
        }

        /**
         * When the read starts, the result arrives later through onCharacteristicRead and
         * readDone.
         */
        void doRead(int cb, String svc, String chr) {
            BluetoothGattCharacteristic c = find(svc, chr);
            if (c == null) { done(false, null, "NotFoundError", "caractéristique absente"); return; }
            if (!gatt.readCharacteristic(c))
                done(false, null, "NotSupportedError", "lecture refusée");
        }

        void doWrite(int cb, String svc, String chr, byte[] bytes, boolean resp) {
            BluetoothGattCharacteristic c = find(svc, chr);
            if (c == null) { done(false, null, "NotFoundError", "caractéristique absente"); return; }
            // withResponse true gives an acknowledged write; false gives a write without response.
            int type = resp ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            boolean ok;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ok = gatt.writeCharacteristic(c, bytes, type) == BluetoothGatt.GATT_SUCCESS;
            else { c.setWriteType(type); c.setValue(bytes); ok = gatt.writeCharacteristic(c); }
            if (!ok) done(false, null, "NetworkError", "écriture refusée");
            // sinon : résultat dans onCharacteristicWrite.
        }

        // --- callbacks GATT (traités sur le main thread) ---

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // State changes are handled on the main thread and ignored once this Conn is closed.
            main.post(() -> {
                if (closed) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    String nom = g.getDevice() == null || g.getDevice().getName() == null
                        ? "" : g.getDevice().getName();
                    // Only devices whose name starts with "CibleSmartCam" get the high connection
                    // priority and the MTU request. The others, and cases where requestMtu returns
                    // false, go straight to discovery.
                    if (nom.startsWith("CibleSmartCam") && !mtuDemande) {
                        mtuDemande = true;
                        try { g.requestConnectionPriority(
                                BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Exception ignored) {}
                        boolean lance = false;
                        try { lance = g.requestMtu(247); } catch (Exception ignored) {}
                        if (lance) {
                            // La découverte suit onMtuChanged, ou au plus tard 1,5 s après.
                            main.postDelayed(() -> decouvrir(g), 1500);
                            return;
                        }
                    }
                    decouvrir(g);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Pendant la connexion : le connect échoue ; sinon la déconnexion est signalée.
                    if (!ready && connectCb >= 0) {
                        fail(connectCb, "NetworkError", "connexion refusée (code " + status + ")");
                        connectCb = -1; close(false);
                    } else close(true);
                    // In both branches the Conn leaves the map, so a later call for this address
                    // fails until the page connects again.
                    conns.remove(id);
                }
            });
        }

        /**
         * Runs at most once per Conn. When discoverServices refuses to start, the connect cb fails
         * and the link is closed.
         */
        private void decouvrir(BluetoothGatt g) {
            if (closed || decouverte) return;
            decouverte = true;
            if (!g.discoverServices()) {
                fail(connectCb, "NetworkError", "découverte des services impossible");
                close(false); conns.remove(id);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> decouvrir(g));     // MTU accepté ou non : on découvre les services
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                // ready also makes a second discovery result do nothing.
                if (closed || ready) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(connectCb, "NetworkError", "services illisibles (code " + status + ")");
                    close(false); conns.remove(id); return;
                }
                ready = true;
                try {
                    // Reply shape: {services:[{uuid, chars:[{uuid, p}]}]}, where p is Android's
                    // property bit mask; for example 18 = read (2) + notify (16).
                    JSONArray svcs = new JSONArray();
                    for (BluetoothGattService s : g.getServices()) {
                        JSONObject so = new JSONObject();
                        so.put("uuid", norm(s.getUuid().toString()));
                        JSONArray chars = new JSONArray();
                        for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                            JSONObject co = new JSONObject();
                            co.put("uuid", norm(c.getUuid().toString()));
                            co.put("p", c.getProperties());
                            chars.put(co);
                        }
                        so.put("chars", chars);
                        svcs.put(so);
                    }
                    JSONObject out = new JSONObject();
                    out.put("services", svcs);
                    reply(connectCb, out);
                    AppLog.log("info", "ble", "cible connectée : "
                        + (g.getDevice() == null || g.getDevice().getName() == null
                           ? "?" : g.getDevice().getName())
                        + " (" + svcs.length() + " services)", "", "");
                } catch (Exception e) {
                    // The link stays ready; only this connect reply becomes an error.
                    fail(connectCb, "OperationError", "services");
                }
                // Cleared so that the 15 s timer and a later disconnect treat the link as
                // established.
                connectCb = -1;
            });
        }

        // Valeur notifiée, envoyée au JS en base64.
        private void valeur(BluetoothGattCharacteristic c, byte[] bytes) {
            try {
                JSONObject o = new JSONObject();
                o.put("id", id);
                o.put("s", norm(c.getService().getUuid().toString()));
                o.put("c", norm(c.getUuid().toString()));
                // Emits {id, s, c, v}; a null value is sent as "", for example {0x01,0x02} is sent
                // as "AQI=".
                o.put("v", Base64.encodeToString(bytes == null ? new byte[0] : bytes, Base64.NO_WRAP));
                event("value", o);
            } catch (Exception ignored) {}
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            // On Android 13 and later the system calls this form, which carries the value. The
            // copy is made because the array is read later on the main thread.
            final byte[] b = v == null ? null : v.clone();
            main.post(() -> valeur(c, b));
        }
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older releases call this form, so the value is copied from the characteristic at
            // once; a later notification can overwrite it before the posted work runs.
            final byte[] b = c.getValue() == null ? null : c.getValue().clone();
            main.post(() -> valeur(c, b));
        }

        /**
         * A successful read answers with the bytes in base64, so {0x01,0x02} becomes "AQI="; any
         * other status fails with that status code.
         */
        private void readDone(byte[] v, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                done(true, Base64.encodeToString(v == null ? new byte[0] : v, Base64.NO_WRAP), null, null);
            else done(false, null, "NotSupportedError", "lecture refusée (code " + status + ")");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] bytes, int status) {
            // Android 13+ form: the value comes as a parameter and is copied before the post.
            final byte[] b = bytes == null ? null : bytes.clone();
            main.post(() -> readDone(b, status));
        }
        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Pre-13 form: the value is taken from the characteristic and copied at once.
            final byte[] b = c.getValue() == null ? null : c.getValue().clone();
            main.post(() -> readDone(b, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Completes the write operation in flight: GATT_SUCCESS answers null, any other status
            // fails with its code.
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) done(true, null, null, null);
                else done(false, null, "NetworkError", "écriture échouée (code " + status + ")");
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Completes the notify operation started by doNotify.
            main.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) done(true, null, null, null);
                else done(false, null, "NetworkError", "abonnement refusé (code " + status + ")");
            });
        }
    }

    /**
     * Client Characteristic Configuration descriptor (0x2902 in the Bluetooth base UUID), which
     * doNotify writes to turn notifications or indications on or off.
     */
    private static final UUID CCCD =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Chooser cancellations short-circuit the condition in fail, so they are neither logged nor
     * counted.
     */
    private int logged = 0;   // nombre d'erreurs déjà journalisées
}
