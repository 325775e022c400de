/*
 * Coordinates an Android SDK. It connects persistent storage, a plugin bridge to the radio side,
 * interface and file managers, a device-info queue, an LC message manager and a backend bridge,
 * and passes itself to each so they can call back. Most public methods make one manager call and
 * turn that manager's checked exception into a StateException that carries the same ErrorRecord.
 * The on… callbacks update shared flags and then forward to the EventRouter. The expected order is
 * attachContext(), then createManagers(), then initialize(), then the register/confirm exchange
 * and repeated sync() rounds. Several calls read and write shared state: registered, sessionData,
 * mobileAppId, the pending registration fields, and the flags backendActive, refreshRequested,
 * resyncRequired and sendingDeviceInfo.
 */
package app.prilevo;

import android.content.Context;

import a8.OutputPower;

import errors.ErrorCode;

import c8.LcMessageException;

import core.ErrorRecord;
import common.FileKey;
import ca.InterfaceSet;
import ca.SecurityCategory;

import f8.PluginException;

import fa.DeviceInfoException;

import lib.AidMode;
import g9.DeviceInfo;
import scope.DefaultScope;
import g9.InterfaceType;
import g9.PayloadType;
import g9.StateKind;

import j9.DeviceType;
import j9.Endpoint;
import files.FileDefinitionId;
import files.FileState;
import files.FileName;
import j9.LcMessage;
import j9.MessageType;
import j9.OsType;
import j9.PowerLevel;
import files.DeployableFile;
import j9.TaskType;

import app.deploy.DeployException;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import o8.MetricKey;

import org.json.JSONArray;

import r8.StorageException;

import t9.Callback;
import fileinfo.FileInfo;
import fileinfo.FileRequest;

import v7.InterfaceException;

import z7.AuthListener;
import z7.ConnectionListener;
import z7.EventListener;
import z7.RecorderListener;
import z7.SecurityListener;
import z7.StateListener;

import z9.BackendException;

public class SdkFacade implements SdkCore {
    /**
     * Assigned in createManagers(). Every listener setter and every forwarded event callback goes
     * through it, so those need createManagers() to have run first.
     */
    private ha.EventRouter eventDispatcher;
    /**
     * Assigned in createManagers(). initialize() later gives it the interface set the plugin
     * supports, so isSupported() checks depend on that call.
     */
    private v7.InterfaceManager interfaceManager;
    /**
     * Unlike the other managers, it is created in initialize(), not createManagers(). Methods that
     * use it therefore need initialize() to have run.
     */
    private f8.PluginBridge pluginBridge;
    private c8.LcMessageManager lcMessageManager;
    private app.deploy.FileManager fileManager;
    /**
     * Created and opened in initialize(). Nearly every read* and store* method wraps a call on it.
     */
    private r8.StorageManager storage;
    private fa.DeviceInfoManager deviceInfoManager;
    /**
     * Starts non-null, so getPendingRegistrationData() does not throw before any registration
     * attempt. onRegistrationStarted() fills it, and a confirmation or a failure nulls it.
     */
    private String pendingRegistrationData = "";
    /**
     * The interface set the caller asked for in register(). onRegistrationConfirmed() stores it
     * through storeInterfaces().
     */
    private ca.InterfaceSet pendingInterfaces = null;
    /**
     * The set the plugin reported during register(). It is sent to the backend and later stored as
     * the RF interfaces.
     */
    private ca.InterfaceSet currentInterfaces = null;
    /**
     * Captured by register() and handed to completeRegistrationLocal() when the registration is
     * confirmed.
     */
    private String pushToken = null;
    private DeviceType pendingDeviceType = null;
    private z9.BackendBridge backend;
    /**
     * A one-shot flag. sync() sets it from resyncRequired and passes it to backend.sync(), and
     * onSyncFinished() clears it.
     */
    private boolean refreshRequested = false;
    /**
     * Passed to backend.setPinning() together with the chosen certificates in configureBackend().
     */
    private boolean sslPinningEnabled = true;
    /**
     * Holds the DeployException from the most recent failed onFileUpdate() until
     * takeLastFileError() reads and clears it.
     */
    private DeployException lastFileError = null;
    private Context appContext = null;
    private String sessionData = "";
    /**
     * Filled by loadSettings() from storage or by storeMobileAppId(). It tags queued LC messages
     * and activates interfaces, and stays 0 until one of those runs.
     */
    private long mobileAppId = 0;
    /**
     * Holds the application id from the latest initialize() call. register() and
     * onRegistrationConfirmed() use it.
     */
    private long pendingAppId = 0;
    /**
     * Set by sync() before the backend call and cleared by onSyncFinished(). While it is true,
     * further sync() calls only flush device info.
     */
    private boolean backendActive = false;
    /**
     * True while uploadDeviceInfo() has a send in flight. While it is set, sendDeviceInfos() only
     * queues its request.
     */
    private boolean sendingDeviceInfo = false;
    /**
     * Set by onRegistrationStarted(). confirmRegistration() refuses to contact the backend while
     * it is false.
     */
    private boolean registrationPending = false;
    /**
     * In-memory mirror of the registration state, read by isSessionRegistered(). isRegistered()
     * instead reads the persisted flag.
     */
    private boolean registered = false;
    /**
     * Set when checkMetaData() finds a plugin file the file manager lacks, or when a refresh sync
     * fails. The next sync() turns it into a refresh request.
     */
    private boolean resyncRequired = false;
    /**
     * Guarded by the instance monitor, because both initialize() and isInitialized() are
     * synchronized.
     */
    private boolean initialized = false;
    /**
     * A single permit, so at most one plugin operation holds it between acquirePluginLock() and
     * releasePluginLock().
     */
    private Semaphore operationLock = new Semaphore(1);

