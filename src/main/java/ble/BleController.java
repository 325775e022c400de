/*
 * Bridges a BleEngine to a BleListener, addressing each service by a numeric service id and an
 * AidMode. buildServiceUuid encodes the id, a version group, a role code (master or slave from
 * currentMode plus an id-type code) and fixed trailing groups into a UUID. In engine callbacks,
 * extractServiceId and getIdMode read the id and mode back out of such UUIDs. start creates the
 * engine with this object as its callback and requests a mode; onModeChanged adopts that mode once
 * the engine reports it and re-addresses every registered service. Service calls reach the engine
 * only while enabled is true, which start sets and release clears.
 */
package ble;

import android.content.Context;

import lib.AidMode;
import lib.BleListener;
import lib.LibSource;
import lib.LibState;

import java.util.ArrayList;
import java.util.UUID;

public final class BleController implements GattCallbackWithState {

	// -------------------------------------
	// Internal Settings
	//
	private final UUID writeCharUuid, readCharUuid;
	/**
	 * Passed to the BleEngine that start creates.
	 */
	private final Context context;

	// -------------------------------------
	// Internal Members
	//
	private BleEngine bleEngine;
	/**
	 * Base service UUIDs built with service id 0; start and onModeChanged rebuild them, and
	 * addService hands the engine the one matching the id mode. The project one is also the scan
	 * UUID.
	 */
	private UUID projectServiceUuid;
	private UUID mobileServiceUuid;
	
	/**
	 * Set true only after start has created and configured the engine; the service calls check it
	 * before touching bleEngine and return false while it is false.
	 */
	private boolean enabled = false;

	/**
	 * Supplies the role code to buildServiceUuid; it starts as master in the constructor and
	 * changes only in onModeChanged.
	 */
	private BleLibMode currentMode; // current active Mode
	/**
	 * Set by start; onModeChanged ignores any reported mode that differs from it.
	 */
	private BleLibMode requestedMode; // current requested Mode

	// GATT Server Characteristics
	// caution: All values are in HEX

	private String uuidVersion = "0001";

	// role codes for the third UUID group
	private String masterRoleCode = "11";
	private String slaveRoleCode = "10";

	// id type codes appended to the role code
	private String projectIdCode = "00";
	/**
	 * The role code becomes the first two hex digits of the third UUID group and the id code the
	 * last two, so slave/project gives 1000 and master/mobile gives 1110. getIdMode tests the
	 * third digit, which is 1 only for the mobile code.
	 */
	private String mobileAppIdCode = "10";

	private String uuidRoleCode = slaveRoleCode + projectIdCode;
	private String uuidClockSeq = "8000";
	private String uuidNode = "E83935499F35";

	/**
	 * Records whether LibStateEnabled was the last enable-related report, so Enabled and Disabled
	 * are each sent once per transition.
	 */
	private boolean enabledNotified = false;
	
	/**
	 * Replaced only through setListener, which refuses null; every engine callback is a no-op
	 * while this is null.
	 */
	private BleListener listener = null;

	// -------------------------------------
	// State helper

	private static final LibSource libSource;

	/**
	 * Isolates the third hex digit of the UUID's third group. For group 1110, (0x1110 >> 4) & 0xF
	 * = 1 gives MobileAppIdMode; for 1100 the result is 0, giving ProjectIdMode. Any digit other
	 * than 1 counts as project.
	 */
	private AidMode getIdMode(UUID uuid) {

		if (((uuid.getMostSignificantBits() >> 4) & 0x0000000F) == 0x00000001) {
			return AidMode.MobileAppIdMode;
		}else {
			return AidMode.ProjectIdMode;
		}
	}
	/**
	 * Listener exceptions are swallowed so they do not propagate into the engine callback that
	 * triggered the notification.
	 */
	private void notifyState(LibState state) {
		try {
			if (listener != null) {
				listener.onLibStateChanged(libSource, state);
			}
		}catch (Exception e){
		}
	}

	/**
	 * Throws BleLibException when currentMode is neither master nor slave (for example null) or
	 * aidMode is unknown or null; any other failure, such as a malformed UUID string, is wrapped
	 * the same way.
	 */
	private UUID buildServiceUuid(long serviceId, AidMode aidMode) throws BleLibException {
		try {
			String serviceIdString;
			// Built here, not in the shared field, so concurrent callers can't mix their role codes.
			String uuidRoleCode;

			// The id goes through its byte form into hex and becomes the first UUID group;
			// extractServiceId later reads it back from the upper 32 bits.
			byte[] longBytes = BleUtils.longToBytes(serviceId);
			serviceIdString = BleUtils.toHex(longBytes);
			if (currentMode == BleLibMode.BleLibModeMaster) {
				uuidRoleCode = masterRoleCode;
			} else if (currentMode == BleLibMode.BleLibModeSlave) {
				uuidRoleCode = slaveRoleCode;
			} else {
				throw new BleLibException("Wrong Mode");
			}
			switch (aidMode) {
			case MobileAppIdMode:
				uuidRoleCode += mobileAppIdCode;
				break;
			case ProjectIdMode:
				uuidRoleCode += projectIdCode;
				break;
			default:
				throw new BleLibException("Wrong Mode");
			}

			String uuidString = serviceIdString + "-" + uuidVersion + "-" + uuidRoleCode + "-" + uuidClockSeq + "-"
					+ uuidNode;
			return UUID.fromString(uuidString);
		} catch (Exception e) {
			throw new BleLibException(e);
		}
	}
	
