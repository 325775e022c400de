package ble;

/**
 * Lifecycle: registerService sets Added, onServiceAdded sets Enabling, and completeServiceEnabling
 * sets Enabled. Disabled and not-ready are set by disableService and by enableService when
 * Bluetooth or the server is unavailable.
 */
public enum BleServiceState {
    ServiceStateInit(0), ///< Service creation in progress
    ServiceStateAdded(1), ///<Service not yet enabled
    ServiceStateEnabling(2), ///Service being registered with the GATT server
    ServiceStateEnabled(3), ///<Service enabled
    ServiceStateEnabled_BLE_not_ready(4), ///<Service enabled, but Bluetooth is not ready. Service will be enabled once Bluetooth is ready
    ServiceStateDisabled(5); ///<Service currently disabled

    private int code;

    BleServiceState(int c) {
        this.code = c;
    }

    @Override
    public String toString() {
        // Matches on the numeric code, so codes must stay 0 to 5 to keep these texts.
        switch (this.code) {
            case 0:
                return "BLE Service State Init";

            case 1:
                return "BLE Service State Added";

            case 2:
                return "BLE Service State Enabling";

            case 3:
                return "BLE Service State Enabled";

            case 4:
                return "BLE Service State Enabled, BLE not ready";

            case 5:
                return "BLE Service State Disabled";

            default:
                return "Unknown State";
        }
    }
}
