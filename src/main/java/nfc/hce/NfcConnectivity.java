package nfc.hce;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lib.AidMode;
import hce.HostApduService;
import hce.OffHostApduService;

/**
 * Main Connector class for SE NFC access.<br/>
 * <p/>
 * This class abstracts the Android API and exposes a simple interface for communication between an android phone and an external NFC
 * reader. It also takes care of NFC availability, Card Emulation mode and the actual presence of an external reader.
 */
@SuppressWarnings("unused")
public final class NfcConnectivity implements HceListener {

    /**
     * The two bytes are 0x6F 0x00. They are sent as the whole reply to the reader whenever an
     * incoming APDU has no matching service or the service is not in the plain enabled state.
     */
    private final static byte[] errorResponse = new byte[]{111, 0};
    /**
     * These fields are static, so every instance shares one binding. A disconnect seen by any
     * instance clears the binding for all of them.
     */
    private static HceServiceInterface hceService = null;
    private static boolean serviceBound = false;
    private static boolean debug = false;
    private final Object lock;
    /**
     * Inside the anonymous receiver and connection classes, `this` means the inner object. `self`
     * is how they reach this instance.
     */
    private final NfcConnectivity self = this;
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
                NfcAdapterState adapterState;
                // The state is read back from the adapter rather than from the intent extras.
                // Intermediate turning-on and turning-off broadcasts therefore map to whichever of
                // on or off the adapter reports at that moment.
                if (nfcAdapter.isEnabled()) {
                    adapterState = NfcAdapterState.NfcAdapterStateOn;
                } else {
                    adapterState = NfcAdapterState.NfcAdapterStateOff;
                }
                // Ignore redundant same state updates
                if (self.nfcAdapterState != adapterState) {
                    self.nfcAdapterState = adapterState;
                    handleInterfaceChange();
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            if (debug) {
                log("on Service Connected");
            }

            hceService = HceServiceInterface.Stub.asInterface(service);
            serviceBound = true;
            try {
                // The bound service gets this instance as its listener. If this call fails,
                // serviceBound stays true, so responses can still be sent but no reader events
                // arrive.
                hceService.registerListener(self);
            } catch (RemoteException e) {
                if (debug) {
                    log("Remote Exception");
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            if (debug) {
                log("on Service Disconnected");
            }
            hceService = null;
            serviceBound = false;
        }
    };
    private Context context;
    private PackageManager packageManager;
    private boolean hceSupported;
    private NfcAdapterState nfcAdapterState;
    private boolean nfcEnabled;
    private List<AidService> services;
    private HceState hceState;
    private NfcAdapter nfcAdapter;
    private CardEmulation cardEmulation;
    private ComponentName hostServiceName;
    private ComponentName offHostServiceName;
    private NfcCallback callback;
    private boolean hceConnected;
    private UUID currentUuid;
    private boolean stateCheckPending;


    /**
     * Instantiates a new Nfc connectivity without debug mode.
     *
     * @param context the context
     * @param callback the callback
     * @throws NfcException error when NFC Adapter / Card emulation not found
     */
    public NfcConnectivity(final Context context, final NfcCallback callback) throws NfcException {

        if (debug) {
            log("Create NfcConnectivity");
        }
        if (context == null) {
            throw new NfcException("Context not valid");
        } else if (callback == null) {
            throw new NfcException("Callback Object is not valid");
        }

        this.context = context;
        this.callback = callback;

        // The NfcExceptions thrown inside this block are caught below and wrapped in another
        // NfcException. Callers see the original message as the cause.
        try {
            packageManager = this.context.getPackageManager();
            nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
            if (nfcAdapter == null) {
                throw new NfcException("No NFC support found");
            }
            cardEmulation = CardEmulation.getInstance(nfcAdapter);
            if (cardEmulation == null) {
                throw new NfcException("No Card emulation support found");
            }

            hostServiceName = new ComponentName(this.context, HostApduService.class);
            offHostServiceName = new ComponentName(this.context, OffHostApduService.class);

        } catch (Exception e) {
            throw new NfcException(e);
        }

        // The receiver is registered only after the adapter and card emulation checks pass. A
        // constructor that throws therefore leaves no receiver behind.
        this.context.registerReceiver(adapterStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        hceState = HceState.HceStateInit;
        // This must run after cardEmulation and hostServiceName are set, because the config check
        // registers a probe AID and then restores the earlier list.
        hceSupported = checkHceSupport();

        services = Collections.synchronizedList(new ArrayList<AidService>());

        nfcEnabled = false;
        stateCheckPending = false;
        // The instance itself is the lock, so the synchronized methods and the blocks on lock are
        // always taken in one order.
        lock = this;

    }

    /**
     * This method is used in order to check the new interface state and inform the user according to the result.
     */
    private synchronized void handleInterfaceChange() {
        if (debug) {
            log("Interface change detected..");
        }

        // Check NFC state
        nfcEnabled = readNfcAdapterState();

        // With NFC off, active services drop to the not-ready state and are reported as disabled.
        // With NFC on, stateCheckPending lets the next recheck move on from Init.
        if (!nfcEnabled) {
            setHceNotReadyEnabled();

        } else {
            stateCheckPending = true;
        }
        if (nfcAdapterState != null) {
            // Any adapter change, on or off, ends a reader session. Deferred work is then applied
            // by the recheck below.
            switch (nfcAdapterState) {
                case NfcAdapterStateOn:
                    setHceConnected(false);
                    break;
                case NfcAdapterStateOff:
                    setHceConnected(false);
                    break;
                default:
                    break;
            }
        }
        // The callback fires after the recheck, so listeners get the adapter state only once the
        // HCE state has settled.
        recheckStatesAndServices();
        if (callback != null) {
            callback.onNfcAdapterStateChanged(nfcAdapterState);
        }
    }

    private synchronized boolean hasEnabledService() {
        synchronized (lock) {
            for (final AidService service : services) {
                if (service.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The outer loop is bounded by the size taken before it starts, so it always ends even if a
     * service keeps matching. Each pass acts on the last active service in the list.
     */
    private void setHceNotReadyEnabled() {
        synchronized (lock) {
            long identifier = 0;
            AidMode mode = AidMode.MobileAppIdMode;
            final int count = services.size();
            for (int i = 0; i < count; i++) {
                boolean found = false;
                for (final AidService service : services) {
                    if (service.isActive()) {
                        identifier = service.getIdentifier();
                        mode = service.getMode();
                        found = true;
                    }
                }
                if (found) {
                    AidService aidService = getService(identifier, mode);
                    if (aidService != null) {
                        aidService.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                        if (callback != null) {
                            callback.onServiceDisabled(identifier, mode);
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is used in order to check all the current SE states that are stored, evaluate the result and then update to the new
     * state.<br/>
     * In order to confirm that a state is properly applied, a call to the callback should be done.
     */
    private synchronized void recheckStatesAndServices() {
        // The first switch only advances out of Init. The second switch then acts on the result,
        // so Init can reach InitDone and process pending services in a single call.
        switch (hceState) {
            case HceStateInit:
                if (!stateCheckPending) {
                    break;
                }
                if (!hceSupported) {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                    break;
                }

                // Clearing stateCheckPending keeps later calls in Init until connect() or an
                // adapter-on broadcast sets it again.
                if (!nfcEnabled) {
                    stateCheckPending = false;
                    hceState = HceState.HceStateInit;
                    if (callback != null) {
                        callback.onNfcAdapterStateChanged(nfcAdapterState);
                    }
                    break;
                }

                hceState = HceState.HceStateInitDone;
                if (callback != null) {
                    callback.onHceStateChanged(hceState);
                }
                break;

            default:
                break;
        }

        if (debug) {
            log("recheckStatesAndServices: state: " + hceState);
        }

        switch (hceState) {
            case HceStateInitDone:
                if (debug) {
                    log("------------------------");
                    log("HCE Lib Init");
                    log(" -> HCE HW enabled:" + nfcEnabled);
                    log(" -> HCE supported:" + hceSupported);
                    log(" -> HCE connected:" + hceConnected);
                    log("------------------------");
                }

                if (!hceSupported) {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                    break;
                }

                if (!nfcEnabled) {
                    stateCheckPending = false;
                    hceState = HceState.HceStateInit;
                    if (callback != null) {
                        callback.onNfcAdapterStateChanged(nfcAdapterState);
                    }
                    break;
                }

                // Not-ready services are registered first, then pending enables, then pending
                // disables. Each step reads the system AID list afresh, so removals are applied
                // after all additions.
                checkForPendingHceNotReadyEnabledServices();
                checkForPendingEnabledServices();
                checkForPendingDisabledServices();
                if (hasEnabledService()) {
                    if (hceState != HceState.HceStateActive) {
                        hceState = HceState.HceStateActive;
                        if (callback != null) {
                            callback.onHceStateChanged(hceState);
                        }
                    }
                }
                break;

            case HceStateIdle:
                if (nfcEnabled) {
                    checkForPendingHceNotReadyEnabledServices();
                    checkForPendingEnabledServices();
                    checkForPendingDisabledServices();
                    if (hasEnabledService()) {
                        hceState = HceState.HceStateActive;
                        if (callback != null) {
                            callback.onHceStateChanged(hceState);
                        }
                    }
                }
                break;

            // No callback here. The NotActive state is collapsed into Idle, or into Init when NFC
            // is off.
            case HceStateNotActive:
                hceState = HceState.HceStateIdle;
                if (!isNfcEnabled()) {
                    hceState = HceState.HceStateInit;
                }
                break;

            case HceStateActive:
                // A reader connection is reported as Connected, but the check below can override
                // it straight away with NotActive when no service is enabled.
                if (hceConnected) {
                    hceState = HceState.HceStateConnected;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                }
                if (!hasEnabledService()) {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                }
                break;

            case HceStateConnected:
                if (debug) {
                    log("in state connected, connected:" + hceConnected);
                }
                // Disconnected is reported, then the state silently returns to Active. Enable and
                // disable requests deferred while the reader was connected are applied now.
                if (!hceConnected) {
                    hceState = HceState.HceStateDisconnected;
                    if (callback != null) {
                        if (debug) {
                            log("in state connected, but no longer connected");
                        }
                        callback.onHceStateChanged(hceState);
                    }
                    hceState = HceState.HceStateActive;
                    if (nfcEnabled) {
                        if (debug) {
                            log("checkForPendingHceNotReadyEnabledServices");
                        }
                        checkForPendingHceNotReadyEnabledServices();
                        if (debug) {
                            log("checkForPendingEnabledServices");
                        }
                        checkForPendingEnabledServices();
                        if (debug) {
                            log("checkForPendingDisabledServices");
                        }
                        checkForPendingDisabledServices();
                    }
                }
                if (debug) {
                    log("in state connected, has active services:" + hasEnabledService());
                }
                if (!hasEnabledService()) {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                }
                if (debug) {
                    log("in state connected, done");
                }
                break;

            // Disconnected is reported again, then the state moves to Active. If nothing is
            // enabled it moves to Idle instead, and that change is reported.
            case HceStateDisconnected:
                hceState = HceState.HceStateDisconnected;
                if (callback != null) {
                    callback.onHceStateChanged(hceState);
                }
                hceState = HceState.HceStateActive;
                if (!hasEnabledService()) {
                    hceState = HceState.HceStateIdle;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                }
                break;

            default:
                break;
        }

        // Any path that ended in NotActive, for example Active with no enabled service, is folded
        // into Idle or Init before returning. Listeners only saw NotActive.
        if (hceState == HceState.HceStateNotActive) {
            hceState = HceState.HceStateIdle;
            if (!isNfcEnabled()) {
                hceState = HceState.HceStateInit;
            }
        }
        if (debug) {
            log("end of function");
        }
    }

    /**
     * Register the AID to the system in order to process the data when received from external reader.
     *
     * @param aidService The AID used by the service.
     * @return The system answer: <code>True</code> if AID has been registered successfully, <code>False</code> otherwise.
     */
    private boolean registerAid(final AidService aidService) {
        // registerAidsForService replaces the whole AID set of the service in this category. The
        // current list is read and extended so other services' AIDs stay registered. A null list
        // counts as empty.
        List<String> aids = cardEmulation.getAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<String>();
        }
        String aidString;
        try {
            // If the AID cannot be built, nothing is sent to the system and the call reports
            // failure.
            aidString = aidService.getAid();
        } catch (AidException ignore) {
            return false;
        }
        // The AID is only added if missing, so enabling an already registered AID re-registers the
        // same list.
        if (!aids.contains(aidString)) {
            aids.add(aidString);
        }

        return cardEmulation.registerAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER, aids);
    }

    /**
     * Unregister the AID from the system in order to remove it.
     *
     * @param aidService The AID that has to be unregistered
     * @return The system answer: <code>True</code> if AID has been removed successfully, <code>False</code> otherwise.
     */
    private boolean unregisterAid(final AidService aidService) {

        // start by getting registered and update registered from those:

        List<String> aids = cardEmulation.getAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER);
        // An AID that was never registered still leads to re-registering the unchanged list. A
        // disable of such an AID counts as success when the system accepts that list.
        if (aids == null) {
            aids = new ArrayList<String>();
        }

        String aidString;
        try {
            aidString = aidService.getAid();
        } catch (AidException ignore) {
            return false;
        }

        if (aids.contains(aidString)) {
            aids.remove(aidString);
        }

        if (debug) {
            log("disable AID on NFC");
        }

        boolean status;
        // When the last AID goes, the category is cleared with removeAidsForService instead of
        // registering an empty list.
        if (aids.isEmpty()) {
            // no aids anymore, unregister all that belong to this service
            status = cardEmulation.removeAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER);
        } else {
            status = cardEmulation.registerAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER, aids);
        }
        if (!status) {
            if (debug) {
                log("error during disable AID on NFC");
            }
        }
        return status;
    }

    /**
     * Search Service in the internal list by sent information.
     *
     * @param identifier The identifier of the service according to the specified mode
     * @param mode Define the service identifier type
     * @return the service matching the parameters if found, <code>null</code> otherwise
     */
    private AidService getService(final long identifier, final AidMode mode) {
        if (debug) {
            log("get Service");
        }
        synchronized (lock) {
            if (debug) {
                log("get Service with lock");
            }
            for (final AidService service : services) {
                // A match needs both identifier and mode. The same identifier may appear once per
                // mode. Returns null when nothing matches.
                if (service.getIdentifier() == identifier && service.getMode() == mode) {
                    return service;
                }
            }
            if (debug) {
                log("service no found with lock");
            }
        }
        return null;
    }

    /**
     * Verify that the HCE services have been correctly declared in the application and that AIDs can be registered.
     * <p/>
     *
     * @return <code>True</code> if the services are properly declared in Manifest file, <code>False</code> otherwise.
     */
    private boolean checkHceConfig() {
        if (packageManager == null) {
            return false;
        }
        boolean hceServiceSupported = false;
        boolean hceSupportChecked = false;

        try {

            ServiceInfo info = packageManager.getServiceInfo(hostServiceName, PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            String permission = info.permission;

            // Support needs three things: the host service guarded by BIND_NFC_SERVICE, the host
            // APDU meta-data key, and an xml resource named apduservice. A null metaData makes
            // keySet throw, and checkHceSupport turns that into "not supported".
            if (permission != null && permission.equals(Manifest.permission.BIND_NFC_SERVICE)) { // @NON-NLS

                Set<String> keys = data.keySet();
                for (final String key : keys) {
                    if (key.equals(android.nfc.cardemulation.HostApduService.SERVICE_META_DATA) &&
                            context.getResources().getIdentifier("apduservice", "xml", context.getPackageName()) != 0) { // @NON-NLS

                        hceSupportChecked = true;
                    }
                }
            }

            // check existance of off host HCE
            packageManager.getServiceInfo(offHostServiceName, 0);

            // The off-host lookup above throws NameNotFoundException when that service is not
            // declared. The catch then returns false.
            if (!hceSupportChecked) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            return hceServiceSupported;
        }

        List<String> defaultAids = cardEmulation.getAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER);
        if (defaultAids == null) {
            defaultAids = new ArrayList<String>();
        }

        // A probe AID built from identifier 0 in ProjectIdMode is registered on top of the
        // existing ones. Success proves registration works, and the earlier list is then put back.
        AidService aidBackup = new AidService(0, AidMode.ProjectIdMode);
        String aid = null;

        try {
            aid = aidBackup.getAid();
        } catch (InvalidAidException ex) {
            if (debug) {
                log(ex.getLocalizedMessage());
            }
        }

        defaultAids.add(aid);

        hceServiceSupported = cardEmulation.registerAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER, defaultAids);
        if (hceServiceSupported) {
            defaultAids.remove(aid);
            // Restoring an empty list again goes through removeAidsForService rather than
            // registering nothing.
            if (defaultAids.size() == 0) {
                cardEmulation.removeAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER);
            } else {
                cardEmulation.registerAidsForService(hostServiceName, CardEmulation.CATEGORY_OTHER, defaultAids);
            }
        }

        return hceServiceSupported;
    }

    /**
     * The nested synchronized on the same lock is reentrant. A failed unregister leaves the
     * service pending, so a later recheck retries it. No callback is made here.
     */
    private void checkForPendingDisabledServices() {
        synchronized (lock) {
            long currentIdentifier = 0;
            AidMode currentMode = AidMode.MobileAppIdMode;
            // A service whose attempt failed in this run is skipped, so the others get theirs.
            final List<AidService> tried = new ArrayList<AidService>();
            final int count = services.size();
            for (int i = 0; i < count; i++) {
                boolean found = false;
                synchronized (lock) {
                    for (final AidService service : services) {
                        if (service.isPendingDisable() && !tried.contains(service)) {
                            currentIdentifier = service.getIdentifier();
                            currentMode = service.getMode();
                            found = true;
                        }
                    }
                }
                if (found) {
                    AidService service = getService(currentIdentifier, currentMode);
                    tried.add(service);
                    if (service != null && unregisterAid(service)) {
                        service.setState(ServiceState.ServiceStateDisabled);
                    }
                }
            }
        }
    }

    private void checkForPendingEnabledServices() {
        synchronized (lock) {
            long currentIdentifier = 0;
            AidMode currentMode = AidMode.MobileAppIdMode;
            // A service whose attempt failed in this run is skipped, so the others get theirs.
            final List<AidService> tried = new ArrayList<AidService>();
            final int count = services.size();
            for (int i = 0; i < count; i++) {
                boolean found = false;
                for (final AidService service : services) {
                    if (service.isPendingEnable() && !tried.contains(service)) {
                        currentIdentifier = service.getIdentifier();
                        currentMode = service.getMode();
                        found = true;
                    }
                }
                // Active is set and reported before the first service is marked enabled, and only
                // once per run of the loop.
                if (found) {
                    AidService aidService = getService(currentIdentifier, currentMode);
                    tried.add(aidService);
                    if (aidService != null && registerAid(aidService)) {
                        if (hceState != HceState.HceStateActive) {
                            hceState = HceState.HceStateActive;
                            if (callback != null) {
                                callback.onHceStateChanged(hceState);
                            }
                        }
                        aidService.setState(ServiceState.ServiceStateEnabled);
                        if (callback != null) {
                            callback.onServiceEnabled(currentIdentifier, currentMode);
                        }
                    }
                }
            }
        }
    }

    private void checkForPendingHceNotReadyEnabledServices() {
        synchronized (lock) {
            long currentIdentifier = 0;
            AidMode currentMode = AidMode.MobileAppIdMode;
            // A service whose attempt failed in this run is skipped, so the others get theirs.
            final List<AidService> tried = new ArrayList<AidService>();
            final int count = services.size();
            for (int i = 0; i < count; i++) {
                boolean found = false;
                for (final AidService service : services) {
                    if (service.isPendingHceNotReady() && !tried.contains(service)) {
                        currentIdentifier = service.getIdentifier();
                        currentMode = service.getMode();
                        found = true;
                    }
                }
                // Unlike the other pending checks, this loop stops as soon as no not-ready service
                // is left.
                if (!found) {
                    break;
                }
                AidService aidService = getService(currentIdentifier, currentMode);
                tried.add(aidService);
                if (aidService != null && registerAid(aidService)) {
                    if (hceState != HceState.HceStateActive) {
                        hceState = HceState.HceStateActive;
                        if (callback != null) {
                            callback.onHceStateChanged(hceState);
                        }
                    }
                    aidService.setState(ServiceState.ServiceStateEnabled);
                    if (callback != null) {
                        callback.onServiceEnabled(currentIdentifier, currentMode);
                    }
                }
            }
        }
    }

    /**
     * Check if HCE is supported by the phone.
     *
     * @return <code>True</code> if HCE supported, <code>False</code> in the other case.
     */
    private boolean checkHceSupport() {
        try {
            // On an emulator, support is assumed at once, with no feature check and no probe
            // registration.
            boolean supported = NfcUtils.isEmulator();
            if (supported) {
                return true;
            }
            if (nfcAdapter == null) {
                return false;
            }
            supported = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
            if (debug) {
                log("HCE Support: Package Manager reports " + supported);
            }
            if (!supported) {
                return false;
            }
            supported = checkHceConfig();
            if (debug) {
                log("HCE Support: Check config reports " + supported);
            }

            if (!supported) {
                return false;
            }

            if (debug) {
                log("HCE Support: HCE supported ");
            }

        } catch (Exception e) {
            if (debug) {
                log(e.getLocalizedMessage());
            }
            return false;
        }

        return true;
    }

    /**
     * Fetch the NFC Adapter State in order to ensure that it is enabled or disabled.
     *
     * @return <code>True</code> if adapter enabled, <code>False</code> if disabled
     */
    private synchronized boolean readNfcAdapterState() {
        // As a side effect, nfcAdapterState is set here. It stays Off when there is no adapter.
        nfcAdapterState = NfcAdapterState.NfcAdapterStateOff;
        if (nfcAdapter == null) {
            if (debug) {
                log("No NFC Adapter found");
            }
            return false;
        }


        boolean adapterEnabled = this.nfcAdapter.isEnabled();
        if (adapterEnabled) {
            nfcAdapterState = NfcAdapterState.NfcAdapterStateOn;
        }
        return adapterEnabled;

    }

    private synchronized void checkNfcAdapterState() {
        nfcEnabled = readNfcAdapterState();
        // Forcing stateCheckPending lets the recheck leave Init even after an earlier NFC-off
        // stopped it.
        stateCheckPending = true;
        if (debug) {
            log("checkNfcAdapterState/recheckStatesAndServices");
        }
        recheckStatesAndServices();
    }

    private void releaseResources() {
        if (context != null) {
            if (serviceConnection != null) {
                // Unbinding or unregistering something not bound or registered throws. The error
                // is swallowed so shutdown always gets through both steps.
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception ex) {
                    if (debug) {
                        log("Error while unbind service :" + ex);
                    }
                }
            }
            if (adapterStateReceiver != null) {
                try {
                    context.unregisterReceiver(adapterStateReceiver);
                } catch (Exception ex) {
                    if (debug) {
                        log("Error while unregister receiver :" + ex);
                    }
                }
            }
        }
    }

    /**
     * Starts and binds the HCE service, then checks the NFC adapter state.
     */
    public void connect() {
        // The service is started as well as bound, so it keeps running when unbound. Binding
        // completes later, and responses sent before onServiceConnected are only logged.
        final Intent service = new Intent(context, OffHostApduService.class);
        context.startService(service);
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        checkNfcAdapterState();
    }

    @Override
    public void onDataReceived(final long identifier, final byte type, final String uuid, final byte[] data) {


        if (debug) {
            log("--> Data in HCE Lib received:\n" + NfcUtils.toHexString(data));
        }

        AidMode mode = AidMode.ProjectIdMode;
        // Type 1 means MobileAppIdMode. Every other value is treated as ProjectIdMode.
        if (type == 1) {
            mode = AidMode.MobileAppIdMode;
        }

        synchronized (lock) {
            AidService service = getService(identifier, mode);
            if (service == null) {
                if (debug) {
                    log("Service not found");
                }
                sendResponse(identifier, mode, errorResponse);
                return;
            } else if (service.getState() != ServiceState.ServiceStateEnabled) {
                if (debug) {
                    log("Service has wrong state -> State:" + service.getState());
                }
                sendResponse(identifier, mode, errorResponse);
                return;
            }

        }

        // A malformed uuid makes fromString throw. The value is kept so sendResponse can tag the
        // reply with the last request's id.
        currentUuid = UUID.fromString(uuid);
        if (callback != null) {
            callback.onApduReceived(identifier, mode, data, currentUuid);
            callback.onApduDispatched(identifier, mode, currentUuid);
        }
    }

    @Override
    public void onReaderConnected(final long identifier, final byte type, final byte[] ipAddress) {

        if (debug) {
            log("--> Connected to reader");
        }
        // Once connected, enableAid and disableAid only mark services busy until the reader goes
        // away.
        setHceConnected(true);
        recheckStatesAndServices();
    }

    @Override
    public void shutdown() {
        // cleanup AIDs:
        this.removeAllAids(true);

        // remove internal resources --> adapterStateReceiver etc.
        this.releaseResources();
    }

    @Override
    public void onError(int error) {
        // The error code is not inspected. Every error is treated as losing the reader.
        this.setHceConnected(false);
        this.recheckStatesAndServices();
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Configure an AID to respond to a given service and add it to the list.
     *
     * @param identifier the identifier
     * @param mode the mode
     */
    public void addAid(final long identifier, final AidMode mode) {
        synchronized (lock) {
            if (debug) {
                log("add AID ");
            }
            AidService service = getService(identifier, mode);
            // Adding an existing service resets it to Added and reports it again. Its AID is only
            // registered by enableAid.
            if (service != null) {
                service.setState(ServiceState.ServiceStateAdded);
            } else {
                service = new AidService(identifier, mode);
                service.setState(ServiceState.ServiceStateAdded);
                services.add(service);
            }
            if (callback != null) {
                callback.onServiceAdded(service.getIdentifier(), service.getMode());
            }
        }
    }

    /**
     * Method used to send a response to the external reader.
     *
     * @param identifier The service identifier
     * @param mode The service identifier mode
     * @param data The Apdu response content
     */
    public void sendResponse(final long identifier, final AidMode mode, final byte[] data) {
        try {
            if (serviceBound) {
                // No local check on data. The callback below fires only once the bound service took
                // the response. currentUuid is null before the first APDU.
                hceService.sendApdu(data);
            } else {
                if (debug) {
                    log("Service not found...");
                }
                return;
            }
        } catch (RemoteException e) {
            if (debug) {
                logException(e);
            }
            return;
        }
        if (callback != null) {
            callback.onResponseSent(identifier, mode, data, currentUuid);
        }
    }

    /**
     * Disables an AID without removing it.
     *
     * @param identifier the identifier
     * @param mode the mode
     * @param silent the silent
     * @return boolean boolean value revealing if disable went successful or not
     * @throws NfcException when the service is not found or cannot be disabled
     */
    public boolean disableAid(final long identifier, final AidMode mode, final boolean silent)
            throws NfcException {
        boolean status;
        boolean isPending;

        synchronized (lock) {
            if (debug) {
                log("disable AID called");
            }
            final AidService service = getService(identifier, mode);
            if (service == null) {
                throw new NfcException("Service not found");
            }
            if (debug) {
                log("disable AID called after get service");
            }

            status = false;
            // Captured before the state changes. A service that was still pending gets no
            // onServiceDisabled callback.
            isPending =
                    service.isPendingDisable() || service.isPendingEnable() || service.isPendingHceNotReady();
            // While a reader is connected the AID stays registered. It is only marked busy, and
            // the recheck after disconnect handles it.
            if (!isHceConnected()) {
                status = unregisterAid(service);
                // Throwing here leaves the service state as it was.
                if (!status) {
                    // If exception is thrown, service is still enabled as no state change has occurred
                    throw new NfcException("Unable to disable service with identifier " +
                            service.getIdentifier() + " and mode " + service.getMode());
                } else {
                    service.setState(ServiceState.ServiceStateDisabled);
                }
            } else {
                service.setState(ServiceState.ServiceStateDisabled_HCE_busy);
            }

            if (debug) {
                log("disable AID called with status " + status + " pending service: " + isPending);
            }

            if (!isPending) {
                if (callback != null) {
                    callback.onServiceDisabled(service.getIdentifier(), service.getMode());
                }
            }
        }
        recheckStatesAndServices();

        if (debug) {
            log("return disable AID called with status " + status);
        }
        return status;
    }

    /**
     * Remove an AID from the list and unregister it from the system.
     *
     * @param identifier The service identifier
     * @param mode The service identifier mode
     * @param silent The silent boolean
     * @throws NfcException when the service is not found or cannot be disabled
     */
    public void removeAid(final long identifier, final AidMode mode, final boolean silent)
            throws NfcException {

        synchronized (lock) {

            if (debug) {
                log("Remove AID, silent:" + silent);
            }

            AidService service = getService(identifier, mode);

            if (service == null) {
                throw new NfcException("Service not found");
            }

            if (service.isBusy()) {
                if (debug) {
                    log("service is in busy state..");
                }
                // Busy services are neither removed nor reported. The caller gets no error.
                return; // ignore action for busy services
            }

            if (service.isActive()) {
                // disableAid may throw, which leaves the service in the list. It reports
                // onServiceDisabled whatever silent is.
                disableAid(service.getIdentifier(), service.getMode(), silent);
                if (silent) {
                    // With silent set, the service is forced to Disabled even if disableAid only
                    // marked it busy.
                    service.setState(ServiceState.ServiceStateDisabled);
                } else {
                    recheckStatesAndServices();
                }
            }

            services.remove(service);

            if (!silent) {
                if (callback != null) {
                    callback.onServiceRemoved(service.getIdentifier(), service.getMode());
                }
            }
        }
    }

    /**
     * Remove all AIDs of all services from the list and unregister them from the system.
     *
     * @param silent The silent boolean
     */
    public void removeAllAids(final boolean silent) {
        synchronized (lock) {
            if (debug) {
                log("Remove all AIDs -> silent:" + silent);
            }

            if (cardEmulation == null) {
                return;
            }
            if (hostServiceName == null) {
                return;
            }

            // get all services for AID:
            // The services are copied first because removeAid takes entries out of services, which
            // would break iterating over the list directly. Each keeps its id and mode, so the
            // same id in both modes is removed twice.
            List<AidService> unregister = new ArrayList<AidService>(services);

            for (AidService next : unregister) {
                try {
                    this.removeAid(next.getIdentifier(), next.getMode(), silent);
                } catch (NfcException ignore) {
                    // continue to try and remove all, ignore
                }
            }

        }
    }

    /**
     * Set the status of AID to enable and register it to the system in order to receive the data from reader.<br/>
     * When NFC is not ready the service state is set to <code>ServiceStateEnabled_HCE_not_ready</code>; when HCE is connected
     * it is set to <code>ServiceStateEnabled_HCE_busy</code>.
     *
     * @param identifier The service identifier
     * @param mode The service identifier mode
     * @return boolean boolean value revealing if enable went successful or not
     * @throws NfcException when the service is not found or cannot be enabled
     */
    public boolean enableAid(final long identifier, final AidMode mode) throws NfcException {
        boolean status;

        synchronized (lock) {
            if (debug) {
                log("enable AID called");
            }
            AidService service = getService(identifier, mode);
            status = false;

            if (service == null) {
                throw new NfcException("Service not found");
            }

            // Three outcomes: reader connected gives busy, NFC off or unsupported gives not-ready,
            // otherwise the AID is registered now.
            if (!isHceConnected()) { // is HCE connected or busy?

                if (isNfcEnabled() && isHceSupported()) {

                    status = registerAid(service);
                    if (status) {
                        service.setState(ServiceState.ServiceStateEnabled); // activate service
                    } else {
                        throw new NfcException("Unable to enable service with identifier " +
                                service.getIdentifier() + " and mode " + service.getMode());
                    }
                } else { // HCE not active
                    service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                }
            } else { //  HCE is connected or busy
                service.setState(ServiceState.ServiceStateEnabled_HCE_busy);
            }

            // Only an immediate registration returns true and reports onServiceEnabled. Deferred
            // services are reported when the recheck's pending checks register them.
            if (status) { // if service can be enabled immediately
                if (callback != null) { // callback for status change
                    callback.onServiceEnabled(service.getIdentifier(), service.getMode());
                }
            }
        }

        // Runs outside the lock block, so the pending checks can pick up the state just set.
        recheckStatesAndServices();

        return status;
    }

    /**
     * Method used to reveal if External reader is connected or not.
     *
     * @return <code>True</code> if the external device is properly connected to NFC, <code>False</code> otherwise.
     */
    private synchronized boolean isHceConnected() {
        return hceConnected;
    }

    /**
     * Checks the NFC state.
     *
     * @return <code>True</code> if the NFC is properly activated on device, <code>False</code> otherwise.
     */
    private synchronized boolean isNfcEnabled() {
        return nfcEnabled;
    }

    private void logException(final Throwable e) {
        NfcUtils.logError("NfcConnectivity", e);
    }

    private void log(final String message) {
        NfcUtils.log("NfcConnectivity", message);
    }

    private synchronized void setHceConnected(final boolean hceConnected) {
        this.hceConnected = hceConnected;
    }

    /**
     * Checks if HCE is supported on this platform.
     *
     * @return <code>True</code> if HCE is supported, <code>False</code> otherwise.
     */
    public synchronized boolean isHceSupported() {
        return hceSupported;
    }
}
