/*
 * Runs the BLE library's state machine over an adapter wrapper, a device holder, a GATT server and
 * a connection manager, all of which it builds itself. Three sources change state: adapter
 * broadcasts through handleAdapterStateChange, GATT callbacks that set states directly, and the
 * connection manager calling setState or setStateAndUpdate. Each of them then runs
 * runStateMachine. A pass does the work tied to the current state, moves at most one step, reports
 * the state to the application's callback, and starts scanning when the library is idle with an
 * enabled service. A requested mode is applied only when the adapter turns on. Most public methods
 * forward to the GATT server or the connection manager.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The BleEngine class represents the core of this Library.
 * <p>
 * It ties together all classes and manages the Android Bluetooth stack. The Controller not only
 * handles Android Gatt, Bluetooth adapter, advertising and scanning but also the state machine
 * of the BLE Stack.
 * <p>
 * State changes can happen from different sources (e.g. Bluetooth is turned off while
 * scanning/connected), therefore they are all handled by the state machine of this class.
 * Every state change is reported to the {@link GattCallbackWithState callback}.
 */
final class BleEngine implements GattCallback {

    /**
     * Creates a BleEngine object for a context and {@link GattCallbackWithState callback}.
     *
     * @param context  The context of the calling class.
     * @param callback A GattCallbackWithState object that will receive all callback from the SDK.
     * @throws BleLibException Thrown if no Bluetooth support is available or no context or callback is provided.
     */
    public BleEngine(final Context context, final GattCallbackWithState callback)
            throws BleLibException {

        // Kept for registering and unregistering the adapter receiver.
        this.context = context;

        if (this.context == null)
            throw new BleLibException("Context not valid");

        // Capacity one, because setScanUuid keeps at most one UUID. The list starts empty, so a
        // scan started before setScanUuid gets an empty filter.
        serviceFilter = new ArrayList<>(1);

        // init Bluetooth
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null)
            throw new BleLibException("No Bluetooth Support found");

        // Order matters: the GATT server needs the adapter wrapper and the device holder, and the
        // connection manager later needs all three.
        adapterHelper = new BleAdapterWrapper(bluetoothManager);

        deviceHolder = new BleDeviceHolder();
        gattController =
                new BleGattServer(context, bluetoothManager, adapterHelper, deviceHolder, this);

        // Adapter on/off broadcasts drive handleAdapterStateChange; shutdown unregisters this
        // receiver.
        final IntentFilter bluetoothIntentFilter =
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(adapterStateReceiver, bluetoothIntentFilter);

        this.callback = callback;

        // The receiver was registered just above, so it is removed again before throwing and does
        // not stay attached to the context.
        if (this.callback == null) {
            context.unregisterReceiver(adapterStateReceiver);
            throw new BleLibException("Callback Object is not valid");
        }

        // These are starting values. The connection manager below is built with mode and
        // powerLevel, so they must be set first. mode changes only through setMode once the
        // adapter reports On.
        mode = BleLibMode.BleLibModeMaster;
        requestedMode = mode;
        powerLevel = PowerLevel.BleLibPowerLevelHigh;
        // WaitForRadio has no case in the machine, so nothing happens until
        // handleAdapterStateChange runs. If the adapter is already on, no broadcast follows, so a
        // setMode call is what first reads the adapter and leads to opening the server.
        state = BleState.BleStateWaitForRadio;
        adapterState = BleAdapterState.BleAdapterStateUnknown;

        // Read once here; isBleAvailable uses this cached value from then on.
        hasLowEnergy = adapterHelper.hasBleSystemFeature(context);

