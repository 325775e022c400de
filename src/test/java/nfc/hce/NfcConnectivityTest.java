package nfc.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcCardEmulation;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.AidGroup;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import hce.HostApduService;
import hce.OffHostApduService;
import lib.AidMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcConnectivityTest {
    /**
     * An ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 06, then six AID bytes, the
     * F00000000005 that id 5 registers in ProjectIdMode.
     */
    private static final byte[] SELECT_PROJECT_5 = {0x00, (byte) 0xA4, 0x04, 0x00, 0x06, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x05};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /** The AIDs registered with the phone's NFC service, by category. */
    private final Map<String, AidGroup> registered = new HashMap<>();
    private final List<byte[]> readerGot = new ArrayList<>();
    /**
     * Request id of the last APDU handed over, used to mark a response that answers it.
     */
    private UUID lastRequest;
    private NfcAdapter adapter;
    private NfcConnectivity nfc;
    private Messenger hceService;
    /** An AID the phone's card-emulation service refuses to register, if any. */
    private String refusedAid;
    /**
     * Runs inside onServiceDisabled; a no-op unless a test needs to act at that moment.
     */
    private Runnable whenDisabled = () -> { };

    private final NfcCallback callback = new NfcCallback() {
        @Override public void onNfcAdapterStateChanged(NfcAdapterState state) { events.add(state.name()); }
        @Override public void onHceStateChanged(HceState state) { events.add(state.name()); }
        @Override public void onServiceAdded(long id, AidMode mode) { events.add("added " + id + " " + mode); }
        @Override public void onServiceEnabled(long id, AidMode mode) { events.add("enabled " + id + " " + mode); }
        @Override public void onServiceDisabled(long id, AidMode mode) {
            events.add("disabled " + id + " " + mode);
            whenDisabled.run();
        }
        @Override public void onServiceRemoved(long id, AidMode mode) { events.add("removed " + id + " " + mode); }
        @Override public void onApduReceived(long id, AidMode mode, byte[] data, UUID requestId) {
            events.add("apdu " + id + " " + NfcUtils.toHexString(data));
            lastRequest = requestId;
        }
        @Override public void onApduDispatched(long id, AidMode mode, UUID requestId) { }
        @Override public void onResponseSent(long id, AidMode mode, byte[] data, UUID requestId) {
            // " to request" is added only when the response carries the id of the last APDU
            // received.
            events.add("sent " + NfcUtils.toHexString(data) + (requestId != null && requestId.equals(lastRequest) ? " to request" : ""));
        }
    };

    @Before
    public void phoneWithNfc() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        // The features and the hardware flag must all be set, or the constructor throws, as
        // aPhoneWithoutNfcIsRefused shows.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        adapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(adapter).setEnabled(true);
        // Plays the phone's card-emulation service: it keeps the AID group registered per category.
        CardEmulation.getInstance(adapter);
        Field service = CardEmulation.class.getDeclaredField("sService");
        service.setAccessible(true);
        service.set(null, Proxy.newProxyInstance(INfcCardEmulation.class.getClassLoader(),
                new Class<?>[] {INfcCardEmulation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "registerAidGroupForService":
                            // A refused group is not stored, so the category keeps the group
                            // registered before.
                            if (((AidGroup) args[2]).getAids().contains(refusedAid)) {
                                return false;
                            }
                            // Each registration replaces the whole group of its category, so
                            // registered always holds the full list last sent.
                            registered.put(((AidGroup) args[2]).getCategory(), (AidGroup) args[2]);
                            return true;
                        case "getAidGroupForService":
                            // A copy, as the phone's service hands it over.
                            AidGroup group = registered.get((String) args[2]);
                            // A copy, so changes made by the caller never reach the stored group.
                            return group == null ? null : new AidGroup(new ArrayList<>(group.getAids()), group.getCategory());
                        case "removeAidGroupForService":
                            return registered.remove((String) args[2]) != null;
                        default:
                            // Every other call answers false or null, so its effect is not
                            // modelled.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                }));
        // The system binds the connector to OffHostApduService and hands the reader's APDUs to HostApduService.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, OffHostApduService.class),
                Robolectric.buildService(OffHostApduService.class).create().get().onBind(new Intent()));
        // reader() sends through this messenger, which reaches HostApduService's handler.
        hceService = new Messenger(Robolectric.buildService(HostApduService.class).create().get().onBind(new Intent()));
        nfc = new NfcConnectivity(context, callback);
    }

    private List<String> registeredAids() {
        // Only CATEGORY_OTHER is read; no AID is found under any other category.
        AidGroup group = registered.get(CardEmulation.CATEGORY_OTHER);
        return group == null ? List.of() : group.getAids();
    }

    /** The reader sends an APDU as the NFC stack does: a message with the data and a reply-to messenger. */
    private void reader(int what, byte[] apdu) throws Exception {
        // The tests send what 0 with an APDU and what 2 with no data for the reader leaving.
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        message.setData(data);
        // Every answer from the service is added to readerGot in the order it comes.
        message.replyTo = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message reply) {
                readerGot.add(reply.getData().getByteArray("data"));
            }
        });
        hceService.send(message);
        // The service handles messages on the main looper, so it is run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void nfcSwitched(boolean on) {
        shadowOf(adapter).setEnabled(on);
        // The intent has no state extra; the new state is set on the adapter before it is sent.
        context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectChecksSupportAndReportsInitDone() {
        assertTrue(nfc.isHceSupported());
        assertTrue(registeredAids().isEmpty());
        nfc.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting reports only HceStateInitDone, and only once the main looper has run.
        assertEquals(List.of("HceStateInitDone"), events);
    }

    @Test
    public void aidsAreRegisteredWhileEnabledAndRemoveAllTakesBothModes() throws Exception {
        nfc.connect();
        events.clear();
        nfc.addAid(5, AidMode.ProjectIdMode);
        nfc.addAid(5, AidMode.MobileAppIdMode);
        assertTrue(nfc.enableAid(5, AidMode.ProjectIdMode));
        assertTrue(nfc.enableAid(5, AidMode.MobileAppIdMode));
        // ProjectIdMode gives F000…, MobileAppIdMode F001…, both ending in id 5, listed in enable
        // order.
        assertEquals(List.of("F00000000005", "F00100000005"), registeredAids());
        assertTrue(nfc.disableAid(5, AidMode.ProjectIdMode, false));
        assertEquals(List.of("F00100000005"), registeredAids());
        // HceStateActive follows the first enable only; disabling one of two AIDs leaves it
        // active.
        assertEquals(List.of("added 5 ProjectIdMode", "added 5 MobileAppIdMode", "enabled 5 ProjectIdMode",
                "HceStateActive", "enabled 5 MobileAppIdMode", "disabled 5 ProjectIdMode"), events);

        events.clear();
        nfc.removeAllAids(false);
        assertTrue(registeredAids().isEmpty());
        // The already disabled AID is simply removed; the enabled one is first disabled, which
        // leaves none active.
        assertEquals(List.of("removed 5 ProjectIdMode", "disabled 5 MobileAppIdMode", "HceStateNotActive",
                "removed 5 MobileAppIdMode"), events);
        // After removal id 5 is unknown, as is id 6, which was never added, so both calls throw.
        assertThrows(NfcException.class, () -> nfc.removeAid(5, AidMode.MobileAppIdMode, false));
        assertThrows(NfcException.class, () -> nfc.enableAid(6, AidMode.ProjectIdMode));
    }

    @Test
    public void readerApduReachesTheCallerAndTheAnswerTheReader() throws Exception {
        nfc.connect();
        shadowOf(Looper.getMainLooper()).idle();
        nfc.addAid(5, AidMode.ProjectIdMode);
        nfc.enableAid(5, AidMode.ProjectIdMode);
        events.clear();

        // The service answers the SELECT with 9000 itself and reports only HceStateConnected; the
        // next APDU reaches the callback with a request id.
        reader(0, SELECT_PROJECT_5);
        reader(0, new byte[] {(byte) 0x80, 0x10, 0x00, 0x00});
        nfc.sendResponse(5, AidMode.ProjectIdMode, new byte[] {0x12, (byte) 0x90, 0x00});
        shadowOf(Looper.getMainLooper()).idle();

        // sendResponse goes back to the reader, and " to request" shows it kept that APDU's id.
        assertEquals(List.of("HceStateConnected", "apdu 5 80100000", "sent 129000 to request"), events);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, readerGot.get(0));
        assertArrayEquals(new byte[] {0x12, (byte) 0x90, 0x00}, readerGot.get(1));
    }

    @Test
    public void anApduForAnUnknownServiceIsAnswered6F00() throws Exception {
        nfc.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // No AID was added, so the SELECT names an unknown service: the next APDU never reaches
        // the callback and is answered 6F00.
        reader(0, SELECT_PROJECT_5);
        reader(0, new byte[] {0x00, (byte) 0xB0, 0x00, 0x00});
        assertFalse(events.stream().anyMatch(e -> e.startsWith("apdu")));
        assertArrayEquals(new byte[] {0x6F, 0x00}, readerGot.get(readerGot.size() - 1));
    }

    @Test
    public void readerSessionAndNfcSwitchingMoveServicesAndStates() throws Exception {
        nfc.connect();
        shadowOf(Looper.getMainLooper()).idle();
        nfc.addAid(5, AidMode.ProjectIdMode);
        nfc.enableAid(5, AidMode.ProjectIdMode);
        nfc.addAid(7, AidMode.ProjectIdMode);
        reader(0, SELECT_PROJECT_5);
        events.clear();

        // While the reader is there, an enable waits; it is applied once the reader leaves.
        assertFalse(nfc.enableAid(7, AidMode.ProjectIdMode));
        assertEquals(List.of("F00000000005"), registeredAids());
        // What 2 ends the session; the waiting enable is then registered and reported.
        reader(2, null);
        assertEquals(List.of("F00000000005", "F00000000007"), registeredAids());
        assertEquals(List.of("HceStateDisconnected", "enabled 7 ProjectIdMode"), events);

        events.clear();
        nfcSwitched(false);
        // NFC off disables the services last enabled first (7, then 5) before HceStateNotActive
        // and NfcAdapterStateOff.
        assertEquals(List.of("disabled 7 ProjectIdMode", "disabled 5 ProjectIdMode", "HceStateNotActive", "NfcAdapterStateOff"), events);
        events.clear();
        nfcSwitched(true);
        // Only presence is checked; the order of the re-enable reports is not pinned.
        assertTrue(events.contains("NfcAdapterStateOn"));
        assertTrue(events.contains("enabled 5 ProjectIdMode"));
    }

    @Test
    public void aRefusedPendingEnableLeavesTheOthersRegistered() throws Exception {
        nfc.connect();
        shadowOf(Looper.getMainLooper()).idle();
        nfc.addAid(5, AidMode.ProjectIdMode);
        nfc.enableAid(5, AidMode.ProjectIdMode);
        nfc.addAid(6, AidMode.ProjectIdMode);
        nfc.addAid(7, AidMode.ProjectIdMode);
        reader(0, SELECT_PROJECT_5);
        nfc.enableAid(6, AidMode.ProjectIdMode);
        nfc.enableAid(7, AidMode.ProjectIdMode);
        // Set after both enables are queued, so the refusal hits only while the waiting enables
        // are applied at the end of the session.
        refusedAid = "F00000000007";
        reader(2, null);
        // 7 is refused, yet 5 and the waiting 6 stay registered.
        assertEquals(List.of("F00000000005", "F00000000006"), registeredAids());
    }

    @Test
    public void removingAnActiveAidWhileNfcSwitchesOffEnds() throws Exception {
        nfc.connect();
        nfc.addAid(5, AidMode.ProjectIdMode);
        nfc.enableAid(5, AidMode.ProjectIdMode);
        BroadcastReceiver adapterReceiver = shadowOf(context).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)).findFirst().get().broadcastReceiver;
        Thread[] adapterChange = new Thread[1];
        // While the removal reports the disable, NFC is switched off and the broadcast arrives on another thread.
        whenDisabled = () -> {
            // Runs once: it clears itself first, so the disable reports that follow call nothing.
            whenDisabled = () -> { };
            shadowOf(adapter).setEnabled(false);
            adapterChange[0] = new Thread(() -> adapterReceiver.onReceive(context, new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)));
            adapterChange[0].setDaemon(true);
            // The broadcast runs on its own thread while the removal is still inside the callback.
            adapterChange[0].start();
            try {
                // Gives the broadcast thread time to run while the callback is still inside the
                // removal.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        Thread removal = new Thread(() -> {
            try {
                nfc.removeAid(5, AidMode.ProjectIdMode, false);
            } catch (NfcException e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon threads, so one that never ends cannot keep the test run alive.
        removal.setDaemon(true);
        removal.start();
        removal.join(3000);
        adapterChange[0].join(3000);
        // If either thread waited on the other, it would still be alive after 3 s and this fails.
        assertFalse(removal.isAlive() || adapterChange[0].isAlive());
        assertTrue(events.contains("removed 5 ProjectIdMode"));
    }

    @Test
    public void shutdownRemovesTheAidsAndStopsListening() throws Exception {
        nfc.connect();
        nfc.addAid(5, AidMode.ProjectIdMode);
        nfc.enableAid(5, AidMode.ProjectIdMode);
        // Shutdown removes the AIDs from the service and unregisters the adapter receiver, so
        // switching NFC later reports nothing.
        nfc.shutdown();
        assertTrue(registeredAids().isEmpty());
        events.clear();
        nfcSwitched(false);
        assertTrue(events.isEmpty());
    }

    @Test
    public void aPhoneWithoutNfcIsRefused() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        NfcException error = assertThrows(NfcException.class, () -> new NfcConnectivity(context, callback));
        // The NfcException wraps the cause that carries the message.
        assertEquals("No NFC support found", error.getCause().getMessage());
    }
}
