/*
 * Runs the server side of a BLE GATT link. It opens the platform GATT server with itself as
 * callback, moves service wrappers from Added through Enabling to Enabled, and answers read, write
 * and execute-write requests from the device held in the device holder, reporting to a
 * GattCallback listener. Enabling is a handshake: addService takes the one-permit operationLock,
 * and onServiceAdded returns it, marks the service Enabling, sets serviceAddResult and wakes
 * enableService on notifyLock. completeServiceEnabling later makes the service Enabled. Request
 * handlers cache the last service and characteristic and keep long-write and chunked-read flags,
 * which disconnect and reset clear.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final public class BleGattServer extends BluetoothGattServerCallback {
    private Context context;
    private BluetoothManager bluetoothManager;
    private BleAdapterWrapper adapter;
    private BleDeviceHolder deviceHolder;
    /**
     * Held across whole enable, disable, add, remove, open and close sequences, and taken before
     * servicesLock wherever both are needed.
     */
    private final Object serviceLock;
    /**
     * Guards lookup and iteration over services; the list is also synchronized, but a loop needs
     * this lock held for the whole walk.
     */
    private final Object servicesLock;
    /**
     * Monitor on which enableService waits and onServiceAdded calls notifyAll.
     */
    private final Object notifyLock;
    private GattCallback listener;
    private List<BleGattService> services;
    /**
     * Service hit by the last read or write request, checked first by findService.
     */
    private BleGattService lastService;
    private BleCharacteristic readCharacteristic;
    private BleCharacteristic writeCharacteristic;
    /**
     * Both long-write flags are set by the first prepared write and cleared together by a plain
     * write, onExecuteWrite, disconnect or reset.
     */
    private boolean longWriteStarted;
    private boolean longWriteActive;
    /**
     * A chunked read is open: the listener was asked once at readOffset, and readAllowed keeps its
     * answer for the following chunks.
     */
    private boolean readInProgress;
    private int readOffset;
    private boolean readAllowed;
    /**
     * Outcome of the last onServiceAdded, read and cleared by enableService.
     */
    private boolean serviceAddResult;
    /**
     * Single permit: taken by addService and removeService, and given back by onServiceAdded after
     * a successful add or by the taking method otherwise.
     */
    private Semaphore operationLock;
    /**
     * Defaults to master; only slave mode runs the extra connect and disconnect handling in
     * onConnectionStateChange.
     */
    private BleLibMode mode;

    private BleConnectionState connectionState;
    private BluetoothGattServer server = null;
    /**
     * Bytes per read chunk: 22 after construction, reset and each accepted connection event, and
     * mtu - 1 after onMtuChanged.
     */
    private int attPayloadSize;

    static {
        // Loading the class creates the shared singleton if it does not exist yet.
        SharedInstance.getInstance();
    }

    public BleGattServer(Context mainContext, BluetoothManager manager, BleAdapterWrapper adapterWrapper, BleDeviceHolder deviceHolder, GattCallback callback) {
        this.context = mainContext;
        this.bluetoothManager = manager;
        this.adapter = adapterWrapper;
        this.deviceHolder = deviceHolder;
        this.serviceLock = new Object();
        this.servicesLock = new Object();
        this.notifyLock = new Object();
        this.listener = callback;
        services = Collections.synchronizedList(new ArrayList(50));
        lastService = null;
        readCharacteristic = null;
        writeCharacteristic = null;
        longWriteStarted = false;
        longWriteActive = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;
        serviceAddResult = false;
        this.operationLock = new Semaphore(1);
        this.mode = BleLibMode.BleLibModeMaster;
        this.connectionState = BleConnectionState.BleConnectionStateDisconnected;

        attPayloadSize = 22;
    }

    /**
     * Returns one permit; any exception from the release is rethrown as AttException.
     */
    private void releaseLock() throws AttException {
        try {
            operationLock.release();
        } catch (Exception exc) {
            throw new AttException("Error while release the lock");
        }
    }

    /**
     * Reuses the cached readCharacteristic only when its UUID matches and it belongs to this
     * service, because the same characteristic UUID can appear in several services; otherwise it
     * searches the service.
     */
    private BleCharacteristic findReadCharacteristic(BleGattService service, UUID uuid) {
        BleCharacteristic ret;

        if (readCharacteristic != null) {
            if (readCharacteristic.getUuid().equals(uuid)) {
                if (service.getCharacteristics().contains(readCharacteristic))
                    ret = readCharacteristic;
                else
                    ret = findCharacteristic(service, uuid);
            } else
                ret = findCharacteristic(service, uuid);
        } else
            ret = findCharacteristic(service, uuid);


        return ret;
    }

    /**
     * Ends a request with an ATT error: clears every cached reference and session flag, answers
     * requestId with the error status and an empty value, pauses 100 ms, then cancels the device's
     * connection.
     */
    private void disconnect(int requestId, BluetoothDevice device, int status) {
        writeCharacteristic = null;
        readCharacteristic = null;
        lastService = null;
        longWriteStarted = false;
        readInProgress = false;
        longWriteActive = false;
        readAllowed = false;
        readOffset = 0;

        byte[] defaultReply = new byte[0];

        server.sendResponse(device, requestId, status, 0, defaultReply);

        try {
            Thread.sleep(100);
        } catch (InterruptedException exc) {
            // ignore
        }

        server.cancelConnection(device);
    }

    /**
     * Returns true only when the platform accepted the service, and in that case the permit stays
     * taken until onServiceAdded gives it back. A service already on the server, a refused add, or
     * any exception (a null platform service included, which is caught and rewrapped) returns the
     * permit here.
     */
    private boolean addService(final BleGattService gattServiceWrapper) throws AttException {
        synchronized (serviceLock) {
            acquireLock();

            try {
                BluetoothGattService service = gattServiceWrapper.getGattService();

                if (service == null) {
                    throw new AttException("Gatt service is null");
                }

                // A service already on the server counts as nothing to add, so enableService
                // returns false without waiting.
                if (server.getServices().contains(service)) {
                    releaseLock();
                    return false;
                }

                boolean ret = server.addService(service);
                if (!ret) {
                    releaseLock();
                }

                return ret;
            } catch (Exception exc) {
                releaseLock();
                throw new AttException(exc);
            }
        }
    }

    /**
     * Same cache rule as findReadCharacteristic, using writeCharacteristic.
     */
    private BleCharacteristic findWriteCharacteristic(BleGattService service, UUID uuid) {
        BleCharacteristic ret;

        if (writeCharacteristic != null) {
            if (writeCharacteristic.getUuid().equals(uuid)) {
                if (service.getCharacteristics().contains(writeCharacteristic))
                    ret = writeCharacteristic;
                else
                    ret = findCharacteristic(service, uuid);
            } else
                ret = findCharacteristic(service, uuid);
        } else
            ret = findCharacteristic(service, uuid);

        return ret;
    }

    /**
     * Returns the first characteristic with the UUID, or null.
     */
    private BleCharacteristic findCharacteristic(BleGattService service, UUID uuid) {
        for (BleCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(uuid)) {
                return characteristic;
            }
        }

        return null;
    }

    /**
     * Tries the cached lastService first, then the full list.
     */
    private BleGattService findService(UUID uuid) {
        BleGattService ret;

        if (lastService != null) {
            if (lastService.getUuid().equals(uuid)) {
                ret = lastService;
            } else {
                ret = getServiceByUuid(uuid);
            }
        } else
            ret = getServiceByUuid(uuid);

        return ret;
    }

    /**
     * Holds operationLock only for the removal. Once taken, the finally block always returns the
     * permit.
     */
    private boolean removeService(BleGattService gattServiceWrapper) throws AttException {
        synchronized (serviceLock) {
            boolean result;

            acquireLock();
            try {
                result = server.removeService(gattServiceWrapper.getGattService());

                // A failed removal throws, so a normal return always carries true; onDisconnected
                // is called only after a successful removal.
                if (!result) {
                    throw new AttException("Error during Gatt Service removal");
                } else if (listener != null) {
                    listener.onDisconnected(gattServiceWrapper);
                }
            } catch (Exception error) {
                throw new AttException(error);
            } finally {
                releaseLock();
            }

            return result;
        }
    }

    /**
     * Returns the first wrapper with the UUID, or null; the lock is reentrant, so callers already
     * holding servicesLock may call it.
     */
    private BleGattService getServiceByUuid(UUID uuid) {
        synchronized (servicesLock) {
            for (BleGattService gattServiceWrapper : services) {
                if (gattServiceWrapper.getUuid().equals(uuid)) {
                    return gattServiceWrapper;
                }
            }

            return null;
        }
    }

    /**
     * Waits up to 1000 ms for the single permit; a timeout or an interrupt becomes AttException,
     * so callers never go on without the permit.
     */
    private void acquireLock() throws AttException {
        try {
            boolean success = operationLock.tryAcquire(1000, TimeUnit.MILLISECONDS);

            if (!success) {
                throw new AttException("Error while acquire the lock");
            }
        } catch (InterruptedException exc) {
            throw new AttException("Error while acquire the lock");
        }
    }

    /**
     * Returns the live list itself, not a copy; the lock covers only the return.
     */
    public List<BleGattService> getServices() {
        synchronized (servicesLock) {
            return services;
        }
    }

    public UUID getUuid() {
        return deviceHolder.getUuid();
    }

    /**
     * True as soon as one service is Enabled; Enabling does not count.
     */
    public boolean hasEnabledService() {
        synchronized (servicesLock) {
            for (BleGattService service : services) {
                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Serves reads from the held device, possibly as several chunks at rising offsets. The
     * listener decides access once per session, at the first offset, and later chunks reuse
     * readAllowed; each answer carries readFrom(offset). A session ends when offset +
     * attPayloadSize exceeds the read length: listener.onCharacteristicWrite is then called with
     * the start offset and the flags are reset. With length 50 and payload 22, offsets 0 and 22
     * keep the session open, and offset 44 (66 > 50) closes it. Lookup or offset failures
     * disconnect with the matching ATT code.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        BleCharacteristic bleCharacteristic;
        BleDevice bleDevice = deviceHolder.getDeviceHandle();
        // Without a held device the request is dropped unanswered.
        if (bleDevice == null) {
            return;
        }

        if (device == null) {
            return;
        }

        try {
            if (!bleDevice.getDevice().equals(device)) {
                throw new AttException(AttErrorCode.AttErrorInsufficientResources);
            }

            BleGattService gattServiceWrapper = findService(characteristic.getService().getUuid());
            if (gattServiceWrapper == null) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            if (gattServiceWrapper.getState() != BleServiceState.ServiceStateEnabled) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            bleCharacteristic = findReadCharacteristic(gattServiceWrapper, characteristic.getUuid());
            if (bleCharacteristic == null) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            lastService = gattServiceWrapper;
            readCharacteristic = bleCharacteristic;

            // reject offsets beyond the readable length
            if (!isOffsetValid(offset, bleCharacteristic.getReadLength())) {
                throw new AttException(AttErrorCode.AttErrorInvalidOffset);
            }

            // Holds offset + attPayloadSize <= read length, meaning a full chunk from here stays
            // inside the data; it is false for the chunk that closes the session.
            boolean lastChunk = fitsInMtu(offset, bleCharacteristic.getReadLength());

            if (!readInProgress) {
                readInProgress = true;
                readOffset = offset;

                if (listener != null) {
                    readAllowed = listener.onCharacteristicAccess(gattServiceWrapper, bleCharacteristic, bleDevice.getUuid(), readOffset);
                } else {
                    readAllowed = false;
                }
            }

            // A denied read is answered with success status, offset 0 and no value, and the
            // session is dropped, so the next read asks the listener again.
            if (!readAllowed) {
                sendResponse(requestId, 0, null);
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
                return;
            }

            sendResponse(requestId, offset, bleCharacteristic.readFrom(offset));

            if (!lastChunk) {
                if (listener != null) {
                    listener.onCharacteristicWrite(gattServiceWrapper, bleCharacteristic, bleDevice.getUuid(), readOffset);
                }

                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
            }

        } catch (AttException exc) {
            disconnect(requestId, device, exc.getAttError().getCode());
        }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        // ignore
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // ignore
    }

    /**
     * Accepts plain and prepared writes into the characteristic's buffer. If no device is held
     * yet, the writer is adopted; a different device is refused with WriteNotPermitted. A plain
     * write aborts any open long write by resetting the characteristic, is committed at once and
     * is reported through listener.onDescriptorWrite. A prepared write only fills the buffer until
     * onExecuteWrite commits it. Each accepted write echoes its value in the response, and any
     * AttException clears the write buffer and disconnects.
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        BleCharacteristic bleCharacteristic = null;
        BleDevice bleDevice;

        if (device == null) {
            return;
        }

        if (deviceHolder.getDeviceHandle() == null) {
            deviceHolder.setDevice(device);
        }

        bleDevice = deviceHolder.getDeviceHandle();
        if (bleDevice == null) {
            return;
        }

        try {
            if (!bleDevice.getDevice().equals(device)) {
                throw new AttException(AttErrorCode.AttErrorWriteNotPermitted);
            }

            BleGattService gattServiceWrapper = this.findService(characteristic.getService().getUuid());
            if (gattServiceWrapper == null) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            if (gattServiceWrapper.getState() != BleServiceState.ServiceStateEnabled) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            bleCharacteristic = findWriteCharacteristic(gattServiceWrapper, characteristic.getUuid());
            if (bleCharacteristic == null) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            lastService = gattServiceWrapper;
            writeCharacteristic = bleCharacteristic;

            if (!preparedWrite) {
                if (longWriteActive) {
                    longWriteStarted = false;
                    longWriteActive = false;
                    bleCharacteristic.reset();
                }
            }

            if (preparedWrite) {
                if (!longWriteStarted) {
                    longWriteStarted = true;
                    longWriteActive = true;
                }
            }

            // Checks where the write ends: with capacity 100, offset 90 and 20 bytes, 110 > 100 is
            // rejected, while offset 80 with 20 bytes fits exactly.
            if ((value.length + offset) > bleCharacteristic.getCapacity()) {
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);
            }

            bleCharacteristic.write(value, offset);
            sendResponse(requestId, offset, value);

            // A plain write has already cleared longWriteActive above, so this commits every plain
            // write and never a prepared one.
            if (!preparedWrite && !longWriteActive) {
                bleCharacteristic.commitWrite();

                if (listener != null) {
                    listener.onDescriptorWrite(gattServiceWrapper, bleCharacteristic, bleDevice.getUuid(), offset);
                }
            }

        } catch (AttException exc) {
            if (bleCharacteristic != null) {
                bleCharacteristic.clearWriteBuffer();
            }

            disconnect(requestId, device, exc.getAttError().getCode());
        }
    }

    /**
     * In slave mode, a repeated connect for an already connected, held device is dropped, and a
     * disconnect of the held device releases it from the holder. Then, in any mode, events from
     * another device or with a failure status are ignored. Accepted events reset attPayloadSize to
     * 22, set connectionState for connected or disconnected, and pass it to listener.onRequest.
     * Exceptions are swallowed.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        try {
            if (mode == BleLibMode.BleLibModeSlave) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        if (this.connectionState == BleConnectionState.BleConnectionStateConnected) {
                            if (deviceHolder.getDeviceHandle() != null) {
                                return;
                            }
                        }

                        break;
                    }

                    case BluetoothProfile.STATE_DISCONNECTED: {
                        BleDevice bleDeviceWrapper = deviceHolder.getDeviceHandle();

                        if (bleDeviceWrapper != null) {
                            // Drop the cached device if it is the one that disconnected
                            if (device.equals(bleDeviceWrapper.getDevice())) {
                                deviceHolder.disconnect();
                            }

                            break;
                        }

                        break;
                    }

                    case BluetoothProfile.STATE_CONNECTING:
                    case BluetoothProfile.STATE_DISCONNECTING:
                    default:
                        break;
                }
            }

            // With no holder entry, or an entry without a device, the event is let through.
            BleDevice bleDeviceWrapper = deviceHolder.getDeviceHandle();

            if (bleDeviceWrapper != null) {
                if (bleDeviceWrapper.hasDevice()) {
                    if (!bleDeviceWrapper.getDevice().equals(device)) {
                        return;
                    }
                }
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            // A new or ended link goes back to the default chunk size until the next onMtuChanged.
            attPayloadSize = 22;

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    this.connectionState = BleConnectionState.BleConnectionStateConnected;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    this.connectionState = BleConnectionState.BleConnectionStateDisconnected;
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                default:
                    break;
            }

            if (listener != null) {
                listener.onRequest(this.connectionState);
            }

        } catch (Exception exc) {
            // ignore
        }
    }

    /**
     * Completes a long write. When the client executes and a prepared write is open with a target,
     * the buffered data is committed, success is sent, and listener.onDescriptorWrite gets
     * lastService with offset 0. The finally block clears the flags whether the commit succeeds or
     * throws.
     */
    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // An aborted execute or no pending prepared write is answered and clears the long-write
        // flags; no target only clears them.
        if (!execute) {
            longWriteActive = false;
            longWriteStarted = false;
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            return;
        }

        if (!longWriteActive) {
            longWriteActive = false;
            longWriteStarted = false;
            server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            return;
        }

        if (writeCharacteristic == null) {
            longWriteActive = false;
            longWriteStarted = false;
            return;
        }

        try {
            BleDevice bleDeviceWrapper = deviceHolder.getDeviceHandle();

            writeCharacteristic.commitWrite();
            sendResponse(requestId, 0, null);

            if (listener != null) {
                listener.onDescriptorWrite(lastService, writeCharacteristic, bleDeviceWrapper.getUuid(), 0);
            }
        } catch (Exception error) {
            // ignore
        } finally {
            longWriteActive = false;
            longWriteStarted = false;
        }
    }

    @Override
    public void onNotificationSent(BluetoothDevice bluetoothDevice, int i) {
        // ignore
    }

    /**
     * Only MTU changes for the held device count; attPayloadSize becomes mtu - 1, so an MTU of 185
     * gives 184-byte chunks for fitsInMtu.
     */
    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        BleDevice bleDeviceWrapper = deviceHolder.getDeviceHandle();
        if (bleDeviceWrapper == null) {
            return;
        }

        if (device == null) {
            return;
        }

        if (!bleDeviceWrapper.getDevice().equals(device)) {
            return;
        }

        attPayloadSize = mtu - 1;
    }

    /**
     * Platform callback for addService. The permit is returned first, on success and failure
     * alike, so the next add or remove can go ahead. On success, the wrapper is found by UUID,
     * marked Enabling and passed to listener.onConnected, and serviceAddResult becomes true; any
     * failure sets it false. notifyAll always runs last, so enableService wakes with the result
     * already in place.
     */
    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        BleGattService gattServiceWrapper = null;

        try {

            try {
                releaseLock();
            } catch (AttException exc) {
                // ignore
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new Exception("Service not added, status " + status);
            }

            synchronized (servicesLock) {
                gattServiceWrapper = getServiceByUuid(service.getUuid());

                if (gattServiceWrapper == null) {
                    throw new Exception("getService is null");
                }

                gattServiceWrapper.setState(BleServiceState.ServiceStateEnabling);
            }

            if (listener != null) {
                listener.onConnected(gattServiceWrapper);
            }

            serviceAddResult = true;

        } catch (Exception error) {
            serviceAddResult = false;
        }

        synchronized (notifyLock) {
            notifyLock.notifyAll();
        }
    }

    /**
     * Requires an open server. Each Enabled service is removed from the platform, then every
     * wrapper, enabled or not, is dropped from the list.
     */
    public void disableAllServices() throws AttException {
        if (server == null) {
            throw new AttException("No Valid GATT Server found");
        }

        ArrayList<BleGattService> servicesToDisable = new ArrayList(10);

        // Enabled services are collected under the lock, disabled, and only then is the list
        // cleared: disableService looks each one up in it.
        synchronized (servicesLock) {
            for (BleGattService gattServiceWrapper : services) {
                if (gattServiceWrapper.getState() == BleServiceState.ServiceStateEnabled) {
                    servicesToDisable.add(gattServiceWrapper);
                }
            }
        }

        for (BleGattService gattServiceWrapper : servicesToDisable) {
            disableService(gattServiceWrapper.getUuid());
        }

        synchronized (servicesLock) {
            services.clear();
        }
    }

    /**
     * Closes the platform server once; later calls return at once. Errors from close are ignored
     * and server is nulled regardless, so openGattServer must run again before services can be
     * enabled. Wrapper states are left as they are.
     */
    public void close() {
        synchronized (serviceLock) {
            if (server == null) {
                return;
            }

            try {
                server.close();
            } catch (Exception error) {
                // ignore
            }

            connectionState = BleConnectionState.BleConnectionStateDisconnected;
            server = null;
        }
    }

    public boolean isAdapterOn() {
        return adapter.getAdapterState() == BleAdapterState.BleAdapterStateOn;
    }

    public boolean isServerOpen() {
        if (server != null) {
            return true;
        }

        return false;
    }

    /**
     * Requires an open server and a held device; the holder is released only after
     * cancelConnection returns without throwing.
     */
    public void cancelConnection() throws AttException {
        BleDevice bleDeviceWrapper = deviceHolder.getDeviceHandle();

        if (server == null) {
            throw new AttException("No Valid GATT Server found");
        }

        if (bleDeviceWrapper == null) {
            throw new AttException("No Valid device found");
        }

        if (!bleDeviceWrapper.hasDevice()) {
            throw new AttException("No Valid device found");
        }

        try {
            server.cancelConnection(bleDeviceWrapper.getDevice());
        } catch (Exception error) {
            throw new AttException(error);
        }

        deviceHolder.disconnect();
    }

    public void setMode(BleLibMode bleLibMode) {
        mode = bleLibMode;
    }

    /**
     * Removes a wrapper by UUID, first disabling it on the server if it is Enabled; throws
     * BleConnectionException if no wrapper has the UUID.
     */
    public void unregisterService(UUID uuid) throws BleConnectionException, AttException {
        // serviceLock is taken before servicesLock, in the order enableService takes them.
        synchronized (serviceLock) {
            synchronized (servicesLock) {
                BleGattService service = getServiceByUuid(uuid);

                if (service == null) {
                    throw new BleConnectionException("Service not found");
                }

                if (service.getState() == BleServiceState.ServiceStateEnabled) {
                    disableService(uuid);
                }

                services.remove(service);
            }
        }
    }

    /**
     * Clears the request caches, session flags, payload size and connection state, and resets
     * every characteristic of every registered service; services stay registered and the server
     * stays open.
     */
    public void reset() {
        lastService = null;
        readCharacteristic = null;
        writeCharacteristic = null;
        longWriteStarted = false;
        longWriteActive = false;
        readInProgress = false;
        readOffset = 0;
        readAllowed = false;

        attPayloadSize = 22;
        connectionState = BleConnectionState.BleConnectionStateDisconnected;

        synchronized (servicesLock) {
            for (BleGattService service : services) {
                for (BleCharacteristic characteristic : service.getCharacteristics()) {
                    characteristic.reset();
                }
            }
        }
    }

    /**
     * Removes each Enabled service from the platform and marks it Enabled_BLE_not_ready, the state
     * that enableNotReadyServices looks for when it re-adds services.
     */
    public void disableEnabledServices() throws AttException {
        try {
            // Taking the permit and at once returning it waits up to a second for an add whose
            // onServiceAdded has not arrived yet.
            acquireLock();
            releaseLock();
        } catch (AttException exc) {
            // not acquired in time: there is no permit to give back
        }

        // serviceLock is taken before servicesLock, in the order enableService takes them.
        synchronized (serviceLock) {
            synchronized (servicesLock) {
                for (BleGattService service : services) {
                    if (service.getState() == BleServiceState.ServiceStateEnabled) {
                        disableService(service.getUuid());
                        // Overrides the Disabled state that disableService has just set.
                        service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the adapter is off. UUIDs are collected under servicesLock and enabled
     * after it is released, because enableService may wait on notifyLock, and onServiceAdded needs
     * servicesLock to find the wrapper before it can notify.
     */
    public void enableNotReadyServices() throws BleConnectionException, BleDeviceException, AttException {
        synchronized (serviceLock) {
            if (isAdapterOn()) {
                ArrayList<UUID> uuids = new ArrayList<>(10);

                synchronized (servicesLock) {
                    for (BleGattService bleGattService : services) {
                        if (bleGattService.getState() == BleServiceState.ServiceStateEnabled_BLE_not_ready) {
                            uuids.add(bleGattService.getUuid());
                        }
                    }
                }

                for (UUID serviceUuid : uuids) {
                    enableService(serviceUuid);
                }
            }
        }
    }

    /**
     * Opens the platform server with this object as callback, in at most five attempts. A 100 ms
     * pause follows the third and fourth attempts, and the loop stops as soon as one returns a
     * server. An exception from openGattServer is not retried. The new server's services are
     * cleared, so wrappers must be enabled again. connectionState is reset even when a server is
     * already open.
     */
    public void openGattServer() throws AttException {
        synchronized (serviceLock) {
            int openRetryCount = 0;

            connectionState = BleConnectionState.BleConnectionStateDisconnected;

            if (server != null) {
                return;
            }

            while (server == null) {

                try {
                    server = bluetoothManager.openGattServer(context, this);

                    openRetryCount++;

                    if (openRetryCount > 4) {
                        break;
                    }

                    // introduces retry delay
                    if (openRetryCount > 2) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException exc) {
                            // ignore
                        }
                    }

                } catch (Exception mainException) {
                    throw new AttException(mainException);
                }
            }

            if (server == null) {
                throw new AttException("No Gatt Server found");
            }

            server.clearServices();
        }
    }

    /**
     * Adds a wrapper to the local list in state Added without touching the platform server;
     * enableService publishes it later. A UUID already in the list is refused with
     * BleParseException.
     */
    public void registerService(BleGattService service) throws BleParseException {
        synchronized (servicesLock) {
            boolean found = false;

            for (BleGattService s : services) {
                if (s.getUuid().equals(service.getUuid())) {
                    found = true;
                }
            }

            if (found) {
                throw new BleParseException("Service already found.");
            }

            service.setState(BleServiceState.ServiceStateAdded);
            services.add(service);
        }
    }

    /**
     * UUIDs are copied first because unregisterService removes entries from services; a failure
     * for one service is skipped, so the rest are still removed.
     */
    public void removeAllServices() {
        // serviceLock is taken before servicesLock, in the order enableService takes them.
        synchronized (serviceLock) {
            synchronized (servicesLock) {
                ArrayList<UUID> serviceUuids = new ArrayList<>(services.size());

                for (BleGattService bleGattService : services) {
                    serviceUuids.add(bleGattService.getUuid());
                }

                for (UUID uuid : serviceUuids) {
                    try {
                        unregisterService(uuid);
                    } catch (BleBaseException bleException) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Asks the platform server to connect with autoConnect off; the device becomes the held device
     * only if the call returns true, otherwise AttException is thrown.
     */
    public boolean connect(BleDevice device) throws AttException {
        if (server == null) {
            throw new AttException("No Valid GATT Server found");
        }

        if (device == null) {
            throw new AttException("No Valid device found");
        }

        if (!device.hasDevice()) {
            throw new AttException("No Valid device found");
        }

        boolean result = true;

        try {
            result = server.connect(device.getDevice(), false);
        } catch (Exception e) {
            throw new AttException(e);
        }

        if (!result) {
            throw new AttException("Error while connecting to device.");
        }

        deviceHolder.setDeviceHandle(device);
        return result;
    }

    /**
     * Publishes a registered service; a wrapper in state Added, Disabled, Enabled or
     * Enabled_BLE_not_ready is accepted. With the adapter off or no server open, the service is
     * parked as Enabled_BLE_not_ready and false is returned. Otherwise addService runs and, if the
     * add is accepted, the method waits up to 1000 ms for onServiceAdded. True means the platform
     * reported the add and the wrapper is now Enabling; completeServiceEnabling then makes it
     * Enabled.
     */
    public boolean enableService(UUID uuid) throws BleConnectionException, BleDeviceException, AttException {
        synchronized (serviceLock) {
            BleGattService service;
            BleServiceState state;
            boolean ret;

            service = getServiceByUuid(uuid);
            if (service == null) {
                throw new BleConnectionException("Service " + uuid + "not found");
            }

            state = service.getState();

            if (state != BleServiceState.ServiceStateAdded && state != BleServiceState.ServiceStateDisabled && state != BleServiceState.ServiceStateEnabled &&
                    state != BleServiceState.ServiceStateEnabled_BLE_not_ready) {
                throw new BleDeviceException("Service in wrong state: " + state);
            }

            if (isAdapterOn() == false) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            if (isServerOpen() == false) {
                service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
                return false;
            }

            // Cleared before the add so that a true left from an earlier add cannot be read.
            serviceAddResult = false;
            ret = addService(service);

            if (!ret) {
                return false;
            }

            // The callback may already have run, in which case no wait is needed; if it lands
            // between this check and the wait, the wait runs out after one second and the flag is
            // still read below.
            if (!serviceAddResult) {
                try {
                    synchronized (notifyLock) {
                        notifyLock.wait(1000);
                    }
                } catch (Exception error) {
                    serviceAddResult = false;
                }
            }

            ret = serviceAddResult;
            // Cleared again for the next call.
            serviceAddResult = false;

            return ret;
        }
    }

    /**
     * Marks the wrapper Disabled even when no server is open, then removes it from the platform;
     * an unknown UUID returns false.
     */
    public boolean disableService(UUID uuid) throws AttException {
        synchronized (serviceLock) {
            BleGattService service = getServiceByUuid(uuid);

            if (service == null) {
                return false;
            }

            service.setState(BleServiceState.ServiceStateDisabled);

            if (isServerOpen() == false) {
                return false;
            }

            return removeService(service);
        }
    }

    /**
     * Writes value at index into the characteristic's buffer and commits it at once, but only for
     * an Enabled service. An unknown service, a service in any other state, or an unknown
     * characteristic each throws a different exception type. Takes neither lock.
     */
    public boolean updateCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value, int index) throws BleConnectionException, BleDeviceException, BleMessageException {
        BleGattService service;
        BleCharacteristic bleChar;

        service = getServiceByUuid(serviceUuid);
        if (service == null) {
            throw new BleConnectionException("Service not found");
        }

        if (service.getState() != BleServiceState.ServiceStateEnabled) {
            throw new BleDeviceException("Service in wrong state");
        }

        ArrayList<BleCharacteristic> characteristics = service.getCharacteristics();
        bleChar = null;

        for (BleCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(characteristicUuid)) {
                bleChar = characteristic;
                break;
            }
        }

        if (bleChar == null) {
            throw new BleMessageException("Characteristic not found");
        }

        bleChar.write(value, index);
        bleChar.commitWrite();

        return true;
    }

    /**
     * Drops the request caches, so the next lookup walks the lists again.
     */
    public void clearCachedReferences() {
        writeCharacteristic = null;
        readCharacteristic = null;
        lastService = null;
    }

    /**
     * Always answers with success status, and to the held device rather than the request's device;
     * the held device must be set.
     */
    private void sendResponse(int requestId, int index, byte[] defaultReply) {
        BleDevice bleDeviceWrapper = deviceHolder.getDeviceHandle();
        this.server.sendResponse(bleDeviceWrapper.getDevice(), requestId, BluetoothGatt.GATT_SUCCESS,
                index, defaultReply);
    }

    /**
     * Moves every Enabling wrapper to Enabled under the lock, then calls
     * listener.onServicesDiscovered for each one outside it.
     */
    public void completeServiceEnabling() {
        ArrayList<BleGattService> callbackServiceList = new ArrayList<>(10);

        synchronized (servicesLock) {
            for (BleGattService gattServiceWrapper : this.services) {

                if (gattServiceWrapper.getState() == BleServiceState.ServiceStateEnabling) {
                    gattServiceWrapper.setState(BleServiceState.ServiceStateEnabled);
                    callbackServiceList.add(gattServiceWrapper);
                }
            }
        }

        for (BleGattService gattServiceWrapper : callbackServiceList) {
            if (listener != null) {
                listener.onServicesDiscovered(gattServiceWrapper);
            }
        }
    }

    /**
     * An offset equal to the length is accepted: with length 50, offset 50 passes and 51 fails.
     */
    private boolean isOffsetValid(int index, int readLength) {
        return index <= readLength;
    }

    /**
     * True when a full payload starting at index still fits inside readLength; with payload 22 and
     * length 44, index 22 gives 44 <= 44, which is true.
     */
    private boolean fitsInMtu(int index, int readLength) {
        return (index + attPayloadSize) <= readLength;
    }
}
