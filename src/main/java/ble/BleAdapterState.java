package ble;

/**
 * BLE Adapter State indicates what state the Bluetooth adapter of the Android system is currently in.
 */
public enum BleAdapterState {
    /**
     * Adapter state is unknown to the library at the moment.
     */
    BleAdapterStateUnknown(0),
    /**
     * Bluetooth Adapter is currently turned OFF.
     */
    BleAdapterStateOff(10),
    /**
     * Android System is attempting to turn on the Bluetooth Adapter
     */
    BleAdapterStateTurningOn(11),
    /**
     * The Bluetooth Adapter is turned ON and in operable state.
     */
    BleAdapterStateOn(12),
    /**
     * Android System is attempting to turn off the Bluetooth Adapter
     */
    BleAdapterStateTurningOff(13);

    /**
     * Codes 10 to 13 equal BluetoothAdapter STATE_OFF, STATE_TURNING_ON, STATE_ON and
     * STATE_TURNING_OFF; 0 is a library value with no platform counterpart.
     */
    private BleAdapterState(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // The default branch cannot be reached by the declared constants.
        switch (code) {
            case 0:
                return "BLE Adapter State Unknown";
            case 10:
                return "BLE Adapter State Off";
            case 11:
                return "BLE Adapter Turning On";
            case 12:
                return "BLE Adapter State On";
            case 13:
                return "BLE Adapter Turning Off";
            default:
                return "Unknown Ble Adapter State";
        }
    }

    //-----------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------

    private int code;
}
