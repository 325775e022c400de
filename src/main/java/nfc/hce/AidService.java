/*
 * Tracks one connector service: its id, its AidMode and a ServiceState that starts as added.
 * getAid renders the id as a hex AID string, and the predicates map the state onto the cases the
 * connector waits on.
 */
package nfc.hce;

import lib.AidMode;

/**
 * A service of the connector: an identifier and its mode, encoded into the AID that the reader
 * selects: the proprietary prefix F0, the mode (01 mobile-app id, 00 project id) and the
 * identifier as four bytes, big-endian.
 */
final class AidService {
    static final String AID_PREFIX = "F0";

    private final long identifier;
    private final AidMode mode;
    private ServiceState state = ServiceState.ServiceStateAdded;

    AidService(long identifier, AidMode mode) {
        this.identifier = identifier;
        this.mode = mode;
    }

    String getAid() throws InvalidAidException {
        // Only ids from 0 to 0xFFFFFFFF fit the eight hex digits; 0x100000000, for example, throws
        // instead of producing a longer AID.
        if (identifier < 0 || identifier > 0xFFFFFFFFL) {
            throw new InvalidAidException("Identifier " + identifier + " does not fit in an AID");
        }
        // Example: id 0x12345 in mobile-app mode gives F0, 01 and 00012345, that is F00100012345;
        // any other mode, null included, gives 00.
        return String.format("%s%02X%08X", AID_PREFIX, mode == AidMode.MobileAppIdMode ? 1 : 0, identifier);
    }

    long getIdentifier() {
        return identifier;
    }

    AidMode getMode() {
        return mode;
    }

    ServiceState getState() {
        return state;
    }

    void setState(ServiceState state) {
        this.state = state;
    }

    /** Registered and answering the reader. */
    boolean isActive() {
        return state == ServiceState.ServiceStateEnabled;
    }

    boolean isBusy() {
        // Busy covers both an enable and a disable that are waiting on a reader.
        return state == ServiceState.ServiceStateEnabled_HCE_busy || state == ServiceState.ServiceStateDisabled_HCE_busy;
    }

    /** An enable that waits for the reader to leave. */
    boolean isPendingEnable() {
        return state == ServiceState.ServiceStateEnabled_HCE_busy;
    }

    /** A disable that waits for the reader to leave. */
    boolean isPendingDisable() {
        return state == ServiceState.ServiceStateDisabled_HCE_busy;
    }

    /** An enable that waits for NFC. */
    boolean isPendingHceNotReady() {
        return state == ServiceState.ServiceStateEnabled_HCE_not_ready;
    }
}
