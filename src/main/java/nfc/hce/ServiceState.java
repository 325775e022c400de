/*
 * Six service states, read through the predicates of AidService.
 */
package nfc.hce;

/** A service's state; the _HCE_ states wait for a reader to leave or for NFC to come on. */
public enum ServiceState {
    ServiceStateAdded,
    ServiceStateEnabled,
    ServiceStateDisabled,
    ServiceStateEnabled_HCE_not_ready,
    ServiceStateEnabled_HCE_busy,
    ServiceStateDisabled_HCE_busy
}
