package ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * Holds all relevant information about a Bluetooth Characteristic.
 * <p>
 * Contains methods to the {@link android.bluetooth.BluetoothGattCharacteristic} object
 * and to various rxBuffer and meta-data information.
 */
final class BleCharacteristic {

    /**
     * Constructor for new BLE GATT Characteristic
     *
     * @param capacity       Maximum number of bytes the Characteristic can hold
     * @param characteristic UUID of the contained GATT Characteristic
     */
    public BleCharacteristic(int capacity, final UUID characteristic, UUID serviceUuid, final BleAccess access) throws BleLibException {
        this.characteristicUuid = characteristic;
        this.capacity = capacity;
        this.serviceUuid = serviceUuid;

        // Only the upper bound is checked; a negative capacity fails at the array allocation below
        // with NegativeArraySizeException, not BleLibException.
        if (capacity > 250) {
            throw new BleLibException("Capacity higher than 250 byte");
        }

        // setup buffer and meta data
        this.readBuffer = new byte[capacity];
        // Both buffers have the same size so commitWrite can swap them by reference.
        this.writeBuffer = new byte[capacity];

        this.readLength = 0;
        this.writeLength = 0;

        // setup BLE characteristic
        int blePermission;
        int bleProperty;

        // BleAccessNotSet is rejected before the switch to give a more specific message; the
        // default branch catches any other value.
        if (access == BleAccess.BleAccessNotSet) {
            throw new BleLibException("Error during BluetoothCharacteristic init, set Access condition.");
        }

        switch (access) {
            case BleAccessReadOnly: {
                blePermission = BluetoothGattCharacteristic.PERMISSION_READ;
                bleProperty = BluetoothGattCharacteristic.PROPERTY_READ;
                break;
            }
            case BleAccessWriteOnly: {
                blePermission = BluetoothGattCharacteristic.PERMISSION_WRITE;
                bleProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
                break;
            }
            case BleAccessReadWrite: {
                blePermission = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
                bleProperty = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                break;
            }
            default: {
                throw new BleLibException("Error during BluetoothCharacteristic init");
            }
        }

        // Any failure building the platform characteristic is rethrown as BleLibException with the
        // cause attached.
        try {
            bluetoothCharacteristic = new BluetoothGattCharacteristic(characteristicUuid, bleProperty, blePermission);
        } catch (final Exception e) {
            throw new BleLibException("Error during BluetoothCharacteristic init", e);
        }
    }

    /**
     * Resets the buffers used for read/write operations.
     */
    public void reset() {
        // Only the used part of each buffer is zeroed; both lengths drop to 0, so reads return
        // empty arrays afterwards.
        Arrays.fill(writeBuffer, 0, writeLength, (byte) 0);
        writeLength = 0;

        Arrays.fill(readBuffer, 0, readLength, (byte) 0);
        readLength = 0;
    }

    /**
     * Null values and offsets outside 0..capacity are ignored silently. At most capacity - offset
     * bytes are copied, and writeLength grows by that count, capped at capacity. Example: with
     * capacity 20, writing 8 bytes at offset 0 gives writeLength 8; then writing 16 bytes at
     * offset 8 copies 12 and gives 20.
     */
    public void write(final byte[] value, final int offset) {
        if (value == null || offset < 0 || offset > capacity) {
            return;
        }

        final int length = Math.min(value.length, capacity - offset);

        System.arraycopy(value, 0, writeBuffer, offset, length);

        writeLength = Math.min(writeLength + length, capacity);
    }

    /**
     * Returns a copy of readBuffer from offset up to readLength. An offset at or past readLength
     * gives an empty array; a negative offset makes copyOfRange throw.
     */
    public byte[] readFrom(final int offset) {
        if (offset > readLength)
            return new byte[0];

        return Arrays.copyOfRange(readBuffer, offset, readLength);
    }

    public void clearWriteBuffer() {
        Arrays.fill(writeBuffer, 0, writeLength, (byte) 0);
        writeLength = 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality uses only the characteristic and service UUIDs; buffers, capacity and access
        // are ignored. The instanceof test also makes null unequal.
        if (!(o instanceof BleCharacteristic)) return false;
        if (o == this) return true;

        final BleCharacteristic characteristic = (BleCharacteristic) o;

        if (!characteristic.characteristicUuid.equals(this.characteristicUuid)) return false;
        if (!characteristic.serviceUuid.equals(this.serviceUuid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two UUIDs as equals, so equal objects hash alike.
        int result = 181 + (characteristicUuid != null ? characteristicUuid.hashCode() : 0);
        result = 181 * result + (serviceUuid != null ? serviceUuid.hashCode() : 0);

        return result;
    }

    /**
     * Hands written data to readers. readLength must be taken before clearWriteBuffer resets
     * writeLength, and swapping references avoids copying the bytes.
     */
    public void commitWrite() {
        // adjust the necessary buffer information
        readLength = writeLength;

        // swap the write and read role for the two buffers
        byte[] swapBuffer = readBuffer;
        readBuffer = writeBuffer;
        writeBuffer = swapBuffer;

        // clear the new writeBuffer
        clearWriteBuffer();
    }

    @Override
    public String toString() {
        String descr = "Bluetooth Characteristic with UUID "
                + bluetoothCharacteristic.getUuid()
                + " and " + capacity + " Bytes";

        return descr;
    }

    /**
     * Returns the capacity of the BluetoothCharacteristic in Bytes.
     *
     * @return capacity
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns the BluetoothGattCharacteristic object of this characteristic.
     *
     * @return BluetoothGattCharacteristic
     */
    public final BluetoothGattCharacteristic getGattCharacteristic() {
        return bluetoothCharacteristic;
    }

    /**
     * Returns the currently stored information in the read buffer.
     *
     * @return Stored information as byte[]
     */
    public byte[] getReadData() {
        // Returns a copy, so callers cannot change the stored data.
        return Arrays.copyOfRange(readBuffer, 0, readLength);
    }

    /**
     * Returns the length of the currently stored information in the read buffer in Bytes.
     *
     * @return length
     */
    public int getReadLength() {
        return readLength;
    }

    /**
     * Returns the UUID of the BLE Characteristic.
     *
     * @return UUID as {@link java.util.UUID UUID}
     */
    public final UUID getUuid() {
        return bluetoothCharacteristic.getUuid();
    }

    static {
        // Runs once at class initialisation, before the first instance is created.
        SharedInstance.getInstance();
    }

    //-----------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------

    private BluetoothGattCharacteristic bluetoothCharacteristic;
    private UUID characteristicUuid;
    private UUID serviceUuid;

    private int capacity;
    private byte[] readBuffer;
    private byte[] writeBuffer;

    private int readLength;
    private int writeLength;
}
