/*
 * Holds at most one BleDevice, and remembers that device's UUID once it is disconnected. Setting a
 * device clears any remembered UUID, so getUuid is non-null only between a disconnect and the next
 * set.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class BleDeviceHolder{

    public void setDevice(final BluetoothDevice device) {
        this.device = new BleDevice(device);
        this.deviceUuid = null;
    }

    public void setDeviceHandle(final BleDevice device) {
        this.device = device;
        this.deviceUuid = null;
    }

    public void disconnect() {
        // With no device held, the previously remembered UUID is left unchanged.
        if (this.device == null) {
            return;
        }

        // The UUID is read before clear() runs and before the reference is dropped.
        this.deviceUuid = this.device.getUuid();
        this.device.clear();
        this.device = null;
    }

    public BleDevice getDeviceHandle() {
        if (device == null) {
            return null;
        }
        return device;
    }

    public UUID getUuid() {
        return this.deviceUuid;
    }

    static {
        // Loading this class forces SharedInstance to initialize.
        SharedInstance.getInstance();
    }

    //-----------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------

    private BleDevice device;
    private UUID deviceUuid;

}