    /**
     * Rebuilds in-memory state from storage when the persisted flag says the SDK is registered. It
     * restores session data, mobileAppId, files and the LC counter, pushes the device id to the
     * plugin, and then checks plugin and file manager against each other. Files are loaded before
     * checkMetaData() and checkFiles() because both query fileManager. When not registered, only
     * the in-memory flag and session data are reset; storage is left unchanged.
     */
    private void restoreSession() throws StateException {
        if (isRegistered()) {
            registered = true;
            sessionData = getStoredSessionData();
            loadSettings();
            loadFiles();
            try {
                // A counter restore failure is rethrown with the LC manager's ErrorRecord, which
                // stops the rest of the restore.
                this.lcMessageManager.restoreCounter();
            } catch (LcMessageException e) {
                throw new StateException(e.getError(), "Error while setting lc Message counter");
            }
            configureDeviceId();
            checkMetaData();
            checkFiles();
        } else {
            registered = false;
            sessionData = "";
        }
    }

    private Certificate[] getCertificates() {
        boolean staging = false;
        try {
            Pattern stagingPattern = Pattern.compile("(?i)^(.+?\\.)*(api|developer|www)\\.mobilebackend\\.example\\.?$");
            String backendHost = new URL(backend.getBaseUrl()).getHost();
            Matcher matcher = stagingPattern.matcher(backendHost);
            staging = matcher.matches();
        } catch (Exception e) {
        }

        try {
            return staging ?
                    storage.getStagingCertificates() :
                    storage.getCertificates();
        } catch (StorageException e) {
            return new Certificate[]{};
        }
    }