	// -------------------------------------
	// implemented callbacks from BLE controller

	@Override
	public void onConnected(BleGattService service) {
		
		// Service id and id mode are recovered from the UUID that buildServiceUuid gave the
		// service.
		if(listener != null) {
			
			long serviceId = extractServiceId(service.getUuid());
				listener.onServiceConnected(libSource, serviceId, getIdMode(service.getUuid()));
		}
	}

	@Override
	public void onCharacteristicWrite(BleGattService service,
									  BleCharacteristic characteristic, UUID uuid2, int result) {

		if(listener != null){
			
			long serviceId = extractServiceId(service.getUuid());
			byte[] data = characteristic.getReadData();
				listener.onCharacteristicWrite(libSource, serviceId, getIdMode(service.getUuid()), data, uuid2);
		}
	}

	@Override
	public void onDisconnected(BleGattService service) {
		
		if(listener != null){
			
			long serviceId = extractServiceId(service.getUuid());
				listener.onServiceDisconnected(libSource, serviceId, getIdMode(service.getUuid()));
		}
	}

	@Override
	public boolean onCharacteristicAccess(BleGattService service,
										  BleCharacteristic serverChar, UUID clientId, int accessType) {

		if (listener != null) {

		long serviceId = extractServiceId(service.getUuid());

		// The listener's answer goes back to the engine; with no listener, access is answered
		// false.
		return listener.onCharacteristicAccess(libSource, serviceId, getIdMode(service.getUuid()), clientId);
		} else {
			return false;
		}
	}

	@Override
	public void onDescriptorWrite(BleGattService service,
								  BleCharacteristic characteristic, UUID serviceUuid, int result) {

		if(listener != null){
			
			long serviceId = extractServiceId(service.getUuid());
			byte[] data = characteristic.getReadData();
				listener.onDescriptorWrite(libSource, serviceId, getIdMode(service.getUuid()), data, serviceUuid);
		}
	}

	@Override
	public void onStateChanged(BleState newState) {
		switch (newState) {
		case BleStateReset:
		case BleStateBleAdapterReady:

		case BleStateIdle:
		case BleStateConnecting:
		case BleStateConnected:
		case BleStateDisconnecting:
			// do nothing
			break;

		case BleStateWaitForRadio:
			// Losing the radio reports Disabled once, in the same way as BleStateDisabled.
			if (enabledNotified == true) {
				notifyState(LibState.LibStateDisabled);
				enabledNotified = false;
			}
			break;

		case BleStateAdvertising:
		case BleStateScanning:
			// Advertising or scanning counts as enabled; the flag stops repeated entries into
			// these states from notifying again.
			if(enabledNotified == false) {
				notifyState(LibState.LibStateEnabled);
				enabledNotified = true;
			}
			break;

		case BleStateInitDone:
			notifyState(LibState.LibStateInitDone);
			// Scanning starts as soon as init completes; if it fails to start, a general error
			// follows the InitDone report that was already sent.
			try {
			bleEngine.startScan();
			} catch (BleBaseException e) {
				notifyState(LibState.LibStateErrorGeneral);
			}
			break;

		case BleStateDisabled:
			if(enabledNotified == true) {
				notifyState(LibState.LibStateDisabled);
				enabledNotified = false;
			}
			break;
		case BleStateDisconnected:
			if(listener != null){

					// Reports the engine's device UUID rather than a service id.
					listener.onDeviceDisconnected(libSource, bleEngine.getDeviceUuid());
			}
			break;
		case BleStateErrorGattServerNotFound:
			notifyState(LibState.LibStateErrorGeneral);
			break;
		case BleStateErrorNotSupported:
			notifyState(LibState.LibStateErrorNotSupported);
			break;
		case BleStateErrorNotActivated:
			notifyState(LibState.LibStateErrorNotActivated);
			break;
		case BleStateErrorGeneral:
			notifyState(LibState.LibStateErrorGeneral);
			break;
		// Unlisted states, BleStateUnknown among them, are reported as general errors.
		default:
			notifyState(LibState.LibStateErrorGeneral);
		}
	}

