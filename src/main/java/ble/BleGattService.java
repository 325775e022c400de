/*
 * Wraps one primary BluetoothGattService together with the library's characteristic objects and a
 * service state that BleGattServer drives. The platform service is built from a copy of the given
 * list: for each characteristic, a new BluetoothGattCharacteristic with the same UUID, properties
 * and permissions is added. Equality and hash code both come from the service UUID, so two
 * wrappers with the same UUID count as equal.
 */
package ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.UUID;

final class BleGattService {

    private BluetoothGattService gattService;
    private ArrayList<BleCharacteristic> characteristics;
    private BleServiceState state;

    static {
        SharedInstance.getInstance();
    }

    public BleGattService(UUID serviceUuid, ArrayList<BleCharacteristic> characteristics, UUID connectionUuid) throws BleException {
        // A private list, so later changes to the caller's list do not reach this wrapper; the
        // characteristic objects themselves are shared.
        this.characteristics = new ArrayList(10);
        this.characteristics.addAll(characteristics);
        this.state = BleServiceState.ServiceStateInit;

        if (!createGattService(serviceUuid)) {
            throw new BleException("Error while create the Bluetooth Service");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BleGattService)) {
            return false;
        }

        return ((BleGattService) obj).getUuid().equals(getUuid());
    }

    public final ArrayList<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    public void setState(BleServiceState state) {
        this.state = state;
    }

    public BluetoothGattService getGattService() {
        return gattService;
    }

    public void setUuid(UUID uuid) {

    }

    public BleServiceState getState() {
        return state;
    }

    /**
     * Refuses to rebuild while the wrapper is Enabled; at construction the state is Init, so the
     * first build always runs.
     */
    private boolean createGattService(UUID uuid) {
        if (this.state == BleServiceState.ServiceStateEnabled) {
            return false;
        }

        gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        for (BleCharacteristic characteristic : characteristics) {
            BluetoothGattCharacteristic gattChar = new BluetoothGattCharacteristic(characteristic.getGattCharacteristic().getUuid(),
                    characteristic.getGattCharacteristic().getProperties(),
                    characteristic.getGattCharacteristic().getPermissions());

            gattService.addCharacteristic(gattChar);
        }

        return true;
    }

    /**
     * Replaces the held platform service, so later add and remove calls that go through
     * getGattService use the new object.
     */
    public boolean recreate(UUID uuid) {
        return createGattService(uuid);
    }

    public final UUID getUuid() {
        return gattService.getUuid();
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    @Override
    public String toString() {
        String ret;

        ret = "Bluetooth Service with UUID" + getUuid();

        return ret;
    }
}
