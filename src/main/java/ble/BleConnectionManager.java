/*
 * Drives the BLE radio for one engine. start picks advertising in slave mode or scanning in master
 * mode, and the radio's listener callbacks come back here to move the engine's state. A scan hit
 * must pass three checks in turn: a service is enabled, no connect is running, and the signal is
 * strong enough. Only then does scanning stop, the state become Connecting, the device get stored
 * and the GATT server be asked to connect. Mode, transmit power and RSSI threshold are plain
 * fields the engine sets, and they take effect the next time the radio starts.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Advertises in slave mode, scans and connects in master mode, and turns radio callbacks into
 * transitions on the state manager.
 */
public final class BleConnectionManager implements BleAdvertiseListener {
    /**
     * Built once in the constructor; every start, stop and restart of scanning or advertising goes
     * through it.
     */
    private final BleRadio radio;

    /**
     * The engine that owns this manager; every state change made here runs its state machine.
     */
    private BleEngine stateManager;
    private BleAdapterWrapper adapterWrapper;
    /**
     * Holds the device that tryConnect targets; onScanResult stores each accepted device here.
     */
    private BleDeviceHolder deviceRegistry;
    private BleGattServer gattServer;
    /**
     * Read on each start, stopRadio and pauseIfMaster, so setMode changes which radio action those
     * perform.
     */
    private BleLibMode mode;
    /**
     * Passed to the radio only when advertising starts.
     */
    private PowerLevel txPowerConfig;
    private int rssiThreshold;

    static {
        SharedInstance.getInstance();
    }

    public BleConnectionManager (BleEngine manager, BleDeviceHolder deviceRegistry, BleAdapterWrapper adapterWrapper, BleGattServer gattServer,
                                 BleLibMode mode, PowerLevel txPowerConfig) {
        this.adapterWrapper = adapterWrapper;
        // Default RSSI threshold in dBm for accepting scan results.
        this.rssiThreshold = -70;
        this.gattServer = gattServer;
        this.stateManager = manager;
        this.deviceRegistry = deviceRegistry;
        this.mode = mode;
        this.txPowerConfig = txPowerConfig;
        // The radio reports back to this controller, so its callbacks land in the listener methods
        // below.
        radio = new AndroidBleRadio(this.adapterWrapper, this);
    }

    /**
     * Turns an UnsupportedOperationException from the radio into the library's checked exception.
     */
    private boolean startAdvertising (ArrayList<UUID> serviceUuids) throws BleBaseException {
        try {
            // The boolean only says whether advertising was requested. The Advertising state is
            // set later, in onAdvertiseStarted.
            return radio.startAdvertising(serviceUuids, txPowerConfig);
        } catch (UnsupportedOperationException ex) {
            throw new BleBaseException(ex);
        }
    }

    /**
     * Gives up without connecting if no device is stored or the server is not open.
     */
    private boolean tryConnect () {
        BleDevice device = deviceRegistry.getDeviceHandle();
        if (!device.hasDevice()) {
            return false;
        }
        if ( !gattServer.isServerOpen()) {
            return false;
        }
        try {
            // The boolean goes back to onScanResult, which does not use it. Apart from the ATT
            // error path below, a false result makes no state change here.
            return gattServer.connect(device);
        } catch (AttException ex) {
            // On an ATT error, moves to disconnected; if that transition is refused, falls back to
            // general error.
            try {
                stateManager.setState(BleState.BleStateDisconnected);
            } catch (BleBaseException refused) {
                stateManager.setStateAndUpdate(BleState.BleStateErrorGeneral);
            }
            return false;
        }
    }

    private boolean startScanning (ArrayList<UUID> serviceUuids) throws BleBaseException {
        // Success sets Scanning directly and a false from the radio sets general error. A refused
        // transition propagates to the caller of start.
        boolean rv = radio.startScanning(serviceUuids);
        if (rv) {
            stateManager.setState(BleState.BleStateScanning);
        } else {
            stateManager.setState(BleState.BleStateErrorGeneral);
        }
        return rv;
    }

    @Override
    public void onScanResult(BluetoothDevice btDevice, int rssi, byte [] advData) {
        // No enabled service means no connection attempt at all.
        if ( !gattServer.hasEnabledService()) {
            // do not connect if no service is enabled
            return;
        }
        // A running connect attempt is not replaced by another scan hit; a failed state read is
        // ignored and handling goes on.
        try {
            if (stateManager.getState() == BleState.BleStateConnecting) {
                // already connecting, cancel
                return;
            }
        } catch (BleBaseException ex) {}

        // Too weak: the device is skipped and scanning restarts, e.g. -80 dBm is below the default
        // -70.
        if (rssi < rssiThreshold) {
            // restart scanning immediately, please.
            radio.restartScanning();
            return;
        }

        // Scanning stops before the move to connecting; if that transition is refused, the device
        // is not stored and no connect is tried.
        radio.stopScanning();

        try {
            // For example, a -60 dBm hit while scanning with a service enabled passes the checks
            // above: scanning stops, the engine moves to Connecting and reports it, and the device
            // is stored and a connect is tried.
            stateManager.setState(BleState.BleStateConnecting);
        } catch (BleBaseException ex) {
            return;
        }
        // Stored after the state change so that tryConnect reads this device from the registry.
        this.deviceRegistry.setDevice(btDevice);

        tryConnect();
    }

