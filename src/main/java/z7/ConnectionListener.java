/*
 * Both have empty defaults; onSyncFinished gets the sync's ErrorRecord, while onSyncStarted gets
 * nothing.
 */
package z7;

import core.ErrorRecord;

/** Synchronisation with the backend. */
public interface ConnectionListener {

    default void onSyncStarted() {
    }

    default void onSyncFinished(ErrorRecord result) {
    }
}
