/*
 * Drives SdkFacade through an app's whole life against a local BackendServer and prints each step
 * and event. The test offers one deployable file on the server, then attaches the context, creates
 * the managers and sets the listeners. It then initialises, registers, confirms with a
 * server-derived code, syncs, sends device info, activates BLE and unregisters. Asynchronous steps
 * end when a listener calls event, which sets the shared answered flag that await polls while
 * idling the main looper.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.prilevo.SdkFacade;
import backend.BackendServer;
import ca.InterfaceSet;
import core.ErrorRecord;
import files.DeployableFile;
import g9.InterfaceType;
import g9.StateKind;
import j9.DeviceType;
import z7.AuthListener;
import z7.ConnectionListener;
import z7.RecorderListener;
import z7.StateListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the SDK as an app would, against the backend replacement on 127.0.0.1, and prints each step and event. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * This is set by event and cleared by await, so each wait starts unanswered.
     */
    private boolean answered;

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each time, which is at
     * least about 5 s. It then reports whether an answer came and resets the flag.
     */
    private void await(String step) throws InterruptedException {
        for (int i = 0; i < 500 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("   " + step + (answered ? " answered" : " timed out"));
        answered = false;
    }

    /**
     * Only the auth and connection listeners call this. File and state changes are just printed
     * and never end a wait.
     */
    private void event(String text) {
        System.out.println("<- " + text);
        answered = true;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        BackendServer server = new BackendServer();
        server.start();
        // The backend will hand this file description to the SDK when it syncs.
        server.offerFile(new JSONObject().put("typeCode", 1).put("name", "0A0B").put("definitionNumber", 7)
                .put("definitionKey", "front door").put("state", "deployed").put("plugin", "PL1"));

        SdkFacade sdk = new SdkFacade();
        sdk.attachContext(app);
        sdk.createManagers();
        sdk.setAuthListener(new AuthListener() {
            @Override public void onRegistrationStarted(ErrorRecord result) { event("registration started: " + result); }
            @Override public void onRegistrationCompleted(ErrorRecord result) { event("registration completed: " + result); }
            @Override public void onUnregistered(ErrorRecord result) { event("unregistered: " + result); }
        });
        sdk.setConnectionListener(new ConnectionListener() {
            @Override public void onSyncFinished(ErrorRecord result) { event("sync finished: " + result); }
        });
        sdk.setRecorderListener(new RecorderListener() {
            @Override public void onFileChanged(DeployableFile file) { System.out.println("<- file " + file); }
        });
        sdk.setStateListener((InterfaceType type, StateKind state) -> System.out.println("<- " + type + " " + state));

        System.out.println("-> initialise with backend " + server.url());
        sdk.initialize(42, server.url(), "app", "secret");
        System.out.println("-> register with invitation INVITE-1");
        // The result callback is ignored. The wait relies on the auth listener's registration
        // events.
        sdk.register("INVITE-1", "push-token-1", new DeviceType("phone"), new InterfaceSet(true, false), result -> { });
        await("register");
        // The server derives the code from the pending registration, standing in for the code the
        // user would receive.
        String code = server.confirmationCode(sdk.getPendingRegistrationData());
        System.out.println("-> confirm with the code the user received: " + code);
        sdk.confirmRegistration(code);
        await("confirm");
        System.out.println("-> sync");
        sdk.sync();
        await("sync");
        System.out.println("   files: " + sdk.getFileInfos());
        System.out.println("-> send device info");
        sdk.resendDeviceInfo();
        // Device info produces no listener event, so the loop polls the server until it stores
        // info for this session, with the same 500 × 10 ms bound.
        BooleanSupplier infoStored = () -> server.infoOf(sdk.getSessionData()) != null;
        for (int i = 0; i < 500 && !infoStored.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("   backend has " + server.infoOf(sdk.getSessionData()));
        System.out.println("-> activate BLE");
        sdk.activateInterface(InterfaceType.BLE);
        // This shows the state directly after the call, without waiting.
        System.out.println("   BLE activated: " + sdk.isInterfaceActivated(InterfaceType.BLE));
        System.out.println("-> unregister");
        sdk.unregister();
        await("unregister");
        System.out.println("   registered: " + sdk.isSessionRegistered());
        server.stop();
    }
}
