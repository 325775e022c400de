/*
 * Adapts the BLE library and the NFC connector to the SDK's PluginBridge, expecting calls in the
 * order setSdk, create, start, then activation. It remembers one active service per interface,
 * used to address outgoing data and reader events. It keeps each file's deployed flag in a private
 * preferences file and replays the BLE power level and RSSI threshold on start. Library callbacks
 * become SdkCore calls, so sdk must be set before any callback arrives.
 */
package i8;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import app.prilevo.SdkCore;
import app.prilevo.StateException;
import ble.BleController;
import ble.BleBaseException;
import ble.BleLibMode;
import ble.PowerLevel;
import ca.InterfaceSet;
import ca.SecurityCategory;
import common.FileKey;
import core.ErrorRecord;
import core.Status;
import errors.ErrorCode;
import f8.PluginBridge;
import f8.PluginException;
import files.DeployableFile;
import g9.InterfaceType;
import g9.PayloadType;
import g9.StateKind;
import lib.AidMode;
import lib.BleListener;
import lib.LibSource;
import lib.LibState;
import nfc.hce.HceState;
import nfc.hce.NfcAdapterState;
import nfc.hce.NfcCallback;
import nfc.hce.NfcConnectivity;
import nfc.hce.NfcException;
import o8.MetricKey;
import util.ByteUtil;

/**
 * The plug-in on this project's BLE library (ble.BleController) and NFC connector
 * (nfc.hce.NfcConnectivity). Their events go to the SDK: states, readers coming and going, and
 * the data readers send, which also becomes an LC message.
 */
public class PluginBridgeImpl implements PluginBridge, BleListener, NfcCallback {
    private final Context context;
    /**
     * Set by setSdk; every callback dereferences it.
     */
    private SdkCore sdk;
    private BleController ble;
    /**
     * Left null when the connector could not be built in create(); the NFC paths then report no
     * support or throw WRONG_PARAMETER.
     */
    private NfcConnectivity nfc;
    private SecurityCategory securityCategory = SecurityCategory.UNKNOWN;
    /** The files the plug-in holds, by key, and whether each is deployed; kept in preferences. */
    private final Map<FileKey, Boolean> files = new LinkedHashMap<>();
    /**
     * Preference keys are each FileKey's string form. The constructor parses them as type code,
     * colon, hex name, so FileKey.toString must produce that form for entries to reload.
     */
    private final SharedPreferences stored;
    /** The activated service of each interface: id and mode. */
    private final Map<InterfaceType, Object[]> active = new EnumMap<>(InterfaceType.class);
    /** The power level and RSSI handed in; applied again once the BLE library has started. */
    private PowerLevel powerLevel;
    /**
     * Both stay null until setMetric succeeds for their key, and start replays only non-null ones.
     * powerLevel is stored before the library call and rssi after it, so a rejected power level is
     * still replayed while a rejected RSSI is not.
     */
    private Integer rssi;

    public PluginBridgeImpl(Context context) {
        this.context = context;
        this.stored = context.getSharedPreferences("plugin_files", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> file : stored.getAll().entrySet()) {
            // For example, the key "3:0A0B" becomes type code 3 with bytes 0A 0B. Values are read
            // as Boolean, the way updateFile writes them.
            String[] key = file.getKey().split(":");
            files.put(new FileKey(Integer.parseInt(key[0]), ByteUtil.hexToByte(key[1])), (Boolean) file.getValue());
        }
    }

