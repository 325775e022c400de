/*
 * Wraps a device-type string; toString returns it unchanged, so storing it as text and rebuilding
 * it round-trips.
 */
package j9;

/** The kind of device that registers, such as "phone". */
public final class DeviceType {
    private final String deviceType;

    public DeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return deviceType;
    }
}
