/*
 * Both callbacks default to doing nothing and receive the same id, AidMode and InterfaceType.
 */
package z7;

import g9.InterfaceType;
import lib.AidMode;

/** A reader connecting to or leaving one of the SDK's services. */
public interface SecurityListener {

    default void onReaderConnected(long id, AidMode mode, InterfaceType type) {
    }

    default void onReaderDisconnected(long id, AidMode mode, InterfaceType type) {
    }
}
