/*
 * Each callback has an empty default and receives an ErrorRecord, so an implementer overrides only
 * the results it needs.
 */
package z7;

import core.ErrorRecord;

/** Registration and unregistration results. */
public interface AuthListener {

    /** The first step: on success a confirmation is pending. */
    default void onRegistrationStarted(ErrorRecord result) {
    }

    /** The confirmation step. */
    default void onRegistrationCompleted(ErrorRecord result) {
    }

    default void onUnregistered(ErrorRecord result) {
    }
}
