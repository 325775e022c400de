package r8;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prilevo.CodecUtils;
import app.prilevo.ResultCode;
import app.prilevo.SdkCore;
import ca.InterfaceSet;
import ca.KeyStore2;
import files.DeployableFile;
import files.FileException;
import j9.DeviceSettings;
import j9.LcMessage;
import j9.OsType;
import j9.PowerLevel;

/**
 * The SDK's values, kept in the app's preferences so that they survive a restart: registration,
 * device info last sent, BLE settings, files, LC messages and pinned certificates (PEM).
 */
public class StorageManager {
    private final SharedPreferences preferences;
    private final SdkCore sdk;

    public StorageManager(Context context, SdkCore sdk) {
        this.preferences = context.getSharedPreferences("sdk_core", Context.MODE_PRIVATE);
        this.sdk = sdk;
    }

    private static StorageException failure(String message, Exception cause) {
        return new StorageException(CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, message, cause));
    }

    private void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    private String get(String key) {
        return preferences.getString(key, null);
    }

    private static String interfaces(InterfaceSet set) {
        return set.c() + "," + set.d();
    }

    private InterfaceSet interfaces(String key) {
        String[] flags = preferences.getString(key, "false,false").split(",");
        return new InterfaceSet(Boolean.parseBoolean(flags[0]), Boolean.parseBoolean(flags[1]));
    }

    private JSONArray array(String key) throws StorageException {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            throw failure("Stored " + key + " unreadable", e);
        }
    }

    /** Prepares the storage; nothing to open for preferences. */
    public void h() throws StorageException {
    }

    /** Whether this SDK version starts for the first time (first start or an update). */
    public boolean f() throws StorageException {
        return !sdk.readLabel().equals(get("started_version"));
    }

    /** Records the first start of this SDK version for the application. */
    public void p(long application) throws StorageException {
        put("started_version", sdk.readLabel());
        put("application", application);
    }

    public boolean h0() throws StorageException {
        return preferences.getBoolean("registered", false);
    }

    public void y(boolean registered) throws StorageException {
        preferences.edit().putBoolean("registered", registered).apply();
    }

    public long i0() throws StorageException {
        return Long.parseLong(preferences.getString("mobile_app_id", "0"));
    }

    public void A(long mobileAppId) throws StorageException {
        put("mobile_app_id", mobileAppId);
    }

    /** The session data of the registration. */
    public String j0() throws StorageException {
        return preferences.getString("session", "");
    }

    public void N(String session) throws StorageException {
        put("session", session);
    }

    /** The data the confirmation returned. */
    public void I(String data) throws StorageException {
        put("data", data);
    }

    /** This device's id for the plug-in, made once. */
    public String g0() throws StorageException {
        String id = get("device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            put("device_id", id);
        }
        return id;
    }

    /** Forgets the registration: the registered flag, session, data and the device info last sent. */
    public void P() throws StorageException {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : new String[] {"registered", "session", "data", "os_version", "model", "serial", "sdk_version", "push_token",
                "device_type", "rf_interfaces", "interfaces", "os_type", "security", "files", "lc_messages", "info_sent"}) {
            editor.remove(key);
        }
        editor.apply();
    }

    public DeviceSettings a() throws StorageException {
        String type = get("device_type");
        return type == null ? null : new DeviceSettings(type);
    }

    public void v(DeviceSettings type) throws StorageException {
        put("device_type", type);
    }

    public String q0() throws StorageException {
        return get("push_token");
    }

    public void X(String pushToken) throws StorageException {
        put("push_token", pushToken);
    }

    public String m0() throws StorageException {
        return get("os_version");
    }

    public void V(String osVersion) throws StorageException {
        put("os_version", osVersion);
    }

    public String n0() throws StorageException {
        return get("model");
    }

    public void R(String model) throws StorageException {
        put("model", model);
    }

    public String o0() throws StorageException {
        return get("serial");
    }

    public void T(String serial) throws StorageException {
        put("serial", serial);
    }

    /** The SDK version last sent. */
    public String c() throws StorageException {
        return get("sdk_version");
    }

    public void Z(String sdkVersion) throws StorageException {
        put("sdk_version", sdkVersion);
    }

    public OsType l0() throws StorageException {
        String type = get("os_type");
        return type == null ? null : OsType.valueOf(type);
    }

    public void u(OsType type) throws StorageException {
        put("os_type", type);
    }

    /** The interfaces the plug-in supports. */
    public InterfaceSet d() throws StorageException {
        return interfaces("rf_interfaces");
    }

    public void B(InterfaceSet set) throws StorageException {
        put("rf_interfaces", interfaces(set));
    }

    /** The interfaces registered with the backend. */
    public void q(InterfaceSet set) throws StorageException {
        put("interfaces", interfaces(set));
    }

    public KeyStore2 d0() {
        return KeyStore2.valueOf(preferences.getString("security", KeyStore2.UNKNOWN.name()));
    }

    public KeyStore2 e() throws StorageException {
        return d0();
    }

    public void Q(KeyStore2 category) throws StorageException {
        put("security", category);
    }

    public void H(KeyStore2 category) throws StorageException {
        Q(category);
    }

    /** Whether the device info still has to be sent in full. */
    public boolean g() throws StorageException {
        return !preferences.getBoolean("info_sent", false);
    }

    public void U() throws StorageException {
        preferences.edit().putBoolean("info_sent", true).apply();
    }

    public PowerLevel c0() throws StorageException {
        return PowerLevel.valueOf(preferences.getString("power", PowerLevel.high.name()));
    }

    public void r(PowerLevel power) throws StorageException {
        put("power", power);
    }

    /** The RSSI threshold. */
    public int b() throws StorageException {
        return Integer.parseInt(preferences.getString("rssi", "-70"));
    }

    public void z(int rssi) throws StorageException {
        put("rssi", rssi);
    }

    public ArrayList<DeployableFile> b0() throws StorageException {
        JSONArray stored = array("files");
        ArrayList<DeployableFile> files = new ArrayList<>(stored.length());
        try {
            for (int i = 0; i < stored.length(); i++) {
                files.add(DeployableFile.fromJson(stored.getJSONObject(i)));
            }
        } catch (JSONException | FileException e) {
            throw failure("Stored files unreadable", e);
        }
        return files;
    }

    /** Stores a file, replacing its earlier version. */
    public void C(DeployableFile file) throws StorageException {
        ArrayList<DeployableFile> files = b0();
        files.remove(file);
        files.add(file);
        writeFiles(files);
    }

    public void s(DeployableFile file) throws StorageException {
        ArrayList<DeployableFile> files = b0();
        files.remove(file);
        writeFiles(files);
    }

    private void writeFiles(ArrayList<DeployableFile> files) throws StorageException {
        JSONArray array = new JSONArray();
        try {
            for (DeployableFile file : files) {
                array.put(file.toJson());
            }
        } catch (JSONException e) {
            throw failure("File not storable", e);
        }
        put("files", array);
    }

    public void t(LcMessage message) throws StorageException {
        JSONArray messages = array("lc_messages");
        messages.put(message.toJson());
        put("lc_messages", messages);
        put("lc_counter", message.toJson().optInt("counter"));
    }

    /** The stored LC messages. */
    public JSONArray a0() throws StorageException {
        return array("lc_messages");
    }

    public int f0() throws StorageException {
        return Integer.parseInt(preferences.getString("lc_counter", "0"));
    }

    /** Marks the messages up to this counter as pending (being sent); returns how many. */
    public int l(int counter) throws StorageException {
        JSONArray messages = array("lc_messages");
        int marked = 0;
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (message.getInt("counter") <= counter) {
                    message.put("pending", true);
                    marked++;
                }
            }
        } catch (JSONException e) {
            throw failure("Stored LC message unreadable", e);
        }
        put("lc_messages", messages);
        return marked;
    }

    /** Removes the pending (sent) messages; returns how many. */
    public int i() throws StorageException {
        JSONArray messages = array("lc_messages");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            if (!messages.optJSONObject(i).optBoolean("pending")) {
                kept.put(messages.opt(i));
            }
        }
        put("lc_messages", kept);
        return messages.length() - kept.length();
    }

    public Certificate[] k0() throws StorageException {
        return certificates("certificates");
    }

    public Certificate[] p0() throws StorageException {
        return certificates("staging_certificates");
    }

    private Certificate[] certificates(String key) throws StorageException {
        String pem = get(key);
        if (pem == null) {
            return new Certificate[0];
        }
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))
                    .toArray(new Certificate[0]);
        } catch (Exception e) {
            throw failure("Stored certificates unreadable", e);
        }
    }
}