    /**
     * Sends the whole stored device info flagged complete. initialize() uses it when storage
     * reports that a full upload is needed, and every failure is dropped.
     */
    private void sendDeviceInfo() {
        try {
            DeviceInfo info = getStoredDeviceInfo();
            info.setComplete(true);
            sendDeviceInfos(info);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Wipes the previous session, persists each registration value, then reloads them through
     * restoreSession(). The order matters: cleanUpSession() sets registered to false before
     * storeMobileAppId(), whose guard writes only while no session is registered.
     * setRegistered(true) comes before restoreSession(), so the restore sees a registered store
     * and loads everything.
     */
    private void completeRegistrationLocal(long mobileAppId, String sessionData, String pushToken, DeviceType deviceType, InterfaceSet rfInterfaces, InterfaceSet interfaces, String data) throws StateException {
        cleanUpSession();
        resetDeviceInfo();
        storeMobileAppId(mobileAppId);
        storeSessionData(sessionData);
        storePushToken(pushToken);
        storeDeviceType(deviceType);
        storeData(data);
        storeRfInterfaces(rfInterfaces);
        storeInterfaces(interfaces);
        setRegistered(true);
        storeOsType(OsType.ANDROID);

        SecurityCategory category;
        try {
            // If storage cannot report a category, UNKNOWN is stored so that registration still
            // completes.
            category = storage.getSecurityCategory();
        } catch (Exception e) {
            category = SecurityCategory.UNKNOWN;
        }
        storeSecurityCategory(category);
        restoreSession();
        configureDeviceId();
    }

    /**
     * Runs on the first start when storage already reports a registration. It stores the given set
     * as the registered interfaces and the plugin's set as the RF interfaces, restores the
     * session, and sends the current device info flagged complete.
     */
    private void completeStartup(InterfaceSet sets) throws StateException {
        storeInterfaces(sets);
        storeRfInterfaces(getSupportedInterfaces());
        storeOsType(OsType.ANDROID);
        restoreSession();
        configureDeviceId();
        DeviceInfo status = getCurrentDeviceInfo();
        status.setComplete(true);
        sendDeviceInfos(status);
    }

    @Override
    public JSONArray loadLcMessages() throws StateException {
        JSONArray settings;
        try {
            settings = storage.getLcMessages();
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while fetch pending LC Message");
        }
        return settings;
    }

    @Override
    public boolean activateService(long id, AidMode mode, InterfaceType type) throws StateException {
        try {
            return pluginBridge.activate(id, mode, type);
        } catch (PluginException ex) {
            throw new StateException(ex.getError(), "Error while activate the interface", ex);
        }
    }

    @Override
    public String readSerialNumber() throws StateException {
        try {
            return storage.getSerial();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    @Override
    public void removeStoredFile(DeployableFile file) throws StateException {
        try {
            storage.removeFile(file);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while removing file " + file, ex);
        }
    }

    @Override
    public DeployableFile findFile(FileName name) throws StateException {
        try {
            return fileManager.findByFileName(name);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while getting file " + name, ex);
        }
    }

    /**
     * When result.isSuccess() is false while a refresh was requested, resyncRequired is set so the next
     * sync() asks for a refresh again. Both flags are cleared, which lets sync() start the
     * backend again.
     */
    @Override
    public void onSyncFinished(ErrorRecord result) {
        if (!result.isSuccess()) {
            if (refreshRequested) {
                resyncRequired = true;
            }
        }
        refreshRequested = false;
        backendActive = false;
        eventDispatcher.onSyncFinished(result);
    }

    @Override
    public String readOsVersion() throws StateException {
        try {
            return storage.getOsVersion();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    @Override
    public void notifyStateChange(InterfaceType type, StateKind state) {
        interfaceManager.setState(type, state);
        eventDispatcher.onInterfaceStateChanged(type, state);
    }

    @Override
    public void activateInterface(InterfaceType type) throws StateException {
        try {
            interfaceManager.activate(mobileAppId, AidMode.MobileAppIdMode, type);
        } catch (v7.InterfaceException ex) {
            throw new StateException(ex.getError(), "Error while activating the interface", ex);
        }
    }

    @Override
    public void createManagers() throws StateException {
        try {
            this.eventDispatcher = new ha.EventRouter(this);
            this.fileManager = new app.deploy.FileManager(this);
            this.interfaceManager = new v7.InterfaceManager(this);
            this.deviceInfoManager = new fa.DeviceInfoManager(this);
            this.lcMessageManager = new c8.LcMessageManager(this);
            this.backend = new ba.BackendBridgeImpl();
            this.backend.setSdk(this);
            this.backend.setUserAgent(getSdkVersion());
        } catch (BackendException e) {
            throw new StateException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public boolean isInterfaceActivated(InterfaceType type) throws StateException {
        try {
            return interfaceManager.isActivated(type);
        } catch (v7.InterfaceException e) {
            throw new StateException(e.getError(), "Error while check if the interface is activated", e);
        }
    }

    @Override
    public String readSdkVersion() throws StateException {
        try {
            return storage.getSdkVersion();
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while getting the SDK version from storage", e);
        }
    }

    @Override
    public JSONArray getLcMessages() throws StateException {
        try {
            return lcMessageManager.getMessages();
        } catch (LcMessageException e) {
            throw new StateException(e.getError(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public void updatePluginFile(DeployableFile file) throws StateException {
        try {
            pluginBridge.updateFile(file);
        } catch (PluginException ex) {
            throw new StateException(ex.getError(), "Error while setting file state " + file, ex);
        }
    }

    @Override
    public DeployableFile findFile(FileDefinitionId id) throws StateException {
        try {
            return fileManager.findByDefinitionId(id);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error getting file with file definition id " + id, ex);
        }
    }

    /**
     * Queues the current device info as it is, without marking it complete, unlike
     * sendDeviceInfo().
     */
    public void resendDeviceInfo() throws StateException {
        sendDeviceInfos(getCurrentDeviceInfo());
    }

    /**
     * One-shot: returns the last error recorded by onFileUpdate() and clears it, so a second call
     * returns null.
     */
    @Override
    public DeployException takeLastFileError() {
        DeployException error = lastFileError;
        lastFileError = null;
        return error;
    }

    /**
     * Checks that every file key the plugin reports is known to the file manager. The loop stops
     * at the first unknown key, since one is enough to set resyncRequired, which makes the next
     * sync() request a refresh. Plugin errors keep their ErrorRecord, and any other exception
     * becomes a GENERAL_ERROR.
     */
    public void checkMetaData() throws StateException {
        try {
            boolean fileError = false;
            ArrayList<FileKey> files = pluginBridge.getFileKeys();
            for (FileKey file : files) {
                try {
                    fileManager.findByFileKey(file);
                } catch (DeployException ex) {
                    fileError = true;
                    break;
                }
            }

            if (fileError)
                resyncRequired = true;
        } catch (PluginException ex) {
            throw new StateException(ex.getError(), "Error while checking meta data ", ex);
        } catch (Exception ex) {
            ErrorRecord coreError = CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Error", ex);
            throw new StateException(coreError, "Error while checking meta data", ex);
        }
    }

    @Override
    public void resetFile(DeployableFile file) throws StateException {
        try {
            fileManager.resetFile(file);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while resetting file states" + file, ex);
        }
    }

    /**
     * Only deployed entries are checked. A FILE_NOT_FOUND from the plugin leaves
     * activeFile true, so that entry is still passed to fileManager.hideFile. Any other plugin error is
     * rethrown and wrapped below.
     */
    public void checkFiles() throws StateException {
        try {
            List<DeployableFile> visibleFiles = fileManager.getVisibleFiles();
            for (DeployableFile file : visibleFiles) {
                if (!file.isDeployed()) {
                    continue;
                }

                // Builds the plugin-side lookup key from the type code and name bytes of the local
                // file name.
                FileKey filekey = new FileKey(file.getFileName().getTypeCode(), file.getFileName().getNameBytes());
                boolean activeFile = true;

                try {
                    // activeFile ends up true when the plugin reports the file as not deployed, or
                    // when the lookup fails with FILE_NOT_FOUND. Either way the local deployed
                    // entry is hidden.
                    activeFile = !pluginBridge.getFile(filekey).isDeployed();
                } catch (PluginException ex) {
                    if (ex.getError().getStatus().getCode() != ErrorCode.FILE_NOT_FOUND.getCode()) {
                        // Rethrown as a fresh PluginException with the same ErrorRecord, so the
                        // outer catch wraps it as a StateException.
                        throw new PluginException(ex.getError());
                    }
                }

                if (activeFile) {
                    fileManager.hideFile(file);
                }
            }
        } catch (DeployException | PluginException ex) {
            throw new StateException(ex.getError(), "Error while checking files ", ex);
        } catch (Exception ex) {
            ErrorRecord coreError = CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Error", ex);
            throw new StateException(coreError, "Error while checking files", ex);
        }
    }

    @Override
    public boolean deactivateService(long id, AidMode mode, InterfaceType type) throws StateException {
        try {
            return pluginBridge.deactivate(id, mode, type);
        } catch (PluginException ex) {
            throw new StateException(ex.getError(), "Error while deactivate the interface", ex);
        }
    }

    /**
     * Returns early when nothing is queued. When outcome.isSuccess() is false, the request is handed back to
     * deviceInfoManager and nothing is stored. The finally block always leaves sendingDeviceInfo
     * false, and other errors are swallowed.
     */
    @Override
    public void onDeviceInfoSent(ErrorRecord outcome) {
        try {
            DeviceInfo request = deviceInfoManager.takeAnswered();
            if (request == null)
                return;

            if (outcome.isSuccess()) {
                if (storage.needsFullDeviceInfo()) {
                    storage.setDeviceInfoSent();
                }

                // Only fields that are non-null in the computed result are written back to
                // storage. Null fields keep their stored values.
                DeviceInfo result = DeviceInfo.changes(getStoredDeviceInfo(), request);
                if (result.hasValues()) {
                    if (result.getOsVersion() != null) {
                        storage.setOsVersion(result.getOsVersion());
                    }

                    if (result.getModel() != null) {
                        storage.setModel(result.getModel());
                    }

                    if (result.getSerialNumber() != null) {
                        storage.setSerial(result.getSerialNumber());
                    }

                    if (result.getSdkVersion() != null) {
                        storage.setSdkVersion(result.getSdkVersion());
                    }

                    if (result.getDeviceType() != null) {
                        storage.setDeviceType(result.getDeviceType());
                    }

                    if (result.getPushToken() != null) {
                        storage.setPushToken(result.getPushToken());
                    }

                    if (result.getRfInterfaces() != null) {
                        storage.setRfInterfaces(result.getRfInterfaces());
                    }

                    if (result.getOsType() != null) {
                        storage.setOsType(result.getOsType());
                    }

                    if (result.getSecurityCategory() != null) {
                        storage.setSecurityCategory(result.getSecurityCategory());
                    }
                }
            } else {
                // A failed send is put back in the queue without starting another send. The retry
                // waits for the next sendDeviceInfos() or sync() call, both of which call
                // sendNext().
                deviceInfoManager.requeue(request);
                return;
            }

            // Cleared before sendNext() so that the queue is not treated as busy when the next
            // send starts.
            sendingDeviceInfo = false;
            deviceInfoManager.sendNext();
        } catch (DeviceInfoException | StorageException | StateException ex) {
            // ignore
        } finally {
            sendingDeviceInfo = false;
        }
    }

    /**
     * Clears files, activations, in-memory registration and the plugin's state, then the stored
     * registration. The security category is read and stored again after the registration data has
     * been cleared. Only storage and plugin errors are converted.
     */
    public void cleanUpSession() throws StateException {
        try {
            fileManager.clear();
            interfaceManager.clearActivations();
            registered = false;
            sessionData = "";
            pluginBridge.reset();
            storage.clearRegistration();
            storage.storeSecurityCategory(storage.getSecurityCategory());
        } catch (StorageException | PluginException ex) {
            throw new StateException(ex.getError(), "Error while clean up", ex);
        }
    }

    /**
     * SDK_VERSION is sent unconditionally. Power level and RSSI are sent only when
     * interfaceManager.isSupported(BLE) is true.
     */
    public void configurePluginSettings() throws StateException {
        try {
            // The power level is read from storage before the BLE check, so a storage failure
            // throws even when BLE is not supported.
            PowerLevel power = storage.getPowerLevel();
            if (interfaceManager.isSupported(InterfaceType.BLE)) {
                pluginBridge.setMetric(MetricKey.POWER_LEVEL, power.toString());
            }

            int rssi = storage.getRssi();
            if (interfaceManager.isSupported(InterfaceType.BLE)) {
                pluginBridge.setMetric(MetricKey.RSSI, Integer.toString(rssi));
            }

            // The version is sent in the encoded form produced by getSdkVersionBase64().
            pluginBridge.setMetric(MetricKey.SDK_VERSION, getSdkVersionBase64());
        } catch (PluginException | StorageException | InterfaceException ex) {
            throw new StateException(ex.getError(), "Error while configure plugin", ex);
        }
    }

    @Override
    public String readModel() throws StateException {
        try {
            return storage.getModel();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    /**
     * Pushes the stored device id to the plugin as the DEVICE_ID metric. Both restoreSession() and
     * the registration paths call it.
     */
    public void configureDeviceId() throws StateException {
        try {
            String deviceId = getStoredDeviceId();
            pluginBridge.setMetric(MetricKey.DEVICE_ID, deviceId);
        } catch (PluginException ex) {
            throw new StateException(ex.getError(), "Error while configure plugin", ex);
        }
    }

    @Override
    public void storeLcMessage(LcMessage message) throws StateException {
        try {
            storage.addLcMessage(message);
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while store LC Message");
        }
    }

    /**
     * Tags the message with HOST, LCPROJ, the current mobileAppId and getSessionData(), which holds the
     * session data.
     */
    @Override
    public void queueLcMessage(byte[] data, InterfaceType from, FileName file) throws StateException {
        try {
            lcMessageManager.add(Endpoint.HOST, MessageType.LCPROJ, file, mobileAppId, getSessionData(), from, data);
        } catch (LcMessageException e) {
            throw new StateException(e.getError(), "Error while store LC message from reader");
        }
    }

    public String getStoredDeviceId() throws StateException {
        try {
            return storage.getDeviceId();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while retrieve stored data", ex);
        }
    }

    @Override
    public List<DeployableFile> getFiles() throws StateException {
        try {
            return fileManager.getFiles();
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while getting files", ex);
        }
    }

    public String getStoredSessionData() throws StateException {
        try {
            return storage.getSession();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while retrieve stored data", ex);
        }
    }

    /**
     * Reads the persisted registration flag. isSessionRegistered() returns the in-memory copy,
     * which restoreSession() and setRegistered() keep in step with it.
     */
    public boolean isRegistered() throws StateException {
        try {
            return storage.isRegistered();
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while retrieve stored data", e);
        }
    }

    /**
     * Encodes the constant from getSdkVersion() through CodecUtils.encodeDottedQuad(), turning an
     * EncodingException into a StateException.
     */
    public String getSdkVersionBase64() throws StateException {
        try {
            return CodecUtils.encodeDottedQuad(getSdkVersion());
        } catch (EncodingException ex) {
            throw new StateException(ex.getError(), "Error while converting sdk version to base64", ex);
        }
    }

    @Override
    public SecurityCategory loadSecurityCategory() throws StateException {
        try {
            return storage.loadSecurityCategory();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error getting security category", ex);
        }
    }

    public void loadFiles() throws StateException {
        try {
            fileManager.reloadFiles();
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while loading files from storage", ex);
        }
    }

    /**
     * Restores only mobileAppId. Session data is restored separately by restoreSession().
     */
    public void loadSettings() throws StateException {
        try {
            mobileAppId = storage.getMobileAppId();
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while loading settings from storage", e);
        }
    }

    @Override
    public void markLcMessagesPending() throws StateException {
        try {
            lcMessageManager.markPending();
        } catch (LcMessageException e) {
            throw new StateException(e.getError(), "Error while mark LC messages pending");
        }
    }

    /**
     * A null power throws NullPointerException from the switch. Any enum value beyond the four
     * listed is rejected as WRONG_PARAMETER. The value is always stored, but it is pushed to the
     * plugin only when interfaceManager.isSupported(BLE) is true.
     */
    @Override
    public void setOutputPower(OutputPower power) throws StateException {
        PowerLevel value;
        switch (power) {
            case HIGH:
                value = PowerLevel.high;
                break;
            case MEDIUM:
                value = PowerLevel.medium;
                break;
            case LOW:
                value = PowerLevel.low;
                break;
            case ULTRALOW:
                value = PowerLevel.ultralow;
                break;
            default:
                ErrorRecord coreError = CodecUtils.buildCoreError(ResultCode.WRONG_PARAMETER, "Unknown value " + power);
                throw new StateException(coreError, "Error while setting BLE output power");
        }
        try {
            storage.setPowerLevel(value);
            if (interfaceManager.isSupported(InterfaceType.BLE)) {
                pluginBridge.setMetric(MetricKey.POWER_LEVEL, value.toString());
            }
        } catch (PluginException | StorageException | InterfaceException ex) {
            throw new StateException(ex.getError(), "Error while setting BLE output power", ex);
        }
    }

    @Override
    public DeviceType readDeviceType() throws StateException {
        try {
            return storage.getDeviceType();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    @Override
    public void undeployFile(DeployableFile file, boolean force) throws StateException {
        try {
            fileManager.undeployFile(file, force);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while deactivate file " + file, ex);
        }
    }

    /**
     * Writes only while no session is registered, so an id set at registration survives later
     * initialize() calls. For example, after registering with id 7, initialize(9, …) runs
     * restoreSession() first, registered becomes true, and both memory and storage keep 7.
     */
    public void storeMobileAppId(long mobileAppId) throws StateException {
        try {
            if (!isSessionRegistered()) {
                storage.setMobileAppId(mobileAppId);
                this.mobileAppId = mobileAppId;
            }
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error storing mobile app id", ex);
        }
    }

    @Override
    public InterfaceSet getSupportedInterfaces() throws StateException {
        try {
            return pluginBridge.getSupportedInterfaces();
        } catch (PluginException ex) {
            throw new StateException(ex.getError(), "Error while the supported interfaces from plugin", ex);
        }
    }

    @Override
    public List<keystore.FileSummary> getFilesInState(FileState state) throws StateException {
        try {
            return fileManager.getFilesInState(state);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while getting files", ex);
        }
    }

    @Override
    public String decodePluginValue(String encoded) throws StateException {
        try {
            return pluginBridge.decode(encoded);
        } catch (Exception e) {
            ErrorRecord coreError = CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new StateException(coreError, "Error while communicate with the plugin");
        }
    }

    public void storeSecurityCategory(SecurityCategory category) throws StateException {
        try {
            storage.setSecurityCategory(category);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error getting security category", ex);
        }
    }

    /**
     * Accepts -128..127, the signed byte range. For example, -128 passes and 128 is rejected.
     * Unlike setOutputPower, the value is pushed to the plugin whether or not BLE applies.
     */
    @Override
    public void setRssiThreshold(int rssi) throws StateException {
        if (rssi > 127 || rssi < -128) {
            ErrorRecord error = CodecUtils.buildCoreError(ResultCode.WRONG_PARAMETER, "RSSI out of range");
            throw new StateException(error, "Error while setting RSSI threshold");
        }

        try {
            storage.setRssi(rssi);
            pluginBridge.setMetric(MetricKey.RSSI, Integer.toString(rssi));
        } catch (PluginException | StorageException ex) {
            throw new StateException(ex.getError(), "Error while setting RSSI threshold", ex);
        }
    }

    @Override
    public void deployFile(DeployableFile file) throws StateException {
        try {
            fileManager.deployFile(file);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while activate file " + file, ex);
        }
    }

    public void storeOsType(OsType type) throws StateException {
        // Registration and startup call this with OsType.ANDROID.
        try {
            storage.setOsType(type);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while setting OsType to storage", ex);
        }
    }

    @Override
    public String readPushToken() throws StateException {
        try {
            return storage.getPushToken();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while getting push token", ex);
        }
    }

    /**
     * Runs the one-time setup only while initialized is false. The order matters: the plugin
     * bridge must exist before getSupportedInterfaces() feeds interfaceManager, and storage must exist before
     * getSecurityCategory() and configurePluginSettings(). interfaceManager and backend are assigned only in
     * createManagers(), so that must run first. initialized is set only after the whole body
     * succeeds, so a failed call repeats the setup next time. A StateException from an inner step
     * is not caught here and propagates unchanged.
     */
    @Override
    synchronized public void initialize(long application, String url, String user, String password) throws StateException {
        try {
            if (!initialized) {
                pluginBridge = new i8.PluginBridgeImpl(appContext);
                pluginBridge.setSdk(this);
                pluginBridge.create();
                // Needs interfaceManager from createManagers() and the bridge created just above.
                interfaceManager.setSupported(getSupportedInterfaces());

                storage = new r8.StorageManager(appContext, this);
                storage.open();

                SecurityCategory category = storage.getSecurityCategory();
                pluginBridge.setSecurityCategory(category);

                configurePluginSettings();
                // Runs after storage is open and the plugin is configured, because the restore
                // reads storage and pushes the device id to the plugin.
                restoreSession();

                // The plugin is started only after the session state has been restored.
                pluginBridge.start();
            }

            // Runs on every call, so calling initialize() again updates the backend URL and
            // credentials even after setup is complete.
            configureBackend(url, user, password);
            if (!initialized) {
                // On a first start with a store that is already registered, the registered
                // interfaces default to BLE only, since InterfaceSet takes (ble, nfc) as
                // storeInterfaces() shows.
                if (storage.isFirstStart()) {
                    storage.recordFirstStart(application);
                    if (isRegistered()) {
                        InterfaceSet set = new InterfaceSet(true, false);
                        completeStartup(set);
                    }
                } else {
                    // Has no effect when restoreSession() found a registration, because
                    // storeMobileAppId() skips the write then. Device info is then sent in full or
                    // as the current snapshot, depending on what storage requires.
                    storeMobileAppId(application);
                    if (isSessionRegistered()) {
                        if (storage.needsFullDeviceInfo()) {
                            sendDeviceInfo();
                        } else {
                            resendDeviceInfo();
                        }
                    }
                }
            }
            // Records the application id on every call. register() and onRegistrationConfirmed()
            // register with this value.
            pendingAppId = application;
            initialized = true;
        } catch (PluginException | StorageException ex) {
            throw new StateException(ex.getError(), "Error while initialize the SDK", ex);
        }
    }

    public void storeDeviceType(DeviceType type) throws StateException {
        try {
            storage.setDeviceType(type);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while setting push token", ex);
        }
    }

    @Override
    public int markLcMessagesPending(int counter) throws StateException {
        try {
            return storage.markLcMessagesPending(counter);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while mark LC Message as pending");
        }
    }

    /**
     * Storage must already be open, because getCertificates() reads from it. A storage failure
     * there pins against an empty certificate array.
     */
    public void configureBackend(String url, String user, String password) throws StateException {
        try {
            backend.setPassword(password);
            // The URL goes first: getCertificates() picks the certificates by its host.
            backend.setBaseUrl(url);
            backend.setPinning(sslPinningEnabled, getCertificates());
            backend.setUser(user);
        } catch (BackendException ex) {
            throw new StateException(ex.getError(), "Error while configure backend", ex);
        }
    }

    /**
     * An unregistered SDK is reported through onUnregistered as SDK_NOT_REGISTERED instead of
     * throwing.
     */
    @Override
    public void unregister() {
        // Only the in-memory flag is checked. A store that is registered but not yet restored
        // counts as unregistered here.
        try {
            if (isSessionRegistered()) {
                backend.unregister();
                return;
            }

            ErrorRecord error = CodecUtils.buildCoreError(ResultCode.SDK_NOT_REGISTERED, "not registered");
            onUnregistered(error);
        } catch (StateException | BackendException ex) {
            onUnregistered(ex.getError());
        }
    }

    @Override
    public ArrayList<DeployableFile> loadStoredFiles() throws StateException {
        try {
            return storage.getFiles();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while loading files from storage", ex);
        }
    }

    /**
     * Copies only the BLE and NFC flags into a new set, so nothing else in the argument is stored.
     */
    public void storeInterfaces(InterfaceSet sets) throws StateException {
        try {
            boolean ble = sets.hasBle();
            boolean nfc = sets.hasNfc();
            storage.setInterfaces(new InterfaceSet(ble, nfc));
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while store registered interfaces", e);
        }
    }

    /**
     * When result.isSuccess() is true or the error is a remote backend error, the local session is wiped before
     * listeners are told. Cleanup failures are ignored so the notification still goes out.
     */
    @Override
    public void onUnregistered(ErrorRecord result) {
        if (result.isSuccess() || result.getKind() == ErrorRecord.Kind.BACKEND_REMOTE_ERROR) {
            try {
                cleanUpSession();
            } catch (StateException ex) {
                // ignore
            }
        }

        eventDispatcher.onUnregistered(result);
    }

    /**
     * While uploadDeviceInfo() has a send in flight (sendingDeviceInfo true), the request is only
     * queued. onDeviceInfoSent() clears the flag and triggers the next send.
     */
    public void sendDeviceInfos(DeviceInfo request) throws StateException {
        request.hasValues();
        // The request is queued before the busy check, so it is never dropped even when no send
        // starts now.
        deviceInfoManager.enqueue(request);
        if (sendingDeviceInfo)
            return;

        try {
            deviceInfoManager.sendNext();
        } catch (DeviceInfoException ex) {
            throw new StateException(ex.getError(), "Error while send device infos to backend");
        }
    }

    public void storeData(String data) throws StateException {
        try {
            storage.setData(data);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while store data", ex);
        }
    }

    @Override
    public DeviceInfo getCurrentDeviceInfo() throws StateException {
        // Returns the manager's current snapshot. getStoredDeviceInfo() returns the persisted one
        // that onDeviceInfoSent() compares against.
        try {
            return deviceInfoManager.getCurrent();
        } catch (DeviceInfoException ex) {
            throw new StateException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    /**
     * Throws only after the pending data has been nulled by onRegistrationConfirmed() or
     * onRegistrationFailed().
     */
    @Override
    public String getPendingRegistrationData() throws StateException {
        if (pendingRegistrationData == null) {
            ErrorRecord coreError = CodecUtils.buildCoreError(ResultCode.GENERAL_ERROR, "No pending registration found");
            throw new StateException(coreError, "No pending registration found");
        }

        return pendingRegistrationData;
    }

    /**
     * Storage is written first, and the in-memory flag changes only if that write succeeds, which
     * keeps isRegistered() and isSessionRegistered() in agreement.
     */
    public void setRegistered(boolean value) throws StateException {
        try {
            storage.setRegistered(value);
            registered = value;
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while setting stored data", e);
        }
    }

    @Override
    public int removeSentLcMessages() throws StateException {
        try {
            return storage.removeSentLcMessages();
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while remove pending lc messages");
        }
    }

    /**
     * Captures the registration inputs for onRegistrationConfirmed(). Any failure clears the pending
     * registration through onRegistrationFailed().
     */
    @Override
    public void register(String registrationCode, String pushToken, DeviceType deviceType, InterfaceSet interfaces, Callback callback) {
        try {
            pendingInterfaces = interfaces;
            // Reads the plugin's supported set at registration time, so the backend gets what the
            // device offers rather than what the caller asked for.
            currentInterfaces = getSupportedInterfaces();
            this.pushToken = pushToken;
            this.pendingDeviceType = deviceType;
            // Registers with pendingAppId from the latest initialize(), which is 0 if initialize()
            // has not run.
            backend.register(pendingAppId, pushToken, deviceType, registrationCode, currentInterfaces, callback);
        } catch (StateException | BackendException ex) {
            onRegistrationFailed(ex.getError());
        }
    }

    public void storeRfInterfaces(InterfaceSet sets) throws StateException {
        try {
            storage.setRfInterfaces(sets);
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public InterfaceSet readRfInterfaces() throws StateException {
        try {
            return storage.getRfInterfaces();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while the supported interfaces from storage", ex);
        }
    }

    @Override
    public void reportMessageCounter(InterfaceType type) {
        int counter = getMessageCounter();
        eventDispatcher.onMessageCounter(counter, type);
    }

    public void storeSessionData(String data) throws StateException {
        try {
            sessionData = data;
            storage.setSession(data);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while store data", ex);
        }
    }

    public void storePushToken(String data) throws StateException {
        try {
            storage.setPushToken(data);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while setting push token", ex);
        }
    }

    @Override
    public void onRegistrationConfirmed(ErrorRecord result, String data) throws StateException {
        // The data kept by onRegistrationStarted() becomes the session data, while this call's
        // data argument is stored through storeData().
        try {
            // Relies on register() having filled pushToken, pendingDeviceType and both
            // interface sets. The set read from the plugin goes to storeRfInterfaces, and the
            // caller's requested set goes to storeInterfaces. The pending fields are cleared only
            // on success, so a failed attempt can be retried with the same data.
            completeRegistrationLocal(pendingAppId, pendingRegistrationData, pushToken, pendingDeviceType, currentInterfaces, pendingInterfaces, data);
            pendingRegistrationData = null;
            pendingInterfaces = null;
            currentInterfaces = null;
            registrationPending = false;
        } catch (StateException ex) {
            // On failure, listeners get the error from the local completion instead of the
            // backend's result, and the exception still propagates after the finally block.
            result = ex.getError();
            throw new StateException(ex.getError(), "Error while finishing registration", ex);
        } finally {
            // Listeners are notified after both success and failure.
            eventDispatcher.onRegistrationCompleted(result);
        }
    }

    @Override
    public OsType readOsType() throws StateException {
        try {
            return storage.getOsType();
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while getting OsType from storage", ex);
        }
    }

    @Override
    public void onFileUpdate(FileRequest request) throws StateException {
        try {
            fileManager.addFile(request);
        } catch (DeployException ex) {
            lastFileError = ex;
            throw new StateException(ex.getError(), "Error while handling file update from server");
        }
    }

    /**
     * Marks a registration pending and keeps its data for onRegistrationConfirmed() and getPendingRegistrationData().
     */
    @Override
    public void onRegistrationStarted(ErrorRecord result, String data) {
        // The flag is set before listeners are told, so a confirmRegistration() issued from the
        // listener is accepted.
        registrationPending = true;
        pendingRegistrationData = data;
        eventDispatcher.onRegistrationStarted(result);
    }

    @Override
    public List<FileInfo> getFileInfos() throws StateException {
        try {
            return fileManager.getFileInfos();
        } catch (DeployException e) {
            throw new StateException(e.getError(), "Error while getting file info");
        }
    }

    /**
     * Marks a send as in flight before calling the backend. The flag stays set even if the call
     * throws, until onDeviceInfoSent() runs.
     */
    @Override
    public void uploadDeviceInfo(DeviceInfo info) throws StateException {
        sendingDeviceInfo = true;
        try {
            backend.sendDeviceInfo(info);
        } catch (BackendException ex) {
            throw new StateException(ex.getError(), "Error while send device infos to backend");
        }
    }

    @Override
    public int readLcCounter() throws StateException {
        try {
            return storage.getLcCounter();
        } catch (StorageException e) {
            throw new StateException(e.getError(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public void storeFile(DeployableFile file) throws StateException {
        try {
            storage.storeFile(file);
        } catch (StorageException ex) {
            throw new StateException(ex.getError(), "Error while storing file " + file, ex);
        }
    }

    @Override
    public void removeDeliveredLcMessages() throws StateException {
        try {
            lcMessageManager.removeDelivered();
        } catch (LcMessageException e) {
            throw new StateException(e.getError(), "Error while remove pending Lc Messages");
        }
    }

    /**
     * Errors from the device-info flush are ignored. backendActive blocks repeated starts until
     * onSyncFinished() clears it. resyncRequired is turned into a one-shot refresh request. Any
     * failure from backend.sync is routed to onSyncFinished(), which also resets backendActive.
     */
    @Override
    public void sync() {
        try {
            try {
                // Queued device info is flushed even while a sync is in progress, and flush
                // failures do not stop the sync.
                deviceInfoManager.sendNext();
            } catch (DeviceInfoException ex) {

            }

            if (backendActive) {
                return;
            }

            if (resyncRequired) {
                refreshRequested = true;
                resyncRequired = false;
            }
            // Set before the backend call, so a repeated sync() during the call returns early at
            // the backendActive check.
            backendActive = true;
            backend.sync(refreshRequested);
            // Listeners hear of the start only when backend.sync() did not throw. On a throw they
            // get onSyncFinished() instead.
            onSyncStarted();
        } catch (BackendException e) {
            onSyncFinished(e.getError());
        }
    }

    @Override
    public void setFileDefault(DeployableFile file, DefaultScope scope, boolean deploy) throws StateException {
        try {
            fileManager.setDefault(file, scope, deploy);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error while setting file default mode to file " + file, ex);
        }
    }

    @Override
    public DeviceInfo getStoredDeviceInfo() throws StateException {
        try {
            return deviceInfoManager.getStored();
        } catch (DeviceInfoException ex) {
            throw new StateException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    /**
     * Guards plugin operations with a single-permit semaphore; releasePluginLock() gives the permit back. This
     * waits at most 5000 ms. A timeout or an interrupt is caught by the catch below and rethrown
     * as a GENERAL_ERROR StateException. Calls must pair with releasePluginLock(), because releasing without a
     * prior acquire adds an extra permit.
     */
    @Override
    public void acquirePluginLock() throws StateException {
        try {
            boolean isAcquired = operationLock.tryAcquire(5000, TimeUnit.MILLISECONDS);
            if (!isAcquired) {
                ErrorRecord coreError = CodecUtils.buildCoreError(ResultCode.GENERAL_ERROR, "Error");
                throw new StateException(coreError, "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e) {
            ErrorRecord coreError = CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e);
            throw new StateException(coreError, "Error while acquire lock for plugin operation ", e);
        }
    }

    @Override
    public DeployableFile findFile(FileKey key) throws StateException {
        try {
            return fileManager.findByFileKey(key);
        } catch (DeployException ex) {
            throw new StateException(ex.getError(), "Error getting file with filename " + key, ex);
        }
    }

    /**
     * Forwards only while onRegistrationStarted() has marked a registration pending. Otherwise the listener
     * gets a GENERAL_ERROR.
     */
    @Override
    public void confirmRegistration(String code) {
        try {
            if (registrationPending) {
                backend.confirm(code);
                return;
            }

            ErrorRecord error = CodecUtils.buildCoreError(ResultCode.GENERAL_ERROR, "no pending registration");
            onConfirmationFailed(error);
        } catch (BackendException e) {
            onConfirmationFailed(e.getError());
        }
    }

    @Override
    public void onRegistrationFailed(ErrorRecord result) {
        registrationPending = false;
        // Clears the pending state so that a later confirmRegistration() is refused and
        // getPendingRegistrationData() throws. Listeners receive the failure through the
        // registration-started channel.
        pendingRegistrationData = null;
        eventDispatcher.onRegistrationStarted(result);
    }

    @Override
    public void sendToReader(byte[] data, PayloadType type, InterfaceType to) throws StateException {
        try {
            pluginBridge.sendData(data, type, to);
        } catch (PluginException ex) {
            // A queue-full error keeps its original ErrorRecord. Every other plugin error is
            // replaced by a GENERAL_ERROR that carries the exception as its cause.
            ErrorRecord error = ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == ex.getError().getStatus().getCode() ?
                    ex.getError() :
                    CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, "Error while sending message", ex);

            throw new StateException(error, "Error while sending message", ex);
        }
    }

    @Override
    public void setEventListener(EventListener listener) {
        eventDispatcher.setEventListener(listener);
    }

    @Override
    synchronized public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        eventDispatcher.setConnectionListener(listener);
    }

    @Override
    public void onEvent(PayloadType type, InterfaceType on) {
        eventDispatcher.onEvent(type, on);
    }

    @Override
    synchronized public void attachContext(Context context) {
        appContext = context;
    }

    @Override
    public void setSecurityListener(SecurityListener listener) {
        eventDispatcher.setSecurityListener(listener);
    }

    /**
     * Drops the device-info manager's data. completeRegistrationLocal() calls it so nothing from
     * the old session is sent.
     */
    public void resetDeviceInfo() {
        deviceInfoManager.clear();
    }

    @Override
    public boolean isInterfaceActive() {
        return interfaceManager.isActive();
    }

    @Override
    public void onTaskScheduled(TaskType task, DeployableFile file, InterfaceType on, long start, long end) {
        eventDispatcher.onTaskScheduled(task, file, on, start, end);
    }

    @Override
    public void onDataSent(byte[] data, InterfaceType to) {
        eventDispatcher.onDataSent(data, to);
    }

    @Override
    public SecurityCategory getSecurityCategory() {
        return storage.getSecurityCategory();
    }

    public void onSyncStarted() {
        eventDispatcher.onSyncStarted();
    }

    @Override
    public void onTaskPosted(TaskType task, DeployableFile file, InterfaceType on, long start, long end) {
        eventDispatcher.onTaskPosted(task, file, on, start, end);
    }

    @Override
    public void onRetry(long id, int attempt, InterfaceType on) {
        eventDispatcher.onRetry(id, attempt, on);
    }

    @Override
    public void onFileChanged(DeployableFile file) {
        eventDispatcher.onFileChanged(file);
    }

    @Override
    public void onStopped() {
        eventDispatcher.onStopped();
    }

    @Override
    public boolean isSessionRegistered() {
        return registered;
    }

    @Override
    public void onMetric(DeployableFile file, InterfaceType on, long value, long time) {
        eventDispatcher.onMetric(file, on, value, time);
    }

    @Override
    public void onRetryScheduled(long id, int attempt, InterfaceType on) {
        eventDispatcher.onRetryScheduled(id, attempt, on);
    }

    @Override
    public void setInterfacesEnabled(boolean enabled) {
        interfaceManager.setEnabled(enabled);
    }

    @Override
    public void onDataReceived(byte[] data, PayloadType type, InterfaceType from) {
        eventDispatcher.onDataReceived(data, type, from);
    }

    /**
     * Holds the session data restored by restoreSession() or set by storeSessionData(). It is
     * cleared when registration ends.
     */
    @Override
    public String getSessionData() {
        return sessionData;
    }

    @Override
    public void onFailure(DeployableFile file, InterfaceType on, long code, long time) {
        eventDispatcher.onFailure(file, on, code, time);
    }

    public int getMessageCounter() {
        // Returns the LC counter held by lcMessageManager, which restoreSession() restores from
        // storage.
        return lcMessageManager.getCounter();
    }

    @Override
    public void updateInterfaceFile(DeployableFile file) {
        interfaceManager.updateFile(file);
    }

    @Override
    public void setStateListener(StateListener listener) {
        eventDispatcher.setStateListener(listener);
    }

    @Override
    public void onReaderConnected(long id, AidMode mode, InterfaceType type) {
        eventDispatcher.onReaderConnected(id, mode, type);
    }

    @Override
    public void setAuthListener(AuthListener listener) {
        eventDispatcher.setAuthListener(listener);
    }

    @Override
    public String getSdkVersion() {
        return "2.4.4.0";
    }

    @Override
    public void releasePluginLock() {
        operationLock.release();
    }

    @Override
    public void onConfirmationFailed(ErrorRecord result) {
        eventDispatcher.onRegistrationCompleted(result);
    }

    @Override
    public void setRecorderListener(RecorderListener listener) {
        eventDispatcher.setRecorderListener(listener);
    }

    @Override
    public void onReaderDisconnected(long id, AidMode mode, InterfaceType type) {
        eventDispatcher.onReaderDisconnected(id, mode, type);
    }
}
