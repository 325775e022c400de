/*
 * Drives SdkFacade end to end under Robolectric against an in-process BackendServer, with
 * Bluetooth LE declared, the adapter on and ShadowPhoneGattServer installed as the GATT server
 * shadow. Every facade comes from started(), which builds it the way an app does and installs
 * listeners that append strings to events. Registration, sync and unregistration report back
 * asynchronously, so tests poll those strings with waitFor, which pumps the main looper between
 * polls. A second started() facade over the same Application acts as a restart and shows what was
 * persisted. Reflection over private fields checks that settings reached the BLE layer.
 */
package app.prilevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import a8.OutputPower;
import app.deploy.FileManager;
import backend.BackendServer;
import ble.BleGattServer;
import ble.ShadowPhoneGattServer;
import ca.InterfaceSet;
import common.FileKey;
import core.ErrorRecord;
import errors.ErrorCode;
import files.DeployableFile;
import files.FileDefinitionId;
import files.FileName;
import files.FileState;
import fileinfo.FileRequest;
import g9.InterfaceType;
import g9.PayloadType;
import j9.DeviceType;
import scope.DefaultScope;
import z7.AuthListener;
import z7.ConnectionListener;
import z7.RecorderListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneGattServer.class)
public class SdkFacadeTest {
    /**
     * Shared by every facade built in a test, so a facade created later reads what earlier ones
     * stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final BackendServer server = new BackendServer();
    /**
     * Every facade from started() appends to this one list. Tests match exact strings such as
     * "started true" or "unregistered 0".
     */
    private final List<String> events = new ArrayList<>();
    private SdkFacade sdk;