    /**
     * Wraps a library failure as a GENERAL_ERROR with the cause attached.
     */
    private static PluginException failure(String message, Exception cause) {
        return new PluginException(CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, message, cause));
    }

    @Override
    public void setSdk(SdkCore sdk) throws PluginException {
        this.sdk = sdk;
    }

    @Override
    public void create() throws PluginException {
        // The BLE controller is always built; an NFC connector that fails to build leaves nfc null
        // instead of failing create.
        ble = new BleController(context);
        ble.setListener(this);
        try {
            nfc = new NfcConnectivity(context, this);
        } catch (NfcException e) {
            nfc = null;
        }
    }

    @Override
    public void start() throws PluginException {
        try {
            // Stored settings are reapplied after the library starts; if start throws, NFC is not
            // connected either.
            ble.start(BleLibMode.BleLibModeMaster);
            if (powerLevel != null) {
                ble.setPowerLevel(powerLevel);
            }
            if (rssi != null) {
                ble.setRssi(rssi);
            }
        } catch (BleBaseException e) {
            throw failure("BLE start", e);
        }
        if (nfc != null) {
            nfc.connect();
        }
    }

    @Override
    public InterfaceSet getSupportedInterfaces() throws PluginException {
        // BLE support comes from the package manager; NFC support needs both a built connector and
        // HCE support reported by it.
        boolean bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return new InterfaceSet(bleSupported, nfc != null && nfc.isHceSupported());
    }

    @Override
    public void setSecurityCategory(SecurityCategory securityCategory) throws PluginException {
        this.securityCategory = securityCategory;
    }

    @Override
    public void setMetric(MetricKey key, String value) throws PluginException {
        // The BLE library takes the power level and RSSI; nothing here uses the SDK version or device id.
        try {
            // ble must already exist, so create must run before setMetric. An unknown power level
            // name or a non-numeric RSSI throws an IllegalArgumentException or a subclass of it,
            // and that becomes a GENERAL_ERROR.
            if (key == MetricKey.POWER_LEVEL) {
                powerLevel = blePowerLevel(j9.PowerLevel.valueOf(value));
                ble.setPowerLevel(powerLevel);
            } else if (key == MetricKey.RSSI) {
                int threshold = Integer.parseInt(value);
                ble.setRssi(threshold);
                rssi = threshold;
            }
        } catch (BleBaseException | IllegalArgumentException e) {
            throw failure("Setting " + key, e);
        }
    }

    /**
     * For example, medium maps to BleLibPowerLevelMedium, and any constant not listed falls
     * through to BleLibPowerLevelUltraLow.
     */
    private static PowerLevel blePowerLevel(j9.PowerLevel level) {
        switch (level) {
            case high:
                return PowerLevel.BleLibPowerLevelHigh;
            case medium:
                return PowerLevel.BleLibPowerLevelMedium;
            case low:
                return PowerLevel.BleLibPowerLevelLow;
            default:
                return PowerLevel.BleLibPowerLevelUltraLow;
        }
    }

    @Override
    public boolean activate(long id, AidMode mode, InterfaceType type) throws PluginException {
        try {
            boolean done;
            if (type == InterfaceType.BLE) {
                // readCharacteristic runs only when addService returned true; the NFC branch
                // reports only enableAid's result.
                done = ble.addService(id, mode) && ble.readCharacteristic(id, mode);
            } else {
                requireNfc();
                nfc.addAid(id, mode);
                done = nfc.enableAid(id, mode);
            }
            // The service is recorded even when done is false and replaces any earlier service on
            // that interface, so later data and HCE events use this id and mode.
            active.put(type, new Object[] {id, mode});
            return done;
        } catch (BleBaseException | NfcException e) {
            throw failure("Activating " + type, e);
        }
    }

    @Override
    public boolean deactivate(long id, AidMode mode, InterfaceType type) throws PluginException {
        try {
            // The entry is removed before the library call, so it is gone even if that call
            // throws; the NFC branch always reports true.
            active.remove(type);
            if (type == InterfaceType.BLE) {
                return ble.removeService(id, mode);
            }
            requireNfc();
            nfc.removeAid(id, mode, false);
            return true;
        } catch (BleBaseException | NfcException e) {
            throw failure("Deactivating " + type, e);
        }
    }

    private void requireNfc() throws PluginException {
        if (nfc == null) {
            throw new PluginException(CodecUtils.buildCoreError(ResultCode.WRONG_PARAMETER, "No NFC on this device"));
        }
    }

    @Override
    public void sendData(byte[] data, PayloadType type, InterfaceType to) throws PluginException {
        // An NFC entry exists only after requireNfc passed in activate, so nfc is not null in the
        // NFC branch.
        Object[] service = active.get(to);
        if (service == null) {
            throw new PluginException(CodecUtils.buildCoreError(ResultCode.GENERAL_ERROR, "No active service on " + to));
        }
        try {
            if (to == InterfaceType.BLE) {
                // activate boxed the id to Long when storing it, so these casts match what was put
                // in.
                ble.setServiceData((Long) service[0], (AidMode) service[1], data, 0);
            } else {
                nfc.sendResponse((Long) service[0], (AidMode) service[1], data);
            }
        } catch (BleBaseException e) {
            throw failure("Sending to the reader", e);
        }
    }

    @Override
    public ArrayList<FileKey> getFileKeys() throws PluginException {
        // Returns a copy in insertion order: entries loaded from preferences first, then keys
        // added since.
        return new ArrayList<>(files.keySet());
    }

    @Override
    public keystore.FileSummary getFile(FileKey key) throws PluginException {
        Boolean deployed = files.get(key);
        if (deployed == null) {
            throw new PluginException(new ErrorRecord(ErrorRecord.Kind.CORE_ERROR,
                    new Status(ErrorCode.FILE_NOT_FOUND.getCode(), "No file " + key)));
        }
        return new keystore.FileSummary(new files.FileName(key.getTypeCode(), key.getKeyBytes()), null, deployed);
    }

    @Override
    public void updateFile(DeployableFile file) throws PluginException {
        FileKey key = new FileKey(file.getFileName().getTypeCode(), file.getFileName().getNameBytes());
        // A file the server wants removed is dropped from memory and storage; any other update
        // records its current deployed flag. The map changes at once, while apply() writes to
        // storage asynchronously.
        if (file.isPendingRemoval()) {
            files.remove(key);
            stored.edit().remove(key.toString()).apply();
        } else {
            files.put(key, file.isDeployed());
            stored.edit().putBoolean(key.toString(), file.isDeployed()).apply();
        }
    }

    @Override
    public void reset() throws PluginException {
        files.clear();
        stored.edit().clear().apply();
        // Iterates over a copy because deactivate removes entries from active; if one deactivation
        // throws, the loop stops and the remaining services stay active.
        for (Map.Entry<InterfaceType, Object[]> service : new ArrayList<>(active.entrySet())) {
            deactivate((Long) service.getValue()[0], (AidMode) service.getValue()[1], service.getKey());
        }
    }

    @Override
    public String decode(String encoded) throws PluginException {
        // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which passes through
        // without being wrapped in a PluginException.
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /** Data from a reader: an event for the app and an LC message for the backend. */
    private void fromReader(byte[] data, PayloadType type, InterfaceType from) {
        // The app event is sent first, so it is delivered even when queueing the LC message fails.
        sdk.onDataReceived(data, type, from);
        try {
            sdk.queueLcMessage(data, from, null);
        } catch (StateException ignore) {
            // the message queue is full; the app still got the data
        }
    }

    @Override
    public void onLibStateChanged(LibSource source, LibState state) {
        // source is not consulted, so every library state is reported for BLE. For example,
        // LibStateErrorNotActivated becomes SWITCHED_OFF, and any state not listed becomes ERROR.
        StateKind kind;
        switch (state) {
            case LibStateInitDone:
                kind = StateKind.READY;
                break;
            case LibStateEnabled:
                kind = StateKind.ACTIVE;
                break;
            case LibStateDisabled:
                kind = StateKind.INACTIVE;
                break;
            case LibStateErrorNotSupported:
                kind = StateKind.NOT_SUPPORTED;
                break;
            case LibStateErrorNotActivated:
                kind = StateKind.SWITCHED_OFF;
                break;
            default:
                kind = StateKind.ERROR;
        }
        sdk.notifyStateChange(InterfaceType.BLE, kind);
    }

    @Override
    public void onServiceConnected(LibSource source, long id, AidMode mode) {
        sdk.onReaderConnected(id, mode, InterfaceType.BLE);
    }

    @Override
    public void onServiceDisconnected(LibSource source, long id, AidMode mode) {
        sdk.onReaderDisconnected(id, mode, InterfaceType.BLE);
    }

    @Override
    public boolean onCharacteristicAccess(LibSource source, long id, AidMode mode, UUID clientId) {
        // Accepts every characteristic access, whatever the client.
        return true;
    }

    @Override
    public void onCharacteristicWrite(LibSource source, long id, AidMode mode, byte[] data, UUID clientId) {
        // A characteristic write counts as data sent; only descriptor writes carry data from the
        // reader.
        sdk.onDataSent(data, InterfaceType.BLE);
    }

    @Override
    public void onDescriptorWrite(LibSource source, long id, AidMode mode, byte[] data, UUID clientId) {
        fromReader(data, PayloadType.DATA, InterfaceType.BLE);
    }

    @Override
    public void onDeviceDisconnected(LibSource source, UUID deviceId) {
        // A BLE device dropping off is reported as a DATA event, separately from
        // onServiceDisconnected.
        sdk.onEvent(PayloadType.DATA, InterfaceType.BLE);
    }

    @Override
    public void onNfcAdapterStateChanged(NfcAdapterState state) {
        // Any adapter state other than on is reported as SWITCHED_OFF.
        sdk.notifyStateChange(InterfaceType.NFC, state == NfcAdapterState.NfcAdapterStateOn ? StateKind.READY : StateKind.SWITCHED_OFF);
    }

    @Override
    public void onHceStateChanged(HceState state) {
        switch (state) {
            case HceStateInitDone:
                sdk.notifyStateChange(InterfaceType.NFC, StateKind.READY);
                break;
            case HceStateActive:
                sdk.notifyStateChange(InterfaceType.NFC, StateKind.ACTIVE);
                break;
            case HceStateErrorNotSupported:
                sdk.notifyStateChange(InterfaceType.NFC, StateKind.NOT_SUPPORTED);
                break;
            case HceStateConnected:
                // HCE connection events carry the active NFC service's id and mode; with none
                // active they report id 0 and MobileAppIdMode.
                sdk.onReaderConnected(activeId(InterfaceType.NFC), activeMode(InterfaceType.NFC), InterfaceType.NFC);
                break;
            case HceStateDisconnected:
                sdk.onReaderDisconnected(activeId(InterfaceType.NFC), activeMode(InterfaceType.NFC), InterfaceType.NFC);
                break;
            default:
                // Every other HCE state is reported as INACTIVE.
                sdk.notifyStateChange(InterfaceType.NFC, StateKind.INACTIVE);
        }
    }

    private long activeId(InterfaceType type) {
        Object[] service = active.get(type);
        return service == null ? 0 : (Long) service[0];
    }

    private AidMode activeMode(InterfaceType type) {
        Object[] service = active.get(type);
        return service == null ? AidMode.MobileAppIdMode : (AidMode) service[1];
    }

    @Override
    public void onServiceAdded(long id, AidMode mode) {
    }

    @Override
    public void onServiceEnabled(long id, AidMode mode) {
    }

    @Override
    public void onServiceDisabled(long id, AidMode mode) {
    }

    @Override
    public void onServiceRemoved(long id, AidMode mode) {
    }

    @Override
    public void onApduReceived(long id, AidMode mode, byte[] data, UUID requestId) {
        // Incoming APDUs take the same path as BLE descriptor writes, tagged APDU on NFC.
        fromReader(data, PayloadType.APDU, InterfaceType.NFC);
    }

    @Override
    public void onApduDispatched(long id, AidMode mode, UUID requestId) {
    }

    @Override
    public void onResponseSent(long id, AidMode mode, byte[] data, UUID requestId) {
        // The connector's confirmation that a response went out becomes the app's data-sent event.
        sdk.onDataSent(data, InterfaceType.NFC);
    }
}
