/*
 * Drives NfcConnectivity as an app would, while the test plays the phone's NFC stack and a card
 * reader. It enables NFC and host card emulation in Robolectric and replaces CardEmulation's
 * binder with a proxy that keeps AID groups in a map. It also routes bindService for
 * OffHostApduService to a locally built instance. After connecting, adding and enabling service
 * 42, it sends two APDUs through HostApduService's messenger. The callback answers each one with
 * status 9000, and the test finally shuts down.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ble.BleUtils;
import hce.HostApduService;
import hce.OffHostApduService;
import lib.AidMode;
import nfc.hce.HceState;
import nfc.hce.NfcAdapterState;
import nfc.hce.NfcCallback;
import nfc.hce.NfcConnectivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Starts the NFC connector as a caller would; Robolectric and a few lines here play the phone's NFC stack and a reader. */
@RunWith(RobolectricTestRunner.class)
public class NfcExample {
    /**
     * This is a field rather than a local so that the anonymous callback can call sendResponse on
     * the connector it is passed to.
     */
    private NfcConnectivity nfc;

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // AID groups are keyed only by category, so one group per category is kept, whichever
        // service registered it.
        Map<String, AidGroup> aids = new HashMap<>();
        // Called before the reflection below, so whatever sService this lookup sets is then
        // overwritten by the proxy.
        CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context));
        Field service = CardEmulation.class.getDeclaredField("sService");
        service.setAccessible(true);
        // The proxy handles three methods and reads args[2] as the AidGroup for registration and
        // as the category for lookup and removal. Every other method answers null.
        service.set(null, Proxy.newProxyInstance(INfcCardEmulation.class.getClassLoader(), new Class<?>[] {INfcCardEmulation.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "registerAidGroupForService" -> {
                        aids.put(((AidGroup) args[2]).getCategory(), (AidGroup) args[2]);
                        yield true;
                    }
                    // This is null when no group was registered for that category.
                    case "getAidGroupForService" -> aids.get((String) args[2]);
                    // This is true only if a group was stored under that category and has now been
                    // dropped.
                    case "removeAidGroupForService" -> aids.remove((String) args[2]) != null;
                    default -> null;
                }));
        // Any bindService to OffHostApduService's component connects to the binder of this
        // Robolectric-built instance.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, OffHostApduService.class),
                Robolectric.buildService(OffHostApduService.class).create().get().onBind(new Intent()));

        nfc = new NfcConnectivity(context, new NfcCallback() {
            @Override public void onNfcAdapterStateChanged(NfcAdapterState state) { System.out.println("<- NFC " + state); }
            @Override public void onHceStateChanged(HceState state) { System.out.println("<- HCE " + state); }
            @Override public void onServiceAdded(long id, AidMode mode) { System.out.println("<- added " + id + " " + mode); }
            // This prints the AIDs registered under the "other" category at the moment the service
            // becomes enabled.
            @Override public void onServiceEnabled(long id, AidMode mode) { System.out.println("<- enabled " + id + " " + mode + ", AIDs " + aids.get("other").getAids()); }
            @Override public void onServiceDisabled(long id, AidMode mode) { System.out.println("<- disabled " + id + " " + mode); }
            @Override public void onServiceRemoved(long id, AidMode mode) { System.out.println("<- removed " + id + " " + mode); }
            @Override public void onApduReceived(long id, AidMode mode, byte[] data, UUID request) {
                System.out.println("<- APDU for " + id + ": " + BleUtils.toHex(data) + ", answering 9000");
                // 90 00 is the ISO 7816 success status word.
                nfc.sendResponse(id, mode, new byte[] {(byte) 0x90, 0x00});
            }
            @Override public void onApduDispatched(long id, AidMode mode, UUID request) { }
            @Override public void onResponseSent(long id, AidMode mode, byte[] data, UUID request) { System.out.println("<- response sent " + BleUtils.toHex(data)); }
        });
        System.out.println("-> connect");
        nfc.connect();
        // Idling runs the work that connect posted to the main looper, so the adapter and HCE
        // states are reported before addAid.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("-> add and enable 42");
        nfc.addAid(42, AidMode.MobileAppIdMode);
        nfc.enableAid(42, AidMode.MobileAppIdMode);

        // The test binds HostApduService directly and talks to it through its Messenger, as the
        // NFC stack would.
        Messenger hce = new Messenger(Robolectric.buildService(HostApduService.class).create().get().onBind(new Intent()));
        // The first APDU is a SELECT by AID (00 A4 04 00) with Lc 06 and a six-byte AID. The
        // second is a four-byte header with no data.
        for (String apdu : new String[] {"00A4040006F0010000002A", "80CA0000"}) {
            System.out.println("-> reader sends " + apdu);
            Message message = Message.obtain(null, 0);
            Bundle data = new Bundle();
            data.putByteArray("data", hex(apdu));
            message.setData(data);
            // The replyTo messenger receives the service's answer and prints its "data" bytes as
            // the reader's view.
            message.replyTo = new Messenger(new IMessenger.Stub() {
                @Override public void send(Message reply) { System.out.println("<- reader gets " + BleUtils.toHex(reply.getData().getByteArray("data"))); }
            });
            hce.send(message);
            // Idling lets the service's handler and the callback's response run before the next
            // APDU is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("-> shutdown");
        nfc.shutdown();
    }

    /**
     * Turns each pair of hex digits into one byte, for example "9000" into {0x90, 0x00}. An odd
     * trailing digit is dropped because the length is halved, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