	@Override
	public void onModeChanged(BleLibMode newMode) {
		// Only the mode requested through start is adopted; any other reported mode leaves
		// currentMode and all UUIDs unchanged.
		if (newMode != requestedMode)
			return;

		// Must be set before the UUIDs are rebuilt, because buildServiceUuid takes its role code
		// from currentMode.
		this.currentMode = newMode;

		try {
			projectServiceUuid = buildServiceUuid(0, AidMode.ProjectIdMode);
			mobileServiceUuid = buildServiceUuid(0, AidMode.MobileAppIdMode);
			bleEngine.setScanUuid(projectServiceUuid);
			for (BleGattService service : bleEngine.getServices()) {
				// The old UUID still carries the service id and id mode, so each service is
				// re-addressed with the same id under the new role code. For example, a
				// slave/project group 1000 becomes master/project 1100.
				long serviceId = extractServiceId(service.getUuid());							
				AidMode id = getIdMode(service.getUuid());
				if(service.getState() == BleServiceState.ServiceStateEnabled) {
					// the result is not used
					bleEngine.isConnectedTo(service.getUuid());
				}
				UUID uuid = buildServiceUuid(serviceId, id);
				service.recreate(uuid);
				switch (id) {
				case MobileAppIdMode:
					service.setUuid(mobileServiceUuid);
					break;
				default:
					service.setUuid(projectServiceUuid);
					break;
				}
			}
		} catch (BleBaseException e) {
			notifyState(LibState.LibStateErrorGeneral);
		}		
	}

	// -------------------------------------
	// "public" API
	static {
		SharedInstance.getInstance();
		// Every notification and listener call identifies itself with this BLE source.
		libSource = LibSource.LibSourceBle;
	}
	
	public BleController(Context context) {
		this.context = context;
		// Master until the engine reports another mode, so start builds its first base UUIDs with
		// the master role code.
		this.currentMode = BleLibMode.BleLibModeMaster;

		this.writeCharUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
		this.readCharUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
		BleState state = BleState.BleStateUnknown;
	}

	public BleLibMode getMode() {
		if (bleEngine == null) {
			// Before start there is no engine, and slave is reported even though currentMode
			// starts as master.
			return BleLibMode.BleLibModeSlave;
		} else {
			return bleEngine.getMode();
		}
	}

	public void setRssi(int rssi) throws BleLibException {
		// Accepts only -128..127, the signed-byte range; without an engine, a value that passes
		// the check is ignored.
		if (rssi > 127 || rssi < -128) {
			throw new BleLibException("RSSI value out of range");
		}
		if (bleEngine != null) {
			bleEngine.setConnectionLimit(rssi);
		}
	}

	public synchronized boolean addService(long serviceId, AidMode idMode) throws BleLibException {

		try {
			// Because the UUID is built first, a bad mode throws even while the controller is
			// disabled.
			UUID uuid = buildServiceUuid(serviceId, idMode);

			// While disabled nothing is registered, and the false return value tells the caller
			// so.
			if (enabled) {
				BleCharacteristic writeChar = new BleCharacteristic(250, writeCharUuid, uuid,
						BleAccess.BleAccessWriteOnly);
				BleCharacteristic readChar = new BleCharacteristic(250, readCharUuid, uuid,
						BleAccess.BleAccessReadOnly);

				ArrayList<BleCharacteristic> characteristics = new ArrayList<BleCharacteristic>(2);
				characteristics.add(writeChar);
				characteristics.add(readChar);
				// The engine receives the base UUID matching the id mode together with the
				// service's own UUID.
				switch (idMode) {
				case MobileAppIdMode:
					bleEngine.connect(uuid, characteristics, mobileServiceUuid);
					break;
				default:
					bleEngine.connect(uuid, characteristics, projectServiceUuid);
					break;
				}
			}

		} catch (BleParseException e) {
			throw new BleOperationException("Service already exists", e);
		} catch (BleBaseException e) {
			throw new BleLibException("Failed to add service", e);
		} catch (BleException e) {
			throw new BleLibException("Failed to add service", e);
		}

		return enabled;
	}

	public boolean setServiceData(long serviceId, AidMode idMode, byte[] data, int length) throws BleLibException {

		// Outside the try, so a UUID error propagates as thrown instead of being rewrapped as
		// Failed to set Data.
		UUID uuid = buildServiceUuid(serviceId, idMode);

		try {
			// Data goes to readCharUuid, the read-only characteristic that addService creates for
			// each service.
			if (enabled)
				return bleEngine.writeData(uuid, readCharUuid, data, length);
			else
				return false;
		} catch (Exception e) {
			throw new BleLibException("Failed to set Data", e);
		}
	}

