package ca;

/** The security category of the device's key storage. */
public enum KeyStore2 {
    UNKNOWN,
    SOFTWARE,
    HARDWARE
}
