/*
 * Two ways to read a service id, carried with the id through BLE and NFC events.
 */
package lib;

/**
 * How a service id is meant: a project id or a mobile-app id. BLE and NFC build their service
 * UUIDs and AIDs from the id and this mode.
 */
public enum AidMode {
    ProjectIdMode,
    MobileAppIdMode
}
