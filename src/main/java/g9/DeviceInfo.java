package g9;

import org.json.JSONException;
import org.json.JSONObject;

import ca.InterfaceSet;
import ca.KeyStore2;
import j9.DeviceSettings;
import j9.OsType;

/**
 * What the backend is told of the device. A field left null is unknown, or unchanged in a merge;
 * g(true) asks for the whole record to be sent.
 */
public final class DeviceInfo {
    private final String osVersion;
    private final String model;
    private final String serialNumber;
    private final String sdkVersion;
    private final DeviceSettings deviceType;
    private final String pushToken;
    private final InterfaceSet rfInterfaces;
    private final OsType osType;
    private final KeyStore2 securityCategory;
    private boolean complete;

    public DeviceInfo(String osVersion, String model, String serialNumber, String sdkVersion, DeviceSettings deviceType,
                      String pushToken, InterfaceSet rfInterfaces, OsType osType, KeyStore2 securityCategory) {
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
    public static DeviceInfo a(DeviceInfo stored, DeviceInfo request) {
        return new DeviceInfo(changed(stored.osVersion, request.osVersion), changed(stored.model, request.model),
                changed(stored.serialNumber, request.serialNumber), changed(stored.sdkVersion, request.sdkVersion),
                changed(stored.deviceType, request.deviceType), changed(stored.pushToken, request.pushToken),
                changed(stored.rfInterfaces, request.rfInterfaces), changed(stored.osType, request.osType),
                changed(stored.securityCategory, request.securityCategory));
    }

    private static <T> T changed(T stored, T requested) {
        return requested == null || String.valueOf(requested).equals(String.valueOf(stored)) ? null : requested;
    }

    /** Whether any field is known. */
    public boolean v() {
        return osVersion != null || model != null || serialNumber != null || sdkVersion != null || deviceType != null
                || pushToken != null || rfInterfaces != null || osType != null || securityCategory != null;
    }

    public void g(boolean complete) {
        this.complete = complete;
    }

    public JSONObject toJson() throws JSONException {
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

    public String o() {
        return osVersion;
    }

    public String k() {
        return model;
    }

    public String m() {
        return serialNumber;
    }

    public String s() {
        return sdkVersion;
    }

    public DeviceSettings r() {
        return deviceType;
    }

    public String q() {
        return pushToken;
    }

    public InterfaceSet u() {
        return rfInterfaces;
    }

    public OsType i() {
        return osType;
    }

    public KeyStore2 t() {
        return securityCategory;
    }
}
