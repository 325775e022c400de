/*
 * Builds the device description sent to the backend. changes() compares a new record with the
 * stored one and keeps only the fields that differ. hasValues() tells whether anything is left to
 * send, and toJson() writes the non-null fields as strings plus the complete flag.
 */
package g9;

import org.json.JSONException;
import org.json.JSONObject;

import ca.InterfaceSet;
import ca.SecurityCategory;
import j9.DeviceType;
import j9.OsType;

/**
 * What the backend is told of the device. A field left null is unknown, or unchanged in a merge;
 * setComplete(true) asks for the whole record to be sent.
 */
public final class DeviceInfo {
    private final String osVersion;
    private final String model;
    private final String serialNumber;
    private final String sdkVersion;
    private final DeviceType deviceType;
    private final String pushToken;
    private final InterfaceSet rfInterfaces;
    private final OsType osType;
    private final SecurityCategory securityCategory;
    /**
     * This is not a constructor argument and changes() does not copy it, so every record starts
     * with false until setComplete is called.
     */
    private boolean complete;

    public DeviceInfo(String osVersion, String model, String serialNumber, String sdkVersion, DeviceType deviceType,
                      String pushToken, InterfaceSet rfInterfaces, OsType osType, SecurityCategory securityCategory) {
        this.osVersion = osVersion;
        this.model = model;
        this.serialNumber = serialNumber;
        this.sdkVersion = sdkVersion;
        this.deviceType = deviceType;
        this.pushToken = pushToken;
        this.rfInterfaces = rfInterfaces;
        this.osType = osType;
        this.securityCategory = securityCategory;
    }

    /** The fields of request that differ from stored; the others are null. */
    public static DeviceInfo changes(DeviceInfo stored, DeviceInfo request) {
        // stored must not be null, because its fields are read directly. A field that request
        // leaves null never clears a stored value. For example, stored osVersion "13" with request
        // "14" gives "14", while request "13" or null gives null.
        return new DeviceInfo(changed(stored.osVersion, request.osVersion), changed(stored.model, request.model),
                changed(stored.serialNumber, request.serialNumber), changed(stored.sdkVersion, request.sdkVersion),
                changed(stored.deviceType, request.deviceType), changed(stored.pushToken, request.pushToken),
                changed(stored.rfInterfaces, request.rfInterfaces), changed(stored.osType, request.osType),
                changed(stored.securityCategory, request.securityCategory));
    }

    private static <T> T changed(T stored, T requested) {
        // Compares the string forms, so enums compare by name and other types by their toString; a
        // null stored value reads as "null".
        return requested == null || String.valueOf(requested).equals(String.valueOf(stored)) ? null : requested;
    }

    /** Whether any field is known. */
    public boolean hasValues() {
        // Returns false after changes() when the request matched the stored record field for field
        // or left every field null.
        return osVersion != null || model != null || serialNumber != null || sdkVersion != null || deviceType != null
                || pushToken != null || rfInterfaces != null || osType != null || securityCategory != null;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public JSONObject toJson() throws JSONException {
        // Each non-null field becomes a string entry under its own name and null fields are left
        // out rather than written as JSON null, so the values and names arrays must stay in the
        // same order.
        JSONObject json = new JSONObject().put("complete", complete);
        Object[] values = {osVersion, model, serialNumber, sdkVersion, deviceType, pushToken, rfInterfaces, osType, securityCategory};
        String[] names = {"osVersion", "model", "serialNumber", "sdkVersion", "deviceType", "pushToken", "rfInterfaces", "osType", "securityCategory"};
        for (int index = 0; index < names.length; index++) {
            if (values[index] != null) {
                json.put(names[index], values[index].toString());
            }
        }
        return json;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getPushToken() {
        return pushToken;
    }

    public InterfaceSet getRfInterfaces() {
        return rfInterfaces;
    }

    public OsType getOsType() {
        return osType;
    }

    public SecurityCategory getSecurityCategory() {
        return securityCategory;
    }
}
