package j9;

/** The kind of device that registers, such as "phone". */
public final class DeviceSettings {
    private final String deviceType;

    public DeviceSettings(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return deviceType;
    }
}
