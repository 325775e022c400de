package ble;

/**
 * The BLE Connection State is used within the GattCallback to determine if the send state encapsulates a connection or disconnection.
 */
public enum BleConnectionState {
    /**
     * Device is trying to connect to target Bluetooth Device
     */
    BleConnectionStateConnecting(0),
    /**
     * Device is connected to target Bluetooth Device
     */
    BleConnectionStateConnected(1),
    /**
     * If state has moved to this state, no connection exists (anymore)
     */
    BleConnectionStateDisconnected(2);

    /**
     * The codes are used only by toString. BleController.onRequest acts on Connected and
     * Disconnected and leaves Connecting without a state change.
     */
    private BleConnectionState(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // The default branch cannot be reached by the declared constants.
        switch (code) {
            case 0:
                return "BLE State connecting";
            case 1:
                return "BLE State connected";
            case 2:
                return "BLE State disconnected";
            default:
                return "Unknown Status";
        }
    }

    //-----------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------

    private int code;
}
