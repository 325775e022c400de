/*
 * Events the connector reports: adapter and HCE state changes, each step of a service's lifecycle,
 * and the progress of each APDU. Services are named by identifier and AidMode, and an APDU's
 * request id ties its receipt, dispatch and response together.
 */
package nfc.hce;

import java.util.UUID;

import lib.AidMode;

/** The connector's events for its caller. */
public interface NfcCallback {

    void onNfcAdapterStateChanged(NfcAdapterState state);

    void onHceStateChanged(HceState state);

    void onServiceAdded(long identifier, AidMode mode);

    void onServiceEnabled(long identifier, AidMode mode);

    void onServiceDisabled(long identifier, AidMode mode);

    void onServiceRemoved(long identifier, AidMode mode);

    /** An APDU from the reader; the caller answers it with sendResponse. */
    void onApduReceived(long identifier, AidMode mode, byte[] data, UUID requestId);

    void onApduDispatched(long identifier, AidMode mode, UUID requestId);

    void onResponseSent(long identifier, AidMode mode, byte[] data, UUID requestId);
}
