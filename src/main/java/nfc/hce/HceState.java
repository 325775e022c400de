/*
 * Lifecycle states the connector reports for HCE: setup, readiness, activity and reader
 * connection.
 */
package nfc.hce;

public enum HceState {
    HceStateInit,
    HceStateInitDone,
    HceStateErrorNotSupported,
    HceStateIdle,
    HceStateActive,
    HceStateNotActive,
    HceStateConnected,
    HceStateDisconnected
}
