/*
 * Stands in for the phone's Bluetooth stack under Robolectric. Setting a callback records the
 * server in a static field that tests read through opened(). addService reads addStatus once and
 * reports it to that callback's onServiceAdded on a new thread named "bluetooth-stack", so tests
 * must wait for that report.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Plays the phone's Bluetooth stack for a GATT server, as the platform does: a service that is
 * added is reported to the server's callback ({@code onServiceAdded}) from the stack's own thread.
 * Named in {@code @Config(shadows = ShadowPhoneGattServer.class)}.
 */
@Implements(BluetoothGattServer.class)
public class ShadowPhoneGattServer extends ShadowBluetoothGattServer {
    /**
     * Static, so it outlives a single shadow instance and holds the server whose callback was set
     * last.
     */
    private static BluetoothGattServer opened;
    /** The status the stack reports for the services added next; it adds none that fail. */
    static int addStatus = BluetoothGatt.GATT_SUCCESS;

    /**
     * Robolectric injects the real BluetoothGattServer this shadow stands behind.
     */
    @RealObject private BluetoothGattServer server;

    /** The GATT server that was opened last, as the stack knows it. */
    public static BluetoothGattServer opened() {
        return opened;
    }

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        opened = server;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        // Read once, so the return value and the status in the callback agree even if addStatus
        // changes meanwhile.
        int status = addStatus;
        // A failing status skips the shadow's own list but still returns true, so only the
        // callback carries the failure; on success the result is the shadow's own.
        boolean added = status != BluetoothGatt.GATT_SUCCESS || super.addService(service);
        BluetoothGattServerCallback callback = getGattServerCallback();
        new Thread(() -> callback.onServiceAdded(status, service), "bluetooth-stack").start();
        return added;
    }
}