	public boolean setPowerLevel(PowerLevel pwr_level) {
		boolean retval;
		retval = false;

		// Returns true only when an engine exists and setPowerLevel does not throw; failures are
		// swallowed.
		if (bleEngine != null) {
			try {
				bleEngine.setPowerLevel(pwr_level);
				retval = true;
			} catch (Exception e) {
			}
		}
		return retval;
	}

	public int getRssi() {
		if(bleEngine == null)
			return -70;
		else
			return bleEngine.getConnectionCount();
	}

	/**
	 * A BleLibException from UUID building propagates before enabled is touched. A
	 * BleBaseException leaves enabled false without throwing.
	 */
	public void start(BleLibMode bleLibMode) throws BleLibException {

		// Recorded before anything can fail, so a later onModeChanged can still match it.
		this.requestedMode = bleLibMode;
		BleState state = BleState.BleStateUnknown;

		// setup BLE engine
		try {
			// Built from currentMode, not the requested mode; onModeChanged rebuilds them once the
			// engine reports the requested mode.
			projectServiceUuid = buildServiceUuid(0, AidMode.ProjectIdMode);
			mobileServiceUuid = buildServiceUuid(0, AidMode.MobileAppIdMode);
			// The engine calls back into this object, so its state and mode changes arrive in
			// onStateChanged and onModeChanged.
			bleEngine = new BleEngine(context,this);
			bleEngine.setScanUuid(projectServiceUuid);
			bleEngine.setMode(requestedMode);
			enabled = true;
		}catch(BleBaseException e) {
			enabled = false;
		}

	}

	public synchronized boolean isConnectedTo(long serviceId, AidMode aid)
			throws BleLibException {
		boolean retval;

		try {			
			// When disabled, false is returned without building a UUID, so a bad mode throws only
			// while enabled.
			if (enabled == false) {
				retval = false;
			} else {
				UUID uuid = buildServiceUuid(serviceId, aid);
				retval = bleEngine.isConnectedTo(uuid);
			}
		} catch (BleConnectionException e) {
			throw new BleLibConnectionException("Service not found", e);
		} catch (BleDeviceException e) {
			throw new BleTimeoutException("Service has wrong state", e);
		} catch (BleBaseException e) {
			throw new BleLibException("Error", e);
		}

		return retval;

	}

	public synchronized boolean readCharacteristic(long serviceId, AidMode aid) throws BleLibException {
		try {
			// Unlike isConnectedTo, the UUID is built before the enabled check, so a bad mode
			// throws even while disabled.
			UUID uuid = buildServiceUuid(serviceId, aid);

			if (!enabled) {
				return false;
			}

			return bleEngine.readCharacteristic(uuid);

		} catch (BleConnectionException e) {
			throw new BleLibConnectionException("Service not found", e);
		} catch (BleDeviceException e) {
			throw new BleTimeoutException("Service has wrong state", e);
		} catch (BleBaseException e) {
			throw new BleLibException("Error", e);
		}
	}

	public boolean isActive() {

		if(bleEngine == null) return false;
		
		// Active requires an engine, an available adapter and a successful start.
		if (bleEngine.isBleAvailable() && (enabled == true))
			return true;
		else
			return false;
	}

	/**
	 * Before start bleEngine is null, so shutdown throws a NullPointerException, which is wrapped.
	 * If shutdown fails, bleEngine and enabled keep their values.
	 */
	public void release() throws BleLibException {
		try {
			bleEngine.shutdown();
			bleEngine = null;
			enabled = false;
		} catch (Exception e) {
			throw new BleLibException("Error during Ble Lib release", e);
		}
	}

	public synchronized boolean removeService(long serviceId, AidMode idType)
			throws BleLibException {

		try {

			if (enabled) {

				// Returns enabled afterwards, so false means nothing was disconnected.
				UUID serviceUuid = buildServiceUuid(serviceId, idType);
				bleEngine.disconnectDevice(serviceUuid);
			}
		} catch (BleConnectionException e) {
			throw new BleLibConnectionException("Service not found", e);
		} catch (BleDeviceException e) {
			throw new BleTimeoutException("Service has wrong state", e);
		} catch (BleBaseException e) {
			throw new BleLibException("Error", e);
		}

		return enabled;

	}

	public synchronized void disconnectAll() {

		// Only stops scanning, and does nothing before start.
		if (bleEngine != null) {
			bleEngine.stopScan();
		}
	}
	
	private long extractServiceId(UUID uuid) {
		// The unsigned shift keeps the id non-negative: upper bits 0xFFFFFFFF give 4294967295, not
		// -1.
		return uuid.getMostSignificantBits() >>> 32;
	}
	
	public boolean setListener(BleListener listener) {
		// A null listener is refused and the previous listener stays in place.
		if (listener == null) {
			return false;
		} else {
			this.listener = listener;
			return true;
		}
	}
}
