/*
 * Tests BleController and its engine under Robolectric. ShadowPhoneGattServer is the GATT server
 * shadow, the adapter is on and supports multiple advertisement, and a BleListener turns each
 * callback into a string in events. Master-mode tests check service add, enable and LE scanning.
 * The slave test plays a central against the opened GATT server by firing write and read requests
 * through the shadow's callback. Other tests cover failed service adds, scan results without a
 * record, power and RSSI limits, adapter-off reporting and one-time release.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lib.AidMode;
import lib.BleListener;
import lib.LibSource;
import lib.LibState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneGattServer.class)
public class BleControllerTest {
    /**
     * Characteristic UUIDs that the slave test looks up on the opened service to fire its write
     * and read requests.
     */
    static final UUID WRITE_CHAR = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    static final UUID READ_CHAR = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /**
     * Wrapped with Collections.synchronizedList, so each add and read from any thread is
     * serialized on the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final BleController controller = new BleController(context);

    @Before
    public void adapterOn() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // Set before any test calls start, so the first LibStateInitDone is recorded.
        controller.setListener(new BleListener() {
            @Override public void onLibStateChanged(LibSource source, LibState state) { events.add(state.name()); }
            @Override public void onServiceConnected(LibSource source, long id, AidMode mode) { events.add("connected " + id + " " + mode); }
            @Override public void onServiceDisconnected(LibSource source, long id, AidMode mode) { events.add("disconnected " + id + " " + mode); }
            // Returns true so that every central is granted access.
            @Override public boolean onCharacteristicAccess(LibSource source, long id, AidMode mode, UUID client) { events.add("access " + id); return true; }
            @Override public void onCharacteristicWrite(LibSource source, long id, AidMode mode, byte[] data, UUID client) { events.add("read done " + id); }
            @Override public void onDescriptorWrite(LibSource source, long id, AidMode mode, byte[] data, UUID client) { events.add("write " + id + " " + new String(data)); }
            @Override public void onDeviceDisconnected(LibSource source, UUID device) { events.add("device gone"); }
        });
    }

    private BluetoothGattServer gattServer() {
        return ShadowPhoneGattServer.opened();
    }

    private ShadowBluetoothGattServer server() {
        return shadowOf(gattServer());
    }

    /**
     * Looks only at the first service on the opened server.
     */
    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return gattServer().getServices().get(0).getCharacteristic(uuid);
    }

    @Test
    public void masterStartsEnablesScansAndDisables() throws Exception {
        // Starting reports LibStateInitDone at once, and addService alone does not enable the
        // service. readCharacteristic brings the connected event, then LibStateEnabled, and in
        // master mode one active LE scan.
        controller.start(BleLibMode.BleLibModeMaster);
        assertEquals(List.of("LibStateInitDone"), events);
        assertTrue(controller.addService(7, AidMode.ProjectIdMode));
        assertTrue(controller.readCharacteristic(7, AidMode.ProjectIdMode));
        assertEquals(List.of("LibStateInitDone", "connected 7 ProjectIdMode", "LibStateEnabled"), events);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        events.clear();
        assertTrue(controller.isConnectedTo(7, AidMode.ProjectIdMode));
        // Removing reverses all of it: disconnected, then disabled, with no GATT services and no
        // active scan left.
        assertTrue(controller.removeService(7, AidMode.ProjectIdMode));
        assertEquals(List.of("disconnected 7 ProjectIdMode", "LibStateDisabled"), events);
        assertTrue(gattServer().getServices().isEmpty());
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void aServiceTheStackFailsToAddIsNotEnabled() throws Exception {
        controller.start(BleLibMode.BleLibModeMaster);
        controller.addService(7, AidMode.ProjectIdMode);
        // The failure status applies only to this readCharacteristic call. finally restores
        // success for the retry below and for later tests, since the field lives on the shadow
        // class.
        ShadowPhoneGattServer.addStatus = BluetoothGatt.GATT_FAILURE;
        try {
            assertFalse(controller.readCharacteristic(7, AidMode.ProjectIdMode));
        } finally {
            ShadowPhoneGattServer.addStatus = BluetoothGatt.GATT_SUCCESS;
        }
        assertFalse(events.contains("connected 7 ProjectIdMode"));
        // The same call succeeds once the stack reports success, so the earlier failure left
        // nothing behind that blocks a retry.
        assertTrue(controller.readCharacteristic(7, AidMode.ProjectIdMode));
    }

    @Test
    public void aScanResultWithoutAScanRecordIsTaken() throws Exception {
        controller.start(BleLibMode.BleLibModeMaster);
        controller.addService(7, AidMode.ProjectIdMode);
        controller.readCharacteristic(7, AidMode.ProjectIdMode);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback();
        // The result carries a null scan record, RSSI -50 and timestamp 0.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -50, 0));
        // The hit was taken: a connection was tried, and its end was reported.
        assertTrue(events.contains("device gone"));
    }

    @Test
    public void anAdapterOnBeforeAnyModeIsRequestedKeepsTheStartingMode() throws Exception {
        // Every callback method answers false or null, so only the engine's own handling of the
        // broadcast is observed.
        GattCallbackWithState callback = (GattCallbackWithState) Proxy.newProxyInstance(GattCallbackWithState.class.getClassLoader(),
                new Class<?>[] {GattCallbackWithState.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        BleEngine engine = new BleEngine(context, callback);
        // The broadcast has no extras, and idling the main looper delivers it before the mode is
        // read.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleLibMode.BleLibModeMaster, engine.getMode());
    }

    @Test
    public void servicesWithEqualUuidsAreEqual() throws Exception {
        // The two services share one UUID and one characteristic list, so equals and hashCode must
        // agree.
        ArrayList<BleCharacteristic> characteristics = new ArrayList<>(List.of(
                new BleCharacteristic(250, WRITE_CHAR, WRITE_CHAR, BleAccess.BleAccessWriteOnly)));
        String uuid = "00000007-0001-1100-8000-E83935499F35";
        BleGattService one = new BleGattService(UUID.fromString(uuid), characteristics, null);
        BleGattService other = new BleGattService(UUID.fromString(uuid), characteristics, null);
        assertEquals(one, other);
        assertEquals(one.hashCode(), other.hashCode());
    }

    @Test
    public void slaveAdvertisesAndACentralWritesThenReadsPublishedData() throws Exception {
        controller.start(BleLibMode.BleLibModeSlave);
        controller.addService(0x1234, AidMode.MobileAppIdMode);
        assertTrue(controller.readCharacteristic(0x1234, AidMode.MobileAppIdMode));
        assertEquals(BleLibMode.BleLibModeSlave, controller.getMode());
        // The service id 0x1234 appears as the leading field of the published service UUID.
        assertEquals(UUID.fromString("00001234-0001-1010-8000-E83935499F35"), gattServer().getServices().get(0).getUuid());
        // LibStateEnabled is only expected after main-looper tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("LibStateEnabled"));

        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The write request asks for a response. The listener prints the id in decimal, so 0x1234
        // shows up as 4660.
        server().notifyOnCharacteristicWriteRequest(central, 1, characteristic(WRITE_CHAR), false, true, 0, "open".getBytes());
        assertTrue(events.contains("write 4660 open"));

        assertTrue(controller.setServiceData(0x1234, AidMode.MobileAppIdMode, "token".getBytes(), 0));
        server().getGattServerCallback().onCharacteristicReadRequest(central, 2, 0, characteristic(READ_CHAR));
        // Index 1 holds the answer to this read, because the write above asked for a response and
        // took index 0.
        assertArrayEquals("token".getBytes(), server().getResponses().get(1));
        assertTrue(events.contains("access 4660"));
    }

    @Test
    public void powerLevelAndRssiReachTheEngineAndAnRssiOutOfRangeIsRefused() throws Exception {
        // Setting the power level fails before start and succeeds after it.
        assertFalse(controller.setPowerLevel(PowerLevel.BleLibPowerLevelLow));
        controller.start(BleLibMode.BleLibModeMaster);
        assertTrue(controller.setPowerLevel(PowerLevel.BleLibPowerLevelLow));
        controller.setRssi(-55);
        assertEquals(-55, controller.getRssi());
        // 128 is refused with BleLibException, and the earlier -55 is kept.
        assertThrows(BleLibException.class, () -> controller.setRssi(128));
        assertEquals(-55, controller.getRssi());
    }

    @Test
    public void adapterTurningOffIsReported() throws Exception {
        controller.start(BleLibMode.BleLibModeMaster);
        // The shadow adapter is switched off before the broadcast, so the engine reads STATE_OFF.
        // The report must be the last event.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LibStateErrorNotActivated", events.get(events.size() - 1));
    }

    @Test
    public void releaseRemovesEnabledServicesAndWorksOnce() throws Exception {
        controller.start(BleLibMode.BleLibModeMaster);
        controller.addService(9, AidMode.ProjectIdMode);
        controller.readCharacteristic(9, AidMode.ProjectIdMode);
        BluetoothGattServer server = gattServer();
        // Release must disconnect the enabled service and empty the GATT server. A second release
        // throws BleLibException.
        controller.release();
        assertTrue(events.contains("disconnected 9 ProjectIdMode"));
        assertTrue(server.getServices().isEmpty());
        assertThrows(BleLibException.class, controller::release);
    }
}