    @Override
    public void onAdvertiseStarted (AdvertiseSettings settingsInEffect) {
        try {
            // Runs once the platform confirms advertising; a refused transition escalates to
            // general error.
            stateManager.setState(BleState.BleStateAdvertising);
        } catch (BleBaseException ex) {
            stateManager.setStateAndUpdate(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * The GATT server is reset in every case, even when cancelling fails; any failure is rethrown
     * wrapped in an AttException.
     */
    public void stopConnection () throws AttException {
        try {
            BleDevice handle = this.deviceRegistry.getDeviceHandle();
            // A null or empty handle skips cancelling but still reaches the reset below.
            if (handle != null) {
                if (handle.hasDevice()) {
                    this.gattServer.cancelConnection();
                }
            }

        } catch (Exception ex) {
            throw new AttException(ex);
        } finally {
            this.gattServer.reset();
        }
    }

    @Override
    public void onScanFailed (int errorCode) {
        try {
            // The platform reports an already running scan as a failure; that is treated as
            // scanning.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                stateManager.setState(BleState.BleStateScanning);
            } else {
                // setStateAndUpdate cannot throw, so only the setState above can lead into the
                // catch.
                stateManager.setStateAndUpdate(BleState.BleStateErrorGeneral);
            }
        } catch (BleBaseException e) {
            // make sure this is noticed and escalated to client errors...
            stateManager.setStateAndUpdate(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onAdvertiseFailed (int errorCode) {
        try {
            // These codes count as still advertising, matching how the radio keeps its advertising
            // flag set for the same codes.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ||
                    errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED ||
                    errorCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                stateManager.setState(BleState.BleStateAdvertising);
            } else {
                stateManager.setStateAndUpdate(BleState.BleStateErrorGeneral);
            }
        } catch (BleBaseException ex) {
            // make sure this is noticed and escalated to client errors...
            stateManager.setStateAndUpdate(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * In master mode any earlier scan is stopped first so the new UUID list takes effect; any
     * other mode returns false.
     */
    public boolean start (ArrayList<UUID> serviceUuids) throws BleBaseException {
        switch (mode) {
            case BleLibModeSlave:
                return startAdvertising(serviceUuids);
            case BleLibModeMaster:
                stopScanning();
                return startScanning(serviceUuids);
            default:
                return false;
        }
    }

    /**
     * Slave-mode advertising keeps running.
     */
    public void pauseIfMaster () {
        if (mode == BleLibMode.BleLibModeMaster) {
            stopScanning();
        }
    }

    public void stopRadio () {
        // Only the radio is stopped: in slave mode advertising, in master mode scanning. An open
        // GATT connection is left to stopConnection.
        switch (mode) {
            case BleLibModeSlave:
                stopAdvertising();
                break;
            case BleLibModeMaster:
                stopScanning();
                break;
            default:
                break;

        }
    }

    /**
     *  No need to call this, called on stopRadio()
     */
    private void stopAdvertising () {
        radio.stopAdvertising();
    }

    /**
     * No need to call this, called on stopRadio()
     */
    private void stopScanning() {
        radio.stopScanning();
    }

    /**
     * Takes effect on the next start, stopRadio or pauseIfMaster; a scan or advertisement that is
     * already running is not stopped here.
     */
    public void setMode(BleLibMode bleLibMode) {
        this.mode = bleLibMode;
    }

    /**
     * Used only when advertising next starts.
     */
    public void setTxPowerConfig(PowerLevel txPowerConfig) {
        this.txPowerConfig = txPowerConfig;
    }

    /**
     * No range check; compared against the RSSI of each scan result.
     */
    public void setRssiThreshold(int rssiThreshold) {
        // For example, with -80 a -75 dBm hit is accepted, while with the default -70 it is
        // skipped and scanning restarts.
        this.rssiThreshold = rssiThreshold;
    }
    public int getRssiThreshold() {
        return this.rssiThreshold;
    }

    /**
     * Same as stopRadio; the engine's teardown states call it before stopConnection.
     */
    public void stop() {
        stopRadio();
    }
}
