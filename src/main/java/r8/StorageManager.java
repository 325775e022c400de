/*
 * Stores the SDK's state as entries of the sdk_core preferences file, most of them as strings
 * through put and get, where put removes the key on null. Numbers and enums are written as text
 * and parsed back, and files and LC messages as whole JSON arrays that each change reads, edits
 * and rewrites. Every write uses apply. Read failures are wrapped by failure into a
 * StorageException with GENERAL_ERROR. isFirstStart pairs with recordFirstStart, and an LC message
 * goes through addLcMessage, then markLcMessagesPending before sending, then removeSentLcMessages
 * after.
 */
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
import ca.SecurityCategory;
import files.DeployableFile;
import files.FileException;
import j9.DeviceType;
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

    /**
     * Wraps the cause into a core error with GENERAL_ERROR, so every storage failure surfaces as
     * the same result code.
     */
    private static StorageException failure(String message, Exception cause) {
        return new StorageException(CodecUtils.buildCoreErrorWithCause(ResultCode.GENERAL_ERROR, message, cause));
    }

    /**
     * Removing on null lets getters fall back to their defaults; everything else is stored by
     * toString, so setRssi(-65) stores "-65" and getRssi parses it back.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates memory at once and writes in the background, with no failure reported.
        editor.apply();
    }

    private String get(String key) {
        return preferences.getString(key, null);
    }

    private static String interfaces(InterfaceSet set) {
        // BLE without NFC is stored as "true,false".
        return set.hasBle() + "," + set.hasNfc();
    }

    private InterfaceSet interfaces(String key) {
        // A missing key reads as "false,false"; the key is only ever written by the string form
        // above, so the split always yields two parts.
        String[] flags = preferences.getString(key, "false,false").split(",");
        return new InterfaceSet(Boolean.parseBoolean(flags[0]), Boolean.parseBoolean(flags[1]));
    }

    private JSONArray array(String key) throws StorageException {
        try {
            // A missing key reads as an empty array; unparsable text becomes a StorageException.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            throw failure("Stored " + key + " unreadable", e);
        }
    }

    /** Prepares the storage; nothing to open for preferences. */
    public void open() throws StorageException {
    }

    /** Whether this SDK version starts for the first time (first start or an update). */
    public boolean isFirstStart() throws StorageException {
        // Nothing recorded yet compares against null and gives true; an update changes
        // getSdkVersion and also gives true until recordFirstStart runs.
        return !sdk.getSdkVersion().equals(get("started_version"));
    }

    /** Records the first start of this SDK version for the application. */
    public void recordFirstStart(long application) throws StorageException {
        // Version and application id are stored as text; clearRegistration keeps both.
        put("started_version", sdk.getSdkVersion());
        put("application", application);
    }

    public boolean isRegistered() throws StorageException {
        return preferences.getBoolean("registered", false);
    }

    public void setRegistered(boolean registered) throws StorageException {
        preferences.edit().putBoolean("registered", registered).apply();
    }

    public long getMobileAppId() throws StorageException {
        // Stored as text by setMobileAppId; a value never set reads as 0.
        return Long.parseLong(preferences.getString("mobile_app_id", "0"));
    }

    public void setMobileAppId(long mobileAppId) throws StorageException {
        put("mobile_app_id", mobileAppId);
    }

    /** The session data of the registration. */
    public String getSession() throws StorageException {
        // Unlike most getters here, returns an empty string rather than null when nothing is
        // stored.
        return preferences.getString("session", "");
    }

    public void setSession(String session) throws StorageException {
        put("session", session);
    }

    /** The data the confirmation returned. */
    public void setData(String data) throws StorageException {
        put("data", data);
    }

    /** This device's id for the plug-in, made once. */
    public String getDeviceId() throws StorageException {
        // Made on the first call and stored, so later calls return the same UUID;
        // clearRegistration does not remove it.
        String id = get("device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            put("device_id", id);
        }
        return id;
    }

    /** Forgets the registration: the registered flag, session, data and the device info last sent. */
    public void clearRegistration() throws StorageException {
        SharedPreferences.Editor editor = preferences.edit();
        // Keys outside this list survive, among them mobile_app_id, device_id, power, rssi,
        // lc_counter and the certificates; files and LC messages are dropped while lc_counter
        // keeps its last value.
        for (String key : new String[] {"registered", "session", "data", "os_version", "model", "serial", "sdk_version", "push_token",
                "device_type", "rf_interfaces", "interfaces", "os_type", "security", "files", "lc_messages", "info_sent"}) {
            editor.remove(key);
        }
        // One editor, so all the keys are removed in a single apply.
        editor.apply();
    }

    public DeviceType getDeviceType() throws StorageException {
        String type = get("device_type");
        // Null when never set or after clearRegistration.
        return type == null ? null : new DeviceType(type);
    }

    public void setDeviceType(DeviceType type) throws StorageException {
        put("device_type", type);
    }

    public String getPushToken() throws StorageException {
        return get("push_token");
    }

    public void setPushToken(String pushToken) throws StorageException {
        put("push_token", pushToken);
    }

    public String getOsVersion() throws StorageException {
        return get("os_version");
    }

    public void setOsVersion(String osVersion) throws StorageException {
        put("os_version", osVersion);
    }

    public String getModel() throws StorageException {
        return get("model");
    }

    public void setModel(String model) throws StorageException {
        put("model", model);
    }

    public String getSerial() throws StorageException {
        return get("serial");
    }

    public void setSerial(String serial) throws StorageException {
        put("serial", serial);
    }

    /** The SDK version last sent. */
    public String getSdkVersion() throws StorageException {
        return get("sdk_version");
    }

    public void setSdkVersion(String sdkVersion) throws StorageException {
        put("sdk_version", sdkVersion);
    }

    public OsType getOsType() throws StorageException {
        String type = get("os_type");
        // put stored the enum's name, which valueOf turns back into the constant.
        return type == null ? null : OsType.valueOf(type);
    }

    public void setOsType(OsType type) throws StorageException {
        put("os_type", type);
    }

    /** The interfaces the plug-in supports. */
    public InterfaceSet getRfInterfaces() throws StorageException {
        return interfaces("rf_interfaces");
    }

    public void setRfInterfaces(InterfaceSet set) throws StorageException {
        put("rf_interfaces", interfaces(set));
    }

    /** The interfaces registered with the backend. */
    public void setInterfaces(InterfaceSet set) throws StorageException {
        // Written in the same true/false pair form as the RF interfaces, and cleared by
        // clearRegistration.
        put("interfaces", interfaces(set));
    }

    public SecurityCategory getSecurityCategory() {
        // Defaults to UNKNOWN; valueOf throws IllegalArgumentException on a stored name no
        // constant has, rather than a StorageException.
        return SecurityCategory.valueOf(preferences.getString("security", SecurityCategory.UNKNOWN.name()));
    }

    public SecurityCategory loadSecurityCategory() throws StorageException {
        // Same as getSecurityCategory, but declared to throw StorageException.
        return getSecurityCategory();
    }

    public void setSecurityCategory(SecurityCategory category) throws StorageException {
        put("security", category);
    }

    public void storeSecurityCategory(SecurityCategory category) throws StorageException {
        setSecurityCategory(category);
    }

    /** Whether the device info still has to be sent in full. */
    public boolean needsFullDeviceInfo() throws StorageException {
        // True until setDeviceInfoSent runs, and true again after clearRegistration removes
        // info_sent.
        return !preferences.getBoolean("info_sent", false);
    }

    public void setDeviceInfoSent() throws StorageException {
        preferences.edit().putBoolean("info_sent", true).apply();
    }

    public PowerLevel getPowerLevel() throws StorageException {
        // Defaults to high; the stored name comes from put, since PowerLevel keeps the default
        // enum toString.
        return PowerLevel.valueOf(preferences.getString("power", PowerLevel.high.name()));
    }

    public void setPowerLevel(PowerLevel power) throws StorageException {
        put("power", power);
    }

    /** The RSSI threshold. */
    public int getRssi() throws StorageException {
        // Defaults to -70 when nothing is stored.
        return Integer.parseInt(preferences.getString("rssi", "-70"));
    }

    public void setRssi(int rssi) throws StorageException {
        put("rssi", rssi);
    }

    public ArrayList<DeployableFile> getFiles() throws StorageException {
        JSONArray stored = array("files");
        ArrayList<DeployableFile> files = new ArrayList<>(stored.length());
        try {
            // A single unreadable entry fails the whole read, so no partial list is returned.
            for (int i = 0; i < stored.length(); i++) {
                files.add(DeployableFile.fromJson(stored.getJSONObject(i)));
            }
        } catch (JSONException | FileException e) {
            throw failure("Stored files unreadable", e);
        }
        return files;
    }

    /** Stores a file, replacing its earlier version. */
    public void storeFile(DeployableFile file) throws StorageException {
        ArrayList<DeployableFile> files = getFiles();
        // ArrayList.remove drops the first entry equal to the file, and add appends, so the
        // replaced file moves to the end of the list.
        files.remove(file);
        files.add(file);
        writeFiles(files);
    }

    public void removeFile(DeployableFile file) throws StorageException {
        ArrayList<DeployableFile> files = getFiles();
        files.remove(file);
        writeFiles(files);
    }

    /**
     * The whole array is built before writing, so when one file fails toJson nothing is stored.
     */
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

    public void addLcMessage(LcMessage message) throws StorageException {
        JSONArray messages = array("lc_messages");
        messages.put(message.toJson());
        put("lc_messages", messages);
        // lc_counter follows the message added last: adding counter 7 makes getLcCounter return 7;
        // a missing counter reads as 0.
        put("lc_counter", message.toJson().optInt("counter"));
    }

    /** The stored LC messages. */
    public JSONArray getLcMessages() throws StorageException {
        return array("lc_messages");
    }

    public int getLcCounter() throws StorageException {
        // Defaults to 0 before any message is added.
        return Integer.parseInt(preferences.getString("lc_counter", "0"));
    }

    /** Marks the messages up to this counter as pending (being sent); returns how many. */
    public int markLcMessagesPending(int counter) throws StorageException {
        JSONArray messages = array("lc_messages");
        int marked = 0;
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // Inclusive: with messages 3, 4 and 5 and counter 4, messages 3 and 4 are marked
                // and 2 is returned; messages already pending are counted again.
                if (message.getInt("counter") <= counter) {
                    message.put("pending", true);
                    marked++;
                }
            }
        } catch (JSONException e) {
            throw failure("Stored LC message unreadable", e);
        }
        // Written back even when nothing was marked.
        put("lc_messages", messages);
        return marked;
    }

    /** Removes the pending (sent) messages; returns how many. */
    public int removeSentLcMessages() throws StorageException {
        JSONArray messages = array("lc_messages");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            // Messages added after the last markLcMessagesPending are not pending, so they stay
            // for the next round.
            if (!messages.optJSONObject(i).optBoolean("pending")) {
                kept.put(messages.opt(i));
            }
        }
        put("lc_messages", kept);
        // The count removed: 5 stored with 3 pending leaves 2 and returns 3.
        return messages.length() - kept.length();
    }

    public Certificate[] getCertificates() throws StorageException {
        return certificates("certificates");
    }

    public Certificate[] getStagingCertificates() throws StorageException {
        return certificates("staging_certificates");
    }

    private Certificate[] certificates(String key) throws StorageException {
        String pem = get(key);
        if (pem == null) {
            return new Certificate[0];
        }
        try {
            // Parses the stored PEM text, which may hold several certificates in a row; no stored
            // text gives an empty array, and any parse error fails the whole read.
            return CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))
                    .toArray(new Certificate[0]);
        } catch (Exception e) {
            throw failure("Stored certificates unreadable", e);
        }
    }
}