    @Before
    public void start() throws Exception {
        // Runs before started(), so the facade is built with LE support declared and the shadow
        // adapter already on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Must run before started(), because initialize receives server.url().
        server.start();
        sdk = started();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A new SdkFacade started as an app starts it, with listeners that record the events. */
    private SdkFacade started() throws Exception {
        SdkFacade facade = new SdkFacade();
        facade.attachContext(app);
        facade.createManagers();
        // Listeners are installed before initialize, so any event it raises is already recorded.
        facade.setAuthListener(new AuthListener() {
            @Override public void onRegistrationStarted(ErrorRecord result) { events.add("started " + result.isSuccess()); }
            @Override public void onRegistrationCompleted(ErrorRecord result) { events.add("completed " + result.isSuccess()); }
            // Records the status code rather than success, so a test can tell the
            // SDK_NOT_REGISTERED refusal from a success reported as code 0.
            @Override public void onUnregistered(ErrorRecord result) { events.add("unregistered " + result.getStatus().getCode()); }
        });
        facade.setConnectionListener(new ConnectionListener() {
            @Override public void onSyncFinished(ErrorRecord result) { events.add("synced " + result.isSuccess()); }
        });
        facade.setRecorderListener(new RecorderListener() {
            @Override public void onFileChanged(DeployableFile file) { events.add("file " + file); }
        });
        facade.initialize(42, server.url(), "user", "secret");
        return facade;
    }

    /**
     * Tries up to 500 times, idling the main looper and sleeping 10 ms each time, which is roughly
     * 5 seconds at most. The final check turns a timeout into a "timed out" failure.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Registration takes two steps. After "started true", the server supplies the confirmation
     * code for the pending registration data, and confirming it must yield "completed true".
     */
    private void register() throws Exception {
        sdk.register("INVITE-1", "push-1", new DeviceType("phone"), new InterfaceSet(true, false), result -> { });
        waitFor(() -> events.contains("started true"));
        sdk.confirmRegistration(server.confirmationCode(sdk.getPendingRegistrationData()));
        waitFor(() -> events.contains("completed true"));
    }

    private void sync() throws Exception {
        // Removes one earlier "synced true", so the wait below cannot be satisfied by a previous
        // sync.
        events.remove("synced true");
        sdk.sync();
        waitFor(() -> events.contains("synced true"));
    }

    @Test
    public void registersInTwoStepsAndTheRegistrationSurvivesARestart() throws Exception {
        assertTrue(sdk.isInitialized());
        assertFalse(sdk.isSessionRegistered());
        register();
        assertTrue(sdk.isSessionRegistered());
        String session = sdk.getSessionData();

        // A new facade over the same Application and server must restore the session and the push
        // token from storage.
        SdkFacade restarted = started();
        assertTrue(restarted.isSessionRegistered());
        assertEquals(session, restarted.getSessionData());
        assertEquals("push-1", restarted.readPushToken());
        // A registered SDK sends its device info when it starts.
        waitFor(() -> server.infoOf(session) != null);
    }

    @Test
    public void aWrongConfirmationCodeIsReportedAndLeavesTheDeviceUnregistered() throws Exception {
        sdk.register("INVITE-1", "push-1", new DeviceType("phone"), new InterfaceSet(true, false), result -> { });
        waitFor(() -> events.contains("started true"));
        // This is not the code the server issued, so completion is reported with false and no
        // session is stored.
        sdk.confirmRegistration("000000x");
        waitFor(() -> events.contains("completed false"));
        assertFalse(sdk.isSessionRegistered());
    }

    @Test
    public void syncDeliversReaderMessagesAndDeviceInfoReachesTheBackend() throws Exception {
        register();
        sdk.queueLcMessage(new byte[] {1, 2, 3}, InterfaceType.BLE, null);
        sync();
        // The server keeps the queued bytes as the data field of the session's first message. The
        // local queue must then be empty, so a successful sync drains it.
        assertEquals("AQID", server.messagesOf(sdk.getSessionData()).get(0).getString("data"));
        assertEquals(0, sdk.loadLcMessages().length());

        // Resending is asynchronous, so the test waits until the server holds info for the
        // session. That info carries the push token given at registration.
        sdk.resendDeviceInfo();
        waitFor(() -> server.infoOf(sdk.getSessionData()) != null);
        assertEquals("push-1", server.infoOf(sdk.getSessionData()).getString("pushToken"));
        // The stored SDK version appears asynchronously. readStoredSdkVersion turns a
        // StateException into null, so polling continues instead of failing.
        waitFor(() -> "2.4.4.0".equals(readStoredSdkVersion()));
    }

    /**
     * getDeclaredField looks only at the runtime class of owner, not at its superclasses, so the
     * name must be declared on that exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String readStoredSdkVersion() {
        try {
            return sdk.readSdkVersion();
        } catch (StateException e) {
            return null;
        }
    }

    @Test
    public void unregistrationWipesTheSessionAndACallBeforeRegistrationIsRefused() throws Exception {
        // Before registration the refusal is reported at once, since events.get(0) is read without
        // waiting. After registration, unregistering must clear the session to an empty string,
        // and a restarted facade must be unregistered too.
        sdk.unregister();
        assertEquals("unregistered " + ErrorCode.SDK_NOT_REGISTERED.getCode(), events.get(0));
        register();
        sdk.unregister();
        waitFor(() -> events.contains("unregistered 0"));
        assertFalse(sdk.isSessionRegistered());
        assertEquals("", sdk.getSessionData());
        assertFalse(started().isSessionRegistered());
    }

    @Test
    public void storedRssiIsInEffectAfterARestart() throws Exception {
        sdk.setRssiThreshold(-60);
        // The threshold is read from a freshly started facade's BleController, through
        // pluginBridge and then ble, so the value must have been stored.
        assertEquals(-60, ((ble.BleController) field(field(started(), "pluginBridge"), "ble")).getRssi());
    }

    @Test
    public void aDeactivatedInterfaceIsNoLongerActive() throws Exception {
        register();
        sdk.activateInterface(InterfaceType.BLE);
        // Deactivating the BLE service must clear both the per-interface flag and the overall
        // active flag.
        sdk.deactivateService(42, lib.AidMode.MobileAppIdMode, InterfaceType.BLE);
        assertFalse(sdk.isInterfaceActivated(InterfaceType.BLE));
        assertFalse(sdk.isInterfaceActive());
    }

    @Test
    public void serverFilesAreManagedThroughTheFileManager() throws Exception {
        // The server offers the file before registration, so only the sync delivers it, and
        // onFileChanged reports it as "1:0A0B deployed".
        server.offerFile(new JSONObject().put("typeCode", 1).put("name", "0A0B").put("definitionNumber", 7)
                .put("definitionKey", "door").put("state", "deployed").put("plugin", "PL1").put("projectId", 3));
        register();
        sync();
        assertTrue(events.contains("file 1:0A0B deployed"));

        // Bytes 10 and 11 are the hex name 0A0B. Lookups by name, by key, and by definition number
        // 7 with key "door" must all return the same file.
        DeployableFile file = sdk.findFile(new FileName(1, new byte[] {10, 11}));
        assertEquals(file, sdk.findFile(new FileKey(1, new byte[] {10, 11})));
        assertEquals(file, sdk.findFile(new FileDefinitionId(7, "door")));
        sdk.deployFile(file);
        assertTrue(sdk.getFileInfos().get(0).isDeployed());
        sdk.setFileDefault(file, DefaultScope.GLOBAL_DEFAULT, true);
        assertTrue(sdk.getFileInfos().get(0).isGlobalDefault());
        sdk.undeployFile(file, false);
        assertFalse(sdk.getFileInfos().get(0).isDeployed());
        assertEquals(1, sdk.getFilesInState(FileState.deployed).size());
        // Reset must clear the global default while the file stays in getFiles.
        sdk.resetFile(file);
        assertFalse(sdk.getFileInfos().get(0).isGlobalDefault());
        assertEquals(1, sdk.getFiles().size());

        // An unknown type code throws StateException carrying FILE_NOT_FOUND instead of returning
        // null.
        StateException missing = assertThrows(StateException.class, () -> sdk.findFile(new FileName(2, new byte[] {1})));
        assertEquals(ErrorCode.FILE_NOT_FOUND.getCode(), missing.getError().getStatus().getCode());
    }

    @Test
    public void aFileAddedWhileAnotherIsDeployedWaitsForTheDeploy() throws Exception {
        // A deployer that, while the manager hands a file to the plug-in, has another thread add a file.
        List<Thread> adders = new ArrayList<>();
        // A one-slot array lets the proxy lambda reach the manager, which is built after the
        // proxy.
        FileManager[] manager = new FileManager[1];
        SdkCore deployer = (SdkCore) java.lang.reflect.Proxy.newProxyInstance(SdkCore.class.getClassLoader(),
                new Class<?>[] {SdkCore.class}, (proxy, method, args) -> {
                    // Only the first updatePluginFile call spawns an adder, because adders is no
                    // longer empty afterwards.
                    if (method.getName().equals("updatePluginFile") && adders.isEmpty()) {
                        Thread adder = new Thread(() -> {
                            try {
                                manager[0].addFile(file(2, "deployed"));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        });
                        adders.add(adder);
                        adder.start();
                        // Waits at most 300 ms, so an add that blocks until the deploy ends cannot
                        // stall the deploy forever.
                        adder.join(300);
                    }
                    // Every SdkCore method answers false when it returns boolean and null
                    // otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        manager[0] = new FileManager(deployer);
        manager[0].addFile(file(1, "request_remove"));
        manager[0].deployFile(DeployableFile.fromRequest(file(1, "request_remove")));
        // Waits for the adder without a limit, so its file is in place before the count is
        // checked. Two files are expected: the deployed one and the added one.
        adders.get(0).join();
        assertEquals(2, manager[0].getFiles().size());
    }

    /**
     * Builds a request with name "0A", definition 7 and key "door", without a projectId. Only the
     * type code and the state vary.
     */
    private static FileRequest file(int typeCode, String state) throws Exception {
        return new FileRequest(new JSONObject().put("typeCode", typeCode).put("name", "0A").put("definitionNumber", 7)
                .put("definitionKey", "door").put("state", state).put("plugin", "PL1"));
    }

    @Test
    public void bleSettingsAndActivationReachTheBleLibrary() throws Exception {
        register();
        sdk.setOutputPower(OutputPower.LOW);
        sdk.setRssiThreshold(-60);
        // A separate StorageManager reads the stored power level back, so LOW must have been
        // persisted as "low".
        assertEquals("low", new r8.StorageManager(app, sdk).getPowerLevel().name());
        assertEquals(-60, ((ble.BleController) field(field(sdk, "pluginBridge"), "ble")).getRssi());
        // 200 is refused with WRONG_PARAMETER.
        StateException outOfRange = assertThrows(StateException.class, () -> sdk.setRssiThreshold(200));
        assertEquals(ErrorCode.WRONG_PARAMETER.getCode(), outOfRange.getError().getStatus().getCode());

        // Sending over BLE before the interface is activated is refused.
        assertThrows(StateException.class, () -> sdk.sendToReader(new byte[] {9}, PayloadType.DATA, InterfaceType.BLE));
        sdk.activateInterface(InterfaceType.BLE);
        assertTrue(sdk.isInterfaceActivated(InterfaceType.BLE));
        assertTrue(sdk.isInterfaceActive());

        // The BLE library registered the service with the GATT server; the phone's stack reported it added.
        BleGattServer gatt = (BleGattServer) field(field(field(field(sdk, "pluginBridge"), "ble"), "bleEngine"), "gattController");
        // The first service on the GATT server opened through the shadow must carry this UUID.
        assertEquals(UUID.fromString("0000002A-0001-1110-8000-E83935499F35"),
                ShadowPhoneGattServer.opened().getServices().get(0).getUuid());
        // The bytes must end up as the read data of the service's second characteristic.
        // setAccessible lets the reflective calls work even when the runtime classes are not
        // public.
        sdk.sendToReader(new byte[] {9, 8}, PayloadType.DATA, InterfaceType.BLE);
        Object service = gatt.getServices().get(0);
        Method characteristics = service.getClass().getMethod("getCharacteristics");
        characteristics.setAccessible(true);
        Object readCharacteristic = ((List<?>) characteristics.invoke(service)).get(1);
        Method readData = readCharacteristic.getClass().getMethod("getReadData");
        readData.setAccessible(true);
        assertArrayEquals(new byte[] {9, 8}, (byte[]) readData.invoke(readCharacteristic));
        // Activating NFC is refused with WRONG_PARAMETER.
        StateException noNfc = assertThrows(StateException.class, () -> sdk.activateInterface(InterfaceType.NFC));
        assertEquals(ErrorCode.WRONG_PARAMETER.getCode(), noNfc.getError().getStatus().getCode());
        assertNotNull(sdk.getSecurityCategory());
    }
}