        // Built last, with this engine as its state target, because it may call setState and
        // setStateAndUpdate.
        connectionManager =
                new BleConnectionManager(this, deviceHolder, adapterHelper, gattController, mode, powerLevel);
    }

    /**
     * Checks whether Bluetooth LE can be used on this device.
     *
     * @return running on an emulator OR the system has Bluetooth Ble support
     */
    public boolean isBleAvailable() {
        // An emulator counts as BLE-capable whatever the system feature says.
        if (BleUtils.isEmulator()) {
            return true;
        }

        return hasLowEnergy;
    }

    /**
     * Stopping the Library and unregistering all listeners.
     *
     * @throws BleLibException Thrown when shutdown fails.
     */
    public void shutdown() throws BleLibException {
        // Reset tears down services and connections and leaves the state at WaitForRadio before
        // the receiver is removed.
        state = BleState.BleStateReset;
        runStateMachine();

        // Android throws IllegalArgumentException when a receiver that is no longer registered is
        // unregistered, so shutdown must run only once.
        context.unregisterReceiver(adapterStateReceiver);
    }

    //-----------------------------------------------------------------------------
    // GattCallback Interface
    //-----------------------------------------------------------------------------

    /**
     * @see GattCallback#onConnected(BleGattService service)
     */
    @Override
    public void onConnected(BleGattService service) {
        // Finishes pending service enabling and restarts scanning if a service is enabled. The
        // application's onConnected is not called here; it is called from onServicesDiscovered.
        try {
            restartScan();
        } catch (final BleBaseException e) {
            // Failure can come from completing service enabling or from starting the scan; either
            // way the library goes to general error.
            setStateAndUpdate(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * @see GattCallback#onDisconnected(BleGattService service)
     */
    @Override
    public void onDisconnected(BleGattService service) {
        // The disconnect is reported even during reset; only the follow-up check is skipped.
        if (callback != null)
            callback.onDisconnected(service);

        if (state == BleState.BleStateReset) {
            // nothing to do here, if in reset state.
            return;
        }

        try {
            // With no enabled service left, the state moves to Disabled and the radio is stopped.
            checkConnection();
        } catch (final BleLibException e) {
            setStateAndUpdate(BleState.BleStateErrorGeneral);
        }
    }

    /**
     * @see GattCallback#onCharacteristicAccess(BleGattService service, BleCharacteristic characteristic, UUID bluetoothDeviceUuid, int size)
     */
    @Override
    public boolean onCharacteristicAccess(BleGattService serv, BleCharacteristic ch,
                                          UUID bluetoothDeviceUuid, int offset) {
        // forward callback
        if (callback != null) {
            // The application's answer decides the access; without a callback, access is refused.
            return callback.onCharacteristicAccess(serv, ch, bluetoothDeviceUuid, offset);
        }

        return false;
    }

    /**
     * @see GattCallback#onCharacteristicWrite(BleGattService service, BleCharacteristic characteristic, UUID bluetoothDeviceUuid, int offset)
     */
    @Override
    public void onCharacteristicWrite(BleGattService service, BleCharacteristic characteristic, UUID bluetoothDeviceUuid, int size) {
        // forward callback
        if (callback != null)
            callback.onCharacteristicWrite(service, characteristic, bluetoothDeviceUuid, size);
    }

    /**
     * @see GattCallback#onServicesDiscovered(BleGattService service)
     */
    @Override
    public void onServicesDiscovered(BleGattService callbackService) {
        // forward callback
        if (callback != null)
            callback.onConnected(callbackService);
    }

    /**
     * @see GattCallback#onDescriptorWrite(BleGattService service, BleCharacteristic characteristic, UUID bluetoothDeviceUuid, int offset)
     */
    @Override
    public void onDescriptorWrite(BleGattService service, BleCharacteristic characteristic, UUID bluetoothDeviceUuid, int size) {
        if (callback != null)
            callback.onDescriptorWrite(service, characteristic, bluetoothDeviceUuid, size);
    }

    /**
     * @see GattCallback#onRequest(BleConnectionState state)
     */
    @Override
    public void onRequest(BleConnectionState status) {
        // custom state machine applies here
        switch (status) {
            // Only Connected and Disconnected change the state. Connecting still reruns the
            // machine, which reports the current state again.
            case BleConnectionStateConnected:
                state = BleState.BleStateConnected;
                break;
            case BleConnectionStateDisconnected:
                state = BleState.BleStateDisconnected;
                break;
            default:
                break;
        }

        try {
            // Connected pauses master scanning and clears the GATT server's cached references.
            // Disconnected is reported once and then becomes Idle, which restarts scanning if a
            // service is still enabled.
            runStateMachine();
        } catch (final BleLibException e) {
            setStateAndUpdate(BleState.BleStateErrorGeneral);
        }
    }

    //-----------------------------------------------------------------------------
    // Visible for Package
    //-----------------------------------------------------------------------------

    /**
     * Used to set the new state and try to run the state machine, in order to update this
     * information on run time
     *
     * @param newState The state the library will switch to
     */
    protected void setStateAndUpdate(final BleState newState) {
        // State machine failures are swallowed, so the error paths that call this cannot throw;
        // the state stays newState.
        state = newState;

        try {
            runStateMachine();
        } catch (final BleLibException e) {
            // do nothing
        }
    }

    /**
     * Registers a service with the given characteristics at the GATT server.
     *
     * @param service UUID of the service to be registered
     */
    public void connect(final UUID service, final ArrayList<BleCharacteristic> charas,
                        final UUID bluetoothDeviceUuid) throws BleException, BleParseException {
        // Only builds the service and registers it with the GATT server.
        BleGattService gattService = new BleGattService(service, charas, bluetoothDeviceUuid);
        // Exceptions from building or registering the service reach the caller unchanged.
        gattController.registerService(gattService);
    }

    /**
     * Transition state of internal state machine, state machine will be executed
     *
     * @param newState New Ble State
     */
    protected void setState(BleState newState) throws BleLibException {
        // Unlike setStateAndUpdate, failures propagate to the caller.
        state = newState;
        runStateMachine();
    }

    /**
     * Used to tell the library which mode it should operate in.
     * <p>
     * The mode is only requested here, it is switched as soon as the adapter state allows it.
     *
     * @param mode A {@link BleLibMode library mode} that operate the device in.
     */
    public void setMode(final BleLibMode mode) throws BleLibException {
        // The mode is applied only in handleAdapterStateChange, and only when the adapter state
        // differs from the last one seen. Otherwise it stays pending until the next adapter
        // broadcast.
        requestedMode = mode; // request mode, change when possible

        // For example, a setMode(Slave) call while the adapter stays On finds no adapter change,
        // so nothing runs and the mode stays Master until the adapter goes off and on again.
        if (handleAdapterStateChange())
            runStateMachine();
    }

    public void setScanUuid(final UUID scanUuid) throws BleLibException {
        // Checked before clearing, so a null leaves the old UUID in place.
        if (scanUuid == null)
            throw new BleLibException("Scanning or Adv data must not be null");

        // The filter holds at most one UUID; each call replaces it.
        serviceFilter.clear();
        // start receives this same list object every time, so the new UUID is used when scanning
        // next starts.
        serviceFilter.add(scanUuid);
    }

    public BleLibMode getMode() {
        return mode;
    }

    public UUID getDeviceUuid() {
        return this.gattController.getUuid();
    }

    public int getConnectionCount() {
        // Returns the connection manager's RSSI threshold, the same value setConnectionLimit sets.
        return connectionManager.getRssiThreshold();
    }

    public List<BleGattService> getServices() {
        return gattController.getServices();
    }

    protected BleState getState() throws BleLibException {
        return state;
    }

    public boolean isAdapterOn() {
        return (adapterHelper.getAdapterState() == BleAdapterState.BleAdapterStateOn);
    }

    public boolean hasConnectedDevices() {
        // True when at least one service is enabled on the GATT server; it does not count devices.
        return gattController.hasEnabledService();
    }

    public void stopScan() {
        // Removes every service from the GATT server.
        gattController.removeAllServices();
    }

    public void setConnectionLimit(final int threshold) {
        connectionManager.setRssiThreshold(threshold);
    }

    public void setPowerLevel(final PowerLevel level) {
        // Passed to the connection manager and used from the next advertising start. The engine's
        // own powerLevel field keeps its starting value.
        connectionManager.setTxPowerConfig(level);
    }

    public boolean isConnectedTo(final UUID serviceUuid) throws AttException {
        // Disables the service with this UUID and returns the GATT server's result.
        return this.gattController.disableService(serviceUuid);
    }

    public boolean writeData(UUID serviceUuid, UUID characteristicUuid, byte[] data, int offset)
            throws BleConnectionException, BleDeviceException, BleMessageException {
        return gattController.updateCharacteristic(serviceUuid, characteristicUuid, data, offset);
    }

    public boolean readCharacteristic(UUID chara)
            throws BleConnectionException, BleDeviceException, AttException {
        // Enables the service with this UUID on the GATT server.
        return gattController.enableService(chara);
    }

    public void disconnectDevice(UUID serviceUuid) throws BleConnectionException, AttException {
        // Removes the registered service with this UUID from the GATT server.
        this.gattController.unregisterService(serviceUuid);
    }

    public void startScan() throws BleConnectionException, BleDeviceException, AttException {
        // Enables the services on the GATT server that are not ready yet.
        this.gattController.enableNotReadyServices();
    }


    static {
        // Runs once at class initialisation, before the first instance is created.
        SharedInstance.getInstance();
    }

    //-----------------------------------------------------------------------------
    // Package
    //-----------------------------------------------------------------------------

    private void runStateMachine() throws BleLibException {
        // BleStateUnknown means no transition. One pass moves at most one step: from
        // BleAdapterReady the server is opened and InitDone is reported, and Idle is reached only
        // on a later pass.
        BleState nextState = BleState.BleStateUnknown;

        try {

            switch (state) {
                case BleStateBleAdapterReady: {
                    // If opening throws, the state stays BleAdapterReady and the caller sees
                    // BleLibException.
                    gattController.openGattServer();

                    nextState = BleState.BleStateInitDone;
                    break;
                }
                case BleStateInitDone: {
                    // On the pass that reaches Idle, the check at the end of the method starts
                    // scanning if a service is already enabled.
                    nextState = BleState.BleStateIdle;
                    break;
                }

                // Stops the radio but leaves the state at Disabled.
                case BleStateDisabled: {
                    connectionManager.stopRadio();
                    break;
                }
                case BleStateConnected: {
                    // The state stays Connected until a disconnect request arrives.
                    connectionManager.pauseIfMaster();
                    gattController.clearCachedReferences();
                    break;
                }

                // Failures here propagate. The state stays TurningOff until the adapter reports
                // Off.
                case BleStateTurningOff: {
                    // Services are disabled before the radio stops and the connection is
                    // cancelled, and the server is closed last.
                    gattController.disableEnabledServices();
                    connectionManager.stop();
                    connectionManager.stopConnection();
                    gattController.close();

                    break;
                }
                case BleStateTurningOffForced: {
                    // AttException is ignored so the server is always closed. The state is then
                    // set directly to ErrorNotActivated and reported in this same pass.
                    try {
                        // Unlike TurningOff, this path does not cancel the connection.
                        gattController.disableEnabledServices();
                        connectionManager.stop();
                    } catch (AttException e) {
                    } finally {
                        gattController.close();
                    }

                    state = BleState.BleStateErrorNotActivated;

                    break;
                }
                case BleStateReset: {
                    // AttException is ignored. The pass ends in WaitForRadio, so the next adapter
                    // On reopens the server.
                    try {
                        // Unlike the other teardowns, every service is disabled here, not only the
                        // enabled ones.
                        gattController.disableAllServices();
                        connectionManager.stop();
                        connectionManager.stopConnection();

                        // clear bluetooth helper references
                        gattController.close();
                    } catch (final AttException e) {
                    } finally {
                        // clear bluetooth helper references
                        gattController.close();
                    }

                    nextState = BleState.BleStateWaitForRadio;

                    break;
                }
                default: {
                    break;
                }
            }

            if (nextState != BleState.BleStateUnknown) {
                state = nextState;
            }

            // Every pass reports the state, even an unchanged one.
            if (callback != null) {
                callback.onStateChanged(state);
            }

            // after reporting a disconnect the library is idle again
            if (state == BleState.BleStateDisconnected) {
                // Disconnected is reported once, then becomes Idle so the check below can restart
                // scanning in the same pass.
                state = BleState.BleStateIdle;
            }

            // Scanning starts only when the library is idle and at least one service is enabled.
            if (state == BleState.BleStateIdle && this.hasConnectedDevices()) {
                // For example, a pass from InitDone sets Idle, reports Idle, and then starts
                // scanning with the single scan UUID if a service is enabled. A failing start
                // propagates after the state was already reported.
                connectionManager.start(serviceFilter);
            }

        } catch (final AttException e) {
            // Every exception, runtime ones included, reaches callers as BleLibException.
            throw new BleLibException(e);
        } catch (final BleConnectionException e) {
            throw new BleLibException(e);
        } catch (final BleDeviceException e) {
            throw new BleLibException(e);
        } catch (final Exception e) {
            throw new BleLibException(e);
        }
    }

    /**
     * Handles BLE Adapter State change.
     *
     * @return adapter state change has led to new state being set
     */
    private boolean handleAdapterStateChange() {
        // adapterState starts as Unknown, so the first call after construction always counts as a
        // change.
        final BleAdapterState newAdapterState = adapterHelper.getAdapterState();

        // A repeated broadcast of the same adapter state changes nothing and does not run the
        // state machine.
        if (newAdapterState == adapterState) {
            return false;
        } else {
            adapterState = newAdapterState;
        }

        // Missing BLE support overrides whatever the adapter reports.
        if (!isBleAvailable()) {
            // Only the field is set here. The machine run by the caller has no case for this
            // state, so it just reports it.
            state = BleState.BleStateErrorNotSupported;
            return true;
        }

        // For example, adapter On with mode Master and Slave requested on a device without
        // multiple advertisement: mode stays Master and requestedMode stays Slave, the state
        // becomes BleAdapterReady, and the next pass opens the server. A later On retries the
        // switch.
        switch (newAdapterState) {
            // Mode switches happen only here. With or without a switch, the state becomes
            // BleAdapterReady, which opens the GATT server on the next pass.
            case BleAdapterStateOn:
                // switch mode
                if (mode != requestedMode) {
                    if (canSwitchMode(requestedMode)) {
                        mode = requestedMode;
                        connectionManager.setMode(mode);
                        gattController.setMode(mode);

                        if (callback != null) {
                            callback.onModeChanged(mode);
                        }

                        state = BleState.BleStateBleAdapterReady;
                    }
                }
                state = BleState.BleStateBleAdapterReady;
                break;

            case BleAdapterStateTurningOn:
                // Turning on only waits; the server is not opened until On arrives.
                state = BleState.BleStateWaitForRadio;
                break;

            // For example, a TurningOff broadcast followed by Off: the first pass tears everything
            // down and stays TurningOff, then Off sets ErrorNotActivated, which the next pass only
            // reports.
            case BleAdapterStateOff:
                // After an orderly TurningOff the teardown is already done, so only the error
                // state remains. If forced teardown is already set, it is kept. An Off with no
                // prior TurningOff forces teardown.
                if (state == BleState.BleStateTurningOff) {
                    state = BleState.BleStateErrorNotActivated;
                } else if (state == BleState.BleStateTurningOffForced) {
                    // The state is unchanged, but true still makes the caller rerun the forced
                    // teardown.
                    return true;
                } else {
                    state = BleState.BleStateTurningOffForced;
                }
                break;

            case BleAdapterStateTurningOff:
                // Teardown starts while the adapter is still turning off.
                state = BleState.BleStateTurningOff;
                break;

            default:
                break;
        }

        return true;
    }

    private boolean canSwitchMode(final BleLibMode targetMode) {
        // The adapter is queried again rather than relying on the state just read; any false keeps
        // the current mode.
        if (!isAdapterOn()) {
            return false;
        }

        if (!isBleAvailable()) {
            return false;
        }

        // Master is always allowed; slave needs support for multiple advertisement.
        switch (targetMode) {
            case BleLibModeMaster:
                return true;
            case BleLibModeSlave:
                if (!adapterHelper.supportsMultipleAdvertisement()) {
                    return false;
                }
                return true;

            default:
                return false;
        }
    }

    private void restartScan() throws BleBaseException {
        // Enabling must finish first so the check below sees the newly enabled services.
        gattController.completeServiceEnabling();

        if (gattController.hasEnabledService()) {
            connectionManager.start(serviceFilter);
        }
    }

    private void checkConnection() throws BleLibException {
        // If a service is still enabled, nothing happens and the state stays as it was.
        if (!gattController.hasEnabledService()) {
            state = BleState.BleStateDisabled;
            runStateMachine();
        }
    }


    //-----------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------

    private BluetoothManager bluetoothManager;

    private BleAdapterWrapper adapterHelper;
    private BleGattServer gattController;
    /**
     * Created last in the constructor; it calls back into setState and setStateAndUpdate.
     */
    private BleConnectionManager connectionManager;
    private BleDeviceHolder deviceHolder;

    // callbacks
    private GattCallbackWithState callback;

    private Context context;
    /**
     * BLE feature flag, cached once at construction.
     */
    private boolean hasLowEnergy;

    /**
     * Current mode; it starts as master and changes only in handleAdapterStateChange.
     */
    private BleLibMode mode;
    private BleLibMode requestedMode; // set this mode variable when switching the mode
    /**
     * The starting power handed to the connection manager; setPowerLevel does not update it.
     */
    private PowerLevel powerLevel;

    /**
     * Written by the GATT callbacks, the receiver, setMode and the connection manager, and read by
     * runStateMachine on every pass.
     */
    private BleState state;
    /**
     * Last adapter state seen, used to drop repeated broadcasts of the same state.
     */
    private BleAdapterState adapterState;

    // internal list/pointer of the service data required for scanning usually a service UUID
    private ArrayList<UUID> serviceFilter;

    // receiving any bluetooth state changes and reacting accordingly
    private BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new state is read from the adapter, not from the intent extras. Exceptions are
            // dropped because onReceive cannot throw a checked exception.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // adapter receiver
                    if (handleAdapterStateChange()) {
                        try {
                            runStateMachine();
                        } catch (BleLibException e) {
                        }
                    }
                }
            }
        }
    };
}
