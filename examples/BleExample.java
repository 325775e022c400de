/*
 * Runs the BLE library the way a calling app would inside a Robolectric test, and prints each
 * request and each listener event. It turns the default adapter on, starts a BleController in
 * master mode with a printing listener, then adds service 42, reads its characteristic, publishes
 * bytes to it and releases the controller. Each call's return value is printed next to the
 * request, so the output shows both directions in order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import ble.BleController;
import ble.BleLibMode;
import ble.ShadowPhoneGattServer;
import lib.AidMode;
import lib.BleListener;
import lib.LibSource;
import lib.LibState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the BLE library as a caller would, with Robolectric as the phone (its Bluetooth stack
 * reporting added GATT services from its own thread), and prints the listener's events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneGattServer.class)
public class BleExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter is put into STATE_ON before the controller exists, so start runs
        // against an adapter that already reports Bluetooth on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);

        BleController ble = new BleController(context);
        // The listener is set before start, so the state changes that start causes are printed
        // too.
        ble.setListener(new BleListener() {
            @Override public void onLibStateChanged(LibSource s, LibState state) { System.out.println("<- state " + state); }
            @Override public void onServiceConnected(LibSource s, long id, AidMode mode) { System.out.println("<- service connected " + id + " " + mode); }
            @Override public void onServiceDisconnected(LibSource s, long id, AidMode mode) { System.out.println("<- service disconnected " + id + " " + mode); }
            // This answers true to every access request, whatever the client, so no read is
            // refused here.
            @Override public boolean onCharacteristicAccess(LibSource s, long id, AidMode mode, UUID client) { return true; }
            @Override public void onCharacteristicWrite(LibSource s, long id, AidMode mode, byte[] data, UUID client) { }
            @Override public void onDescriptorWrite(LibSource s, long id, AidMode mode, byte[] data, UUID client) { }
            @Override public void onDeviceDisconnected(LibSource s, UUID device) { }
        });
        System.out.println("-> start master");
        ble.start(BleLibMode.BleLibModeMaster);
        System.out.println("-> add service 42 -> " + ble.addService(42, AidMode.ProjectIdMode));

        System.out.println("-> enable service 42 -> " + ble.readCharacteristic(42, AidMode.ProjectIdMode));
        // getBytes uses the platform default charset, which for this ASCII text gives five bytes.
        System.out.println("-> publish data -> " + ble.setServiceData(42, AidMode.ProjectIdMode, "hello".getBytes(), 0));
        System.out.println("-> release");
        ble.release();
    }
}
