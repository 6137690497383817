/*
 * Robolectric tests exercise the Bluetooth bridge the page reaches as CrqNativeBle. They call its
 * methods as the page would, play the board's side through shadowed scan and GATT callbacks, and
 * read the bridge's answers as the JSON packets it sends the page. launch and connect set up the
 * common state in the instance fields: the activity, the bridge, and an adapter that is on with
 * scan and connect permissions granted. The tests cover the device chooser, one-at-a-time queuing
 * with timeouts, refusals of blocked services and oversized values, disconnect ordering, and the
 * permission and Bluetooth-on sequence before a scan.
 */
package eu.garrodex.ciblesmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    /**
     * Service and characteristic in the full 128-bit UUID form, and the board's fixed address.
     */
    static final String SVC = "0000aaaa-0000-1000-8000-00805f9b34fb";
    static final String CHR = "0000bbbb-0000-1000-8000-00805f9b34fb";
    static final String BOARD = "AA:BB:CC:DD:EE:01";

    MainActivity act;
    BleBridge ble;
    BluetoothAdapter adapter;

    /**
     * Waits for UpdaterTest's offer dialog before taking the bridge and switching on the adapter.
     */
    void launch() throws Exception {
        act = App.launch(null).get();
        UpdaterTest.awaitDialog(UpdaterTest.OFFER);
        ble = (BleBridge) shadowOf(act.web).getJavascriptInterface("CrqNativeBle");
        adapter = ((BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** What the bridge sent the page, as packets. */
    List<JSONObject> packets() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Each script has the form window.__crqBle&&window.__crqBle(<json>). The prefix and the
        // final ")" are cut off to leave the packet.
        for (String js : App.js(act.web))
            out.add(new JSONObject(js.substring("window.__crqBle&&window.__crqBle(".length(), js.length() - 1)));
        return out;
    }

    /**
     * Fails unless exactly one packet was sent since the last read.
     */
    JSONObject only() throws Exception {
        List<JSONObject> p = packets();
        assertEquals(1, p.size());
        return p.get(0);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    BluetoothGatt gatt(String id) throws Exception {
        // Reads the bridge's private "conns" map, keyed by device address, and the "gatt" field of
        // that entry, by reflection.
        return (BluetoothGatt) field(((Map<?, ?>) field(ble, "conns")).get(id), "gatt");
    }

    @Test
    public void chooserFiltersScansRemembersTheChoiceAndConnects() throws Exception {
        launch();
        assertEquals("{\"available\":true,\"enabled\":true,\"version\":\"1.0\",\"engine\":1}", ble.info());
        // Only names starting with "CibleSmart" may be offered.
        ble.requestDevice(1, "{\"filters\":[{\"namePrefix\":\"CibleSmart\"}]}");
        App.js(act.web);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice board = device(BOARD, "CibleSmart-1");
        // The board is reported twice and a device named "Autre" once. The chooser lists a single
        // entry, so the results are both filtered and deduplicated.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(board, null, -60, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("AA:BB:CC:DD:EE:02", "Autre"), null, -50, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(board, null, -58, 0));
        AlertDialog chooser = chooser();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        assertTrue(chooser.getListView().isShown());
        // Picking the entry answers callback 1 with the board's address as its id. getDevices then
        // lists the chosen board by name.
        shadowOf(chooser).clickOnItem(0);
        JSONObject chosen = only();
        assertEquals(1, chosen.getInt("cb"));
        assertEquals(BOARD, chosen.getJSONObject("data").getString("id"));
        ble.getDevices(2);
        assertEquals("CibleSmart-1", only().getJSONArray("data").getJSONObject(0).getString("name"));

        connect(3);
        JSONObject connected = only();
        // The connect answer carries the discovered services and their characteristics.
        assertEquals(3, connected.getInt("cb"));
        assertEquals(CHR, connected.getJSONObject("data").getJSONArray("services").getJSONObject(0)
                .getJSONArray("chars").getJSONObject(0).getString("uuid"));
    }

    static AlertDialog chooser() throws Exception {
        // Polls for up to App.await's limit until the latest dialog has the chooser's English
        // title.
        assertTrue(App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Choose your dartboard"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A connected board with one readable and writable characteristic. */
    BluetoothGatt connected() throws Exception {
        launch();
        device(BOARD, "CibleSmart-1");
        // Callback 9's connect packets are read and thrown away, so each test starts with an empty
        // queue.
        BluetoothGatt g = connect(9);
        packets();
        return g;
    }

    /** Connects the board as the page would; the board answers and lists its one service. */
    BluetoothGatt connect(int cb) throws Exception {
        // The bridge is asked first, so its GATT object exists. The service is then made
        // discoverable, and the connection is reported through the bridge's own callback.
        ble.connect(cb, BOARD);
        App.js(act.web);
        BluetoothGatt g = gatt(BOARD);
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CHR),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(g).addDiscoverableService(s);
        // Writes to the shadowed GATT succeed, so only a missing callback can keep a write
        // pending.
        shadowOf(g).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, BluetoothProfile.STATE_CONNECTED);
        return g;
    }

    @Test
    public void operationsRunOneAtATimeWithTimeoutsAndRefusals() throws Exception {
        BluetoothGatt g = connected();
        BluetoothGattCallback conn = shadowOf(g).getGattCallback();
        BluetoothGattCharacteristic c = g.getService(UUID.fromString(SVC)).getCharacteristic(UUID.fromString(CHR));
        BluetoothGattCallback silent = new BluetoothGattCallback() { };
        // A callback that never answers, so the first write stays pending.
        shadowOf(g).setGattCallback(silent);
        // Two queued writes: only "hi" goes to the board, and nothing is answered yet.
        ble.write(4, BOARD, SVC, CHR, Base64.encodeToString("hi".getBytes(), Base64.NO_WRAP), true);
        ble.write(5, BOARD, SVC, CHR, Base64.encodeToString("ho".getBytes(), Base64.NO_WRAP), true);
        assertEquals(0, packets().size());
        assertEquals("hi", new String(shadowOf(g).getLatestWrittenBytes()));
        // Six seconds later, write 4 fails with NetworkError and "ho" is sent next; the timeout
        // therefore expires within 6 s.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        JSONObject timedOut = only();
        assertEquals(4, timedOut.getInt("cb"));
        assertEquals("NetworkError", timedOut.getString("name"));
        assertEquals("ho", new String(shadowOf(g).getLatestWrittenBytes()));
        // The bridge's original callback answers write 5 with ok.
        conn.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
        JSONObject second = only();
        assertEquals(5, second.getInt("cb"));
        assertTrue(second.getBoolean("ok"));
        // Both spellings of this service are refused with SecurityError, before any write.
        ble.write(6, BOARD, "0000FE59-0000-1000-8000-00805f9b34fb", CHR, "AA==", true);
        assertEquals("SecurityError", only().getString("name"));
        ble.write(6, BOARD, "fe59-0-1000-8000-00805f9b34fb", CHR, "AA==", true);
        assertEquals("SecurityError", only().getString("name"));
        // A 513-byte value is refused with TypeError.
        ble.write(7, BOARD, SVC, CHR, Base64.encodeToString(new byte[513], Base64.NO_WRAP), true);
        assertEquals("TypeError", only().getString("name"));
        // A write and a read are left pending when the board is disconnected. Read 10 fails first,
        // then write 8, then the page gets a "disconnected" event.
        ble.write(8, BOARD, SVC, CHR, "AA==", true);
        ble.read(10, BOARD, SVC, CHR);
        ble.disconnect(BOARD);
        List<JSONObject> closing = packets();
        assertEquals(10, closing.get(0).getInt("cb"));
        assertEquals(8, closing.get(1).getInt("cb"));
        assertEquals("disconnected", closing.get(2).getString("ev"));
        // After disconnecting, a new read fails with NetworkError.
        ble.read(11, BOARD, SVC, CHR);
        assertEquals("NetworkError", only().getString("name"));
    }

    @Test
    public void readsAndNotifiedValuesReachThePage() throws Exception {
        BluetoothGatt g = connected();
        BluetoothGattCharacteristic c = g.getService(UUID.fromString(SVC)).getCharacteristic(UUID.fromString(CHR));
        c.setValue(new byte[] {1, 2});
        ble.read(4, BOARD, SVC, CHR);
        // Values travel as Base64: bytes {1, 2} read as "AQI=".
        assertEquals("AQI=", only().getString("data"));
        // A notified value {9} arrives unasked as a "value" event, "CQ==".
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, new byte[] {9});
        JSONObject value = only();
        assertEquals("value", value.getString("ev"));
        assertEquals("CQ==", value.getString("v"));
    }

    @Test
    public void chooserWaitsForThePermissionsThenForBluetoothToBeOn() throws Exception {
        act = App.launch(null).get();
        UpdaterTest.awaitDialog(UpdaterTest.OFFER);
        ble = (BleBridge) shadowOf(act.web).getJavascriptInterface("CrqNativeBle");
        adapter = ((BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth off and no permissions granted: the request must first ask for the permissions
        // under REQ_BLE.
        shadowOf(adapter).setEnabled(false);
        ble.requestDevice(1, "{\"acceptAllDevices\":true}");
        App.js(act.web);
        assertEquals(MainActivity.REQ_BLE, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // The result arrays are empty, yet the permissions granted just before are enough to move
        // on to the request to turn Bluetooth on.
        act.onRequestPermissionsResult(MainActivity.REQ_BLE, new String[0], new int[0]);
        assertEquals(MainActivity.REQ_BT_ON, shadowOf(act).getNextStartedActivityForResult().requestCode);
        // Refusing to turn Bluetooth on fails the request with NotAllowedError.
        act.onActivityResult(MainActivity.REQ_BT_ON, Activity.RESULT_CANCELED, null);
        assertEquals("NotAllowedError", only().getString("name"));
        ble.requestDevice(2, "{\"acceptAllDevices\":true}");
        App.js(act.web);
        shadowOf(adapter).setEnabled(true);
        // Once Bluetooth is on and the result is OK, the chooser opens.
        act.onActivityResult(MainActivity.REQ_BT_ON, Activity.RESULT_OK, null);
        chooser();
    }

    @Test
    public void cancelledChooserAndMalformedOptionsFail() throws Exception {
        launch();
        // Options that are not JSON fail at once with TypeError.
        ble.requestDevice(1, "{pas du json");
        assertEquals("TypeError", only().getString("name"));
        ble.requestDevice(2, "{\"acceptAllDevices\":true}");
        App.js(act.web);
        // Dismissing the chooser fails the request with NotFoundError and leaves no scan running.
        chooser().dismiss();
        JSONObject cancelled = only();
        assertEquals("NotFoundError", cancelled.getString("name"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
